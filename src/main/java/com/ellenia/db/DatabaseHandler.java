/*
 * Stores newspaper issues and their per-page media in a local SQLite database with two tables,
 * downloadedNews and media, each keyed by an integer row_id. Every public operation opens the
 * database, runs one insert, query, update or delete, and closes it again before returning, so no
 * connection is held between calls. Reads rebuild NewsPaper and Media objects from cursor columns,
 * some looked up by name and some by fixed position, which ties the positional reads to the column
 * order in onCreate. A downloaded flag of 1 marks the issues that the single-issue lookup and the
 * downloaded list return.
 */
package com.ellenia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ellenia.model.Media;
import com.ellenia.model.NewsPaper;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles manipulating the application database
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Passed to the helper; raising it makes onUpgrade run on the next open, which discards every
	 * stored row.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String DATABASE_NAME = "graphicManager";

	// Table names
	private static final String TABLE_DOWNLOADEDNEWS = "downloadedNews";
	private static final String TABLE_MEDIA = "media";

	// Column names
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_FILE_NAME = "file_name";
	private static final String KEY_ISSUE_NO = "issue_no";
	private static final String KEY_ISSUE_DATE = "issue_date";
	private static final String KEY_TYPE = "type";
	private static final String KEY_TYPEID = "type_id";
	private static final String KEY_DOWNLOAD_URL = "download_url";
	private static final String KEY_NUMBEROFPAGES = "no_pages";
	private static final String KEY_DOWNLOADED = "downloaded";
	private static final String KEY_LINK = "link";
	private static final String KEY_NEWS_ID = "news_id";
	private static final String KEY_PAGE = "page";
	private static final String KEY_ROW_ID = "row_id";
	/**
	 * Kept for setNewsAsDownloaded, which opens the database file by name through the context
	 * instead of through the helper.
	 */
	private Context context;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order here fixes the positions read by index in getAllDownloadedNews (row_id 0
		// through downloaded 10) and getAllMedia (row_id 0 through downloaded 7); adding or
		// reordering columns shifts those indexes.
		String CREATE_DOWNLOADEDNEWS_TABLE = "CREATE TABLE " + TABLE_DOWNLOADEDNEWS + "(" + KEY_ROW_ID + " INTEGER PRIMARY KEY," + KEY_ID + " TEXT,"
				+ KEY_NAME + " TEXT," + KEY_FILE_NAME + " TEXT," + KEY_ISSUE_NO + " TEXT," + KEY_ISSUE_DATE + " TEXT,"
				+ KEY_TYPE + " TEXT," + KEY_TYPEID + " TEXT," + KEY_DOWNLOAD_URL
				+ " TEXT," + KEY_NUMBEROFPAGES + " INTEGER," + KEY_DOWNLOADED + " INTEGER" + ")";
		String CREATE_MEDIA_TABLE = "CREATE TABLE " + TABLE_MEDIA + "(" + KEY_ROW_ID + " INTEGER PRIMARY KEY," + KEY_ID + " TEXT," + KEY_NEWS_ID
				+ " TEXT," +

				KEY_NAME + " TEXT," + KEY_DOWNLOAD_URL + " TEXT," + KEY_TYPE + " TEXT," + KEY_PAGE + " INTEGER," + KEY_DOWNLOADED + " INTEGER" + ")";

		db.execSQL(CREATE_DOWNLOADEDNEWS_TABLE);
		db.execSQL(CREATE_MEDIA_TABLE);

	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADEDNEWS);
		// Both tables are dropped and rebuilt whatever the old and new versions are, so an upgrade
		// keeps no newspapers or media.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIA);

		// Create tables again
		onCreate(db);
	}

	/**
	 * All CRUD(Create, Read, Update, Delete) Operations
	 */

	// Adding a newspaper
	public long addDownloadNews(NewsPaper news) {
		SQLiteDatabase db = this.getWritableDatabase();

		// row_id is not put, so SQLite assigns it.
		ContentValues values = new ContentValues();
		values.put(KEY_ID, news.getId());
		values.put(KEY_NAME, news.getName());
		values.put(KEY_FILE_NAME, news.getFileName());
		values.put(KEY_ISSUE_NO, news.getIssueNo());
		values.put(KEY_ISSUE_DATE, news.getIssuesDate());
		values.put(KEY_TYPE, news.getType());
		values.put(KEY_TYPEID, news.getTypeId());
		values.put(KEY_DOWNLOAD_URL, news.getDownloadUrl());
		values.put(KEY_NUMBEROFPAGES, news.getNumberOfPages());
		// Stored as given; only rows whose flag is 1 count for isIssueDownloaded and
		// getAllDownloadedNews.
		values.put(KEY_DOWNLOADED, news.getDownloaded());

		// Inserting Row
		long id = db.insert(TABLE_DOWNLOADEDNEWS, null, values);
		db.close(); // Closing database connection

		Log.i("DB", "Gcm: adding newspaper, name=" + news.getFileName());
		// The row id SQLite assigned, or -1 if the insert failed.
		return id;
	}

	// Adding a media entry
	public void addMedia(Media media) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		// Unlike newspapers, the media row id comes from the caller; an id already in the table
		// makes the insert fail, and this method returns nothing to report it.
		values.put(KEY_ROW_ID, media.getRowId());
		values.put(KEY_ID, media.getId());
		values.put(KEY_NEWS_ID, media.getNewsId());
		values.put(KEY_NAME, media.getName());
		values.put(KEY_DOWNLOAD_URL, media.getDownloadUrl());
		values.put(KEY_TYPE, media.getType());
		values.put(KEY_PAGE, media.getPage());
		values.put(KEY_DOWNLOADED, media.getDownloaded());

		// Inserting Row
		db.insert(TABLE_MEDIA, null, values);
		db.close(); // Closing database connection
	}

	// Fetch a single downloaded newspaper
	NewsPaper getDownloadNews(String name, String date) {
		SQLiteDatabase db = this.getReadableDatabase();

		// Matches name, issue date and downloaded=1 together, so a row still marked 0 is not
		// found; String.valueOf turns a null argument into the text "null".
		Cursor cursor = db.query(TABLE_DOWNLOADEDNEWS, new String[] { KEY_ID,
				KEY_NAME, KEY_ISSUE_DATE, KEY_NUMBEROFPAGES, KEY_DOWNLOAD_URL,
				KEY_ISSUE_NO, KEY_FILE_NAME }, KEY_NAME + "=? AND "
				+ KEY_ISSUE_DATE + "=? AND " + KEY_DOWNLOADED + "=1",
				new String[] { String.valueOf(name), String.valueOf(date) },
				null, null, null, null);

		NewsPaper news = null;
		// Only the first matching row is used when several share the same name and date; null is
		// returned when none match.
		if (cursor != null && cursor.moveToFirst()) {
			// Projection positions are 0 id, 1 name, 2 issue date, 3 page count, 4 URL, 5 issue
			// number, 6 file name; the fourth constructor argument is passed empty.
			news = new NewsPaper(cursor.getString(0), cursor.getString(1),
					cursor.getString(2), "", cursor.getInt(3));
			news.setDownloadUrl(cursor.getString(4));
			news.setIssueNo(cursor.getString(5));
			news.setFileName(cursor.getString(6));
		}
		cursor.close();
		db.close();

		// return news
		return news;
	}

	// Fetch media
	Media getMedia(String page, String newsId) {
		SQLiteDatabase db = this.getReadableDatabase();

		// Page is bound as text against the INTEGER page column, for example page "3" together
		// with its issue's news id; the first match wins and null is returned when none does.
		Cursor cursor = db.query(TABLE_MEDIA, new String[] { KEY_ID, KEY_NAME,
				KEY_DOWNLOAD_URL, KEY_TYPE, KEY_PAGE }, KEY_PAGE + "=? AND "
				+ KEY_NEWS_ID + "=?",
				new String[] { String.valueOf(page), String.valueOf(newsId) },
				null, null, null, null);
		Media media = null;
		if (cursor != null && cursor.moveToFirst()) {
			// The caller's newsId fills the second argument because news_id is not in the
			// projection.
			media = new Media(cursor.getString(0), newsId, cursor.getString(1),
					cursor.getString(2), cursor.getString(3), cursor.getInt(4));
			media.setDownloadUrl(cursor.getString(2));
		}
		cursor.close();

		db.close();

		return media;
	}

	/**
	 * True only for a stored row with this name and date whose downloaded flag is 1.
	 */
	public boolean isIssueDownloaded(String name, String issueDate) {
		return this.getDownloadNews(name, issueDate) != null;
	}

	/**
	 * Getting all Latest News
	 */
	public List<NewsPaper> getAllLatestNews() {
		// Returns every newspaper row whatever its downloaded flag; columns are looked up by name,
		// so their order does not matter here, and an empty table yields an empty list.
		List<NewsPaper> newsList = new ArrayList<NewsPaper>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_DOWNLOADEDNEWS;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				NewsPaper news = new NewsPaper();
				// The integer row id is kept on the model as text.
				news.setRowId(""
						+ cursor.getInt(cursor.getColumnIndex(KEY_ROW_ID)));
				news.setId(cursor.getString(cursor.getColumnIndex(KEY_ID)));
				news.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
				news.setFileName(cursor.getString(cursor
						.getColumnIndex(KEY_FILE_NAME)));
				news.setIssueNo(cursor.getString(cursor
						.getColumnIndex(KEY_ISSUE_NO)));
				news.setIssuesDate(cursor.getString(cursor
						.getColumnIndex(KEY_ISSUE_DATE)));
				news.setType(cursor.getString(cursor.getColumnIndex(KEY_TYPE)));
				news.setTypeId(cursor.getString(cursor
						.getColumnIndex(KEY_TYPEID)));
				news.setDownloadUrl(cursor.getString(cursor
						.getColumnIndex(KEY_DOWNLOAD_URL)));
				news.setNumberOfPages(cursor.getInt(cursor
						.getColumnIndex(KEY_NUMBEROFPAGES)));
				news.setDownloaded(cursor.getInt(cursor
						.getColumnIndex(KEY_DOWNLOADED)));

				// Adding to list
				newsList.add(news);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		// return news list
		return newsList;
	}

	/**
	 * Only rows with downloaded=1, read by fixed column position as laid out in onCreate.
	 */
	public List<NewsPaper> getAllDownloadedNews() {
		List<NewsPaper> newsList = new ArrayList<NewsPaper>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_DOWNLOADEDNEWS
				+ " WHERE " + KEY_DOWNLOADED + "=1";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				NewsPaper news = new NewsPaper();
				// Positions 0 to 10 follow the CREATE TABLE order: row_id, id, name, file_name,
				// issue_no, issue_date, type, type_id, download_url, no_pages, downloaded.
				news.setRowId("" + cursor.getString(0));
				news.setId(cursor.getString(1));
				news.setName(cursor.getString(2));
				news.setFileName(cursor.getString(3));
				news.setIssueNo(cursor.getString(4));
				news.setIssuesDate(cursor.getString(5));
				news.setType(cursor.getString(6));
				news.setTypeId(cursor.getString(7));
				news.setDownloadUrl(cursor.getString(8));
				news.setNumberOfPages(cursor.getInt(9));
				news.setDownloaded(cursor.getInt(10));

				// Adding to list
				newsList.add(news);
			} while (cursor.moveToNext());
		}
		cursor.close();

		db.close();

		// return news list
		return newsList;
	}

	/**
	 * Every media row, read by position in the order row_id, id, news_id, name, download_url,
	 * type, page, downloaded.
	 */
	public List<Media> getAllMedia() {
		List<Media> mediaList = new ArrayList<Media>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_MEDIA;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Media media = new Media();
				media.setRowId("" + cursor.getString(0));
				media.setId(cursor.getString(1));
				media.setNewsId(cursor.getString(2));
				media.setName(cursor.getString(3));
				media.setDownloadUrl(cursor.getString(4));
				media.setType(cursor.getString(5));
				media.setPage(cursor.getInt(6));
				media.setDownloaded(cursor.getInt(7));

				// Adding to list
				mediaList.add(media);
			} while (cursor.moveToNext());
		}
		cursor.close();

		db.close();

		// return media list
		return mediaList;
	}

	/**
	 * Mark a newspaper as downloaded or not
	 */
	public int setNewsAsDownloaded(NewsPaper news, boolean isDownloaded) {
		// Opened by name through the context rather than through the helper, so neither onCreate
		// nor onUpgrade runs on this path.
		SQLiteDatabase db = context.openOrCreateDatabase(DATABASE_NAME,
				Context.MODE_PRIVATE, null);

		ContentValues values = new ContentValues();
		values.put(KEY_DOWNLOADED, isDownloaded == true ? 1 : 0);

		// Rows are matched by file name, so every row sharing it is updated; the result is the
		// number of rows changed, 0 when none match.
		String value = news.getFileName(); // file name identifying the row

		String column = KEY_FILE_NAME;

		// updating row
		int result = db.update(TABLE_DOWNLOADEDNEWS, values, column + " = ?",
				new String[] { String.valueOf(value) });
		db.close();
		Log.i("DB", "Set as downloaded. name=" + value + ", column=" + column);
		return result;
	}

	/**
	 * Delete a newspaper
	 */
	public int deleteNewsPaper(String name) {
		SQLiteDatabase db = this.getWritableDatabase();
		Log.i("DB", "delete NewsPaper called " + name);

		// deleting row
		try {
			// Removes every row with this name across all issue dates and returns how many were
			// deleted; finally closes the database even when delete throws.
			return db.delete(TABLE_DOWNLOADEDNEWS, KEY_NAME + " = ?",
					new String[] { String.valueOf(name) });
		} finally {
			db.close();
		}
	}

	public int deleteAllNewsPapers() {
		SQLiteDatabase db = this.getWritableDatabase();
		Log.d("DB", "delete All NewsPaper called");

		// deleting all rows
		try {
			// A null where clause removes every newspaper row; media rows are not touched.
			return db.delete(TABLE_DOWNLOADEDNEWS, null, null);
		} finally {
			db.close();
		}
	}

	/**
	 * Getting downloaded news count
	 */
	public int getDownloadedNewsCount() {
		// Counts every newspaper row, downloaded or not, by loading them all and reading the
		// cursor's row count.
		String countQuery = "SELECT * FROM " + TABLE_DOWNLOADEDNEWS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		// return count
		return count;
	}

}
