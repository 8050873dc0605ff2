/*
 * Runs the hotel API calls of the API classes. Each call names a path, an optional body, a result
 * class and a mode, and send performs it on a new thread with the client name and the kept device
 * and login tokens as headers. Gson parses the answer into a ModelResult that reaches the callback
 * on the main thread, and cached modes keep answers in the "HotelApiCache" preferences.
 */
package com.seltetor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltetor.config.AppConfig;
import com.seltetor.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to the hotel API (address ApiBaseUrl of app.properties) on a background thread,
 * parsed with Gson and answered on the main thread. Requests with arguments post them as JSON.
 */
abstract class HotelApi {
	/**
	 * These are bit flags: OBJ, LIST or MAP give the answer's shape, and CACHE or CACHE_FIRST may
	 * be added, as in LIST | CACHE = 5. OBJ is 0, so it simply means that neither LIST nor MAP is
	 * set.
	 */
	static final int OBJ = 0, LIST = 1, MAP = 2, CACHE = 4, CACHE_FIRST = 8;
	private static final Gson gson = new Gson();
	final Context context;

	HotelApi(Context context) {
		this.context = context;
	}

	/**
	 * Keeps the given order, so equal arguments give equal JSON and therefore one cache key. Names
	 * must be Strings, an odd count throws ArrayIndexOutOfBoundsException, and a repeated name
	 * keeps its last value.
	 */
	static Map<String, Object> args(Object... namesAndValues) {
		Map<String, Object> args = new LinkedHashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			args.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return args;
	}

	/**
	 * With CACHE the last good answer is kept and stands in when the API cannot be reached; with
	 * CACHE_FIRST a kept answer is used without asking the API.
	 */
	void send(String path, Object body, Class<?> type, int mode, HttpCallback callback) {
		// Read on the caller's thread; a missing device or login token reads as "" and is still
		// sent as an empty header.
		String client = AppConfig.getInstance().getClientName();
		String device = Utils.getSharePersistent(context, "DEVICE_TOKEN");
		String token = Utils.getSharePersistent(context, "TOKEN");
		String json = body == null ? null : gson.toJson(body);
		SharedPreferences cache = context.getSharedPreferences("HotelApiCache", Context.MODE_PRIVATE);
		// For example, client "abc" and path "config" give "abc/config", while args("id", 3) on
		// "widgets/carousel" gives "abc/widgets/carousel{"id":3}".
		String key = client + "/" + path + (json == null ? "" : json);
		boolean cached = (mode & (CACHE | CACHE_FIRST)) != 0;
		new Thread(() -> {
			int status = 200;
			String answer = (mode & CACHE_FIRST) != 0 ? cache.getString(key, null) : null;
			if (answer == null) {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(Utils.getProperties().getProperty("ApiBaseUrl") + path).openConnection();
					connection.setRequestProperty("X-Client", client);
					connection.setRequestProperty("X-Device", device);
					connection.setRequestProperty("X-Token", token);
					if (json != null) {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
						try (OutputStream out = connection.getOutputStream()) {
							out.write(json.getBytes(StandardCharsets.UTF_8));
						}
					}
					status = connection.getResponseCode();
					try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
						answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
					}
					if (status == 200 && cached) {
						cache.edit().putString(key, answer).apply();
					}
				} catch (IOException e) {
					status = 0;
					answer = e.toString();
				}
				// Only no connection (0) or a server error (500 and up) falls back to the kept
				// answer, which then parses as a 200; a 4xx goes to onFailure.
				if ((status == 0 || status >= 500) && cached && cache.contains(key)) {
					status = 200;
					answer = cache.getString(key, null);
				}
			}
			ModelResult result = null;
			// Any other code, including 201 and 204, goes to onFailure with the body as the
			// message. A RuntimeException from Gson becomes status 0 with its text.
			if (status == 200) {
				try {
					result = parse(answer, type, mode);
				} catch (RuntimeException e) {
					status = 0;
					answer = e.toString();
				}
			}
			if (callback != null) {
				ModelResult done = result;
				int code = status;
				String message = answer;
				new Handler(Looper.getMainLooper()).post(() -> {
					if (done != null) {
						callback.onSuccess(done);
					} else {
						callback.onFailure(code, message);
					}
				});
			}
		}).start();
	}

	private static ModelResult parse(String answer, Class<?> type, int mode) {
		ModelResult result = new ModelResult();
		if ((mode & LIST) != 0) {
			result.list = gson.fromJson(answer, TypeToken.getParameterized(List.class, type).getType());
		} else if ((mode & MAP) != 0) {
			result.map = gson.fromJson(answer, TypeToken.getParameterized(Map.class, String.class, type).getType());
		} else {
			result.obj = gson.fromJson(answer, type);
		}
		return result;
	}
}
