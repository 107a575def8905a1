/*
 * Base activity that loads the default shared settings in onCreate, so subclasses can use settings
 * only after calling super.onCreate.
 */
package com.torvidex.prayer_and;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class MyBasicActivity extends Activity {

	// the settings store shared by the whole app
	protected SharedPreferences settings;
	protected SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
	}
}
