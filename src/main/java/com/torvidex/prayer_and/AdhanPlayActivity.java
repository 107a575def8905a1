package com.torvidex.prayer_and;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

/**
 * Opened by AdhanAlarmReceiver when a prayer alarm fires. It plays the chosen adhan and shows an
 * alert.
 */
public class AdhanPlayActivity extends MyBasicActivity 
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
	
		// checking the message in the intent to see if this was a wake up call
		Intent intent = getIntent();
		if(intent.getBooleanExtra("wakeup", false))
		{
			String prayerName = intent.getStringExtra("prayerName");
			String prayerTime = intent.getStringExtra("prayerTime");

			// Reads the key and default that AdhanActivity writes, so both screens agree on the
			// adhan when nothing is saved.
			int azanSelected = settings.getInt("azan_selected", R.id.adhan_oriental_1);
			
			switch(azanSelected)
			{
			// Falls through into the first case, so an unknown id plays azan1.
			default: // an id saved by an older build
			case R.id.adhan_oriental_1:
				MediaPlayerWrapper.play(getApplicationContext().getResources().openRawResourceFd(
						R.raw.azan1), this);
				showAzanAlert(prayerName, prayerTime);
				break;
			case R.id.adhan_oriental_2:
				MediaPlayerWrapper.play(getApplicationContext().getResources().openRawResourceFd(
						R.raw.azan2), this);
				showAzanAlert(prayerName, prayerTime);
				break;
			case R.id.maghreb_1:	
				MediaPlayerWrapper.play(getApplicationContext().getResources().openRawResourceFd(
						R.raw.azan3), this);
				showAzanAlert(prayerName, prayerTime);
				break;
			case R.id.maghreb_2:
				MediaPlayerWrapper.play(getApplicationContext().getResources().openRawResourceFd(
						R.raw.azan4), this);
				showAzanAlert(prayerName, prayerTime);
				break;
			// The silent choice shows the alert and vibrates without starting playback.
			case R.id.silent_alert:
				showAzanAlert(prayerName, prayerTime);
				Utilities.vibrate(getApplicationContext());
				break;
			}
			
			
		}	
	}


	@Override
	protected void onNewIntent(Intent intent) {
		
		if(intent.getBooleanExtra("wakeup", false))
		{
			
			
		}
	}

	/**
	 * "Azan app" opens MainActivity without stopping playback. Only "Cancel" stops it before
	 * closing.
	 */
	public void showAzanAlert(String prayerName, String prayerTime)
	{
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		 
		// Setting Dialog Title
		alertDialog.setTitle("iAzan Alert");
	 
		// Setting Dialog Message
		alertDialog.setMessage("Time for " + prayerName + " prayers on " + prayerTime);
	 
	
	 
		// Setting positive button: open the app
		alertDialog.setPositiveButton("Azan app", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog,int which) {
		          
		            Intent i = new Intent(AdhanPlayActivity.this, MainActivity.class);
					startActivity(i);
					 finish();
		            }
		        });
	 
		// Setting negative button: stop playback and close
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		           MediaPlayerWrapper.stop();
		            finish();
		            }
		        });
	 
		// Showing Alert Message
		alertDialog.show();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.adhan_wakeup, menu);
		return true;
	}

}
