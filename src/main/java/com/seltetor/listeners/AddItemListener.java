package com.seltetor.listeners;

/**
 * Hears the text entered in Prompt.showEditTextDialog.
 */
public interface AddItemListener {
	/**
	 * Receives the text the user entered in the dialog.
	 */
	void onAddItem(String text);
}
