package com.seltetor.utils;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

public class Utils {
	private static Properties properties;

	public static synchronized Properties getProperties() {
		if (properties == null) {
			properties = new Properties();
			try (InputStream in = Utils.class.getClassLoader().getResourceAsStream("app.properties")) {
				properties.load(in);
			} catch (Exception e) {
				throw new IllegalStateException("app.properties missing", e);
			}
		}
		return properties;
	}

	public static String getSharePersistent(Context context, String key) {
		return context.getSharedPreferences("SharePersistent", Context.MODE_PRIVATE).getString(key, "");
	}
}
