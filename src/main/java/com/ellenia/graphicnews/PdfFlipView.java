/*
 * A PDFView subclass that only adds a context constructor.
 */
package com.ellenia.graphicnews;

import android.content.Context;

import com.radaee.view.PDFView;

public class PdfFlipView extends PDFView {

	public PdfFlipView(Context context) {
		super(context);
		
	}
}
