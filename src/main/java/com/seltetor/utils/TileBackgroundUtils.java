/*
 * Runs as an AsyncTask: execute it with the image URL as the first argument. doInBackground loads
 * the image synchronously, and onPostExecute sets it as the button's background on the main
 * thread.
 */
package com.seltetor.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.seltetor.models.MenuItem;
import com.seltetor.widgets.RectButton;

/**
 * Loads a tile's background image off the main thread and sets it on the tile.
 */
public class TileBackgroundUtils extends AsyncTask<String, Void, Bitmap> {
	private final RectButton button;

	public TileBackgroundUtils(RectButton button, MenuItem item, boolean halfSize) {
		this.button = button;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		return ImageLoader.getInstance().loadImageSync(urls[0]);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A failed load leaves the button's current background in place.
		if (bitmap != null) {
			button.setBackground(new BitmapDrawable(button.getResources(), bitmap));
		}
	}
}
