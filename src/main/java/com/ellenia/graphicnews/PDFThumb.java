package com.ellenia.graphicnews;

/**
 * Thumbnails of papers; its listener asks for no calls.
 */
public class PDFThumb {
	public interface PDFReaderListener {
	}
}
