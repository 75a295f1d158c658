/*
 * Watches a payment web flow and reports its result to a TransactionHandler. isPage compares URLs
 * by scheme, host, port and path, ignoring query and fragment, so result pages match whatever
 * parameters they carry. A page that finishes while the device is offline is replaced by a blank
 * page and an alert, and a main-frame load error steps back or blanks the view.
 */
package com.ellenia.graphicnews;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ellenia.api.ApiConstants;
import com.ellenia.util.DetectConnection;

public class MyWebViewClient extends WebViewClient{
	Context context;
	
	TransactionHandler handler;
	public MyWebViewClient(Context c, TransactionHandler handler) {
		context = c;
		this.handler = handler;
	}
	
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i("WebView", "Url is " + url);
        
        // Reaching the failure page calls onFailed; returning false lets the WebView load every
        // URL itself.
        if(isPage(url, ApiConstants.payFailUrl))
        	handler.onFailed();
        else if(isPage(url, ApiConstants.payUrl))
        	;
        return false;
    }	 
    
	@Override
	public void onPageFinished(WebView view, String url) {
		Log.i("WebView", "pageFinished Url is " + url);
		
		if(isPage(url, ApiConstants.paySuccessUrl)){
		   	handler.onSuccess();
		 }
		
		// The beta payment page also counts as success, except for URLs containing "data:".
		if(isPage(url, ApiConstants.payUrlbeta) && !url.contains("data:")){
			handler.onSuccess();
		}
		
		// about:blank contains "blank", so loading it here does not set off the offline alert
		// again.
		if(!DetectConnection.checkInternetConnection(context) && !url.contains("blank")){
			Utils.showAlert(context, "Please check your internet connection", "No Internet");
			view.loadUrl("about:blank");
		}
	}
	
	private static boolean isPage(String url, String page) {
		if (url == null) return false;
		Uri actual = Uri.parse(url);
		Uri expected = Uri.parse(page);
		return expected.getScheme().equalsIgnoreCase(actual.getScheme())
				&& expected.getHost().equalsIgnoreCase(actual.getHost())
				&& expected.getPort() == actual.getPort()
				&& expected.getPath().equals(actual.getPath());
	}
	
	@Override
	public void onReceivedError(WebView view, WebResourceRequest request,WebResourceError error) {
		super.onReceivedError(view, request, error);
		// Errors from subresources are ignored; only a main-frame failure changes the page.
		if(!request.isForMainFrame())
			return;
		
		if(view.canGoBack()){
			view.goBack();
		}else{
			view.loadUrl("about:blank");
		}
		
		// The numeric error code is read only on API 23 and above; older versions show a generic
		// message.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			Toast.makeText(context, String.valueOf(error.getErrorCode()), Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(context, "Error occurred", Toast.LENGTH_LONG).show();
		}
	}

}
