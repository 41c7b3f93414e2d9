/*
 * Settings screen for the shake lock, backed by the "preferences" file that the service and the
 * boot receiver also read. The admin checkbox drives the main flow: checking it opens the system
 * device-admin activation screen, and unchecking it revokes admin, stops the service and greys out
 * the dependent options. onResume then re-reads the real admin state to sync the checkbox and
 * start or stop the service. The other entries and the menu item launch store, share or email
 * intents, and back presses show a promotion dialog until it is accepted once.
 */
package com.Meldavia.shakelocker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.List;

public class MakeAdmin extends PreferenceActivity implements
		OnPreferenceChangeListener, OnPreferenceClickListener,
		OnSharedPreferenceChangeListener {
	private Preference rate, share;
	ListPreference set_sesitivity;
	private Preference feedback, getmore;
	private DevicePolicyManager deviceManger;
	private ComponentName compName;
	private CheckBoxPreference calldetector, vibrator;
	private boolean active;

	// UI Preferences

	private CheckBoxPreference adminCheck;
	/**
	 * Request code passed with the activation intent; onActivityResult does not inspect it.
	 */
	static final int RESULT_ENABLE = 0;
	public static final String SHARED = "preferences";
	Context c;
	boolean getvibrate;
	Intent manager;
		SharedPreferences myPrefs;
        SharedPreferences prefs;
	
/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Points the preference widgets at the same "preferences" file the service listens on, so
        // settings changed here reach it; this must run before addPreferencesFromResource loads
        // the widgets.
        getPreferenceManager().setSharedPreferencesName(SHARED);
        addPreferencesFromResource(R.xml.prefs);
        
        this.myPrefs = getSharedPreferences(SHARED, MODE_PRIVATE);

		// Get the device manger service
		deviceManger = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		// assign component name
		compName = new ComponentName(this, Administrator.class);
		
		// Each findPreference key must match a key in R.xml.prefs, otherwise the result is null
		// and the following listener call throws.
		adminCheck = (CheckBoxPreference) findPreference("admin");
		adminCheck.setOnPreferenceChangeListener(this);
		share = findPreference("share");
		share.setOnPreferenceClickListener(this);

		getmore = findPreference("getmore");
		getmore.setOnPreferenceClickListener(this);

		feedback = findPreference("feedback");
		feedback.setOnPreferenceClickListener(this);

		feedback = findPreference("feedback");
		feedback.setOnPreferenceClickListener(this);

		rate = findPreference("rate");
		rate.setOnPreferenceClickListener(this);

		calldetector = (CheckBoxPreference) findPreference("call");
		vibrator = (CheckBoxPreference) findPreference("vibrator");
		
		
		set_sesitivity = (ListPreference) findPreference("getsenstivity");
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main, menu);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		switch (item.getItemId()) {
		case R.id.share:
			String url = "market://details?id=com.Meldavia.ProLock";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		    result = true;
		    break;
		default:
		    result = super.onOptionsItemSelected(item);
		    break;
		}
		return result;
	}

	/**
	 * Runs on first show and again after returning from the system activation screen, so this is
	 * where the outcome of the admin request is picked up.
	 */
	protected void onResume() {
		c = getApplicationContext();
		super.onResume();
		
		
		

		// Asked of the system each time rather than cached, because admin may have been granted or
		// revoked while this screen was away.
		active = deviceManger.isAdminActive(compName);
		
		vibrator.setEnabled(active);
		calldetector.setEnabled(active);
		set_sesitivity.setEnabled(active);
		
		if (active) {
			adminCheck.setTitle("Deactivate Shake Lock");
			startService(new Intent(getBaseContext(), ShakerService.class));
			Toast.makeText(c, "ShakeLock  started", Toast.LENGTH_LONG).show();
		} else {
			adminCheck.setTitle("Activate Shake Lock");
			
			
			stopService(new Intent(getBaseContext(), ShakerService.class));
		}
		// setChecked also persists the value under "admin", which keeps the flag the boot receiver
		// reads equal to the real admin state, for example after the user declines activation.
		adminCheck.setChecked(active);

	}

	/**
	 * The result is not examined here; onResume, which follows, reads the new admin state.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	//handle the back button
		@Override
	    public void onBackPressed() { 
			// "ischecked" becomes true only when the dialog's OK button is pressed, so until then
			// every back press shows the dialog instead of leaving, and both dialog buttons finish
			// the activity themselves.
			boolean check=myPrefs.getBoolean("ischecked", false );
	    	if(!check){
	    			showAlertDialog(MakeAdmin.this, "GET PRO!", "Get pro version of shakelock for free. Limited time offer." );
	    	}
	    	else{
	    		super.onBackPressed();		
	    	}
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			
			// The only preference given this listener is the admin checkbox, so the value is
			// always a Boolean.
			final boolean value = (Boolean) newValue;

			if (preference == adminCheck) {
				if (value) {
					// Create the Intent to active admin mode; android shows
					// these strings to users in the activation screen
					Intent activateDeviceManger = new Intent(
							DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);

					activateDeviceManger.putExtra(
							DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);

					activateDeviceManger
							.putExtra(
									DevicePolicyManager.EXTRA_ADD_EXPLANATION,
									"This is require by the application to do the job. Application is just asking for the permission to lock the screen.");

					// Returns at once; the checkbox is already saved as checked, and onResume
					// corrects it if activation is declined.
					startActivityForResult(activateDeviceManger, RESULT_ENABLE);
				} else {
					// Revoking admin also turns the service's lock() into a no-op, since it
					// rechecks isAdminActive before every lock.
					deviceManger.removeActiveAdmin(compName);
					active = false;
					vibrator.setChecked(false);
					calldetector.setChecked(false);
					adminCheck.setTitle("Activate Shake Lock");
					// Remove our Service
					stopService(new Intent(getBaseContext(),
							ShakerService.class));
					// Disable all the preferences until the device manger is
					// enabled
					vibrator.setEnabled(false);
					calldetector.setEnabled(false);
					set_sesitivity.setEnabled(false);
				}
			}

			// Returning true lets the checkbox store the new value even while activation is still
			// pending.
			return true;
		}

		// to open gmail for feedback
		@SuppressLint("DefaultLocale")
		public void shareToGMail(String[] email, String subject,
				String emailtext) {
			// Builds a plain-text send intent and, when a matching mail activity is found, pins it
			// to that exact class so no chooser appears; otherwise the intent stays implicit and
			// the system resolves it.
			final Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, email);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailtext);

			final PackageManager pm = getPackageManager();
			final List<ResolveInfo> matches = pm.queryIntentActivities(
					emailIntent, 0);
			ResolveInfo best = null;
			// Every match is checked, and the last one whose package ends in ".gm" or whose
			// activity name contains "gmail" wins.
			for (final ResolveInfo info : matches) {
				if (info.activityInfo.packageName.endsWith(".gm")
						|| info.activityInfo.name.toLowerCase().contains(
								"gmail"))
					best = info;
			}

			if (best != null)
				emailIntent.setClassName(best.activityInfo.packageName,
						best.activityInfo.name);
			startActivity(emailIntent);
		}

		public boolean onPreferenceClick(Preference pref) {

			if (pref == getmore) {
				String url = "https://play.google.com/store/apps/developer?id=EXAMPLE_DEVELOPER";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}

			if (pref == feedback) {
				// calling gmail method

				String[] email = { "feedback@mail.example" };
				shareToGMail(email, "Feedback", "");

			}

			if (pref == rate) {
				Intent in = new Intent(Intent.ACTION_VIEW);
				in.setData(Uri.parse("market://details?id=com.Meldavia.shakelocker"));
				startActivity(in);
			}

			// Unlike the feedback item, this goes through a chooser, and a missing handler is
			// caught and reported with a toast.
			if (pref == share) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");

				String to = "feedback@mail.example";
				String message = "Keep Loving Our Apps!!!\nI am using Shake Lock App:\n https://play.google.com/store/apps/details?id=com.Meldavia.shakelocker";

				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);

				try {
					startActivity(Intent.createChooser(sendIntent, "Share..."));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(
							getApplicationContext(),
							"There are no email clients installed.",
							Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}
		 // for alert dialogue
	    
	 public void showAlertDialog(Context context, String title, String message) 
     {
		// OK saves the flag, opens the store page and finishes; Remind later only finishes,
		// leaving the flag false so the dialog returns on the next back press.
		final  AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

      

        // Setting OK Button
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "     OK     ", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
					
					SharedPreferences.Editor prefsEditor = myPrefs.edit();
					prefsEditor.putBoolean("ischecked", true);
					prefsEditor.commit();								
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://details?id=com.Meldavia.ProLock"));
					startActivity(i);
					finish();

                 }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Remind later!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
						finish();
            }
       });
        // Both settings block dismissal by back or outside taps, so the user must pick a button.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
  }

		/**
		 * Device-admin receiver whose ComponentName is used by this screen, the service and the
		 * boot receiver for activation and for every isAdminActive check; the system calls it when
		 * admin is granted or removed.
		 */
		public static class Administrator extends DeviceAdminReceiver {

			void showToast(Context context, CharSequence msg) {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onEnabled(Context context, Intent intent) {
				showToast(context, " Admin: enabled");

				super.onEnabled(context, intent);
			}

			/**
			 * The returned text is shown by the system as a warning when the user tries to
			 * deactivate admin from system settings.
			 */
			@Override
			public CharSequence onDisableRequested(Context context, Intent intent) {
				super.onDisableRequested(context, intent);
				return "Deactivate ShakeLock!!!";
			}

			@Override
			public void onDisabled(Context context, Intent intent) {
				showToast(context, " Admin: disabled");
				super.onDisabled(context, intent);
			}
		}
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			
		}
}
