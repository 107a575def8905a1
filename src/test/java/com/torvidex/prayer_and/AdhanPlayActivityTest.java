/*
 * Opens AdhanPlayActivity with the wake-up intent an alarm sends and checks four things: it plays
 * the saved recording, shows the prayer alert, stops playing and finishes on the negative button,
 * and opens MainActivity on the positive one. A saved id that matches no recording must sound
 * azan1.
 */
package com.torvidex.prayer_and;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdhanPlayActivityTest {

	@Test
	public void wakeupPlaysTheRecordingAndShowsTheAlert() {
		// Repeats AdhanActivityTest's setup, since rawSource depends on this transform and
		// playback needs media info.
		DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(
				dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putInt("azan_selected", R.id.maghreb_2).commit();
		Intent wakeup = new Intent(RuntimeEnvironment.getApplication(),
				AdhanPlayActivity.class).putExtra("wakeup", true)
				.putExtra("prayerName", "Asr").putExtra("prayerTime", "15:30");

		AdhanPlayActivity activity = Robolectric.buildActivity(AdhanPlayActivity.class,
				wakeup).setup().get();
		// Maghreb 2 is expected to map to raw azan4.
		assertEquals(AdhanActivityTest.rawSource(R.raw.azan4),
				shadowOf(MediaPlayerWrapper.mp).getDataSource());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Time for Asr prayers on 15:30", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work the button posted, so that the player release and finish are visible.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(MediaPlayerWrapper.mp);
		assertTrue(activity.isFinishing());

		// A fresh instance, since the first has finished.
		activity = Robolectric.buildActivity(AdhanPlayActivity.class, wakeup).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button opens the main screen.
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// an id saved by an older build sounds the default recording
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putInt("azan_selected", 0x7f0bffff).commit();
		Robolectric.buildActivity(AdhanPlayActivity.class, wakeup).setup();
		assertEquals(AdhanActivityTest.rawSource(R.raw.azan1),
				shadowOf(MediaPlayerWrapper.mp).getDataSource());
	}
}
