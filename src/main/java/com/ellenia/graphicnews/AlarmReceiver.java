/*
 * Runs when an alarm broadcast arrives: unless the day's update is already recorded, it posts the
 * stored API key to the new-release URL, saves each returned issue not yet downloaded to the local
 * database, then starts downloads or notifies the user depending on two preferences. When the
 * update is already done and auto download is on, it starts downloads straight away from the rows
 * already stored. Both preference flags are read into fields before the request runs, so the
 * callback sees their current values.
 */
package com.ellenia.graphicnews;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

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

public class AlarmReceiver extends BroadcastReceiver {

	// Request for the latest releases
	private RestfulAsync call;
	private String newReleaseUrl = ApiConstants.getNewReleaseUrl;
	private SharedPreferences settings;
	private boolean download;
	private boolean notify;

	/**
	 * Issues found new in the latest response; rebuilt on each successful call, and only its size
	 * is used afterwards.
	 */
	protected ArrayList<NewsPaper> newspapers;

	@Override
	public void onReceive(final Context context, Intent alarmIntent) {
		// Set up the callback for the new-release request
		call = new RestfulAsync(context, true);
		call.addCallHandler(new RestCallHandler() {
			@Override
			public void onError(Object requestReference, com.ellenia.api.Error errorInfo) {
				// Something happens and the request for daily update failed.
				notifyUser(context,
						"Could not retrieve latest news papers. Press here to go to download page!");
			}

			@Override
			public void onCallReturned(Object requestReference,
					ResultSet result) {

				// Each row of the "data" set describes one released issue.
				RowSet rset = result.get("data");
				Row[] rows = rset.getAllRows();

				DatabaseHandler db = new DatabaseHandler(context);

				newspapers = new ArrayList<NewsPaper>();
				for (Row r : rows) {

					NewsPaper n = new NewsPaper();

					// Skips issues already stored with the downloaded flag set; a missing Name is
					// treated as empty text.
					if (!db.isIssueDownloaded(r.get("Name", ""),
							r.get("IssueDate"))) {
						// Added before its fields are set; the list holds the same object, so the
						// values filled below appear in it too.
						newspapers.add(n);

						// fill in the paper details
						n.setName(r.get("Name", ""));
						n.setId(r.get("id"));
						n.setIssuesDate(r.get("IssueDate"));
						n.setDownloadUrl(r.get("Paths"));
						n.setType(r.get("Name"));

						String pages = r.get("Pages");
						// Missing or empty page counts become 0; any other value must parse as an
						// integer.
						if (pages == null || "".equals(pages))
							pages = "0";
						n.setNumberOfPages(Integer.parseInt(pages));

						// set file Name
						if (!"".equals(n.getName())) {
							String paperName = n.getName() + "_"
									+ n.getIssuesDate() + ".pdf";
							n.setFileName(paperName);
						}

						// initially delete the old update and add the new one
						db.deleteNewsPaper(n.getName());
						db.addDownloadNews(n);
					}
				}
				//mark as updated
				Session.getInstance(context).saveLatestUpdate();
				if (newspapers.size() > 0) {
					if (download) {
						downloadNewsPapers(context);
						if (notify)
							notifyUser(context, "Downloading today's news. ...");
					} else {
						if (notify)
							notifyUser(context, "New update. Click to download");
					}
				}
			}
		});

		call.setURL(newReleaseUrl);
		call.usePost(true);
		String apiKey = Session.getInstance(context).getAuthKey();
		call.addProperty("apiKey", apiKey);
		// Read after the callback is registered but before execute, so the callback uses these
		// values.
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		download = settings.getBoolean(SettingsActivity.PREF_AUTO_DOWNLOAD, false);
		notify = settings.getBoolean(SettingsActivity.PREF_NOTIFICATION, false);
		if (!Session.getInstance(context).isDailyUpdateDone()){
			call.execute();
		} else if (download) {
			downloadNewsPapers(context);
		}

	}

	/**
	 * Queues every stored newspaper row, not only the ones just found, as URL and file-name pairs
	 * in the "files" extra for DownloadingService; does nothing when the table is empty.
	 */
	private void downloadNewsPapers(Context context) {
		DatabaseHandler db = new DatabaseHandler(context);
		List<NewsPaper> newsPapers = db.getAllLatestNews();
		DownloadLatestActivity.PdfFile[] files = new DownloadLatestActivity.PdfFile[newsPapers.size()];
		if (newsPapers.size() > 0) {
			for (int i = 0; i < files.length; i++) {
				NewsPaper np = newsPapers.get(i);
				files[i] = new DownloadLatestActivity.PdfFile(np.getDownloadUrl(), np.getFileName());
			}
			Intent intent = new Intent(context,
					DownloadLatestActivity.DownloadingService.class);
			intent.putParcelableArrayListExtra("files",
					new ArrayList<DownloadLatestActivity.PdfFile>(Arrays.asList(files)));
			context.startService(intent);
		}
	}

	/**
	 * Tapping opens DownloadLatestActivity with its parent stack; the fixed id 0 makes each new
	 * notification replace the previous one, and failures playing the default notification sound
	 * are printed and ignored.
	 */
	private void notifyUser(Context context, String msg) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Graphic App").setContentText(msg);

		Intent resultIntent = new Intent(context, DownloadLatestActivity.class);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(DownloadLatestActivity.class);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setAutoCancel(true);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		final int mId = 0;
		mNotificationManager.notify(mId, mBuilder.build());
		try {
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(context, notification);
			r.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
