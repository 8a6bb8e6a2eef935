/*
 * Models one countdown timer shown as a list row: it keeps the set duration, the remaining time as
 * zero-padded strings, a text color and drawable IDs for the row's buttons, and moves between
 * init, set-time, play, pause and finish states. While running, the inner Handler reposts itself
 * every 20 ms and each tick recomputes the remaining time from a deadline in elapsed-realtime
 * milliseconds. At zero it enters finish, triggers "after" children through TriggerTimerListener,
 * may play the ringtone for a limited time, and reports through TimerFinishListener. Starting from
 * set-time triggers "same" children, so the finish listener must be set before a timer can reach
 * zero and the trigger listener before any child is registered.
 */
package net.minemex.dominotimer;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

public class TimerBody {
	// thread looper
	protected class Looper extends Handler {
		private boolean isUpdate = false;

		public Looper() {
			// The no-argument Handler constructor binds to the calling thread's Looper, so
			// TimerBody must be built on a thread that has one, normally the UI thread.
			super();
		}

		public void start() {
			isUpdate = true;
			// Calling handleMessage directly refreshes the display at once instead of waiting for
			// the first 20 ms delay.
			handleMessage(new Message());
		}

		public void stop() {
			// Only clears the flag: a message already queued still arrives, removes its pending
			// copies and posts no successor, so the chain ends within one tick.
			isUpdate = false;
		}

		@Override
		public void handleMessage(Message msg) {
			// Dropping pending messages first keeps repeated start() calls from running several 20
			// ms chains in parallel.
			this.removeMessages(0);

			if (isUpdate) {
				displayUpdate();
				this.sendMessageDelayed(this.obtainMessage(0), 20);
			}
		}
	}

	/* Timer Anchor State */
	private static final int TRIGGER_TYPE_NONE = 0;
	private static final int TRIGGER_TYPE_AFTER = 1;
	private static final int TRIGGER_TYPE_SAME = 2;

	/* Timer Repeat State */
	private static final int REPEAT_MODE_ONCE = 0;
	private static final int REPEAT_MODE_SELF = 1;
	private static final int REPEAT_MODE_ALL = 2;

	/**
	 * Parent ID for a timer that is not a child of any other timer.
	 */
	private static final int ROOT_TIMER = -1;

	/* Timer State */
	private static final int STATE_INIT = 0;
	private static final int STATE_SETTIME = 1;
	private static final int STATE_PLAY = 2;
	private static final int STATE_PAUSE = 3;
	private static final int STATE_FINISH = 4;

	/**
	 * One entry per child timer: its ID, whether it starts together with this timer
	 * (TRIGGER_TYPE_SAME) or when this one finishes (TRIGGER_TYPE_AFTER), and a finish flag that
	 * this class only resets.
	 */
	static class TriggerChildInfo {
		int i_childTimerID;
		int i_childTriggerType;
		boolean b_finishflag;
	}

	/**
	 * Milliseconds, 30 s, after which a posted stopTask may silence the alarm.
	 */
	private static final int ALARM_PLAY_TIME = 30000;

	private int i_timerID;
	/**
	 * Duration in ms taken from the set-time dialog; turned into a deadline when play starts.
	 */
	private long l_inputTime;
	/**
	 * Absolute deadline on the SystemClock.elapsedRealtime() scale, so wall-clock changes do not
	 * affect the countdown.
	 */
	private long l_setTime;
	/**
	 * elapsedRealtime() at the moment of pausing, used to push the deadline back on resume.
	 */
	private long l_pauseTime;

	private int i_hour;
	private int i_minute;
	private int i_second;
	private int i_setHour;
	private int i_setMinute;
	private int i_setSecond;
	private int i_textColorId;

	private String text_hour;
	private String text_minute;
	private String text_second;

	private String defUri;
	private int i_stateflg;
	private int i_TriggerType;
	private int i_TriggerParentID;
	private int i_CurrentDepth;

	Resources resColor;
	int color_gray;
	int color_green;
	int color_blue;
	int color_red;
	private ArrayList<TriggerChildInfo> mTriggerChildInfo = new ArrayList<TriggerChildInfo>();

	private int i_settimeBtnId;
	private int i_stopBtnId;
	private int i_playBtnId;
	private int i_anchorBtnId;
	private int i_mediaBtnId;
	private int i_repeatflgBtnId;
	private int i_repeatflg;

	private Looper looper;
	private Uri mRingtoneUri;
	private MediaPlayer mPlayer;
	private Context currentContext;
	private boolean isSilent = true;
	/**
	 * Number of stopTask posts still pending; the sound stops only when the last one runs.
	 */
	private int i_alarmcounter;
	private Handler mediaStopHandler;
	private Runnable stopTask;

	/**
	 * A null uri leaves the timer silent; a non-null one is parsed and used as the alarm sound.
	 */
	public TimerBody(Context parent, int id, String uri) {
		looper = new Looper();
		mPlayer = new MediaPlayer();

		i_timerID = id;
		defUri = uri;

		if (defUri != null) {
			setRingtone(Uri.parse(uri));
			isSilent = false;
		}

		setCurrentContext(parent);

		// The context must be stored before this line because the colors are read from its
		// resources.
		resColor = currentContext.getResources();
		color_gray = resColor.getColor(R.color.gray);
		color_green = resColor.getColor(R.color.green);
		color_blue = resColor.getColor(R.color.blue);
		color_red = resColor.getColor(R.color.red);

		init();
		// Creates mediaStopHandler and stopTask, which the completion listener and displayUpdate
		// use later.
		AlarmRingStop();

		// init() zeroed the set fields, so a new timer shows "00" in each field.
		setTextHour(String.format("%1$02d", i_setHour));
		setTextMinute(String.format("%1$02d", i_setMinute));
		setTextSecond(String.format("%1$02d", i_setSecond));

		// finish play back, reset counter
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					if (!isSilent && mPlayer != null) {
						mPlayer.stop();
						mPlayer.reset();
						i_alarmcounter = 0;
						mediaStopHandler.removeCallbacks(stopTask);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		});
	}

	// set current timer context
	private void setCurrentContext(Context context) {
		currentContext = context;
	}

	/**
	 * Each finish posts one stopTask and increments the counter, so the sound ends 30 s after the
	 * latest finish. Example: finishes at t=0 s and t=10 s give counter 2; the task at 30 s drops
	 * it to 1 and the task at 40 s calls mediaStop().
	 */
	private void AlarmRingStop() {
		mediaStopHandler = new Handler();
		stopTask = new Runnable() {
			@Override
			public void run() {
				if (i_alarmcounter == 1) {
					mediaStop();
				} else if (i_alarmcounter > 1) {
					i_alarmcounter--;
				}
			}
		};
	}

	public int getTimerID() {
		return i_timerID;
	}

	/*---------------------------------------------------------------
	 * call set/get
	 ---------------------------------------------------------------*/
	public void setDefaultUri(String uri) {
		defUri = uri;
	}

	public String getDefaultUri() {
		return defUri;
	}

	public void setDialogSetTime(long settime) {
		l_inputTime = settime;
	}

	public long getDialogSetTime() {
		return l_inputTime;
	}

	public void setDialogSetHour(int hour) {
		i_setHour = hour;
	}

	public int getDialogSetHour() {
		return i_setHour;
	}

	public void setDialogSetMinute(int minute) {
		i_setMinute = minute;
	}

	public int getDialogSetMinute() {
		return i_setMinute;
	}

	public void setDialogSetSecond(int second) {
		i_setSecond = second;
	}

	public int getDialogSetSecond() {
		return i_setSecond;
	}

	public void setImgBtnSetTime(int resId) {
		i_settimeBtnId = resId;
	}

	public int getImgBtnSetTime() {
		return i_settimeBtnId;
	}

	public void setImgBtnStop(int resId) {
		i_stopBtnId = resId;
	}

	public int getImgBtnStop() {
		return i_stopBtnId;
	}

	public void setImgBtnPlay(int resId) {
		i_playBtnId = resId;
	}

	public int getImgBtnPlay() {
		return i_playBtnId;
	}

	public void setImgBtnAnchor(int resId) {
		i_anchorBtnId = resId;
	}

	public int getImgBtnAnchor() {
		return i_anchorBtnId;
	}

	public void setImgBtnMedia(int resId) {
		i_mediaBtnId = resId;
	}

	public int getImgBtnMedia() {
		return i_mediaBtnId;
	}

	public void setImgBtnRepeat(int resId) {
		i_repeatflgBtnId = resId;
	}

	public int getImgBtnRepeat() {
		return i_repeatflgBtnId;
	}

	public int getTimeTextColor() {
		return i_textColorId;
	}

	public void setTextHour(String text) {
		text_hour = text;
	}

	public String getTextHour() {
		return text_hour;
	}

	public void setTextMinute(String text) {
		text_minute = text;
	}

	public String getTextMinute() {
		return text_minute;
	}

	public void setTextSecond(String text) {
		text_second = text;
	}

	public String getTextSecond() {
		return text_second;
	}

	// timer flag
	public void setStateFlag(int state) {
		i_stateflg = state;
	}

	public int getStateFlag() {
		return i_stateflg;
	}

	/**
	 * Updates only the button drawables for the given state; the state flag and text color stay as
	 * they were.
	 */
	public void setBtnState(int state) {
		setBtnEnable(state);
	}

	// for ringtone
	public String getRingtoneUri() {
		return (mRingtoneUri == null) ? null : mRingtoneUri.toString();
	}

	/**
	 * A null Uri makes the timer silent, and displayUpdate then skips all MediaPlayer calls.
	 */
	public void setRingtone(Uri resId) {
		if (resId == null) {
			mRingtoneUri = null;
			isSilent = true;
		} else {
			mRingtoneUri = resId;
			isSilent = false;
		}
	}

	public int getRepeatState() {
		return i_repeatflg;
	}

	public void setRepeatState(int state) {
		i_repeatflg = state;
	}

	public int getTriggerType() {
		return i_TriggerType;
	}

	/**
	 * Also switches the anchor icon so the row reflects the new trigger type.
	 */
	public void setTriggerType(int type) {
		i_TriggerType = type;
		setAnchorBtnImg(type);
	}

	public int getParentID() {
		return i_TriggerParentID;
	}

	public void setParentID(int id) {
		i_TriggerParentID = id;
	}

	public int getCurrentDepth() {
		return i_CurrentDepth;
	}

	public void setCurrentDepth(int depth) {
		i_CurrentDepth = depth;
	}

	/**
	 * Returns the live list, so callers' changes affect which children are triggered.
	 */
	public ArrayList<TriggerChildInfo> getChildInfo() {
		return mTriggerChildInfo;
	}

	/**
	 * Updates the trigger type if the child ID is already present, keeping its finish flag;
	 * otherwise appends a new entry with the flag cleared.
	 */
	public void setChildInfo(int id, int type) {
		boolean flag = false;
		for (int i = 0; i < mTriggerChildInfo.size(); i++) {
			if (mTriggerChildInfo.get(i).i_childTimerID == id) {
				mTriggerChildInfo.get(i).i_childTriggerType = type;
				flag = true;
				break;
			}
		}
		if (!flag) {
			TriggerChildInfo tmp = new TriggerChildInfo();
			tmp.i_childTimerID = id;
			tmp.i_childTriggerType = type;
			tmp.b_finishflag = false;
			mTriggerChildInfo.add(tmp);
		}
	}

	/**
	 * Drops the entry with the given child ID; an unknown ID leaves the list unchanged.
	 */
	public void removeChildInfo(int id) {
		for (int i = 0; i < mTriggerChildInfo.size(); i++) {
			if (mTriggerChildInfo.get(i).i_childTimerID == id) {
				mTriggerChildInfo.remove(i);
			}
		}
	}

	/*---------------------------------------------------------------
	 * Timer Start
	 ---------------------------------------------------------------*/
	private void init() {
		i_hour = 0;
		i_minute = 0;
		i_second = 0;
		i_setHour = 0;
		i_setMinute = 0;
		i_setSecond = 0;
		l_setTime = 0;
		i_TriggerType = TRIGGER_TYPE_NONE;
		i_TriggerParentID = ROOT_TIMER;
		i_CurrentDepth = 0;
		setAnchorBtnImg(i_TriggerType);
		i_repeatflg = REPEAT_MODE_ONCE;
		setRepeatState(i_repeatflg);
		setImgBtnRepeat(R.drawable.icon_onlyonce);
		i_stateflg = STATE_INIT;
		setBtnEnable(i_stateflg);
		modifyTimeTextColor(i_stateflg);
		i_alarmcounter = 0;
	}

	/**
	 * After release the player cannot be reused by this object.
	 */
	public void mediaPlayerRelease() {
		// isPlaying() can throw IllegalStateException on a player in an error state, which is
		// caught here.
		try {
			if (mPlayer != null) {
				if (mPlayer.isPlaying()) {
					mPlayer.stop();
				}
				mPlayer.release();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public void mediaPlayerVolume(float left_volume, float right_volume) {
		if (mPlayer != null) {
			mPlayer.setVolume(left_volume, right_volume);
		}
	}

	/**
	 * Resets every child's finish flag; used when the timer returns to set-time.
	 */
	public void clearFinishFlag() {
		for (int i = 0; i < mTriggerChildInfo.size(); i++) {
			mTriggerChildInfo.get(i).b_finishflag = false;
		}
	}

	@SuppressWarnings("deprecation")
	public void onClickPlayPauseBtnChild() {
		// Set-time to play: the deadline is now plus the chosen duration, e.g. 90000 ms at
		// elapsedRealtime 1,000,000 gives l_setTime 1,090,000. "Same" children are triggered only
		// after this timer is in STATE_PLAY.
		if (i_stateflg == STATE_SETTIME) {
			l_pauseTime = 0;
			l_setTime = l_inputTime + SystemClock.elapsedRealtime();
			looper.start();
			i_stateflg = STATE_PLAY;
			setBtnEnable(i_stateflg);
			modifyTimeTextColor(i_stateflg);
			for (int i = 0; i < mTriggerChildInfo.size(); i++) {
				if (mTriggerChildInfo.get(i).i_childTriggerType == TRIGGER_TYPE_SAME) {
					mTriggerTimerListener
							.triggerTimer(mTriggerChildInfo.get(i).i_childTimerID);
				}
			}
		} else if (i_stateflg == STATE_PLAY) {
			looper.stop();
			// Records the pause instant; the countdown freezes because the looper no longer
			// refreshes.
			l_pauseTime = SystemClock.elapsedRealtime();
			i_stateflg = STATE_PAUSE;
			setBtnEnable(i_stateflg);
			modifyTimeTextColor(i_stateflg);
		} else if (i_stateflg == STATE_PAUSE) {
			// Resume shifts the deadline by the paused span: paused at 1,030,000 and resumed at
			// 1,040,000 moves 1,090,000 to 1,100,000, so 60 s still remain.
			l_setTime += SystemClock.elapsedRealtime() - l_pauseTime;
			looper.start();
			i_stateflg = STATE_PLAY;
			setBtnEnable(i_stateflg);
			modifyTimeTextColor(i_stateflg);
		}
	}

	// stop button
	@SuppressWarnings("deprecation")
	public void onClickStopBtnChild() {
		// From play or pause the refresh loop is stopped and the display reset to the set time;
		// from finish the loop has already stopped. The alarm sound is not touched here.
		if (i_stateflg == STATE_PLAY || i_stateflg == STATE_PAUSE) {
			looper.stop();
			i_hour = i_setHour;
			i_minute = i_setMinute;
			i_second = i_setSecond;
			setTextHour(String.format("%1$02d", i_hour));
			setTextMinute(String.format("%1$02d", i_minute));
			setTextSecond(String.format("%1$02d", i_second));
			i_stateflg = STATE_SETTIME;
			setBtnEnable(i_stateflg);
			modifyTimeTextColor(i_stateflg);
			clearFinishFlag();
		} else if (i_stateflg == STATE_FINISH) {
			i_hour = i_setHour;
			i_minute = i_setMinute;
			i_second = i_setSecond;
			setTextHour(String.format("%1$02d", i_hour));
			setTextMinute(String.format("%1$02d", i_minute));
			setTextSecond(String.format("%1$02d", i_second));
			i_stateflg = STATE_SETTIME;
			setBtnEnable(i_stateflg);
			modifyTimeTextColor(i_stateflg);
			clearFinishFlag();
		}
	}

	// stop media (alarm sound)
	@SuppressWarnings("deprecation")
	public void mediaStop() {
		try {
			// Zeroing the counter and dropping the pending stopTasks keeps an old task from
			// stopping a later alarm early.
			i_alarmcounter = 0;
			mediaStopHandler.removeCallbacks(stopTask);
			if (!isSilent && mPlayer != null && mPlayer.isPlaying()) {
				mPlayer.stop();
				mPlayer.reset();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unknown repeat values leave the current icon unchanged.
	 */
	public void setRepeatBtnImg(int state) {
		switch (state) {
		case REPEAT_MODE_ONCE:
			setImgBtnRepeat(R.drawable.icon_onlyonce);
			break;
		case REPEAT_MODE_SELF:
			setImgBtnRepeat(R.drawable.icon_repeat);
			break;
		case REPEAT_MODE_ALL:
			setImgBtnRepeat(R.drawable.icon_repeat_all);
			break;
		default:
			break;
		}

	}

	public void setAnchorBtnImg(int state) {
		switch (state) {
		case TRIGGER_TYPE_NONE:
			setImgBtnAnchor(R.drawable.icon_anchor);
			break;
		case TRIGGER_TYPE_AFTER:
			setImgBtnAnchor(R.drawable.icon_child);
			break;
		case TRIGGER_TYPE_SAME:
			setImgBtnAnchor(R.drawable.icon_same);
			break;
		default:
			break;
		}
	}

	/**
	 * Play and pause share blue; any unknown state falls back to gray.
	 */
	public void modifyTimeTextColor(int flag) {
		switch (flag) {
		case STATE_INIT:
			i_textColorId = color_gray;
			break;
		case STATE_SETTIME:
			i_textColorId = color_green;
			break;
		case STATE_PAUSE:
		case STATE_PLAY:
			i_textColorId = color_blue;
			break;
		case STATE_FINISH:
			i_textColorId = color_red;
			break;
		default:
			i_textColorId = color_gray;
			break;
		}
	}

	/**
	 * Drops a queued tick without clearing isUpdate, so a later start() resumes refreshing
	 * normally.
	 */
	public void removeHandlerMessage() {
		if (looper != null) {
			looper.removeMessages(0);
		}
	}

	/**
	 * Maps each state to the button icons the row shows; an unknown state leaves all icons as they
	 * were.
	 */
	private void setBtnEnable(int flag) {
		switch (flag) {
		case STATE_INIT:
			setImgBtnPlay(R.drawable.icon_play_disable);
			setImgBtnSetTime(R.drawable.icon_settime_enable);
			setImgBtnStop(R.drawable.icon_stop_disable);
			setImgBtnMedia(R.drawable.icon_media_enable);
			break;
		case STATE_SETTIME:
			setImgBtnPlay(R.drawable.icon_play_enable);
			setImgBtnSetTime(R.drawable.icon_settime_enable);
			setImgBtnStop(R.drawable.icon_stop_disable);
			setImgBtnMedia(R.drawable.icon_media_enable);
			break;
		case STATE_PLAY:
			setImgBtnPlay(R.drawable.icon_pause_enable);
			setImgBtnSetTime(R.drawable.icon_settime_disable);
			setImgBtnStop(R.drawable.icon_stop_enable);
			setImgBtnMedia(R.drawable.icon_media_disable);
			break;
		case STATE_PAUSE:
			setImgBtnPlay(R.drawable.icon_play_enable);
			setImgBtnSetTime(R.drawable.icon_settime_disable);
			setImgBtnStop(R.drawable.icon_stop_enable);
			setImgBtnMedia(R.drawable.icon_media_disable);
			break;
		case STATE_FINISH:
			setImgBtnPlay(R.drawable.icon_play_disable);
			setImgBtnSetTime(R.drawable.icon_settime_disable);
			setImgBtnStop(R.drawable.icon_stop_enable);
			setImgBtnMedia(R.drawable.icon_media_disable);
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	private void displayUpdate() {
		// Integer division splits the remaining milliseconds, e.g. 3,725,400 ms is 3725 s, so 1 h,
		// 2 min, 5 s. Each line reads the clock separately, so the fields can come from slightly
		// different instants.
		i_hour = (int) (((l_setTime - SystemClock.elapsedRealtime()) / 1000) / 3600);
		i_minute = (int) (((l_setTime - SystemClock.elapsedRealtime()) / 1000) % 3600 / 60);
		i_second = (int) (((l_setTime - SystemClock.elapsedRealtime()) / 1000) % 60);

		// Any remaining time at or below zero ends the countdown, even if a tick arrives late.
		if ((l_setTime - SystemClock.elapsedRealtime()) <= 0) {
			looper.stop();
			try {
				i_stateflg = STATE_FINISH;
				setBtnEnable(i_stateflg);
				modifyTimeTextColor(i_stateflg);
				setTextHour(String.format("%1$02d", 0));
				setTextMinute(String.format("%1$02d", 0));
				setTextSecond(String.format("%1$02d", 0));

				for (int i = 0; i < mTriggerChildInfo.size(); i++) {
					if (mTriggerChildInfo.get(i).i_childTriggerType == TRIGGER_TYPE_AFTER) {
						mTriggerTimerListener
								.triggerTimer(mTriggerChildInfo.get(i).i_childTimerID);
					}
				}

				// If the sound is still playing from an earlier finish it is not restarted, but
				// another stopTask is posted, extending playback by 30 s from now.
				if (!isSilent) {
					if (!mPlayer.isPlaying()) {
						mPlayer.reset();
						mPlayer.setDataSource(currentContext, mRingtoneUri);
						mPlayer.prepare();
						mPlayer.start();
					}
					mediaStopHandler.postDelayed(stopTask, ALARM_PLAY_TIME);
					i_alarmcounter++;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// Only an I/O failure, such as a missing ringtone file, tells the user; other
				// exceptions are only logged.
				Toast.makeText(currentContext,
						currentContext.getString(R.string.error_ringtone_not_found),
						Toast.LENGTH_LONG).show();
			} finally {
				// The finally block reports the finish even when preparing or starting the sound
				// threw.
				mTimerFinishListener.callTimerFinish(i_timerID);
			}
		} else {
			setTextHour(String.format("%1$02d", i_hour));
			setTextMinute(String.format("%1$02d", i_minute));
			setTextSecond(String.format("%1$02d", i_second));
		}
	}

	/*---------------------------------------------------------------
	 * Timer Finish Listener
	 ---------------------------------------------------------------*/
	public static interface TimerFinishListener {
		/**
		 * Receives the ID of the timer that just reached zero.
		 */
		public void callTimerFinish(int counterId);
	}

	// Timer Finish Listener
	private TimerFinishListener mTimerFinishListener;

	public void setTimerFinishListener(TimerFinishListener l) {
		mTimerFinishListener = l;
	}

	/*---------------------------------------------------------------
	 * TriggerTimer Listener
	 ---------------------------------------------------------------*/
	public static interface TriggerTimerListener {
		/**
		 * Receives the ID of the child timer that should now start.
		 */
		public void triggerTimer(int counterId);
	}

	// Trigger Timer Listener
	private TriggerTimerListener mTriggerTimerListener;

	public void setTriggerTimerListener(TriggerTimerListener l) {
		mTriggerTimerListener = l;
	}
}
