/*
 * Wraps a single image URL string and has no setter.
 */
package com.seltetor.models;

public class Image {
	private String url;

	public String getUrl() {
		return url;
	}
}
