/*
 * Checks that starting DominoTimer starts DominoTimerService, and that Close and the back key both
 * open the same confirmation dialog. Cancel leaves the activity and the service running, while the
 * positive button finishes the activity and stops the service.
 */
package net.minemex.dominotimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service runs while DominoTimer is open, and Close asks before it ends both. */
@RunWith(RobolectricTestRunner.class)
public class DominoTimerServiceTest {

	@Test
	public void closeAsksFirstThenEndsTheAppAndItsService() throws Exception {
		DominoTimer activity = Screen.start();
		// setup() runs the activity up to resume, and that start is where the service's start
		// request is recorded.
		assertEquals(DominoTimerService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());

		activity.findViewById(R.id.btn_close).performClick();
		AlertDialog dialog = Screen.dialog();
		assertEquals(activity.getString(R.string.confirm_close), shadowOf(dialog).getTitle().toString());
		Screen.press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		// No stop was recorded, so the service is still running after Cancel.
		assertNull(shadowOf(activity).getNextStoppedService());

		// A full back press, down then up, brings up the confirmation dialog again.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		dialog = Screen.dialog();
		assertTrue(dialog.isShowing());
		Screen.press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(DominoTimerService.class.getName(),
				shadowOf(activity).getNextStoppedService().getComponent().getClassName());
	}
}
