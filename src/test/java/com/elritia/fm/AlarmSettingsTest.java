/*
 * Drives the app's alarm list, alarm form, station chooser, settings, feedback and about screens
 * in Robolectric under a Chinese locale. Each test checks what the screens show, what they store
 * in BaseData.cacheInfo and which alarms ShadowAlarmManager holds. Static helpers act as the user:
 * opening the form from a list row, setting time and repeat days, picking a filtered station and
 * saving. The list screen is paused while the form is open and resumed after saving. Results that
 * cross activities are handed over by hand through started intents and receiveResult, and every
 * test begins from the launch state set up in @Before.
 */
package com.elritia.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.baidu.android.pushservice.PushManager;
import com.elritia.danke.R;
import com.elritia.fm.cache.CacheInfo;
import com.elritia.fm.entity.ClockSetData;
import com.elritia.fm.entity.RadioInfo;
import com.elritia.fm.fragment.SettingFragment;
import com.elritia.fm.net.LoadLocal;
import com.elritia.fm.receiver.NormalAlarmReceiver;
import com.elritia.fm.util.BaseData;
import com.elritia.fm.util.Constant;
import com.elritia.fm.util.Tools;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The asserted texts, such as the 12-hour times with their morning and afternoon prefixes and the
 * weekday names, are the ones this locale produces.
 */
@Config(qualifiers = "zh-rCN")
public class AlarmSettingsTest extends AppTestCase {
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, the expected interval of a
	 * repeating alarm and the window for a next trigger.
	 */
	static final long DAY = 24 * 60 * 60 * 1000L;
	Application app;
	/**
	 * Shadow of the application's AlarmManager, listing every alarm the screens have set and not
	 * cancelled.
	 */
	ShadowAlarmManager alarms;

	/**
	 * What the launcher does at start: open the cache, load the station directory. (The zone
	 * has no daylight saving, so an alarm moved on by a day keeps its hour on any machine.)
	 */
	@Before
	public void launch() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		CacheInfo.newCacheUserInfo(app).open();
		LoadLocal.loadCheckData(app);
		// The directory is filled asynchronously; waitFor pumps the main looper until
		// radio_url_list is set, which the station chooser and the stored-alarm checks need.
		waitFor(() -> FmApp.radio_url_list != null);
	}

	static void click(ListView list, int position) {
		// A fresh row from the adapter, not the one on screen, is enough because performItemClick
		// only hands it to the list's item click listener.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	/** A finger lifted on the view (these screens act on ACTION_UP in their touch listeners). */
	static void touch(View view) {
		// DOWN comes before UP so a listener that tracks a press sees a whole gesture, both at the
		// view's origin.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static View content(Activity activity) {
		return activity.findViewById(android.R.id.content);
	}

	/** The row at the list position as laid out on screen. */
	static View row(ListView list, int position) {
		// Runs pending main-thread work such as layout, so the children exist and show current
		// data.
		shadowOf(Looper.getMainLooper()).idle();
		// Children are indexed from the first visible position: list position 5 with position 3
		// first visible is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static int background(View view) {
		// Compares a drawable by the resource id it was created from, which is how switch_on and
		// switch_off are told apart.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	static Intent started(Activity from, Class<?> cls) {
		// Takes the next queued start, so successive calls check the starts in the order they
		// happened.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static ListView list(ActivityController<ClockListActivity> screen) {
		return (ListView) screen.get().findViewById(R.id.normal_listview);
	}

	/** Taps the list's row (0 is "add"), the screen goes to the background, the form opens. */
	static Activity form(ActivityController<ClockListActivity> screen, int position) {
		click(list(screen), position);
		// The list screen pauses before the form exists, as when the user leaves it, so that save
		// can resume it afterwards.
		screen.pause();
		Intent intent = started(screen.get(), AddAlarmActivity.class);
		// The form is built from the intent the list actually sent, carrying whatever the tapped
		// row passed, and is taken through create, start and resume.
		return Robolectric.buildActivity(AddAlarmActivity.class, intent).setup().get();
	}

	static void setTime(Activity form, int hour, int minute) {
		form.findViewById(R.id.aca_time).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// updateTime only changes the picker; the positive button hands the time to the form, as a
		// user's confirmation would.
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Taps the rows of the repeat chooser (0 once, 1-7 Monday to Sunday), then done. */
	static void setRepeat(Activity form, int... rows) {
		form.findViewById(R.id.aca_repeat).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView days = (ListView) dialog.findViewById(R.id.normal_listview);
		// Rows are clicked in the given order, and a row clicked twice is switched back off, as
		// the repeat round-trip test shows.
		for (int row : rows) {
			click(days, row);
		}
		dialog.findViewById(R.id.done).performClick();
	}

	/**
	 * Filters the station chooser by key and picks the station at position; the form's current
	 * station is the one marked. Returns the picked name.
	 */
	static String pickStation(Activity form, String key, int position) throws Exception {
		// Read before the chooser opens, to check that only this station's row is marked.
		String current = text(content(form), R.id.aca_radio_tv);
		form.findViewById(R.id.aca_radio).performClick();
		// The chooser is requested for a result, so its intent comes from the for-result queue and
		// the result is delivered back by hand below.
		ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
		ClockRadioListActivity radios = Robolectric.buildActivity(ClockRadioListActivity.class, asked.intent)
				.setup().get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		radios.findViewById(R.id.title_search).performClick();
		// A search with the key field still empty is refused with a toast.
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		((EditText) radios.findViewById(R.id.search_key)).setText(key);
		ListView list = (ListView) radios.findViewById(R.id.normal_listview);
		assertTrue(list.getCount() > 0);
		// Every filtered row must contain the key, and its check mark is visible only when its
		// name equals the form's current station, invisible otherwise.
		for (int i = 0; i < list.getCount(); i++) {
			String name = text(row(list, i), R.id.nl_name);
			assertTrue(name.contains(key));
			assertEquals(name.equals(current) ? View.VISIBLE : View.INVISIBLE,
					row(list, i).findViewById(R.id.check).getVisibility());
		}
		String name = text(row(list, position), R.id.nl_name);
		click(list, position);
		// Picking a station finishes the chooser with a result instead of leaving it open.
		assertTrue(radios.isFinishing());
		// Robolectric does not pass results between activities built separately, so the chooser's
		// result code and intent are fed to the form directly.
		shadowOf(form).receiveResult(asked.intent, shadowOf(radios).getResultCode(),
				shadowOf(radios).getResultIntent());
		assertEquals(name, text(content(form), R.id.aca_radio_tv));
		return name;
	}

	static void save(ActivityController<ClockListActivity> screen, Activity form) {
		form.findViewById(R.id.title_menu).performClick();
		assertTrue(form.isFinishing());
		// Resuming the list screen is the return from the form; the callers' list assertions read
		// what it shows after this.
		screen.resume();
	}

	/** Adds an alarm through the form; saving before a station is chosen is refused. */
	static String add(ActivityController<ClockListActivity> screen, int hour, int minute, String key,
			int... days) throws Exception {
		Activity form = form(screen, 0);
		setTime(form, hour, minute);
		if (days.length > 0) {
			setRepeat(form, days);
		}
		form.findViewById(R.id.title_menu).performClick();
		assertEquals("请选择电台", ShadowToast.getTextOfLatestToast());
		// The first row of the filtered chooser is taken; the form now has its time, days and
		// station, so the next save is accepted.
		String name = pickStation(form, key, 0);
		save(screen, form);
		return name;
	}

	/** The scheduled alarms by request code. */
	Map<Integer, ShadowAlarmManager.ScheduledAlarm> scheduled() {
		Map<Integer, ShadowAlarmManager.ScheduledAlarm> map = new HashMap<Integer, ShadowAlarmManager.ScheduledAlarm>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Every alarm the screens set must broadcast to NormalAlarmReceiver.
			assertEquals(NormalAlarmReceiver.class.getName(),
					shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
			// Keyed by request code, so two alarms with the same code would collapse into one
			// entry and shrink the map's size.
			map.put(shadowOf(alarm.operation).getRequestCode(), alarm);
		}
		return map;
	}

	@Test
	public void alarmsAreAddedListedSwitchedEditedAndDeleted() throws Exception {
		ActivityController<ClockListActivity> screen = Robolectric.buildActivity(ClockListActivity.class).setup();
		ListView list = list(screen);
		// A Monday and Wednesday alarm, then a one-shot; each add returns the station name it
		// picked.
		String first = add(screen, 7, 30, "北京", 1, 3);
		String second = add(screen, 21, 5, "音乐");

		// Row 0 is the add row and the newest alarm comes first, so the 21:05 alarm is row 1 and
		// the 07:30 one is row 2.
		assertEquals(3, list.getCount());
		assertEquals("下午9:05", text(row(list, 1), R.id.ci_name));
		assertEquals("仅一次", text(row(list, 1), R.id.ci_repeat));
		assertEquals(second, text(row(list, 1), R.id.ci_re));
		assertEquals("上午7:30", text(row(list, 2), R.id.ci_name));
		// Each chosen day is appended after a space, hence the leading space; the form shows the
		// same text.
		assertEquals(" 周一 周三", text(row(list, 2), R.id.ci_repeat));
		assertEquals(first, text(row(list, 2), R.id.ci_re));
		assertEquals(2, alarms.getScheduledAlarms().size());
		for (ClockSetData data : BaseData.cacheInfo.getClockSetDatas()) {
			// A stored alarm keeps the whole URL list of its station, found in the directory by
			// the alarm's id parsed as a long.
			assertEquals(FmApp.radio_url_list.get(Long.parseLong(data.getId())).size(), data.getList().size());
		}

		// Switching a one-shot off cancels its alarm and switching it on sets it again, the icon
		// following the state.
		row(list, 1).findViewById(R.id.ci_switch).performClick();
		assertEquals(R.drawable.switch_off, background(row(list, 1).findViewById(R.id.ci_switch)));
		assertEquals(1, alarms.getScheduledAlarms().size());
		row(list, 1).findViewById(R.id.ci_switch).performClick();
		assertEquals(R.drawable.switch_on, background(row(list, 1).findViewById(R.id.ci_switch)));
		assertEquals(2, alarms.getScheduledAlarms().size());

		// Editing the older alarm: the form opens filled with its time, days and station.
		Activity form = form(screen, 2);
		assertEquals("07:30", text(content(form), R.id.aca_time_tv));
		assertEquals(" 周一 周三", text(content(form), R.id.aca_repeat_tv));
		assertEquals(first, text(content(form), R.id.aca_radio_tv));
		setTime(form, 8, 15);
		String third = pickStation(form, "北京", 1);
		assertTrue(!third.equals(first));
		save(screen, form);
		assertEquals(3, list.getCount());
		assertEquals("上午8:15", text(row(list, 2), R.id.ci_name));
		assertEquals(third, text(row(list, 2), R.id.ci_re));
		// Still two alarms: saving an edited alarm replaces its scheduled alarm instead of adding
		// a third.
		assertEquals(2, alarms.getScheduledAlarms().size());

		Button edit = (Button) screen.get().findViewById(R.id.ib_edit);
		// The first press turns on edit mode and relabels the button as delete; a row click then
		// marks that row instead of opening the form, and the second press deletes the marked rows
		// and leaves edit mode.
		edit.performClick();
		assertEquals("删除", edit.getText().toString());
		click(list, 1);
		ImageButton check = (ImageButton) row(list, 1).findViewById(R.id.ci_check);
		assertEquals(View.VISIBLE, check.getVisibility());
		assertEquals(R.drawable.select_2, shadowOf(check.getDrawable()).getCreatedFromResId());
		edit.performClick();
		assertEquals("编辑", edit.getText().toString());
		assertEquals(2, list.getCount());
		assertEquals("上午8:15", text(row(list, 1), R.id.ci_name));
		// Deleting the 21:05 alarm also cancels its scheduled alarm.
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	/** The chooser reads favourites on a worker; its list's rows change on the UI thread only. */
	@Test
	public void theStationChooserTakesTheFavouritesItReadOnTheUiThread() throws Exception {
		for (long id : new long[] { 101, 121 }) {
			RadioInfo fav = new RadioInfo();
			fav.setRadioData(FmApp.radio_list.get(id));
			fav.setList(FmApp.radio_url_list.get(id));
			BaseData.cacheInfo.fav(fav);
		}
		// hold keeps the serial executor busy during setup; read is queued later and counts down
		// only after the chooser's own work has run, since the executor runs tasks one at a time
		// in order.
		CountDownLatch hold = new CountDownLatch(1), read = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
		ListView list;
		try {
			list = (ListView) Robolectric.buildActivity(ClockRadioListActivity.class).setup().get()
					.findViewById(R.id.normal_listview);
		} finally {
			// Released in finally so a failed setup cannot leave the shared executor blocked for
			// the tests that follow.
			hold.countDown(); // the chooser's worker runs once its list is laid out
		}
		AsyncTask.SERIAL_EXECUTOR.execute(read::countDown);
		assertTrue(read.await(15, TimeUnit.SECONDS));
		// ListView's count only changes when the adapter notifies it, so equal counts show the
		// worker did not change the adapter's data itself.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		// The favourites reach the list through the main looper, which waitFor pumps; the two
		// stored favourites become two rows.
		waitFor(() -> list.getCount() == 2);
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void settingsItemsDoWhatTheySay() throws Exception {
		File images = new File(Environment.getExternalStorageDirectory(), "DANKE/cache_image");
		images.mkdirs();
		RandomAccessFile cached = new RandomAccessFile(new File(images, "a"), "rw");
		// 1536 * 1024 = 1,572,864 bytes, which is 1.5 times 1,048,576, shown as 1.5M.
		cached.setLength(1536 * 1024);
		cached.close();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("1.5M", text(content(settings), R.id.acs_cl_tv));
		assertEquals("当前版本：1.0", text(content(settings), R.id.acs_c_version));

		touch(settings.findViewById(R.id.acs_personal));
		started(settings, PersonalFMActivity.class);
		touch(settings.findViewById(R.id.acs_feedback));
		started(settings, FeedBackActivity.class);
		touch(settings.findViewById(R.id.acs_about));
		started(settings, AboutActivity.class);

		// The share item's badge is visible until the share has been opened once.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.circle_flag).getVisibility());
		touch(settings.findViewById(R.id.acs_share));
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent, whose text begins with the share_content string.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(settings.getString(R.string.share_content)));
		assertEquals(View.GONE, settings.findViewById(R.id.circle_flag).getVisibility());

		touch(settings.findViewById(R.id.acs_update));
		// The update check is answered asynchronously by the in-JVM server; idling the main looper
		// delivers its toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());

		View notify = settings.findViewById(R.id.acs_n_image);
		// PushManager's static started flag is read by reflection to see whether the notify switch
		// stopped and restarted push work.
		java.lang.reflect.Field push = PushManager.class.getDeclaredField("started");
		push.setAccessible(true);
		assertEquals(R.drawable.switch_on, background(notify));
		touch(notify);
		assertEquals(R.drawable.switch_off, background(notify));
		// Turning the switch off stores the notify state as false and stops push; turning it on
		// restores both.
		assertEquals(false, Tools.getNotifyState(app));
		assertEquals(false, push.get(null));
		touch(notify);
		assertEquals(R.drawable.switch_on, background(notify));
		assertEquals(true, Tools.getNotifyState(app));
		assertEquals(true, push.get(null));

		touch(settings.findViewById(R.id.acs_score));
		// The rate item opens the store page for the app's package through a market URI.
		Intent market = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.elritia.fm", market.getDataString());
	}

	/** The recommended apps' pages, loaded once, show from the card when the network is down. */
	@Test
	public void settingsAdsShowFromTheCardWhenOffline() throws Exception {
		// AppTestCase always set this property, so it is not null and can be restored in finally.
		String proxy = System.getProperty("http.proxyPort");
		// BaseData.loadWoXiu enables the recommended apps pager; it is reset in finally because
		// AppTestCase does not clear it between tests.
		BaseData.loadWoXiu = true;
		try {
			final SettingActivity online = Robolectric.buildActivity(SettingActivity.class).setup().get();
			// The first screen loads the three pages online, which the second screen then has to
			// show without a network.
			waitFor(() -> ((ViewPager) online.findViewById(R.id.ad_pager)).getAdapter().getCount() == 3);
			// Port 0 gets a free port; closing the socket leaves a port where nothing listens, so
			// every proxied request is refused.
			ServerSocket closed = new ServerSocket(0);
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
			closed.close();
			SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
			final ViewPager pager = (ViewPager) settings.findViewById(R.id.ad_pager);
			assertEquals(3, pager.getAdapter().getCount());
			waitFor(() -> pager.getChildCount() > 0);
			// Tapping the first visible page starts one of the three advertised activities.
			pager.getChildAt(0).performClick();
			assertTrue(Arrays.asList("com.example.audiobook.MainActivity", "com.example.traffic.HomeActivity",
					"com.example.songid.StartActivity").contains(shadowOf(settings).getNextStartedActivity().getComponent().getClassName()));
		} finally {
			System.setProperty("http.proxyPort", proxy);
			BaseData.loadWoXiu = false;
		}
	}

	/** The download client goes round the proxy setting to a host unknown here, so a tapped ad's download fails. */
	@Test
	public void aFailedAdDownloadLetsTheNextTapDownloadAgain() throws Exception {
		BaseData.loadWoXiu = true;
		try {
			HomeFragmentActivity home = startApp();
			touch(home.findViewById(R.id.title_menu));
			final ViewPager pager = (ViewPager) HomeTest.top(home).findViewById(R.id.ad_pager);
			waitFor(() -> pager.getChildCount() > 0);
			// Robolectric then fails starts of activities that nothing installed resolves, as a
			// device would.
			shadowOf(app).checkActivities(true);
			final Field downloading = SettingFragment.class.getDeclaredField("downloading");
			downloading.setAccessible(true);
			pager.getChildAt(0).performClick();
			// downloading is SettingFragment's static flag; the test passes once the failed
			// download has set it back to false, so a later tap is not blocked.
			waitFor(() -> !(Boolean) downloading.get(null));
		} finally {
			BaseData.loadWoXiu = false;
		}
	}

	@Test
	public void feedbackMessagesShowAsTheUsersAndAnEmptyOneIsRefused() {
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		ListView list = (ListView) feedback.findViewById(R.id.acf_content);
		EditText input = (EditText) feedback.findViewById(R.id.acf_relate);
		View send = feedback.findViewById(R.id.title_menu);
		assertEquals(View.VISIBLE, feedback.findViewById(R.id.acf_tip).getVisibility());
		// An empty message is refused with a toast and adds no row.
		touch(send);
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getCount());

		input.setText("声音太小");
		touch(send);
		input.setText("希望多些戏曲台");
		touch(send);
		// A sent message clears the input and hides the tip.
		assertEquals("", input.getText().toString());
		assertEquals(View.GONE, feedback.findViewById(R.id.acf_tip).getVisibility());
		assertEquals(2, list.getCount());
		// Each message appears prefixed as the user's own words, in the order sent.
		assertEquals("我说：声音太小", text(row(list, 0), R.id.fb_item_content));
		assertEquals("我说：希望多些戏曲台", text(row(list, 1), R.id.fb_item_content));

		FeedBackActivity again = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		// A new screen lists both messages, so they are stored, not only held by the first screen.
		assertEquals(2, ((ListView) again.findViewById(R.id.acf_content)).getCount());
	}

	@Test
	public void aboutLivePageAndProgramClockOpen() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("当前版本：1.0", text(content(about), R.id.acs_c_version));

		VideoLiveActivity live = Robolectric.buildActivity(VideoLiveActivity.class).setup().get();
		String page = shadowOf((WebView) live.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals(Constant.VIDEO_LIVE, page);
		// Read before the fetch so the fetch can be shown to reach the server exactly once.
		int hits = (Integer) server().getMethod("hits", String.class).invoke(null, "/live.html");
		// URL.openStream goes through the http proxy properties to the server; the \A delimiter
		// makes the whole body a single token.
		Scanner body = new Scanner(new URL(page).openStream(), "UTF-8").useDelimiter("\\A");
		assertTrue(body.next().contains("<h1>Live</h1>"));
		body.close();
		assertEquals(hits + 1, server().getMethod("hits", String.class).invoke(null, "/live.html"));

		ProgramClockActivity clock = Robolectric.buildActivity(ProgramClockActivity.class).setup().get();
		// The program clock screen registers itself in FmApp.activities and stays open.
		assertTrue(FmApp.activities.contains(clock) && !clock.isFinishing());
	}

	@Test
	public void repeatTextRoundTripsFromTheFormToTheList() throws Exception {
		ActivityController<ClockListActivity> screen = Robolectric.buildActivity(ClockListActivity.class).setup();
		// Rows 1 to 7 select Monday to Sunday, so this is every day of the week.
		add(screen, 6, 0, "北京", 1, 2, 3, 4, 5, 6, 7);
		assertEquals("每天", text(row(list(screen), 1), R.id.ci_repeat));
		// Eight flags: the first is the once flag, then Monday to Sunday; all seven days set are
		// shown as every day.
		assertEquals("0,1,1,1,1,1,1,1", BaseData.cacheInfo.getClockSetDatas().get(0).getRepeateCycle());

		Activity form = form(screen, 1);
		assertEquals("每天", text(content(form), R.id.aca_repeat_tv));
		// Row 0 drops all days and makes the alarm one-shot again.
		setRepeat(form, 0);
		assertEquals("仅一次", text(content(form), R.id.aca_repeat_tv));
		// From one-shot, 6 turns Saturday on and 2 turns Tuesday on and then off, leaving Saturday
		// alone: 0,0,0,0,0,0,1,0.
		setRepeat(form, 6, 2, 2);
		assertEquals(" 周六", text(content(form), R.id.aca_repeat_tv));
		save(screen, form);
		assertEquals(" 周六", text(row(list(screen), 1), R.id.ci_repeat));
		assertEquals("0,0,0,0,0,0,1,0", BaseData.cacheInfo.getClockSetDatas().get(0).getRepeateCycle());

		form = form(screen, 1);
		// Tapping Saturday again leaves no day, and the alarm falls back to one-shot with the once
		// flag set.
		setRepeat(form, 6);
		save(screen, form);
		assertEquals("仅一次", text(row(list(screen), 1), R.id.ci_repeat));
		assertEquals("1,0,0,0,0,0,0,0", BaseData.cacheInfo.getClockSetDatas().get(0).getRepeateCycle());
	}

	@Test
	public void theAlarmsIndexIsTheRequestCodeThatSetsAndCancelsIt() throws Exception {
		ActivityController<ClockListActivity> screen = Robolectric.buildActivity(ClockListActivity.class).setup();
		ListView list = list(screen);
		add(screen, 7, 0, "北京", 1);
		add(screen, 8, 0, "音乐", 2);
		// Clock set data is listed newest first, so the first alarm added is get(1) with index 0
		// and the second is get(0) with index 1.
		assertEquals(0, BaseData.cacheInfo.getClockSetDatas().get(1).getIndex());
		assertEquals(1, BaseData.cacheInfo.getClockSetDatas().get(0).getIndex());
		assertEquals(2, scheduled().size());

		// Row 2 is the first alarm, so switching it off cancels request code 0 and leaves code 1.
		row(list, 2).findViewById(R.id.ci_switch).performClick();
		assertEquals(1, scheduled().size());
		assertTrue(scheduled().containsKey(1));
		row(list, 2).findViewById(R.id.ci_switch).performClick();
		assertEquals(2, scheduled().size());

		screen.get().findViewById(R.id.ib_edit).performClick();
		// Marks row 1, the second alarm with index 1; the next edit press deletes it and cancels
		// code 1.
		click(list, 1);
		screen.get().findViewById(R.id.ib_edit).performClick();
		assertEquals(1, scheduled().size());
		assertTrue(scheduled().containsKey(0));

		add(screen, 9, 0, "音乐");
		// The new alarm takes the freed index 1, and its request code joins code 0 again.
		assertEquals(1, BaseData.cacheInfo.getClockSetDatas().get(0).getIndex());
		assertEquals(2, scheduled().size());
		assertTrue(scheduled().containsKey(0) && scheduled().containsKey(1));
	}

	/** A one-shot alarm that rang days ago and is switched on again is set for its next time. */
	@Test
	public void anAlarmSwitchedOnDaysAfterItsTimeIsSetForItsNextTime() throws Exception {
		ActivityController<ClockListActivity> screen = Robolectric.buildActivity(ClockListActivity.class).setup();
		add(screen, 7, 0, "北京");
		ClockSetData data = BaseData.cacheInfo.getClockSetDatas().get(0);
		// Moves the stored time three days back and marks the alarm off, as a one-shot that
		// already rang.
		data.setClockTime(String.valueOf(Long.parseLong(data.getClockTime()) - 3 * DAY));
		data.setState("0");
		BaseData.cacheInfo.updateClockTime(data);
		// Pausing and resuming makes the list pick up the changed data before the switch is
		// pressed.
		screen.pause().resume();
		row(list(screen), 1).findViewById(R.id.ci_switch).performClick();
		long at = scheduled().get(0).triggerAtTime;
		// The new trigger is after now and within a day, not the stale time three days ago.
		assertTrue(at > System.currentTimeMillis() && at <= System.currentTimeMillis() + DAY);
	}

	@Test
	public void aOneShotAlarmIsSetOnceAndADayAlarmRepeatsDaily() throws Exception {
		ActivityController<ClockListActivity> screen = Robolectric.buildActivity(ClockListActivity.class).setup();
		ListView list = list(screen);
		// Row 5 is Friday; request code 0 is the one-shot and code 1 the Friday alarm.
		add(screen, 7, 0, "北京");
		add(screen, 7, 0, "音乐", 5);
		for (int round = 0; round < 2; round++) {
			Map<Integer, ShadowAlarmManager.ScheduledAlarm> set = scheduled();
			// An interval of 0 is a single alarm, while the day alarm repeats every DAY.
			assertEquals(0, set.get(0).interval);
			assertEquals(DAY, set.get(1).interval);
			for (ShadowAlarmManager.ScheduledAlarm alarm : set.values()) {
				assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
				assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
				assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + DAY);
				Calendar at = Calendar.getInstance();
				at.setTimeInMillis(alarm.triggerAtTime);
				// Both fire at 07:00 local time, which holds on any machine because launch fixed
				// the default zone.
				assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
				assertEquals(0, at.get(Calendar.MINUTE));
			}
			// switched off and on again, each is armed the same way
			for (int position = 1; position <= 2; position++) {
				row(list, position).findViewById(R.id.ci_switch).performClick();
				row(list, position).findViewById(R.id.ci_switch).performClick();
			}
		}
	}
}
