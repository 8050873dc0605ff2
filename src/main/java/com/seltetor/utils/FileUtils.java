/*
 * Writes base64 data URLs to files in the app's private files directory and looks up a content
 * URI's MIME type.
 */
package com.seltetor.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files the web pages hand over.
 */
public class FileUtils {
	/**
	 * Saves the content of a "data:<type>;base64,<content>" URL in the app's files; its path.
	 */
	public static String createAndSaveFileFromBase64Url(Context context, String url) {
		// The type sits between "data:" (five characters) and the first ';', so
		// "data:image/png;base64,..." gives "image/png". A URL without ';' makes indexOf return
		// -1, and substring then throws.
		String type = url.substring(5, url.indexOf(';'));
		String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
		// The millisecond time keeps file names apart; an unknown type gives a name with no
		// extension.
		File file = new File(context.getFilesDir(), "download-" + System.currentTimeMillis() + (extension == null ? "" : "." + extension));
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT));
		} catch (IOException e) {
			// A write error surfaces as an IllegalStateException wrapping the IOException.
			throw new IllegalStateException(e);
		}
		return file.getPath();
	}

	public static String getMimeType(Context context, Uri uri) {
		return context.getContentResolver().getType(uri);
	}
}
