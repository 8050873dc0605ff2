package com.seltetor.sdk;

import com.seltetor.widgets.dialogs.Progresser;

/**
 * Callback whose failure only closes the progress dialog.
 */
public abstract class DefaultHttpCallback<T extends ModelResult> implements HttpCallback<T> {
	/**
	 * Subclasses supply onSuccess; the failure's code and message are dropped.
	 */
	@Override
	public void onFailure(int statusCode, String message) {
		Progresser.close();
	}
}
