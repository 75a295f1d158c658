package com.ellenia.graphicnews;

import static com.ellenia.graphicnews.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ellenia.api.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import publisher.PublisherServer;

/** Choosing, confirming and paying for a subscription; my subscriptions; the menu; terms; feedback. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {
	private PublisherServer server;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = server(new File("target"));
		String[] user = register("pw");
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("news_user_preference", Context.MODE_PRIVATE);
		prefs.edit().putString("user_key", user[1]).putString("user_email", user[0]).commit();
	}

	private static boolean checked(SubscriptionActivity a, int id) {
		return ((android.widget.CompoundButton) a.findViewById(id)).isChecked();
	}

	/** Chooses Daily Graphic and The Mirror for a year; returns the confirmation screen's intent. */
	private Intent choose() throws Exception {
		SubscriptionActivity a = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
		a.findViewById(R.id.dailyCheck).performClick();
		a.findViewById(R.id.mirrorCheck).performClick();
		a.findViewById(R.id.yearlyRad).performClick();
		a.findViewById(R.id.subscribe).performClick();
		until(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void chooseSubscriptionOpensConfirmation() throws Exception {
		Intent confirm = choose();
		assertEquals(ConfirmSubscriptionActivity.class.getName(), confirm.getComponent().getClassName());
		assertEquals("AD", confirm.getStringExtra(AppConstants.PACKAGE));
		assertEquals("Yearly", confirm.getStringExtra(AppConstants.DURATION));
		assertEquals("1460.00", confirm.getStringExtra(AppConstants.PRICE));
		assertEquals("GHS", confirm.getStringExtra(AppConstants.CURRENCY));
		for (String extra : new String[] { AppConstants.PACKAGE_ID, AppConstants.FROM_DATE, AppConstants.TO_DATE, AppConstants.TRANSACTION_ID })
			assertFalse(extra, confirm.getStringExtra(extra).isEmpty());
	}

	@Test
	public void radioGroupsExcludeEachOtherAndChoicesSurviveRecreation() throws Exception {
		ActivityController<SubscriptionActivity> c = Robolectric.buildActivity(SubscriptionActivity.class).setup();
		SubscriptionActivity a = c.get();
		a.findViewById(R.id.weeklyRad).performClick();
		a.findViewById(R.id.halfRad).performClick();
		assertFalse(checked(a, R.id.weeklyRad));
		a.findViewById(R.id.monthlyRad).performClick();
		assertFalse(checked(a, R.id.halfRad));
		a.findViewById(R.id.gbusCheck).performClick();
		a = c.recreate().get();
		assertTrue(checked(a, R.id.monthlyRad));
		assertTrue(checked(a, R.id.gbusCheck));
		assertFalse(checked(a, R.id.dailyCheck));
	}

	@Test
	public void missingPaperOrDurationIsRefused() throws Exception {
		SubscriptionActivity a = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
		a.findViewById(R.id.subscribe).performClick();
		String required = a.getString(R.string.error_field_required);
		assertEquals(required, ((CheckBox) a.findViewById(R.id.dailyCheck)).getError().toString());
		assertEquals(required, ((RadioButton) a.findViewById(R.id.dailyRad)).getError().toString());
		a.findViewById(R.id.juniorCheck).performClick();
		((CheckBox) a.findViewById(R.id.dailyCheck)).setError(null);
		a.findViewById(R.id.subscribe).performClick();
		assertNull(((CheckBox) a.findViewById(R.id.dailyCheck)).getError());
		Thread.sleep(200);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** Confirms, pays on the payment page as the browser would, and hands the page it lands on to the WebView's client. */
	private PaymentActivity pay(Intent confirm, boolean paid) throws Exception {
		ConfirmSubscriptionActivity c = Robolectric.buildActivity(ConfirmSubscriptionActivity.class, confirm).setup().get();
		assertEquals("1460.00 GHS", ((TextView) c.findViewById(R.id.price)).getText().toString());
		assertEquals("Yearly", ((TextView) c.findViewById(R.id.duration)).getText().toString());
		click(c, "Pay");
		Intent payment = shadowOf(c).getNextStartedActivity();
		assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
		assertEquals(confirm.getExtras().toString(), payment.getExtras().toString());
		if (paid) server.markPaid(payment.getStringExtra(AppConstants.TRANSACTION_ID));

		PaymentActivity p = Robolectric.buildActivity(PaymentActivity.class, payment).setup().get();
		WebView web = (WebView) p.findViewById(R.id.webview);
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
		assertTrue(action.find());
		java.util.ArrayList<String> form = new java.util.ArrayList<>();
		Matcher input = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
		while (input.find()) {
			form.add(input.group(1));
			form.add(android.text.Html.fromHtml(input.group(2)).toString());
		}
		assertTrue(form.containsAll(java.util.Arrays.asList("TransactionID", "Email", "package_type", "package_name", "AD", "Yearly")));
		String landing = post(action.group(1), form.toArray(new String[0]));
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.shouldOverrideUrlLoading(web, landing);
		client.onPageFinished(web, landing);
		return p;
	}

	@Test
	public void unpaidTransactionFails() throws Exception {
		PaymentActivity p = pay(choose(), false);
		assertEquals("Transaction failed. Please try again", ShadowToast.getTextOfLatestToast());
		assertTrue(p.isFinishing());
		assertFalse(prefs.getBoolean("subscribe", false));

		WebView web = (WebView) p.findViewById(R.id.webview);
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(web, "tel:0302000000"));
		WebResourceRequest picture = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> false);
		client.onReceivedError(web, picture, new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
			public CharSequence getDescription() { return "not found"; }
		});
		assertNull(shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void paidTransactionSubscribesAndShowsIt() throws Exception {
		SubscriptionsActivity before = Robolectric.buildActivity(SubscriptionsActivity.class).setup().get();
		assertEquals("Unknown", ((TextView) before.findViewById(R.id.graphics)).getText().toString());
		assertEquals("Unknown", ((TextView) before.findViewById(R.id.from_date)).getText().toString());

		Intent confirm = choose();
		PaymentActivity p = pay(confirm, true);
		assertEquals(HomeActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		assertTrue(prefs.getBoolean("subscribe", false));

		SubscriptionsActivity mine = Robolectric.buildActivity(SubscriptionsActivity.class).setup().get();
		assertEquals("Daily Graphic, The Mirror", ((TextView) mine.findViewById(R.id.graphics)).getText().toString());
		assertEquals(confirm.getStringExtra(AppConstants.FROM_DATE), ((TextView) mine.findViewById(R.id.from_date)).getText().toString());
		assertEquals(confirm.getStringExtra(AppConstants.TO_DATE), ((TextView) mine.findViewById(R.id.to_date)).getText().toString());
		mine.findViewById(R.id.subscribe).performClick();
		assertEquals(SubscriptionActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuItemsOpenTheirScreens() throws Exception {
		int[] items = { R.id.subscription, R.id.checkLatest, R.id.feedback, R.id.action_settings, R.id.archives, R.id.terms };
		Class<?>[] screens = { SubscriptionsActivity.class, DownloadLatestActivity.class, FeebackActivity.class,
				SettingsActivity.class, ArchivesActivity.class, TermsActivity.class };
		for (Class<? extends SubscriptionActivity> from : java.util.Arrays.asList(SubscriptionActivity.class, HomeActivity.class)) {
			SubscriptionActivity a = Robolectric.buildActivity(from).setup().get();
			for (int i = 0; i < items.length; i++) {
				shadowOf(a).clickMenuItem(items[i]);
				assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
			}
		}
	}

	@Test
	public void termsAndFeedback() throws Exception {
		TermsActivity t = Robolectric.buildActivity(TermsActivity.class).setup().get();
		assertNotNull(withText(t.getWindow().getDecorView(), t.getString(R.string.terms)));

		FeebackActivity f = Robolectric.buildActivity(FeebackActivity.class).setup().get();
		click(f, "Send");
		assertEquals(f.getString(R.string.error_field_required), ((TextView) f.findViewById(R.id.message)).getError().toString());
		assertNull(shadowOf(f).getNextStartedActivity());
		type(f, R.id.message, "Great paper");
		click(f, "Send");
		Intent mail = shadowOf(f).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("Great paper", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
