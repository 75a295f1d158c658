/*
 * Lists every PDF file at the top level of the app folder in a grid through PdfAdapter. On each
 * creation it sets a repeating alarm that broadcasts to AlarmReceiver, first about an hour later
 * and then about once a day.
 */
package com.ellenia.graphicnews;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import com.ellenia.model.NewsPaper;

import java.io.File;
import java.util.ArrayList;

/**
 * The downloaded papers in a grid, with the menu of SubscriptionActivity. It schedules the daily
 * check for new papers.
 */
public class HomeActivity extends SubscriptionActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		ArrayList<NewsPaper> papers = new ArrayList<NewsPaper>();
		File[] files = new File(Utils.getFullPath("")).listFiles();
		if (files != null) {
			for (File f : files) {
				// Only plain files are listed. Name and file name are both the full file name
				// here, unlike in the archive list.
				if (f.isFile() && f.getName().endsWith(".pdf")) {
					NewsPaper paper = new NewsPaper();
					paper.setName(f.getName());
					paper.setFileName(f.getName());
					papers.add(paper);
				}
			}
		}
		PdfAdapter adapter = new PdfAdapter(this);
		adapter.addItems(papers);
		((GridView) findViewById(R.id.grid)).setAdapter(adapter);
		scheduleDailyCheck(this);
	}

	private static void scheduleDailyCheck(Context context) {
		// Request code 0 and an equal intent give the same PendingIntent on each launch, so
		// scheduling again replaces the alarm rather than adding one.
		PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device. The inexact repeat lets the system batch the alarm, so the
		// day interval is approximate.
		manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
				AlarmManager.INTERVAL_DAY, alarm);
	}
}
