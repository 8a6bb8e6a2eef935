package net.minemex.dominotimer;

import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import device.RingtoneStore;

/** Gives the device stand-ins what DominoTimer's ringtone jobs need. */
final class Device {
	private Device() {
	}

	/**
	 * Registers the media store stand-in holding these ringtones, tells Robolectric's media player
	 * that each one plays for the given time, and turns the ring volume up.
	 */
	static List<Uri> ringtones(int playMillis, String... titles) {
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(RingtoneStore.class, "media");
		List<Uri> uris = new ArrayList<Uri>();
		for (String title : titles) {
			ContentValues values = new ContentValues();
			values.put("title", title);
			values.put("is_ringtone", 1);
			Uri uri = context.getContentResolver().insert(Uri.parse("content://media/internal/audio/media"), values);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri),
					new ShadowMediaPlayer.MediaInfo(playMillis, 0));
			uris.add(uri);
		}
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
		return uris;
	}
}
