/*
 * Background service that locks the device when the accelerometer reports a hard enough shake,
 * provided device-admin rights are still held. Each sample goes through onSensorChanged into
 * getAccelerometer, which compares a scaled squared magnitude to a threshold, locks, optionally
 * vibrates and schedules a second lock. Settings are reloaded from the shared "preferences" file
 * on every change, and the screen receiver and the call listener pause or resume sampling by
 * unregistering or registering the sensor listener.
 */
package com.Meldavia.shakelocker;

import android.app.Notification;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class ShakerService extends Service implements SensorEventListener,
		OnSharedPreferenceChangeListener {
	SensorManager sensorManager;
	WindowManager.LayoutParams lparams;
	DevicePolicyManager deviceManger;
	ComponentName compName;
	boolean isActive, viber;

	Vibrator v;
	BroadcastReceiver mReceiver;
	CallHelper callHelper;
	boolean ischecked;

	SharedPreferences prefs;
	public static final String SHARED = "preferences";
	public int senstivity;

	private long lastUpdate;
	boolean getvibrator, getcalldetector;
	String getsenstivity;

	int lockAgainDelay; // delay in ms before the device is locked a second time
	int cores;

	Notification notification = new Notification();

	@SuppressWarnings("deprecation")
	public void onCreate() {

		super.onCreate();

		// Only on API 17 and below is the service promoted to the foreground, using a blank
		// notification and a resource id as the notification id.
		if (Build.VERSION.SDK_INT <= 17) {
			startForeground(R.id.action_settings, new Notification());
			Log.e("", "Service Started forgrounded");
		}

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// device manager
		deviceManger = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		compName = new ComponentName(this, MakeAdmin.Administrator.class);

		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		isActive = deviceManger.isAdminActive(compName);
		// register shared preference
		prefs = getSharedPreferences(SHARED, MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Loads the initial settings, and starts call listening when "call" is already on.
		callHelper = new CallHelper(getApplicationContext());
		// callHelper must exist before this call, otherwise call detection would not start when
		// "call" is already true; with a null key all settings are read.
		onSharedPreferenceChanged(prefs, null);

		v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

		// for detecting screen is on or off
		final IntentFilter theFilter = new IntentFilter();

		theFilter.addAction(Intent.ACTION_SCREEN_OFF);
		theFilter.addAction(Intent.ACTION_SCREEN_ON);

		mReceiver = new Screen();
		registerReceiver(mReceiver, theFilter);

		// The core count only picks the relock delay: 400 ms with two or more cores, 800 ms with
		// one.
		cores = getNumCores();
		if (cores > 1) {
			lockAgainDelay = 400;

		} else {
			lockAgainDelay = 800;

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// START_STICKY asks the system to recreate the service after killing it, which runs
		// onCreate again.
		return Service.START_STICKY;

	}

	private int getNumCores() {
		// Private Class to display only CPU devices in the directory listing
		class CpuFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				// Check if filename is "cpu", followed by one or more digits
				if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
					return true;
				}
				return false;
			}
		}

		// Counts entries named cpu followed by digits, so cpu0 to cpu3 gives 4; if the directory
		// cannot be listed, listFiles returns null, reading its length throws, and the fallback of
		// 1 applies.
		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());
			// Return the number of cores (virtual CPU devices)
			return files.length;
		} catch (Exception e) {
			// Default to return 1 core
			return 1;
		}
	}

	// class to detect the LCD screen on or off

	@SuppressWarnings("deprecation")
	public class Screen extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				screenOn();
			}
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				screenOff();
			}

		}

	}

	/**
	 * Stops sampling while the screen is off or a call is active, so no shake can lock during
	 * those times.
	 */
	public void screenOff() {

		sensorManager.unregisterListener(this);

	}

	public void screenOn() {

		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		Sensor mySensor = event.sensor;

		if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			getAccelerometer(event);
		}

	}

	public void againLock() {

		// Fires lock() once after lockAgainDelay ms. The 1 ms ticks do nothing.
		CountDownTimer countDownTimer = new CountDownTimer(lockAgainDelay, 1) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				lock();

			}

		};

		countDownTimer.start();

	}

	// destroy the services
	@Override
	public void onDestroy() {
		Toast.makeText(getApplicationContext(), "ShakeLock stopped",
				Toast.LENGTH_LONG).show();
		// The sensor listener, screen receiver and call listener are all released so none keeps
		// calling into the destroyed service.
		sensorManager.unregisterListener(this);
		unregisterReceiver(mReceiver);

		if (callHelper != null)
			callHelper.stop();

		super.onDestroy();
	}

	/**
	 * The value is the squared magnitude divided by the sensitivity, compared with 5: with the
	 * default 80 a reading needs x²+y²+z² ≥ 400, about 20 m/s², while a phone at rest gives about
	 * 96/80 = 1.2.
	 */
	private void getAccelerometer(SensorEvent event) {
		float[] values = event.values;
		// Movement
		float x = values[0];
		float y = values[1];
		float z = values[2];
		float accelationSquareRoot = (x * x + y * y + z * z)
				/ (senstivity);
		long actualTime = System.currentTimeMillis();
		if (accelationSquareRoot >= 5) {

			// Shakes within 1000 ms of the last accepted one are ignored; lastUpdate starts at 0,
			// so the first shake always passes.
			if (actualTime - lastUpdate < 1000) {

				return;
			}

			lock();
			if (getvibrator) {
				v.vibrate(50);
			}
			// A second lock follows lockAgainDelay ms later, on top of the immediate one.
			againLock();
			lastUpdate = actualTime;
		}

	}

	/** lock the device now
	 *
	 */
	public void lock() {

		// Rechecked on every call, so revoking admin while the service runs turns locking into a
		// no-op rather than a SecurityException from lockNow.
		isActive = deviceManger.isAdminActive(compName);

		if (isActive) {

			deviceManger.lockNow();

		}

	}

	/**
	 * Reads every setting again whatever the key; a stored sensitivity that is not a whole number
	 * makes parseInt throw NumberFormatException.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// read back preferences again after update made to them.
		getsenstivity = prefs.getString("getsenstivity", "80");
		// converting into int

		senstivity = Integer.parseInt(getsenstivity);
		getvibrator = prefs.getBoolean("vibrator", false);
		getcalldetector = prefs.getBoolean("call", false);
		if (getcalldetector && callHelper != null) {
			callHelper.start();
		}
		// Also reached with "call" off during onCreate, before start() has set tm; the null tm
		// then throws inside stop()'s try and only a stack trace is printed.
		if (getcalldetector == false && callHelper != null)
			callHelper.stop();

	}

	/**
	 * Wraps a call-state listener that pauses shake detection while the phone rings or a call is
	 * active and resumes it when the line goes idle.
	 */
	public class CallHelper {

		private TelephonyManager tm;

		private Context context;

		private CallStateListener callStateListener;

		SharedPreferences prefs;

		public CallHelper(Context ctx) {

			this.context = ctx;

			Log.e("CallHelper", " received a Context");
			callStateListener = new CallStateListener(ctx);

		}

		public void start() {

			try {

				tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);

				tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			} catch (Exception e) {
				e.printStackTrace();

			}

		}

		public void stop() {
			try {
				tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
			} catch (Exception e) {
				e.printStackTrace();

			}
		}

		private class CallStateListener extends PhoneStateListener {

			public CallStateListener(Context con) {
			}

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {

				// Ringing and off-hook both unregister the sensor listener; idle registers it
				// again.
				switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:

					screenOff();
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					screenOff();

					break;
				case TelephonyManager.CALL_STATE_IDLE:
					screenOn();
					break;
				default:
					break;

				}
				super.onCallStateChanged(state, incomingNumber);

			}
		}

	}

}
