/*
 * setUp writes a three-page paper A (pages "front page", "sports news" and "weather front") and a
 * one-page paper B. Each test opens MainActivity with NAME and ALL extras as the home grid does,
 * then drives its PDFReader with synthetic touch sequences, the find SearchView, the prev and next
 * buttons, zoom, and the copy and share menu. page() reads the current page from Session under
 * "current_page", after a pause and resume of the activity. Reading settings applied through
 * SettingsActivity select thumbnails and the view mode: in the tests, "0" turns pages with
 * horizontal swipes and "1" with vertical ones.
 */
package com.ellenia.graphicnews;

import static com.ellenia.graphicnews.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SearchView;

import com.ellenia.api.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Reading a paper: pages, papers, zoom, thumbnails, view mode, find, select, copy and share. */
@RunWith(RobolectricTestRunner.class)
public class ReadTest {
	/**
	 * Names without the ".pdf" extension, as NAME and ALL carry them; OLD_A is an earlier issue of
	 * A's title.
	 */
	static final String A = "Daily Graphic_2026-12-16", OLD_A = "Daily Graphic_2026-12-15", B = "The Mirror_2026-12-16";
	/**
	 * Set by open() and replaced on each call, so a test that opens several papers reads the last
	 * reader and menu.
	 */
	private ActivityController<MainActivity> c;
	private PDFReader reader;
	private Menu menu;

	@Before
	public void setUp() throws Exception {
		pdf(new File(Utils.getFullPath(A + ".pdf")), null, "front page", "sports news", "weather front");
		pdf(new File(Utils.getFullPath(B + ".pdf")), null, "mirror");
	}

	/** Sets the reading preferences as a user does, in SettingsActivity. */
	static void settings(boolean thumbnails, String view) {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((CheckBoxPreference) s.findPreference(SettingsActivity.PREF_THUMBNAILS)).setChecked(thumbnails);
		((ListPreference) s.findPreference(SettingsActivity.PREF_PDF_VIEW)).setValue(view);
	}

	/** Opens the reader as the home grid does, the first name first; returns the menu it shows. */
	private MainActivity open(String... names) {
		ArrayList<CharSequence> all = new ArrayList<>(List.of(names));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("NAME", names[0]).putCharSequenceArrayListExtra("ALL", all);
		c = Robolectric.buildActivity(MainActivity.class, i).setup();
		// Idled so the document is loaded before the reader and its page count are read.
		shadowOf(Looper.getMainLooper()).idle();
		reader = (PDFReader) c.get().findViewById(R.id.view);
		menu = new MenuBuilder(c.get());
		c.get().onCreateOptionsMenu(menu);
		return c.get();
	}

	/**
	 * Relies on the pause and resume cycle to have the activity record its shown page in Session.
	 */
	private int page() {
		c.pause();
		c.resume();
		return Session.getInstance(c.get()).getInt("current_page");
	}

	/**
	 * Sends a down, one move straight to the end point, and an up, 10 ms apart. Equal start and
	 * end points make it a tap.
	 */
	static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** The reader opens selecting text; a long press switches that off and swipes turn pages. */
	private void swipeMode() {
		reader.performLongClick();
		assertEquals("Text selection activated", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readPagesPapersAndThumbnails() throws Exception {
		// View "0": each right-to-left drag advances one page. A third drag from page 2 stays
		// there because pages run from 0 to 2, and a left-to-right drag goes back.
		settings(true, "0");
		pdf(new File(Utils.getFullPath(OLD_A + ".pdf")), null, "yesterday", "more");
		MainActivity a = open(A, OLD_A, B);
		assertEquals(3, reader.PDFGetDoc().GetPageCount());
		assertEquals(0, page());
		swipeMode();
		int w = reader.getWidth();
		drag(reader, w - 10, 100, 10, 100);
		assertEquals(1, page());
		drag(reader, w - 10, 100, 10, 100);
		drag(reader, w - 10, 100, 10, 100);
		assertEquals(2, page());
		drag(reader, 10, 100, w - 10, 100);
		assertEquals(1, page());

		View thumbs = a.findViewById(R.id.thumbs);
		assertEquals(View.VISIBLE, thumbs.getVisibility());
		// Thumbnail boxes are taken as 0.7 of the strip's height, so a tap 2.5 boxes in falls in
		// the third thumbnail and opens page 2.
		float box = thumbs.getHeight() * 0.7f;
		drag(thumbs, box * 2.5f, 10, box * 2.5f, 10);
		assertEquals(2, page());

		// Of the three papers only B has one page, so navigation item 1 loads B and the page
		// resets to 0.
		a.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, reader.PDFGetDoc().GetPageCount());
		assertEquals(0, page());
	}

	@Test
	public void verticalViewHiddenThumbnailsAndBadFiles() throws Exception {
		// With view "1" and thumbnails off, the strip is GONE, a horizontal drag does not turn the
		// page, and a bottom-to-top drag does.
		settings(false, "1");
		MainActivity a = open(A);
		assertEquals(View.GONE, a.findViewById(R.id.thumbs).getVisibility());
		swipeMode();
		drag(reader, reader.getWidth() - 10, 100, 10, 100);
		assertEquals(0, page());
		drag(reader, 100, reader.getHeight() - 10, 100, 10);
		assertEquals(1, page());

		// A password-protected file and a damaged file each raise their own toast; for the damaged
		// one, the reader is left with no document.
		pdf(new File(Utils.getFullPath("Locked_1.pdf")), "secret", "locked");
		open("Locked_1");
		assertEquals("Password protected! Please update the app to the latest version", ShadowToast.getTextOfLatestToast());
		damaged(new File(Utils.getFullPath("Broken_1.pdf")));
		open("Broken_1");
		assertEquals("Damaged or invalid format", ShadowToast.getTextOfLatestToast());
		assertNull(reader.PDFGetDoc());
	}

	@Test
	public void findGoesToPagesHoldingTheText() throws Exception {
		// From page 0, "sports" goes to page 1. The uppercase "FRONT" then goes forward to page 2
		// rather than back to page 0, prev reaches page 0 and next returns to page 2. A term found
		// nowhere leaves the page unchanged.
		MainActivity a = open(A);
		SearchView search = (SearchView) menu.findItem(R.id.search_view).getActionView();
		search.setQuery("sports", false);
		assertEquals(1, page());
		search.setQuery("FRONT", false);
		assertEquals(2, page());
		a.findViewById(R.id.btn_prev).performClick();
		assertEquals(0, page());
		a.findViewById(R.id.btn_next).performClick();
		assertEquals(2, page());
		search.setQuery("nowhere", false);
		assertEquals(2, page());
	}

	/**
	 * Triggers the copy item, then reads the first item of the clipboard's primary clip.
	 */
	private String copy(MainActivity a) {
		a.onOptionsItemSelected(menu.findItem(R.id.copy));
		return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void selectCopyAndShareText() throws Exception {
		MainActivity a = open(A);
		// Scales page units to view pixels by the smaller ratio; dragging across the full width
		// and 100 scaled units down selects text, which shows copy and share and hides search.
		float s = Math.min(reader.getWidth() / 612f, reader.getHeight() / 792f);
		drag(reader, 0, 0, reader.getWidth(), 100 * s);
		assertTrue(menu.findItem(R.id.copy).isVisible());
		assertTrue(menu.findItem(R.id.share).isVisible());
		assertFalse(menu.findItem(R.id.search_view).isVisible());
		// The share intent is read from the support library's ActivityChooserModel by reflection,
		// using the history file ShareActionProvider uses by default.
		Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
		java.lang.reflect.Method get = model.getMethod("get", Context.class, String.class);
		get.setAccessible(true);
		Object chooser = get.invoke(null, a, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
		java.lang.reflect.Method intent = model.getMethod("getIntent");
		intent.setAccessible(true);
		Intent share = (Intent) intent.invoke(chooser);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("front page"));
		// Back must clear the selection and restore search without finishing the activity.
		a.onBackPressed();
		assertFalse(menu.findItem(R.id.copy).isVisible());
		assertTrue(menu.findItem(R.id.search_view).isVisible());
		assertFalse(a.isFinishing());

		// Zoomed in four steps, the same drag in swipe mode selects nothing. Zoomed back out four
		// steps, it selects exactly "front page", and after copying, the copy item hides again.
		reader.zoomIn();
		reader.zoomIn();
		reader.zoomIn();
		reader.zoomIn();
		swipeMode();
		drag(reader, 0, 0, reader.getWidth(), 100 * s);
		assertFalse(menu.findItem(R.id.copy).isVisible());
		reader.zoomOut();
		reader.zoomOut();
		reader.zoomOut();
		reader.zoomOut();
		swipeMode();
		drag(reader, 0, 0, reader.getWidth(), 100 * s);
		assertEquals("front page", copy(a));
		assertFalse(menu.findItem(R.id.copy).isVisible());
	}
}
