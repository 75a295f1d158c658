/*
 * Holds fixed string constants shared by the app: com.graphic-prefixed keys for subscription and
 * payment fields, directory names, preference and session key names, gender values and GCM token
 * flags. None of them are computed; each is a literal.
 */
package com.ellenia.api;

public interface AppConstants {
	
	public static final String FROM_DATE = "com.graphic.from_date";
	public static final String TO_DATE = "com.graphic.to_date";
	public static final String TRANSACTION_ID = "com.graphic.transaction_id";
	public static final String PACKAGE_ID = "com.graphic.package_id";
	public static final String PACKAGE = "com.graphic.package";
	public static final String CURRENCY = "com.graphic.currency";
	public static final String PRICE = "com.graphic.price";
	public static final String DURATION = "com.graphic.duration";
	
	public static final String GRAPHIC_DIR = "Graphic_App";
	public static final String ARCHIVE_DIR = "Archive";
	public static final String SAMPLE_DIR = "Sample";
	public static final String DOWNLOAD_DIR = "Graphic_downloads";
	
	public static final String DO_NOT_DOWNLOAD = "do.not.download";
	
	public static final String USER_PREFS = "news_user_preference";
	public static final String USER_EMAIL = "user_email";
	public static final String USER_KEY = "user_key";
	public static final String SESSION = "session";
	public static final String SUBSCRIBE = "subscribe";
	public static final String SETTINGS = "settings";
	
	public static final String FEMALE = "FEMALE";
	public static final String MALE = "MALE";
	
	public static final String REGISTRATION_COMPLETE = "registration_complete";
	
	public static final String ENCRYPT_KEY = "0123456789ABCDEF";
	
	public static final String GCM_TOKEN = "gcm_token";
	public static final String SENT_TOKEN_TO_SERVER = "sent_t_to_server";
}
