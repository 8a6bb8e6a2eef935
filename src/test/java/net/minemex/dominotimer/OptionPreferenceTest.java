/*
 * Checks the options screen opened by Menu: saving under a name and loading it back, rejecting bad
 * names, deleting, initialize, the manual, skipping a malformed row in a saved file, and the
 * vibrate and default-ringtone settings. The main screen is moved to the background and brought
 * back by the Screen helpers menu and back. Rows are compared as text summaries built from their
 * TimerBody fields and shown time.
 */
package net.minemex.dominotimer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The options screen, reached by Menu, and what the main screen does with it. */
@RunWith(RobolectricTestRunner.class)
public class OptionPreferenceTest {

	/**
	 * Each row becomes one line of text, so a whole list can be compared with assertEquals.
	 */
	private static List<String> rows(DominoTimer activity) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < Screen.rows(activity); i++) {
			TimerBody t = Screen.item(activity, i);
			rows.add(t.getTimerID() + " " + Screen.time(activity, i) + " " + t.getRingtoneUri() + " repeat "
					+ t.getRepeatState() + " trigger " + t.getTriggerType() + " depth " + t.getCurrentDepth()
					+ " parent " + t.getParentID() + " children " + t.getChildInfo().size());
		}
		return rows;
	}

	/**
	 * Fills the save dialog's text field with the name and presses Set.
	 */
	private static void save(OptionPreference options, String name) {
		Screen.choose(options, "save_name");
		AlertDialog dialog = Screen.dialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		Screen.press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Reads the names offered by the load dialog, then cancels so nothing is loaded.
	 */
	private static List<CharSequence> savedNames(OptionPreference options) {
		Screen.choose(options, "load_name");
		AlertDialog dialog = Screen.dialog();
		List<CharSequence> names = Arrays.asList(shadowOf(dialog).getItems());
		Screen.press(dialog, AlertDialog.BUTTON_NEGATIVE);
		return names;
	}

	/**
	 * Opens the options screen from main, picks the name by its index in the load list, and
	 * returns through back, which delivers the result.
	 */
	private static void load(ActivityController<DominoTimer> main, String name) throws Exception {
		OptionPreference options = Screen.menu(main);
		Screen.choose(options, "load_name");
		Screen.pick(Arrays.asList(shadowOf(Screen.dialog()).getItems()).indexOf(name));
		Screen.back(main, options);
	}

	@Test
	public void aSavedListLoadsBackWhole() throws Exception {
		List<Uri> ringtones = Device.ringtones(60000, "Bell");
		ActivityController<DominoTimer> first = Screen.launch();
		DominoTimer activity = first.get();
		Screen.add(activity, 3);
		Screen.setTime(activity, 0, 0, 0, 30);
		Screen.setTime(activity, 1, 1, 2, 3);
		Screen.tapImage(activity, 0, R.id.imgbtn_media);
		Screen.pick(1);
		Screen.doubleTap(activity, 1);
		Screen.pick(1);
		Screen.tapImage(activity, 2, R.id.imgbtn_repeat);
		Screen.pick(1);
		List<String> saved = rows(activity);
		// Row 0 has id 0, 30 s, Bell, repeat 0, trigger 0, depth 0, no parent (-1) and one child,
		// the row linked to it by double tap.
		assertEquals("0 00:00:30 " + ringtones.get(0) + " repeat 0 trigger 0 depth 0 parent -1 children 1", saved.get(0));

		OptionPreference options = Screen.menu(first);
		save(options, "morning");
		assertEquals(activity.getString(R.string.caution_success_save) + "morning", ShadowToast.getTextOfLatestToast());
		Screen.back(first, options);

		// A fresh launch starts with no rows; loading must rebuild the same rows and row 1's green
		// colour.
		ActivityController<DominoTimer> second = Screen.launch();
		load(second, "morning");
		assertEquals(saved, rows(second.get()));
		assertEquals(Screen.color(activity, "green"), Screen.color(second.get(), 1));
	}

	@Test
	public void saveRefusesBadNamesAndDeleteRemovesOne() throws Exception {
		OptionPreference options = Screen.menu(Screen.launch());
		Screen.choose(options, "save_name");
		AlertDialog dialog = Screen.dialog();
		// An empty name shows caution_filename_blank.
		Screen.press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(options.getString(R.string.caution_filename_blank), ShadowToast.getTextOfLatestToast());
		((EditText) shadowOf(dialog).getView()).setText("abcdefghij123456789");
		Screen.press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(options.getString(R.string.caution_filename_toolong), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		Screen.press(dialog, AlertDialog.BUTTON_NEGATIVE);

		save(options, "one");
		save(options, "two");
		save(options, "three");
		List<CharSequence> names = savedNames(options);
		assertEquals(3, names.size());
		// A pick that was cancelled is forgotten: Load and Delete take the checked first name.
		for (String key : new String[] { "load_name", "del_name" }) {
			Screen.choose(options, key);
			shadowOf(Screen.dialog()).clickOnItem(1);
			Screen.press(Screen.dialog(), AlertDialog.BUTTON_NEGATIVE);
			Screen.choose(options, key);
			Screen.press(Screen.dialog(), AlertDialog.BUTTON_POSITIVE);
		}
		// The loop loaded and then deleted the first name, so the result intent carries that name
		// under loadfilename.
		assertEquals(names.get(0), shadowOf(options).getResultIntent().getStringExtra("loadfilename"));
		assertFalse(savedNames(options).contains(names.get(0)));
		// Deleting by pick removes the second name, leaving only the third.
		Screen.choose(options, "del_name");
		Screen.pick(Arrays.asList(shadowOf(Screen.dialog()).getItems()).indexOf(names.get(1)));
		assertEquals(Arrays.asList(names.get(2)), savedNames(options));
	}

	@Test
	public void initializeRemovesEveryTimerAndManualShowsTheUsage() throws Exception {
		ActivityController<DominoTimer> main = Screen.launch();
		Screen.add(main.get(), 2);
		// Releasing the menu key opens OptionPreference for a result, just as the Menu button
		// does.
		main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(OptionPreference.class.getName(),
				shadowOf(main.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
		OptionPreference options = Screen.menu(main);

		Screen.choose(options, "manual");
		AlertDialog manual = Screen.dialog();
		// The manual's first text is the control bar's usage.
		ViewGroup usage = (ViewGroup) ((ViewGroup) shadowOf(manual).getView()).getChildAt(0);
		assertEquals(options.getString(R.string.manual_controlbar), ((TextView) usage.getChildAt(0)).getText().toString());
		Screen.press(manual, AlertDialog.BUTTON_NEGATIVE);

		Screen.choose(options, "initialize");
		// Initialize is confirmed, and on return the options screen is finishing and the list is
		// empty.
		Screen.press(Screen.dialog(), AlertDialog.BUTTON_POSITIVE);
		Screen.back(main, options);
		assertTrue(options.isFinishing());
		assertEquals(0, Screen.rows(main.get()));
	}

	@Test
	public void aSevenFieldRowIsSkippedAndTheOthersLoad() throws Exception {
		ActivityController<DominoTimer> main = Screen.launch();
		FileOutputStream out = main.get().openFileOutput("damaged", Context.MODE_PRIVATE);
		// A header line and three rows. The first and third rows have eight tab-separated fields
		// and the middle one seven; the second field is milliseconds, so 5000 shows as 00:00:05.
		out.write("3\t3\n0\t5000\t\t0\t0\t0\t-1\t0\n1\t6000\t\t0\t0\t0\t-1\n2\t7000\t\t0\t0\t0\t-1\t0\n".getBytes());
		out.close();

		load(main, "damaged");

		// Only the two eight-field rows load, in their order.
		assertEquals(2, Screen.rows(main.get()));
		assertEquals("00:00:05", Screen.time(main.get(), 0));
		assertEquals("00:00:07", Screen.time(main.get(), 1));
	}

	@Test
	public void vibrateAndTheDefaultRingtoneApplyToTheTimers() throws Exception {
		List<Uri> ringtones = Device.ringtones(60000, "Bell");
		ActivityController<DominoTimer> main = Screen.launch();
		OptionPreference options = Screen.menu(main);
		// Vibrate opens a dialog titled prefer_title_vibrate; pick(0) stores its first item.
		Screen.choose(options, "vibrate_switch");
		assertEquals(options.getString(R.string.prefer_title_vibrate), shadowOf(Screen.dialog()).getTitle().toString());
		Screen.pick(0);
		// Reopened, the dialog shows the stored choice, and Cancel then Set keeps it.
		Screen.choose(options, "vibrate_switch");
		assertEquals(0, Screen.dialog().getListView().getCheckedItemPosition());
		Screen.press(Screen.dialog(), AlertDialog.BUTTON_NEGATIVE);
		Screen.choose(options, "vibrate_switch");
		Screen.press(Screen.dialog(), AlertDialog.BUTTON_POSITIVE);
		Screen.choose(options, "ringtone");
		// The ringtone preference starts the system ringtone picker, and its result is fed back
		// with Bell's URI.
		Intent picker = shadowOf(options).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		shadowOf(options).receiveResult(picker, OptionPreference.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtones.get(0)));
		Screen.back(main, options);

		DominoTimer activity = main.get();
		Screen.add(activity, 1);
		// A row added afterwards takes Bell as its ringtone.
		assertEquals(ringtones.get(0).toString(), Screen.item(activity, 0).getRingtoneUri());
		Screen.setTime(activity, 0, 0, 0, 1);
		Screen.tapImage(activity, 0, R.id.imgbtn_playpause);
		// The 1 s timer has run out by 1.5 s, so it vibrates in the asserted pattern and plays
		// Bell.
		Screen.idleFor(1500);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertArrayEquals(new long[] { 100, 500, 250, 500, 250, 500, 2000, 500, 250, 500, 250, 500 },
				shadowOf(vibrator).getPattern());
		assertEquals(Arrays.asList(ringtones.get(0)), Device.playing());
	}
}
