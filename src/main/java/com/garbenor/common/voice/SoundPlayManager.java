package com.garbenor.common.voice;

import android.media.MediaPlayer;

import com.garbenor.core.XApplication;

/**
 * Plays short sounds of the app's raw resources.
 */
public class SoundPlayManager {

	/**
	 * Plays the sound once; the player is released when it is done.
	 */
	public static void playSound(int rawResId) {
		try {
			MediaPlayer player = MediaPlayer.create(XApplication.getApplication(), rawResId);
			if (player == null) {
				return;
			}
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
