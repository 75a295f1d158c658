/*
 * Fixes the callback result type to ResultSet, which RestfulAsync delivers.
 */
package com.ellenia.api;

public interface RestCallHandler extends ApiCallHandler<ResultSet>{}
