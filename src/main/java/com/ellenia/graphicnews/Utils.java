/*
 * Static helpers for the activities, with no state kept between calls. They build paths under the
 * app folder on external storage and render PDF pages into Android bitmaps through Radaee's DIB
 * and BMP. They also size thumbnails from the screen width, show alerts and notifications, fill an
 * email spinner, and post a form from a WebView.
 */
package com.ellenia.graphicnews;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ellenia.api.AppConstants;
import com.ellenia.model.Graphic;
import com.radaee.pdf.BMP;
import com.radaee.pdf.DIB;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Utils {

	/** Graphic_App/name on external storage. */
	public static String getFullPath(String name) {
		return new File(Environment.getExternalStorageDirectory(), AppConstants.GRAPHIC_DIR + "/" + name).getPath();
	}

	public static String getArchivePath(String name) {
		// The archive is a subfolder, so HomeActivity's top-level, files-only listing leaves it
		// out.
		return getFullPath(AppConstants.ARCHIVE_DIR + "/" + name);
	}

	public static String getDownloadPath() {
		return getFullPath(AppConstants.DOWNLOAD_DIR);
	}

	public static String getDownloadPath(String name) {
		return getFullPath(AppConstants.DOWNLOAD_DIR + "/" + name);
	}

	/** Names of the files in Graphic_App that start with prefix. */
	public static String[] getFilesWithName(String prefix) {
		ArrayList<String> names = new ArrayList<String>();
		// Only the top level is searched. A missing folder makes listFiles give null and the
		// result an empty array.
		File[] files = new File(getFullPath("")).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.getName().startsWith(prefix)) names.add(f.getName());
			}
		}
		return names.toArray(new String[0]);
	}

	public static String encodeUrl(String url) {
		// Only spaces are encoded: a b.pdf becomes a%20b.pdf, and other reserved characters pass
		// unchanged.
		return url.replace(" ", "%20").trim();
	}

	/** Puts the subscriber's id where the url holds the MSISDN placeholder. */
	public static String setMsisdnInUrl(String url, String id) {
		// String.replace changes every occurrence, not just the first.
		return url.replace("MSISDN", id);
	}

	/** Writes the bitmap as a PNG into Graphic_App. */
	public static void storeBitmap(Bitmap bitmap, String name) {
		try {
			// Overwrites any file of that name. The inner finally closes the stream even if
			// compress throws.
			FileOutputStream out = new FileOutputStream(getFullPath(name));
			try {
				// PNG is lossless, so the quality value 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Errors are only printed, and the method returns normally either way.
			e.printStackTrace();
		}
	}

	/** The first page of doc rendered to fit w x h, as PDFCrop.open renders it. */
	public static Bitmap getPageBitmap(Document doc, int w, int h) {
		// The scale fits the height alone: h 1920 over a page 800 high gives 2.4.
		return renderPage(doc, 0, w, h, h / doc.GetPageHeight(0));
	}

	/** A page of doc rendered at the scale given into a w x h bitmap. */
	static Bitmap renderPage(Document doc, int pageno, int w, int h, float ratio) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Page page = doc.GetPage(pageno);
		DIB dib = new DIB();
		dib.CreateOrResize(w, h);
		// Scales by ratio and flips y with its origin at row h, because PDF page coordinates grow
		// upward.
		Matrix mat = new Matrix(ratio, -ratio, 0, h);
		// The page is prepared on the DIB first, then rendered through the matrix.
		page.RenderPrePare(dib);
		page.Render(dib, mat);
		// Matrix and page are released once rendering ends. The DIB stays until its pixels are
		// copied out.
		mat.Destroy();
		page.Close();
		BMP bmp = new BMP();
		bmp.Create(bitmap);
		// Copies the DIB into the Android bitmap wrapped by BMP. The wrapper is freed next and the
		// DIB last.
		dib.DrawToBmp(bmp, 0, 0);
		bmp.Free(bitmap);
		dib.Free();
		return bitmap;
	}

	public static Bitmap getInvalidBitmap(Context context, int w, int h) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.cr1);
		// Stretches to exactly w x h whatever the image's proportions, with filtering to smooth
		// the result.
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	public static int getThumbNailWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// A third of the screen width in pixels, by integer division: 1080 gives 360.
		return metrics.widthPixels / 3;
	}

	public static int getThumbNailHeight(Context context) {
		// Four thirds of the width in integer math: 360 gives 480.
		return getThumbNailWidth(context) * 4 / 3;
	}

	/** Layout of a cell of the papers' grid. */
	public static AbsListView.LayoutParams getThumbNailLayout(Context context) {
		return new AbsListView.LayoutParams(getThumbNailWidth(context), getThumbNailHeight(context));
	}

	public static void showAlert(Context context, String msg, String title) {
		// A null listener on OK just dismisses the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static void notifyUser(Context context, String msg) {
		// Without a class given, the notification opens DownloadLatestActivity.
		notifyUser(context, msg, DownloadLatestActivity.class);
	}

	/** A notification that opens the activity given. */
	public static void notifyUser(Context context, String msg, Class<?> activity) {
		Intent resultIntent = new Intent(context, activity);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// The parent stack makes Back from the opened activity go to its declared parents.
		stackBuilder.addParentStack(activity);
		stackBuilder.addNextIntent(resultIntent);
		// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's extras.
		PendingIntent pending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle("Graphic App")
				.setContentText(msg).setContentIntent(pending).setAutoCancel(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 0 on every call, so each notification replaces the one before.
		manager.notify(0, builder.build());
	}

	/** The account emails, then the choice of another email. */
	public static void populateAccountSpinner(Context context, List<String> emails, Spinner spinner) {
		// Copying first leaves the caller's list untouched, and the other-email entry always comes
		// last.
		ArrayList<String> items = new ArrayList<String>(emails);
		items.add(context.getString(R.string.other_email));
		spinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, items));
	}

	/** The papers' letters (Graphic names) as their titles, e.g. "AD" gives "Daily Graphic, The Mirror". */
	public static String subToCommaList(String pacs) {
		// A null set gives Unknown, while a set with no matching letters gives an empty string.
		if (pacs == null) return "Unknown";
		StringBuilder list = new StringBuilder();
		for (Graphic g : Graphic.values()) {
			// contains finds the constant's name anywhere in the text, and titles follow the
			// enum's declaration order, not the text's order.
			if (pacs.contains(g.name())) {
				if (list.length() > 0) list.append(", ");
				list.append(g.toString());
			}
		}
		return list.toString();
	}

	/** Loads a page whose form posts the entries to url as soon as it loads. */
	public static void webviewClientPost(WebView webView, String url, Iterable<Map.Entry<String, String>> entries) {
		StringBuilder html = new StringBuilder("<html><body onload=\"document.forms[0].submit()\">");
		// Url, names and values go through escapeHtml, so markup characters such as < and & become
		// entities.
		html.append("<form method=\"post\" action=\"").append(Html.escapeHtml(url)).append("\">");
		for (Map.Entry<String, String> e : entries) {
			// A null value is sent as an empty field.
			html.append("<input type=\"hidden\" name=\"").append(Html.escapeHtml(e.getKey()))
					.append("\" value=\"").append(Html.escapeHtml(e.getValue() == null ? "" : e.getValue())).append("\"/>");
		}
		html.append("</form></body></html>");
		// The null base URL leaves the page with a blank origin, and its onload handler submits
		// the form as soon as it loads.
		webView.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
	}
}
