package com.seltetor.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts from the app's assets once and sets them on text views.
 */
public class TypefaceUtils {
	private static final Map<String, Typeface> typefaces = new HashMap<>();

	public static void setTypeface(Context context, TextView view, String assetPath) {
		Typeface typeface;
		// The lock keeps two threads from loading the same font twice. A missing asset throws, and
		// nothing is cached then.
		synchronized (typefaces) {
			typeface = typefaces.get(assetPath);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
				typefaces.put(assetPath, typeface);
			}
		}
		view.setTypeface(typeface);
	}
}
