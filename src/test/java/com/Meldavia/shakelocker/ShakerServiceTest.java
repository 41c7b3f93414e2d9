/*
 * Runs ShakerService with a fake accelerometer added to the SensorManager shadow and an active
 * admin. The keyguard's locked flag is the test's sign that a lock happened. Each test starts the
 * service, writes settings into the service's shared preferences, then feeds sensor readings,
 * screen broadcasts or call-state changes. It checks locking, vibration and whether the service is
 * still a sensor listener. Settings written after start still take effect, so they are read when
 * each event arrives rather than once at start.
 */
package com.Meldavia.shakelocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShakerServiceTest {

	private Application app;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private KeyguardManager keyguard;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		sensorManager = app.getSystemService(SensorManager.class);
		// Added to the sensor manager so the service has an accelerometer to register with.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
		keyguard = app.getSystemService(KeyguardManager.class);
		prefs = app.getSharedPreferences(ShakerService.SHARED, 0);
		// Admin rights are active by default so that shakes can lock; one test removes them after
		// start.
		shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, MakeAdmin.Administrator.class));
	}

	private ServiceController<ShakerService> start() {
		// Runs onCreate and then onStartCommand with flags 0 and start id 1.
		return Robolectric.buildService(ShakerService.class).create().startCommand(0, 1);
	}

	/** Feeds one accelerometer reading through the sensor manager and tells whether it locked. */
	private boolean shakeLocks(float z) {
		// The flag is cleared first, so a true result can only come from this one reading.
		shadowOf(keyguard).setKeyguardLocked(false);
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, 0, z }).build());
		return keyguard.isKeyguardLocked();
	}

	private boolean listening(ShakerService service) {
		return shadowOf(sensorManager).hasListener(service);
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void shakeOverTheThresholdLocksVibratesAndLocksAgain() {
		prefs.edit().putBoolean("vibrator", true).commit();
		ShakerService service = start().get();

		// (x²+y²+z²)/80 >= 5: 19² stays under, 20² reaches it
		assertFalse(shakeLocks(19));
		assertTrue(shakeLocks(20));
		// Only the vibrator setting stored before start turns on this 50 ms vibration.
		assertEquals(50, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

		shadowOf(keyguard).setKeyguardLocked(false);
		// Idling one millisecond short of lockAgainDelay leaves the keyguard unlocked, and the
		// last millisecond locks it again, so the second lock falls exactly at that delay after
		// the shake.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.lockAgainDelay - 1));
		assertFalse(keyguard.isKeyguardLocked());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(keyguard.isKeyguardLocked());

		// within 1000 ms of the last lock
		assertFalse(shakeLocks(30));
	}

	@Test
	public void nothingLocksOnceAdminRightsAreGone() {
		start();
		app.getSystemService(DevicePolicyManager.class).removeActiveAdmin(new ComponentName(app, MakeAdmin.Administrator.class));
		// 30 is far above the threshold, so the missing lock shows the admin state is checked at
		// shake time and not only at start.
		assertFalse(shakeLocks(30));
	}

	@Test
	public void changedSettingsAreReadBackAtOnce() {
		start();
		// Written after start, yet the very next reading uses it.
		prefs.edit().putString("getsenstivity", "40").commit();
		// 15² / 40 >= 5, though not over 80; vibrate is off
		assertTrue(shakeLocks(15));
		// The vibrator key is never stored in this test, so vibration stays off.
		assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
	}

	@Test
	public void screenOffStopsListeningAndScreenOnResumes() {
		ShakerService service = start().get();
		assertTrue(listening(service));
		// The broadcast helper idles the looper, so the screen receiver has run before the
		// listener check.
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertFalse(listening(service));
		broadcast(Intent.ACTION_SCREEN_ON);
		assertTrue(listening(service));
	}

	@Test
	public void callsPauseShakeDetectionWhileCallIsOn() {
		TelephonyManager phone = app.getSystemService(TelephonyManager.class);
		prefs.edit().putBoolean("call", true).commit();
		ShakerService service = start().get();

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(listening(service));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(listening(service));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(listening(service));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

		prefs.edit().putBoolean("call", false).commit();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(listening(service));

		prefs.edit().putBoolean("call", true).commit();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(listening(service));
	}

	@Test
	public void stopReleasesSensorScreenAndCalls() {
		TelephonyManager phone = app.getSystemService(TelephonyManager.class);
		prefs.edit().putBoolean("call", true).commit();
		ServiceController<ShakerService> controller = start();
		ShakerService service = controller.get();
		// After destroy the service shows its stop toast and leaves the sensor. A later screen-on
		// broadcast and call changes no longer register it again, so the screen receiver and call
		// listener were released too.
		controller.destroy();

		assertEquals("ShakeLock stopped", ShadowToast.getTextOfLatestToast());
		assertFalse(listening(service));
		broadcast(Intent.ACTION_SCREEN_ON);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(listening(service));
	}
}
