/*
 * Drives the account screens and calls in Robolectric against the PublisherServer returned by
 * server() in setUp, and reads the results from the "news_user_preference" shared preferences,
 * started activities, toasts and field errors. The Support helpers register users on the server:
 * index 0 of the result is used as the email and index 1 as the api key. They also type into
 * fields, click buttons by their label, and poll with until() for answers that arrive off the main
 * thread. ApiCall methods are called directly through a RestCallHandler that records which
 * callback fired.
 */
package com.ellenia.graphicnews;

import static com.ellenia.graphicnews.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.ellenia.api.ApiCall;
import com.ellenia.api.RestCallHandler;
import com.ellenia.api.ResultSet;
import com.ellenia.api.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.UUID;

import publisher.PublisherServer;

/** Launch routing, sign-up, log-in, password and push-id calls, log-out, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Kept so the push-id test can ask the server which id it now holds for an email.
	 */
	private PublisherServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		// Served from the target directory; none of these tests download papers.
		server = server(new File("target"));
		app = RuntimeEnvironment.getApplication();
		// Granted before any SignUpActivity is built, because the listed-email test adds a device
		// account through the AccountManager shadow.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
	}

	/**
	 * The file the assertions read user_key, user_email and subscribe from, and the one log-out
	 * must leave empty.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("news_user_preference", Context.MODE_PRIVATE);
	}

	@Test
	public void launcherRoutesByKeyAndSubscription() throws Exception {
		// With a key but no subscribe flag, launch forwards to SubscriptionActivity; once
		// subscribe is true, it goes to HomeActivity. The check is made right after setup(), so
		// each case needs a newly built activity.
		prefs().edit().putString("user_key", "k").commit();
		SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		assertEquals(SubscriptionActivity.class.getName(), nextStarted(a));
		prefs().edit().putBoolean("subscribe", true).commit();
		a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		assertEquals(HomeActivity.class.getName(), nextStarted(a));
	}

	/**
	 * Fills only the two password fields and leaves the email source to the caller: either a
	 * listed device account or the typed field.
	 */
	private SignUpActivity signUp(String password, String confirm) {
		SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		type(a, R.id.pass, password);
		type(a, R.id.confpass, confirm);
		return a;
	}

	@Test
	public void signUpWithListedAndTypedEmail() throws Exception {
		String listed = UUID.randomUUID() + "@mail.example";
		// With one device account added and nothing typed, sign-up is expected to store that
		// account's address as user_email. The random UUID keeps the address from colliding with
		// earlier registrations on the shared server.
		shadowOf(AccountManager.get(app)).addAccount(new Account(listed, "com.google"));
		SignUpActivity a = signUp("secret", "secret");
		click(a, "Sign up");
		assertEquals(SubscriptionActivity.class.getName(), nextStarted(a));
		assertEquals(listed, prefs().getString("user_email", ""));
		assertFalse(prefs().getString("user_key", "").isEmpty());

		// Clearing drops the key from the first sign-up; with a key still present, the launch
		// screen would route straight to SubscriptionActivity.
		prefs().edit().clear().commit();
		String typed = UUID.randomUUID() + "@mail.example";
		a = signUp("secret", "secret");
		((android.widget.Spinner) a.findViewById(R.id.spinner1)).setSelection(1);
		// Idling lets the spinner's selection at position 1 be handled before the email field is
		// filled; the typed address must then be the one stored.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		type(a, R.id.emailEdit, typed);
		click(a, "Sign up");
		assertEquals(SubscriptionActivity.class.getName(), nextStarted(a));
		assertEquals(typed, prefs().getString("user_email", ""));
	}

	@Test
	public void signUpRefusesBadFormsAndTakenEmail() throws Exception {
		// With no device account and empty fields, both the password field and the email field
		// must show the required-field error.
		SignUpActivity a = signUp("", "");
		click(a, "Sign up");
		assertEquals(a.getString(R.string.error_field_required), ((EditText) a.findViewById(R.id.pass)).getError().toString());
		assertEquals(a.getString(R.string.error_field_required), ((EditText) a.findViewById(R.id.emailEdit)).getError().toString());
		// A confirmation that differs from the password is flagged on confpass, even though the
		// email is filled.
		a = signUp("secret", "other");
		type(a, R.id.emailEdit, "x@mail.example");
		click(a, "Sign up");
		assertEquals(a.getString(R.string.error_mismatch_passwords), ((EditText) a.findViewById(R.id.confpass)).getError().toString());
		// The pause and idle give any background call time to land; no started activity and no
		// toast show that neither rejected form reached the server.
		Thread.sleep(200);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());

		// Registering first makes this email taken, so the server's refusal comes back as a toast
		// and no key is saved.
		String taken = register("pw")[0];
		a = signUp("secret", "secret");
		type(a, R.id.emailEdit, taken);
		click(a, "Sign up");
		// Polled because the refusal arrives from a background request, not during click().
		until(() -> ShadowToast.getLatestToast() != null);
		assertEquals("This email is already registered", ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs().getString("user_key", ""));
	}

	@Test
	public void logInRightAndWrongPassword() throws Exception {
		String email = register("right")[0];
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.email, email);
		// A wrong password must produce the toast and leave user_key empty; the same activity is
		// then reused for the right password.
		type(a, R.id.password, "wrong");
		click(a, "Log in");
		until(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs().getString("user_key", ""));

		type(a, R.id.password, "right");
		click(a, "Log in");
		assertEquals(SubscriptionActivity.class.getName(), nextStarted(a));
		assertEquals(email, prefs().getString("user_email", ""));
		assertFalse(prefs().getString("user_key", "").isEmpty());
	}

	@Test
	public void forgotPasswordKnownAndUnknownEmail() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.email, register("pw")[0]);
		// ShadowToast.reset between the two cases makes the second until() wait for the new toast
		// rather than match the first one.
		click(a, "Forgot password");
		until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(a.getString(R.string.password_sent), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		type(a, R.id.email, "nobody@mail.example");
		click(a, "Forgot password");
		until(() -> ShadowToast.getLatestToast() != null);
		assertEquals("No account with this email", ShadowToast.getTextOfLatestToast());
	}

	/** What the last call gave: "ok" on success, else the error's text. */
	private String[] outcome = new String[2];

	/**
	 * A new array per handler means a slot filled by an earlier call cannot satisfy a later
	 * until(); success fills index 0 and an error fills index 1.
	 */
	private RestCallHandler recorder() {
		outcome = new String[2];
		return new RestCallHandler() {
			public void onCallReturned(Object sender, ResultSet result) {
				outcome[0] = "ok";
			}

			public void onError(Object sender, com.ellenia.api.Error error) {
				outcome[1] = error.getMessage();
			}
		};
	}

	@Test
	public void changePasswordAndAddGcm() throws Exception {
		String email = register("old")[0];
		// The email goes into Session first, because neither changePasswd nor addGcm takes an
		// email argument.
		Session.getInstance(app).save("user_email", email);
		ApiCall.changePasswd(app, "bad", "new", recorder());
		until(() -> outcome[1] != null);
		assertEquals("Wrong password", outcome[1]);
		ApiCall.changePasswd(app, "old", "new", recorder());
		until(() -> outcome[0] != null);
		// A raw post to the login endpoint whose reply contains apiKey confirms that the new
		// password is now accepted.
		assertTrue(post("users/apploginEX", "Email", email, "Password", "new").contains("apiKey"));

		// addGcm is given no token, so it is stored in Session under gcm_token; the server is then
		// asked which id it holds for this email.
		Session.getInstance(app).save("gcm_token", "token-1");
		ApiCall.addGcm(app, recorder());
		until(() -> outcome[0] != null);
		assertEquals("token-1", server.gcmId(email));
	}

	@Test
	public void logOutFromMenu() throws Exception {
		String[] user = register("pw");
		// Seeds the preferences as a login would leave them, so SubscriptionActivity opens for a
		// real server user.
		prefs().edit().putString("user_key", user[1]).putString("user_email", user[0]).commit();
		SubscriptionActivity a = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.logout);
		assertEquals(LoginActivity.class.getName(), nextStarted(a));
		// Log-out must empty every preference, and afterwards the server must reject the old key.
		assertTrue(prefs().getAll().isEmpty());
		assertTrue(post("Get/newRelease", "apiKey", user[1]).contains("Invalid api key"));
	}
}
