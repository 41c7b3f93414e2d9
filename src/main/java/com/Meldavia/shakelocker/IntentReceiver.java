/*
 * Restarts the shake-detection service once the device finishes booting, but only when the admin
 * component is active and the stored "admin" value is true. Any other broadcast is read and then
 * ignored.
 */
package com.Meldavia.shakelocker;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

public class IntentReceiver extends BroadcastReceiver {

	DevicePolicyManager deviceManger;
	ComponentName compName;
	boolean isActive;
	SharedPreferences prefs;
	boolean getShakelock;

	@Override
	public void onReceive(Context context, Intent intent) {

		prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		deviceManger = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		compName = new ComponentName(context, MakeAdmin.Administrator.class);
		isActive = deviceManger.isAdminActive(compName);

		// The "admin" value is written by the settings screen's checkbox, so both it and the live
		// admin state must agree before the service starts.
		getShakelock = prefs.getBoolean("admin", false);

		// Restart the shake service after boot if admin rights are still granted
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			if (isActive && getShakelock) {
				Intent SensorService = new Intent(context, ShakerService.class);
				context.startService(SensorService);
				Toast.makeText(context, "Shakelock Started", Toast.LENGTH_LONG)
						.show();

			}
		}

	}
}
