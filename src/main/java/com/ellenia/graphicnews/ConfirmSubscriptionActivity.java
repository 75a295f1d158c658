/*
 * Reads the package, price with currency, duration and date range from the launching intent's
 * extras. The pay button passes every one of those extras on unchanged.
 */
package com.ellenia.graphicnews;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import com.ellenia.api.AppConstants;

/**
 * Shows the package the server offers; pay goes on to the payment page with the same details.
 */
public class ConfirmSubscriptionActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_subscription);
		// The launching intent must carry extras, because getExtras gives null otherwise.
		Bundle extras = getIntent().getExtras();
		((TextView) findViewById(R.id.pac)).setText(extras.getString(AppConstants.PACKAGE));
		((TextView) findViewById(R.id.price)).setText(extras.getString(AppConstants.PRICE) + " " + extras.getString(AppConstants.CURRENCY));
		((TextView) findViewById(R.id.duration)).setText(extras.getString(AppConstants.DURATION));
		((TextView) findViewById(R.id.dates)).setText(extras.getString(AppConstants.FROM_DATE) + " - " + extras.getString(AppConstants.TO_DATE));
	}

	public void pay(View v) {
		Intent intent = new Intent(this, PaymentActivity.class);
		// putExtras(Intent) copies all extras of the launching intent, so PaymentActivity receives
		// the same keys.
		intent.putExtras(getIntent());
		startActivity(intent);
	}
}
