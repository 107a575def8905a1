/*
 * Vibrates the device once for 2000 milliseconds through the vibrator system service.
 */
package com.torvidex.prayer_and;

import android.content.Context;
import android.os.Vibrator;

public class Utilities {

	public static void vibrate(Context context) {
		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(2000);
	}
}
