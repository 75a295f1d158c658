/*
 * A View that renders the current page of a Radaee Document into a cached bitmap, fitted to the
 * view and multiplied by a zoom from 1 to 4. Changing page or zoom drops the cache, and onDraw
 * renders it again. A search runs a regex over each page's text. The selection rectangle, divided
 * by the scale, picks the text passed to the listener.
 */
package com.ellenia.graphicnews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Shows one page of a document at a time: swipes turn pages (sideways, or up and down in view
 * mode 1), zoom scales the page, find goes to the pages holding a text, and in select mode a
 * drag selects the text under it.
 */
public class PDFReader extends View {
	/**
	 * Callbacks to the host. This view calls only OnPageChanged and OnSelectEnd.
	 */
	public interface PDFReaderListener {
		public void OnPageChanged(int pageno);
		public void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot);
		public void OnOpenJS(String js);
		public void OnOpenURI(String uri);
		public void OnOpenMovie(String path);
		public void OnOpenSound(int[] paras, String path);
		public void OnOpenAttachment(String path);
		public void OnOpen3D(String path);
		public void OnSelectEnd(String text);
		public void OnPageModified(int pageno);
		public void resetView();
	}

	/**
	 * Minimum drag in pixels along the turning axis for a swipe to change the page.
	 */
	private static final int SWIPE_MIN = 50;
	private Document m_doc;
	private PDFReaderListener m_listener;
	private int m_page;
	private float m_zoom = 1;
	private int m_view;
	private boolean m_select;
	/**
	 * Selection rectangle in view pixels as left, top, right, bottom, or null when nothing is
	 * selected.
	 */
	private float[] m_sel;
	private float m_downX, m_downY;
	private Pattern m_find;
	/**
	 * Set once a search has hit, so the next find starts from the neighbouring page rather than
	 * the current one.
	 */
	private boolean m_found;
	/**
	 * The rendered current page. Null makes onDraw render it again.
	 */
	private Bitmap m_bmp;
	private final Paint m_paint = new Paint();

	public PDFReader(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Alpha 80 of 255 keeps the selection rectangle translucent over the text.
		m_paint.setColor(Color.argb(80, 0, 120, 255));
	}

	/**
	 * Resets page, search and selection and drops the cached bitmap, so the new document is drawn
	 * from page 0.
	 */
	public void PDFOpen(Document doc, boolean flag, PDFReaderListener listener) {
		m_doc = doc;
		m_listener = listener;
		m_page = 0;
		m_find = null;
		m_sel = null;
		m_bmp = null;
		invalidate();
	}

	public void PDFClose() {
		m_doc = null;
		m_bmp = null;
	}

	public Document PDFGetDoc() {
		return m_doc;
	}

	public void PDFGotoPage(int pageno) {
		// A missing document or an out-of-range page is ignored, so a swipe past either end does
		// nothing.
		if (m_doc == null || pageno < 0 || pageno >= m_doc.GetPageCount()) return;
		m_page = pageno;
		m_sel = null;
		m_bmp = null;
		invalidate();
		if (m_listener != null) m_listener.OnPageChanged(pageno);
	}

	public void zoomIn() {
		// Each step multiplies by 1.25, capped at 4. From 1 the steps run 1.25, 1.5625, about
		// 1.95, 2.44, 3.05 and 3.81, then 4.
		m_zoom = Math.min(m_zoom * 1.25f, 4);
		m_bmp = null;
		invalidate();
	}

	public void zoomOut() {
		// Divides by 1.25 but never below 1, the fitted size.
		m_zoom = Math.max(m_zoom / 1.25f, 1);
		m_bmp = null;
		invalidate();
	}

	/** 0: pages turn sideways; 1: pages turn up and down. */
	public void PDFSetView(int mode) {
		m_view = mode;
	}

	public void PDFFindStart(String text, boolean matchCase, boolean wholeWord) {
		// Quoting makes the search text literal, so dots or brackets match themselves.
		String quoted = Pattern.quote(text);
		// Word boundaries wrap the quoted text for whole words. UNICODE_CASE makes case folding
		// cover non-ASCII letters too.
		m_find = Pattern.compile(wholeWord ? "\\b" + quoted + "\\b" : quoted, matchCase ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		// A new search lets the first find match on the current page.
		m_found = false;
	}

	/** Goes to the next (dir 1) or previous (dir -1) page holding the text; the first find may stay on this page. */
	public boolean PDFFind(int dir) {
		if (m_doc == null || m_find == null) return false;
		// On page 3 after a hit, dir 1 checks pages 4, 5 and so on to the last page, with no
		// wrap-around.
		for (int p = m_found ? m_page + dir : m_page; p >= 0 && p < m_doc.GetPageCount(); p += dir) {
			Page page = m_doc.GetPage(p);
			// GetText(null) gives the whole page text. The page is closed before branching, so it
			// is released on both paths.
			boolean hit = m_find.matcher(page.GetText(null)).find();
			page.Close();
			if (hit) {
				m_found = true;
				// A hit on the current page skips PDFGotoPage, so the selection stays and the
				// listener is not told.
				if (p != m_page) PDFGotoPage(p);
				return true;
			}
		}
		// No further page holds the text, so the current page and m_found stay as they were.
		return false;
	}

	/** Turns text selection on, or off again. */
	public void PDFSetSelect() {
		m_select = !m_select;
	}

	public void clearSel() {
		m_sel = null;
		invalidate();
	}

	public void PDFCancel() {
		m_select = false;
		// clearSel also requests the redraw that removes the rectangle.
		clearSel();
	}

	private float scale() {
		// Gives 1 without a document or before layout, so the later division by the scale is never
		// by 0.
		if (m_doc == null || getWidth() == 0) return 1;
		// Fits the whole page: a 1080 x 1920 view and a 600 x 800 page give min(1.8, 2.4) = 1.8,
		// then times zoom.
		return Math.min(getWidth() / m_doc.GetPageWidth(m_page), getHeight() / m_doc.GetPageHeight(m_page)) * m_zoom;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (m_doc == null || getWidth() == 0) return;
		if (m_bmp == null) {
			float s = scale();
			// The bitmap is the page size times the scale, rounded to whole pixels.
			int w = Math.round(m_doc.GetPageWidth(m_page) * s), h = Math.round(m_doc.GetPageHeight(m_page) * s);
			m_bmp = Utils.renderPage(m_doc, m_page, w, h, s);
		}
		canvas.drawBitmap(m_bmp, 0, 0, null);
		// The selection is painted over the page in view coordinates.
		if (m_sel != null) canvas.drawRect(m_sel[0], m_sel[1], m_sel[2], m_sel[3], m_paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// Every event is consumed, even without a document, so the view keeps receiving the rest
		// of the gesture.
		if (m_doc == null) return true;
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			m_downX = x;
			m_downY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (m_select) {
				// The rectangle spans the down point and the current point whichever way the drag
				// goes.
				m_sel = new float[] { Math.min(m_downX, x), Math.min(m_downY, y), Math.max(m_downX, x), Math.max(m_downY, y) };
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (m_select && m_sel != null) {
				float s = scale();
				Page page = m_doc.GetPage(m_page);
				// Dividing by the scale turns view pixels into the page's own units for GetText.
				String text = page.GetText(new float[] { m_sel[0] / s, m_sel[1] / s, m_sel[2] / s, m_sel[3] / s });
				page.Close();
				if (m_listener != null) m_listener.OnSelectEnd(text);
			} else if (!m_select) {
				// In view mode 1 the vertical drag counts, otherwise the horizontal one. A drag
				// from x 400 to 300 gives -100, beyond 50, and turns forward.
				float d = m_view == 1 ? y - m_downY : x - m_downX;
				if (Math.abs(d) > SWIPE_MIN) PDFGotoPage(d < 0 ? m_page + 1 : m_page - 1);
			}
			break;
		}
		return true;
	}
}
