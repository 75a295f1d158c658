package com.ellenia.graphicnews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ellenia.api.ApiConstants;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import publisher.PublisherServer;

/** What the tests share: the server replacement, waiting for the app's background work, test PDFs. */
class Support {
	/** The view showing this text, as a user finds a button. */
	static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	static void click(Activity activity, String text) {
		withText(activity.getWindow().getDecorView(), text).performClick();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits for the activity to start another; returns that one's class name. */
	static String nextStarted(Activity activity) throws InterruptedException {
		until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	static PublisherServer server(File papers) throws IOException {
		return PublisherServer.start(papers);
	}

	/** Runs the main looper until cond holds (background tasks run on their own threads). */
	static void until(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** POSTs a form to the server and returns its answer. */
	static String post(String url, String... pairs) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("http") ? url : ApiConstants.baseUrl + url).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2)
			body.append(i > 0 ? "&" : "").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (c.getResponseCode() == 302) return c.getHeaderField("Location");
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Registers a new user on the server; returns {email, apiKey}. */
	static String[] register(String password) throws Exception {
		String email = UUID.randomUUID() + "@mail.example";
		String answer = post("users/credentialedExADV", "Email", email, "Password", password);
		return new String[] { email, new JSONObject(answer).getJSONObject("data").getString("apiKey") };
	}

	/** A PDF with one page per text; with a password, only that opens it. */
	static File pdf(File file, String password, String... pages) throws IOException {
		file.getParentFile().mkdirs();
		try (PDDocument doc = new PDDocument()) {
			for (String text : pages) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
					s.beginText();
					s.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
					s.newLineAtOffset(72, 700);
					s.showText(text);
					s.endText();
				}
			}
			if (password != null) doc.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
			doc.save(file);
		}
		return file;
	}

	static File damaged(File file) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "this is no PDF".getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
