/*
 * Callback contract that delivers either a result or an Error, each with the sending object.
 */
package com.ellenia.api;

public interface ApiCallHandler<T> {
	public void onCallReturned(Object sender, T result);
	public void onError(Object sender, Error error);
}
