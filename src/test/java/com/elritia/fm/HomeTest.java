/*
 * Robolectric tests that drive the app from its start through the home screen and what it opens.
 * They cover the eight-category turntable, the ticker of hot stations, the category, tag and
 * search lists, playback with URL fallback, history, the sleep timer, push notices and the exit
 * overlay. Each test starts the app through the base class, then taps views and sends touch
 * events. The run and idle helpers advance the main looper until a condition holds, and settle
 * waits out the shared AsyncTask queue after every test. Private CircleView fields are read by
 * reflection to find where to tap. The test server's static methods are called by reflection to
 * stop it, restart it and read its hit counts and records.
 */
package com.elritia.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import androidx.test.platform.app.InstrumentationRegistry;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.elritia.danke.R;
import com.elritia.fm.entity.IndexData;
import com.elritia.fm.receiver.ExitAppReceiver;
import com.elritia.fm.util.BaseData;
import com.elritia.fm.util.MiniPlayer;
import com.elritia.fm.view.CircleView;
import com.elritia.fm.view.Point;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: the start, the home screen and what is reached from it. */
@Config(qualifiers = "zh-rCN")
public class HomeTest extends AppTestCase {

	/**
	 * The programme shown for a station depends on the wall clock, so the tests accept any of the
	 * station's seven programmes rather than one fixed name.
	 */
	static final List<String> MUSIC_SHOWS = Arrays.asList("午夜旋律", "清晨音乐会", "流行前线", "午间点歌台", "经典回放",
			"晚高峰音乐", "夜色民谣");
	static final List<String> NEWS_SHOWS = Arrays.asList("夜间新闻", "早间新闻", "新闻纵横", "午间新闻", "新闻访谈",
			"晚间新闻", "今日回顾");

	@Test
	public void startShowsTheEightCategoriesWithTheLocalOneAndTheHotTicker() throws Exception {
		final HomeFragmentActivity home = startApp();
		final ViewFlipper ticker = (ViewFlipper) home.findViewById(R.id.ac_home_tip);
		// Waits for both the ticker and the eighth turntable category, which is the local one and
		// arrives with the directory, before either is read.
		run(() -> ticker.getChildCount() > 0 && "北京".equals(turntable(home).get(7)));
		assertEquals(Arrays.asList("网络", "音乐", "娱乐", "经济", "新闻", "国际", "国内", "北京"), turntable(home));
		List<String> hot = new ArrayList<String>();
		for (int i = 0; i < ticker.getChildCount(); i++) {
			// Each ticker child is a group whose first child holds the station name.
			hot.add(((TextView) ((ViewGroup) ticker.getChildAt(i)).getChildAt(0)).getText().toString());
		}
		assertEquals(Arrays.asList("云听音乐台", "开心网络台", "中央新闻广播", "中央经济广播", "北京交通广播"), hot);

		// Flag 7 is the local category; its list of five stations includes the hot local station.
		tapPoint(home, 7);
		run(() -> "北京".equals(title(home)) && rows(top(home)).size() == 5);
		assertTrue(rows(top(home)).contains("北京交通广播"));
	}

	@Test
	public void theTickerListsEachHotStationOnceWhenHomeIsResumedAgain() throws Exception {
		final HomeFragmentActivity home = startApp();
		final ViewFlipper ticker = (ViewFlipper) home.findViewById(R.id.ac_home_tip);
		run(() -> ticker.getChildCount() > 0);
		// A pause followed by a resume runs the home screen's resume path a second time; five
		// children afterwards shows the hot list was not appended again.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
		idle();
		settle();
		assertEquals(5, ticker.getChildCount());
	}

	@Test
	public void aCategoryTappedBeforeTheDirectoryIsLoadedShowsTheLoadingNotice() throws Exception {
		// The server is stopped before launch so the directory can't load; the finally block
		// restarts it because the later tests need it.
		server().getMethod("stop").invoke(null);
		try {
			HomeFragmentActivity home = launchApp();
			run(() -> turntable(home) != null);
			// Tapping a category before the directory has loaded must show the loading dialog and
			// leave home on top.
			tapPoint(home, 1);
			idle();
			assertEquals(home.getString(R.string.local_data_loading),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertTrue(isHome(top(home)));
		} finally {
			startServer();
		}
	}

	@Test
	public void browseSubCategoriesThenStationsAndATagsStationsAndBack() throws Exception {
		final HomeFragmentActivity home = startApp();
		tapPoint(home, 0);
		// The first category's three sub-categories appear first, and one of them opens its
		// stations; each back press then returns one level.
		run(() -> rows(top(home)).size() == 3);
		assertEquals("网络", title(home));
		assertEquals(Arrays.asList("音乐网络台", "综合网络台", "有声网络台"), rows(top(home)));
		clickRow(top(home), 0);
		run(() -> "音乐网络台".equals(title(home)) && rows(top(home)).size() == 3);
		assertEquals(Arrays.asList("云听音乐台", "星空电台", "夜猫子音乐"), rows(top(home)));
		home.onBackPressed();
		run(() -> "网络".equals(title(home)));
		home.onBackPressed();
		run(() -> isHome(top(home)));

		tapPoint(home, 1);
		run(() -> "音乐".equals(title(home)) && rows(top(home)).size() == 9);
		assertTrue(rows(top(home)).containsAll(Arrays.asList("云听音乐台", "北京音乐广播", "广东音乐之声")));
	}

	@Test
	public void aListWhoseViewIsMadeAgainKeepsOneFooter() throws Exception {
		final HomeFragmentActivity home = startApp();
		tapPoint(home, 0);
		run(() -> rows(top(home)).size() == 3);
		// The list is detached and attached again, so its view is made anew; one footer afterwards
		// shows the footer is not added a second time.
		remake(home);
		run(() -> rows(top(home)).size() == 3);
		assertEquals(1, ((ListView) top(home).findViewById(R.id.normal_listview)).getFooterViewsCount());
	}

	@Test
	public void allTagsPageByPageUntilNoMoreDataAndATagOpensItsStations() throws Exception {
		final HomeFragmentActivity home = startApp();
		press(home.findViewById(R.id.title_search));
		idle();
		top(home).findViewById(R.id.tip_view).performClick();
		run(() -> "全部标签".equals(title(home)) && rows(top(home)).size() == 10);
		ListView tags = (ListView) top(home).findViewById(R.id.normal_listview);
		// With ten rows loaded, position 10 is the first footer, the "more" entry, so this click
		// asks for the next page.
		tags.performItemClick(null, 10, 0);
		run(() -> rows(top(home)).size() == 16);
		int asked = tagPages();
		tags.performItemClick(null, 16, 0);
		idle();
		assertEquals(home.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
		// The hit count on the tag path stays the same: once a short page has come, "more" answers
		// with the no-more-data toast without asking the server.
		assertEquals(asked, tagPages());
		assertEquals("流行", rows(top(home)).get(10));

		clickRow(top(home), 10);
		run(() -> "流行".equals(title(home)) && rows(top(home)).size() == 5);
		assertEquals(Arrays.asList("云听音乐台", "夜猫子音乐", "东京流行台", "北京音乐广播", "广东音乐之声"), rows(top(home)));
	}

	@Test
	public void moreTappedTwiceWhileItsPageLoadsAsksThePageOnce() throws Exception {
		final HomeFragmentActivity home = startApp();
		press(home.findViewById(R.id.title_search));
		idle();
		top(home).findViewById(R.id.tip_view).performClick();
		run(() -> rows(top(home)).size() == 10);
		ListView tags = (ListView) top(home).findViewById(R.id.normal_listview);
		int asked = tagPages();
		// The second click comes while the first page request is still running, so only one
		// request may reach the server.
		tags.performItemClick(null, 10, 0);
		tags.performItemClick(null, 10, 0);
		settle();
		assertEquals(asked + 1, tagPages());
		assertEquals(16, rows(top(home)).size());
	}

	@Test
	public void allTagsWhoseViewIsMadeAgainStartFromTheFirstPageWithTheirTwoFooters() throws Exception {
		final HomeFragmentActivity home = startApp();
		press(home.findViewById(R.id.title_search));
		idle();
		top(home).findViewById(R.id.tip_view).performClick();
		run(() -> rows(top(home)).size() == 10);
		((ListView) top(home).findViewById(R.id.normal_listview)).performItemClick(null, 10, 0);
		run(() -> rows(top(home)).size() == 16);
		remake(home);
		run(() -> rows(top(home)).size() == 10);
		ListView tags = (ListView) top(home).findViewById(R.id.normal_listview);
		// The tag list has two footers, against one for the plain list, and after the view is made
		// anew it starts again from the ten rows of the first page.
		assertEquals(2, tags.getFooterViewsCount());
		tags.performItemClick(null, 10, 0);
		run(() -> rows(top(home)).size() == 16);
	}

	@Test
	public void pagingAsksAFailedPageAgain() throws Exception {
		final HomeFragmentActivity home = startApp();
		press(home.findViewById(R.id.title_search));
		idle();
		top(home).findViewById(R.id.tip_view).performClick();
		run(() -> rows(top(home)).size() == 10);
		ListView tags = (ListView) top(home).findViewById(R.id.normal_listview);
		// With the server stopped, the page request fails, and the rows must stay at ten with a
		// toast.
		server().getMethod("stop").invoke(null);
		try {
			tags.performItemClick(null, 10, 0);
			run(() -> home.getString(R.string.no_get_data).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(10, rows(top(home)).size());
		} finally {
			startServer();
		}
		tags.performItemClick(null, 10, 0);
		run(() -> rows(top(home)).size() == 16);
		// Rows 9 and 10 are the last of the first page and the first of the second, so the retry
		// left neither a gap nor a duplicate at the page boundary.
		assertEquals(Arrays.asList("古典", "流行"), rows(top(home)).subList(9, 11));
	}

	@Test
	public void searchListsStationsRefusesAnEmptyKeyAndRecommendsWhenNothingIsFound() throws Exception {
		final HomeFragmentActivity home = startApp();
		press(home.findViewById(R.id.title_search));
		idle();
		final View search = top(home);
		search.findViewById(R.id.title_search).performClick();
		// A search with an empty key is refused with a toast before any request is made.
		assertEquals(home.getString(R.string.please_input_key), ShadowToast.getTextOfLatestToast());

		((EditText) search.findViewById(R.id.search_key)).setText("北京");
		search.findViewById(R.id.title_search).performClick();
		run(() -> rows(search, R.id.fr_search_listview).size() == 5);
		assertEquals(Arrays.asList("北京新闻广播", "北京交通广播", "北京音乐广播", "北京体育广播", "北京戏曲广播"),
				rows(search, R.id.fr_search_listview));
		clickRow(search, R.id.fr_search_listview, 1);
		// Tapping the second result plays that station in the mini player.
		run(() -> "北京交通广播".equals(miniTitle(home)) && MiniPlayer.playState == 2);

		((EditText) search.findViewById(R.id.search_key)).setText("没有这个台");
		search.findViewById(R.id.title_search).performClick();
		// Waits until the fourth recommendation text is filled in, which is when the not-found
		// view has shown all four.
		run(() -> search.findViewById(R.id.no_tv_4) != null
				&& text(search, R.id.no_tv_4).length() > 0);
		assertEquals(Arrays.asList("云听音乐台", "开心网络台", "中央新闻广播", "中央经济广播"), Arrays.asList(
				text(search, R.id.no_tv_1), text(search, R.id.no_tv_2), text(search, R.id.no_tv_3),
				text(search, R.id.no_tv_4)));
		// When nothing is found the result list is hidden, and the recommendations take its place.
		assertEquals(View.GONE, search.findViewById(R.id.fr_search_listview).getVisibility());
		press(search.findViewById(R.id.no_iv_3));
		run(() -> "中央新闻广播".equals(miniTitle(home)) && MiniPlayer.playState == 2);
	}

	@Test
	public void aStationFromAListPlaysItsSecondUrlWhenTheFirstFailsAndShowsItsProgramme() throws Exception {
		final HomeFragmentActivity home = startApp();
		tapPoint(home, 0);
		run(() -> rows(top(home)).size() == 3);
		clickRow(top(home), 0);
		run(() -> "音乐网络台".equals(title(home)) && rows(top(home)).size() == 3);
		clickRow(top(home), 0);
		// The list row opens station 101, whose first URL fails, so playback must go on with the
		// backup URL.
		run(() -> MiniPlayer.playState == 2 && MUSIC_SHOWS.contains(miniDesc(home)));
		assertEquals("云听音乐台", miniTitle(home));
		assertEquals("http://backup.fmserver.example/backup/101.mp3", FmApp.currentUrl);
		// Status reports reach the server asynchronously, so the test waits for both records. The
		// first URL id is reported with rs 2 and the second with rs 1.
		run(() -> urlStates("101").size() == 2);
		assertEquals(Arrays.asList("101 10101 2", "101 10102 1"), urlStates("101"));
	}

	@Test
	public void historyListsThePlayedStationsAndTheNextStartRestoresTheLast() throws Exception {
		final HomeFragmentActivity home = startApp();
		final ViewFlipper ticker = (ViewFlipper) home.findViewById(R.id.ac_home_tip);
		run(() -> ticker.getChildCount() > 0);
		((ViewGroup) ticker.getChildAt(1)).getChildAt(0).performClick();
		// its programme (getJm) has come too, so it can't land after the next station's
		run(() -> "开心网络台".equals(miniTitle(home)) && MiniPlayer.playState == 2
				&& FmApp.jmTable.getInfos() != null);
		((ViewGroup) ticker.getChildAt(2)).getChildAt(0).performClick();
		run(() -> "中央新闻广播".equals(miniTitle(home)) && MiniPlayer.playState == 2
				&& BaseData.cacheInfo.getHistoryData().size() == 2);
		// The history dialog lists the newest station first.
		home.findViewById(R.id.min_player_history).performClick();
		Dialog history = ShadowDialog.getLatestDialog();
		ListAdapter list = ((ListView) history.findViewById(R.id.da_listview)).getAdapter();
		assertEquals(Arrays.asList("中央新闻广播", "开心网络台"), Arrays.asList(list.getItem(0), list.getItem(1)));
		history.findViewById(R.id.da_close).performClick();

		// Starting a fresh process must restore the last played station in the mini player, along
		// with one of its programmes.
		newProcess();
		final HomeFragmentActivity again = startApp();
		run(() -> "中央新闻广播".equals(miniTitle(again)) && NEWS_SHOWS.contains(miniDesc(again)));
		assertEquals(View.VISIBLE, again.findViewById(R.id.mini_player).getVisibility());
	}

	@Test
	public void theSleepTimerEndsTheAppWhenItsTimeHasCome() throws Exception {
		HomeFragmentActivity home = startApp();
		press(home.findViewById(R.id.title_sleep));
		Dialog sleep = ShadowDialog.getLatestDialog();
		assertTrue(sleep.isShowing());
		// The time is taken before the click, so the 30-minute choice on tv_2 rounds to exactly 30
		// from the trigger time.
		long now = System.currentTimeMillis();
		sleep.findViewById(R.id.tv_2).performClick();
		assertFalse(sleep.isShowing());
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
		final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(ExitAppReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(30, Math.round((alarm.triggerAtTime - now) / 60000.0));

		// Firing the alarm runs the exit receiver, which finishes home, kills the process and
		// calls System.exit; exits catches that call so the JVM keeps running.
		assertTrue(exits(() -> {
			alarms.fireAlarm(alarm);
			idle();
		}));
		assertTrue(home.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void settingsOpenFromTheMenuButtonAndFromTheOptionsMenu() throws Exception {
		final HomeFragmentActivity home = startApp();
		press(home.findViewById(R.id.title_menu));
		idle();
		assertTrue(text(top(home), R.id.acs_c_version).startsWith(home.getString(R.string.current_version)));
		home.onBackPressed();
		run(() -> isHome(top(home)));

		// Item id 1 of the options menu opens the same settings screen as the title menu button.
		shadowOf(home).clickMenuItem(1);
		idle();
		assertTrue(text(top(home), R.id.acs_c_version).startsWith(home.getString(R.string.current_version)));
	}

	@Test
	public void aPushMessageShowsANoticeWhoseTapPlaysItsStation() throws Exception {
		final HomeFragmentActivity home = startApp();
		Application app = RuntimeEnvironment.getApplication();
		String message = "{\"title\":\"新闻特别报道\",\"desc\":\"中央新闻广播正在直播\",\"radioId\":\"121\",\"type\":\"1\","
				+ "\"data\":{\"id\":\"121\",\"name\":\"中央新闻广播\",\"img\":\"http://img.fmserver.example/bag_radio_img/121.png\","
				+ "\"urlList\":[{\"id\":\"12101\",\"url\":\"http://stream.fmserver.example/live/121.mp3\",\"rate\":\"0.9\"}]}}";
		// The push receiver is reached through its broadcast action, with the JSON message as an
		// extra, and it must post exactly one notification.
		app.sendBroadcast(new Intent(FrontiaPushMessageReceiver.ACTION)
				.putExtra(FrontiaPushMessageReceiver.EXTRA_MESSAGE, message));
		idle();
		List<Notification> notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals(1, notices.size());
		assertEquals("新闻特别报道", shadowOf(notices.get(0)).getContentTitle().toString());
		assertEquals("中央新闻广播正在直播", shadowOf(notices.get(0)).getContentText().toString());

		// A tap on the notice is replayed by starting the launcher with the notice's saved intent;
		// the station from the message's data then plays its only URL.
		Intent tap = shadowOf(notices.get(0).contentIntent).getSavedIntent();
		Robolectric.buildActivity(FMLauncherActivity.class, tap).setup();
		run(() -> "中央新闻广播".equals(miniTitle(home)) && MiniPlayer.playState == 2);
		assertEquals("http://stream.fmserver.example/live/121.mp3", FmApp.currentUrl);
	}

	@Test
	public void backOnHomeOpensTheExitOverlayWithContinueShareAndExit() throws Exception {
		final HomeFragmentActivity home = startApp();
		home.onBackPressed();
		// Back on home shows the exit overlay; its con button is labelled cancel and returns to
		// home.
		Button con = (Button) top(home).findViewById(R.id.con);
		assertEquals(home.getString(R.string.cancel), con.getText().toString());
		con.performClick();
		run(() -> isHome(top(home)));

		home.onBackPressed();
		top(home).findViewById(R.id.share_text).performClick();
		// The share entry starts a chooser that wraps a send intent whose text begins with the
		// share content.
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(home.getString(R.string.share_content)));
		run(() -> isHome(top(home)));

		home.onBackPressed();
		final View exit = top(home).findViewById(R.id.exit);
		assertTrue(exits(() -> exit.performClick()));
		assertTrue(home.isFinishing());
	}

	@Test
	public void theTurntableOpensTheTouchedCategoryItsCentreTheFavouritesAndADragNothing() throws Exception {
		final HomeFragmentActivity home = startApp();
		run(() -> "北京".equals(turntable(home).get(7)));
		final List<String> names = turntable(home);
		// Each of the eight points, tapped one after another, opens the screen titled with its
		// category name; back returns home each time.
		for (int i = 0; i < 8; i++) {
			final String name = names.get(i);
			tapPoint(home, i);
			run(() -> name.equals(title(home)));
			home.onBackPressed();
			run(() -> isHome(top(home)));
		}

		CircleView circle = circle(home);
		Point p = point(circle, 3);
		// A finger moving 40 and then 60 pixels from point 3 is a drag, so home must stay on top.
		touch(circle, MotionEvent.ACTION_DOWN, p.x, p.y);
		touch(circle, MotionEvent.ACTION_MOVE, p.x + 40, p.y + 40);
		touch(circle, MotionEvent.ACTION_UP, p.x + 60, p.y + 60);
		idle();
		assertTrue(isHome(top(home)));

		float cx = circle.getWidth() / 2f;
		float cy = circle.getHeight() / 2f;
		// A tap at the view's centre opens the favourites list, not a category.
		touch(circle, MotionEvent.ACTION_DOWN, cx, cy);
		touch(circle, MotionEvent.ACTION_UP, cx, cy);
		run(() -> home.getString(R.string.collect_list).equals(title(home)));
	}

	@Test
	public void aQuickTapLeavesOneThreadTurningTheTurntable() throws Exception {
		final HomeFragmentActivity home = startApp();
		run(() -> circle(home) != null);
		CircleView circle = circle(home);
		// The turning thread is a private field; after a tap the old thread must end within a
		// second and the field must hold a new live thread.
		Field thread = CircleView.class.getDeclaredField("thread");
		thread.setAccessible(true);
		Thread before = (Thread) thread.get(circle);
		touch(circle, MotionEvent.ACTION_DOWN, 1, 1);
		touch(circle, MotionEvent.ACTION_UP, 1, 1);
		before.join(1000);
		assertFalse(before.isAlive());
		assertTrue(((Thread) thread.get(circle)).isAlive());
	}

	@Test
	public void aTurntableWithoutItsEightCategoriesStillDraws() throws Exception {
		HomeFragmentActivity home = launchApp();
		// A turntable built with a null category list, and stopped before drawing, must draw
		// without throwing.
		CircleView circle = new CircleView(home, 100, 100, 80, null);
		circle.stopRun();
		circle.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
	}

	/**
	 * The app's AsyncTasks run one after another on one executor that the tests of this class
	 * share: each test ends once those it started have finished and reported.
	 */
	@After
	public void settle() throws Exception {
		// This latch runnable is queued behind every task already on the serial executor, so it
		// runs only after they have finished. The following idle then runs their results, which
		// are posted to the main looper.
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		});
		run(() -> done.getCount() == 0);
		idle();
	}

	// ---------------------------------------------------------------- helpers

	/** Runs the main looper with its clock going (animations, delayed posts) until c holds. */
	static void run(Callable<Boolean> c) throws Exception {
		// Each round advances the looper's clock by 100 ms and sleeps 10 ms of real time, so
		// background threads can progress; after 20 s of real time the test fails.
		long end = System.currentTimeMillis() + 20000;
		while (!c.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	static void idle() {
		// Advances the main looper's clock by 500 ms, running everything due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** The screen on top: a fragment over the whole window, or else the top one above the mini player. */
	static View top(HomeFragmentActivity home) {
		// When the last child of the base view is the play flag icon, no full-window fragment lies
		// above it, so the top screen is the last child of ac_base_con.
		ViewGroup base = (ViewGroup) home.findViewById(R.id.ac_base_view);
		View last = base.getChildAt(base.getChildCount() - 1);
		if (last.getId() != R.id.play_flag_icon) {
			return last;
		}
		ViewGroup con = (ViewGroup) home.findViewById(R.id.ac_base_con);
		return con.getChildAt(con.getChildCount() - 1);
	}

	static boolean isHome(View screen) {
		return screen.findViewById(R.id.ac_home_center) != null;
	}

	static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String title(HomeFragmentActivity home) {
		View screen = top(home);
		// Null when the top screen has no title.
		return screen.findViewById(R.id.title_name) == null ? null : text(screen, R.id.title_name);
	}

	static String miniTitle(HomeFragmentActivity home) {
		return text(home.getWindow().getDecorView(), R.id.mini_player_title);
	}

	static String miniDesc(HomeFragmentActivity home) {
		return text(home.getWindow().getDecorView(), R.id.mini_player_desc);
	}

	static List<String> rows(View screen) {
		return rows(screen, R.id.normal_listview);
	}

	/** The names on the list's rows (footers have none). */
	static List<String> rows(View screen, int listId) {
		List<String> names = new ArrayList<String>();
		ListView list = (ListView) screen.findViewById(listId);
		ListAdapter adapter = list == null ? null : list.getAdapter();
		// Each row is made from the adapter with no view to reuse, so rows not laid out are read
		// too; footers lack nl_name and are skipped.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			TextView name = (TextView) adapter.getView(i, null, list).findViewById(R.id.nl_name);
			if (name != null) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	static void clickRow(View screen, int position) {
		clickRow(screen, R.id.normal_listview, position);
	}

	static void clickRow(View screen, int listId, int position) {
		ListView list = (ListView) screen.findViewById(listId);
		// The row's view is built fresh and the position is passed as its id as well.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Takes the screen on top off and puts it back, as a return from the back stack would: a new view. */
	static void remake(HomeFragmentActivity home) {
		// The last entry of home.list is the fragment on top.
		Fragment screen = home.list.get(home.list.size() - 1);
		FragmentManager fm = home.getSupportFragmentManager();
		// Each transaction is executed at once, so the view is destroyed before the attach makes a
		// new one.
		fm.beginTransaction().detach(screen).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(screen).commit();
		fm.executePendingTransactions();
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now, and the meta state is 0.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** A finger put down on the view's centre and lifted. */
	static void press(View v) {
		touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
		touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	static CircleView circle(HomeFragmentActivity home) {
		ViewGroup center = (ViewGroup) home.findViewById(R.id.ac_home_center);
		for (int i = 0; i < center.getChildCount(); i++) {
			if (center.getChildAt(i) instanceof CircleView) {
				return (CircleView) center.getChildAt(i);
			}
		}
		return null;
	}

	/** Where the turntable draws the point of category flag now. */
	static Point point(CircleView circle, int flag) throws Exception {
		// The points move as the turntable turns, so a position is read just before each tap.
		Field f = CircleView.class.getDeclaredField("points");
		f.setAccessible(true);
		for (Point p : (Point[]) f.get(circle)) {
			if (p.flag == flag) {
				return p;
			}
		}
		return null;
	}

	/** The category names the turntable draws, by flag; null before it is built. */
	@SuppressWarnings("unchecked")
	static List<String> turntable(HomeFragmentActivity home) throws Exception {
		CircleView circle = circle(home);
		if (circle == null) {
			return null;
		}
		Field f = CircleView.class.getDeclaredField("list");
		f.setAccessible(true);
		List<String> names = new ArrayList<String>();
		// Reads the private category list in flag order and keeps only the names.
		for (IndexData d : (List<IndexData>) f.get(circle)) {
			names.add(d.getName());
		}
		return names;
	}

	static void tapPoint(HomeFragmentActivity home, int flag) throws Exception {
		CircleView circle = circle(home);
		Point p = point(circle, flag);
		touch(circle, MotionEvent.ACTION_DOWN, p.x, p.y);
		touch(circle, MotionEvent.ACTION_UP, p.x, p.y);
	}

	int tagPages() throws Exception {
		// Counts the server's hits on the tag path, one for each page request.
		return (Integer) server().getMethod("hits", String.class).invoke(null, "/tag.do");
	}

	/** The play states the app reported for station rId: "rId uId rs". */
	@SuppressWarnings("unchecked")
	List<String> urlStates(String rId) throws Exception {
		List<String> out = new ArrayList<String>();
		for (Map<String, String> r : (List<Map<String, String>>) server().getMethod("records", String.class).invoke(null,
				"urlStatus")) {
			if (rId.equals(r.get("rId"))) {
				// Records of the urlStatus kind are filtered by station id and written as "rId uId
				// rs".
				out.add(r.get("rId") + " " + r.get("uId") + " " + r.get("rs"));
			}
		}
		return out;
	}

	/** Runs r with System.exit refused (the test JVM lives on); true when the app called it. */
	static boolean exits(Runnable r) {
		final boolean[] exited = { false };
		SecurityManager old = System.getSecurityManager();
		// This security manager allows every permission but exit. checkExit sets the flag and
		// throws, so the code after System.exit never runs.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exited[0] = true;
				throw new SecurityException("System.exit(" + status + ")");
			}
		});
		try {
			r.run();
		} catch (SecurityException e) {
			// the exit
		} catch (RuntimeException e) {
			if (!exited[0]) {
				throw e;
			}
		} finally {
			// The earlier security manager is always restored, so later tests can exit normally.
			System.setSecurityManager(old);
		}
		return exited[0];
	}
}
