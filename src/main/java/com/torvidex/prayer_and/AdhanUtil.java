/*
 * Turns the saved location and calculation settings into prayer times with the Adhan library and
 * sets exact alarms on AdhanAlarmReceiver. getPrayerTimesList builds five "HH:mm" strings for
 * today and tomorrow. schedulePrayerTimes takes that list and, for each enabled prayer, picks
 * today's time or tomorrow's once today's has passed. PRAYER_NAMES, PRAYER_SETTINGS and each day's
 * array are matched by index, so their orders must stay aligned.
 */
package com.torvidex.prayer_and;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.HighLatitudeRule;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AdhanUtil {

	/**
	 * Each name also forms its alarm's action, as in "Fajr wakeup", which keeps the five alarms
	 * apart.
	 */
	static final String[] PRAYER_NAMES = { "Fajr", "Dhuhr", "Asr", "Maghrib",
			"Isha" };
	// the settings that AdhanActivity saves for each prayer's check box
	static final String[] PRAYER_SETTINGS = { "fazr", "duhr", "asr",
			"maghreb", "isha" };

	Context context;
	SharedPreferences settings;

	public AdhanUtil(Context context) {
		this.context = context;
		settings = PreferenceManager.getDefaultSharedPreferences(context);
	}

	// today's and tomorrow's prayer times, as "HH:mm"
	public ArrayList<String[]> getPrayerTimesList() {
		Location location = ((MyApplication) context.getApplicationContext())
				.getCurrentLocation();
		Coordinates coordinates = new Coordinates(location.getLatitude(),
				location.getLongitude());

		CalculationMethod method;
		// The settings hold the view id of the chosen option, so the cases compare R.id values; a
		// missing or unknown id gives Muslim World League.
		switch (settings.getInt("calc_method", R.id.mwl)) {
		case R.id.isna:
			method = CalculationMethod.NORTH_AMERICA;
			break;
		case R.id.egypt:
			method = CalculationMethod.EGYPTIAN;
			break;
		case R.id.makkah:
			method = CalculationMethod.UMM_AL_QURA;
			break;
		case R.id.karachi:
			method = CalculationMethod.KARACHI;
			break;
		default:
			method = CalculationMethod.MUSLIM_WORLD_LEAGUE;
		}
		CalculationParameters params = method.getParameters();

		// Hanafi only when that id is stored; any other value, or none, gives Shafi.
		if (settings.getInt("juri_method", R.id.shafii_method) == R.id.hanafi_method) {
			params.madhab = Madhab.HANAFI;
		} else {
			params.madhab = Madhab.SHAFI;
		}

		switch (settings.getInt("lat_method", R.id.angle_based)) {
		case R.id.midnight:
			params.highLatitudeRule = HighLatitudeRule.MIDDLE_OF_THE_NIGHT;
			break;
		case R.id.one_seventh:
			params.highLatitudeRule = HighLatitudeRule.SEVENTH_OF_THE_NIGHT;
			break;
		default:
			params.highLatitudeRule = HighLatitudeRule.TWILIGHT_ANGLE;
		}

		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
		ArrayList<String[]> prayerTimesList = new ArrayList<String[]>();
		// Starts at the current date and moves one day per pass, so index 0 is today and index 1
		// is tomorrow.
		Calendar day = Calendar.getInstance();
		for (int i = 0; i < 2; i++) {
			PrayerTimes prayerTimes = new PrayerTimes(coordinates,
					DateComponents.from(day.getTime()), params);
			prayerTimesList.add(new String[] {
					format.format(prayerTimes.fajr),
					format.format(prayerTimes.dhuhr),
					format.format(prayerTimes.asr),
					format.format(prayerTimes.maghrib),
					format.format(prayerTimes.isha) });
			day.add(Calendar.DATE, 1);
		}
		return prayerTimesList;
	}

	// one alarm per enabled prayer at its next time, and one after midnight
	public void schedulePrayerTimes(ArrayList<String[]> prayerTimesList) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		long now = System.currentTimeMillis();

		for (int i = 0; i < PRAYER_NAMES.length; i++) {
			Intent intent = new Intent(context, AdhanAlarmReceiver.class);
			intent.setAction(PRAYER_NAMES[i] + " wakeup");

			// A prayer never saved counts as enabled. For a disabled one, the alarm with the same
			// receiver and action is cancelled; extras play no part in that match.
			if (!settings.getBoolean(PRAYER_SETTINGS[i], true)) {
				alarmManager.cancel(PendingIntent.getBroadcast(context, 0,
						intent, PendingIntent.FLAG_UPDATE_CURRENT));
				continue;
			}

			String prayerTime = prayerTimesList.get(0)[i];
			long timeSet = timeInMillis(prayerTime, 0);
			// A time equal to now counts as passed. Example: at 14:00 with today's Dhuhr at 12:30,
			// tomorrow's Dhuhr from index 1 is used, with one day added.
			if (timeSet <= now) {
				prayerTime = prayerTimesList.get(1)[i];
				timeSet = timeInMillis(prayerTime, 1);
			}

			intent.putExtra("wakeup", true);
			intent.putExtra("timeSet", timeSet);
			intent.putExtra("prayerName", PRAYER_NAMES[i]);
			intent.putExtra("prayerTime", prayerTime);
			// Setting the same PendingIntent again replaces its earlier alarm, and
			// FLAG_UPDATE_CURRENT refreshes the extras, so rescheduling never adds a second alarm
			// for one prayer.
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeSet,
					PendingIntent.getBroadcast(context, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT));
		}

		Intent intent = new Intent(context, AdhanAlarmReceiver.class);
		intent.setAction("scheduler wakeup");
		// Fires at 00:01 tomorrow, just after the date changes, with its own "scheduler wakeup"
		// action.
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis("00:01", 1),
				PendingIntent.getBroadcast(context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));
	}

	// the time "HH:mm" on the day that is days after today
	private long timeInMillis(String time, int days) {
		// Expects "HH:mm"; a string without a colon or with non-digits throws. Example: ("00:01",
		// 1) at 23:30 gives 00:01 on the next day, with seconds and milliseconds zeroed.
		String[] hourMinute = time.split(":");
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, days);
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourMinute[0]));
		calendar.set(Calendar.MINUTE, Integer.parseInt(hourMinute[1]));
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
