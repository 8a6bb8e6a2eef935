package net.minemex.dominotimer;

import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import device.RingtoneStore;

/** Gives the device stand-ins what DominoTimer's ringtones need. */
final class Device {
	/**
	 * These are static and shared across tests. ringtones() clears them, so each test sees only
	 * its own players.
	 */
	private static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private static final Map<DataSource, Uri> ringtones = new HashMap<DataSource, Uri>();

	private Device() {
	}

	/** The ringtones every media player of the app, the timers' and the picker's, is playing now. */
	static List<Uri> playing() {
		List<Uri> uris = new ArrayList<Uri>();
		for (MediaPlayer player : players) {
			ShadowMediaPlayer shadow = Shadow.extract(player);
			if (shadow.getState() == ShadowMediaPlayer.State.STARTED) {
				// A started player whose source was not registered here shows up as null.
				uris.add(ringtones.get(shadow.getDataSource()));
			}
		}
		return uris;
	}

	/** The left volume of every media player of the app. */
	static List<Float> volumes() {
		List<Float> volumes = new ArrayList<Float>();
		for (MediaPlayer player : players) {
			volumes.add(((ShadowMediaPlayer) Shadow.extract(player)).getLeftVolume());
		}
		return volumes;
	}

	/**
	 * Registers the media store stand-in holding these ringtones, tells Robolectric's media player
	 * that each one plays for the given time, and turns the ring volume up.
	 */
	static List<Uri> ringtones(int playMillis, String... titles) {
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(RingtoneStore.class, "media");
		players.clear();
		ringtones.clear();
		// Only players created after this call are recorded, so call ringtones() before the screen
		// starts.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		List<Uri> uris = new ArrayList<Uri>();
		for (String title : titles) {
			ContentValues values = new ContentValues();
			values.put("title", title);
			values.put("is_ringtone", 1);
			Uri uri = context.getContentResolver().insert(Uri.parse("content://media/internal/audio/media"), values);
			DataSource source = DataSource.toDataSource(context, uri);
			// The second argument is the preparation delay: the player is prepared at once.
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(playMillis, 0));
			ringtones.put(source, uri);
			uris.add(uri);
		}
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
		return uris;
	}
}
