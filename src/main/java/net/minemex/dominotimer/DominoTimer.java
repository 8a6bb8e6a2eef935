/*
 * Hosts a reorderable list of countdown timers, each a TimerBody shown through timerListAdapter,
 * which are linked into trees by parent IDs and by per-parent child entries that carry a trigger
 * type and a finish flag. Button, tap and drop callbacks edit the list and those links. The finish
 * and trigger listeners attached to every TimerBody walk the trees to restart single timers or
 * whole groups according to their repeat modes. While any timer is playing, a java.util.Timer
 * posts a list refresh to the main thread every 500 ms and a partial wake lock is held;
 * timerTaskStop drops both once checkActiveTimer finds nothing playing. The list can be saved to
 * and loaded from a tab-separated file in app-private storage, and a phone state listener scales
 * playback volume during calls.
 */
package net.minemex.dominotimer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.minemex.dominotimer.TimerBody.TriggerChildInfo;
import net.minemex.dominotimer.tlv.TouchListView;

public class DominoTimer extends FragmentActivity implements OnItemClickListener {
	private static final String DEBUGTAG = "DominoTimer";
	/**
	 * File name under getFilesDir() that onClickMenu writes the current list to before opening the
	 * options screen.
	 */
	private static final String TMPFILENAME = "temp_dominofile38657";

	/**
	 * Stored as the parent ID of a timer that has no parent; getRootTimerID stops climbing when it
	 * reaches this value, and removeTimer skips parent cleanup for it.
	 */
	private static final int ROOT_TIMER = -1;		// The parent ID of the parent timer

	/**
	 * Compared against TimerBody.getStateFlag(). The numeric order matters: onItemClick uses "<=
	 * STATE_SETTIME" to allow editing the time or media only in the initial or time-set states.
	 */
	private static final int STATE_INIT = 0; 	// Initial
	private static final int STATE_SETTIME = 1; 	// TimerSetTime
	private static final int STATE_PLAY = 2; 	// playing
	private static final int STATE_PAUSE = 3; 	// pause
	private static final int STATE_FINISH = 4; 	// finish

	/**
	 * These values double as indices into the repeat dialog's choice list; the third choice (ALL)
	 * is offered only to root timers.
	 */
	private static final int REPEAT_MODE_ONCE = 0;
	private static final int REPEAT_MODE_SELF = 1;
	private static final int REPEAT_MODE_ALL = 2;

	/**
	 * These values double as indices into the trigger dialog's three choices.
	 */
	private static final int TRIGGER_TYPE_NONE = 0;
	private static final int TRIGGER_TYPE_AFTER = 1;
	private static final int TRIGGER_TYPE_SAME = 2;

	/**
	 * Column indices of one timer line in the save file. Child entries follow in pairs, with pair
	 * i at columns 8+2i and 9+2i. For example, a timer with two children has 12 columns.
	 */
	private static final int ELEMENT_TIMER_ID = 0;
	private static final int ELEMENT_SETTIME = 1;
	private static final int ELEMENT_RINGTONE = 2;
	private static final int ELEMENT_REPEAT = 3;
	private static final int ELEMENT_TRIGGER = 4;
	private static final int ELEMENT_DEPTH = 5;
	private static final int ELEMENT_PARENT_ID = 6;
	private static final int ELEMENT_CHILD_CNT = 7;
	private static final int ELEMENT_CHILD_ID = 8;
	private static final int ELEMENT_CHD_TRGR = 9;

	/**
	 * Checked only in onClickAdd; loading a file does not consult it.
	 */
	private static final int TIMER_MAX_ITEMS = 10;		// limit

	/**
	 * Lets onActivityResult recognise the result coming back from the options screen.
	 */
	private static final int MENU_RQ_CODE = 7652;

	/**
	 * Working choice of the trigger dialog. It is seeded from the item's current trigger type,
	 * updated on each radio click, and applied only when Set is pressed.
	 */
	private int i_TriggerType = TRIGGER_TYPE_NONE;
	/**
	 * Working choice of the repeat dialog, handled the same way as i_TriggerType.
	 */
	private int i_repeatstate = REPEAT_MODE_ONCE;
	/**
	 * Count kept by hand beside the adapter. It is incremented on add, decremented in removeTimer,
	 * reset in timerListClear, and overwritten from the file header on load. It bounds the save
	 * loop and the tap and drop index checks.
	 */
	private int i_itemcount = 0;  // current Timer Count
	/**
	 * Next timer ID to hand out. It is saved in the file header, so loaded timers and later
	 * additions continue from the saved value.
	 */
	private int i_maxTimerID = 0;

	/**
	 * Default ringtone from preferences, or null when unset; it is passed to every newly added
	 * TimerBody.
	 */
	private String defUrl = null;

	private List<TimerBody> objects = new ArrayList<TimerBody>();
	private TimerListAdapter timerListAdapter;
	private final Handler handler= new Handler();
	/**
	 * A cancelled java.util.Timer cannot schedule again, so timerTaskStop replaces this field with
	 * a fresh instance after each cancel.
	 */
	private Timer timer = new Timer();

	SharedPreferences preferences;
	SharedPreferences.Editor editor;

	/**
	 * True while the refresh task is scheduled. While it is set, adding, dragging and trigger
	 * editing are refused.
	 */
	private boolean isActiveTimer = false;
	/**
	 * Row of the last onItemClick; getSelectedItem reads it.
	 */
	private int i_currentPosition = 0;  // selected button position

	/**
	 * Fetched lazily on the first call to onCallPhoneAlarmControl, which also captures the two
	 * volume fields below.
	 */
	private AudioManager mAudioManager = null;
	// current device volume
	private int i_currentVolume = 0;
	private int i_maxVolume = 0;
	private boolean b_vibrateflag = false;
	Vibrator vibrator;

	PowerManager mPowerManager;
	PowerManager.WakeLock mWakeLock;
	TelephonyManager mTelephonyManager;

	private AdView adView;

	AlertDialog triggerDialog;
	AlertDialog repeatDialog;
	AlertDialog deleteDialog;
	AlertDialog finishDialog;

	NotificationManager mNotificationManager;
	Notification notification;

	/**
	 * Timings in milliseconds for Vibrator.vibrate(long[], int): the first value is the delay
	 * before the vibration starts, then on and off durations alternate. callTimerFinish plays it
	 * once, passing -1 for no repeat.
	 */
	private long[] pattern = {
			100,
			500,
			250,
			500,
			250,
			500,
			2000,
			500,
			250,
			500,
			250,
			500,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// objects is the backing list handed to the adapter, so adapter add, remove and insert
		// calls change this same list.
		setContentView(R.layout.dominotimer_main);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.adspace);

		timerListAdapter = new TimerListAdapter(this, 0, objects);
		TouchListView tlv = (TouchListView) findViewById(android.R.id.list);
		// Drop, double tap and single tap come from TouchListView; button clicks inside a row
		// arrive through onItemClick.
		tlv.setDropListener(onDrop);
		tlv.setAdapter(timerListAdapter);
		tlv.setDoubleTapListener(onDoubleTap);
		tlv.setSingleTapListener(onSingleTap);
		tlv.setOnItemClickListener(this);

		vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);

		// PowerManager (WakeLock)
		mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Created here but acquired only in RefreshScreenTimer and released in timerTaskStop or
		// onDestroy.
		mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DominoTimer");

		// PhoneStateListener
		mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Registered for call state changes and unregistered in onDestroy.
		mTelephonyManager.listen(mTelephoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// Create the adView
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.BANNER);

		// Add the AdView to the view hierarchy. The view will have no size
		// until the ad is loaded.
		layout.addView(adView);

		// Create an ad request. Check logcat output for the hashed device ID to
		// get test ads on a physical device.
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		.build();

		// Start loading the ad in the background.
		adView.loadAd(adRequest);

		// Google Analytics
		EasyTracker.getInstance().activityStart(this);

		// The service is stopped only when the user confirms finishing from the back dialog.
		startService(new Intent(getBaseContext(), DominoTimerService.class));
	}

	// Increment the TimerID
	public int getMaxTimerID(){
		// Post-increment returns the current value before advancing it, so the first call gives 0,
		// the next 1, and so on.
		return i_maxTimerID++;
	}

	// get focus item
	public TimerBody getSelectedItem() {
		// Returns null for an empty list; otherwise returns the row recorded by the last
		// onItemClick.
		return timerListAdapter.isEmpty() ? null : timerListAdapter.getItem(i_currentPosition);
	}

	public boolean getVibrateMode() {
		return b_vibrateflag;
	}

	public void noticeDialogClose() {
		// Redraws every row so values changed inside a dialog appear.
		timerListAdapter.notifyDataSetChanged();
	}

	// Screen Refresh Task
	public void RefreshScreenTimer () {
		// This guard keeps only one refresh task scheduled. The TimerTask runs on the Timer's
		// background thread, so it posts notifyDataSetChanged through handler so that views are
		// touched on the main thread. The first run is immediate and later runs follow every 500
		// ms.
		if (isActiveTimer == false) {
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							timerListAdapter.notifyDataSetChanged();
						}
					});
				}
			}, 0, 500);

			isActiveTimer = true;

			// Wake locks are reference counted by default, so the isHeld check stops a second
			// acquire that one release would not undo.
			if (!mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
		}
	}
	/*
	 * button listener
	 */

	/**
	 * add button
	 * @param view
	 */
	public void onClickAdd(View view) {
		// Adding is refused while the refresh task runs.
		if (isActiveTimer) {
			Toast.makeText(getApplication(), getString(R.string.caution_timeradd), Toast.LENGTH_SHORT).show();
		} else {
			// Max 10 items
			if (i_itemcount >= TIMER_MAX_ITEMS) {
				Toast.makeText(this, getString(R.string.caution_addlimit), Toast.LENGTH_SHORT).show();
			} else {
				// The worker thread only posts back to handler, so the TimerBody is built and
				// added on the main thread.
				new Thread(new Runnable() {
					public void run() {
						handler.post(new Runnable() {
							public void run() {
								TimerBody item = new TimerBody(DominoTimer.this, getMaxTimerID(), defUrl);
								item.setTriggerTimerListener(triggerTimer);
								item.setTimerFinishListener(finishTimer);
								i_itemcount++;
								timerListAdapter.add(item);
								timerListAdapter.notifyDataSetChanged();
							}
						});
					}
				}).start();
			}
		}
	}

	public void onClickMenu(View view) {
		// The snapshot is written first because onActivityResult may clear the list and load a
		// file when the options screen returns.
		saveTimerList(TMPFILENAME);
		Intent intent = new Intent(this, OptionPreference.class);
		startActivityForResult(intent, MENU_RQ_CODE);
	}

	public void onClickBack(View view) {
		// The null check stops a second dialog from opening while one is showing. The button
		// listeners are installed after show(), because getButton returns null before then.
		// Because they replace the default handlers, each path must dismiss the dialog and null
		// the field itself.
		if (finishDialog == null) {
			finishDialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.confirm_close))
			.setMessage(getString(R.string.dialog_massage_close))
			.setPositiveButton(getString(R.string.btn_text_finish) ,null)
			.setNegativeButton(getString(R.string.btn_text_cancel) ,null)
			.create();

			finishDialog.setCanceledOnTouchOutside(false);
			finishDialog.setCancelable(false);

			finishDialog.show();
			Button btnSet = finishDialog.getButton(AlertDialog.BUTTON_POSITIVE);

			btnSet.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (finishDialog != null)
						finishDialog.dismiss();
					// Stops the background service before finishing, so the service does not
					// outlive a confirmed exit.
					stopService(new Intent(getBaseContext(), DominoTimerService.class));
					finishDialog = null;
					finish();
				}
			});

			Button btnCancel = finishDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			btnCancel.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (finishDialog != null)
						finishDialog.dismiss();
					finishDialog = null;
				}
			});
		}
	}

	/**
	 * Stop All button
	 * @param view
	 */
	public void onClickStopAll(View view) {
		// Stops every row, then ends the refresh only if no row is still playing.
		for (int i = 0; i < timerListAdapter.getCount(); i++) {
			timerListAdapter.getItem(i).onClickStopBtnChild();
		}

		if (!(checkActiveTimer()))
			timerTaskStop();
	}

	/**
	 * Mute button
	 * @param view
	 */
	public void onClickMute(View view) {
		for (int i = 0; i < timerListAdapter.getCount(); i ++) {
			timerListAdapter.getItem(i).mediaStop();
		}
		// Also cancels any vibration started by callTimerFinish.
		vibrator.cancel();
	}

	private void timerTaskStop() {
		// Cancels the refresh task, resets isActiveTimer so it can be rescheduled, installs a new
		// Timer, and redraws once so the final state is shown.
		timer.cancel();
		isActiveTimer = false;
		timer = new Timer();
		timerListAdapter.notifyDataSetChanged();

		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}

	}

	private void timerListClear() {
		if (!timerListAdapter.isEmpty()) {
			// Each removeTimer(0) also unlinks parent and child entries and releases media, which
			// a plain adapter clear would skip.
			while (timerListAdapter.getCount() > 0) {
				TimerBody tmpTimerBody = timerListAdapter.getItem(0);
				tmpTimerBody.onClickStopBtnChild();
				removeTimer(0);
			}
			timerListAdapter.clear();
			i_itemcount = 0;
			timerTaskStop();
		}
	}

	/**
	 * MediaSelect(TimerItem) button
	 * @param view
	 */
	private void onClickMediaSelectBtn(View view) {
		if (!timerListAdapter.isEmpty()) {
			FragmentManager manager = getSupportFragmentManager();
			MediaSelectDialogFragment dialog = new MediaSelectDialogFragment();
			dialog.show(manager);
		}
	}

	private void onTriggerMenu(final int position) {
		if (!timerListAdapter.isEmpty()) {
			// The first row is rejected because a trigger always links a row to the row directly
			// above it.
			if (position == 0) {
				Toast.makeText(this, getString(R.string.caution_firsttrigger), Toast.LENGTH_SHORT).show();
			} else {
				i_TriggerType = timerListAdapter.getItem(position).getTriggerType();

				// The dialog is built only when none is open; the null check stops a second dialog
				// from stacking.
				if (triggerDialog == null) {
					String[] triggeritems = { getString(R.string.non_trigger), getString(R.string.after_parent), getString(R.string.same_parent) };

					triggerDialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.dialog_title_trigger))
					.setPositiveButton(getString(R.string.btn_text_set) ,null)
					.setNegativeButton(getString(R.string.btn_text_cancel) ,null)
					.setSingleChoiceItems(triggeritems, i_TriggerType, new Dialog.OnClickListener() {
						// checkbox Listener
						@Override
						public void onClick(DialogInterface dialog, int which) {
							i_TriggerType = which;
						}
					}
							)
							.create();

					triggerDialog.setCanceledOnTouchOutside(false);
					triggerDialog.setCancelable(false);

					triggerDialog.show();
					Button btnSet = triggerDialog.getButton(AlertDialog.BUTTON_POSITIVE);

					btnSet.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							TimerBody tmpTimerBody = timerListAdapter.getItem(position);
							TimerBody tmpParentData = timerListAdapter.getItem(position - 1);

							// If the type is unchanged and the parent is already the row above,
							// nothing needs relinking, so the dialog just closes.
							if (((i_TriggerType == tmpTimerBody.getTriggerType()) && (tmpTimerBody.getParentID() == tmpParentData.getTimerID()))) {
								if (triggerDialog != null)
									triggerDialog.dismiss();
								triggerDialog = null;
								timerListAdapter.notifyDataSetChanged();
							} else {
								// Any change of link resets the repeat mode of this item and all
								// its descendants to once.
								clearChildRepeatFlag(tmpTimerBody);
								switch (i_TriggerType) {
								case TRIGGER_TYPE_NONE:
									// Detaches the item so it becomes a root at depth 0. Its
									// descendants are first shifted down by its old depth: an item
									// at depth 2 with a child at depth 3 leaves that child at
									// depth 1.
									getTimerBody(tmpTimerBody.getParentID()).removeChildInfo(tmpTimerBody.getTimerID());
									tmpTimerBody.setTriggerType(i_TriggerType);
									tmpTimerBody.setParentID(ROOT_TIMER);
									decrementDepth(tmpTimerBody, tmpTimerBody.getCurrentDepth());	//Suppress the depth
									tmpTimerBody.setCurrentDepth(0);
									break;
								case TRIGGER_TYPE_AFTER:
								case TRIGGER_TYPE_SAME:
									// Reparents the item to the row above: depth becomes the
									// parent's depth plus 1, incrementDepth recomputes every
									// descendant below it, and the parent records the child with
									// the chosen trigger type. If the row above is at depth 1, the
									// item gets depth 2 and its child depth 3.
									getTimerBody(tmpTimerBody.getParentID()).removeChildInfo(tmpTimerBody.getTimerID());
									tmpTimerBody.setTriggerType(i_TriggerType);
									tmpTimerBody.setParentID(tmpParentData.getTimerID());
									tmpTimerBody.setCurrentDepth(tmpParentData.getCurrentDepth() + 1);
									incrementDepth(tmpTimerBody);
									tmpParentData.setChildInfo(tmpTimerBody.getTimerID(), i_TriggerType);
									break;
								}
								if (triggerDialog != null)
									triggerDialog.dismiss();
								triggerDialog = null;
								timerListAdapter.notifyDataSetChanged();
							}
						}
					});

					Button btnCancel = triggerDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
					btnCancel.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							if (triggerDialog != null)
								triggerDialog.dismiss();
							triggerDialog = null;
						}
					});
				}
			}
		}
	}

	/**
	 * Repeat(TimerItem) button
	 * @param position
	 */
	private void onClickRepeatBtn(final int position) {
		// The radio selection starts from the item's stored repeat mode.
		int i_past_repeat = timerListAdapter.getItem(position).getRepeatState();

		// init number
		i_repeatstate = i_past_repeat;

		if (repeatDialog == null) {
			String[] repeatitems = { getString(R.string.non_repeat), getString(R.string.repeat_self) };

			// for Root Timer 
			if (timerListAdapter.getItem(position).getParentID() == ROOT_TIMER) {
				repeatitems = new String[] { getString(R.string.non_repeat), getString(R.string.repeat_self), getString(R.string.repeat_all) };
			}

			repeatDialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.dialog_title_repeat))
			.setPositiveButton(getString(R.string.btn_text_set) ,null)
			.setNegativeButton(getString(R.string.btn_text_cancel) ,null)
			.setSingleChoiceItems(repeatitems, i_past_repeat, new Dialog.OnClickListener() {
				// Radio button
				@Override
				public void onClick(DialogInterface dialog, int which) {
					i_repeatstate = which;
				}
			}
					)
					.create();

			repeatDialog.setCanceledOnTouchOutside(false);
			repeatDialog.setCancelable(false);
			repeatDialog.show();

			Button btnSet = repeatDialog.getButton(AlertDialog.BUTTON_POSITIVE);

			btnSet.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					TimerBody tmpTimerBody = timerListAdapter.getItem(position);
					// Stores the mode and updates the row's button image together so the two stay
					// in step.
					tmpTimerBody.setRepeatState(i_repeatstate);
					tmpTimerBody.setRepeatBtnImg(i_repeatstate);
					if (repeatDialog != null)
						repeatDialog.dismiss();
					repeatDialog = null;
					timerListAdapter.notifyDataSetChanged();
				}
			});

			Button btnCancel = repeatDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			btnCancel.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (repeatDialog != null)
						repeatDialog.dismiss();
					repeatDialog = null;
				}
			});

		}
	}

	/**
	 * SetTime(TimerItem) button
	 * @param view
	 */
	private void onClickSetTimeBtn(View view)
	{
		// Opens the time picker only when the list has rows; onItemClick further limits this to
		// the initial or time-set states.
		if (!timerListAdapter.isEmpty()) {
			FragmentManager manager = getSupportFragmentManager();
			TimerPickerDialogFragment dialog = new TimerPickerDialogFragment();
			dialog.show(manager);
		}
	}

	/**
	 * True while any timer is running.
	 */
	private boolean checkActiveTimer() {
		// Only STATE_PLAY counts, so a list holding only paused or finished timers lets the
		// refresh task stop.
		for (int i = 0; i < timerListAdapter.getCount(); i++) {
			if (timerListAdapter.getItem(i).getStateFlag() == STATE_PLAY) {
				return true;
			}
		}
		return false;
	}

	private void saveTimerList(String saveFilename) {

		try {
			// Header line is "count\tmaxID". Each timer line then lists ID, set time, ringtone,
			// repeat, trigger, depth, parent ID and child count, followed by child ID and trigger
			// pairs. For example, ID 4 with 90000, no ringtone, root, and one child 5 of type 1 is
			// written as "4\t90000\t\t0\t0\t0\t-1\t1\t5\t1".
			String filepath = getFilesDir().getPath() + "/" + saveFilename;

			File file = new File(filepath);

			if (!file.exists()) {
				file.createNewFile();
			}

			if (file.canWrite()) {
				// FileWriter without the append flag truncates any earlier contents, so each save
				// replaces the file.
				FileWriter fileWriter = new FileWriter(file);
				BufferedWriter buf = new BufferedWriter(fileWriter);
				PrintWriter pw = new PrintWriter(buf);

				pw.println(i_itemcount + "\t" + i_maxTimerID);

				// Rows are written in adapter order, so a load rebuilds the same order.
				for (int i = 0; i < i_itemcount; i++) {
					TimerBody temp = timerListAdapter.getItem(i);
					ArrayList<TriggerChildInfo> tmpChildInfo = temp.getChildInfo();
					StringBuilder buffer = new StringBuilder();
					for (int j = 0; j < tmpChildInfo.size(); j++) {
						buffer.append("\t");
						buffer.append(tmpChildInfo.get(j).i_childTimerID);
						buffer.append("\t");
						buffer.append(tmpChildInfo.get(j).i_childTriggerType);
					}
					pw.println(temp.getTimerID() + "\t" + temp.getDialogSetTime() + "\t" + 
							(TextUtils.isEmpty(temp.getRingtoneUri()) ? "" : temp.getRingtoneUri()) + "\t" +
							temp.getRepeatState() + "\t" + temp.getTriggerType() + "\t" +
							temp.getCurrentDepth() + "\t" + temp.getParentID() + "\t" + tmpChildInfo.size() + buffer.toString());
				}
				// Closing the PrintWriter flushes and closes the whole writer chain; nothing
				// reaches the file before this.
				pw.close();
			} else {
				Toast.makeText(DominoTimer.this, getString(R.string.caution_write_fail), Toast.LENGTH_SHORT).show();
			}
		}

		catch(IOException e) {
			Toast.makeText(DominoTimer.this, "File IO Error : ", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}

	private void loadTimerList(String loadFilename) {

		try {
			String filepath = getFilesDir().getPath() + "/" + loadFilename;

			final File file = new File(filepath);

			if (file.isFile() && file.canRead()) {
				FileReader fileReader = new FileReader(file);
				BufferedReader buf = new BufferedReader(fileReader);
				String line = buf.readLine();
				if (line != null && line.length() > 0) {
					// The header is applied only when it has exactly two fields; otherwise the
					// current count and next ID are kept.
					String[] val = line.split("\t");
					if (val.length == 2) {
						i_itemcount = Integer.parseInt(val[0]);
						i_maxTimerID = Integer.parseInt(val[1]);
					}
					line = buf.readLine();
					while (line != null) {
						// A limit of -1 keeps trailing empty fields, so column positions match
						// what saveTimerList wrote.
						final String[] el = line.split("\t", -1);
						// Lines with eight or fewer columns are skipped without a message.
						if (el.length > ELEMENT_CHILD_CNT) {

							final int tmpId = Integer.parseInt(el[ELEMENT_TIMER_ID]);
							final long tmpSetTime = Long.parseLong(el[ELEMENT_SETTIME]);
							// A silent timer is saved with an empty ringtone and loads as silent.
							final String tmpRingtone = TextUtils.isEmpty(el[ELEMENT_RINGTONE]) ? null : el[ELEMENT_RINGTONE];
							final int tmpRepeat = Integer.parseInt(el[ELEMENT_REPEAT]);
							final int tmpCurrentTrigger = Integer.parseInt(el[ELEMENT_TRIGGER]);
							final int tmpCurrentDepth = Integer.parseInt(el[ELEMENT_DEPTH]);
							final int tmpParentID = Integer.parseInt(el[ELEMENT_PARENT_ID]);
							final int tmpChildCount = Integer.parseInt(el[ELEMENT_CHILD_CNT]);

							// A negative ID or time ends the load with a toast, but rows already
							// posted to handler are still added.
							if ((tmpId >= 0) && (tmpSetTime >= 0)) {
								// The set time is in milliseconds. For example, 3723000 gives 3723
								// seconds: hour 3723/3600 = 1, minute (3723 % 3600)/60 = 2, second
								// 3723 % 60 = 3.
								final int tmpHour = (int) (tmpSetTime / 1000) / 3600;
								final int tmpMinute = (int) (tmpSetTime / 1000 % 3600) / 60;
								final int tmpSecond = (int) (tmpSetTime / 1000) % 60;
										// Each row is built in a posted Runnable. handler runs
										// posts in order, so rows keep file order, but they appear
										// only after this method returns.
										handler.post(new Runnable() {
											public void run() {
												TimerBody item = new TimerBody(DominoTimer.this, tmpId, tmpRingtone);
												item.setDialogSetTime(tmpSetTime);
												item.setDialogSetHour(tmpHour);
												item.setDialogSetMinute(tmpMinute);
												item.setDialogSetSecond(tmpSecond);
												item.setRepeatState(tmpRepeat);
												item.setRepeatBtnImg(tmpRepeat);
												item.setTriggerType(tmpCurrentTrigger);
												item.setCurrentDepth(tmpCurrentDepth);
												item.setParentID(tmpParentID);
												for (int i = 0; i < tmpChildCount; i++) {
													item.setChildInfo(Integer.parseInt(el[(i * 2) + ELEMENT_CHILD_ID]), Integer.parseInt(el[(i * 2) + ELEMENT_CHD_TRGR]));
												}
												// Pads each part to two digits, so 3 becomes "03".
												item.setTextHour(String.format("%1$02d", tmpHour));
												item.setTextMinute(String.format("%1$02d", tmpMinute));
												item.setTextSecond(String.format("%1$02d", tmpSecond));
												// Only a nonzero time moves the row to the time-set
												// state; a zero time leaves the row in the state its
												// constructor set.
												if (tmpSetTime > 0) {
													item.setStateFlag(STATE_SETTIME);
													item.setBtnState(STATE_SETTIME);
													item.modifyTimeTextColor(STATE_SETTIME);
												}
												// These listeners must be attached, or a loaded row
												// could not trigger children or report that it
												// finished.
												item.setTriggerTimerListener(triggerTimer);
												item.setTimerFinishListener(finishTimer);
												timerListAdapter.add(item);
												timerListAdapter.notifyDataSetChanged();
											}
										});
							} else {
								Toast.makeText(this, "File Format Error", Toast.LENGTH_SHORT).show();
								buf.close();
								return;
							}
						}
						line = buf.readLine();
					}
				}
				buf.close();
			} else {
				Toast.makeText(this, getString(R.string.caution_read_fail), Toast.LENGTH_SHORT).show();
			}

		}

		catch(IOException e) {
			e.printStackTrace();
		}

	}

	private void removeTimer(int which) {
		// The order matters. The parent's entry is removed first. clearChildTrigger then makes
		// every descendant a root; it needs those descendants still in the adapter to resolve
		// their IDs. Media and pending handler messages are released before the row leaves the
		// list.
		TimerBody tmpRemoveData = timerListAdapter.getItem(which);

		if (tmpRemoveData.getParentID() != ROOT_TIMER) {
			getTimerBody(tmpRemoveData.getParentID()).removeChildInfo(tmpRemoveData.getTimerID());
		}
		clearChildTrigger(tmpRemoveData);
		clearChildRepeatFlag(tmpRemoveData);
		tmpRemoveData.mediaPlayerRelease();
		tmpRemoveData.removeHandlerMessage();

		timerListAdapter.remove(tmpRemoveData);
		// Keeps the hand-kept count in step with the adapter.
		i_itemcount--;
		if (!(checkActiveTimer()))
			timerTaskStop();
	}

	private void callRemoveTimerDialog(final int position) {
		// Confirmation is required before removeTimer runs. The null check and the manual dismiss
		// follow the same pattern as the other dialogs.
		if (deleteDialog == null) {

			deleteDialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.dialog_title_delete))
			.setPositiveButton(getString(R.string.btn_text_delete) ,null)
			.setNegativeButton(getString(R.string.btn_text_cancel) ,null)
			.create();

			deleteDialog.setCanceledOnTouchOutside(false);
			deleteDialog.setCancelable(false);
			deleteDialog.show();

			Button btnSet = deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE);

			btnSet.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {

					removeTimer(position);

					if (deleteDialog != null)
						deleteDialog.dismiss();
					deleteDialog = null;
					timerListAdapter.notifyDataSetChanged();
				}
			});

			Button btnCancel = deleteDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			btnCancel.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (deleteDialog != null)
						deleteDialog.dismiss();
					deleteDialog = null;
				}
			});
		}
	}

	private void groupTimerInitialize(int currentID) {
		// Collects the root and all its descendants depth-first. With root 1, children 2 and 3,
		// and 4 under 2, the list is [1, 2, 4, 3]. Each timer is stopped and its finish flag
		// cleared. Every timer except currentID also has its media stopped, so the timer that just
		// finished keeps sounding.
		ArrayList<Integer> groupList = new ArrayList<Integer>();
		int rootID = getRootTimerID(currentID);

		groupList.add(rootID);
		createChildList(rootID, groupList);

		TimerBody tmpTimerBody;
		for (int i = 0; i < groupList.size(); i++) {
			tmpTimerBody = getTimerBody(groupList.get(i));
			tmpTimerBody.onClickStopBtnChild();
			tmpTimerBody.clearFinishFlag();
			if (tmpTimerBody.getTimerID() != currentID) {
				tmpTimerBody.mediaStop();
			}
		}
	}

	/**
	 * Pre-order recursion: each child ID is appended before its own children.
	 */
	private void createChildList(int parentID, ArrayList<Integer>idList) {
		TimerBody tmpTimerBody = getTimerBody(parentID);
		ArrayList<TriggerChildInfo> tmpChildInfo = tmpTimerBody.getChildInfo();

		for (int i = 0; i < tmpChildInfo.size(); i++) {
			idList.add(tmpChildInfo.get(i).i_childTimerID);
			createChildList(tmpChildInfo.get(i).i_childTimerID, idList);
		}
	}

	/**
	 * Climbs parent IDs until a timer whose parent is ROOT_TIMER and returns that timer's ID.
	 */
	private int getRootTimerID(int currentID) {
		TimerBody tmpTimerBody = getTimerBody(currentID);
		return ((tmpTimerBody.getParentID() == ROOT_TIMER) ? tmpTimerBody.getTimerID() : getRootTimerID(tmpTimerBody.getParentID()));
	}

	/**
	 * Linear scan by ID. If no ID matches, the last row scanned is returned; the result is null
	 * only when the adapter is empty.
	 */
	private TimerBody getTimerBody(int id) {
		TimerBody tmpTimerBody = null;
		for (int i = 0; i < timerListAdapter.getCount(); i++) {
			tmpTimerBody = timerListAdapter.getItem(i);
			if (tmpTimerBody.getTimerID() == id) {
				break;
			}
		}
		return tmpTimerBody;
	}

	/**
	 * Returns true when every descendant that has left STATE_INIT has its finish flag set in its
	 * parent's entry, checked recursively. Descendants still in STATE_INIT are ignored, and a
	 * timer with no children gives true.
	 */
	private boolean checkChildFinish(int currentID) {
		TimerBody tmpTimerBody = getTimerBody(currentID);
		ArrayList<TriggerChildInfo> tmpChildInfo = tmpTimerBody.getChildInfo();

		for (int i = 0; i < tmpChildInfo.size(); i++) {
			if (getTimerBody(tmpChildInfo.get(i).i_childTimerID).getStateFlag() != STATE_INIT) {
				if (!tmpChildInfo.get(i).b_finishflag) {
					return false;
				} else {
					if (!checkChildFinish(tmpChildInfo.get(i).i_childTimerID)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * The flag lives in the parent's child entry, not in the timer itself, so a root timer records
	 * nothing here.
	 */
	private void setFinishFlag(int currentID) {
		TimerBody tmpTimerBody = getTimerBody(currentID);
		TimerBody tmpParentData;
		ArrayList<TriggerChildInfo> tmpParentChildInfo;

		if (tmpTimerBody.getParentID() != ROOT_TIMER) {
			tmpParentData = getTimerBody(tmpTimerBody.getParentID());
			tmpParentChildInfo = tmpParentData.getChildInfo();
			for (int i = 0; i < tmpParentChildInfo.size(); i++) {
				if (tmpParentChildInfo.get(i).i_childTimerID == currentID) {
					tmpParentChildInfo.get(i).b_finishflag = true;
					return;
				}
			}
		}
	}

	/**
	 * Recomputes depths absolutely: each descendant becomes its parent's depth plus 1, whatever
	 * value it held before.
	 */
	private void incrementDepth(TimerBody parentData) {
		ArrayList<TriggerChildInfo> tmpChildInfo = parentData.getChildInfo();
		for (int i = 0; i < tmpChildInfo.size(); i++) {
			TimerBody tmpTimerBody = getTimerBody(tmpChildInfo.get(i).i_childTimerID);
			tmpTimerBody.setCurrentDepth(parentData.getCurrentDepth() + 1);
			incrementDepth(tmpTimerBody);
		}
	}

	/**
	 * Subtracts the same parentDepth from every descendant. Each depth is read before the
	 * recursion and written after it, so every subtraction is independent. Detaching a depth-1
	 * item with a child at 2 and a grandchild at 3 leaves them at 1 and 2.
	 */
	private void decrementDepth(TimerBody parentData, int parentDepth) {
		ArrayList<TriggerChildInfo> tmpChildInfo = parentData.getChildInfo();
		for (int i = 0; i < tmpChildInfo.size(); i++) {
			TimerBody tmpTimerBody = getTimerBody(tmpChildInfo.get(i).i_childTimerID);
			int tmpDepth = tmpTimerBody.getCurrentDepth();
			decrementDepth(tmpTimerBody, parentDepth);
			tmpTimerBody.setCurrentDepth(tmpDepth - parentDepth);
		}
	}

	private void clearChildTrigger(TimerBody parentData) {
		ArrayList<TriggerChildInfo> tmpChildInfo = parentData.getChildInfo();
		// The loop ends only when removeChildInfo shrinks the list held in tmpChildInfo. Each
		// child and its subtree are made roots at depth 0 before the entry is removed.
		while (tmpChildInfo.size() != 0) {
			TimerBody tmpTimerBody = getTimerBody(tmpChildInfo.get(0).i_childTimerID);
			tmpTimerBody.setParentID(ROOT_TIMER);
			tmpTimerBody.setCurrentDepth(0);
			clearChildTrigger(tmpTimerBody);
			parentData.removeChildInfo(tmpChildInfo.get(0).i_childTimerID);
		}
		// The item itself also becomes a root with no trigger, since removal and drag both call
		// this.
		parentData.setParentID(ROOT_TIMER);
		parentData.setTriggerType(TRIGGER_TYPE_NONE);
		parentData.setCurrentDepth(0);
	}

	/**
	 * Resets this item and every descendant to repeat once, so no subtree keeps a self or all mode
	 * after its links change.
	 */
	private void clearChildRepeatFlag(TimerBody parentData) {
		ArrayList<TriggerChildInfo> tmpChildInfo = parentData.getChildInfo();
		for (int i = 0; i < tmpChildInfo.size(); i++) {
			TimerBody tmpTimerBody = getTimerBody(tmpChildInfo.get(i).i_childTimerID);
			tmpTimerBody.setRepeatState(REPEAT_MODE_ONCE);
			tmpTimerBody.setRepeatBtnImg(REPEAT_MODE_ONCE);
			clearChildRepeatFlag(tmpTimerBody);
		}
		parentData.setRepeatState(REPEAT_MODE_ONCE);
		parentData.setRepeatBtnImg(REPEAT_MODE_ONCE);
	}

	private void onCallPhoneAlarmControl(boolean b_muteflg) {
		// The volumes are captured only the first time the manager is fetched, so later volume
		// changes on the device are not picked up.
		if (mAudioManager == null) {
			mAudioManager= (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (i_maxVolume == 0)
				i_maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			if (i_currentVolume == 0)
				i_currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}

		// Muting passes 0; otherwise the level is the ratio of the captured volumes. With current
		// 6 and max 15 the level is 0.4. The i_maxVolume check avoids dividing by zero.
		float f_setvolume = 0;
		if (!b_muteflg) {
			if (i_maxVolume != 0)
				f_setvolume = ((float) i_currentVolume / i_maxVolume);
		}
		for (int i = 0; i < timerListAdapter.getCount(); i++) {
			timerListAdapter.getItem(i).mediaPlayerVolume(f_setvolume, f_setvolume);
		}
	}

	/*
	 * Callback Listener
	 */

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The switch uses the clicked view's ID, so each row button arrives here together with its
		// row position.
		i_currentPosition = position; // item position

		switch (view.getId()) {
		case R.id.imgbtn_repeat:
			onClickRepeatBtn(position);
			break;
		case R.id.imgbtn_settime:
			TimerBody item = timerListAdapter.getItem(position);
			// Time and media can be changed only in the initial or time-set states.
			if (item.getStateFlag() <= STATE_SETTIME)
				onClickSetTimeBtn(view);
			break;
		case R.id.imgbtn_stop:
			item = timerListAdapter.getItem(position);
			item.onClickStopBtnChild();
			break;
		case R.id.imgbtn_playpause:
			item = timerListAdapter.getItem(position);
			// Play/pause is ignored for rows with no time set and for finished rows; otherwise it
			// also starts the refresh task.
			if ((item.getStateFlag() != STATE_INIT) && (item.getStateFlag() != STATE_FINISH)) {
				item.onClickPlayPauseBtnChild();
				RefreshScreenTimer();
			}
			break;
		case R.id.imgbtn_media:
			item = timerListAdapter.getItem(position);
			if (item.getStateFlag() <= STATE_SETTIME)
				onClickMediaSelectBtn(view);
			break;
		default:
			break;
		}

		// After any click, the refresh stops if no row is left playing.
		if (!checkActiveTimer()) {
			timerTaskStop();
		}

		timerListAdapter.notifyDataSetChanged(); // Screen Refresh
	}

	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Moving is refused while the refresh runs, because moving rows changes trigger links.
			if (isActiveTimer) {
				Toast.makeText(getApplication(), getString(R.string.caution_move), Toast.LENGTH_SHORT).show();
			} else {
				// Both indices are checked against the hand-kept count before the adapter is
				// touched.
				if ((i_itemcount > from) && (i_itemcount > to)) {
					// Dropping a row back where it started opens the delete confirmation instead
					// of moving it.
					if (from == to) {
						callRemoveTimerDialog(from);
					} else {
						// A moved row loses its parent link, its children and its repeat mode,
						// because triggers depend on the row above and that row changes. Its media
						// is stopped before it is reinserted at the target index.
						TimerBody item = timerListAdapter.getItem(from);
						if (item.getParentID() != ROOT_TIMER) {
							getTimerBody(item.getParentID()).removeChildInfo(item.getTimerID());
						}
						clearChildTrigger(item);
						clearChildRepeatFlag(item);
						item.mediaStop();
						timerListAdapter.remove(item);

						timerListAdapter.insert(item, to);
					}
					if (!checkActiveTimer())
						timerTaskStop();
				}
			}
		}
	};

	// Tap Callback
	private TouchListView.DoubleTapListener onDoubleTap = new TouchListView.DoubleTapListener() {
		@Override
		public void doubletap(final int which) {
			if (isActiveTimer) {
				Toast.makeText(getApplication(), getString(R.string.caution_trigger), Toast.LENGTH_SHORT).show();
			} else {
				// Opens the trigger dialog only when idle and when the index is within the
				// hand-kept count.
				if (i_itemcount > which)
					onTriggerMenu(which);
			}
		}
	};

	// Tap Callback
	private TouchListView.SingleTapListener onSingleTap = new TouchListView.SingleTapListener() {
		@Override
		public void singletap(final int which) {
			// Silences only this row's media, but cancels vibration for all rows.
			if (i_itemcount > which) {
				TimerBody tmpData = timerListAdapter.getItem(which);
				tmpData.mediaStop();
				vibrator.cancel();
			}
		}
	};

	// timer start Callback
	private TimerBody.TriggerTimerListener triggerTimer = new TimerBody.TriggerTimerListener() {
		// Called with the ID of a timer to start. A time-set timer starts. A paused or playing
		// timer only shows a toast. A finished timer is stopped and then started again. A timer
		// with no time set is ignored.
		public void triggerTimer(final int id) {
			if (timerListAdapter.getCount() == 0) return;
			TimerBody tmpTimerBody = getTimerBody(id);
			if (tmpTimerBody != null) {
				switch (tmpTimerBody.getStateFlag()) {
				case STATE_SETTIME:
					tmpTimerBody.onClickPlayPauseBtnChild();
					break;
				case STATE_PAUSE:
				case STATE_PLAY:
					Toast.makeText(getApplication(), getString(R.string.caution_already), Toast.LENGTH_LONG).show();
					break;
				case STATE_FINISH:
					tmpTimerBody.onClickStopBtnChild();
					tmpTimerBody.onClickPlayPauseBtnChild();
					break;
				case STATE_INIT:
					break;
				}
			}
		}
	};

	// Phone State Callback
	private PhoneStateListener mTelephoneStateListener = new PhoneStateListener() {
		// Call status
		@Override
		public void onCallStateChanged(int state, String number) {
			// A ringing or answered call mutes every row; returning to idle restores the captured
			// volume ratio.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				onCallPhoneAlarmControl(false);
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				onCallPhoneAlarmControl(true);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				onCallPhoneAlarmControl(true);
				break;
			}
		}
	};

	// Finish Callback
	private TimerBody.TimerFinishListener finishTimer = new TimerBody.TimerFinishListener() {
		@Override
		public void callTimerFinish(final int id) {
			// Marks this timer finished in its parent's entry and vibrates once if enabled, then
			// picks a restart rule by repeat mode.
			if (timerListAdapter.getCount() == 0) return;
			TimerBody tmpTimerBody = getTimerBody(id);

			// Add to the Finish Flag
			setFinishFlag(id);

			if (b_vibrateflag)
				vibrator.vibrate(pattern, -1);

			int tmpRootID = getRootTimerID(id);

			// Repeat self: stop, then start this timer again.
			if (tmpTimerBody.getRepeatState() == REPEAT_MODE_SELF) {
				tmpTimerBody.onClickStopBtnChild();
				tmpTimerBody.onClickPlayPauseBtnChild();
			} else if ((tmpTimerBody.getRepeatState() == REPEAT_MODE_ONCE) && (getTimerBody(tmpRootID).getRepeatState() == REPEAT_MODE_ALL)) {
				if ((getTimerBody(tmpRootID).getStateFlag() == STATE_FINISH) && checkChildFinish(tmpRootID)) {
					groupTimerInitialize(id);
					getTimerBody(tmpRootID).onClickPlayPauseBtnChild();
				}
			} else if ((getTimerBody(id).getRepeatState() == REPEAT_MODE_ALL) && checkChildFinish(id)) {
				groupTimerInitialize(id);
				tmpTimerBody.onClickStopBtnChild();
				tmpTimerBody.onClickPlayPauseBtnChild();
			}

			// Stops the refresh if this finish left nothing playing.
			if (!checkActiveTimer()) {
				timerTaskStop();
			}
		}
	};

	// Menu and back keys act on key up
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The menu key opens options on key up and is still passed on to super.
		if(event.getKeyCode() == KeyEvent.KEYCODE_MENU){
			if(event.getAction() == KeyEvent.ACTION_UP){
				onClickMenu(null);
			}
		}
		// Back is consumed on key up and shows the finish confirmation instead of closing straight
		// away.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			if(event.getAction() == KeyEvent.ACTION_UP){
				onClickBack(null);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	// Response configuration changes
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// "init" clears the list. A load request with a nonempty file name clears the list before
		// loading, so loaded rows are not mixed with existing ones.
		if (data != null) {
			switch (requestCode) {
			case MENU_RQ_CODE:
				if (data.getBooleanExtra("init", false)) 
					timerListClear();
				if (data.getBooleanExtra("load_flag", false) && (data.getStringExtra("loadfilename").length() > 0)) {
					timerListClear();
					loadTimerList(data.getStringExtra("loadfilename"));
				}
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Preferences are reread on every resume, so changes made on the options screen take
		// effect on return. An empty stored ringtone becomes null.
		preferences = getSharedPreferences("menuitem", MODE_PRIVATE);
		editor = preferences.edit();
		defUrl = preferences.getString("defaultringtone", "");
		if (defUrl.length() == 0) defUrl = null;
		b_vibrateflag = preferences.getBoolean("vibrate", false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The call listener is unregistered first, so muting and teardown below are not undone by
		// a late call-state event.
		mTelephonyManager.listen(mTelephoneStateListener, PhoneStateListener.LISTEN_NONE);
		onCallPhoneAlarmControl(true);
		// Each removeTimer releases that row's media and handler messages, which the final adapter
		// clear would not do.
		while (timerListAdapter.getCount() > 0) {
			removeTimer(0);
		}
		vibrator.cancel();

		// Google Analytics
		EasyTracker.getInstance().activityStop(this);

		// Destroy the AdView.
		adView.destroy();
		timer.cancel();

		timerListAdapter.clear();
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}

	}
}
