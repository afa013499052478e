/*
 * Static helper that decodes a drawable resource into a bitmap and sets it on an image view; it
 * has no instances.
 */
package com.prinenix.socialone;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

final class ImageUtils {
	
	private ImageUtils() {
	}
	
	/**
	 * Decodes the drawable resource into the image view.
	 */
	static void loadImage(ImageView imageView, Resources resources, int resId) {
		imageView.setImageBitmap(BitmapFactory.decodeResource(resources, resId));
	}
}
