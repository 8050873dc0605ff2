package com.seltetor.sdk;

/**
 * Answer of a hotel API call, delivered on the main thread.
 */
public interface HttpCallback<T extends ModelResult> {
	void onSuccess(T result);

	/**
	 * statusCode 0 means no connection or unparsable answer; message holds the exception.
	 */
	void onFailure(int statusCode, String message);
}
