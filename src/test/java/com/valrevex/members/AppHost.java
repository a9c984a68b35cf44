package com.valrevex.members;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the device's part around the app under Robolectric (the host): the running task list that
 * MainActivity.onResume reads, the launch through Splash, and waiting for the app's AsyncTasks.
 */
final class AppHost {

	private AppHost() {
	}

	/** Reports the app's task with the given activity on top, as a device does. */
	static void registerTask(Class<? extends Activity> top) {
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, top);
		// Replaces the whole task list with this single task.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/** Launches Splash with the given intent, lets its 750 ms pass and starts what it hands on to. */
	static MainActivity launch(Intent splashIntent) {
		// MainActivity must already be on top, because its onResume reads the task list.
		registerTask(MainActivity.class);
		Splash splash = Robolectric.buildActivity(Splash.class, splashIntent).setup().get();
		// Advances the looper clock 750 ms so Splash's delayed hand-off runs. A shorter wait
		// leaves no started activity to read.
		ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
		// null if Splash started nothing.
		Intent next = shadowOf(splash).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/**
	 * Runs the main looper and waits for the AsyncTask pool until both stay quiet for 100 ms (a
	 * task just handed to a new pool thread is not counted as active until that thread runs).
	 */
	static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long deadline = System.currentTimeMillis() + 30000;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		int quiet = 0;
		while (System.currentTimeMillis() < deadline) {
			main.idle();
			// Any busy round resets the count. The main looper is idled first so tasks it posts
			// are counted.
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && main.isIdle() ? quiet + 1 : 0;
			// Five quiet rounds with a 20 ms sleep each make about 100 ms of quiet.
			if (quiet == 5) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and returns early without asserting.
				Thread.currentThread().interrupt();
				return;
			}
		}
		throw new AssertionError("app still busy after 30 s");
	}
}
