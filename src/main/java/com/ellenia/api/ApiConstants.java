/*
 * Builds every server URL from one host, so setting the graphic.server system property redirects
 * all requests. Endpoints under baseUrl carry an explicit port; the payment result pages under
 * noPortUrl use the default HTTP port.
 */
package com.ellenia.api;

public interface ApiConstants {
	
	/** The publisher's server host: the system property graphic.server, else the address given here. */
	public static final String host = System.getProperty("graphic.server", "203.0.113.10");
	
	/**
	 * Each API endpoint below appends its path to this value; for example, loginUrl is baseUrl
	 * followed by users/apploginEX.
	 */
	public static final String baseUrl = "http://" + host + ":9002/";
	
	/**
	 * Only paySuccessUrl and payFailUrl are built on this port-less base.
	 */
	public static final String noPortUrl = "http://" + host + "/";
	public static final String paySuccessUrl = noPortUrl + "graphic_portal/success.php"; 
	public static final String payFailUrl = noPortUrl + "graphic_portal/fail.php";
	
	public static final String getNewReleaseUrl = baseUrl+"Get/newRelease"; 
	public static final String verifySubscription = baseUrl+"verify_subscription";
	public static final String getPaperUrl = baseUrl+"Get/Papper";
	
	public static final String subscribe = baseUrl+"new_packages";
	public static final String loginUrl = baseUrl+"users/apploginEX";
	public static final String logoutUrl = baseUrl+"users/applogout";
	public static final String registerUrl = baseUrl+"users/credentialedExADV";
	public static final String isRegCheckUrl = baseUrl+"users/IsRegCheck";
	public static final String forgotPassword = baseUrl+"users/Forgetpassword";
	public static final String changePassword = baseUrl+"users/appupdatepassword";
	public static final String getUserPackage = baseUrl+"get_user_package";
	
	public static final String payUrl = baseUrl + "graphicUser/pay";
	public static final String payUrlbeta = baseUrl + "back_from_manilla/success";
	
	public static final String addGcm = baseUrl+"users/AddGcm";
}
