/*
 * Lets the user pick the alarm ringtone for the timer currently selected in the DominoTimer
 * activity. onCreateDialog loads the ringtone list through RingtoneLoad, preselects the stored URI
 * and builds a single-choice dialog whose three buttons are wired after show() so that their
 * clicks don't close it automatically. The list, Test, Set and Cancel handlers share mUri,
 * mRingtone and i_testplay_state: picking an item changes the current choice, Test toggles
 * playback, and Set writes mUri back to the timer. Showing goes through show(FragmentManager),
 * which first dismisses a still-visible instance under the same tag.
 */
package net.minemex.dominotimer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

public class MediaSelectDialogFragment extends DialogFragment {

	private static final int TESTSTATE_PLAY = 0;
	private static final int TESTSTATE_STOP = 1;
	private static final String TAG_MEDIA = "mediaselect";

	/**
	 * Playback state for the Test button; it stays TESTSTATE_STOP until Test starts the ringtone.
	 */
	private int i_testplay_state = TESTSTATE_STOP;
	private AlertDialog alertDialog;
	private Uri mUri;
	private Ringtone mRingtone;
	private int i_selecteditem;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final RingtoneLoad ringtoneLoad = new RingtoneLoad();
		ringtoneLoad.createRingtoneList(getActivity().getApplicationContext());
		String[] selectItems_media = ringtoneLoad.getRingtoneNameList();
		
		final TimerBody selecteditem = ((DominoTimer) getActivity()).getSelectedItem();
		if (selecteditem.getRingtoneUri() == null) {
			i_selecteditem = 0;
		} else {
			Uri uri = Uri.parse(selecteditem.getRingtoneUri());
			// The position counts the leading "none" entry, so the ringtone index is one less; for
			// example, position 3 maps to ringtone 2 below.
			i_selecteditem = ringtoneLoad.getSelectedItemPosition(uri);
		}

		// Item 0 of the list is "none"; ringtone indexes are shifted by one
		if (ringtoneLoad.getSelectedRingtone(0) == null) {
			mRingtone = null;			
		} else if (i_selecteditem > 0) {
			mUri = ringtoneLoad.getSelectedRingtoneUri(i_selecteditem - 1);
			mRingtone = ringtoneLoad.getSelectedRingtone(i_selecteditem - 1);
		} else {
			mUri = null;
			mRingtone = null;
		}
				
		// The buttons get null listeners here and real ones after show(), because getButton only
		// returns them once the dialog is shown, and the default listeners would dismiss the
		// dialog on any click.
		alertDialog = new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.dialog_title_madia))
		.setPositiveButton(getString(R.string.btn_text_set), null)
		.setNeutralButton(getString(R.string.btn_text_test), null)
		.setNegativeButton(getString(R.string.btn_text_cancel), null)
		.setSingleChoiceItems(selectItems_media, i_selecteditem,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stops the ringtone of the previous choice before mRingtone is replaced,
						// so it is not left playing without a reference.
						if (i_testplay_state == TESTSTATE_PLAY) {
							mRingtone.stop();
							i_testplay_state = TESTSTATE_STOP;
						}
						if (which == 0) {
							mUri = null;
							mRingtone = null;
						} else {
							mUri = ringtoneLoad.getSelectedRingtoneUri(which - 1);
							mRingtone = ringtoneLoad.getSelectedRingtone(which - 1);
						}
					}
				}).create();

		alertDialog.setCanceledOnTouchOutside(false);
		// With both settings off, only Set or Cancel closes the dialog.
		setCancelable(false);
		alertDialog.show();

		Button btnSet = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		btnSet.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Uriを保存
				selecteditem.setRingtone(mUri);
				// Stops any test playback before the dialog is closed.
				if (null != mRingtone) {
					if (mRingtone.isPlaying()) {
						mRingtone.stop();
					}
				}
				// このダイアログを閉じる
				alertDialog.dismiss();
				alertDialog = null;
			}
		});

		Button btnTest = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		btnTest.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

				// With "none" chosen, mRingtone is null and Test does nothing.
				if (null != mRingtone) {
					if (i_testplay_state == TESTSTATE_STOP) {
						mRingtone.play();
						i_testplay_state = TESTSTATE_PLAY;
					} else {
						mRingtone.stop();
						i_testplay_state = TESTSTATE_STOP;
					}
				}
			}
		});

		Button btnCancel = alertDialog
				.getButton(DialogInterface.BUTTON_NEGATIVE);

		btnCancel.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null != mRingtone) {
					if (mRingtone.isPlaying()) {
						mRingtone.stop();
					}
				}
				// このダイアログを閉じる
				alertDialog.dismiss();
				alertDialog = null;
			}
		});

		return alertDialog;
	}

	@Deprecated
	@Override
	public final void show(FragmentManager manager, String tag) {
		// The given tag is ignored and TAG_MEDIA is always used, so deleteDialogFragment can find
		// an earlier instance.
		show(manager);
	}

	public void show(FragmentManager manager) {
		deleteDialogFragment(manager);
		super.show(manager, TAG_MEDIA);
	}

	private void deleteDialogFragment(FragmentManager manager) {
		MediaSelectDialogFragment fragment = (MediaSelectDialogFragment) manager
				.findFragmentByTag(TAG_MEDIA);
		if (fragment != null) {
			Dialog dialog = fragment.getDialog();
			// Only a fragment whose dialog is still showing is dismissed.
			if ((dialog != null) && dialog.isShowing()) {
				fragment.dismiss();
			}
		}
	}
}
