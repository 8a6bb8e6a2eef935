/*
 * Edits the time of the row that DominoTimer reports as selected. Three number pickers start from
 * the row's stored hour, minute and second. Set writes back the total in milliseconds, the three
 * parts, their two-digit texts and a state, then calls noticeDialogClose on the activity. Cancel
 * only closes the dialog. Every show goes through one fixed tag, and a copy already showing under
 * that tag is dismissed first, so at most one picker is open at a time.
 */
package net.minemex.dominotimer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

/**
 * Sets hours, minutes and seconds of the selected timer. A time above zero makes the timer ready
 * to play; zero puts it back to its initial state.
 */
public class TimerPickerDialogFragment extends DialogFragment {

	/**
	 * The state chosen on Set is passed unchanged to setStateFlag, setBtnState and
	 * modifyTimeTextColor, so these three calls always agree.
	 */
	private static final int STATE_INIT = 0;
	private static final int STATE_SETTIME = 1;
	private static final String TAG_TIMER = "timerpicker";

	/**
	 * Kept in a field so the button listeners can dismiss it, and set to null once they have.
	 */
	private AlertDialog alertDialog;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host activity must be a DominoTimer with a selected item; the item's getters are
		// read on the next lines without a null check.
		final TimerBody selecteditem = ((DominoTimer) getActivity()).getSelectedItem();

		View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_settime, null);
		final NumberPicker npHour = (NumberPicker) layout.findViewById(R.id.np_hour);
		final NumberPicker npMinute = (NumberPicker) layout.findViewById(R.id.np_minite);
		final NumberPicker npSecond = (NumberPicker) layout.findViewById(R.id.np_second);
		npHour.setMinValue(0);
		// Hours run from 0 to 99, so the longest time is 99:59:59, which is 359999 seconds.
		npHour.setMaxValue(99);
		npHour.setValue(selecteditem.getDialogSetHour());
		npMinute.setMinValue(0);
		npMinute.setMaxValue(59);
		npMinute.setValue(selecteditem.getDialogSetMinute());
		npSecond.setMinValue(0);
		npSecond.setMaxValue(59);
		npSecond.setValue(selecteditem.getDialogSetSecond());

		// As in MediaSelectDialogFragment, the buttons get their listeners after show(), and each
		// closes the dialog itself.
		alertDialog = new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.dialog_title_timerset))
		.setView(layout)
		.setPositiveButton(getString(R.string.btn_text_set), null)
		.setNegativeButton(getString(R.string.btn_text_cancel), null)
		.create();

		// Both calls are needed. The first stops a touch outside from closing the dialog, and the
		// fragment's setCancelable(false) stops the back key. Only Set and Cancel close it.
		alertDialog.setCanceledOnTouchOutside(false);
		setCancelable(false);
		// show() must come before getButton, because the dialog's buttons do not exist until it is
		// shown, and getButton would return null.
		alertDialog.show();

		Button btnSet = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		btnSet.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				int hour = npHour.getValue();
				int minute = npMinute.getValue();
				int second = npSecond.getValue();
				// The long literals make the sum long. For example, 1 h 2 min 3 s gives (3600 +
				// 120 + 3) * 1000 = 3723000 ms.
				long settime = ((hour * 3600L) + (minute * 60L) + second) * 1000;

				// Same steps as DominoTimer.loadTimerList gives a loaded timer its time.
				selecteditem.setDialogSetTime(settime);
				selecteditem.setDialogSetHour(hour);
				selecteditem.setDialogSetMinute(minute);
				selecteditem.setDialogSetSecond(second);
				// %1$02d pads to two digits: 5 becomes "05" and 42 stays "42".
				selecteditem.setTextHour(String.format("%1$02d", hour));
				selecteditem.setTextMinute(String.format("%1$02d", minute));
				selecteditem.setTextSecond(String.format("%1$02d", second));
				// A total of zero, as in 00:00:00, puts the row back into STATE_INIT; any larger
				// total makes it STATE_SETTIME.
				int state = (settime > 0) ? STATE_SETTIME : STATE_INIT;
				selecteditem.setStateFlag(state);
				selecteditem.setBtnState(state);
				selecteditem.modifyTimeTextColor(state);
				((DominoTimer) getActivity()).noticeDialogClose();

				alertDialog.dismiss();
				alertDialog = null;
			}
		});

		Button btnCancel = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		btnCancel.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				alertDialog = null;
			}
		});

		return alertDialog;
	}

	/**
	 * The tag argument is ignored, so every show uses TAG_TIMER. Marking the method final keeps
	 * subclasses from getting around that.
	 */
	@Deprecated
	@Override
	public final void show(FragmentManager manager, String tag) {
		show(manager);
	}

	public void show(FragmentManager manager) {
		// Dismiss a copy that is already open under the same tag first.
		deleteDialogFragment(manager);
		super.show(manager, TAG_TIMER);
	}

	/**
	 * Only a copy whose dialog is currently showing is dismissed; a fragment found under the tag
	 * without a showing dialog is left alone.
	 */
	private void deleteDialogFragment(FragmentManager manager) {
		TimerPickerDialogFragment fragment = (TimerPickerDialogFragment) manager
				.findFragmentByTag(TAG_TIMER);
		if (fragment != null) {
			Dialog dialog = fragment.getDialog();
			if ((dialog != null) && dialog.isShowing()) {
				fragment.dismiss();
			}
		}
	}
}
