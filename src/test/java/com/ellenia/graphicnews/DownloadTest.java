/*
 * Exercises the download flow against a server that serves papers from a per-test temporary
 * folder: two issues of one title and a damaged file for another, with a freshly registered user
 * saved in Session. Opening DownloadLatestActivity checks for the latest issues and starts
 * DownloadingService with a "files" list of PdfFile entries. The tests run that work synchronously
 * through onHandleIntent, then idle the main looper so that progress reaches the list rows. Other
 * tests reach the same check through AlarmReceiver and MyGcmListenerService, switch the
 * auto-download and notification settings through SettingsActivity, and inspect DatabaseHandler,
 * the archive folder, notifications and started activities.
 */
package com.ellenia.graphicnews;

import static com.ellenia.graphicnews.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.CheckBoxPreference;
import android.widget.ListView;

import com.ellenia.api.Session;
import com.ellenia.db.DatabaseHandler;
import com.ellenia.model.Media;
import com.ellenia.model.NewsPaper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Checking for the latest papers, downloading and archiving them, the daily alarm, push, and their settings. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Created under target and deleted by JUnit after each test, so every test serves the same
	 * three files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder(new File("target"));
	private Application app;
	private File papers;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		papers = tmp.newFolder();
		// The older Daily Graphic issue should never be offered (compare TODAY), but it is used
		// for archiving; the damaged Mirror file is still listed.
		pdf(new File(papers, "Daily Graphic_2026-12-15.pdf"), null, "old");
		pdf(new File(papers, "Daily Graphic_2026-12-16.pdf"), null, "front page", "sports");
		damaged(new File(papers, "The Mirror_2026-12-16.pdf"));
		server(papers);
		String[] user = register("pw");
		Session.getInstance(app).save("user_key", user[1]);
		Session.getInstance(app).save("user_email", user[0]);
		// Creates the app's papers directory, which the archive test copies into directly.
		new File(Utils.getFullPath("")).mkdirs();
	}

	/**
	 * Controllers for every screen opened by checkLatest(), kept so tearDown can destroy all of
	 * them.
	 */
	private final List<org.robolectric.android.controller.ActivityController<DownloadLatestActivity>> screens = new ArrayList<>();

	/** Opens the check-latest screen; @After closes it, so that no screen of one test hears another's downloads. */
	private DownloadLatestActivity checkLatest() {
		screens.add(Robolectric.buildActivity(DownloadLatestActivity.class).setup());
		return screens.get(screens.size() - 1).get();
	}

	@After
	public void tearDown() {
		for (org.robolectric.android.controller.ActivityController<DownloadLatestActivity> c : screens) c.destroy();
	}

	/**
	 * Waits until a service start is recorded, then takes it off the queue so the next call sees a
	 * later start.
	 */
	private Intent nextService() throws InterruptedException {
		until(() -> shadowOf(app).peekNextStartedService() != null);
		return shadowOf(app).getNextStartedService();
	}

	/**
	 * Reads the PdfFile entries the activity put under "files" and keeps their names in list
	 * order.
	 */
	private static List<String> names(Intent service) {
		List<String> names = new ArrayList<>();
		for (DownloadLatestActivity.PdfFile f : service.<DownloadLatestActivity.PdfFile>getParcelableArrayListExtra("files"))
			names.add(f.getName());
		return names;
	}

	/**
	 * Calls onHandleIntent directly on the test thread, then idles the main looper so anything the
	 * service posted there runs before the assertions.
	 */
	private static void download(Intent intent) throws InterruptedException {
		DownloadLatestActivity.DownloadingService s = Robolectric.buildService(DownloadLatestActivity.DownloadingService.class, intent).create().get();
		s.onHandleIntent(intent);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Row text is each adapter item's toString, which the assertions show as the name without
	 * ".pdf" followed by a percentage.
	 */
	private List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
		return rows;
	}

	/**
	 * The newest issue of each served title, in the order the check lists them.
	 */
	private static final List<String> TODAY = List.of("Daily Graphic_2026-12-16.pdf", "The Mirror_2026-12-16.pdf");

	@Test
	public void checkLatestStoresRowsAndDownloadsThem() throws Exception {
		// Rows start at 0 %, and the first row reaches 100 % after download. A Junior Graphic file
		// added to the served folder appears after refresh, and the download menu item then starts
		// a service for all three rows.
		DownloadLatestActivity a = checkLatest();
		Intent service = nextService();
		assertEquals(TODAY, names(service));
		ListView list = (ListView) a.findViewById(R.id.list);
		assertEquals(List.of("Daily Graphic_2026-12-16 0 %", "The Mirror_2026-12-16 0 %"), rows(list));
		download(service);
		assertEquals("Daily Graphic_2026-12-16 100 %", rows(list).get(0));

		pdf(new File(papers, "Junior Graphic_2026-12-16.pdf"), null, "junior");
		shadowOf(a).clickMenuItem(R.id.refresh);
		assertTrue(names(nextService()).contains("Junior Graphic_2026-12-16.pdf"));
		shadowOf(a).clickMenuItem(R.id.download);
		assertEquals(3, names(nextService()).size());
	}

	@Test
	public void serverErrorShowsAlertAndDoneCheckUsesTheTable() throws Exception {
		// With an unknown key, the server's "Invalid api key" message must appear in an alert.
		Session.getInstance(app).save("user_key", "unknown");
		checkLatest();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Invalid api key", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// After saveLatestUpdate marks the check as done, a second screen builds its list from the
		// download table instead of asking the server. So the single stored paper is offered and
		// no alert appears, even though the key is still invalid.
		DatabaseHandler db = new DatabaseHandler(app);
		NewsPaper stored = new NewsPaper("1", "Graphic Business", "2026-12-14", "", 1);
		stored.setFileName("Graphic Business_2026-12-14.pdf");
		db.addDownloadNews(stored);
		Session.getInstance(app).saveLatestUpdate();
		ShadowAlertDialog.reset();
		checkLatest();
		assertEquals(List.of("Graphic Business_2026-12-14.pdf"), names(nextService()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void restoredCheckScreenListsTheRowsAndTheirProgress() throws Exception {
		checkLatest();
		Intent service = nextService();
		Bundle saved = new Bundle();
		// Saves the first screen's state and destroys it; the restored screen must still receive
		// the service's progress and show both rows at 100 %.
		screens.remove(0).saveInstanceState(saved).pause().stop().destroy();
		// Round-trips the Bundle through a Parcel so the restored screen reads real unparcelled
		// PdfFile entries, not the same objects.
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
		// The class loader lets the app's PdfFile entries be unparcelled from the restored bundle.
		restored.setClassLoader(DownloadLatestActivity.class.getClassLoader());
		screens.add(Robolectric.buildActivity(DownloadLatestActivity.class).setup(restored));
		download(service);
		ListView list = (ListView) screens.get(0).get().findViewById(R.id.list);
		assertEquals(List.of("Daily Graphic_2026-12-16 100 %", "The Mirror_2026-12-16 100 %"), rows(list));
	}

	@Test
	public void storedPapersAndMediaKeepTheirFields() {
		// The issue number and the media type must survive the database round trip. Two papers
		// with different ids and dates count as one in a HashSet, so NewsPaper equality and
		// hashing do not depend on those fields.
		DatabaseHandler db = new DatabaseHandler(app);
		NewsPaper paper = new NewsPaper("1", "Daily Graphic", "2026-12-16", "", 2);
		paper.setIssueNo("512");
		db.addDownloadNews(paper);
		assertEquals("512", db.getAllLatestNews().get(0).getIssueNo());
		db.addMedia(new Media("m1", "1", "photo", "http://127.0.0.1:9002/photo.jpg", "image", 2));
		assertEquals("image", db.getAllMedia().get(0).getType());
		NewsPaper next = new NewsPaper("2", "Daily Graphic", "2026-12-17", "", 2);
		assertEquals(1, new HashSet<>(List.of(paper, next)).size());
	}

	@Test
	public void downloadArchivesOlderIssuesAndMarksRows() throws Exception {
		// Puts the older issue and its thumbnail in the papers directory, so the download must
		// move both of them to the archive.
		File old = new File(Utils.getFullPath("Daily Graphic_2026-12-15.pdf"));
		Files.copy(new File(papers, old.getName()).toPath(), old.toPath());
		new File(Utils.getFullPath("Daily Graphic_2026-12-15.png")).createNewFile();
		File archive = new File(Utils.getArchivePath(""));
		archive.mkdirs();
		// Fourteen archive files, with modification times rising with i; i = 0 (day 10) is the
		// oldest. Fourteen plus the moved pdf and png would make 16, yet the count must stay 14,
		// and the oldest file must be among those removed.
		for (int i = 0; i < 14; i++) {
			File f = new File(archive, "Graphic Sports_2026-11-" + (10 + i) + ".pdf");
			f.createNewFile();
			f.setLastModified(1_000_000L * (i + 1));
		}
		checkLatest();
		download(nextService());

		// Each of today's papers must leave both its pdf and a png thumbnail under the papers
		// path.
		for (String name : TODAY) {
			assertTrue(name, new File(Utils.getFullPath(name)).isFile());
			assertTrue(name, new File(Utils.getFullPath(name.replace(".pdf", ".png"))).isFile());
		}
		assertTrue(new File(Utils.getArchivePath(old.getName())).isFile());
		assertTrue(new File(Utils.getArchivePath("Daily Graphic_2026-12-15.png")).isFile());
		assertFalse(old.exists());
		assertEquals(14, archive.listFiles().length);
		assertFalse(new File(archive, "Graphic Sports_2026-11-10.pdf").exists());
		DatabaseHandler db = new DatabaseHandler(app);
		assertTrue(db.isIssueDownloaded("Daily Graphic", "2026-12-16"));
		assertTrue(db.isIssueDownloaded("The Mirror", "2026-12-16"));
		// A finished download posts exactly one notification and starts HomeActivity.
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadedFilesAreNotFetchedAgainAndFailuresLeaveRowsUndownloaded() throws Exception {
		// A one-byte file whose entry is already marked downloaded must be skipped, so its length
		// stays 1.
		File kept = new File(Utils.getFullPath("Daily Graphic_2026-12-16.pdf"));
		Files.write(kept.toPath(), new byte[] { 1 });
		DownloadLatestActivity.PdfFile done = new DownloadLatestActivity.PdfFile("http://127.0.0.1:9002/papers/" + kept.getName(), kept.getName());
		done.setDownloaded(true);
		ArrayList<DownloadLatestActivity.PdfFile> files = new ArrayList<>(List.of(done));
		download(new Intent().putParcelableArrayListExtra("files", files));
		assertEquals(1, kept.length());

		// Gone names a file absent from the served folder, and Down uses a different port from
		// every other URL. Both downloads must fail: no file, rows not marked downloaded, and no
		// HomeActivity start.
		DatabaseHandler db = new DatabaseHandler(app);
		for (String name : List.of("Gone", "Down")) {
			NewsPaper n = new NewsPaper("1", name, "2026-12-16", "", 1);
			n.setFileName(name + "_2026-12-16.pdf");
			db.addDownloadNews(n);
		}
		files = new ArrayList<>(List.of(new DownloadLatestActivity.PdfFile("http://127.0.0.1:9002/papers/Gone_2026-12-16.pdf", "Gone_2026-12-16.pdf"),
				new DownloadLatestActivity.PdfFile("http://127.0.0.1:1/papers/Down_2026-12-16.pdf", "Down_2026-12-16.pdf")));
		download(new Intent().putParcelableArrayListExtra("files", files));
		assertFalse(db.isIssueDownloaded("Gone", "2026-12-16"));
		assertFalse(db.isIssueDownloaded("Down", "2026-12-16"));
		assertFalse(new File(Utils.getFullPath("Gone_2026-12-16.pdf")).exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Sets the two preferences as a user does, in SettingsActivity. */
	private void settings(boolean autoDownload, boolean notify) {
		// Building the activity loads the preference screen; setChecked persists the value as a
		// tap would.
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((CheckBoxPreference) s.findPreference(SettingsActivity.PREF_AUTO_DOWNLOAD)).setChecked(autoDownload);
		((CheckBoxPreference) s.findPreference(SettingsActivity.PREF_NOTIFICATION)).setChecked(notify);
	}

	/**
	 * Collects the main text of every notification currently posted.
	 */
	private List<String> notifications() {
		List<String> texts = new ArrayList<>();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		return texts;
	}

	/**
	 * Fires the daily alarm directly, then waits for Session to report that the daily update is
	 * done.
	 */
	private void alarm() throws InterruptedException {
		new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
		Thread.sleep(300);
		until(() -> Session.getInstance(app).isDailyUpdateDone());
	}

	@Test
	public void dailyAlarmFollowsTheSettings() throws Exception {
		// Building HomeActivity must schedule the alarm.
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertNotNull(shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

		// With both settings off, the check posts nothing and starts no service. A second alarm
		// the same day, with latest_update left set, also starts nothing.
		settings(false, false);
		alarm();
		assertTrue(notifications().isEmpty());
		assertNull(shadowOf(app).getNextStartedService());
		new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
		assertNull(shadowOf(app).getNextStartedService());

		settings(false, true);
		// Clearing latest_update makes the next alarm run the check again.
		Session.getInstance(app).save("latest_update", "");
		alarm();
		assertEquals(List.of("New update. Click to download"), notifications());

		// With auto-download on, the notice says it is downloading and the service gets TODAY.
		// Once those issues are recorded as downloaded, a further alarm starts no service.
		settings(true, true);
		Session.getInstance(app).save("latest_update", "");
		alarm();
		assertEquals(List.of("Downloading today's news. ..."), notifications());
		Intent service = nextService();
		assertEquals(TODAY, names(service));
		download(service);
		Session.getInstance(app).save("latest_update", "");
		alarm();
		assertTrue(new DatabaseHandler(app).isIssueDownloaded("Daily Graphic", "2026-12-16"));
		assertNull(shadowOf(app).getNextStartedService());

		// With a bad key and notifications still on, the failure shows as a notification whose
		// text starts with "Could not retrieve".
		Session.getInstance(app).save("user_key", "unknown");
		Session.getInstance(app).save("latest_update", "");
		new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
		until(() -> notifications().get(0).startsWith("Could not retrieve"));
	}

	@Test
	public void pushRunsTheSameCheck() throws Exception {
		// A push message with auto-download on must start the same download of TODAY that the
		// alarm does.
		settings(true, false);
		Intent push = new Intent(app, MyGcmListenerService.class).putExtra("from", "sender").putExtra("message", "new papers");
		Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
		assertEquals(TODAY, names(nextService()));
	}
}
