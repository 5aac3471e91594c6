/*
 * Loads fixed audio assets at construction into public static fields: looping background music
 * played through a MediaPlayer, and short effects loaded into a SoundPool of up to 20 streams.
 * These statics are null until a SoundManager is constructed and are replaced by each new one. A
 * missing or unreadable asset makes the constructor throw a RuntimeException.
 */
package com.cyritro.pot.smart.game.findpearl;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.IOException;

public class SoundManager {
	public static Music bgm;
	public static Sound correctSound;
	public static Sound readySound;
	public static Sound wrongSound;
	public static Sound endingSound;

	private AssetManager assets;
	private SoundPool	soundPool;

	public SoundManager(Activity activity) {
		// Makes the hardware volume keys adjust the music stream, which the SoundPool here is
		// created on.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		assets = activity.getAssets();
		soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);

		loadAll();
	}

	private void loadAll() {
		bgm = loadMusic("bgm.mp3");
		bgm.setLooping(true);
		correctSound = loadSound("correct.mp3");
		readySound = loadSound("ready.mp3");
		wrongSound = loadSound("wrong.mp3");
		endingSound = loadSound("ending.mp3");
	}

	public Music loadMusic(String filename) {
		try {
			AssetFileDescriptor assetDescriptor = assets.openFd(filename);
			return new Music(assetDescriptor);
		}
		catch (IOException e) {
			throw new RuntimeException("Couldn't load music '" + filename + "'");
		}
	}

	public Sound loadSound(String filename) {
		try {
			AssetFileDescriptor assetDescriptor = assets.openFd(filename);
			int soundId = soundPool.load(assetDescriptor, 0);
			return new Sound(soundPool, soundId);
		}
		catch (IOException e) {
			throw new RuntimeException("Couldn't load sound '" + filename + "'");
		}
	}

	public class Music implements MediaPlayer.OnCompletionListener {
		MediaPlayer mediaPlayer;
		boolean isPrepared = false;

		public Music(AssetFileDescriptor assetDescriptor) {
			mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(assetDescriptor.getFileDescriptor(), assetDescriptor.getStartOffset(), assetDescriptor.getLength());
				// Prepared synchronously, so construction blocks until the file is ready to play.
				mediaPlayer.prepare();
				isPrepared = true;
				mediaPlayer.setOnCompletionListener(this);
			}
			catch (Exception e) {
				throw new RuntimeException("Couldn't load music");
			}

		}

		public void setLooping(boolean looping) {
			mediaPlayer.setLooping(looping);
		}

		public boolean isPlaying() {
			return this.mediaPlayer.isPlaying();
		}

		public void pause() {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		}

		/**
		 * Prepares again first when playback has completed, because onCompletion marks the player
		 * unprepared. Failures are printed and swallowed, leaving the music silent.
		 */
		public void resume() {
			if (mediaPlayer.isPlaying()) 	return;

			try {
				synchronized (this) {
					if(!isPrepared) {
						mediaPlayer.prepare();
					}

					mediaPlayer.start();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			synchronized (this) {
				isPrepared = false;
			}
		}
	}

	public class Sound {
		int streamId;
		SoundPool soundPool;

		public Sound(SoundPool soundPool, int soundId) {
			this.streamId = soundId;
			this.soundPool = soundPool;
		}

		public void play(float volume) {
			// Plays once (loop 0) at normal rate 1 and priority 0, with the same volume on both
			// channels; SoundPool expects volumes from 0 to 1.
			soundPool.play(streamId, volume, volume, 0, 0, 1);
		}
	}
}
