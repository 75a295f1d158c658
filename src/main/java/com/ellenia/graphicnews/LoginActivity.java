/*
 * Checks that email and password are not blank, then calls ApiCall.login. On success it stores the
 * first data row's apiKey and the email in the news_user_preference file and opens HomeActivity if
 * the subscribe flag there is set, or SubscriptionActivity otherwise. A forgotten password needs
 * only the email. Server errors appear as a long toast.
 */
package com.ellenia.graphicnews;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ellenia.api.ApiCall;
import com.ellenia.api.ApiConstants;
import com.ellenia.api.RestCallHandler;
import com.ellenia.api.ResultSet;
import com.ellenia.api.Row;

/**
 * Logs a registered user in; also sends a forgotten password, or goes back to sign-up.
 */
public class LoginActivity extends Activity {
	private EditText emailView, passView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		emailView = (EditText) findViewById(R.id.email);
		passView = (EditText) findViewById(R.id.password);
	}

	/**
	 * Marks a blank field with an error and focuses it, but still returns the value, so the caller
	 * must stop.
	 */
	private String field(EditText view) {
		String value = view.getText().toString().trim();
		if (TextUtils.isEmpty(value)) {
			view.setError(getString(R.string.error_field_required));
			view.requestFocus();
		}
		return value;
	}

	public void login(View v) {
		final String email = field(emailView);
		// Both fields are read before the check, so both can show errors, and focus ends on the
		// last blank one.
		String password = field(passView);
		if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) return;
		ApiCall.login(this, ApiConstants.loginUrl, email, password, new RestCallHandler() {
			@Override
			public void onCallReturned(Object sender, ResultSet result) {
				Row[] rows = result.get("data").getAllRows();
				// An answer with no rows is ignored: nothing is stored and the screen stays.
				if (rows.length == 0) return;
				SharedPreferences settings = getSharedPreferences("news_user_preference", MODE_PRIVATE);
				// A missing apiKey is stored as an empty string. commit writes before the next
				// activity starts.
				settings.edit().putString("user_key", rows[0].get("apiKey", "")).putString("user_email", email).commit();
				// The subscribe flag defaults to false, so a user without it goes to
				// SubscriptionActivity.
				boolean subscribed = settings.getBoolean("subscribe", false);
				startActivity(new Intent(LoginActivity.this, subscribed ? HomeActivity.class : SubscriptionActivity.class));
				// finish takes login off the back stack, so Back does not return to it.
				finish();
			}

			@Override
			public void onError(Object sender, com.ellenia.api.Error error) {
				Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	public void forgotPassword(View v) {
		// Only the email field is checked here, not the password.
		String email = field(emailView);
		if (TextUtils.isEmpty(email)) return;
		ApiCall.resetPasswd(this, ApiConstants.forgotPassword, email, new RestCallHandler() {
			@Override
			public void onCallReturned(Object sender, ResultSet result) {
				Toast.makeText(LoginActivity.this, R.string.password_sent, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onError(Object sender, com.ellenia.api.Error error) {
				Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	public void signUp(View v) {
		startActivity(new Intent(this, SignUpActivity.class));
		finish();
	}
}
