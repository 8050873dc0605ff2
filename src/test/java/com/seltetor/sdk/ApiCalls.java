/*
 * Helpers for the SDK tests that turn callback-style API calls into direct returns. Each call gets
 * a callback that stores its result, and the main looper is pumped until that result arrives. ok
 * and obj require success, while failure requires a failure string. newDevice starts the stub
 * server and stores a fresh device token under DEVICE_TOKEN.
 */
package com.seltetor.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.seltetor.models.DeviceToken;
import com.seltetor.stubs.HotelApiServer;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Runs hotel API calls against the replacement server and waits (up to 10 s) for their answer on
 * the main thread.
 */
public class ApiCalls {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Starts the server and gives this phone a device token of its own.
	 */
	static String newDevice() {
		HotelApiServer.start();
		DeviceToken token = obj(c -> new DeviceTokenAPI(context()).deviceToken(c, null, null));
		save("DEVICE_TOKEN", token.getDeviceToken());
		return token.getDeviceToken();
	}

	static void save(String key, String value) {
		// commit writes synchronously, so the next call already sees the new value.
		context().getSharedPreferences("SharePersistent", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static void waitFor(BooleanSupplier done) {
		// Up to 1000 rounds, each advancing the main-looper clock by 10 ms and sleeping 10 ms of
		// real time so background threads can deliver: 1000 × 10 ms gives the 10 s limit. The
		// final check passes a condition met only on the last round.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			LockSupport.parkNanos(10_000_000);
		}
		assertTrue("no answer within 10 s", done.getAsBoolean());
	}

	private static Object answer(Consumer<HttpCallback> call) {
		// A one-element array, because the anonymous callback can only capture effectively final
		// locals; a non-null entry marks the call as answered.
		Object[] answer = new Object[1];
		call.accept(new DefaultHttpCallback() {
			@Override
			public void onSuccess(ModelResult result) {
				// Success must be delivered on the main thread.
				assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
				answer[0] = result;
			}

			@Override
			public void onFailure(int statusCode, String message) {
				super.onFailure(statusCode, message);
				// A failure is stored as "status message"; for example, status 403 gives a string
				// starting "403 ".
				answer[0] = statusCode + " " + message;
			}
		});
		waitFor(() -> answer[0] != null);
		return answer[0];
	}

	static ModelResult ok(Consumer<HttpCallback> call) {
		Object answer = answer(call);
		assertTrue(String.valueOf(answer), answer instanceof ModelResult);
		return (ModelResult) answer;
	}

	@SuppressWarnings("unchecked")
	static <T> T obj(Consumer<HttpCallback> call) {
		// The cast is unchecked, so a wrong T shows up as a ClassCastException in the caller.
		T obj = (T) ok(call).getObj();
		assertNotNull(obj);
		return obj;
	}

	/**
	 * The status and message of a call that must fail.
	 */
	static String failure(Consumer<HttpCallback> call) {
		Object answer = answer(call);
		assertTrue(String.valueOf(answer), answer instanceof String);
		return (String) answer;
	}
}
