/*
 * Runs every app test under Robolectric after starting the in-JVM API server once per class and
 * routing http traffic to it through the JVM proxy properties. Before each test it stops what the
 * previous test's app left running and resets the app's static state. Helpers then start the app
 * the way its launcher does and wait on the main looper for asynchronous results.
 */
package com.elritia.fm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.concurrent.Callable;

import com.elritia.fm.service.FmService;
import com.elritia.fm.util.BaseData;
import com.elritia.fm.util.MiniPlayer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: the API server replacement (stubs/server, no package, so reached by
 * reflection) runs in this JVM, and the proxy setting points every http:// request of the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 asks the server to take a free port; the port it returns is the one the proxy
		// property must name.
		int port = (Integer) server().getMethod("start", int.class).invoke(null, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/**
	 * Each test starts a new app (Robolectric gives it new files), so the process-wide state that
	 * the app keeps in statics is cleared as a new process would have it.
	 */
	@Before
	public void newProcess() throws Exception {
		// the old process's mini players would go on polling the shared play state and connecting
		Field clock = MiniPlayer.class.getDeclaredField("clock");
		clock.setAccessible(true);
		for (MiniPlayer old : new MiniPlayer[] { HomeFragmentActivity.miniPlayer, PersonalFMActivity.miniPlayer }) {
			if (old != null) {
				old.stopRefreshUi();
				// A mini player's Timer is cancelled only when one was created.
				if (clock.get(old) != null) {
					((Timer) clock.get(old)).cancel();
				}
			}
		}
		if (FmApp.mediaPlayer != null) {
			// Released and dropped so the next app builds its own player.
			FmApp.mediaPlayer.release();
			FmApp.mediaPlayer = null;
		}
		BaseData.cacheInfo = null;
		BaseData.hasStarted = false;
		BaseData.appRunning = false;
		FmApp.activities.clear();
		FmApp.radio_list = null;
		FmApp.radio_url_list = null;
		FmApp.cat_list = null;
		FmApp.cat_radio_list = null;
		FmApp.tag_radio_list = null;
		FmApp.downLoadURL = null;
		FmApp.radioData = null;
		FmApp.currentRadio = null;
		FmApp.urlData = null;
		FmApp.jmTable = null;
		FmApp.isAlarm = false;
		FmApp.isPersonal = false;
		MiniPlayer.playState = 0;
		FmService.isRun = false;
	}

	protected static Class<?> server() throws ClassNotFoundException {
		// Loaded by name from the default package, which Java code in a named package cannot
		// import.
		return Class.forName("ApiServer");
	}

	/**
	 * Starts the app as its user does: the launcher, then the home screen it opens, and waits for
	 * the station directory.
	 */
	protected HomeFragmentActivity startApp() throws Exception {
		HomeFragmentActivity home = launchApp();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return FmApp.radio_url_list != null;
			}
		});
		return home;
	}

	/** The start of startApp without waiting for the station directory. */
	protected HomeFragmentActivity launchApp() {
		Robolectric.buildActivity(FMLauncherActivity.class).setup();
		// The launcher's setup starts the home screen; the intent it sent is taken from the
		// application's queue and used to build that screen.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(HomeFragmentActivity.class, intent).setup().get();
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 15 seconds from the first check, and a condition that is already true
		// returns without idling.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs work posted to the main thread, such as results handed over by
			// background threads; the short sleep gives those threads time.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
