/*
 * Resolves the package's launcher intent to its activity class and builds that activity with
 * Robolectric. It checks that the activity is the sign-up form, with the other-email entry
 * selected, both password fields and the Sign up button, then prints the view tree to standard
 * output.
 */
package com.ellenia.graphicnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as the launcher does and prints the screen it shows (the README's start command). */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Prints depth-first: each view's simple class name, its text for a TextView or its first
	 * adapter item for a Spinner, and "(hidden)" unless the view is VISIBLE. Each child level is
	 * indented two more spaces.
	 */
	static void print(View v, String indent) {
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		// A Spinner is not a TextView, so without this line it would print no label.
		if (v instanceof Spinner) text = " " + ((Spinner) v).getAdapter().getItem(0);
		System.out.println(indent + v.getClass().getSimpleName() + text + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	@Test
	public void launcherShowsSignUpForm() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest's launcher entry, not from a hard-coded name, so the
		// assertion below checks what the launcher really opens.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		assertEquals(SignUpActivity.class, cls);
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner1);
		// No device account is added in this test, and the selected spinner item must then be the
		// other-email entry.
		assertEquals(activity.getString(R.string.other_email), spinner.getSelectedItem());
		assertNotNull(activity.findViewById(R.id.pass));
		assertNotNull(activity.findViewById(R.id.confpass));
		assertEquals("Sign up", ((TextView) activity.findViewById(R.id.signUpButt)).getText().toString());
		System.out.println("The launcher shows " + cls.getSimpleName() + ":");
		print(activity.findViewById(android.R.id.content), "  ");
	}
}
