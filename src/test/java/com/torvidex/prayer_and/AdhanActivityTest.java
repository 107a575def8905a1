/*
 * Drives AdhanActivity under Robolectric. It checks that saved choices fill its check boxes and
 * four radio groups, that changes are saved and alarms rescheduled on pause, and that unusable
 * saved ids fall back to defaults. It also checks that the listen toggle plays the checked
 * recording and that the location button saves a fix through LocationActivity. Recordings are
 * compared as DataSource values that rawSource builds from the same raw resource under the
 * transform set in setUp.
 */
package com.torvidex.prayer_and;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdhanActivityTest {

	Application app;
	SharedPreferences settings;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		settings = PreferenceManager.getDefaultSharedPreferences(app);
		// a data source is named by its offset in the resource apk
		DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
		// Gives every source a 100 ms duration and no preparation delay, so players built on raw
		// resources can be prepared and start playing.
		ShadowMediaPlayer.setMediaInfoProvider(
				dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@Test
	public void opensWithSavedChoicesAndSavesChangesOnPause() {
		// Only these three keys are saved, so Isha and groups 2 and 3 show their defaults.
		settings.edit().putBoolean("asr", false)
				.putInt("azan_selected", R.id.maghreb_2)
				.putInt("calc_method", R.id.karachi).commit();
		ActivityController<AdhanActivity> controller = Robolectric
				.buildActivity(AdhanActivity.class).setup();
		AdhanActivity activity = controller.get();
		assertFalse(((CheckBox) activity.findViewById(R.id.asrCheckBox)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.ishaCheckBox)).isChecked());
		assertEquals(R.id.maghreb_2, checked(activity, R.id.radioGroup1));
		assertEquals(R.id.shafii_method, checked(activity, R.id.radioGroup2));
		assertEquals(R.id.angle_based, checked(activity, R.id.radioGroup3));
		assertEquals(R.id.karachi, checked(activity, R.id.radioGroup4));

		// Clicking toggles Asr from false to true, so a saved true shows the change was written.
		activity.findViewById(R.id.asrCheckBox).performClick();
		activity.findViewById(R.id.hanafi_method).performClick();
		// Saving and rescheduling are expected to happen in onPause.
		controller.pause();
		assertTrue(settings.getBoolean("asr", false));
		assertEquals(R.id.hanafi_method, settings.getInt("juri_method", 0));
		// rescheduled with the new choices: five prayers and the scheduler
		AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
		assertEquals(6, shadowOf(alarmManager).getScheduledAlarms().size());
	}

	@Test
	public void idsSavedByAnOlderBuildOpenAsTheDefaults() {
		// Holds values that are expected to match no button of their group. asrCheckBox is a real
		// id but not a radio button, and 1 is a plain int. All four groups must fall back to their
		// defaults.
		settings.edit().putInt("azan_selected", 0x7f0bffff).putInt("juri_method", 0x7f0bfffe)
				.putInt("lat_method", R.id.asrCheckBox).putInt("calc_method", 1).commit();
		AdhanActivity activity = Robolectric.setupActivity(AdhanActivity.class);
		assertEquals(R.id.adhan_oriental_1, checked(activity, R.id.radioGroup1));
		assertEquals(R.id.shafii_method, checked(activity, R.id.radioGroup2));
		assertEquals(R.id.angle_based, checked(activity, R.id.radioGroup3));
		assertEquals(R.id.mwl, checked(activity, R.id.radioGroup4));
	}

	@Test
	public void listenPlaysTheRecordingCheckedNow() {
		AdhanActivity activity = Robolectric.setupActivity(AdhanActivity.class);
		// Maghreb 1 is expected to map to raw azan3.
		activity.findViewById(R.id.maghreb_1).performClick();
		activity.findViewById(R.id.togglebutton).performClick();
		assertEquals(rawSource(R.raw.azan3), shadowOf(MediaPlayerWrapper.mp).getDataSource());
		assertTrue(MediaPlayerWrapper.mp.isPlaying());

		// Checking another recording while listening switches the player's source.
		activity.findViewById(R.id.adhan_oriental_2).performClick();
		assertEquals(rawSource(R.raw.azan2), shadowOf(MediaPlayerWrapper.mp).getDataSource());

		// The silent choice releases the player and vibrates instead.
		activity.findViewById(R.id.silent_alert).performClick();
		assertNull(MediaPlayerWrapper.mp);
		assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

		activity.findViewById(R.id.maghreb_2).performClick();
		// A second press of the toggle must leave no player, even with a recording checked.
		activity.findViewById(R.id.togglebutton).performClick();
		assertNull(MediaPlayerWrapper.mp);
	}

	@Test
	public void locationButtonSavesTheLastKnownLocation() {
		AdhanActivity activity = Robolectric.setupActivity(AdhanActivity.class);
		// Today's second time, computed before any location is saved, to compare after the fix.
		String noonBefore = new AdhanUtil(app).getPrayerTimesList().get(0)[1];

		// no fix: the location activity says so and nothing is saved
		activity.findViewById(R.id.locationButton).performClick();
		Activity location = answer(activity);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(location).getResultCode());
		// A cancelled answer must leave the latitude unsaved.
		assertFalse(settings.contains("currLat"));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(21.42);
		fix.setLongitude(39.83);
		shadowOf(app.getSystemService(LocationManager.class))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		activity.findViewById(R.id.locationButton).performClick();
		location = answer(activity);
		assertEquals(Activity.RESULT_OK, shadowOf(location).getResultCode());
		// The coordinates are stored as floats, so comparing against float literals with delta 0
		// holds exactly.
		assertEquals(21.42f, settings.getFloat("currLat", 0), 0);
		assertEquals(39.83f, settings.getFloat("currLong", 0), 0);
		// Today's second time changes once it is computed from the saved coordinates.
		assertNotEquals(noonBefore, new AdhanUtil(app).getPrayerTimesList().get(0)[1]);
	}

	// runs the activity started for result 1 and hands its answer back
	private Activity answer(AdhanActivity activity) {
		// Starts LocationActivity with the intent the activity sent, checks that it finishes at
		// once, and feeds its result code and data back as onActivityResult would see them.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		Activity location = Robolectric.buildActivity(LocationActivity.class, started)
				.setup().get();
		assertTrue(location.isFinishing());
		shadowOf(activity).receiveResult(started, shadowOf(location).getResultCode(),
				shadowOf(location).getResultIntent());
		return location;
	}

	static int checked(Activity activity, int groupId) {
		return ((RadioGroup) activity.findViewById(groupId)).getCheckedRadioButtonId();
	}

	static DataSource rawSource(int rawId) {
		// With the transform from setUp, the source is named by the resource's offset, so two
		// sources from one raw resource compare equal.
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getResources()
				.openRawResourceFd(rawId);
		return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
				afd.getLength());
	}
}
