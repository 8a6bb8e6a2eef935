/*
 * Checks how the activity handles gestures on timer rows: tapping the repeat image, dragging a row
 * by its anchor, and double-tapping to chain a row to the one above. It also checks that these
 * gestures are refused while a timer runs. Each test starts its own activity and adds rows, then
 * checks the result on the row items (timer ID, parent ID, depth, repeat state) and on the
 * drawables, dialogs and toasts shown.
 */
package net.minemex.dominotimer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The timer list's clicks, drags and taps as DominoTimer takes them. */
@RunWith(RobolectricTestRunner.class)
public class TouchListViewTest {

	/**
	 * Returns the resource ID that Robolectric recorded for the drawable of the given image in the
	 * given row, so it can be compared with an R.drawable constant.
	 */
	private static int icon(DominoTimer activity, int position, int imageId) {
		ImageView image = (ImageView) Screen.row(activity, position).findViewById(imageId);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void repeatImageOpensTheRepeatDialogOfItsRow() throws Exception {
		DominoTimer activity = Screen.start();
		Screen.add(activity, 2);

		Screen.tapImage(activity, 1, R.id.imgbtn_repeat);
		AlertDialog dialog = Screen.dialog();
		// The repeat dialog offers three choices. Choice 2 changes only the tapped row (row 1) and
		// swaps its icon to repeat-all, while row 0 stays at state 0.
		assertEquals(3, dialog.getListView().getAdapter().getCount());
		Screen.pick(2);

		assertEquals(2, Screen.item(activity, 1).getRepeatState());
		assertEquals(0, Screen.item(activity, 0).getRepeatState());
		assertEquals(R.drawable.icon_repeat_all, icon(activity, 1, R.id.imgbtn_repeat));
	}

	@Test
	public void draggingARowByItsAnchorOntoAnotherMovesIt() throws Exception {
		DominoTimer activity = Screen.start();
		Screen.add(activity, 3);

		// Rows added in order carry IDs 0, 1, 2. Dropping row 0 on row 2 takes it out and puts it
		// in last, giving 1, 2, 0.
		Screen.drag(activity, 0, 2);

		assertEquals(1, Screen.item(activity, 0).getTimerID());
		assertEquals(2, Screen.item(activity, 1).getTimerID());
		assertEquals(0, Screen.item(activity, 2).getTimerID());
	}

	@Test
	public void liftingARowOnItsOwnPlaceAsksToDeleteItAndUndoesItsLinks() throws Exception {
		DominoTimer activity = Screen.start();
		Screen.add(activity, 3);
		// Row 2 is chained before the drag, so deleting row 1 has a link to undo.
		Screen.doubleTap(activity, 2);
		Screen.pick(1);

		// A drop onto the row's own place opens a delete dialog instead of moving the row.
		Screen.drag(activity, 1, 1);
		AlertDialog dialog = Screen.dialog();
		assertEquals(activity.getString(R.string.dialog_title_delete), shadowOf(dialog).getTitle().toString());
		Screen.press(dialog, AlertDialog.BUTTON_POSITIVE);

		// After the delete, row 2 moves up to position 1 with parent -1 and depth 0.
		assertEquals(2, Screen.rows(activity));
		assertEquals(2, Screen.item(activity, 1).getTimerID());
		assertEquals(-1, Screen.item(activity, 1).getParentID());
		assertEquals(0, Screen.item(activity, 1).getCurrentDepth());
	}

	@Test
	public void doubleTapChainsARowToTheRowAbove() throws Exception {
		DominoTimer activity = Screen.start();
		Screen.add(activity, 2);

		// Row 0 has no row above it, so the double-tap only shows a caution toast.
		Screen.doubleTap(activity, 0);
		assertEquals(activity.getString(R.string.caution_firsttrigger), ShadowToast.getTextOfLatestToast());

		Screen.doubleTap(activity, 1);
		AlertDialog dialog = Screen.dialog();
		assertEquals(activity.getString(R.string.dialog_title_trigger), shadowOf(dialog).getTitle().toString());
		Screen.pick(1);

		// Once chained, row 1 has parent 0 and depth 1, shows the child icon, and at that depth
		// its anchor has a left padding of 20.
		assertEquals(0, Screen.item(activity, 1).getParentID());
		assertEquals(1, Screen.item(activity, 1).getCurrentDepth());
		assertEquals(R.drawable.icon_child, icon(activity, 1, R.id.imgbtn_anchor));
		assertEquals(20, Screen.row(activity, 1).findViewById(R.id.imgbtn_anchor).getPaddingLeft());
	}

	@Test
	public void noRowMovesOrChainsWhileATimerRuns() throws Exception {
		DominoTimer activity = Screen.start();
		Screen.add(activity, 2);
		Screen.setTime(activity, 0, 0, 1, 0);
		// While row 0 plays, the drag and the double-tap each show a caution toast and change
		// neither the order nor the parent.
		Screen.tapImage(activity, 0, R.id.imgbtn_playpause);

		Screen.drag(activity, 0, 1);

		assertEquals(activity.getString(R.string.caution_move), ShadowToast.getTextOfLatestToast());
		assertEquals(0, Screen.item(activity, 0).getTimerID());
		Screen.doubleTap(activity, 1);
		assertEquals(activity.getString(R.string.caution_trigger), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, Screen.item(activity, 1).getParentID());
	}
}
