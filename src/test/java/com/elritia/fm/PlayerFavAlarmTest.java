/*
 * Robolectric tests for the full player, the favourites and the clock alarms, each driven from the
 * app's start. The play helper searches for a station and plays it; bigPlayer then builds the
 * player activity from the intent that the mini player starts. The setAlarm helper goes through
 * the clock list, the repeat dialog and the radio picker to schedule an alarm for the current
 * minute. The fire and wake helpers replay that alarm the way the system would. Favourite and
 * alarm effects are checked against the shadow AlarmManager, the open lists and the test server's
 * records, which are read by reflection. Because the records build up across tests, the tests
 * compare counts against a baseline taken first.
 */
package com.elritia.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elritia.danke.R;
import com.elritia.fm.entity.ClockSetData;
import com.elritia.fm.util.BaseData;
import com.elritia.fm.util.MiniPlayer;
import com.elritia.fm.view.CircleView;
import com.elritia.fm.view.Point;
import com.elritia.fm.view.RecommendView;
import com.elritia.fm.view.RoundProgressBar;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 (big player), 7 (favourites) and 9 (alarms firing), from the app's start. */
@Config(qualifiers = "zh-rCN")
public class PlayerFavAlarmTest extends AppTestCase {

	/** Station 121's schedule in the server's data: start, programme, hosts as the player lists them. */
	static final String[][] NEWS = { { "00:00", "夜间新闻", "王宁 " }, { "06:00", "早间新闻", "陈晨 李明 " },
			{ "08:00", "新闻纵横", "李明 " }, { "12:00", "午间新闻", "赵静 " }, { "14:00", "新闻访谈", "孙涛 " },
			{ "18:00", "晚间新闻", "陈晨 " }, { "22:00", "今日回顾", "王宁 " } };

	/**
	 * The application and its alarm manager are shared with the helpers, which read the scheduled
	 * alarms from the shadow.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	/** Like waitFor, with the main looper's clock moving, so animations and delayed messages run. */
	static void settle(Callable<Boolean> condition) throws Exception {
		// This waits longer than HomeTest.run, up to 40 s, and advances the clock in 50 ms steps
		// with 20 ms sleeps.
		long end = System.currentTimeMillis() + 40000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/** The view of the screen on top of home's stack of fragments. */
	static View top(HomeFragmentActivity home) {
		// Idling first lets pending fragment transactions finish, so the last fragment in
		// home.list has its view.
		shadowOf(Looper.getMainLooper()).idle();
		return home.list.get(home.list.size() - 1).getView();
	}

	static void touch(View view, float x, float y) {
		// Both events carry time 0, so the pair counts as a tap at (x, y).
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static int image(Activity activity, int id) {
		return image(activity.getWindow().getDecorView(), id);
	}

	static int image(View root, int id) {
		// Returns the drawable resource id the image was created from, which is compared with
		// R.drawable ids.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		// Only rows laid out as children are read; rows whose child lacks the id, such as footers,
		// are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			View name = list.getChildAt(i).findViewById(id);
			if (name != null) {
				texts.add(((TextView) name).getText().toString());
			}
		}
		return texts;
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		// Only fields declared on the object's own runtime class are found, not fields of its
		// superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	static int collects(String rId) throws Exception {
		int n = 0;
		// Counts the server's collect records for station rId; the tests compare against a count
		// taken at their start.
		for (Object r : (List<?>) server().getMethod("records", String.class).invoke(null, "collect")) {
			n += rId.equals(((Map<?, ?>) r).get("rId")) ? 1 : 0;
		}
		return n;
	}

	/** Searches for key and taps the first result; returns once it plays in the mini player. */
	static void play(final HomeFragmentActivity home, String key, final String name) throws Exception {
		// The touch at (1, 1) falls inside the search button and opens the search screen.
		touch(home.findViewById(R.id.title_search), 1, 1);
		View search = top(home);
		((EditText) search.findViewById(R.id.search_key)).setText(key);
		search.findViewById(R.id.title_search).performClick();
		final ListView results = (ListView) search.findViewById(R.id.fr_search_listview);
		settle(() -> results.getChildCount() > 0);
		results.performItemClick(results.getChildAt(0), 0, 0);
		settle(() -> MiniPlayer.playState == 2 && name.equals(text(home, R.id.mini_player_title)));
		// Closes the search screen so home is on top again for the next step.
		search.findViewById(R.id.ac_back_view).performClick();
	}

	FMPlayerActivity bigPlayer(HomeFragmentActivity home) {
		home.findViewById(R.id.mini_player_bigview).performClick();
		// Robolectric records the start instead of running it, so the player activity is built
		// from that intent.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(FMPlayerActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(FMPlayerActivity.class, intent).setup().get();
	}

	/** Taps the centre of home's turntable; returns the favourites list it opens. */
	static ListView favourites(HomeFragmentActivity home) throws Exception {
		ViewGroup centre = (ViewGroup) home.findViewById(R.id.ac_home_center);
		// Waits until the turntable is the last child of the centre before tapping its middle.
		settle(() -> centre.getChildAt(centre.getChildCount() - 1) instanceof CircleView);
		View circle = centre.getChildAt(centre.getChildCount() - 1);
		touch(circle, circle.getWidth() / 2f, circle.getHeight() / 2f);
		return (ListView) top(home).findViewById(R.id.normal_listview);
	}

	@Test
	public void bigPlayerShowsTheProgrammeAndStepsThroughRelatedStations() throws Exception {
		HomeFragmentActivity home = startApp();
		play(home, "中央新闻", "中央新闻广播");
		final FMPlayerActivity player = bigPlayer(home);
		Calendar now = Calendar.getInstance();
		// Here on is the last programme whose start is not after now. For example, at 13:30 minute
		// is 810, which passes the 12:00 start at 720 but not 14:00 at 840, so on is 3.
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), on = 0;
		for (int i = 0; i < NEWS.length; i++) {
			on = start(NEWS[i]) <= minute ? i : on;
		}
		assertEquals("中央新闻广播", text(player, R.id.title_name));
		assertEquals(NEWS[on][1] + "  ", text(player, R.id.acf_con_title));
		assertEquals(NEWS[on][2], text(player, R.id.acf_con_host));
		final RoundProgressBar bar = (RoundProgressBar) player.findViewById(R.id.acf_prograss_bar);
		settle(() -> (Integer) field(bar, "progress") > 0);
		// Adding a full day before the modulo handles the wrap at midnight. For 22:00 the next
		// start is 00:00, giving (0 − 1320 + 1440) % 1440 = 120 minutes, so max is 7,200,001.
		int length = (start(NEWS[(on + 1) % NEWS.length]) - start(NEWS[on]) + 24 * 60) % (24 * 60);
		assertEquals(length * 60000 + 1, (int) (Integer) field(bar, "max"));
		// Progress is the time since the programme began, in ms, within half a minute. At 13:30
		// that is 90 × 60000 = 5,400,000.
		assertEquals((minute - start(NEWS[on])) * 60000.0, (Integer) field(bar, "progress"), 30000);

		final View playButton = player.findViewById(R.id.acf_play_btn);
		// The first click stops playback and shows the play image; the second waits until playing
		// resumes and the button is enabled again.
		playButton.performClick();
		settle(() -> MiniPlayer.playState == 0);
		assertEquals(R.drawable.btn_play, image(player, R.id.acf_play_btn));
		assertFalse(FmApp.mediaPlayer.isPlaying());
		playButton.performClick();
		settle(() -> MiniPlayer.playState == 2 && playButton.isEnabled());
		assertEquals(R.drawable.btn_pause, image(player, R.id.acf_play_btn));

		player.findViewById(R.id.title_menu).performClick();
		settle(() -> player.findViewById(R.id.fr_p_con) != null);
		ViewGroup programmes = (ViewGroup) player.findViewById(R.id.fr_p_con);
		assertEquals(NEWS.length, programmes.getChildCount());
		for (int i = 0; i < NEWS.length; i++) {
			// The programme list holds its rows in reverse order, so programme i is child
			// NEWS.length − 1 − i; only the current one has the bird background.
			View row = programmes.getChildAt(NEWS.length - 1 - i);
			assertEquals(NEWS[i][1], text(row, R.id.pi_name));
			assertTrue(text(row, R.id.pi_time).startsWith(NEWS[i][0] + " - "));
			assertEquals(i == on, row.findViewById(R.id.bird_image).getBackground() != null);
		}
		player.onBackPressed();
		settle(() -> player.findViewById(R.id.fr_p_con) == null);

		// related stations of 121: its category's 122, 123, 124, then news stations, 152 the last
		settle(() -> player.findViewById(R.id.next_btn).isClickable());
		player.findViewById(R.id.next_btn).performClick();
		settle(() -> MiniPlayer.playState == 2 && "中央经济广播".equals(text(player, R.id.title_name)));
		assertEquals("http://stream.fmserver.example/live/122.mp3", FmApp.currentUrl);
		player.findViewById(R.id.pre_btn).performClick();
		settle(() -> MiniPlayer.playState == 2 && "广东新闻广播".equals(text(player, R.id.title_name)));
		// The mini player on home follows the station picked in the big player.
		assertEquals("广东新闻广播", text(home, R.id.mini_player_title));

		player.findViewById(R.id.acf_recommend).performClick();
		settle(() -> player.findViewById(R.id.ac_home_center) != null
				&& ((ViewGroup) player.findViewById(R.id.ac_home_center)).getChildCount() > 0);
		ViewGroup turntable = (ViewGroup) player.findViewById(R.id.ac_home_center);
		RecommendView recommend = (RecommendView) turntable.getChildAt(0);
		// The second point of the recommend turntable plays station 123.
		Point second = ((Point[]) field(recommend, "points"))[1];
		touch(recommend, second.x, second.y);
		settle(() -> MiniPlayer.playState == 2 && "中央文艺广播".equals(text(player, R.id.title_name)));
		assertEquals("http://stream.fmserver.example/live/123.mp3", FmApp.currentUrl);
	}

	@Test
	public void aBigPlayerOpenedWithoutAStationOutlivesThePlayersBroadcasts() throws Exception {
		startApp();
		// Built without an intent, the player has no station, and the stop and error broadcasts
		// must not finish it.
		FMPlayerActivity player = Robolectric.buildActivity(FMPlayerActivity.class).setup().get();
		app.sendBroadcast(new Intent("com.elritia.fm.stop"));
		app.sendBroadcast(new Intent("com.elritia.fm.error"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(player.isFinishing());
	}

	/** Rule: a programme list keeps its station's schedule, also when its screen is made anew after another list. */
	@Test
	public void aRecreatedProgrammeListKeepsItsOwnStationsSchedule() throws Exception {
		HomeFragmentActivity home = startApp();
		play(home, "中央新闻", "中央新闻广播");
		home.findViewById(R.id.mini_player_bigview).performClick();
		ActivityController<FMPlayerActivity> first = Robolectric.buildActivity(FMPlayerActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		first.get().findViewById(R.id.title_menu).performClick();
		settle(() -> first.get().findViewById(R.id.fr_p_con) != null);
		play(home, "中央经济", "中央经济广播");
		// Waits until the shared programme table holds the economy station's schedule before the
		// second player opens its list.
		settle(() -> "财经重播".equals(FmApp.jmTable.getInfos().get(0).getName()));
		FMPlayerActivity second = bigPlayer(home);
		second.findViewById(R.id.title_menu).performClick();
		settle(() -> second.findViewById(R.id.fr_p_con) != null);
		// Made anew after the second list, the first player's list must still hold the news
		// station's seven programmes, with the night news as its last child.
		first.recreate();
		settle(() -> first.get().findViewById(R.id.fr_p_con) != null);
		ViewGroup programmes = (ViewGroup) first.get().findViewById(R.id.fr_p_con);
		assertEquals(NEWS.length, programmes.getChildCount());
		assertEquals(NEWS[0][1], text(programmes.getChildAt(NEWS.length - 1), R.id.pi_name));
	}

	static int start(String[] programme) {
		// Turns "HH:MM" into minutes since midnight, so "06:00" gives 360.
		return Integer.parseInt(programme[0].substring(0, 2)) * 60 + Integer.parseInt(programme[0].substring(3));
	}

	@Test
	public void favouritesFromBothPlayersAreListedPlayedAndDeleted() throws Exception {
		HomeFragmentActivity home = startApp();
		// Server records build up across tests, so the counts are taken first.
		final int added121 = collects("121"), added122 = collects("122");
		play(home, "中央新闻", "中央新闻广播");
		home.findViewById(R.id.min_player_fav).performClick();
		assertEquals(app.getString(R.string.collect_suc), ShadowToast.getTextOfLatestToast());
		final FMPlayerActivity player = bigPlayer(home);
		settle(() -> player.findViewById(R.id.next_btn).isClickable());
		player.findViewById(R.id.next_btn).performClick();
		settle(() -> MiniPlayer.playState == 2 && "中央经济广播".equals(text(player, R.id.title_name)));
		// The next station starts without a favourite mark, and one tap switches its icon to
		// remove.
		assertEquals(R.drawable.btn_add_favorites, image(player, R.id.acf_fav));
		player.findViewById(R.id.acf_fav).performClick();
		assertEquals(R.drawable.btn_remove_favorites, image(player, R.id.acf_fav));
		player.onBackPressed();
		assertTrue(player.isFinishing());

		final ListView list = favourites(home);
		assertEquals(app.getString(R.string.collect_list), text(top(home), R.id.title_name));
		settle(() -> rows(list, R.id.nl_name).size() == 2);
		List<String> names = rows(list, R.id.nl_name);
		assertTrue(names.contains("中央新闻广播") && names.contains("中央经济广播"));
		final int first = names.indexOf("中央新闻广播");
		list.performItemClick(list.getChildAt(first), first, first);
		settle(() -> MiniPlayer.playState == 2 && "中央新闻广播".equals(text(home, R.id.mini_player_title)));
		assertEquals("http://stream.fmserver.example/live/121.mp3", FmApp.currentUrl);

		Button edit = (Button) top(home).findViewById(R.id.title_menu);
		// The edit button becomes delete; in edit mode a row click marks the row with select_2
		// instead of playing it.
		edit.performClick();
		assertEquals(app.getString(R.string.delete), edit.getText().toString());
		list.performItemClick(list.getChildAt(first), first, first);
		settle(() -> list.getChildCount() > first
				&& image(list.getChildAt(first), R.id.fav_item_check) == R.drawable.select_2);
		// The second click deletes the marked row and switches back to edit; the mini player's
		// mark clears because its station was deleted.
		edit.performClick();
		assertEquals(app.getString(R.string.edit), edit.getText().toString());
		settle(() -> rows(list, R.id.nl_name).size() == 1);
		assertEquals("中央经济广播", rows(list, R.id.nl_name).get(0));
		assertEquals(R.drawable.btn_add_favorites, image(home, R.id.min_player_fav));
		// Only the two adds were reported to the server, one for each station.
		settle(() -> collects("121") == added121 + 1 && collects("122") == added122 + 1);
	}

	@Test
	public void theFavouritesListHasOneFooter() throws Exception {
		assertEquals(1, favourites(startApp()).getFooterViewsCount());
	}

	@Test
	public void aRecycledFavouriteRowTakesTheLookOfEditMode() throws Exception {
		HomeFragmentActivity home = startApp();
		// One saved favourite is stored before the list opens.
		BaseData.cacheInfo.fav(PlayingTest.saved(PlayingTest.DEAD));
		final ListView list = favourites(home);
		settle(() -> rows(list, R.id.nl_name).size() == 1);
		View row = list.getChildAt(0);
		top(home).findViewById(R.id.title_menu).performClick();
		// The row already made before edit mode is handed back as the view to reuse; it must take
		// the check box and the delete flag.
		View bound = list.getAdapter().getView(0, row, list);
		assertEquals(View.VISIBLE, bound.findViewById(R.id.fav_item_check).getVisibility());
		assertEquals(R.drawable.ico_delete, image(bound, R.id.no_flag));
	}

	/** Rule: a tap adds or removes, both players and the open list follow, and only adds are reported. */
	@Test
	public void favouriteTogglesAlikeInBothPlayersAndTheOpenList() throws Exception {
		HomeFragmentActivity home = startApp();
		final int added = collects("121");
		play(home, "中央新闻", "中央新闻广播");
		final ListView list = favourites(home);
		// An empty favourites list shows the no-favourites toast.
		settle(() -> app.getString(R.string.no_collect_fm).equals(ShadowToast.getTextOfLatestToast()));

		View fav = home.findViewById(R.id.min_player_fav);
		fav.performClick();
		// The list that is already open gains and loses the row as the mini player's button
		// toggles.
		settle(() -> rows(list, R.id.nl_name).size() == 1);
		assertEquals(R.drawable.btn_remove_favorites, image(home, R.id.min_player_fav));
		fav.performClick();
		assertEquals(app.getString(R.string.cancel_collect), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_add_favorites, image(home, R.id.min_player_fav));
		settle(() -> rows(list, R.id.nl_name).isEmpty());

		FMPlayerActivity player = bigPlayer(home);
		assertEquals(R.drawable.btn_add_favorites, image(player, R.id.acf_fav));
		player.findViewById(R.id.acf_fav).performClick();
		assertEquals(R.drawable.btn_remove_favorites, image(player, R.id.acf_fav));
		settle(() -> rows(list, R.id.nl_name).size() == 1);
		player.findViewById(R.id.acf_fav).performClick();
		assertEquals(app.getString(R.string.cancel_collect), ShadowToast.getTextOfLatestToast());
		settle(() -> rows(list, R.id.nl_name).isEmpty());
		player.findViewById(R.id.acf_fav).performClick();
		settle(() -> rows(list, R.id.nl_name).size() == 1);
		assertEquals("中央新闻广播", rows(list, R.id.nl_name).get(0));
		// Three adds were made, two in the big player and one in the mini player, and the removes
		// add no records.
		settle(() -> collects("121") == added + 3);
	}

	/**
	 * Sets an alarm for this minute through home's clock list and the alarm form, on the station
	 * found with key, repeating on the given form rows (1 Monday .. 7 Sunday; none: once).
	 */
	ScheduledAlarm setAlarm(HomeFragmentActivity home, String key, int... days) throws Exception {
		int before = shadowOf(alarmManager).getScheduledAlarms().size();
		// The clock list is opened only when the screen on top has no ib_edit.
		if (top(home).findViewById(R.id.ib_edit) == null) {
			touch(home.findViewById(R.id.title_clock), 1, 1);
		}
		ListView clocks = (ListView) top(home).findViewById(R.id.normal_listview);
		// Position 0 of the clock list opens the alarm form.
		clocks.performItemClick(null, 0, 0);
		View form = top(home);
		if (days.length > 0) {
			form.findViewById(R.id.aca_repeat).performClick();
			Dialog repeat = ShadowDialog.getLatestDialog();
			ListView choices = (ListView) repeat.findViewById(R.id.normal_listview);
			for (int day : days) {
				// Each day is clicked by its row in the repeat dialog, with the row also passed as
				// the id.
				choices.performItemClick(null, day, day);
			}
			repeat.findViewById(R.id.done).performClick();
		}
		form.findViewById(R.id.aca_radio).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		// Drains the plain start record too, so that a later fire sees only the activity the alarm
		// starts.
		shadowOf(app).getNextStartedActivity();
		final ClockRadioListActivity radios = Robolectric.buildActivity(ClockRadioListActivity.class, pick.intent)
				.setup().get();
		// The radio picker shows a dialog while it loads, and the key is typed only after that
		// dialog has gone.
		settle(() -> !ShadowDialog.getLatestDialog().isShowing());
		((EditText) radios.findViewById(R.id.search_key)).setText(key);
		((ListView) radios.findViewById(R.id.normal_listview)).performItemClick(null, 0, 0);
		assertTrue(radios.isFinishing());
		// The picker's result is handed back to home, as the system would on its return.
		shadowOf(home).receiveResult(pick.intent, shadowOf(radios).getResultCode(), shadowOf(radios).getResultIntent());
		form.findViewById(R.id.title_menu).performClick();
		List<ScheduledAlarm> set = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(before + 1, set.size());
		ScheduledAlarm alarm = set.get(set.size() - 1);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// A repeating alarm has an interval of one day, and a one-shot alarm has none.
		assertEquals(days.length > 0 ? 24 * 60 * 60 * 1000L : 0, alarm.interval);
		Calendar at = Calendar.getInstance(), now = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE),
				at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
		return alarm;
	}

	/** Waits for a new minute's start, so that alarms set for this minute are still due when fired. */
	static void minuteStart() throws Exception {
		// Waiting until second 30 or earlier leaves at least half a minute, so an alarm set for
		// this minute is still due when fired.
		settle(() -> Calendar.getInstance().get(Calendar.SECOND) < 30);
	}

	/** The alarm goes off: AlarmManager sends its intent (the receiver is the app's). */
	Intent fire(ScheduledAlarm alarm) throws Exception {
		// Sending the pending intent runs the app's receiver; null comes back when it starts no
		// activity.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** The alarm's intent starts the launcher; returns the home screen the launcher opens. */
	HomeFragmentActivity wake(Intent start) {
		// The intent must name the launcher and carry the station's id, title and alarm flag.
		assertEquals(FMLauncherActivity.class.getName(), start.getComponent().getClassName());
		assertEquals("121", start.getStringExtra("id"));
		assertTrue(start.getBooleanExtra("alarm", false));
		assertEquals("中央新闻广播", start.getStringExtra("title"));
		Robolectric.buildActivity(FMLauncherActivity.class, start).setup();
		// The launcher starts home, which is built from that recorded intent.
		return Robolectric.buildActivity(HomeFragmentActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	@Test
	public void alarmStartsTheAppWhichPlaysItsStationWithVolumeRisingThenTheOneShotIsOff() throws Exception {
		HomeFragmentActivity home = startApp();
		minuteStart();
		ScheduledAlarm alarm = setAlarm(home, "中央新闻");
		ListView clocks = (ListView) top(home).findViewById(R.id.normal_listview);
		settle(() -> rows(clocks, R.id.ci_re).size() == 1);
		assertEquals("中央新闻广播", rows(clocks, R.id.ci_re).get(0));
		assertEquals(app.getString(R.string.only_once), rows(clocks, R.id.ci_repeat).get(0));

		newProcess(); // the app has ended
		final HomeFragmentActivity woke = wake(fire(alarm));
		final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The volume starts at 1 and must rise to at least 3 while the station plays.
		settle(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 1);
		settle(() -> MiniPlayer.playState == 2 && audio.getStreamVolume(AudioManager.STREAM_MUSIC) >= 3);
		assertEquals("中央新闻广播", text(woke, R.id.mini_player_title));
		assertEquals("http://stream.fmserver.example/live/121.mp3", FmApp.currentUrl);

		touch(woke.findViewById(R.id.title_clock), 1, 1);
		final ListView list = (ListView) top(woke).findViewById(R.id.normal_listview);
		// Child 0 of the clock list is not an alarm row, so the single alarm is child 1; after
		// firing, its switch shows off.
		settle(() -> list.getChildCount() == 2);
		assertEquals(R.drawable.switch_off, shadowOf(list.getChildAt(1).findViewById(R.id.ci_switch).getBackground())
				.getCreatedFromResId());
	}

	@Test
	public void alarmOfflineRingsInstead() throws Exception {
		HomeFragmentActivity home = startApp();
		minuteStart();
		ScheduledAlarm alarm = setAlarm(home, "中央新闻");
		newProcess();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the alarm must ring a local sound instead of the station.
		shadowOf(cm).setActiveNetworkInfo(null);
		final List<MediaPlayer> rings = new ArrayList<MediaPlayer>();
		// Any source gets default media info, so the ring can prepare, and each created player is
		// collected.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> rings.add(player));
		wake(fire(alarm));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rings.size());
		assertTrue(rings.get(0).isPlaying());
		assertTrue(rings.get(0).isLooping());
		// No stream player was made.
		assertNull(FmApp.mediaPlayer);
	}

	@Test
	public void alarmWhileTheAppRunsShowsTheDialogAndPlays() throws Exception {
		final HomeFragmentActivity home = startApp();
		minuteStart();
		ScheduledAlarm alarm = setAlarm(home, "中央新闻");
		Intent start = fire(alarm);
		// With the app already running, the alarm opens the dialog activity, not the launcher.
		assertEquals(DialogActivity.class.getName(), start.getComponent().getClassName());
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, start).setup().get();
		assertEquals("中央新闻广播", text(dialog, R.id.title_name));
		settle(() -> MiniPlayer.playState == 2 && "中央新闻广播".equals(text(home, R.id.mini_player_title)));
		assertTrue(FmApp.isAlarm);
		dialog.findViewById(R.id.da_close).performClick();
		assertTrue(dialog.isFinishing());
		// Closing the dialog leaves the station playing.
		assertEquals(2, MiniPlayer.playState);
	}

	/** Rule: a repeating alarm fires on its weekdays only, and another alarm of the same minute still can. */
	@Test
	public void alarmDayMatchingFiresOnlyTheAlarmForToday() throws Exception {
		HomeFragmentActivity home = startApp();
		minuteStart();
		// For example, Sunday is DAY_OF_WEEK 1, giving (1 + 5) % 7 + 1 = 7; Monday is 2, giving 1.
		int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // form row: 1 Monday .. 7 Sunday
		// The alarm is set for tomorrow's row; Sunday's 7 wraps to 1. Fired today, it starts
		// nothing.
		ScheduledAlarm other = setAlarm(home, "北京交通", today % 7 + 1);
		assertNull(fire(other));
		Intent start = fire(setAlarm(home, "中央新闻", today));
		assertEquals(DialogActivity.class.getName(), start.getComponent().getClassName());
		assertEquals("中央新闻广播", start.getStringExtra("title"));
		// The same-minute alarm for today starts only the dialog, and nothing else is started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void bootSetsTheSwitchedOnAlarmsAgain() throws Exception {
		HomeFragmentActivity home = startApp();
		minuteStart();
		ScheduledAlarm once = setAlarm(home, "中央新闻");
		ScheduledAlarm daily = setAlarm(home, "北京交通", 1, 2, 3, 4, 5, 6, 7);
		setAlarm(home, "中央经济");
		final ListView clocks = (ListView) top(home).findViewById(R.id.normal_listview);
		settle(() -> rows(clocks, R.id.ci_re).size() == 3);
		int off = rows(clocks, R.id.ci_re).indexOf("中央经济广播");
		// Clock rows sit one child below their index in rows, because child 0 is not an alarm;
		// switching the third alarm off cancels it.
		clocks.getChildAt(off + 1).findViewById(R.id.ci_switch).performClick();
		assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());

		for (ScheduledAlarm a : shadowOf(alarmManager).getScheduledAlarms()) {
			// Cancels every alarm, so after a restart only the boot receiver can set them again.
			alarmManager.cancel(a.operation); // the device restarts without them
		}
		newProcess();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		List<ScheduledAlarm> set = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(2, set.size());
		for (ScheduledAlarm a : set) {
			// Alarms are matched by their pending intents, and each must come back with its old
			// time and interval.
			ScheduledAlarm was = a.operation.equals(once.operation) ? once : daily;
			assertEquals(was.triggerAtTime, a.triggerAtTime);
			assertEquals(was.interval, a.interval);
			alarmManager.cancel(a.operation);
		}

		// days later the daily alarm is set for its next time, and the passed one-shot not at all
		for (ClockSetData data : BaseData.cacheInfo.getClockSetDatas()) {
			// Moving every stored time back three days makes the one-shot time passed. The daily
			// alarm, moved by whole days, is set again for its original next time.
			data.setClockTime(String.valueOf(Long.parseLong(data.getClockTime()) - 3 * AlarmSettingsTest.DAY));
			BaseData.cacheInfo.updateClockTime(data);
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
		assertEquals(daily.triggerAtTime, shadowOf(alarmManager).getScheduledAlarms().get(0).triggerAtTime);
	}
}
