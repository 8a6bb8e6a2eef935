/*
 * Test helpers that drive DominoTimer and OptionPreference the way a user would. They launch the
 * screens, click buttons and row images, answer the latest alert dialog, set times through the
 * number pickers, and send touch sequences to the TouchListView. They read rows, times and colours
 * back from the list's child views. Most actions end by idling the main looper, so posted work is
 * done before the caller asserts.
 */
package net.minemex.dominotimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;

import net.minemex.dominotimer.tlv.TouchListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives DominoTimer the way a user does: its buttons, its rows' images and touches on its list. */
final class Screen {
	private Screen() {
	}

	/**
	 * setup() takes the activity through create, start and resume, so it is visible.
	 */
	static ActivityController<DominoTimer> launch() {
		return Robolectric.buildActivity(DominoTimer.class).setup();
	}

	static DominoTimer start() {
		return launch().get();
	}

	/** Menu: the main screen goes to the background under the options screen. */
	static OptionPreference menu(ActivityController<DominoTimer> main) {
		main.get().findViewById(R.id.btn_menu).performClick();
		main.pause().stop();
		// The request is peeked, not taken, so back() can still take it with
		// getNextStartedActivityForResult.
		Intent intent = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(OptionPreference.class, intent).setup().get();
	}

	static void choose(OptionPreference options, String key) {
		PreferenceScreen screen = options.getPreferenceScreen();
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey())) {
				// A preference click is simulated by position only; the null parent and view are
				// not used.
				screen.onItemClick(null, null, i, 0);
			}
		}
		idle();
	}

	/** back_key ends the options screen; the main screen takes its result and comes back. */
	static void back(ActivityController<DominoTimer> main, OptionPreference options) {
		choose(options, "back_key");
		Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		// Restart, then deliver the result, then resume, which matches the order in which the main
		// screen returns from the options screen.
		main.restart();
		shadowOf(main.get()).receiveResult(request, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
		main.resume();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the timers run for this long. A running timer reaches the screen through
	 * RefreshScreenTimer, whose java.util.Timer posts every 500 ms of real time: wait for one.
	 */
	static void idleFor(long millis) throws InterruptedException {
		// The looper clock moves first, then real time passes for the java.util.Timer, then the
		// posts it made are run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Thread.sleep(600);
		idle();
	}

	static TouchListView list(DominoTimer activity) {
		return (TouchListView) activity.findViewById(android.R.id.list);
	}

	static int rows(DominoTimer activity) {
		return list(activity).getAdapter().getCount();
	}

	/** Add posts its row from a worker thread to the main looper: idle until the rows are there. */
	static void awaitRows(DominoTimer activity, int count) throws InterruptedException {
		// Waits at most 200 × 5 ms, about one second, and returns without failing if the count is
		// not reached, so callers check the row count themselves.
		for (int i = 0; i < 200 && rows(activity) < count; i++) {
			Thread.sleep(5);
			idle();
		}
		idle();
	}

	static void add(DominoTimer activity, int count) throws InterruptedException {
		for (int i = 0; i < count; i++) {
			int before = rows(activity);
			activity.findViewById(R.id.btn_add).performClick();
			awaitRows(activity, before + 1);
		}
	}

	static TimerBody item(DominoTimer activity, int position) {
		return (TimerBody) list(activity).getAdapter().getItem(position);
	}

	static View row(DominoTimer activity, int position) {
		idle();
		TouchListView list = list(activity);
		// The child index is the position minus the first visible position; this gives null for a
		// row that is off screen.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String time(DominoTimer activity, int position) {
		View row = row(activity, position);
		return text(row, R.id.str_hour) + ":" + text(row, R.id.str_minite) + ":" + text(row, R.id.str_second);
	}

	static int color(DominoTimer activity, int position) {
		// A row's colour is the text colour of its hour field.
		return ((TextView) row(activity, position).findViewById(R.id.str_hour)).getCurrentTextColor();
	}

	/**
	 * Looks up a colour resource by name, such as "red", in the app package.
	 */
	static int color(DominoTimer activity, String name) {
		return activity.getResources().getColor(
				activity.getResources().getIdentifier(name, "color", activity.getPackageName()));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void tapImage(DominoTimer activity, int position, int imageId) {
		row(activity, position).findViewById(imageId).performClick();
		idle();
	}

	static AlertDialog dialog() {
		// The most recently shown alert dialog, whichever screen opened it.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** Picks an item of the latest dialog's list and presses Set. */
	static void pick(int item) {
		AlertDialog dialog = dialog();
		shadowOf(dialog).clickOnItem(item);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	static void setTime(DominoTimer activity, int position, int hour, int minute, int second) {
		tapImage(activity, position, R.id.imgbtn_settime);
		AlertDialog dialog = dialog();
		((NumberPicker) dialog.findViewById(R.id.np_hour)).setValue(hour);
		((NumberPicker) dialog.findViewById(R.id.np_minite)).setValue(minute);
		((NumberPicker) dialog.findViewById(R.id.np_second)).setValue(second);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	/** The centre of a view of a row, in the list's coordinates. */
	static int[] point(DominoTimer activity, int position, int viewId) {
		View view = row(activity, position).findViewById(viewId);
		Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
		list(activity).offsetDescendantRectToMyCoords(view, rect);
		return new int[] { rect.centerX(), rect.centerY() };
	}

	static void touch(DominoTimer activity, int action, int[] point, long time) {
		// Each event uses its own time as both the down time and the event time.
		MotionEvent event = MotionEvent.obtain(time, time, action, point[0], point[1], 0);
		list(activity).dispatchTouchEvent(event);
		event.recycle();
	}

	/** Takes a row by its anchor and lifts it over row to. */
	static void drag(DominoTimer activity, int from, int to) {
		long now = SystemClock.uptimeMillis();
		// TouchListView starts a drag only when the DOWN lands on the configured grabber. The UP
		// over row to's minute text then reports drop(from, to).
		touch(activity, MotionEvent.ACTION_DOWN, point(activity, from, R.id.imgbtn_anchor), now);
		touch(activity, MotionEvent.ACTION_MOVE, point(activity, to, R.id.str_minite), now + 50);
		touch(activity, MotionEvent.ACTION_UP, point(activity, to, R.id.str_minite), now + 100);
		idle();
	}

	static void singleTap(DominoTimer activity, int position) throws InterruptedException {
		int[] point = point(activity, position, R.id.str_minite);
		long now = SystemClock.uptimeMillis();
		touch(activity, MotionEvent.ACTION_DOWN, point, now);
		touch(activity, MotionEvent.ACTION_UP, point, now + 50);
		// The wait lets the double-tap timeout pass, so the GestureDetector confirms a single tap.
		idleFor(500);
	}

	static void doubleTap(DominoTimer activity, int position) {
		int[] point = point(activity, position, R.id.str_minite);
		long now = SystemClock.uptimeMillis();
		touch(activity, MotionEvent.ACTION_DOWN, point, now);
		touch(activity, MotionEvent.ACTION_UP, point, now + 50);
		// The second DOWN comes 150 ms after the first, inside the double-tap window.
		touch(activity, MotionEvent.ACTION_DOWN, point, now + 150);
		touch(activity, MotionEvent.ACTION_UP, point, now + 200);
		idle();
	}
}
