/*
 * A custom View that shows a PDF page or a fallback image. open renders page 0 of a radaee
 * Document into an off-screen DIB scaled to the given height, and the first onDraw copies that DIB
 * into an ARGB bitmap. openInvalid instead loads a drawable resource that onDraw stretches over
 * the stored size. The choice between the two follows whether a document is held.
 */
package com.ellenia.graphicnews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.BMP;
import com.radaee.pdf.DIB;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

public class PDFCrop extends View {
	private Document m_doc = null;
	private DIB dib;
	/**
	 * Static, so the scale from the last open call is shared by every PDFCrop instance.
	 */
	private static float ratio = 0.35f;
	private BMP bmp = new BMP();
	Bitmap bitmap;
	private int width;
	private int height;
	public PDFCrop(Context context) {
		super(context);
	}

	public PDFCrop(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void open(Document doc, int w, int h) {
		m_doc = doc;
		Page page = m_doc.GetPage(0);
		bitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		// The scale fits the page height exactly to h pixels, so the page width is scaled by the
		// same factor and may be narrower or wider than w.
		ratio = h / m_doc.GetPageHeight(0);
		dib = new DIB();
		dib.CreateOrResize(w, h);
		// The negative y scale plus the h offset flips PDF coordinates, which grow upward, into
		// bitmap rows, which grow downward.
		Matrix mat = new Matrix(ratio, -ratio, 0, h);
		page.RenderPrePare(dib);
		page.Render(dib, mat);
		mat.Destroy();
		page.Close();
	}

	public void openInvalid(int w, int h) {
		width = w;
		height = h;
		Resources res = super.getContext().getResources();
		bitmap = BitmapFactory.decodeResource(res, R.drawable.cr1);
		invalidate();
	}

	public void close() {
		m_doc.Close();
		m_doc = null;
		bitmap.recycle();
		if (dib != null)
			dib.Free();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (m_doc != null) {
			// the page goes into the bitmap once; the DIB is freed after that first draw
			if (dib != null) {
				bmp.Create(bitmap);
				dib.DrawToBmp(bmp, 0, 0);
				dib.Free();
				dib = null;
				bmp.Free(bitmap);
			}
			canvas.drawBitmap(bitmap, 0, 0, null);
		} else {
			// This branch is reached after openInvalid, which leaves m_doc null. The resource
			// image is scaled into a rectangle of the width and height stored there.
			if (bitmap != null)
				canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height),
						null);
		}
	}
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    // The factor doubles while both halved dimensions still exceed the request. For example, a
	    // 4000x3000 image with a 500x500 request gives halves 2000 and 1500. The factor goes 1,
	    // then 2 (1000 and 750), then 4 (500 and 375, which stops the loop), so 4 is returned.
	    if (height > reqHeight || width > reqWidth) {
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}
}
