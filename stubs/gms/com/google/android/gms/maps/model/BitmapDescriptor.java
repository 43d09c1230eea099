// Stand-in for the Google Play services class BitmapDescriptor, written from the app's calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image: either a drawable resource id or a bitmap. The getters are for tests.
 */
public final class BitmapDescriptor {

	private final int resourceId;
	private final Bitmap bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}

	/** The drawable resource id, or 0 for a bitmap. */
	public int getResourceId() {
		return resourceId;
	}

	/** The bitmap, or null for a resource. */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
