/*
 * On any broadcast it lifts the keyguard if shown and wakes the screen under a wake lock. It then
 * shows a toast and rebuilds the prayer schedule through AdhanUtil before releasing the lock.
 */
package com.torvidex.prayer_and;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.Toast;

import java.util.ArrayList;

public class AdhanSchedulerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

	KeyguardManager kgm = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		boolean isKeyguardUp = kgm.inKeyguardRestrictedInputMode();
		KeyguardManager.KeyguardLock kgl = kgm.newKeyguardLock("Azan App");
		if(isKeyguardUp)
		kgl.disableKeyguard();
		
		 PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	    	PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "DoNotDimScreen");
	    	
	    	wl.acquire();
	    	
		
		String str = "Hellooo, AdhanSchedulerReceiver worked ----";
	    Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
		
		AdhanUtil adhanUtil = new AdhanUtil(context);
		
		MyApplication appState = ((MyApplication)context.getApplicationContext());
		appState.getCurrentLocation();
		
		ArrayList<String[]> prayerTimesList = adhanUtil.getPrayerTimesList();
		adhanUtil.schedulePrayerTimes(prayerTimesList);
	
		// Released only after scheduling finishes, so the device stays awake throughout the
		// rescheduling.
		wl.release();
	}
}
