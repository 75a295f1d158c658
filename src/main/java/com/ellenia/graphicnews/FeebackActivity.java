/*
 * Rejects a blank message by marking the field. Otherwise it hands the text, with a fixed subject,
 * to a mail app picked through a chooser.
 */
package com.ellenia.graphicnews;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

/**
 * A message box whose send opens the mail app with the message.
 */
public class FeebackActivity extends ActionBarActivity {
	private EditText message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		message = (EditText) findViewById(R.id.message);
	}

	public void send(View v) {
		// Trimming first makes whitespace-only input count as empty.
		String text = message.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			message.setError(getString(R.string.error_field_required));
			message.requestFocus();
			return;
		}
		// ACTION_SENDTO with a bare mailto URI limits the choice to apps that handle email.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The chooser lets the user pick the mail app each time rather than using a default.
		startActivity(Intent.createChooser(intent, getString(R.string.feedback_subject)));
	}
}
