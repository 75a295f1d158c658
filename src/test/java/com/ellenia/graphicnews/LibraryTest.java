/*
 * Builds papers on disk as a download leaves them: a generated PDF under the papers path and a
 * thumbnail rendered from it with the Radaee Document. Each paper is optionally moved to the
 * archive folder. The tests then drive HomeActivity's grid, ArchivesActivity's list with its
 * filter and delete menu, ArchiveAdapter's filter, and SampleActivity's cropped front page,
 * waiting for asynchronous loading with until() or by idling the main looper.
 */
package com.ellenia.graphicnews;

import static com.ellenia.graphicnews.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.ellenia.api.Session;
import com.ellenia.model.NewsPaper;
import com.radaee.pdf.Document;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The home grid, the archives and the sample paper. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/** A paper and its thumbnail, as a download leaves them, and as archiving moves them. */
	private static void paper(String name, boolean archived) throws Exception {
		// Opens the new PDF with an empty password, stores a 60×80 bitmap of its page as name.png,
		// and closes the document before any move. When archived, both files are moved, and the
		// archive directory is created if it is missing.
		Document doc = new Document();
		doc.Open(pdf(new File(Utils.getFullPath(name + ".pdf")), null, name).getPath(), "");
		Utils.storeBitmap(Utils.getPageBitmap(doc, 60, 80), name + ".png");
		doc.Close();
		for (String ext : new String[] { ".pdf", ".png" })
			if (archived) FileUtils.moveFileToDirectory(new File(Utils.getFullPath(name + ext)), new File(Utils.getArchivePath("")), true);
	}

	@Test
	public void homeGridOpensTheTappedPaperFirst() throws Exception {
		Session.getInstance(RuntimeEnvironment.getApplication()).save("user_key", "k");
		paper("Daily Graphic_2026-12-16", false);
		paper("The Mirror_2026-12-16", false);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		GridView grid = (GridView) home.findViewById(R.id.grid);
		// Thumbnails load asynchronously, so the test waits for both cells and the second cell's
		// drawable before tapping it.
		until(() -> grid.getChildCount() == 2 && ((ImageView) grid.getChildAt(1).findViewById(R.id.pdfView)).getDrawable() != null);
		grid.getChildAt(1).findViewById(R.id.pdfView).performClick();
		Intent read = shadowOf(home).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), read.getComponent().getClassName());
		// ALL must hold both papers, with the tapped one first and equal to NAME, and that name
		// must resolve to a pdf under the papers path.
		List<CharSequence> all = read.getCharSequenceArrayListExtra("ALL");
		assertEquals(read.getStringExtra("NAME"), all.get(0).toString());
		assertEquals(2, all.size());
		assertNotEquals(all.get(0), all.get(1));
		assertTrue(new File(Utils.getFullPath(all.get(0) + ".pdf")).isFile());
	}

	@Test
	public void archivesFilterDeleteAndOpen() throws Exception {
		// Three archived papers, two Daily Graphic and one Junior Graphic, so the filter and
		// delete counts are known.
		for (String name : new String[] { "Daily Graphic_2026-12-14", "Daily Graphic_2026-12-15", "Junior Graphic_2026-12-15" })
			paper(name, true);
		ArchivesActivity a = Robolectric.buildActivity(ArchivesActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.list);
		// The options menu is created and prepared on a MenuBuilder so item visibility and action
		// views can be read; delete stays hidden while no row is checked.
		Menu menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.delete).isVisible());

		((SearchView) menu.findItem(R.id.filter).getActionView()).setQuery("junior", false);
		// The lowercase query matches the capitalised Junior Graphic name. After the query is
		// cleared, the wait covers the child views too, because they are read next.
		until(() -> list.getAdapter().getCount() == 1);
		((SearchView) menu.findItem(R.id.filter).getActionView()).setQuery("", false);
		until(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3);

		// Tapping the first row's name opens the reader with ARCHIVE "1" and a NAME that starts
		// with the shown name and points at an archived pdf.
		View first = list.getChildAt(0);
		String name = ((android.widget.TextView) first.findViewById(R.id.name)).getText().toString();
		first.findViewById(R.id.name).performClick();
		Intent read = shadowOf(a).getNextStartedActivity();
		assertEquals("1", read.getStringExtra("ARCHIVE"));
		assertTrue(read.getStringExtra("NAME").startsWith(name));
		assertTrue(new File(Utils.getArchivePath(read.getStringExtra("NAME") + ".pdf")).isFile());

		// Checking the row shows delete. Deleting removes that paper's pdf and png, leaving 2 rows
		// and 4 files (two papers, each with a pdf and a png), and delete hides again.
		first.findViewById(R.id.check).performClick();
		a.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.delete).isVisible());
		shadowOf(a).clickMenuItem(R.id.delete);
		assertFalse(new File(Utils.getArchivePath(read.getStringExtra("NAME") + ".pdf")).exists());
		assertFalse(new File(Utils.getArchivePath(read.getStringExtra("NAME") + ".png")).exists());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(4, new File(Utils.getArchivePath("")).listFiles().length);
		a.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.delete).isVisible());

		// Checks row 0, then filters to the paper at index 1 so the checked row is out of view.
		// Delete must leave the visible paper's pdf in place.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.getChildAt(0).findViewById(R.id.check).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String other = ((NewsPaper) list.getAdapter().getItem(1)).getName();
		((SearchView) menu.findItem(R.id.filter).getActionView()).setQuery(other, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf(a).clickMenuItem(R.id.delete);
		assertTrue(new File(Utils.getArchivePath(other + ".pdf")).isFile());
	}

	@Test
	public void archiveFilterKeepsEveryAddedPaperOnce() throws Exception {
		// Each paper goes in through its own addItems call. Both rounds must count 2, so clear()
		// between rounds does not remove papers from what the filter searches.
		ArchiveAdapter adapter = new ArchiveAdapter(RuntimeEnvironment.getApplication());
		adapter.addItems(List.of(new NewsPaper("1", "Daily Graphic_2026-12-14", "2026-12-14", "", 1)));
		adapter.addItems(List.of(new NewsPaper("2", "The Mirror_2026-12-14", "2026-12-14", "", 1)));
		for (int round = 0; round < 2; round++) {
			// A count of -1 means the filter's result callback has not run yet.
			int[] count = { -1 };
			adapter.getFilter().filter("", n -> count[0] = n);
			until(() -> count[0] >= 0);
			assertEquals(2, count[0]);
			adapter.clear();
		}
	}

	@Test
	public void sampleShowsTheFrontPageOrThePlaceholder() throws Exception {
		// SignUpActivity is the way into the sample, and it is built only after this permission is
		// granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		click(signUp, "See a sample paper");
		Intent sample = shadowOf(signUp).getNextStartedActivity();
		// With the sample pdf present, the cropped bitmap is as wide as the screen; after the file
		// is deleted, the screen shows a 60×80 bitmap instead.
		PDFCrop crop = (PDFCrop) Robolectric.buildActivity(SampleActivity.class, sample).setup().get().findViewById(R.id.crop);
		DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		assertEquals(metrics.widthPixels, crop.bitmap.getWidth());

		new File(Utils.getFullPath("Sample/sample.pdf")).delete();
		crop = (PDFCrop) Robolectric.buildActivity(SampleActivity.class).setup().get().findViewById(R.id.crop);
		assertEquals(60, crop.bitmap.getWidth());
		assertEquals(80, crop.bitmap.getHeight());
	}
}
