/*
 * Robolectric tests that drive LinkPlayer through taps on MainActivity's channel list, which is
 * loaded from the local server, and through direct play calls with hand-picked open types and
 * pages. Each step waits with waitFor for asynchronous work and then checks one outcome. The
 * outcome is the next started Intent (mostly vPlayerActivity with ServerUrl and other extras), a
 * choice dialog, a toast, or a rapor.php request recorded in server.lastParams. openList runs
 * before every test, so each test starts with a registered device, no earlier rapor.php entry and
 * a list of 18 rows.
 */
package com.telmeria.app.config;

import static com.telmeria.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telmeria.app.R;
import com.telmeria.app.activity.LinksActivity;
import com.telmeria.app.activity.MainActivity;
import com.telmeria.app.playertype.vPlayerActivity;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** A tap on each of the stand-in's channels in MainActivity's list, and what LinkPlayer makes of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkPlayerTest {
	/**
	 * base is read once, and every expected address in these tests is built from it.
	 */
	StandInServer server = server();
	String base = server.base();
	MainActivity main;
	ListView list;
	Intent next;
	AlertDialog dialog;

	@Before
	public void openList() throws Exception {
		registerDevice();
		// Drops rapor.php params left by an earlier test, so reported() cannot match a stale
		// report.
		server.lastParams.remove("/rapor.php");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = (ListView) main.findViewById(R.id.KanalListesi);
		// The list fills asynchronously; waiting for all 18 rows keeps tap() from failing on a row
		// that has not been added yet.
		waitFor("channels", () -> list.getAdapter().getCount() == 18);
	}

	/**
	 * Finds the row by the text of its KanalNo view rather than by position, so a reordered list
	 * still taps the right channel; a number with no row fails the test.
	 */
	void tap(String no) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// getView without a convertView builds a fresh row, used only to read its number and
			// to pass to performItemClick.
			View row = a.getView(i, null, list);
			if (((TextView) row.findViewById(R.id.KanalNo)).getText().toString().equals(no)) {
				list.performItemClick(row, i, a.getItemId(i));
				return;
			}
		}
		fail("no row " + no);
	}

	/**
	 * Calls LinkPlayer directly as channel 99 with player type vitamioplayer, for pages that no
	 * list row points at; this is why reported() expects kanalno 99 after these calls.
	 */
	void play(String url, String openType, String pattern, String staticText, String index) {
		new LinkPlayer().play(main, list, null, "99", "Kanal", url, "vitamioplayer", "false", openType, pattern, staticText, index, "", "");
	}

	Intent started() throws Exception {
		// The polled Intent is kept in next, so callers can check further extras after started()
		// or plays().
		waitFor("a started activity", () -> (next = shadowOf(main).getNextStartedActivity()) != null);
		return next;
	}

	void plays(String path) throws Exception {
		// Passes only if the next started activity is vPlayerActivity and its ServerUrl is base
		// plus path, for example base plus hls/vod.m3u8 for row 2.
		assertEquals(vPlayerActivity.class.getName(), started().getComponent().getClassName());
		assertEquals(base + path, next.getStringExtra("ServerUrl"));
	}

	/** Waits for a choice dialog (not the progress dialog) and checks its rows. */
	void choice(String... items) throws Exception {
		// Reset first, so a dialog from an earlier step cannot satisfy the wait.
		ShadowAlertDialog.reset();
		waitFor("choice dialog", () -> (dialog = ShadowAlertDialog.getLatestAlertDialog()) != null && !(dialog instanceof ProgressDialog));
		// Items are compared as list strings, so both their order and their count must match.
		assertEquals(Arrays.asList(items).toString(), Arrays.asList(shadowOf(dialog).getItems()).toString());
	}

	void toast(int id) throws Exception {
		waitForToast(string(id));
		// Reset after each match, so the next toast() waits for a new toast instead of finding
		// this one again.
		ShadowToast.reset();
	}

	void reported(String no, String problem) throws Exception {
		// Polls until the last rapor.php request names this channel and problem; those same params
		// must then carry durum fail and the AygitNo and Hash stored in prefs.
		waitFor("report " + problem, () -> {
			Map<String, String> p = server.lastParams.get("/rapor.php");
			return p != null && no.equals(p.get("kanalno")) && problem.equals(p.get("problem"));
		});
		Map<String, String> p = server.lastParams.get("/rapor.php");
		assertEquals("fail", p.get("durum"));
		assertEquals(String.valueOf(prefs().getLong("AygitNo", 0)), p.get("aygitno"));
		assertEquals(prefs().getString("Hash", ""), p.get("hash"));
	}

	@Test
	public void directGoesToPlayerLauncher() throws Exception {
		tap("2");
		plays("hls/vod.m3u8");
		assertEquals("2", next.getStringExtra("KanalNo"));
		assertEquals("Arşiv Yayını", next.getStringExtra("KanalAdi"));
		assertEquals("true", next.getStringExtra("PlayerControl"));
		assertEquals("StandIn/1.0", next.getStringExtra("UserAgent"));
		// Row 18 holds content the app rejects: it shows a toast and starts nothing.
		tap("18");
		toast(R.string.main_uyumsuzicerik);
		assertNull(shadowOf(main).getNextStartedActivity());

		// Codec off: the device's player, and vPlayerActivity when no app takes the stream.
		prefs().edit().putBoolean("CodecKullan", false).commit();
		tap("1");
		assertEquals(Intent.ACTION_VIEW, started().getAction());
		assertEquals(base + "hls/live.m3u8", next.getDataString());
		assertEquals("video/*", next.getType());
		// checkActivities(true) makes Robolectric reject intents that no activity resolves, which
		// is the case row 3 falls back from.
		shadowOf(main.getApplication()).checkActivities(true);
		tap("3");
		plays("media/video.mp4");
	}

	@Test
	public void jsonItemAndCallbackOpenTheChannelOfTheReply() throws Exception {
		tap("5");
		plays("hls/vod.m3u8");
		assertEquals("JSON Kanalı", next.getStringExtra("KanalAdi"));
		tap("6");
		plays("hls/live.m3u8");
		// The callback endpoint receives the page source, which here contains the live address.
		assertTrue(server.lastParams.get("/callback/resolve").get("source").contains("hls/live.m3u8"));

		// A missing JSON file, a page that is not JSON, and a callback page with no link each end
		// in the connection error toast and start no activity.
		play(base + "missing.json", "jsonitem", "", "", "");
		toast(R.string.main_sunucubaglantihatasi);
		play(base + "graph/one.html", "jsonitem", "", "", "");
		toast(R.string.main_sunucubaglantihatasi);
		play(base + "graph/none.html", "callback", "", base + "callback/resolve", "");
		toast(R.string.main_sunucubaglantihatasi);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void graphM3u8PicksOrOffersTheLinksOfThePage() throws Exception {
		tap("7");
		plays("hls/live.m3u8");
		tap("10");
		plays("hls/master.m3u8");
		// The last argument picks one link of several.html without a dialog; index 1 and index 7
		// lead to different streams.
		play(base + "graph/several.html", "graphm3u8", "", "", "1");
		plays("hls/vod.m3u8");
		play(base + "graph/several.html", "graphm3u8", "", "", "7");
		plays("hls/live.m3u8");

		tap("8");
		choice("Link 1", "Link 2", "Link 3");
		// Row 8 fetches several.html with its folder as referer and offers three links; the third
		// item plays master.m3u8.
		assertEquals(base + "graph/", server.lastHeaders.get("/graph/several.html").get("referer"));
		screenshot(dialog, "links-dialog");
		shadowOf(dialog).clickOnItem(2);
		plays("hls/master.m3u8");

		tap("9");
		// Row 9's page gives 12 links, and they open in LinksActivity instead of a dialog;
		// position 4 is Link 5 and plays vod.m3u8?i=5 with the channel name carried along.
		assertEquals(LinksActivity.class.getName(), started().getComponent().getClassName());
		LinksActivity links = Robolectric.buildActivity(LinksActivity.class, next).setup().get();
		ListView rows = (ListView) links.findViewById(R.id.linkList);
		assertEquals(12, rows.getAdapter().getCount());
		assertEquals("Link 5", rows.getAdapter().getItem(4));
		screenshot(links, "links-activity");
		rows.performItemClick(null, 4, 4);
		next = shadowOf(links).getNextStartedActivity();
		assertEquals(base + "hls/vod.m3u8?i=5", next.getStringExtra("ServerUrl"));
		assertEquals("Çok Bağlantı", next.getStringExtra("KanalAdi"));

		tap("11");
		// Row 11's page yields no link, so the test expects a toast and a report under the
		// graphm3u8 mode.
		toast(R.string.main_linkbulunamadi);
		reported("11", "graphm3u8");
	}

	@Test
	public void patternModesUseTheMatchedText() throws Exception {
		tap("12");
		plays("hls/live.m3u8");
		tap("13");
		plays("hls/vod.m3u8");

		// The nofile pattern matches nothing, so both pattern and staticpattern report the failure
		// under their own mode names.
		play(base + "pattern.html", "pattern", "nofile: \"(.*?)\"", "", "");
		toast(R.string.main_linkbulunamadi);
		reported("99", "pattern");
		play(base + "pattern.html", "staticpattern", "nofile: \"(.*?)\"", base, "");
		toast(R.string.main_linkbulunamadi);
		reported("99", "staticpattern");
	}

	@Test
	public void videoPagesGiveASourceOrAChoice() throws Exception {
		// Row 14 has a single source; rows 15 and 16 offer named qualities in page order, and the
		// tapped index decides the stream.
		tap("14");
		plays("media/video.mp4");
		tap("15");
		choice("hd", "sd");
		shadowOf(dialog).clickOnItem(1);
		plays("hls/vod.m3u8");
		tap("16");
		choice("hd720", "medium");
		shadowOf(dialog).clickOnItem(0);
		plays("media/video.mp4");

		// A movshare address with a v parameter and one without both end in main_linkbulunamadi,
		// and only the first is checked for a report; rusya and youtube end in the connection
		// error toast.
		play("http://video.example/watch?v=zzz", "movshare", "", "", "");
		toast(R.string.main_linkbulunamadi);
		reported("99", "movshare");
		play("http://video.example/watch", "movshare", "", "", "");
		toast(R.string.main_linkbulunamadi);
		play("http://video.example/videoembed/7", "rusya", "", "", "");
		toast(R.string.main_sunucubaglantihatasi);
		play(base + "graph/one.html", "youtube", "", "", "");
		toast(R.string.main_sunucubaglantihatasi);
	}

	@Test
	public void unknownOpenTypeAndOffline() throws Exception {
		// An unknown open type in row 17 is rejected; with no active network, even row 1 ends in
		// the internet error toast and starts nothing.
		tap("17");
		toast(R.string.main_uyumsuzicerik);
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap("1");
		toast(R.string.main_internetbaglantihatasi);
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
