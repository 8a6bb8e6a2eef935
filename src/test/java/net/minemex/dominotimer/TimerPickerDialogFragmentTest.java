/*
 * Runs one timer row of the activity through the Screen helper and checks three things: the time
 * the row shows, its color compared with the colors Screen looks up by name, and whether the
 * latest wake lock is held. The first test takes a 65-second timer through play, pause, resume,
 * stop and running out. The second test zeroes a time that was already set and checks that play
 * then does nothing.
 */
package net.minemex.dominotimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** Set a time, play, pause, resume, stop and run out. */
@RunWith(RobolectricTestRunner.class)
public class TimerPickerDialogFragmentTest {

	@Test
	public void aSetTimeCountsDownPausesResumesStopsAndRunsOut() throws Exception {
		DominoTimer activity = Screen.start();
		Screen.add(activity, 1);
		Screen.setTime(activity, 0, 0, 1, 5);
		assertEquals("00:01:05", Screen.time(activity, 0));
		assertEquals(Screen.color(activity, "green"), Screen.color(activity, 0));

		Screen.tapImage(activity, 0, R.id.imgbtn_playpause);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// 65 s minus 10.5 s leaves 54.5 s, which shows as 00:00:54, so the part-second is dropped
		// from the display.
		Screen.idleFor(10500);
		assertEquals("00:00:54", Screen.time(activity, 0));
		assertEquals(Screen.color(activity, "blue"), Screen.color(activity, 0));

		Screen.tapImage(activity, 0, R.id.imgbtn_playpause);
		// While paused, 5 s of idle time leaves the display at 54 and releases the wake lock;
		// after resuming, 5 s takes 54.5 to 49.5, which shows as 49.
		Screen.idleFor(5000);
		assertEquals("00:00:54", Screen.time(activity, 0));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		Screen.tapImage(activity, 0, R.id.imgbtn_playpause);
		Screen.idleFor(5000);
		assertEquals("00:00:49", Screen.time(activity, 0));

		// Stop puts the row back to its set time and to green, not to where it was paused.
		Screen.tapImage(activity, 0, R.id.imgbtn_stop);
		assertEquals("00:01:05", Screen.time(activity, 0));
		assertEquals(Screen.color(activity, "green"), Screen.color(activity, 0));

		Screen.tapImage(activity, 0, R.id.imgbtn_playpause);
		// At 64.5 s only 0.5 s is left, so the row shows zero but is still blue; one more second
		// turns it red and releases the wake lock.
		Screen.idleFor(64500);
		assertEquals("00:00:00", Screen.time(activity, 0));
		assertEquals(Screen.color(activity, "blue"), Screen.color(activity, 0));
		Screen.idleFor(1000);
		assertEquals(Screen.color(activity, "red"), Screen.color(activity, 0));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void aZeroTimeCannotBePlayed() throws Exception {
		DominoTimer activity = Screen.start();
		Screen.add(activity, 1);
		Screen.setTime(activity, 0, 0, 0, 3);
		Screen.setTime(activity, 0, 0, 0, 0);

		Screen.tapImage(activity, 0, R.id.imgbtn_playpause);
		Screen.idleFor(1000);

		assertEquals("00:00:00", Screen.time(activity, 0));
		assertEquals(Screen.color(activity, "gray"), Screen.color(activity, 0));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
