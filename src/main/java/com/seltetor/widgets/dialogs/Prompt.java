/*
 * Static helpers over one material alert-dialog builder: a message with OK, an OK/cancel
 * confirmation, and a single-field text entry. Cancel buttons have no handler and only dismiss.
 */
package com.seltetor.widgets.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.seltetor.R;
import com.seltetor.listeners.AddItemListener;

/**
 * The app's message, confirmation and text-entry dialogs.
 */
public class Prompt {
	public static void showDialog(Context context, String title, String message) {
		showDialog(context, title, message, null);
	}

	/**
	 * onOk hears the OK button.
	 */
	public static void showDialog(Context context, String title, String message, View.OnClickListener onOk) {
		// With a null onOk the OK button still appears and just dismisses the dialog.
		builder(context, title).setMessage(message).setPositiveButton(R.string.ok, click(onOk)).show();
	}

	public static void showOkCancelDialog(Context context, String title, String message, View.OnClickListener onOk) {
		builder(context, title).setMessage(message).setPositiveButton(R.string.ok, click(onOk))
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	public static void showEditTextDialog(Context context, String title, AddItemListener listener) {
		showEditTextDialog(context, title, null, listener);
	}

	public static void showEditTextDialog(Context context, String title, String hint, AddItemListener listener) {
		EditText field = new EditText(context);
		field.setHint(hint);
		// The typed text reaches the listener only on OK, and an empty field sends an empty
		// string; cancelling sends nothing.
		builder(context, title).setView(field).setPositiveButton(R.string.ok, (dialog, which) -> listener.onAddItem(field.getText().toString()))
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	private static AlertDialog.Builder builder(Context context, String title) {
		return new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert).setTitle(title);
	}

	private static DialogInterface.OnClickListener click(View.OnClickListener listener) {
		// Adapts a View click listener to the dialog API by passing it the pressed button's view,
		// looked up from the dialog and the which code.
		return listener == null ? null : (dialog, which) -> listener.onClick(((AlertDialog) dialog).getButton(which));
	}
}
