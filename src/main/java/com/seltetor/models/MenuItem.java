/*
 * One menu entry, which can hold nested entries of the same type, so menus form a tree. It
 * implements Serializable, so it can be written whole into an Intent extra or a Bundle. About half
 * its fields have setters, and the rest keep their defaults (null, false, 0) unless filled by
 * reflection, as Gson does.
 */
package com.seltetor.models;

import java.io.Serializable;
import java.util.List;

public class MenuItem implements Serializable {
	private String linkTarget;
	private String label;
	private boolean isCustomContent;
	private boolean isGated;
	private boolean delayedTransition;
	private String customContentTargetUrl;
	/**
	 * This is an int, so an absent id reads as 0.
	 */
	private int customContentId;
	private String customContentType;
	/**
	 * ssoContent and openInSystemBrowser have getters only.
	 */
	private boolean ssoContent;
	private boolean openInSystemBrowser;
	/**
	 * The entries here are MenuItem objects too, and Java serialization writes them recursively.
	 * The concrete list must therefore be serializable, or writing the object throws
	 * NotSerializableException.
	 */
	private List<MenuItem> appComponentButtons;
	private String customContentScript;
	/**
	 * liveTileType and targetMobileAppComponentTypeId are plain ints with no range check here.
	 */
	private int liveTileType;
	private String tilePayloadJson;
	private int targetMobileAppComponentTypeId;
	private String description;
	private boolean useImageBackground;
	private boolean stackHalfSize;
	private boolean displayTileLabel;
	private String icon;
	private String backgroundColor;
	private String imageBackgroundUrl;
	private boolean displayImage;

	public String getLinkTarget() {
		return linkTarget;
	}

	public void setLinkTarget(String linkTarget) {
		this.linkTarget = linkTarget;
	}

	public String getLabel() {
		return label;
	}

	public boolean isIsCustomContent() {
		return isCustomContent;
	}

	public void setIsCustomContent(boolean isCustomContent) {
		this.isCustomContent = isCustomContent;
	}

	public boolean getIsGated() {
		return isGated;
	}

	public void setIsGated(boolean isGated) {
		this.isGated = isGated;
	}

	public boolean getDelayedTransition() {
		return delayedTransition;
	}

	public void setDelayedTransition(boolean delayedTransition) {
		this.delayedTransition = delayedTransition;
	}

	public String getCustomContentTargetUrl() {
		return customContentTargetUrl;
	}

	public void setCustomContentTargetUrl(String customContentTargetUrl) {
		this.customContentTargetUrl = customContentTargetUrl;
	}

	public int getCustomContentId() {
		return customContentId;
	}

	public void setCustomContentId(int customContentId) {
		this.customContentId = customContentId;
	}

	public String getCustomContentType() {
		return customContentType;
	}

	public void setCustomContentType(String customContentType) {
		this.customContentType = customContentType;
	}

	public boolean isSsoContent() {
		return ssoContent;
	}

	public boolean isOpenInSystemBrowser() {
		return openInSystemBrowser;
	}

	public List<MenuItem> getAppComponentButtons() {
		return appComponentButtons;
	}

	public String getCustomContentScript() {
		return customContentScript;
	}

	public int getLiveTileType() {
		return liveTileType;
	}

	public String getTilePayloadJson() {
		return tilePayloadJson;
	}

	public int getTargetMobileAppComponentTypeId() {
		return targetMobileAppComponentTypeId;
	}

	public String getDescription() {
		return description;
	}

	public boolean getUseImageBackground() {
		return useImageBackground;
	}

	/**
	 * stackHalfSize has a setter but no getter in this class, so its value can only be read
	 * through reflection or serialization.
	 */
	public void setStackHalfSize(boolean stackHalfSize) {
		this.stackHalfSize = stackHalfSize;
	}

	public boolean getDisplayTileLabel() {
		return displayTileLabel;
	}

	public String getIcon() {
		return icon;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public String getImageBackgroundUrl() {
		return imageBackgroundUrl;
	}

	public boolean getDisplayImage() {
		return displayImage;
	}
}
