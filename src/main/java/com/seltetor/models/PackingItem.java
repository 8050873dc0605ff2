package com.seltetor.models;

public class PackingItem {
	private boolean checked;
	private String packName;

	public PackingItem(boolean checked, String packName) {
		this.checked = checked;
		this.packName = packName;
	}

	public String getPackName() {
		return packName;
	}
}
