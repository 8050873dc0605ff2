/*
 * A packing list entry: a name fixed at construction and a checked flag that setChecked can
 * change.
 */
package com.seltetor.models;

public class PackingItem {
	private boolean checked;
	private String packName;

	public PackingItem(boolean checked, String packName) {
		this.checked = checked;
		this.packName = packName;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getPackName() {
		return packName;
	}
}
