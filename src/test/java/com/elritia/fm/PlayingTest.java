/*
 * Robolectric tests that drive the personal stations screen, the mini player, FmService's
 * notification, call handling, the alarm ring and URL fallback, checking what a user would see.
 * Helpers open the screen only after the launcher has loaded the station list, add stations
 * through the add dialog, then step the main looper until MiniPlayer.playState goes from 1
 * (connecting) to 2 (playing), with 0 meaning stopped. Started services are not run automatically,
 * so host() must run between connecting and playing. Tests read the app's static state in FmApp,
 * MiniPlayer and BaseData.cacheInfo, and ask the test server through hits and urlStatus what the
 * app requested.
 */
package com.elritia.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elritia.br.data.PersonalFMData;
import com.elritia.br.data.RadioData;
import com.elritia.br.data.UrlData;
import com.elritia.danke.R;
import com.elritia.fm.entity.JMTable;
import com.elritia.fm.entity.RadioInfo;
import com.elritia.fm.media.AlarmMedia;
import com.elritia.fm.net.LoadProgramInfo;
import com.elritia.fm.service.FmService;
import com.elritia.fm.service.StartFmService;
import com.elritia.fm.util.BaseData;
import com.elritia.fm.util.MiniPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Issue 4: playing through the personal stations screen, the mini player, FmService's notification. */
public class PlayingTest extends AppTestCase {

	/**
	 * The tests expect this URL to stream and the one below to fail, so tapping the second station
	 * ends back in the stopped state.
	 */
	static final String LIVE = "http://stream.fmserver.example/live/102.mp3";
	static final String DEAD = "http://stream.fmserver.example/live/101.mp3";

	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Kept from open() so a test can pause, stop and destroy the same screen later, as the
	 * notification test does.
	 */
	ActivityController<PersonalFMActivity> screen;

	/** The launcher's start, then PersonalFMActivity as Settings starts it. */
	PersonalFMActivity open() throws Exception {
		// The launcher is set up first and radio_url_list awaited, so the personal screen starts
		// with the directory loaded.
		Robolectric.buildActivity(FMLauncherActivity.class).setup();
		waitFor(() -> FmApp.radio_url_list != null);
		// Drops the launcher's own activity starts, so later getNextStartedActivity calls only see
		// starts caused by the test.
		shadowOf(app).clearNextStartedActivities();
		screen = Robolectric.buildActivity(PersonalFMActivity.class, new Intent(app, PersonalFMActivity.class));
		return screen.setup().get();
	}

	static void click(Activity a, int id) {
		// performClick returns true only when a click listener ran. Idling afterwards runs
		// whatever the listener posted to the main queue.
		assertTrue(a.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The names on the list's rows, as drawn. */
	static List<String> rows(Activity a) {
		// Reads only the child views laid out now, not the adapter's count, so it matches what is
		// drawn.
		ListView list = (ListView) a.findViewById(R.id.personal_fm_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.fm_name)).getText().toString());
		return names;
	}

	static int checkIcon(Activity a, int i) {
		ListView list = (ListView) a.findViewById(R.id.personal_fm_list);
		// The resource id of the row's check image, for example btn_line_arrow outside edit mode
		// or circle_checked inside it.
		return image((ImageView) list.getChildAt(i).findViewById(R.id.check));
	}

	static int image(ImageView v) {
		// Robolectric records which resource id each drawable was created from. This lets tests
		// compare drawables by id.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	static void tap(ListView list, int i) {
		// performItemClick is true only if the list has an item click listener.
		assertTrue(list.performItemClick(list.getChildAt(i), i, i));
	}

	void add(Activity a, String name, String url) throws Exception {
		int before = rows(a).size();
		click(a, R.id.title_add);
		((EditText) a.findViewById(R.id.perosn_title_name)).setText(name);
		((EditText) a.findViewById(R.id.personal_fm)).setText(url);
		click(a, R.id.done);
		// The save runs asynchronously, so this waits for one more row and for the dialog's done
		// button to leave the view tree.
		waitFor(() -> rows(a).size() == before + 1 && a.findViewById(R.id.done) == null);
	}

	/** Runs the services the app started, as Android would. */
	void host() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Each queued start intent becomes a fresh service that is created and then given the
			// intent, once per queued intent, until none are left.
			if (intent.getComponent().getClassName().equals(FmService.class.getName()))
				Robolectric.buildService(FmService.class, intent).create().startCommand(0, 0);
			else
				Robolectric.buildService(StartFmService.class, intent).create().startCommand(0, 0);
		}
	}

	/** Runs the main queue, clock advancing, until the mini player shows connecting. */
	void untilConnecting(Activity a) {
		// Steps one task at a time instead of idling, because idling could run past state 1 to 2
		// or 0 before the loop sees it. It fails after 10000 tasks.
		for (int i = 0; MiniPlayer.playState != 1; i++) {
			assertTrue("never connecting", i < 10000);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(View.VISIBLE, a.findViewById(R.id.mini_player).getVisibility());
		// While connecting, the play button is disabled, so a second tap cannot start another
		// connection.
		assertFalse(a.findViewById(R.id.min_player_play).isEnabled());
		// Connecting starts services, which must run here for playback to go on to state 2.
		host();
	}

	void untilPlaying(Activity a) throws Exception {
		View button = a.findViewById(R.id.min_player_play);
		waitFor(() -> MiniPlayer.playState == 2 && button.isEnabled());
		assertEquals(View.VISIBLE, a.findViewById(R.id.mini_player_wave).getVisibility());
		assertEquals(R.drawable.btn_pause, image((ImageView) button));
	}

	void assertStopped(Activity a) {
		assertEquals(0, MiniPlayer.playState);
		ImageView button = (ImageView) a.findViewById(R.id.min_player_play);
		assertTrue(button.isEnabled());
		assertEquals(R.drawable.btn_play, image(button));
		assertEquals(View.GONE, a.findViewById(R.id.mini_player_wave).getVisibility());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int hits(String url) throws Exception {
		// The path after the host is used as the key. For LIVE, indexOf('/', 7) skips the scheme's
		// slashes and finds the slash before "live", giving "/live/102.mp3". The count comes
		// through reflection on the class server() returns.
		return (Integer) server().getMethod("hits", String.class).invoke(null, url.substring(url.indexOf('/', 7)));
	}

	PersonalFMActivity openWithTwo() throws Exception {
		PersonalFMActivity a = open();
		add(a, "Live FM", LIVE);
		add(a, "Dead FM", DEAD);
		return a;
	}

	PersonalFMActivity playLive() throws Exception {
		PersonalFMActivity a = openWithTwo();
		// New stations are listed first, as the add test asserts, so row 1 is Live FM here.
		tap((ListView) a.findViewById(R.id.personal_fm_list), 1);
		untilConnecting(a);
		untilPlaying(a);
		return a;
	}

	@Test
	public void addTwoStationsRefusingAnEmptyNameOrUrl() throws Exception {
		PersonalFMActivity a = open();
		click(a, R.id.title_add);
		click(a, R.id.done);
		// With both fields empty, the first refusal toast is shown. With only a name, a different
		// toast is shown, and nothing has been saved.
		assertEquals(app.getString(R.string.custom_fm_tips), ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.perosn_title_name)).setText("Live FM");
		click(a, R.id.done);
		assertEquals(app.getString(R.string.custom_fm_error), ShadowToast.getTextOfLatestToast());
		assertNull(BaseData.cacheInfo.getPersonalFM());
		((EditText) a.findViewById(R.id.personal_fm)).setText(LIVE);
		click(a, R.id.done);
		waitFor(() -> rows(a).size() == 1);
		assertNull(a.findViewById(R.id.done));
		add(a, "Dead FM", DEAD);
		// Newest first: Dead FM was added after Live FM.
		assertEquals(Arrays.asList("Dead FM", "Live FM"), rows(a));
	}

	@Test
	public void tapPlaysPausesResumesAndADeadUrlStops() throws Exception {
		PersonalFMActivity a = openWithTwo();
		int streams = hits(LIVE);
		tap((ListView) a.findViewById(R.id.personal_fm_list), 1);
		untilConnecting(a);
		assertEquals("Live FM", text(a, R.id.mini_player_title));
		assertEquals(app.getString(R.string.custom_fm), text(a, R.id.mini_player_desc));
		untilPlaying(a);
		// A request that reaches the server shows the mini player's state came from real playback.
		assertTrue(hits(LIVE) > streams);

		click(a, R.id.min_player_play);
		assertStopped(a);
		assertFalse(FmApp.mediaPlayer.isPlaying());
		// No idle here: untilConnecting must step the queue itself so it can see state 1.
		a.findViewById(R.id.min_player_play).performClick();
		untilConnecting(a);
		untilPlaying(a);

		tap((ListView) a.findViewById(R.id.personal_fm_list), 0);
		untilConnecting(a);
		assertEquals("Dead FM", text(a, R.id.mini_player_title));
		// The dead URL goes through connecting and then falls back to stopped, without passing
		// through playing.
		waitFor(() -> MiniPlayer.playState == 0);
		assertStopped(a);
	}

	@Test
	public void editSelectsChecksAllAndDeletingThePlayingStationStopsIt() throws Exception {
		PersonalFMActivity a = playLive();
		ListView list = (ListView) a.findViewById(R.id.personal_fm_list);
		// Outside edit mode the row shows an arrow. Edit mode turns it into an empty selection
		// circle.
		assertEquals(R.drawable.btn_line_arrow, checkIcon(a, 0));
		click(a, R.id.title_edit);
		assertEquals(R.drawable.circle_no_check, checkIcon(a, 0));
		list.getChildAt(0).findViewById(R.id.check).performClick();
		assertEquals(R.drawable.circle_checked, checkIcon(a, 0));
		assertEquals(R.drawable.circle_no_check, checkIcon(a, 1));
		// Tapping a row in edit mode toggles its selection instead of playing it, so the checked
		// row turns back to unchecked.
		tap(list, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.circle_no_check, checkIcon(a, 0));
		click(a, R.id.personal_fm_check_all);
		assertEquals(R.drawable.circle_checked, checkIcon(a, 1));
		// Selecting rows does not touch playback. Live FM is still playing until it is deleted.
		assertEquals(2, MiniPlayer.playState);
		click(a, R.id.personal_fm_delete);
		waitFor(() -> a.findViewById(R.id.personal_fm_delete) == null);
		assertEquals(0, rows(a).size());
		assertNull(BaseData.cacheInfo.getPersonalFM());
		assertEquals(app.getString(R.string.no_custom_fm), ShadowToast.getTextOfLatestToast());
		assertStopped(a);
		// Deleting the playing station clears the current URL as well as stopping.
		assertNull(FmApp.currentUrl);
	}

	@Test
	public void aRecycledRowShowsAndTogglesItsOwnStation() throws Exception {
		PersonalFMActivity a = openWithTwo();
		click(a, R.id.title_edit);
		ListView list = (ListView) a.findViewById(R.id.personal_fm_list);
		list.getChildAt(0).findViewById(R.id.check).performClick();
		// Hands row 0's view, which shows a checked circle, back to the adapter as the convertView
		// for position 1. The reused view must show position 1's own unchecked state.
		ImageView check = (ImageView) list.getAdapter().getView(1, list.getChildAt(0), list).findViewById(R.id.check);
		assertEquals(R.drawable.circle_no_check, image(check));
		check.performClick();
		// Clicking the reused view's circle selects item 1 and leaves item 0 selected.
		assertTrue(((PersonalFMData) list.getAdapter().getItem(0)).isSelected());
		assertTrue(((PersonalFMData) list.getAdapter().getItem(1)).isSelected());
	}

	@Test
	public void notificationShowsTheStationItsButtonPausesAndResumesAndItsTapReturns() throws Exception {
		PersonalFMActivity a = playLive();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		View bar = shown(nm);
		assertEquals("Live FM", ((TextView) bar.findViewById(R.id.s_fm_title)).getText().toString());
		assertEquals(app.getString(R.string.custom_fm), ((TextView) bar.findViewById(R.id.s_fm_desc)).getText().toString());
		assertEquals(R.drawable.z_btn_pause, image((ImageView) bar.findViewById(R.id.s_fm_play)));

		// Pressing the notification's play button queues a service start, which host() then runs.
		bar.findViewById(R.id.s_fm_play).performClick();
		host();
		waitFor(() -> MiniPlayer.playState == 0);
		assertStopped(a);
		assertEquals(R.drawable.btn_s_fm_play, image((ImageView) shown(nm).findViewById(R.id.s_fm_play)));
		shown(nm).findViewById(R.id.s_fm_play).performClick();
		host();
		untilPlaying(a);
		assertEquals(R.drawable.z_btn_pause, image((ImageView) shown(nm).findViewById(R.id.s_fm_play)));

		// Notification 12's content intent opens BaseActivity. That activity finishes at once
		// without starting anything while the personal screen is on FmApp.activities.
		shadowOf(nm).getNotification(12).contentIntent.send();
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(BaseActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(BaseActivity.class, back).setup().get().isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertSame(a, FmApp.activities.peek());
		// After the screen is destroyed, the same intent makes BaseActivity start the launcher
		// instead.
		screen.pause().stop().destroy();
		assertTrue(Robolectric.buildActivity(BaseActivity.class, back).setup().get().isFinishing());
		assertEquals(FMLauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theNotificationTakesTheAppsOwnUpdatesOnly() {
		// Only the service is created here, with no screen or playback, so the title can only come
		// from the broadcast's JMTable.
		Robolectric.buildService(FmService.class).create();
		JMTable jm = new JMTable();
		jm.setName("Live FM");
		app.sendBroadcast(new Intent("com.elritia.fm.update.nm").putExtra("jm", jm));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Live FM", ((TextView) shown(nm).findViewById(R.id.s_fm_title)).getText().toString());
		int receivers = 0;
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.intentFilter.hasAction("com.elritia.fm.update.nm")) {
				// Exactly one receiver handles the update action, and it must be registered with
				// RECEIVER_NOT_EXPORTED.
				assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
				receivers++;
			}
		}
		assertEquals(1, receivers);
	}

	@Test
	public void theNotificationKeepsTheStationsImageWhenItsTextChanges() throws Exception {
		PersonalFMActivity a = open();
		// Constructing LoadProgramInfo starts playback of directory station 101 from the given URL
		// list, with no list tap involved.
		new LoadProgramInfo(a, "101", FmApp.radio_list.get(101L), saved("http://backup.fmserver.example/backup/101.mp3").getList());
		untilConnecting(a);
		untilPlaying(a);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until the station's own image replaces the default icon, so the check after
		// pausing tests that the image is kept.
		waitFor(() -> image((ImageView) shown(nm).findViewById(R.id.s_fm_player_icon)) != R.drawable.s_fm_default_img);
		click(a, R.id.min_player_play);
		View bar = shown(nm);
		assertEquals(R.drawable.btn_s_fm_play, image((ImageView) bar.findViewById(R.id.s_fm_play)));
		assertFalse(image((ImageView) bar.findViewById(R.id.s_fm_player_icon)) == R.drawable.s_fm_default_img);
	}

	View shown(NotificationManager nm) {
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf(nm).getNotification(12);
		// The notification's RemoteViews are inflated into real views so tests can read their text
		// and images.
		return n.contentView.apply(app, new FrameLayout(app));
	}

	@Test
	public void aCallStopsPlaybackAndItsEndRestartsIt() throws Exception {
		PersonalFMActivity a = playLive();
		int streams = hits(LIVE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing alone stops playback. Only the later return to idle, after off-hook, restarts it
		// and requests a new stream.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
		shadowOf(Looper.getMainLooper()).idle();
		assertStopped(a);
		assertFalse(FmApp.mediaPlayer.isPlaying());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "10086");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "10086");
		untilConnecting(a);
		untilPlaying(a);
		assertTrue(hits(LIVE) > streams);
	}

	@Test
	public void alarmMediaRingsAndStops() {
		// Every media source reports a 3000 ms duration with no preparation delay, and the create
		// listener captures the player AlarmMedia makes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		final MediaPlayer[] ring = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> ring[0] = player);
		new AlarmMedia(app).setClockRing();
		assertTrue(ring[0].isPlaying());
		assertTrue(ring[0].isLooping());
		// The stop comes from a second AlarmMedia instance, and the test expects it to end the
		// player the first instance created.
		new AlarmMedia(app).stopMedia();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring[0]).getState());
	}

	/** Station 101 of the directory as the history keeps it, with the URLs saved when it played. */
	static RadioInfo saved(String... urls) {
		List<UrlData> list = new ArrayList<UrlData>();
		for (int i = 0; i < urls.length; i++) {
			UrlData u = new UrlData();
			// Ids count up from 10101 and ratings fall from 0.9 by 0.1 per URL, so saved(DEAD,
			// backup) gives 10101 at 0.9 and 10102 at 0.8.
			u.setI(10101 + i);
			u.setN(urls[i]);
			u.setR(0.9 - i * 0.1);
			list.add(u);
		}
		RadioInfo info = new RadioInfo();
		info.setRadioData(FmApp.radio_list.get(101L));
		info.setList(list);
		return info;
	}

	@SuppressWarnings("unchecked")
	static List<String> urlStatus() throws Exception {
		List<String> out = new ArrayList<String>();
		for (Map<String, String> r : (List<Map<String, String>>) server().getMethod("records", String.class)
				.invoke(null, "urlStatus"))
			out.add(r.get("rId") + "/" + r.get("uId") + "/" + r.get("rs"));
		return out;
	}

	void playFromHistory(Activity a, String name) {
		click(a, R.id.min_player_history);
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = (ListView) d.findViewById(R.id.da_listview);
		assertEquals(name, ((TextView) list.getChildAt(0)).getText().toString());
		tap(list, 0);
		// Tapping a history entry closes the dialog before connecting starts.
		assertFalse(d.isShowing());
		untilConnecting(a);
		assertEquals(name, text(a, R.id.mini_player_title));
	}

	@Test
	public void switchUrlMovesToTheNextUrlAndGivesUpAfterAFullPass() throws Exception {
		PersonalFMActivity a = open();
		String name = FmApp.radio_list.get(101L).getN();
		String backup = "http://backup.fmserver.example/backup/101.mp3";
		BaseData.cacheInfo.saveHistory(saved(DEAD, backup));
		playFromHistory(a, name);
		untilPlaying(a);
		// The first URL fails, so playback moves to the second one.
		assertEquals(backup, FmApp.currentUrl);
		waitFor(() -> urlStatus().contains("101/10102/1"));
		// The URL that played is recorded with status 1 and the failed one with status 2.
		assertTrue(urlStatus().contains("101/10101/2"));

		String gone = "http://stream.fmserver.example/live/gone.mp3";
		BaseData.cacheInfo.saveHistory(saved(DEAD, gone));
		playFromHistory(a, name);
		waitFor(() -> MiniPlayer.playState == 0);
		assertStopped(a);
		assertEquals(name + app.getString(R.string.can_not_play), ShadowToast.getTextOfLatestToast());
		// After a full pass over both URLs fails, the index returns to 0, playback stops and the
		// station's can_not_play toast appears.
		assertEquals(0, FmApp.currentUrlIndex);
		assertFalse(FmApp.mediaPlayer.isPlaying());
		waitFor(() -> urlStatus().contains("101/10102/2"));

		// the stop ended the connection poll, which at its 20 s mark would try the next URL again
		int tries = hits(gone);
		Field connectTime = MiniPlayer.class.getDeclaredField("connectTime");
		connectTime.setAccessible(true);
		connectTime.setInt(null, 20000);
		// The pause gives any poll still running time to post its work, and idle runs it. An
		// unchanged hit count for gone shows no new attempt was made.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(tries, hits(gone));
		assertStopped(a);
	}

	@Test
	public void aStationHandedOverWithItsDataUrlsAndNamePlaysThoseUrls() throws Exception {
		HomeFragmentActivity home = startApp();
		RadioData data = new RadioData();
		data.setI(9001);
		data.setN("Given FM");
		// Station 9001 is given as data, with its own URL list and name, so the title and URL come
		// from these arguments.
		new LoadProgramInfo(home, "9001", data, saved(LIVE).getList(), "Given FM");
		untilConnecting(home);
		untilPlaying(home);
		assertEquals("Given FM", text(home, R.id.mini_player_title));
		assertEquals(LIVE, FmApp.currentUrl);
	}

	/** Runs the main queue one task at a time until done, giving each playState seen in turn. */
	static List<Integer> states(Callable<Boolean> done) throws Exception {
		// The state at the start is the first entry, and a state is added only when it differs
		// from the last one. The loop gives up after 15 s.
		List<Integer> seen = new ArrayList<Integer>(Arrays.asList(MiniPlayer.playState));
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).runOneTask();
			if (MiniPlayer.playState != seen.get(seen.size() - 1))
				seen.add(MiniPlayer.playState);
		}
		return seen;
	}

	@Test
	public void theEndOfAStreamReconnects() throws Exception {
		PersonalFMActivity a = playLive();
		View button = a.findViewById(R.id.min_player_play);
		// Set before the pause-and-play so the stream started afterwards is short. It is cleared
		// in finally so a failed assertion does not leave it set for later tests.
		System.setProperty("apiserver.streamSeconds", "1");
		try {
			// pause and play again: a new stream, one second long
			click(a, R.id.min_player_play);
			button.performClick();
			untilConnecting(a);
			untilPlaying(a);
			int streams = hits(LIVE);
			// Once the stream ends, playback goes playing, stopped, connecting, playing again,
			// with a new stream request, and does not stay stopped.
			assertEquals(Arrays.asList(2, 0, 1, 2),
					states(() -> hits(LIVE) > streams && MiniPlayer.playState == 2 && button.isEnabled()));
		} finally {
			System.clearProperty("apiserver.streamSeconds");
		}
	}
}
