/*
 * Robolectric tests of vPlayerActivity started the way PlayerLauncher starts it, with the channel
 * and category lists taken from a JSON file in stubs, and of the floating StandOutPlayer service.
 * ShadowVideoView lets the tests fire prepare and error callbacks and read the URI and playback
 * state. drag builds touch sequences whose timestamps move forward through t, and idle advances
 * the main looper so that delayed channel switches and timeouts run. Results are read from toasts,
 * view visibility, icons, prefs, files under the app directory, lines the server writes to its
 * reports file, and started or stopped services.
 */
package com.telmeria.app.playertype;

import static android.media.AudioManager.STREAM_MUSIC;
import static android.view.KeyEvent.*;
import static com.telmeria.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static org.robolectric.shadows.ShadowVideoView.*;

import android.app.*;
import android.content.*;
import android.media.AudioManager;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.nostra13.universalimageloader.core.*;
import com.telmeria.app.R;
import com.telmeria.app.activity.*;
import com.telmeria.app.config.*;
import com.telmeria.app.config.FileUtils;
import com.telmeria.app.service.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.UnaryOperator;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The player screen, opened as PlayerLauncher opens it, and the floating player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class vPlayerActivityTest {
	Application app = RuntimeEnvironment.getApplication();
	String base = server().base();
	vPlayerActivity a;
	/**
	 * Drag coordinates; swipes are placed in the left, middle or right third of w.
	 */
	int w = 320, h = 470;
	/**
	 * Start time for the touch events; each drag moves it 100 ms forward, so two drags are
	 * separate gestures in time.
	 */
	long t = SystemClock.uptimeMillis();

	/** Stores the stand-in's lists as MainActivity does; opens channel no (at url if given) as PlayerLauncher does. */
	ShadowVideoView open(String no, String url) throws Exception {
		// registerDevice goes first, since reported() reads AygitNo from prefs.
		registerDevice();
		// ImageLoader is a singleton that must be initialised before anything displays images
		// through it.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
		// The {base} placeholders in the file become the server address, so every channel URL
		// points at that server.
		JSONObject lists = new JSONObject(new String(Files.readAllBytes(new File("stubs/standin/data/lists.json").toPath()), "UTF-8").replace("{base}", base));
		// X and Y are saved under the Kategoriler and Kanallar prefs, and Y's entry at no - 1
		// supplies the launch fields.
		prefs().edit().putString("Kategoriler", lists.getString("X")).putString("Kanallar", lists.getString("Y")).commit();
		JSONObject c = lists.getJSONArray("Y").getJSONObject(Integer.parseInt(no) - 1);
		Activity from = Robolectric.setupActivity(Activity.class);
		// The Intent is captured from a plain Activity and handed to vPlayerActivity, so the
		// screen gets exactly the extras PlayerLauncher sets; a non-null url replaces field G.
		PlayerLauncher.play(from, c.getString("H"), c.getString("I"), no, c.getString("B"), url == null ? c.getString("G") : url, c.getString("R"), c.getString("N"), true);
		a = Robolectric.buildActivity(vPlayerActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
		return shadowOf((VideoView) a.findViewById(R.id.videoView));
	}

	/** The view, visible or not, that shows this text. */
	static View find(View v, String text) {
		// Depth first: this view if its text matches, otherwise the first match among its
		// children, otherwise null.
		View f = v instanceof TextView && text.equals("" + ((TextView) v).getText()) ? v : null;
		for (int i = 0; f == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) f = find(((ViewGroup) v).getChildAt(i), text);
		return f;
	}

	void tap(String text) { find(a.getWindow().getDecorView(), text).performClick(); }

	String playing() { return shadowOf((VideoView) a.findViewById(R.id.videoView)).getVideoURIString(); }

	static void said(int id) { assertEquals(string(id), getTextOfLatestToast()); }

	void click(int id) { a.findViewById(id).performClick(); }

	void key(int code) { a.onKeyDown(code, new KeyEvent(ACTION_DOWN, code)); }

	int shown(int id) { return a.findViewById(id).getVisibility(); }

	String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	int icon(int id) { return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId(); }

	/** reports.txt of the stand-in: kanalno durum problem aygitno */
	static boolean reported(String line) throws Exception {
		File reports = server().reportsFile;
		// A line matches only exactly, with the device number from prefs appended after one space.
		return Files.readAllLines(reports.toPath()).contains(line + " " + prefs().getLong("AygitNo", 0));
	}

	/** The values of the player's five keys */
	static String keys(UnaryOperator<String> get) {
		String s = "";
		// Each value is followed by one space, so an empty value shows up as two spaces and a
		// missing key as null.
		for (String k : "KanalNo KanalAdi ServerUrl PlayerControl UserAgent".split(" ")) s += get.apply(k) + " ";
		return s;
	}

	/** A 50 ms finger drag through the window, 100 ms after the last. */
	void drag(float x1, float y1, float x2, float y2) {
		t += 100;
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// Five moves 10 ms apart along a straight line between the two points.
		for (int i = 1; i <= 5; i++) a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/**
	 * Moves the main looper's clock forward and runs the delayed tasks that fall due.
	 */
	static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	@Test
	public void playsReportsAndRetriesTwiceOnErrorsInARow() throws Exception {
		ShadowVideoView v = open("1", null);
		String url = base + "hls/live.m3u8";
		assertEquals(url, v.getVideoURIString());
		// Prepare starts playback and leads to the ok report.
		v.getOnPreparedListener().onPrepared(null);
		assertEquals(START, v.getCurrentVideoState());
		waitFor("ok report", () -> reported("1 ok vitamioplayer"));
		// an error, a prepare (resets the count), three errors: two retries, a failure
		for (int i = 0; i < 4; i++) {
			// Clearing the shadow's uri shows whether the error handler sets the address again as
			// a retry.
			ReflectionHelpers.setField(v, "uri", null);
			v.getOnErrorListener().onError(null, 1, 0);
			if (i == 0) v.getOnPreparedListener().onPrepared(null);
			// After the reset in round 0, rounds 1 and 2 are retried, and round 3, the third error
			// in a row, leaves uri null.
			assertEquals(i < 3 ? url : null, v.getVideoURIString());
		}
		waitFor("fail report", () -> reported("1 fail vitamioplayer"));
		said(R.string.player_error);
		// a channel chosen after those errors has its first error retried
		ListView list = a.findViewById(R.id.KanalListesi);
		// Row 2 plays media/video.mp4; its first error is still retried, so choosing a channel
		// starts a fresh error count.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		ReflectionHelpers.setField(v, "uri", null);
		v.getOnErrorListener().onError(null, 1, 0);
		assertEquals(base + "media/video.mp4", v.getVideoURIString());
	}

	@Test
	public void panelsChannelListAndSwitching() throws Exception {
		open("2", null);
		ListView list = a.findViewById(R.id.KanalListesi);
		assertEquals(17, list.getCount()); // all but the webplayer channel
		// a double tap opens both panels
		drag(w / 2, h / 2, w / 2, h / 2);
		drag(w / 2, h / 2, w / 2, h / 2);
		// VISIBLE is 0 and the other visibilities are positive, so the sum is VISIBLE only when
		// both panels are visible.
		assertEquals(View.VISIBLE, shown(R.id.leftLayout) + shown(R.id.rightLayout));
		key(KEYCODE_MENU);
		assertEquals(View.INVISIBLE, shown(R.id.leftLayout));
		// swipes: right opens the left panel, left closes it, then opens the menu panel
		drag(20, h / 2, w - 20, h / 2);
		assertEquals(View.VISIBLE, shown(R.id.leftLayout));
		drag(w - 20, h / 2, 20, h / 2);
		drag(w - 20, h / 2, 20, h / 2);
		assertEquals(View.INVISIBLE, shown(R.id.leftLayout));
		assertEquals(View.VISIBLE, shown(R.id.menuLayout));
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		assertEquals(base + "media/video.mp4", playing());
		// Sonraki shows the footer with the next channel's name and description, and the switch
		// runs after about 3 s: the old stream at 2.9 s, the new one at 3.1 s, with the footer
		// hidden.
		tap("Sonraki");
		assertEquals(View.VISIBLE, shown(R.id.footerLayout));
		assertEquals("3 - Boş Yayın Bölümsüz çalma listesi", text(R.id.footerKanalAdi) + " " + text(R.id.footerAciklama));
		idle(2900);
		assertEquals(base + "media/video.mp4", playing());
		idle(200);
		assertEquals(base + "hls/empty.m3u8", playing());
		assertEquals(View.INVISIBLE, shown(R.id.footerLayout));
		// CHANNEL_DOWN and then an upward drag move the footer's channel down by one and back up.
		key(KEYCODE_CHANNEL_DOWN);
		assertEquals("2 - Dosya Yayını", text(R.id.footerKanalAdi));
		drag(w / 2, h / 2, w / 2, h / 2 - 30); // up in the middle third
		assertEquals("3 - Boş Yayın", text(R.id.footerKanalAdi));
		// Digit keys build a number: 1 then 2 selects channel 12, and a further 0 finds no
		// channel.
		key(KEYCODE_1);
		key(KEYCODE_2);
		assertEquals("12 - Sabit Desen Kanalı", text(R.id.footerKanalAdi));
		key(KEYCODE_0);
		said(R.string.player_kanalbulunamadi);
		// back cancels a pending switch, then closes the panels
		key(KEYCODE_DPAD_UP);
		key(KEYCODE_MENU);
		key(KEYCODE_BACK);
		said(R.string.player_iptaledildi);
		// Past the 3 s delay the stream is still empty.m3u8, so the cancelled switch never ran.
		idle(3100);
		assertEquals(base + "hls/empty.m3u8", playing());
		key(KEYCODE_BACK);
		assertEquals(View.INVISIBLE, shown(R.id.leftLayout));
	}

	@Test
	public void categoriesAndFavourites() throws Exception {
		open("1", null);
		ListView list = a.findViewById(R.id.KanalListesi);
		key(KEYCODE_MENU);
		// Tümü opens a category dialog with three entries, and item 1 narrows the list to 4 rows.
		tap("Tümü");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, d.getListView().getCount());
		shadowOf(d).clickOnItem(1);
		waitFor("Canlı", () -> list.getCount() == 4);
		screenshot(a, "player-panels");
		// The heart adds the playing channel 1 to the favourites; the list is stored in a file
		// under Favorites and in prefs, both keyed by urlToKey of MediaServerUrl.
		click(R.id.menuFavori);
		assertEquals(R.drawable.ic_favorite_black_24dp, icon(R.id.menuFavori));
		said(R.string.main_favorieklendi);
		String key = new ActivityHelper().urlToKey(prefs().getString("MediaServerUrl", ""));
		assertEquals("[\"1\"]", FileUtils.readFile(FileUtils.getAppDirectory(a) + "/Favorites/" + key));
		assertEquals("[\"1\"]", prefs().getString(key, ""));
		tap("Favoriler");
		waitFor("favourites", () -> list.getCount() == 1);
		// Pressing the heart in the favourites view removes channel 1, which leaves an empty list
		// and an empty stored array.
		click(R.id.menuFavori);
		waitFor("no favourites", () -> list.getCount() == 0);
		assertEquals("[]", prefs().getString(key, ""));
		assertEquals(R.drawable.ic_favorite_border_black_24dp, icon(R.id.menuFavori));
		tap("Favoriler");
		waitFor("first category", () -> list.getCount() == 17);
		// the heart after leaving favourites filters by the first category, not the one chosen before
		boolean[] filtered = {false};
		// The observer flags any adapter refresh, so a refilter is detected even though the count
		// stays 17.
		list.getAdapter().registerDataSetObserver(new android.database.DataSetObserver() {
			public void onChanged() { filtered[0] = true; }
		});
		click(R.id.menuFavori);
		waitFor("the heart's filter", () -> filtered[0]);
		assertEquals(17, list.getCount());
	}

	@Test
	public void volumeMuteAndBrightness() throws Exception {
		open("1", null);
		AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		int max = am.getStreamMaxVolume(STREAM_MUSIC);
		// Starting one step below the maximum, Ses + and VOLUME_UP together end at max, so the
		// volume is clamped.
		am.setStreamVolume(STREAM_MUSIC, max - 1, 0);
		tap("Ses +");
		key(KEYCODE_VOLUME_UP);
		assertEquals(max, am.getStreamVolume(STREAM_MUSIC));
		// Ses - and VOLUME_DOWN bring it to max - 2, MUTE sets 0, and Sessiz restores max - 2.
		tap("Ses -");
		key(KEYCODE_VOLUME_DOWN);
		key(KEYCODE_MUTE);
		assertEquals(0, am.getStreamVolume(STREAM_MUSIC));
		tap("Sessiz");
		assertEquals(max - 2, am.getStreamVolume(STREAM_MUSIC));
		drag(w - 20, h / 2, w - 20, h / 2 - 30); // right third: volume
		assertEquals(max - 1, am.getStreamVolume(STREAM_MUSIC));
		// Ten downward drags on the left end at brightness 0.1, and one upward drag moves it to
		// 0.2.
		for (int i = 0; i < 10; i++) drag(20, h / 2, 20, h / 2 + 30); // left third: brightness
		assertEquals(0.1f, a.getWindow().getAttributes().screenBrightness, 0.001);
		drag(20, h / 2, 20, h / 2 - 30);
		assertEquals(0.2f, a.getWindow().getAttributes().screenBrightness, 0.001);
	}

	@Test
	public void menuFunctionsAndMediaKeys() throws Exception {
		ShadowVideoView v = open("1", null);
		tap("Ekran");
		// Before prepare, Ekran shows no toast.
		assertNull(ShadowToast.getLatestToast());
		v.getOnPreparedListener().onPrepared(null);
		// After prepare, each press moves to the next of four screen modes in this order.
		for (int m : new int[] {R.string.ekranmodu_orjinal, R.string.ekranmodu_kirp, R.string.ekranmodu_uzat, R.string.ekranmodu_ekranasigdir}) {
			tap("Ekran");
			said(m);
		}
		tap("Kalite");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		said(R.string.yayinkalite_dusuk_mesaj);
		tap("Ekran görüntüsü");
		said(R.string.screenshot_success);
		File[] shots = new File(FileUtils.getAppDirectory(a) + "/Screen Shots").listFiles();
		byte[] jpeg = Files.readAllBytes(shots[0].toPath());
		// A file name ending in .jpg and a file starting with 0xFF 0xD8, the JPEG start-of-image
		// marker.
		assertTrue(shots[0].getName().endsWith(".jpg") && jpeg[0] == (byte) 0xff && jpeg[1] == (byte) 0xd8);
		tap("Aç");
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + base + "hls/live.m3u8 video/*", view.getAction() + " " + view.getData() + " " + view.getType());
		// With checkActivities on, no app takes the view intent, so the second Aç shows the
		// not-found toast.
		shadowOf(app).checkActivities(true);
		tap("Aç");
		said(R.string.openas_uygulamabulunamadi);
		tap("Uyku");
		// Item 1 of the sleep dialog starts a service with Sure set to 15.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(15, shadowOf(app).getNextStartedService().getIntExtra("Sure", 0));
		key(KEYCODE_MEDIA_PAUSE);
		assertEquals(PAUSE, v.getCurrentVideoState());
		// PLAY and then PLAY_PAUSE end in PAUSE, so PLAY_PAUSE toggles out of playing.
		key(KEYCODE_MEDIA_PLAY);
		key(KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(PAUSE, v.getCurrentVideoState());
		// With a 60 s duration, two fast-forwards and one rewind leave the position at 10000 ms.
		v.setDuration(60000);
		key(KEYCODE_MEDIA_FAST_FORWARD);
		key(KEYCODE_MEDIA_FAST_FORWARD);
		key(KEYCODE_MEDIA_REWIND);
		assertEquals(10000, ((VideoView) a.findViewById(R.id.videoView)).getCurrentPosition());
		key(KEYCODE_MEDIA_STOP);
		assertEquals(STOP, v.getCurrentVideoState());
		// exit needs two presses within 2 s
		tap("Çıkış");
		said(R.string.main_cikis_mesaj);
		idle(2100);
		key(KEYCODE_POWER);
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		tap("Çıkış");
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void popupPlaysInTheFloatingWindowUntilAListTap() throws Exception {
		open("2", null);
		tap("Pencere");
		// Pencere finishes the activity and passes the channel to the floating player through
		// prefs with the StandOut_ prefix.
		assertTrue(a.isFinishing());
		String url = base + "hls/vod.m3u8";
		assertEquals("2 Arşiv Yayını " + url + " true StandIn/1.0 ", keys(k -> prefs().getString("StandOut_" + k, "")));
		// The first start command uses the service Intent the activity started, and the second
		// uses the next started service.
		ServiceController<StandOutPlayer> sc = Robolectric.buildService(StandOutPlayer.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// The newest window view holds the VideoView as its first child.
		ViewGroup window = (ViewGroup) wm.getViews().get(wm.getViews().size() - 1);
		VideoView vv = (VideoView) window.getChildAt(0);
		// The UserAgent saved in prefs reaches the VideoView as its user-agent header, and a media
		// controller is attached.
		assertEquals(url + " {user-agent=StandIn/1.0}", ReflectionHelpers.getField(vv, "mUri") + " " + ReflectionHelpers.getField(vv, "mHeaders"));
		assertNotNull(ReflectionHelpers.getField(vv, "mMediaController"));
		shadowOf(vv).getOnPreparedListener().onPrepared(null);
		assertEquals(START, shadowOf(vv).getCurrentVideoState());
		// while it runs, a tap in the channel list or the records list only closes it
		ActivityManager.RunningServiceInfo on = new ActivityManager.RunningServiceInfo();
		on.service = new ComponentName(app, StandOutPlayer.class);
		// ActivityManager now reports StandOutPlayer as running.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(on));
		File rec = new File(FileUtils.getAppDirectory(app) + "/Records/1");
		rec.mkdirs();
		// A minimal info.txt, so KayitlarActivity has one row to tap.
		FileUtils.writeFile(rec + "/info.txt", "{KanalNo:1,KanalAdi:a,Aciklama:a,KanalLogo:'',ServerUrl:a,UserAgent:'',KayitTarihi:a,PlaylistFile:'" + rec + "/info.txt'}");
		Intent close = null;
		for (int id : new int[] {R.id.KanalListesi, R.id.kayitList}) {
			Class<? extends Activity> c = id == R.id.kayitList ? KayitlarActivity.class : MainActivity.class;
			ListView list = Robolectric.buildActivity(c).setup().get().findViewById(id);
			waitFor("rows", () -> list.getCount() > 0);
			// In each list, the tap sends CLOSE_ALL, stops StandOutPlayer and starts no activity.
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			close = shadowOf(app).getNextStartedService();
			assertEquals("CLOSE_ALL", close.getAction());
			assertEquals(StandOutPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
			assertNull(shadowOf(app).getNextStartedActivity());
		}
		// Delivering CLOSE_ALL to the running service stops the video and removes its window.
		sc.withIntent(close).startCommand(0, 3);
		assertEquals(STOP, shadowOf(vv).getCurrentVideoState());
		assertFalse(wm.getViews().contains(window));
	}

	@Test
	public void recordButtonHandsTheStreamToTheRecorders() throws Exception {
		ShadowVideoView v = open("1", null);
		click(R.id.menuKayitModu);
		// Before prepare there is no stream to record.
		said(R.string.kayitservisi_yayinsecilmedi);
		v.getOnPreparedListener().onPrepared(null);
		click(R.id.menuKayitModu);
		// After prepare, this m3u8 stream goes to KayitServisi with the player's extras, and the
		// record icon turns red.
		Intent s = shadowOf(app).getNextStartedService();
		assertEquals(KayitServisi.class.getName(), s.getComponent().getClassName());
		// Channel 1 has PlayerControl false and an empty UserAgent, hence the two trailing spaces.
		assertEquals("1 Canlı Yayın " + base + "hls/live.m3u8 false  ", keys(s::getStringExtra));
		assertEquals(R.drawable.ic_fiber_dvr_red_24dp, icon(R.id.menuKayitModu));
		// The result codes drive the screen: 99 stores KayitNo and KayitMediaUrl, 100 switches
		// playback to the recorded playlist, and 0 restores the black icon.
		ResultReceiver r = s.getParcelableExtra("KayitReceiver");
		Bundle b = new Bundle();
		b.putString("PlaylistFile", "/rec/1.m3u8");
		r.send(99, b);
		// The results are handled on the main looper, so it is idled before each check.
		idle(0);
		assertEquals("1 /rec/1.m3u8", prefs().getString("KayitNo", "") + " " + prefs().getString("KayitMediaUrl", ""));
		r.send(100, b);
		idle(0);
		assertEquals("/rec/1.m3u8", v.getVideoURIString());
		r.send(0, b);
		idle(0);
		assertEquals(R.drawable.ic_fiber_dvr_black_24dp, icon(R.id.menuKayitModu));
		// other http: IndirmeServisi after the info dialog; anything else is refused
		open("3", null).getOnPreparedListener().onPrepared(null);
		click(R.id.menuKayitModu);
		assertEquals(string(R.string.downloadservice_bilgilendirme_Message), "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(IndirmeServisi.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The same channel at an rtsp address is refused with a toast.
		open("3", "rtsp://localhost/live").getOnPreparedListener().onPrepared(null);
		click(R.id.menuKayitModu);
		said(R.string.kayitservisi_yayindesteklenmiyor);
	}
}
