/*
 * Shows the preferences declared in R.xml.settings. The public constants hold the key strings for
 * looking those settings up.
 */
package com.ellenia.graphicnews;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {
	public static final String PREF_THUMBNAILS = "pref_thumbnails";
	public static final String PREF_PDF_VIEW = "pref_pdf_view";
	public static final String PREF_AUTO_DOWNLOAD = "pref_auto_download";
	public static final String PREF_NOTIFICATION = "pref_notification";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
