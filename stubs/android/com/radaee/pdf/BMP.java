/*
 * Stand-in for the RadaeePDF SDK's BMP: an Android Bitmap held open for a DIB to draw into.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;

public class BMP {
	Bitmap bitmap;

	public void Create(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void Free(Bitmap bitmap) {
		this.bitmap = null;
	}
}
