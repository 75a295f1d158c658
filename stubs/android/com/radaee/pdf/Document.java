/*
 * Stand-in for the RadaeePDF SDK's Document (a native PDF engine that no registry serves).
 * It hands the real work on to Apache PDFBox.
 */
package com.radaee.pdf;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

public class Document {
	public interface PDFFontDelegate {
		public String GetExtFont(String collection, String fname, int flag, int[] ret_flags);
	}

	PDDocument doc;

	/** Returns 0 when open, -1 for a wrong password, -3 for a damaged file or unknown format, -10 for a missing file. */
	public int Open(String path, String password) {
		Close();
		File file = new File(path);
		if (!file.isFile()) return -10;
		try {
			doc = Loader.loadPDF(file, password == null ? "" : password);
			return 0;
		} catch (InvalidPasswordException e) {
			return -1;
		} catch (IOException e) {
			return -3;
		}
	}

	public void Close() {
		if (doc != null) {
			try {
				doc.close();
			} catch (IOException e) {
			}
			doc = null;
		}
	}

	/** PDFBox keeps no cache file: the path goes unused. */
	public void SetCache(String path) {
	}

	public int GetPageCount() {
		return doc == null ? 0 : doc.getNumberOfPages();
	}

	public float GetPageWidth(int pageno) {
		return doc.getPage(pageno).getCropBox().getWidth();
	}

	public float GetPageHeight(int pageno) {
		return doc.getPage(pageno).getCropBox().getHeight();
	}

	public Page GetPage(int pageno) {
		return new Page(this, pageno);
	}
}
