/*
 * Hosts the payment web page for a subscription purchase. Package, transaction and date details
 * come in as intent extras and are posted with the session email to the payment URL inside a
 * WebView. A MyWebViewClient reports the outcome through a TransactionHandler. On success, the
 * subscription dates and package go to the session and a subscribe flag goes to preferences, then
 * the app restarts at HomeActivity. On failure, the user sees a message and the screen closes.
 */
package com.ellenia.graphicnews;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.widget.Toast;

import com.ellenia.api.ApiConstants;
import com.ellenia.api.Session;

import java.util.HashMap;
import java.util.Map;

public class PaymentActivity extends ActionBarActivity {
	
	private String paymentUrl = ApiConstants.payUrl;
	private String fromDate;
	private String toDate;
	private String transactionId = "";
	private String packages;
	private String duration;
	private String pacId;
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes super.onCreate
		// and setContentView.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		Intent i = getIntent();
		if (i != null) {
			pacId = i.getExtras().getString("com.graphic.package_id");
			packages = i.getExtras().getString("com.graphic.package");
			transactionId = i.getExtras().getString("com.graphic.transaction_id");
			fromDate = i.getExtras().getString("com.graphic.from_date");
			toDate = i.getExtras().getString("com.graphic.to_date");
			duration = i.getExtras().getString("com.graphic.duration");
		}
		Session session = Session.getInstance(this);		
		String email = session.getEmail();
		WebView myWebView = (WebView) findViewById(R.id.webview);
		myWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				PaymentActivity.this.setTitle("Loading...");
				// The window progress bar runs from 0 to 10000, so the WebView's 0–100 progress is
				// multiplied by 100.
				PaymentActivity.this.setProgress(progress * 100);
				if (progress == 100) {
					PaymentActivity.this.setTitle("Payment");					
				}
			}
		});
		
		// The handler's callbacks close over this activity's fields, so the dates and package read
		// from the intent are the ones saved on success.
		myWebView.setWebViewClient(new MyWebViewClient(PaymentActivity.this, new TransactionHandler() {
			
			@Override
			public void onSuccess() {
				Session session = Session.getInstance(PaymentActivity.this);
				session.save("from", fromDate);
				session.save("to", toDate);
				session.save("pacs", packages);
				// The subscribe flag lives in a separate preferences file from the Session values
				// saved above.
				setUserSubscribe(true);
				Intent intent = new Intent(PaymentActivity.this, HomeActivity.class);
				// Clearing the task removes this payment screen and anything under it, so Back
				// from HomeActivity does not return to the payment flow.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
				Toast.makeText(PaymentActivity.this, "Transaction was successful", Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onFailed() {
				Toast.makeText(PaymentActivity.this, "Transaction failed. Please try again", Toast.LENGTH_LONG).show();		
				finish();
			}
		}));
		
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(PluginState.ON);
		
		Map<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("TransactionID", transactionId);
		mapParams.put("Email", email);
		mapParams.put("package_type", duration);
		mapParams.put("package_name", packages);
		// The parameters are sent as a POST through the WebView rather than appended to the URL.
		Utils.webviewClientPost(myWebView, paymentUrl, mapParams.entrySet());
	}
	private void setUserSubscribe(boolean key) {
		// The boolean is committed synchronously, so it is stored before HomeActivity starts.
		SharedPreferences settings = getSharedPreferences("news_user_preference", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("subscribe", key);
		editor.commit();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			flag = true;
			break;
		default:
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

}
