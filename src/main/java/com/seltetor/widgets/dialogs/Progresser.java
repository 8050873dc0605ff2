/*
 * Keeps at most one indeterminate progress dialog in a static field. show first closes any
 * previous dialog, and close dismisses it only if it is showing but always drops the reference.
 */
package com.seltetor.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The one progress dialog shown while a request runs.
 */
public class Progresser {
	private static ProgressDialog dialog;

	public static void show(Context context) {
		show(context, "");
	}

	public static void show(Context context, String message) {
		close();
		dialog = ProgressDialog.show(context, null, message, true);
	}

	public static void close() {
		if (isProgressDialogShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}

	public static boolean isProgressDialogShowing() {
		return dialog != null && dialog.isShowing();
	}
}
