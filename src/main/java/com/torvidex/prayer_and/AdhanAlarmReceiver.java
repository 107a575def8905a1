/*
 * Handles alarm and boot broadcasts: it lifts the keyguard if shown and holds a screen-waking wake
 * lock for the duration of the handler. Boot and "scheduler wakeup" rebuild the prayer schedule;
 * other actions ending in "wakeup" open AdhanPlayActivity with the prayer name and time, but only
 * for a fresh alarm.
 */
package com.torvidex.prayer_and;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;

public class AdhanAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i("GENERIC ALERT", "ALERT ACTION:" + intent.getAction());
		KeyguardManager kgm = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		boolean isKeyguardUp = kgm.inKeyguardRestrictedInputMode();
		KeyguardManager.KeyguardLock kgl = kgm.newKeyguardLock("Azan App");
		if (isKeyguardUp)
			kgl.disableKeyguard();

		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE,
				"DoNotDimScreen");

		wl.acquire();

		// The exact "scheduler wakeup" test must come before the endsWith branch, since that
		// action also ends in "wakeup" and would otherwise be treated as a prayer alarm.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
				|| intent.getAction().equals("scheduler wakeup")) {

			// reschedule to account for new day
			Log.i("SCHEDULER ALERT ", "worked ----");
			AdhanUtil adhanUtil = new AdhanUtil(context);
			ArrayList<String[]> prayerTimesList = adhanUtil
					.getPrayerTimesList();
			adhanUtil.schedulePrayerTimes(prayerTimesList);

		} else if (intent.getAction().endsWith("wakeup")) {
			long currentTime = System.currentTimeMillis();
			long azanTime = intent.getLongExtra("timeSet", 0);
			// Example: fired 3000 ms after timeSet gives diffTime 3000, under 10000, so it plays;
			// 15000 ms late is ignored; a missing timeSet is 0, giving a huge diffTime that is
			// always ignored.
			long diffTime = Math.abs(currentTime - azanTime);
			Log.i("diffTime ", " diffTime value in millisecinds " + diffTime);

			// filter alarms caused by older times
			if (intent.getBooleanExtra("wakeup", false)
					&& 10000 > diffTime) {

				// it is a wakeup alarm
				Intent playIntent = new Intent(context, AdhanPlayActivity.class);
				// Needed because the activity is started from a receiver context rather than from
				// an activity.
				playIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				playIntent.putExtra("wakeup", true);

				playIntent.putExtra("prayerName",
						intent.getStringExtra("prayerName"));
				playIntent.putExtra("prayerTime",
						intent.getStringExtra("prayerTime"));

				context.startActivity(playIntent);

			}
		}

		wl.release();
	}
}
