/*
 * Main screen that, each time it comes to the front, recomputes the prayer times through
 * AdhanUtil, reschedules the alarms from that same list and prints today's five times.
 * openAdhanSettings opens AdhanActivity.
 */
package com.torvidex.prayer_and;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class MainActivity extends MyBasicActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	// showing today's prayer times and scheduling their alarms, also after
	// a visit to the settings
	@Override
	protected void onResume() {
		super.onResume();
		AdhanUtil adhanUtil = new AdhanUtil(this);
		ArrayList<String[]> prayerTimesList = adhanUtil.getPrayerTimesList();
		adhanUtil.schedulePrayerTimes(prayerTimesList);

		String[] todayPrayerTimes = prayerTimesList.get(0);
		String text = "";
		// Names come from PRAYER_NAMES by the same index, giving lines such as "Fajr 05:10".
		for (int i = 0; i < todayPrayerTimes.length; i++) {
			text += AdhanUtil.PRAYER_NAMES[i] + " " + todayPrayerTimes[i] + "\n";
		}
		((TextView) findViewById(R.id.prayerTimesText)).setText(text);
	}

	public void openAdhanSettings(View view) {
		startActivity(new Intent(this, AdhanActivity.class));
	}
}
