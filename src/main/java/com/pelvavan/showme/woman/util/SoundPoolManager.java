/*
 * Returns a new sound pool of at most five streams: game sonification audio attributes where the
 * builder API exists, and the music stream otherwise.
 */
package com.pelvavan.showme.woman.util;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

/**
 * Builds the sound pool for the game's short effects.
 */
public class SoundPoolManager {
	private static final int MAX_STREAMS = 5;

	@SuppressWarnings("deprecation")
	public SoundPool buildSoundPool() {
		// The builder and AudioAttributes need API 21; older releases fall back to the deprecated
		// constructor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AudioAttributes attributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();
			return new SoundPool.Builder().setMaxStreams(MAX_STREAMS).setAudioAttributes(attributes).build();
		}
		return new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
	}
}
