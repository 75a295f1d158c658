/*
 * Stand-in for the RadaeePDF SDK's PDFThumbView: a strip of numbered page boxes, the current one
 * marked; a tap on a box reports its page.
 */
package com.radaee.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.PDFViewThumb;

public class PDFThumbView extends View {
	private Document doc;
	private PDFViewThumb.PDFThumbListener listener;
	private int current;
	private final Paint paint = new Paint();

	public PDFThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(24);
	}

	private float boxWidth() {
		return Math.max(getHeight() * 0.7f, 1);
	}

	public void thumbOpen(Document doc, PDFViewThumb.PDFThumbListener listener) {
		this.doc = doc;
		this.listener = listener;
		current = 0;
		invalidate();
	}

	public void thumbClose() {
		doc = null;
		listener = null;
	}

	public void thumbGotoPage(int pageno) {
		current = pageno;
		invalidate();
	}

	public void thumbUpdatePage(int pageno) {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (doc == null) return;
		float w = boxWidth();
		for (int i = 0; i < doc.GetPageCount(); i++) {
			paint.setColor(i == current ? Color.rgb(255, 160, 0) : Color.LTGRAY);
			canvas.drawRect(i * w + 4, 4, (i + 1) * w - 4, getHeight() - 4, paint);
			paint.setColor(Color.BLACK);
			canvas.drawText(String.valueOf(i + 1), i * w + 12, getHeight() / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (doc != null && listener != null && event.getAction() == MotionEvent.ACTION_UP) {
			int page = (int) (event.getX() / boxWidth());
			if (page < doc.GetPageCount()) {
				current = page;
				listener.OnPageClicked(page);
				invalidate();
			}
		}
		return true;
	}
}
