/*
 * Drives the main screen through Screen helpers to check its timers: the Add limits, chained start
 * of rows, the two kinds of repeat, Stop all, alarms that taps or Mute silence, and the muting of
 * the media players during a phone call. A row's state is read from the colour of its hour text.
 * Timing comes from idleFor, which advances the looper clock.
 */
package net.minemex.dominotimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The main screen's timers as they run, chain, repeat and ring. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Blue hour text means the row is running; red, in finished, means it has run out.
	 */
	private static boolean running(DominoTimer activity, int position) {
		return Screen.color(activity, position) == Screen.color(activity, "blue");
	}

	private static boolean finished(DominoTimer activity, int position) {
		return Screen.color(activity, position) == Screen.color(activity, "red");
	}

	/**
	 * A running timer blocks Add. awaitRows allows the worker thread up to one second to add a
	 * second row, so a count of one afterwards shows that no row was added.
	 */
	@Test
	public void addStopsAtTenRowsAndWhileATimerRuns() throws Exception {
		DominoTimer activity = Screen.start();
		Screen.add(activity, 1);
		Screen.setTime(activity, 0, 0, 1, 0);
		Screen.tapImage(activity, 0, R.id.imgbtn_playpause);
		activity.findViewById(R.id.btn_add).performClick();
		Screen.awaitRows(activity, 2);
		assertEquals(activity.getString(R.string.caution_timeradd), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Screen.rows(activity));

		Screen.tapImage(activity, 0, R.id.imgbtn_stop);
		Screen.add(activity, 9);
		activity.findViewById(R.id.btn_add).performClick();
		// Once stopped, rows can be added up to ten; an eleventh Add shows caution_addlimit
		// instead.
		Screen.awaitRows(activity, 11);
		assertEquals(activity.getString(R.string.caution_addlimit), ShadowToast.getTextOfLatestToast());
		assertEquals(10, Screen.rows(activity));
	}

	/**
	 * Rows last 2 s, 3 s and 4 s. Row 1 is picked onto another row by double tap and item 1, and
	 * row 2 by item 2, which gives row 2 a depth of 2.
	 */
	@Test
	public void aParentStartsItsSameChildrenWithItAndItsAfterChildrenWhenItRunsOut() throws Exception {
		DominoTimer activity = Screen.start();
		Screen.add(activity, 3);
		Screen.setTime(activity, 0, 0, 0, 2);
		Screen.setTime(activity, 1, 0, 0, 3);
		Screen.setTime(activity, 2, 0, 0, 4);
		Screen.doubleTap(activity, 1);
		Screen.pick(1);
		Screen.doubleTap(activity, 2);
		Screen.pick(2);
		assertEquals(2, Screen.item(activity, 2).getCurrentDepth());

		Screen.tapImage(activity, 0, R.id.imgbtn_playpause);
		// At 1 s only row 0 runs.
		Screen.idleFor(1000);
		assertTrue(running(activity, 0));
		assertFalse(running(activity, 1) || running(activity, 2));

		// At 2.5 s row 0 has run out at 00:00:00, and rows 1 and 2 have both started from its end
		// at 2 s.
		Screen.idleFor(1500);
		assertTrue(finished(activity, 0));
		assertEquals("00:00:00", Screen.time(activity, 0));
		assertTrue(running(activity, 1) && running(activity, 2));

		// At 5.5 s row 1 has run out, since 2 s + 3 s = 5 s, and row 2 is still running until 2 s
		// + 4 s = 6 s.
		Screen.idleFor(3000);
		assertTrue(finished(activity, 1));
		assertTrue(running(activity, 2));
	}

	/**
	 * Every row lasts 2 s. Row 0 takes repeat item 1, row 2 is linked under a row by double tap,
	 * and row 1 takes repeat item 2, because row 2's repeat dialog offers only two items.
	 */
	@Test
	public void repeatSelfRestartsTheTimerAndRepeatAllItsWholeChain() throws Exception {
		DominoTimer activity = Screen.start();
		Screen.add(activity, 3);
		for (int i = 0; i < 3; i++) {
			Screen.setTime(activity, i, 0, 0, 2);
		}
		Screen.tapImage(activity, 0, R.id.imgbtn_repeat);
		Screen.pick(1);
		Screen.doubleTap(activity, 2);
		Screen.pick(1);
		Screen.tapImage(activity, 2, R.id.imgbtn_repeat);
		assertEquals(2, Screen.dialog().getListView().getAdapter().getCount());
		Screen.press(Screen.dialog(), AlertDialog.BUTTON_NEGATIVE);
		Screen.tapImage(activity, 1, R.id.imgbtn_repeat);
		Screen.pick(2);

		Screen.tapImage(activity, 0, R.id.imgbtn_playpause);
		Screen.tapImage(activity, 1, R.id.imgbtn_playpause);
		// At 2.5 s row 0 has restarted itself, row 1 has run out, and row 2 has started from it.
		Screen.idleFor(2500);
		assertTrue(running(activity, 0));
		assertTrue(finished(activity, 1));
		assertTrue(running(activity, 2));

		// At 4.5 s row 2 ended at 4 s, row 1 is running again, and row 2 shows green. The wake
		// lock is still held because timers are running.
		Screen.idleFor(2000);
		assertTrue(running(activity, 1));
		assertEquals(Screen.color(activity, "green"), Screen.color(activity, 2));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void stopAllResetsEveryRowAndMuteAndTapsSilenceTheAlarms() throws Exception {
		// Two ringtones play for 60 s each, and vibration is switched on before the screen starts.
		List<Uri> ringtones = Device.ringtones(60000, "Bell", "Chime");
		RuntimeEnvironment.getApplication().getSharedPreferences("menuitem", Context.MODE_PRIVATE)
				.edit().putBoolean("vibrate", true).commit();
		DominoTimer activity = Screen.start();
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		Screen.add(activity, 2);
		for (int i = 0; i < 2; i++) {
			Screen.tapImage(activity, i, R.id.imgbtn_media);
			// Row i takes picker item i + 1, because item 0 is silent, and runs 2 + i seconds.
			Screen.pick(i + 1);
			Screen.setTime(activity, i, 0, 0, 2 + i);
			Screen.tapImage(activity, i, R.id.imgbtn_playpause);
		}
		Screen.idleFor(1000);
		activity.findViewById(R.id.btn_stopall).performClick();
		Screen.idle();
		// After Stop all at 1 s, each row shows its set time again, none is running, and the wake
		// lock is released.
		assertEquals(Arrays.asList("00:00:02", "00:00:03"), Arrays.asList(Screen.time(activity, 0), Screen.time(activity, 1)));
		assertFalse(running(activity, 0) || running(activity, 1));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		Screen.tapImage(activity, 0, R.id.imgbtn_playpause);
		Screen.tapImage(activity, 1, R.id.imgbtn_playpause);
		// By 3.5 s both rows have run out, at 2 s and at 3 s, so both ringtones play and the
		// device vibrates.
		Screen.idleFor(3500);
		assertEquals(ringtones, Device.playing());
		assertTrue(shadowOf(vibrator).isVibrating());
		// A single tap silences only row 0 and ends the vibration, while row 1 keeps ringing.
		Screen.singleTap(activity, 0);
		assertEquals(Arrays.asList(ringtones.get(1)), Device.playing());
		assertFalse(shadowOf(vibrator).isVibrating());

		Screen.tapImage(activity, 0, R.id.imgbtn_stop);
		Screen.tapImage(activity, 0, R.id.imgbtn_playpause);
		// Row 0 is run again for 2 s; at 2.5 s both ring, and Mute then silences all of them.
		Screen.idleFor(2500);
		assertEquals(ringtones, Device.playing());
		activity.findViewById(R.id.btn_mute).performClick();
		assertEquals(Collections.emptyList(), Device.playing());
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void aPhoneCallMutesTheTimersUntilItEnds() throws Exception {
		// No ringtones are set up, yet the two rows still give two media players, as the two-item
		// volume lists show.
		Device.ringtones(60000);
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		// Expected restored volume: stream volume 6 divided by the stream maximum.
		float volume = 6f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		DominoTimer activity = Screen.start();
		Screen.add(activity, 2);
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

		// Ringing and off-hook calls set every player to 0; idle restores the music volume.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(Arrays.asList(0f, 0f), Device.volumes());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(Arrays.asList(volume, volume), Device.volumes());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(Arrays.asList(0f, 0f), Device.volumes());
	}
}
