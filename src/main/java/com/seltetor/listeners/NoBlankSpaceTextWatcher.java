/*
 * Strips spaces from the field it was made for after each edit.
 */
package com.seltetor.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps spaces out of a text field.
 */
public class NoBlankSpaceTextWatcher implements TextWatcher {
	private final EditText field;

	public NoBlankSpaceTextWatcher(EditText field) {
		this.field = field;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		if (text.contains(" ")) {
			// setText fires afterTextChanged again; that pass finds no space and stops. Only the
			// space character is removed, not tabs.
			field.setText(text.replace(" ", ""));
			// Puts the cursor back at the end after setText.
			field.setSelection(field.getText().length());
		}
	}
}
