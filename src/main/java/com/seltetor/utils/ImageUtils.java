/*
 * Puts web images into views through the shared Universal Image Loader instance. An image can go
 * straight into an ImageView, become a faded background of any view, or be fetched ahead into the
 * disk cache.
 */
package com.seltetor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.BackgroundImageOptions;

/**
 * Images from the web into views, through Universal Image Loader.
 */
public class ImageUtils {
	public static void LoadImageFromUrl(Context context, ImageView view, String url) {
		ImageLoader.getInstance().displayImage(url, view);
	}

	public static void LoadBackgroundImageFromUrl(MainActivity activity, View view, BackgroundImageOptions options) {
		// The background is set only in the completion callback, so the view keeps its old
		// background until the image arrives and keeps it if loading fails.
		ImageLoader.getInstance().loadImage(options.getBackgroundImageUrl(), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String uri, View loaded, Bitmap bitmap) {
				BitmapDrawable background = new BitmapDrawable(activity.getResources(), bitmap);
				// Opacity from 0 to 1 maps onto alpha from 0 to 255; for example, 0.5 gives
				// Math.round(127.5) = 128.
				background.setAlpha((int) Math.round(255 * options.getBackgroundImageOpacity()));
				view.setBackground(background);
			}
		});
	}

	/**
	 * Fetches the image into the disk cache; runs off the main thread.
	 */
	public static void PreloadGifFromUrl(Context context, String url) {
		ImageLoader.getInstance().loadImageSync(url, new DisplayImageOptions.Builder().cacheOnDisk(true).build());
	}
}
