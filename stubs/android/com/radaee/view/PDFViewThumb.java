/*
 * Stand-in for the RadaeePDF SDK's PDFViewThumb: only its listener is used.
 */
package com.radaee.view;

public class PDFViewThumb {
	public interface PDFThumbListener {
		public void OnPageClicked(int pageno);
	}
}
