package com.media.player;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.f.core.Engine;
import com.f.core.JsonListener;
import com.f.a.storage.FileCache;

import java.io.FileInputStream;

import org.json.JSONObject;

public class AudioPlayer {
	private JsonListener listener;
	private MediaPlayer mediaPlayer;
	private boolean looping = false;
	private boolean completed = false;
	private boolean paused = false;
	private float volume = 1f;
	private String source = "";
	private FileInputStream stream = null;

	/**
	 * Close stream.
	 */
	private void closeStream() {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
			}
			stream = null;
		}
	}

	/**
	 * Create media player and setup listeners.
	 */
	private void setupListeners() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				mp.setVolume(volume, volume);
				mp.setLooping(looping);
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				completed = true;
				closeStream();
			}
		});
	}

	/**
	 * Clamp volume.
	 * 
	 * @param newVolume Value to be clamped: new volume to be set
	 */
	private void clampVolume(float newVolume) {
		volume = newVolume;
		if (volume > 1f || volume < 0f) {
			// Out-of-range values snap to the nearest bound: 1.5 becomes 1 and -0.2 becomes 0.
			volume = (volume > 1f) ? 1f : 0f;
		}
	}

	/**
	 * Open source from cache and prepare playback, if it is still the current source.
	 * 
	 * @param path Path to source file
	 */
	private void load(final String path) {
		// Ignore a load whose path is no longer the current source, so a late cache callback from
		// an earlier play() or one after stop() cannot start a different sound.
		if (!path.equals(source)) {
			return;
		}

		// Close the previous stream first; the player reads from this stream's descriptor, so it
		// stays open until completion or stop().
		closeStream();
		stream = FileCache.getInstance().openTempStream(path);
		if (stream != null) {
			try {
				// Reset returns the reused player to the idle state, which setDataSource requires.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(stream.getFD());
				mediaPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Detach the attached listener, if any, and notify it.
	 */
	public void finish() {
		if (listener == null) {
			return;
		}

		// reset listener
		JsonListener detached = listener;
		// Detach before notifying, so a listener attached inside the callback is kept and a second
		// finish() does nothing.
		setListener(null);
		detached.onJsonReady(null);
	}

	/**
	 * Completion completed flag.
	 * 
	 * @return Audio source playing completed
	 */
	public boolean isCompleted() {
		return completed;
	}

	/**
	 * Pause audio source playing.
	 */
	public void pause() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			paused = true;
		}
	}

	/**
	 * Play audio source.
	 * 
	 * @param newSource Path to audio source
	 * @param newVolume Target volume
	 * @param newLooping Looping flag
	 */
	public void play(final String newSource, float newVolume, boolean newLooping) {
		// An empty source is ignored and leaves the current playback and settings unchanged.
		if (newSource.length() <= 0) {
			return;
		}

		// set context
		clampVolume(newVolume);
		completed = false;
		looping = newLooping;
		source = newSource;

		// if cached, load it
		if (FileCache.getInstance().isCached(source)) {
			load(source);
		} else {
			Engine.queuePreload(new String[] { source }, new JsonListener() {
				public void onJsonReady(JSONObject json) {
					// Loads the path captured at this call; load() drops it if play() or stop()
					// changed the source meanwhile.
					load(newSource);
				}
			}, 1);
		}
	}

	/**
	 * Resume audio source playing.
	 */
	public void resume() {
		if (paused) {
			mediaPlayer.start();
			paused = false;
		}
	}

	/**
	 * Set audio player listener. <br>
	 * <br>
	 * Only the last attached one is kept.
	 * 
	 * @param newListener Audio player listener to be attached.
	 */
	public void setListener(JsonListener newListener) {
		listener = newListener;
	}

	/**
	 * Set volume.
	 * 
	 * @param newVolume Target volume
	 */
	public void setVolume(float newVolume) {
		clampVolume(newVolume);
		mediaPlayer.setVolume(volume, volume);
	}

	/**
	 * Stop audio source playing.
	 */
	public void stop() {
		// Clearing the source makes any pending cache callback's load() return without playing.
		source = "";
		mediaPlayer.stop();
		closeStream();
		completed = false;
		paused = false;
	}

	/**
	 * Constructor of audio player.
	 */
	public AudioPlayer() {
		setupListeners();
	}
}
