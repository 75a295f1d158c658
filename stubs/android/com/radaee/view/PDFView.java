/*
 * Stand-in for the RadaeePDF SDK's PDFView: a plain View.
 */
package com.radaee.view;

import android.content.Context;
import android.view.View;

public class PDFView extends View {
	public PDFView(Context context) {
		super(context);
	}
}
