/*
 * Stand-in for the RadaeePDF SDK's Page (a native PDF engine that no registry serves).
 * Rendering and text go through Apache PDFBox.
 */
package com.radaee.pdf;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.PDFTextStripperByArea;

public class Page {
	public static class Annotation {
	}

	private final Document doc;
	private final int index;

	Page(Document doc, int index) {
		this.doc = doc;
		this.index = index;
	}

	public void RenderPrePare(DIB dib) {
		dib.erase();
	}

	/** Renders the page through the matrix: x' = sx * x + dx, y' = sy * y + dy (sy negative: PDF's y runs up). */
	public void Render(DIB dib, Matrix mat) {
		try {
			BufferedImage image = new PDFRenderer(doc.doc).renderImage(index, Math.abs(mat.sx));
			float top = mat.dy + mat.sy * doc.GetPageHeight(index);
			dib.put(image, Math.round(mat.dx), Math.round(top));
		} catch (IOException e) {
		}
	}

	/**
	 * The page's text, or only that inside rect {left, top, right, bottom} in page units from the
	 * top left corner.
	 */
	public String GetText(float[] rect) {
		try {
			if (rect == null) {
				PDFTextStripper stripper = new PDFTextStripper();
				stripper.setStartPage(index + 1);
				stripper.setEndPage(index + 1);
				return stripper.getText(doc.doc);
			}
			PDFTextStripperByArea stripper = new PDFTextStripperByArea();
			stripper.addRegion("sel", new Rectangle2D.Float(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]));
			stripper.extractRegions(doc.doc.getPage(index));
			return stripper.getTextForRegion("sel").trim();
		} catch (IOException e) {
			return "";
		}
	}

	public void Close() {
	}
}
