/*
 * Starts the account requests that talk to the server: login, password reset, password change and
 * push-token registration. Each static method fills a RestfulAsync with cancelable set to false,
 * POST mode, an encoded URL and form fields, then attaches the caller's RestCallHandler and starts
 * the task at once. It returns the running task, so the caller can poll it or detach it later.
 * Stored values come from Session: the GCM token and, for the change and token calls, the
 * signed-in email. Results reach the handler only through RestfulAsync's success or error
 * callbacks.
 */
package com.ellenia.api;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ellenia.graphicnews.Utils;

public class ApiCall {	
	public static RestfulAsync login(Context con, String url, String mUserEmail, String mPassword, RestCallHandler call) {
		// The device ID from TelephonyManager and the stored GCM token are sent along with the
		// credentials.
		final TelephonyManager tm = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		String gcmId = Session.getInstance(con).getGcmToken();
		
		RestfulAsync loginCall = new RestfulAsync(con, false);
		loginCall.usePost(true);
		// The dialog has to be set before execute(), because onPreExecute only shows a dialog that
		// already exists.
		loginCall.showProgressDialog(true);
		loginCall.setURL(Utils.encodeUrl(url));
		loginCall.addProperty("Email", mUserEmail);
		loginCall.addProperty("Password", mPassword);
		loginCall.addProperty("DeviceID", deviceId);
		loginCall.addProperty("GcmID", gcmId);
		
		loginCall.addCallHandler(call);
		loginCall.execute();
		
		return loginCall;
	}
	
	public static RestfulAsync resetPasswd(Context con, String url, String mUserEmail, RestCallHandler call) {
		RestfulAsync resetCall = new RestfulAsync(con, false);
		resetCall.usePost(true);
		resetCall.showProgressDialog(true);
		resetCall.setURL(Utils.encodeUrl(url));
		resetCall.addProperty("Email", mUserEmail);
		
		resetCall.addCallHandler(call);
		resetCall.execute();
		
		return resetCall;
	}
	
	public static RestfulAsync changePasswd(Context con, String oldPass, String newPass, RestCallHandler call) {
		// The URL comes from ApiConstants, and the email comes from Session rather than the
		// caller; the old and new passwords go out as old_Password and Password.
		String email = Session.getInstance(con).getEmail();
		RestfulAsync changePass = new RestfulAsync(con, false);
		changePass.usePost(true);
		changePass.showProgressDialog(true);
		changePass.setURL(Utils.encodeUrl(ApiConstants.changePassword));
		changePass.addProperty("Email", email);
		changePass.addProperty("old_Password", oldPass);
		changePass.addProperty("Password", newPass);
		
		changePass.addCallHandler(call);
		changePass.execute();
		
		return changePass;
	}
	
	public static RestfulAsync addGcm(Context con, RestCallHandler call) {
		String email = Session.getInstance(con).getEmail();
		final TelephonyManager tm = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		String gcmId = Session.getInstance(con).getGcmToken();
		
		// No progress dialog is set here, so this request runs without visible feedback, unlike
		// the other three.
		RestfulAsync addGcmCall = new RestfulAsync(con, false);
		addGcmCall.usePost(true);
		addGcmCall.setURL(Utils.encodeUrl(ApiConstants.addGcm));
		addGcmCall.addProperty("Email", email);
		addGcmCall.addProperty("GcmID", gcmId);
		addGcmCall.addProperty("DeviceID", deviceId);
		
		addGcmCall.addCallHandler(call);
		addGcmCall.execute();
		
		return addGcmCall;
	}
}
