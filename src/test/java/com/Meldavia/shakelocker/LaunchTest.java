/*
 * Resolves the package's launcher intent, loads the activity class it names, builds that activity
 * through create, start and resume, and checks that the preference screen holds every expected
 * key.
 */
package com.Meldavia.shakelocker;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app the way Android does: the package's launcher entry in the manifest. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	@SuppressWarnings({ "deprecation", "unchecked" })
	public void launcherEntryShowsThePreferences() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launch intent only names its component, so the class is loaded by name; if the
		// launcher activity is not a PreferenceActivity, the cast on the next step fails the test.
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());

		PreferenceActivity activity = (PreferenceActivity) Robolectric.buildActivity(screen, launch).setup().get();

		for (String key : new String[] { "admin", "vibrator", "call", "getsenstivity", "share", "getmore", "feedback", "rate" })
			assertNotNull(key, activity.findPreference(key));
	}
}
