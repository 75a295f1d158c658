/*
 * Opens the sample PDF from the app folder and gives it, with the screen size in pixels, to the
 * PDFCrop view. When Open does not return 0, the view gets openInvalid instead.
 */
package com.ellenia.graphicnews;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.ellenia.api.AppConstants;
import com.radaee.pdf.Document;

/**
 * The front page of the sample paper kept in Graphic_App/Sample.
 */
public class SampleActivity extends Activity {
	/**
	 * File name inside the sample folder.
	 */
	static final String SAMPLE_FILE = "sample.pdf";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sample);
		PDFCrop crop = (PDFCrop) findViewById(R.id.crop);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Document doc = new Document();
		// Any nonzero result from Open is taken as failure.
		if (doc.Open(Utils.getFullPath(AppConstants.SAMPLE_DIR + "/" + SAMPLE_FILE), "") == 0) {
			crop.open(doc, metrics.widthPixels, metrics.heightPixels);
		} else {
			crop.openInvalid(metrics.widthPixels, metrics.heightPixels);
		}
	}
}
