/*
 * Checks the per-row ringtone picker: its items, preview, Set, Cancel and preselection. Also
 * checks that a row which runs out rings until Mute or for about 30 seconds. Ringtones come from
 * Device.ringtones, and what is playing is read from Device.playing.
 */
package net.minemex.dominotimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A row's ringtone is chosen in the picker and rings when the row runs out. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	/**
	 * Opens row position's picker and sets the given item.
	 */
	private static void pick(DominoTimer activity, int position, int item) {
		Screen.tapImage(activity, position, R.id.imgbtn_media);
		Screen.pick(item);
	}

	@Test
	public void thePickerTestsSetsAndPreselectsARingtone() throws Exception {
		List<Uri> ringtones = Device.ringtones(60000, "Bell", "Chime");
		DominoTimer activity = Screen.start();
		Screen.add(activity, 1);

		Screen.tapImage(activity, 0, R.id.imgbtn_media);
		AlertDialog dialog = Screen.dialog();
		// The list holds silent first and then one item per ringtone, so "Chime" is item 2.
		assertEquals(3, dialog.getListView().getAdapter().getCount());
		assertEquals(activity.getString(R.string.silent), dialog.getListView().getAdapter().getItem(0));
		assertEquals("Chime", dialog.getListView().getAdapter().getItem(2));
		shadowOf(dialog).clickOnItem(2);
		// The neutral button previews the checked ringtone; back does not close the dialog; a
		// second neutral press stops the preview.
		Screen.press(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Arrays.asList(ringtones.get(1)), Device.playing());
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		Screen.press(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Collections.emptyList(), Device.playing());
		Screen.press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(ringtones.get(1).toString(), Screen.item(activity, 0).getRingtoneUri());

		Screen.tapImage(activity, 0, R.id.imgbtn_media);
		dialog = Screen.dialog();
		// Reopened, the picker checks the stored ringtone; picking silent and then Cancel keeps
		// it.
		assertEquals(2, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(0);
		Screen.press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(ringtones.get(1).toString(), Screen.item(activity, 0).getRingtoneUri());
	}

	@Test
	public void aRunOutRowRingsUntilMutedOrFor30Seconds() throws Exception {
		List<Uri> ringtones = Device.ringtones(60000, "Bell");
		DominoTimer activity = Screen.start();
		Screen.add(activity, 2);
		// Only row 0 gets Bell; row 1 has no pick, so only one ringtone plays when both run out.
		pick(activity, 0, 1);
		Screen.setTime(activity, 0, 0, 0, 2);
		Screen.setTime(activity, 1, 0, 0, 2);

		Screen.tapImage(activity, 0, R.id.imgbtn_playpause);
		Screen.tapImage(activity, 1, R.id.imgbtn_playpause);
		Screen.idleFor(2500);
		assertEquals(Arrays.asList(ringtones.get(0)), Device.playing());
		activity.findViewById(R.id.btn_mute).performClick();
		assertEquals(Collections.emptyList(), Device.playing());

		Screen.tapImage(activity, 0, R.id.imgbtn_stop);
		Screen.tapImage(activity, 0, R.id.imgbtn_playpause);
		Screen.idleFor(2500);
		assertEquals(Arrays.asList(ringtones.get(0)), Device.playing());
		// Row 0 runs out at 2 s. At 31.5 s, which is 29.5 s after that, it still rings; by 32.5 s,
		// 30.5 s after, it has stopped.
		Screen.idleFor(29000);
		assertEquals(Arrays.asList(ringtones.get(0)), Device.playing());
		Screen.idleFor(1000);
		assertEquals(Collections.emptyList(), Device.playing());
	}
}
