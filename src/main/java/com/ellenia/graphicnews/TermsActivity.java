/*
 * Shows the terms layout and does nothing beyond setting the content view.
 */
package com.ellenia.graphicnews;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class TermsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
	}
}
