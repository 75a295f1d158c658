/*
 * Builds a NewsPaper for each PDF in the archive folder from its file name alone and shows the
 * list in an ArchiveAdapter filtered by the search box. The adapter reports back through
 * showDefaultView, which decides whether the delete action is shown. Deleting removes each
 * selected PDF and its same-named PNG, then rebuilds everything from disk.
 */
package com.ellenia.graphicnews;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;

import com.ellenia.model.NewsPaper;

import java.io.File;
import java.util.ArrayList;

/**
 * The archived papers: filter them by name, check some and delete them.
 */
public class ArchivesActivity extends ActionBarActivity implements ArchiveAdapter.MenuBarHandler {
	private ArchiveAdapter adapter;
	/**
	 * While true, the delete menu item is hidden. The adapter switches this through
	 * showDefaultView.
	 */
	private boolean defaultView = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_archives);
		load();
	}

	private void load() {
		ArrayList<NewsPaper> papers = new ArrayList<NewsPaper>();
		// listFiles gives null when the folder is missing or unreadable, and the list then stays
		// empty.
		File[] files = new File(Utils.getArchivePath("")).listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName();
				if (name.endsWith(".pdf")) {
					NewsPaper paper = new NewsPaper();
					paper.setFileName(name);
					paper.setName(name.replace(".pdf", ""));
					// The issue date is whatever follows the first underscore: ab_cd.pdf gives
					// name ab_cd and date cd. With no underscore, indexOf is -1, so the whole name
					// is kept.
					paper.setIssuesDate(paper.getName().substring(paper.getName().indexOf('_') + 1));
					papers.add(paper);
				}
			}
		}
		// A new adapter on every load drops any earlier selection and filter.
		adapter = new ArchiveAdapter(this);
		adapter.addItems(papers);
		adapter.setMenuBarHandler(this);
		((ListView) findViewById(R.id.list)).setAdapter(adapter);
		// Starts in default view, so delete stays hidden until the adapter calls
		// showDefaultView(false).
		showDefaultView(true);
	}

	@Override
	public void showDefaultView(boolean status) {
		defaultView = status;
		// Makes the menu be prepared again, so onPrepareOptionsMenu applies the new state.
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.archives, menu);
		SearchView search = (SearchView) menu.findItem(R.id.filter).getActionView();
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting the query filters exactly as typing does.
				return onQueryTextChange(query);
			}

			@Override
			public boolean onQueryTextChange(String text) {
				adapter.getFilter().filter(text);
				return true;
			}
		});
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.delete).setVisible(!defaultView);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.delete) {
			for (NewsPaper paper : adapter.getSelectedItems()) {
				new File(Utils.getArchivePath(paper.getFileName())).delete();
				// The PNG with the same base name is deleted together with its PDF.
				new File(Utils.getArchivePath(paper.getFileName().replace(".pdf", ".png"))).delete();
			}
			// Reloading from disk drops the deleted files from the list and returns to default
			// view.
			load();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
