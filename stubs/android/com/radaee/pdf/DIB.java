/*
 * Stand-in for the RadaeePDF SDK's DIB, a pixel buffer that pages render into.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;

public class DIB {
	private int width, height;
	private int[] pixels;

	public void CreateOrResize(int w, int h) {
		if (pixels == null || w != width || h != height) {
			width = w;
			height = h;
			pixels = new int[w * h];
		}
	}

	void erase() {
		if (pixels != null) java.util.Arrays.fill(pixels, 0xFFFFFFFF);
	}

	void put(BufferedImage image, int x, int y) {
		if (pixels == null) return;
		int x0 = Math.max(0, x), y0 = Math.max(0, y);
		int x1 = Math.min(width, x + image.getWidth()), y1 = Math.min(height, y + image.getHeight());
		for (int j = y0; j < y1; j++)
			for (int i = x0; i < x1; i++)
				pixels[j * width + i] = image.getRGB(i - x, j - y) | 0xFF000000;
	}

	public void DrawToBmp(BMP bmp, int x, int y) {
		Bitmap bitmap = bmp.bitmap;
		if (pixels == null || bitmap == null) return;
		int w = Math.min(width, bitmap.getWidth() - x), h = Math.min(height, bitmap.getHeight() - y);
		if (w > 0 && h > 0) bitmap.setPixels(pixels, 0, width, x, y, w, h);
	}

	public void Free() {
		pixels = null;
	}
}
