/*
 * Mutable holder that pairs a Bitmap with a front string; BitmapSaver uses front to pick the
 * output file and the cache key.
 */
package de.belrivex.zombiewars.util;

import android.graphics.Bitmap;

public class BitmapString {
	protected Bitmap bitmap;
	protected String front;

	public BitmapString(Bitmap bitmap, String front) {
		super();
		this.bitmap = bitmap;
		this.front = front;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getFront() {
		return front;
	}

	public void setFront(String front) {
		this.front = front;
	}

}
