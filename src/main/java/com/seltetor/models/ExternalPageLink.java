/*
 * Holds four external page links, for the welcome packet, the room and golf engines, and the
 * weather, as read-only strings.
 */
package com.seltetor.models;

public class ExternalPageLink {
	private String welcomePacket;
	private String roomEngine;
	private String golfEngine;
	private String weather;

	public String getWelcomePacket() {
		return welcomePacket;
	}

	public String getRoomEngine() {
		return roomEngine;
	}

	public String getGolfEngine() {
		return golfEngine;
	}

	public String getWeather() {
		return weather;
	}
}
