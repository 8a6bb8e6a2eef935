/*
 * Checks the main screen after launch: Menu and Stop all are shown along with an empty timer list.
 * A newly added row reads 00:00:00 in gray.
 */
package net.minemex.dominotimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DominoTimerTest {

	@Test
	public void startShowsControlBarAndListAndAddPutsAGrayRow() throws Exception {
		DominoTimer activity = Screen.start();
		assertEquals("Menu", ((Button) activity.findViewById(R.id.btn_menu)).getText().toString());
		assertTrue(activity.findViewById(R.id.btn_stopall).isShown());
		assertTrue(Screen.list(activity).isShown());
		assertEquals(0, Screen.rows(activity));

		Screen.add(activity, 1);
		assertEquals(1, Screen.rows(activity));
		assertEquals("00:00:00", Screen.time(activity, 0));
		assertEquals(Screen.color(activity, "gray"), Screen.color(activity, 0));
	}
}
