/*
 * Loads bundled PNGs from beside this class and decodes them to bitmaps, with one getter per image
 * name.
 */
package com.admixer.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * The ad dialogs' button and title images, shipped beside this class as PNG resources.
 */
public class ImageResource {

	/**
	 * Returns null when the resource is missing or BitmapFactory cannot decode it. The stream is
	 * always closed, and a close failure is ignored.
	 */
	static Bitmap load(String name) {
		InputStream in = ImageResource.class.getResourceAsStream(name);
		if (in == null)
			return null;
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Each getter reads and decodes again, with no caching, so callers should keep the bitmap they
	 * get.
	 */
	public static Bitmap getCloseButtonImage() {
		return load("close.png");
	}

	public static Bitmap getNextButtonImage() {
		return load("next.png");
	}

	public static Bitmap getHalfCloseButtonImage() {
		return load("half_close.png");
	}

	public static Bitmap getHalfNextButtonImage() {
		return load("half_next.png");
	}

	public static Bitmap getTitleLogoButtonImage() {
		return load("title_logo.png");
	}

	public static Bitmap getTitleLeftButtonImage() {
		return load("title_left.png");
	}

	public static Bitmap getTitleCenterButtonImage() {
		return load("title_center.png");
	}

	public static Bitmap getTitleRightButtonImage() {
		return load("title_right.png");
	}
}
