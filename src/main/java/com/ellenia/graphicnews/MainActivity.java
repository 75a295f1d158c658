/*
 * Displays a downloaded newspaper PDF in the Radaee reader view, with a thumbnail strip,
 * in-document search and text selection for copy and share. onCreate resolves the file path from
 * the intent extras and builds the action-bar dropdown. Picking a dropdown entry closes whatever
 * is open, reopens the shared Document at the chosen path and calls InitView to attach the reader
 * and thumbnails. Reader and thumbnail callbacks keep currentPage in step, and OnSelectEnd
 * switches the menu between the search set and the copy/share set. Selected text, page and menu
 * mode are written to Session in onPause and read back in onCreate only when savedInstanceState is
 * non-null.
 */
package com.ellenia.graphicnews;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.ellenia.api.Session;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.util.PDFThumbView;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFViewThumb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MainActivity extends ActionBarActivity implements PDFViewThumb.PDFThumbListener, PDFReader.PDFReaderListener, View.OnClickListener {
	private EditText txt_find;
	/**
	 * Last query passed to PDFFindStart; when the find field still holds the same text, the search
	 * only steps instead of restarting.
	 */
	private String str_find;
	private PDFReader m_reader = null;
	private PDFThumbView m_thumb = null;
	/**
	 * One Document reused for every paper picked from the dropdown; it is closed before each
	 * reopen and again in onDestroy.
	 */
	private Document m_doc = new Document();
	/**
	 * True while the menu offers search, false while it offers copy and share for a selection;
	 * onBackPressed also uses it to decide whether back leaves the activity.
	 */
	private boolean isMenuNormal = true;
	
	private RelativeLayout m_layout;
	private boolean m_set = false;
	private Button btn_prev,btn_next;
	/**
	 * File the next open_doc call reads; set in onCreate from the intent and replaced on each
	 * dropdown choice before the document is reopened.
	 */
	private	String path;
	/**
	 * Set only when the intent extra ARCHIVE equals "1"; chooses Utils.getArchivePath instead of
	 * Utils.getFullPath.
	 */
	private boolean fromArchive = false;
	/**
	 * Page last shown, updated by the reader and thumbnail callbacks, saved in onPause and reset
	 * to 0 whenever a new document is opened.
	 */
	private int currentPage = 0;

	private ShareActionProvider myShareActionProvider;
	/**
	 * Text from the latest finished selection; it feeds both the clipboard copy and the share
	 * intent.
	 */
	private String sel_text;
	
	/**
	 * Session keys for the three values that survive recreation of the activity.
	 */
	private final String TEXT_SELECTED = "text_selected", CURRENT_PAGE = "current_page", MENU_STATE = "menu_state";
	private SharedPreferences settings;
	private ArrayList<CharSequence> newsList;
	/**
	 * Kept from onCreateOptionsMenu so hideOption and showOption can toggle items later; null
	 * before the menu is created.
	 */
	private Menu menu;
	
	/**
	 * Maps the part of each name before the first underscore to the first full name with that
	 * prefix; insertion order is kept so dropdown positions line up with values() order.
	 */
	private HashMap<String, String> newsMap = new LinkedHashMap<String, String>();
	private boolean showBar = true;
	public MainActivity() {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		// The PDF library is initialised before any Document is opened.
		Global.Init(this, 0, "Sample Company",
				"licensee@mail.example",
				"YOUR-LICENSE-KEY");
	
		// The reader, thumbnails and find bar are looked up in this separately inflated layout,
		// which becomes the content view at the end of onCreate.
		this.m_layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.activity_main, null);
		this.m_reader = (PDFReader) this.m_layout.findViewById(R.id.view);
		this.m_thumb = (PDFThumbView) this.m_layout.findViewById(R.id.thumbs);
		
		// Long press toggles selection mode; returning false leaves the long press unconsumed.
		this.m_reader.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(MainActivity.this.getApplicationContext(), "Text selection activated", Toast.LENGTH_LONG).show();

				onSelect();
				return false;
			}
		});
		LinearLayout bar_find = (LinearLayout) this.m_layout.findViewById(R.id.bar_find);
		this.txt_find = (EditText) bar_find.findViewById(R.id.txt_find);
		this.btn_prev = (Button) bar_find.findViewById(R.id.btn_prev);
		this.btn_next = (Button) bar_find.findViewById(R.id.btn_next);
		
		this.txt_find.setVisibility(View.GONE);
		hideSearchButtons();
		this.btn_next.setOnClickListener(this);
		this.btn_prev.setOnClickListener(this);

		Intent i = getIntent();
		// The launching intent must carry an extras bundle with NAME and ALL; a missing bundle or
		// ALL list throws here or at initDropdown.
		String data = i.getExtras().getString("NAME");
		
		String archive = i.getExtras().getString("ARCHIVE");
		if("1".equals(archive)){
			fromArchive =true;
		}
		
		newsList = i.getExtras().getCharSequenceArrayList("ALL");
		path = "";
		if(this.fromArchive){
			path = Utils.getArchivePath(data);
		}else{
			path = Utils.getFullPath(data);
		}
		// Saved values are restored only on recreation; a fresh launch keeps the field defaults
		// (no selection, page 0, normal menu).
		if (savedInstanceState != null) {
			sel_text = Session.getInstance(getApplicationContext()).get(TEXT_SELECTED);
			currentPage = Session.getInstance(this).getInt(CURRENT_PAGE);
			isMenuNormal = Session.getInstance(this).getBoolean(MENU_STATE);
		}
		
		settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The thumbnail strip is hidden unless enabled in settings, but InitView still opens it.
		boolean thumbnail = settings.getBoolean(SettingsActivity.PREF_THUMBNAILS, false);
		if(!thumbnail){
			m_thumb.setVisibility(View.GONE);
		}
		
		// The document is opened by the dropdown's navigation callback, not directly in onCreate.
		initDropdown(this.getSupportActionBar(), newsList.toArray(new String[0]));
		
		this.setContentView(this.m_layout);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Written on every pause so a recreated activity can restore the selection, page and menu
		// mode.
		Session.getInstance(this).save(TEXT_SELECTED, sel_text);
		Session.getInstance(this).save(CURRENT_PAGE, currentPage);
		Session.getInstance(this).save(MENU_STATE, isMenuNormal);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Items are recreated on each inflate, so the mode stored in isMenuNormal is applied again
		// here.
		if (isMenuNormal) {
			showNormalMenu();
		} else {
			// will show only copy and share options
			showMenuForTextSelection();
		}
		// ! Isolate SearchView

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.search_view).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setFocusable(true);
		searchView.requestFocusFromTouch();
		
		
		// Typing and submitting both copy the query into the hidden find field and search forward;
		// since onFindNext restarts only on new text, submitting the same query again steps to the
		// next hit.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				txt_find.setText(query);
				onFindNext();
				showSearchButtons();
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				txt_find.setText(newText);
				onFindNext();
				showSearchButtons();
				return true;
			}
		});

		// ! Isolate MenuItem listener

		MenuItem menuItem = menu.findItem(R.id.search_view);
		// Attaches the hook that hides the find buttons when search closes.
		handlerMenuItemCollapse(menuItem, searchView);
		
		//set up share action provider
 		MenuItem shareItem = menu.findItem(R.id.share);
		// Kept so setShareIntent can fill it after each selection ends.
		myShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.zoomIn) {
			this.m_reader.zoomIn();
			return true;
		} else if (id == R.id.zoomOut) {
			this.m_reader.zoomOut();
			return true;
		} else if (id == R.id.search_view) {
			// ! Isolate SearchView
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			SearchView searchView = (SearchView) item.getActionView();
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setFocusable(true);
			searchView.requestFocusFromTouch();
			searchView.setIconified(false);

			return true;
		} else if(id == R.id.copy) {
			// Copy puts sel_text on the clipboard, then resetView restores the normal menu and
			// clears the selection; control then falls through to super instead of returning true.
			Toast.makeText(this, "text copied", Toast.LENGTH_SHORT).show();
			
			ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Radaee", sel_text);
			clipboard.setPrimaryClip(clip);
			
			resetView();
		}
	
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds one dropdown entry per distinct prefix before the first underscore, keeping the first
	 * full name seen; for example ["A_1", "A_2", "B_1"] yields entries A and B mapped to A_1 and
	 * B_1. A name with no underscore uses the whole name as its prefix.
	 */
	private void initDropdown(ActionBar actions, String [] list){
		newsMap.clear();
		for(String n : list){
			if(!newsMap.containsKey(n.split("_")[0]))
				newsMap.put(n.split("_")[0], n);
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, newsMap.keySet().toArray(new String[0]));
		actions.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actions.setDisplayShowTitleEnabled(false);
		actions.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				if(MainActivity.this.newsList !=null){
					// The adapter was built from keySet, and values() of the same LinkedHashMap
					// iterates in the same order, so itemPosition selects the matching full name.
					String name = new ArrayList<String>(newsMap.values()).get(itemPosition);
					
					path = Utils.getFullPath(name + ".pdf");
					
					if(fromArchive){
			    		path = Utils.getArchivePath(name + ".pdf");
			    	}else{
			    		path = Utils.getFullPath(name + ".pdf");
			    	}

					Log.i("MainActivity", "path: " + path);
					// Thumbnails and reader are closed before the document they display, and only
					// then is the shared Document reopened.
					m_thumb.thumbClose();
			    	m_reader.PDFClose();
			    	if(m_doc!=null) m_doc.Close();
			    	// open_doc returns 0 on success; only then is the view attached. currentPage
			    	// is reset so each newly chosen paper starts at its first page.
			    	int ret = open_doc(m_doc, "Ga2zwebhelpR");
			    	currentPage = 0;
		    		Log.i("MainActivity", "path: " + path + ", status =" + ret);
		    		
			    	if(ret == 0) InitView();
					
				}
				return false;
			}
		});
	}

	/**
	 * On API 14 and above, collapsing the search action view hides the find buttons; older
	 * versions hide them from the SearchView close listener instead.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void handlerMenuItemCollapse(MenuItem item, SearchView searchView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					hideSearchButtons();
					return true;
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					return true;
				}
			});
		} else {
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					hideSearchButtons();
					return true;
				}
			});
		}
	}
	
	/**
	 * Does nothing until onCreateOptionsMenu has stored the menu, so mode changes made earlier
	 * only update isMenuNormal and are applied when the menu is inflated.
	 */
	private void hideOption(int id) {
		if(this.menu!=null){
			this.menu.findItem(id).setVisible(false);
		}
	}

	private void showOption(int id) {
		if(this.menu!=null){
			menu.findItem(id).setVisible(true);
		}
	}

	/**
	 * Selection mode: search is hidden while copy and share are shown.
	 */
	private void showMenuForTextSelection() {
		isMenuNormal = false;
		hideOption(R.id.search_view);
		showOption(R.id.copy);
		showOption(R.id.share);
	}

	private void showNormalMenu() {
		isMenuNormal = true;
		hideOption(R.id.copy);
		hideOption(R.id.share);
		showOption(R.id.search_view);
	}
	
	private void showSearchButtons(){
		btn_next.setVisibility(View.VISIBLE);
		btn_prev.setVisibility(View.VISIBLE);
	}
	private void hideSearchButtons(){
		btn_next.setVisibility(View.GONE);
		btn_prev.setVisibility(View.GONE);
	}
	
	/**
	 * In selection mode, back clears the selection and restores the normal menu instead of leaving
	 * the activity.
	 */
	@Override
	public void onBackPressed() {
		if(this.isMenuNormal){
			super.onBackPressed();
		}else{
			m_reader.clearSel();
			showNormalMenu();
		}
	}
	
	
	/**
	 * Rebuilds the share text around sel_text after each selection; myShareActionProvider must
	 * already have been set by onCreateOptionsMenu.
	 */
	private void setShareIntent(){
		String onlineLink = "For more stories visit http://www.news-portal.example/";
		String appLink = "To download app: https://play.google.com/store/apps/details?id=com.ellenia.graphicnews";
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, "Daily Reader App\n" + onlineLink +"\n\n" + sel_text + " \n\n" + appLink);
		myShareActionProvider.setShareIntent(intent);
	}
	
	/**
	 * Thumbnails and reader are closed before the document, then the library's temporary files are
	 * removed.
	 */
	@Override
	protected void onDestroy() {
		
		if( m_thumb != null ){
			m_thumb.thumbClose();
			m_thumb = null;
		}
		if( m_reader != null ){
			m_reader.PDFClose();
			m_reader = null;
		}
		if( m_doc != null ) m_doc.Close();
		Global.RemoveTmp();
		super.onDestroy();
	}
	
	/**
	 * Opens path into doc and shows a toast for the two known error codes; any other nonzero code
	 * is returned without a message.
	 */
	public int open_doc(Document doc, String password)
	{
		int ret = doc.Open(path, password);
		// -1: password error, -3: damaged or unknown format
		if (ret == -1)
			Toast.makeText(getApplicationContext(), "Password protected! Please update the app to the latest version", Toast.LENGTH_LONG).show();
		else if(ret == -3)
			Toast.makeText(getApplicationContext(), "Damaged or invalid format", Toast.LENGTH_LONG).show();
		return ret;
	}
	/**
	 * Must follow a successful open_doc: sets a cache file under the library temp path, opens the
	 * reader on m_doc at currentPage, opens the thumbnails on the reader's document, then calls
	 * onSelect.
	 */
	private void InitView()
	{
		m_doc.SetCache(Global.tmp_path + "/temp.dat");
		this.m_reader.PDFOpen(m_doc, false, this);
		this.m_reader.PDFGotoPage(currentPage);
		this.m_thumb.thumbOpen(this.m_reader.PDFGetDoc(), this);
		onSelect();
		
		//Get PDF View preference
		String pdfView = settings.getString(SettingsActivity.PREF_PDF_VIEW, "0");
		if(pdfView == null) pdfView = "0";
		
		this.m_reader.PDFSetView(Integer.parseInt(pdfView));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	/**
	 * Font delegate that reports no external font: it clears the returned flags and gives back
	 * null.
	 */
	private class MyFontDelegate implements Document.PDFFontDelegate
	{
		@Override
		public String GetExtFont(String collection, String fname, int flag,	int[] ret_flags)
		{
			ret_flags[0] = 0;
			return null;
		}
	}

	/**
	 * Flips m_set and calls PDFSetSelect on the reader; it is called on long press, from InitView
	 * and after every finished selection.
	 */
	private void onSelect()
	{
		this.m_set = !this.m_set;
		m_reader.PDFSetSelect();
	}

	private void onCancel()
	{
		this.m_reader.PDFCancel();
	}

	/**
	 * If the field still holds the last query, PDFFind(-1) steps back one hit; new non-empty text
	 * starts a fresh search and moves forward with PDFFind(1); empty new text does nothing.
	 */
	private void onFindPrev()
	{
		String str = this.txt_find.getText().toString();
		if( this.str_find != null && str != null && str.compareTo(this.str_find) == 0)
			this.m_reader.PDFFind(-1);
		else if( str != null && str.length() > 0 )
		{
			this.m_reader.PDFFindStart(str, false, false);
			this.m_reader.PDFFind(1);
			this.str_find = str;
		}
	}

	/**
	 * Same as onFindPrev, except that a repeated query steps forward with PDFFind(1).
	 */
	private void onFindNext()
	{
		String str = this.txt_find.getText().toString();
		if( this.str_find != null && str != null && str.compareTo(this.str_find) == 0)
			this.m_reader.PDFFind(1);
		else if( str != null && str.length() > 0 )
		{
			this.m_reader.PDFFindStart(str, false, false);
			this.m_reader.PDFFind(1);
			this.str_find = str;
		}
	}


	@Override
	public void onClick(View v) {
		if( v.getId() == R.id.btn_prev )
			onFindPrev();
		else if( v.getId() == R.id.btn_next )
			onFindNext();
	}

	/**
	 * A thumbnail click moves the reader; OnPageChanged handles the opposite direction, so both
	 * views and currentPage stay in step.
	 */
	@Override
	public void OnPageClicked(int pageno)
	{
		this.m_reader.PDFGotoPage(pageno);
		this.currentPage = pageno;
	}
	
	@Override
	public void OnPageChanged(int pageno)
	{
		this.m_thumb.thumbGotoPage(pageno);
		this.currentPage = pageno;
	}
	
	/**
	 * The find field is disabled while an annotation is selected and re-enabled when annot is
	 * null.
	 */
	@Override
	public void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot)
	{
		this.txt_find.setEnabled(annot == null);
	}

	@Override
	public void OnOpenJS(String js) {
	}

	@Override
	public void OnOpenURI(String uri) {
	}

	@Override
	public void OnOpenMovie(String path) {
	}

	@Override
	public void OnOpenSound(int[] paras, String path) {
	}

	@Override
	public void OnOpenAttachment(String path) {
	}

	@Override
	public void OnOpen3D(String path) {
	}

	/**
	 * Empty selected text restores the normal menu, and any other text switches to copy and share;
	 * onSelect is then called again and the share intent rebuilt from the new text.
	 */
	@Override
	public void OnSelectEnd(String text) {
		this.sel_text = text;
		if (!"".equals(sel_text)) {
			showMenuForTextSelection();
		} else {
			showNormalMenu();
		}
		
		this.onSelect();
		setShareIntent();
	}


	@Override
	public void OnPageModified(int pageno) {
		this.m_thumb.thumbUpdatePage(pageno);
	}
	/**
	 * Also run after a copy, returning to the normal menu with no selection shown.
	 */
	@Override
	public void resetView() {
		showNormalMenu();
		this.m_reader.clearSel();
	}
	
	/**
	 * Dialog fragment that shows fragment_med at full screen, with its own options menu and up
	 * navigation; the host activity must be an AppCompatActivity, or the cast in onCreate fails.
	 */
	public static class MyDialogFragment extends DialogFragment{

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
			((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			setStyle(DialogFragment.STYLE_NORMAL,R.style.MY_DIALOG);    
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View root = inflater.inflate(R.layout.fragment_med, container, false);
			return root;
		}
		
		
		/**
		 * The size is set in onStart because the dialog window exists by then; getDialog is null
		 * when the fragment is not shown as a dialog.
		 */
		@Override
		public void onStart()
		{
		    super.onStart();
		    Dialog d = getDialog();
		    if (d != null)
		    {
		        int width = ViewGroup.LayoutParams.MATCH_PARENT;
		        int height = ViewGroup.LayoutParams.MATCH_PARENT;
		        d.getWindow().setLayout(width, height);
		    }
		}
	}

}
