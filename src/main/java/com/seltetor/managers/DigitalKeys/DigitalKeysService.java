/*
 * Starts the door-lock SDK only when the config's digital-key interface type is Dormakaba and the
 * SDK has not started yet, so repeated calls do nothing.
 */
package com.seltetor.managers.DigitalKeys;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.managers.DigitalKeys.Dormakaba.DormakabaDigitalKeysManager;
import com.seltetor.models.DigitalKeys.DigitalKeyConfig;

/**
 * Starts the lock SDK that the digital-key config names.
 */
public class DigitalKeysService {
	/**
	 * Created when the class loads; getInstance always returns this one object.
	 */
	private static final DigitalKeysService instance = new DigitalKeysService();

	public static DigitalKeysService getInstance() {
		return instance;
	}

	public void start() {
		DormakabaDigitalKeysManager manager = DormakabaDigitalKeysManager.getInstance();
		if (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType() == DigitalKeyConfig.InterfaceType.Dormakaba
				&& !manager.isSdkManagerStarted()) {
			manager.start();
		}
	}
}
