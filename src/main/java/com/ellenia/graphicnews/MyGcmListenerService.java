/*
 * On each push message, posts the stored API key and email to the new-release endpoint and records
 * every returned issue that is not yet in the local database. Depending on the auto-download and
 * notification settings, it then starts the download service for the latest papers or tells the
 * user an update is waiting. A failed request produces a notification pointing to the download
 * page.
 */
package com.ellenia.graphicnews;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.ellenia.api.ApiConstants;
import com.ellenia.api.RestCallHandler;
import com.ellenia.api.RestfulAsync;
import com.ellenia.api.ResultSet;
import com.ellenia.api.Row;
import com.ellenia.api.RowSet;
import com.ellenia.api.Session;
import com.ellenia.db.DatabaseHandler;
import com.ellenia.model.NewsPaper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyGcmListenerService extends GcmListenerService{
	/**
	 * Read from settings just before the request runs; the response callback reads them when it
	 * arrives.
	 */
	private boolean download, notify;
	private RestfulAsync call;
	private String newReleaseUrl = ApiConstants.getNewReleaseUrl;
	protected ArrayList<NewsPaper> newspapers;
	private SharedPreferences settings;

	@Override
	public void onMessageReceived(String from, Bundle data) {
		super.onMessageReceived(from, data);
		
		Log.i("GcmListener", "onMessageReceived called, message=" + data.toString());
		
		call = new RestfulAsync(this, true);
		call.addCallHandler(new RestCallHandler() {
			
			@Override
			public void onError(Object object, com.ellenia.api.Error error) {
				Utils.notifyUser(MyGcmListenerService.this, "News paper available. Press here to go to download page!");
			}
			
			@Override
			public void onCallReturned(Object object, ResultSet result) {
				// The response must contain a "data" row set; each row describes one issue.
				RowSet rset = result.get("data");
				Row[] rows = rset.getAllRows();
				
				DatabaseHandler db = new DatabaseHandler(MyGcmListenerService.this);
				newspapers = new ArrayList<NewsPaper>();
				
				for(Row r : rows){
					NewsPaper n = new NewsPaper();
					
					// An issue already stored for this name and IssueDate is skipped and is not
					// counted as new.
					if(db.isIssueDownloaded(r.get("Name", ""), r.get("IssueDate"))){
						Log.i("Gcm", "news paper already exist");
					}else{
						newspapers.add(n);
					
						n.setName(r.get("Name", ""));
						n.setId(r.get("id"));
						n.setIssuesDate(r.get("IssueDate"));
						n.setDownloadUrl(r.get("Paths"));
						n.setType(r.get("Name"));
						
						String pages = r.get("Pages");
						// A missing or empty page count becomes "0" so parseInt does not throw.
						if(pages == null || "".equals(pages)){
							pages = "0";
						}
						n.setNumberOfPages(Integer.parseInt(pages));
						
						// A named paper gets the file name name_issueDate.pdf; for example, name
						// "Daily" with issue "D1" gives "Daily_D1.pdf". A paper with an empty name
						// gets no file name.
						if(!"".equals(n.getName())){
							String paperName = n.getName() + "_" + n.getIssuesDate() + ".pdf";
							n.setFileName(paperName);
						}
						
						// Any earlier row for the same paper name is removed before the new issue
						// is added.
						db.deleteNewsPaper(n.getName());
						db.addDownloadNews(n);
					}
				}
				// The update time is saved whether or not any new issue was found.
				Session.getInstance(MyGcmListenerService.this).saveLatestUpdate();
				// The user is downloaded for or notified only when at least one new issue was
				// recorded.
				if(newspapers.size() > 0){
					if(download){
						//starting to download todays file
						downloadNewsPapers(MyGcmListenerService.this);
						
						if(notify)
							Utils.notifyUser(MyGcmListenerService.this, "Downloading today's news. ...");
					}else{
						if(notify)
							Utils.notifyUser(MyGcmListenerService.this, "New update. Click to download");
					}
				}
			}
		});
		call.setURL(newReleaseUrl);
		call.usePost(true);
		
		String apiKey = Session.getInstance(this).getAuthKey();		
		String email = Session.getInstance(this).getEmail();

		call.addProperty("apiKey", apiKey);
		call.addProperty("Email", email);
		
		//Get settings
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		download = settings.getBoolean(SettingsActivity.PREF_AUTO_DOWNLOAD, false);
		notify = settings.getBoolean(SettingsActivity.PREF_NOTIFICATION, false);
		call.execute();
		
		
	}
	/**
	 * Queues every latest paper in the database, not only those just added, as PdfFile entries and
	 * passes them to DownloadingService as a parcelable list; nothing starts when the list is
	 * empty.
	 */
	private void downloadNewsPapers(Context context){
		DatabaseHandler db = new DatabaseHandler(context);
		List<NewsPaper> newsPapers = db.getAllLatestNews();
		DownloadLatestActivity.PdfFile [] files = new DownloadLatestActivity.PdfFile[newsPapers.size()];
		
		if(newsPapers.size() > 0){
			for(int i=0; i < files.length; i++){
				NewsPaper np = newsPapers.get(i);
				files[i] = new DownloadLatestActivity.PdfFile(np.getDownloadUrl(), np.getFileName());
			}
			Intent intent = new Intent(context, DownloadLatestActivity.DownloadingService.class);
			intent.putParcelableArrayListExtra("files", new ArrayList<DownloadLatestActivity.PdfFile>(Arrays.asList(files)));
			context.startService(intent);
		}
	}
	@Override
	public void onDeletedMessages() {
		super.onDeletedMessages();
	}

	@Override
	public void onMessageSent(String msgId) {
		super.onMessageSent(msgId);
	}

	@Override
	public void onSendError(String msgId, String error) {
		super.onSendError(msgId, error);
		
	}

	
}
