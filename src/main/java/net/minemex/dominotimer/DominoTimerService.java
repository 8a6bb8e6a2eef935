package net.minemex.dominotimer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started (not bound) while DominoTimer is open, so that the app's process, and with it the
 * timers' handlers and alarms, keeps running when the screen is left.
 */
public class DominoTimerService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it kills the process, so the
		// process comes back.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
