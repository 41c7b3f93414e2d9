/*
 * Drives the MakeAdmin preference screen under Robolectric, with the admin state set through the
 * DevicePolicyManager shadow and settings read from the same shared preferences file the activity
 * uses. Helpers open the activity, tap preference rows through its list view, press dialog buttons
 * and read the activities the application started. Each test then checks titles, enabled options,
 * service starts and stops, toasts and started intents. Started activities are taken off a queue
 * and toasts are read as the latest one, so each assertion reads what the step just before it
 * produced.
 */
package com.Meldavia.shakelocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class MakeAdminTest {

	private Application app;
	private DevicePolicyManager deviceManger;
	private ComponentName compName;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		deviceManger = app.getSystemService(DevicePolicyManager.class);
		// Built on the same receiver class the activity puts in its admin request, so
		// setActiveAdmin and isAdminActive on this component are the state the activity sees.
		compName = new ComponentName(app, MakeAdmin.Administrator.class);
		prefs = app.getSharedPreferences(MakeAdmin.SHARED, 0);
	}

	private MakeAdmin open() {
		// setup() runs create, start and resume, so the activity has already checked the admin
		// state once when this returns.
		return Robolectric.buildActivity(MakeAdmin.class).setup().get();
	}

	/** Clicks the preference's row in the screen's list, as a user's tap does. */
	private void click(MakeAdmin activity, String key) {
		ListView list = activity.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == activity.findPreference(key))
				list.performItemClick(null, i, rows.getItemId(i));
	}

	/**
	 * These three keys are the options the screen enables only while admin rights are held.
	 */
	private void assertOptionsEnabled(MakeAdmin activity, boolean enabled) {
		for (String key : new String[] { "vibrator", "call", "getsenstivity" })
			assertEquals(key, enabled, activity.findPreference(key).isEnabled());
	}

	/**
	 * The dialog hands the button click to the main looper, so idle() runs it before the test
	 * checks finishing or stored preferences.
	 */
	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextStarted() {
		// Each call removes the intent it returns, so consecutive calls read successive starts in
		// order.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void resumeFollowsTheRealAdminState() {
		ActivityController<MakeAdmin> controller = Robolectric.buildActivity(MakeAdmin.class).setup();
		MakeAdmin activity = controller.get();
		Preference admin = activity.findPreference("admin");
		assertEquals("Activate Shake Lock", admin.getTitle());
		assertOptionsEnabled(activity, false);
		assertEquals(ShakerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		shadowOf(deviceManger).setActiveAdmin(compName);
		// The pause and resume cycle makes the activity read the admin state again, which is when
		// the new title, tick, options and service start appear.
		controller.pause().resume();

		assertEquals("Deactivate Shake Lock", admin.getTitle());
		assertTrue(((CheckBoxPreference) admin).isChecked());
		assertOptionsEnabled(activity, true);
		assertEquals(ShakerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("ShakeLock  started", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tickingAdminAsksTheSystemForAdminRights() {
		MakeAdmin activity = open();
		click(activity, "admin");

		// The request is started for a result and must carry both the admin component and an
		// explanation text.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		assertEquals(compName, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertNotNull(request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
	}

	@Test
	public void untickingAdminRemovesItAndStopsTheService() {
		shadowOf(deviceManger).setActiveAdmin(compName);
		// Both options are stored as true so that the later reads, which default to true, can pass
		// only if the activity wrote false.
		prefs.edit().putBoolean("vibrator", true).putBoolean("call", true).commit();
		MakeAdmin activity = open();
		click(activity, "admin");

		assertFalse(deviceManger.isAdminActive(compName));
		assertFalse(prefs.getBoolean("vibrator", true));
		assertFalse(prefs.getBoolean("call", true));
		assertOptionsEnabled(activity, false);
		assertEquals("Activate Shake Lock", activity.findPreference("admin").getTitle());
		assertEquals(ShakerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void menuShareOpensTheProVersion() {
		MakeAdmin activity = open();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
		assertEquals("market://details?id=com.Meldavia.ProLock", nextStarted().getDataString());
	}

	@Test
	public void entriesOpenStorePagesAndGmailForFeedback() throws Exception {
		// Mail apps take the text/plain MIME type.
		for (String[] mailApp : new String[][] { { "com.google.android.gm", "ComposeActivityGmail" }, { "com.example.mail", "Compose" } }) {
			ComponentName compose = new ComponentName(mailApp[0], mailApp[0] + "." + mailApp[1]);
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(compose);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(compose, IntentFilter.create(Intent.ACTION_SEND, "text/plain"));
		}
		MakeAdmin activity = open();

		click(activity, "getmore");
		// Each click starts one activity, and the intents are read back in click order.
		assertEquals("https://play.google.com/store/apps/developer?id=EXAMPLE_DEVELOPER", nextStarted().getDataString());
		click(activity, "rate");
		assertEquals("market://details?id=com.Meldavia.shakelocker", nextStarted().getDataString());
		click(activity, "feedback");
		// With the other mail app also able to take the send intent, the feedback entry still ends
		// at this compose class.
		assertEquals("com.google.android.gm.ComposeActivityGmail", nextStarted().getComponent().getClassName());
	}

	@Test
	public void shareOpensAChooserOrSaysNothingCanTakeIt() {
		MakeAdmin activity = open();
		click(activity, "share");
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Keep Loving Our Apps!!!"));

		// From here startActivity throws when no activity resolves the intent; the toast shows the
		// activity handles that case instead of crashing.
		shadowOf(app).checkActivities(true);
		click(activity, "share");
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backOffersTheProVersionUntilOkWasPressed() {
		MakeAdmin later = open();
		later.onBackPressed();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GET PRO!", shadowOf(offer).getTitle());
		assertFalse(later.isFinishing());
		press(offer, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(later.isFinishing());
		assertFalse(prefs.getBoolean("ischecked", false));

		MakeAdmin ok = open();
		ok.onBackPressed();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("ischecked", false));
		assertEquals("market://details?id=com.Meldavia.ProLock", nextStarted().getDataString());
		assertTrue(ok.isFinishing());

		MakeAdmin after = open();
		after.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(after.isFinishing());
	}
}
