/*
 * Opens MainActivity and checks that it lists today's Fajr and Isha times as AdhanUtil computes
 * them, schedules the 6 alarms, and opens AdhanActivity from the settings button.
 */
package com.torvidex.prayer_and;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void showsTodaysTimesSchedulesAlarmsAndOpensSettings() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		String text = ((TextView) activity.findViewById(R.id.prayerTimesText)).getText().toString();
		String[] today = new AdhanUtil(activity).getPrayerTimesList().get(0);
		// Indexes 0 and 4 of today's times are Fajr and Isha.
		assertTrue(text, text.contains("Fajr " + today[0]));
		assertTrue(text, text.contains("Isha " + today[4]));
		assertEquals(6, shadowOf(activity.getSystemService(AlarmManager.class))
				.getScheduledAlarms().size());

		activity.findViewById(R.id.settingsButton).performClick();
		assertEquals(AdhanActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
