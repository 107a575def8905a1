/*
 * Settings screen for prayer alerts: it restores five per-prayer checkboxes and four radio groups
 * from settings, then stages every user change in a shared editor that is committed only when the
 * activity pauses. Restored values are set before any listener is attached, so restoring stages
 * nothing. A toggle previews the chosen adhan through MediaPlayerWrapper, and while it is on,
 * picking another sound plays the new one. Each pause commits and rebuilds the prayer schedule
 * through AdhanUtil, while a location returned by LocationActivity is stored at once.
 */
package com.torvidex.prayer_and;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

public class AdhanActivity extends MyBasicActivity {

	public MediaPlayer mp = new MediaPlayer();
	/**
	 * Set by the preview toggle and read by the adhan radio group listener to decide whether a new
	 * selection should play.
	 */
	boolean listenOn;
	Context ctx;
	Location location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adhan);
		ctx = getApplicationContext();

		MyApplication appState = ((MyApplication) getApplicationContext());
		location = appState.getCurrentLocation();

		// populating UI with previous set values

		final CheckBox fazrCheckBox = (CheckBox) findViewById(R.id.fazrCheckBox);
		final CheckBox dhuhrCheckBox = (CheckBox) findViewById(R.id.dhuhrCheckBox);
		final CheckBox asrCheckBox = (CheckBox) findViewById(R.id.asrCheckBox);
		final CheckBox maghribCheckBox = (CheckBox) findViewById(R.id.maghribCheckBox);
		final CheckBox ishaCheckBox = (CheckBox) findViewById(R.id.ishaCheckBox);

		// Missing keys default to true, so on first run every prayer is enabled.
		fazrCheckBox.setChecked(settings.getBoolean("fazr", true));
		dhuhrCheckBox.setChecked(settings.getBoolean("duhr", true));
		asrCheckBox.setChecked(settings.getBoolean("asr", true));
		maghribCheckBox.setChecked(settings.getBoolean("maghreb", true));
		ishaCheckBox.setChecked(settings.getBoolean("isha", true));

		// identifying the Azan selected
		final int selectedAzanId = savedRadioButtonId("azan_selected",
				R.id.adhan_oriental_1);
		Log.i("selectedAzanId", String.valueOf(selectedAzanId));

		// The id is either a saved id that resolves to a RadioButton or the default, so this
		// lookup does not return a non-radio view.
		final RadioButton selectedAzanRadioButton = (RadioButton) findViewById(selectedAzanId);
		selectedAzanRadioButton.setChecked(true);

		// identifying the juristic method

		final int selectedJuriMethodId = savedRadioButtonId("juri_method",
				R.id.shafii_method);
		Log.i("selectedJuriMethodId", String.valueOf(selectedJuriMethodId));
		final RadioButton selectedJuriMethodRadioButton = (RadioButton) findViewById(selectedJuriMethodId);
		selectedJuriMethodRadioButton.setChecked(true);

		int selectedLatMethodId = savedRadioButtonId("lat_method",
				R.id.angle_based);
		Log.i("selectedLatMethodId", String.valueOf(selectedLatMethodId));
		final RadioButton selectedLatMethodRadioButton = (RadioButton) findViewById(selectedLatMethodId);
		selectedLatMethodRadioButton.setChecked(true);

		int selectedCalcMethodId = savedRadioButtonId("calc_method", R.id.mwl);
		Log.i("selectedCalcMethodId", String.valueOf(selectedCalcMethodId));
		final RadioButton selectedCalcMethodRadioButton = (RadioButton) findViewById(selectedCalcMethodId);
		selectedCalcMethodRadioButton.setChecked(true);

		final ToggleButton toggle = (ToggleButton) findViewById(R.id.togglebutton);
		// Turning on plays whatever radioGroup1 has checked; turning off stops playback.
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {

					listenOn = true;
					// With nothing checked this id is -1, which hits the default case of
					// playAzanById and only stops playback.
					playAzanById(((RadioGroup) findViewById(R.id.radioGroup1))
							.getCheckedRadioButtonId());

				} else {
					// The toggle is disabled
					listenOn = false;
					MediaPlayerWrapper.stop();

				}
			}
		});

		// get a persistence editor for storing settings
		editor = settings.edit();

		SegmentedGroup radioGroup1 = (SegmentedGroup) findViewById(R.id.radioGroup1);
		radioGroup1
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup radioGroup,
							int checkedId) {

						// Stages both the label and the view id of the chosen sound; neither
						// reaches storage until persistChanges commits.
						RadioButton radioButton = (RadioButton) findViewById(checkedId);
						String radioButtonText = radioButton.getText()
								.toString();
						editor.putString("azan_selected_text",
								radioButtonText);
						Log.i("azan_selected_text", radioButtonText);

						editor.putInt("azan_selected", checkedId);
						Log.i("azan_selected", String.valueOf(checkedId));

						if (listenOn) {
							playAzanById(checkedId);
						}

					}
				});

		// This and the next two groups stage only the checked view id, so the stored value is a
		// resource id, which is why savedRadioButtonId checks that it still resolves.
		SegmentedGroup radioGroup2 = (SegmentedGroup) findViewById(R.id.radioGroup2);
		radioGroup2
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup radioGroup,
							int checkedId) {

						editor.putInt("juri_method", checkedId);
						Log.i("juri_method", String.valueOf(checkedId));

					}
				});

		SegmentedGroup radioGroup3 = (SegmentedGroup) findViewById(R.id.radioGroup3);
		radioGroup3
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup radioGroup,
							int checkedId) {
						editor.putInt("lat_method", checkedId);
						Log.i("lat_method", String.valueOf(checkedId));

					}
				});

		SegmentedGroup radioGroup4 = (SegmentedGroup) findViewById(R.id.radioGroup4);
		radioGroup4
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup radioGroup,
							int checkedId) {
						editor.putInt("calc_method", checkedId);
						Log.i("calc_method", String.valueOf(checkedId));

					}
				});

		// The keys written by these five listeners must match those read when restoring, including
		// "duhr" and "maghreb".
		fazrCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				editor.putBoolean("fazr", fazrCheckBox.isChecked());

			}
		});

		dhuhrCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				editor.putBoolean("duhr", dhuhrCheckBox.isChecked());

			}
		});

		asrCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				editor.putBoolean("asr", asrCheckBox.isChecked());

			}
		});

		maghribCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				editor.putBoolean("maghreb", maghribCheckBox.isChecked());

			}
		});
		ishaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				editor.putBoolean("isha", ishaCheckBox.isChecked());

			}
		});

	}

	// the radio button id saved under key, or defaultId when an older build
	// saved an id that names no radio button now
	private int savedRadioButtonId(String key, int defaultId) {
		int id = settings.getInt(key, defaultId);
		// findViewById gives null for an id not in this layout, and null fails instanceof, so a
		// stale id falls back to defaultId; so does an id of a view that is not a RadioButton.
		return (findViewById(id) instanceof RadioButton) ? id : defaultId;
	}

	/**
	 * Maps a sound button id to its raw resource for MediaPlayerWrapper; the silent option stops
	 * playback and vibrates, and any other id, including -1, only stops playback.
	 */
	protected void playAzanById(int selectedAzanId) {

		AssetFileDescriptor afd = null;

		switch (selectedAzanId) {

		case R.id.adhan_oriental_1:

			afd = getApplicationContext().getResources().openRawResourceFd(
					R.raw.azan1);
			MediaPlayerWrapper.play(afd, getApplicationContext());

			break;

		case R.id.adhan_oriental_2:
			afd = getApplicationContext().getResources().openRawResourceFd(
					R.raw.azan2);
			MediaPlayerWrapper.play(afd, getApplicationContext());

			break;
		case R.id.maghreb_1:
			afd = getApplicationContext().getResources().openRawResourceFd(
					R.raw.azan3);
			MediaPlayerWrapper.play(afd, getApplicationContext());

			break;

		case R.id.maghreb_2:
			afd = getApplicationContext().getResources().openRawResourceFd(
					R.raw.azan4);
			MediaPlayerWrapper.play(afd, getApplicationContext());

			break;

		case R.id.silent_alert:

			MediaPlayerWrapper.stop();
			Utilities.vibrate(getApplicationContext());

			break;
		default:

			MediaPlayerWrapper.stop();

		}

	}

	public void setLocation(View view) {
		// Request code 1 is the one onActivityResult matches to store the returned coordinates.
		startActivityForResult(new Intent(this, LocationActivity.class), 1);
	}

	protected void persistChanges() {
		// Commits before rescheduling, so anything reading stored settings while rescheduling sees
		// the new choices.
		editor.commit();

		// reschedule prayer time afresh
		AdhanUtil adhanUtil = new AdhanUtil(ctx);
		ArrayList<String[]> prayerTimesList = adhanUtil.getPrayerTimesList();
		adhanUtil.schedulePrayerTimes(prayerTimesList);

	}

	// save settings when pausing the activity
	@Override
	public void onPause() {
		super.onPause();
		// Also runs when LocationActivity opens from setLocation, so leaving the screen that way
		// commits and reschedules too.
		persistChanges();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)

	{
		super.onActivityResult(requestCode, resultCode, data);

		Log.d("Preference", "requestCode:" + requestCode + " resultCode:"
				+ resultCode);

		switch (requestCode)

		{
		case 1:
			// Only a RESULT_OK reply is stored, and a missing extra is stored as 0; this write
			// commits at once rather than waiting for onPause.
			if (resultCode == RESULT_OK) {
				// persisting location to shared preference
				settings.edit()
						.putFloat("currLat", data.getFloatExtra("currLat", 0))
						.putFloat("currLong", data.getFloatExtra("currLong", 0))
						.commit();

			}
			break;

		default:
			break;

		}

	}
}
