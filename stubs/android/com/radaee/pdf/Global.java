/*
 * Stand-in for the RadaeePDF SDK's Global. Init is the SDK's licence activation: this stand-in
 * holds no licence and always refuses it.
 */
package com.radaee.pdf;

import android.content.Context;

public class Global {
	public static String tmp_path;

	public static boolean Init(Context context, int licenseType, String company, String mail, String serial) {
		tmp_path = context.getCacheDir().getAbsolutePath();
		return false;
	}

	/** PDFBox writes no temporary files here: nothing to remove. */
	public static void RemoveTmp() {
	}
}
