/*
 * Keeps at most one MediaPlayer for the whole process in a static field. Each play stops and
 * releases the current sound first, and stop can be called from anywhere.
 */
package com.torvidex.prayer_and;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class MediaPlayerWrapper {

	static MediaPlayer mp;

	// plays the sound, replacing the one already playing
	public static void play(AssetFileDescriptor afd, Context context) {
		stop();
		mp = new MediaPlayer();
		try {
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			afd.close();
			mp.prepare();
			mp.start();
		} catch (IOException e) {
			Log.e("MediaPlayerWrapper", "cannot play", e);
			// A failed player is released and cleared, so a later stop skips it.
			mp.release();
			mp = null;
		}
	}

	public static void stop() {
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
	}
}
