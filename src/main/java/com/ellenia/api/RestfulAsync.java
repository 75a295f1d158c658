/*
 * Runs one HTTP request off the UI thread and turns the JSON reply into callbacks. Callers
 * configure it before execute(): the URL, GET or POST, form properties, handlers and an optional
 * progress dialog. doInBackground sends the request with a fresh client and returns either the
 * body or an '@'-prefixed local error text. onPostExecute runs on the UI thread, reads the
 * top-level JSON keys, builds a ResultSet from data and survey, and calls each handler's
 * onCallReturned or onError. mStart, mDone and result let callers poll progress, and onAttach and
 * detach swap or drop the context.
 */
package com.ellenia.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestfulAsync extends AsyncTask<Void, Void, String> implements Serializable {
	
	/**
	 * These are the top-level reply keys read in onPostExecute; data and survey also name the
	 * entries of the ResultSet.
	 */
	private static String DATA = "data";
	private static String SURVEY = "survey";
	private static String RESPONSE = "response";
	private static String STATUS = "status";
	private static String DETAIL_CODE = "code";
	private static String DETAIL_MESSAGE = "msg";

	private Context mActivity;
	private ProgressDialog dialog;
	private Vector<Param> properties;
	/**
	 * Holds the raw body or the '@' error text, stored in onPostExecute.
	 */
	private String result="";
	private ArrayList<RestCallHandler> handlers;
	/**
	 * mStart is set on the worker thread when the request begins; mDone is set on the UI thread as
	 * onPostExecute starts handling the reply.
	 */
	private boolean mStart=false;
	private boolean mDone=false;
	private boolean usePost=false;
	private String URL = "";
	/**
	 * Applied to the dialog when showProgressDialog builds it, and again by setCancelable.
	 */
	private boolean cancelable=true;
	
	private final String DEFAULT_LOADING_MESSAGE = "Please wait...";
	
	/**
	 * Sent as the token header on every request, both GET and POST.
	 */
	private String userkey="";
	
	private final String TOKEN = "token";
	
	public RestfulAsync(Context activity, boolean cancelable) {
		super();
		mActivity = activity;
		this.cancelable = cancelable;
	}
	
	public RestfulAsync(Context activity) {
		this(activity, true);
	}
	
	public boolean isStarted(){
		return mStart;
	}
	
	public boolean isDone(){
		return mDone;
	}
	
	public String getResult(){
		return result;
	}
	
	public void usePost(boolean use){
		usePost = use;
	}
	
	/**
	 * Reads the stream in 4096-byte chunks until read() returns 0 or -1. It then decodes all bytes
	 * at once with the platform default charset, so a multi-byte character split across two chunks
	 * stays intact.
	 */
	protected String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException {
		InputStream in = entity.getContent();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = 1;
		while (n>0) {
			byte[] b = new byte[4096];
			n =  in.read(b);
			if (n>0) out.write(b, 0, n);
		}
		return out.toString();
	}
	
	/**
	 * For POST, the pairs become a UTF-8 url-encoded body; a null list leaves the request with no
	 * body.
	 */
	private HttpPost addParam(HttpPost http, List<Param> params) throws UnsupportedEncodingException{
		if (params != null) {
			ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
			for (Param p : params) {
				Log.i("Restful params", "name="+p.getName());
				parameters.add(new BasicNameValuePair(p.getName(), p.getValue()));
			}
			http.setEntity(new UrlEncodedFormEntity(parameters, "utf-8"));
		}
		
		return http;
	}
	
	/**
	 * For GET, the pairs are form-encoded and appended after '?'; for example, q = 'a b' gives
	 * url?q=a+b. An empty list appends nothing, so no stray '?' appears.
	 */
	private String addParam(String url, List<Param> params) throws UnsupportedEncodingException{
		if (params != null) {
			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			for (Param p : params) {
				Log.i("Restful params", "name="+p.getName());
				parameters.add(new BasicNameValuePair(p.getName(), p.getValue()));
			}
			String paramString = URLEncodedUtils.format(parameters, "utf-8");
			url += "".equals(paramString) ? "" : "?"+paramString;
		}
		
		return url;
	}
	
	@Override
	protected void onPreExecute() {
		// Shows only a dialog that showProgressDialog created before execute().
		if (dialog != null) dialog.show();
	}
	
	@Override
	protected String doInBackground(Void... params) {
		Log.i("Restful", "In doInBackground");
		mStart = true;
		String text = "";
		
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 25 * 1000;		//25s
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 30 * 1000;			//30s
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpContext localContext = new BasicHttpContext();

		
		HttpResponse response;
		// Preset so that a SocketTimeoutException, whose catch block is empty, still returns this
		// message.
		text = "@Sorry, Network timeout.";
		
		try {
			Log.i("URL execute", URL);
			
			// Both branches send the token header; they differ only in how the properties travel.
			if(usePost){
				//Set up post
				HttpPost http = new HttpPost(URL);
				
				//Set valid headers
				http.addHeader(TOKEN, userkey);
				
				//Add properties to be posted
				http = addParam(http, properties);
				
				//Execute http post method
				response = httpClient.execute(http, localContext);
			}else{
				//Set up get
				HttpGet http = new HttpGet(addParam(URL, properties));
				
				//Set valid headers
				http.addHeader(TOKEN, userkey);
				
				//Execute http get method
				response = httpClient.execute(http, localContext);
			}
			
			HttpEntity entity = response.getEntity();
			text = getASCIIContentFromEntity(entity);
		}
		catch (SocketTimeoutException e) {}
		catch (ConnectTimeoutException e) { text = "@Sorry, connection timeout."; }
		catch (ConnectException e) { text = "@Sorry, connection error."; }
		catch (UnknownHostException e) { text = "@Unknow host error."; }
		catch (Exception e) { 
			text = "@Unknown error";
			Log.i("Http error: ", String.valueOf(e.getLocalizedMessage()));
		}
		finally {
			// Each run builds its own client, so shutting down its connection manager here frees
			// the connections whether the request succeeded or threw.
			httpClient.getConnectionManager().shutdown();
		}

		return text;
	}
	
	@Override
	protected void onPostExecute(String results) {
		// After detach() the context is null and the dialog has already been dismissed.
		if(dialog!=null && mActivity != null) {
	        dialog.dismiss();
	        dialog = null;
	    }
		Log.i("Restful:onPostExecute ", "In post");
		mDone = true;
		result = results;
		Log.i("RestfulAsync", "result: "+results);

		// A reply starting with '@' is a local error from doInBackground, not server text, and
		// goes to the else branch.
		if(result != null && !result.startsWith("@") && !"".equals(result)) {
			String status = "";
			String data = "";
			String surveyData = "";
			String detailMessage = "";
			String detailCode = "";
			int count = 0;
			
			try {
				JSONObject object = new JSONObject(result);
				
				// Keys are read in any order; count tallies every key seen, whether known or not.
				for (Iterator<String> keys = object.keys(); keys.hasNext();) {
					String key = keys.next();
					
					if (RESPONSE.equals(key)) {
						
					}
					
					if (STATUS.equals(key)) {						
						status = object.getString(key);
					}									
					
					if (DATA.equals(key)) {
						data = object.getString(key);
					}
					
					if (SURVEY.equals(key)) {
						surveyData = object.getString(key);
					}
					
					if (DETAIL_CODE.equals(key)) {
						detailCode = object.getString(key);
					}
					
					if (DETAIL_MESSAGE.equals(key)) {
						detailMessage = object.getString(key);
					}
					
					count++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Zero keys means either an empty object or a body that failed to parse before any key
			// was read; the raw text then becomes the error message.
			if (count == 0) {
				Error error = new Error();
				error.setMessage(result);
				fireError(error);
			}
			else {
				ResultSet rSet = new ResultSet();
				
				// A missing data or survey key leaves an empty string, which parseJson turns into
				// an empty RowSet.
				if (data != null) rSet.put(DATA, parseJson(data));
				if (surveyData != null) rSet.put(SURVEY, parseJson(surveyData));
				
				// The call succeeds if code is "00" or status is "200" or "00"; for example,
				// {"status":"200"} calls back. Otherwise the msg value becomes the error text, or
				// an empty string if msg is absent.
				if ("00".equals(detailCode) || "200".equals(status) || "00".equals(status)) fireCallback(rSet);
				else {
					Error error = new Error();
					error.setMessage(detailMessage);
					fireError(error);
				}				
			}
		}
		else{
			Error error = new Error();
			// Status 0 marks a failure with no usable server reply; for example, '@Unknow host
			// error.' reaches handlers as 'Unknow host error.'.
			error.setStatus(0);
			// Strip the leading '@' marker of local error messages
			error.setMessage(results != null && results.startsWith("@") ? results.substring(1) : results);
			fireError(error);
		}
	}
	
	/**
	 * Handlers run in the order they were added, on the UI thread; if none were added, the outcome
	 * is kept only in result.
	 */
	private void fireCallback(ResultSet rset) {
		if (handlers != null) {
			for (RestCallHandler call : handlers) {
				call.onCallReturned(this, rset);
			}
		}
	}
	
	private void fireError(Error error) {
		if (handlers != null) {
			for (RestCallHandler call : handlers) {
				call.onError(this, error);
			}
		}
	}
	
	/**
	 * Copies each key's value as text into a Row and stores the whole JSON under message. Input
	 * that is not an object gives null, and so does a parse failure.
	 */
	private Row parseJsonObjectToRow(String result) {
		try {
			Log.i("Restful object to row", result);
			Row row = new Row();
			
			boolean isObject = result.startsWith("{");
			
			if (isObject) {
				JSONObject object = new JSONObject(result);
				
				for (Iterator<String> keys = object.keys(); keys.hasNext();) {
					String key = keys.next();
					row.put(key, object.getString(key));
				}
				
				row.put("message", result);
			}
			else {
				Log.i("Restful message", result);
				row = null;
			}
			
			return row;
		} catch (JSONException e) {
			e.printStackTrace();
		}  
		
		return null;
	}
	
	/**
	 * An array yields one Row per element, an object yields a single Row, and anything else yields
	 * an empty set. A parse failure, including an array element that is not an object, returns
	 * null.
	 */
	private RowSet parseJson(String result) {
		try {
			Log.i("Restful object to row", result);
			RowSet set = new RowSet();
			
			boolean isObject = result.startsWith("{");
			boolean isArray = result.startsWith("[");
			
			if (isArray) {
				JSONArray array = new JSONArray(result);
				int len = array.length();
				
				for (int i = 0; i < len; i++) {
					Row row = parseJsonObjectToRow(array.getJSONObject(i).toString());
					set.add(row);
				}
			}
			
			if (isObject) {
				Row row = parseJsonObjectToRow(result);
				set.add(row);
			}
			else {
				Log.i("Restful message", result);
			}
			
			return set;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public void setURL(String url) {
		URL = url;
	}
	
	public void setProperties(Vector<Param> params) {
		properties = params;
	}
	
	public void addProperty(String name, String value){
		addProperty(new Param(name, value));
	}
	
	/**
	 * Properties keep insertion order and allow repeated names; each one is sent as its own pair.
	 */
	public void addProperty(Param param){
		if (properties == null) {
			properties = new Vector<Param>();
		}
		properties.add(param);
	}
	
	public void addCallHandler(RestCallHandler call){
		if (handlers == null) {
			handlers = new ArrayList<RestCallHandler>();
		}
		handlers.add(call);
	}
	
	public ArrayList<RestCallHandler> getCallHandlers(){
		return handlers;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		// Also updates a dialog that already exists.
		if (dialog != null) dialog.setCancelable(cancelable);
	}
	
	public void showProgressDialog(boolean show) {
		showProgressDialog(show, DEFAULT_LOADING_MESSAGE);
	}
	
	/**
	 * Needs a non-null context; passing false drops the dialog, so onPreExecute shows none.
	 */
	public void showProgressDialog(boolean show, String text) {
		if (show) {
			dialog = new ProgressDialog(mActivity);
			dialog.setMessage(text);
			dialog.setCancelable(cancelable);
			dialog.setCanceledOnTouchOutside(false);
		}
		else dialog = null;
	}

	/**
	 * Shows the dialog outside onPreExecute; does nothing if no dialog was created or it is
	 * already visible.
	 */
	public void showProgressDialogNow() {
		if (dialog != null && !dialog.isShowing()) {
			dialog.show();
		}
	}

	public boolean isProgressShowing() {
		if (dialog != null && dialog.isShowing()) {
			return true;
		}

		return false;
	}

	/**
	 * Rebinds the context only; an existing dialog is not rebuilt.
	 */
	public void onAttach(Context activity) {
		mActivity = activity;
	}
	
	/**
	 * Dismisses the dialog and drops the context; the request itself keeps running and the
	 * handlers still fire.
	 */
	public void detach() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		mActivity = null;
	}
}
