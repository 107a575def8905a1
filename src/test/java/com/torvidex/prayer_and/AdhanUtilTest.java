/*
 * Checks AdhanUtil's prayer times against the saved settings, and the alarms that AdhanUtil and
 * AdhanAlarmReceiver set. The expected alarms are one per enabled prayer plus a midnight scheduler
 * wake-up, each an RTC_WAKEUP alarm due within the next 25 hours. Prayer alarms must start
 * AdhanPlayActivity only when their timeSet is current, and boot, scheduler wake-ups and clock
 * changes must reschedule. Every test reads the shadow AlarmManager through alarms.
 */
package com.torvidex.prayer_and;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AdhanUtilTest {

	Application app;
	SharedPreferences settings;
	ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		settings = PreferenceManager.getDefaultSharedPreferences(app);
		alarms = shadowOf(app.getSystemService(AlarmManager.class));
	}

	@Test
	public void prayerTimesFollowTheChosenMethods() {
		settings.edit().putFloat("currLat", 21.42f).putFloat("currLong", 39.83f).commit();
		AdhanUtil adhanUtil = new AdhanUtil(app);
		ArrayList<String[]> prayerTimesList = adhanUtil.getPrayerTimesList();
		// Two days of times are expected; get(0) is today.
		assertEquals(2, prayerTimesList.size());
		String[] shafii = prayerTimesList.get(0);
		for (String time : shafii) {
			// Each time is zero-padded as HH:mm.
			assertTrue(time, time.matches("\\d\\d:\\d\\d"));
		}

		settings.edit().putInt("juri_method", R.id.hanafi_method).commit();
		String[] hanafi = adhanUtil.getPrayerTimesList().get(0);
		// Zero-padded HH:mm strings sort as times, so the Hanafi Asr must come later than the
		// Shafii one.
		assertTrue(hanafi[2].compareTo(shafii[2]) > 0);
		// The juristic method changes only Asr, so Fajr stays equal.
		assertEquals(shafii[0], hanafi[0]);

		// Umm al-Qura: Isha a fixed interval after Maghrib
		settings.edit().putInt("calc_method", R.id.makkah).commit();
		assertNotEquals(shafii[4], adhanUtil.getPrayerTimesList().get(0)[4]);

		// far north the high-latitude rule bounds Fajr
		settings.edit().putFloat("currLat", 65f).putFloat("currLong", 25f)
				.putInt("lat_method", R.id.midnight).commit();
		String midnightFajr = adhanUtil.getPrayerTimesList().get(0)[0];
		settings.edit().putInt("lat_method", R.id.one_seventh).commit();
		assertNotEquals(midnightFajr, adhanUtil.getPrayerTimesList().get(0)[0]);
	}

	@Test
	public void schedulesEachEnabledPrayerAtItsNextTimeAndTheScheduler() {
		AdhanUtil adhanUtil = new AdhanUtil(app);
		adhanUtil.schedulePrayerTimes(adhanUtil.getPrayerTimesList());
		// Five prayers plus the scheduler wake-up make 6 alarms.
		assertEquals(6, alarms.getScheduledAlarms().size());

		settings.edit().putBoolean("maghreb", false).commit();
		adhanUtil.schedulePrayerTimes(adhanUtil.getPrayerTimesList());
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(5, scheduled.size());

		long now = System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
		List<String> prayers = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
			assertEquals(AdhanAlarmReceiver.class.getName(), intent.getComponent().getClassName());
			assertTrue(alarm.triggerAtTime > now);
			// 25 hours covers the next day's times and the midnight wake-up.
			assertTrue(alarm.triggerAtTime <= now + 25 * 3600 * 1000);
			if (intent.getAction().equals("scheduler wakeup")) {
				Calendar midnight = Calendar.getInstance();
				midnight.setTimeInMillis(alarm.triggerAtTime);
				// The scheduler alarm fires at local midnight and carries no prayer extras.
				assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY));
				continue;
			}
			String prayerName = intent.getStringExtra("prayerName");
			prayers.add(prayerName);
			assertEquals(prayerName + " wakeup", intent.getAction());
			assertTrue(intent.getBooleanExtra("wakeup", false));
			// The receiver compares timeSet with the current time, so it must equal the trigger
			// time.
			assertEquals(alarm.triggerAtTime, intent.getLongExtra("timeSet", 0));
			assertEquals(format.format(alarm.triggerAtTime), intent.getStringExtra("prayerTime"));
		}
		// With Maghrib disabled, four prayer alarms remain beside the scheduler.
		assertEquals(4, prayers.size());
		assertFalse(prayers.contains("Maghrib"));
	}

	@Test
	public void prayerAlarmStartsTheAlertOnlyOnTime() {
		Intent alarm = new Intent(app, AdhanAlarmReceiver.class).setAction("Asr wakeup")
				.putExtra("wakeup", true).putExtra("prayerName", "Asr")
				.putExtra("prayerTime", "15:30");
		// An alarm set a minute ago is stale and must start nothing.
		app.sendBroadcast(alarm.putExtra("timeSet", System.currentTimeMillis() - 60000));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		app.sendBroadcast(alarm.putExtra("timeSet", System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AdhanPlayActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("wakeup", false));
		assertEquals("Asr", started.getStringExtra("prayerName"));
		assertEquals("15:30", started.getStringExtra("prayerTime"));
		// The wake lock taken for the broadcast must be released before it returns.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void bootSchedulerWakeupAndClockChangeReschedule() {
		Intent[] broadcasts = { new Intent(Intent.ACTION_BOOT_COMPLETED),
				new Intent(app, AdhanAlarmReceiver.class).setAction("scheduler wakeup"),
				new Intent(Intent.ACTION_TIME_CHANGED) };
		for (Intent broadcast : broadcasts) {
			// Clears every alarm first, so a count of 6 proves that this broadcast scheduled them.
			for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
				app.getSystemService(AlarmManager.class).cancel(alarm.operation);
			}
			app.sendBroadcast(broadcast);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(broadcast.getAction(), 6, alarms.getScheduledAlarms().size());
			assertFalse(broadcast.getAction(), ShadowPowerManager.getLatestWakeLock().isHeld());
		}
	}
}
