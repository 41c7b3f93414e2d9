/*
 * Checks the app's broadcast receivers by sending intents through the application and idling the
 * main looper so that Robolectric delivers them before the assertions. One test finds the device
 * admin declaration through the package manager and parses it into DeviceAdminInfo. It then
 * delivers the admin lifecycle broadcasts straight to the admin component and reads back its
 * toasts and its disable warning. The other sends boot completion under growing admin and
 * preference states to see when the shake service starts.
 */
package com.Meldavia.shakelocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private Application app;
	private ComponentName compName;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		compName = new ComponentName(app, MakeAdmin.Administrator.class);
	}

	private void broadcast(Intent intent) {
		// The broadcast is only queued on the main looper; without the idle, no receiver would
		// have run when the test asserts.
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void adminReceiverIsDeclaredWithForceLockAndReportsItsState() throws Exception {
		// Limiting the query to this package and asking for metadata returns the receiver together
		// with the policy list that DeviceAdminInfo parses; exactly one such receiver is expected.
		List<ResolveInfo> admins = app.getPackageManager().queryBroadcastReceivers(
				new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName()),
				PackageManager.GET_META_DATA);
		assertEquals(1, admins.size());
		DeviceAdminInfo info = new DeviceAdminInfo(app, admins.get(0));
		assertEquals(compName, info.getComponent());
		assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));

		// the system sends these to the admin component itself
		broadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(compName));
		assertEquals(" Admin: enabled", ShadowToast.getTextOfLatestToast());
		broadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(compName));
		assertEquals(" Admin: disabled", ShadowToast.getTextOfLatestToast());

		// The ordered broadcast lets the admin receiver put its warning into the result extras,
		// which the final receiver reads after it. A one-slot array is used because the anonymous
		// class can only capture final locals.
		final CharSequence[] warning = new CharSequence[1];
		app.sendOrderedBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED).setComponent(compName), null,
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// getResultExtras(true) creates an empty bundle when none was set, so a
						// missing warning reads as null and fails the equality check instead of
						// throwing.
						warning[0] = getResultExtras(true).getCharSequence(DeviceAdminReceiver.EXTRA_DISABLE_WARNING);
					}
				}, null, Activity.RESULT_OK, null, null);
		// Runs both the admin receiver and the final result receiver before the warning is
		// compared.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Deactivate ShakeLock!!!", warning[0]);
	}

	@Test
	public void bootStartsTheServiceOnlyWithAdminRightsAndTheBoxTicked() {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(compName);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(ShadowToast.getTextOfLatestToast());

		app.getSharedPreferences(MakeAdmin.SHARED, 0).edit().putBoolean("admin", true).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(ShakerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("Shakelock Started", ShadowToast.getTextOfLatestToast());
	}
}
