/*
 * Wraps a single device token string and has no setter.
 */
package com.seltetor.models;

public class DeviceToken {
	private String deviceToken;

	public String getDeviceToken() {
		return deviceToken;
	}
}
