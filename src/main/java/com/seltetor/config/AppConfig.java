package com.seltetor.config;

import com.seltetor.utils.Utils;

/**
 * Names the client (property) whose data the hotel API serves.
 */
public class AppConfig {
	private static final AppConfig instance = new AppConfig();
	/**
	 * Read once from the app properties when the class is initialized; setClientName overrides it
	 * for the rest of the process.
	 */
	private String clientName = Utils.getProperties().getProperty("MainClientName");

	public static AppConfig getInstance() {
		return instance;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
}
