/*
 * Starts the recording service KayitServisi against HLS playlists and checks what it writes.
 * record() builds the start Intent with channel extras and a ResultReceiver, starts the service,
 * and points dir at the newest folder under Records. playlist() and waitForStop() then read the
 * saved playlist and confirm the service stopped itself. Each saved segment reports code 100 and
 * the end reports 0, so codes doubles as a progress count. For example, three segments give [100,
 * 100, 100, 0].
 */
package com.telmeria.app.service;

import static com.telmeria.app.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.os.*;

import com.telmeria.app.TestSupport;
import com.telmeria.app.config.FileUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Recording an HLS channel as the player's record button starts it. */
@RunWith(RobolectricTestRunner.class)
public class KayitServisiTest {
	/**
	 * Result codes in order of arrival. The list is synchronized because it is appended to by the
	 * receiver's handler while waitFor conditions read it.
	 */
	final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
	final Application app = (Application) TestSupport.context();
	/**
	 * Set by record(); it is null until a recording has started.
	 */
	File dir;

	ServiceController<KayitServisi> record(String hls) throws Exception {
		new File(Environment.getExternalStorageDirectory().getAbsolutePath()).mkdirs();
		Intent i = new Intent(app, KayitServisi.class).putExtra("KanalNo", "1").putExtra("KanalAdi", "Canlı Yayın")
				.putExtra("ServerUrl", hls.startsWith("http") ? hls : TestSupport.server().base() + "hls/" + hls).putExtra("PlayerControl", "true")
				.putExtra("UserAgent", "StandIn/1.0").putExtra("KayitReceiver", new ResultReceiver(new Handler(Looper.getMainLooper())) {
					protected void onReceiveResult(int code, Bundle data) {
						codes.add(code);
					}
				});
		ServiceController<KayitServisi> c = Robolectric.buildService(KayitServisi.class, i).create().startCommand(0, 1);
		// File.compareTo orders by path name, so the lexically greatest folder counts as the
		// newest. The folder must already exist when startCommand returns, otherwise there is
		// nothing to pick.
		dir = Collections.max(Arrays.asList(new File(FileUtils.getAppDirectory(app) + "/Records").listFiles()));
		return c;
	}

	String playlist() throws Exception {
		File f = new File(dir, "playlist.m3u8");
		// A playlist that was never written reads as "", which the empty-playlist test relies on.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	void waitForStop() throws Exception {
		// One-element array so the lambda can hand the found Intent back out; only the first stop
		// request seen is checked.
		Intent[] s = new Intent[1];
		waitFor("stop", () -> (s[0] = shadowOf(app).getNextStoppedService()) != null);
		assertEquals(KayitServisi.class.getName(), s[0].getComponent().getClassName());
	}

	@Test
	public void liveChannelIsRecordedUntilTheNotificationIsTapped() throws Exception {
		// Once the stand-in lists two segments, the first poll takes both, and the next one is 5 s away.
		URL live = new URL(TestSupport.server().base() + "hls/live.m3u8");
		waitFor("two live segments", () -> new String(live.openStream().readAllBytes()).contains("live1.ts"));
		ServiceController<KayitServisi> c = record("live.m3u8");
		// Two codes mean two segments saved, live0 and live1.
		waitFor("two segments", () -> codes.size() >= 2);
		JSONObject info = new JSONObject(FileUtils.readFile(dir + "/info.txt"));
		assertEquals("Canlı Yayın", info.getString("KanalAdi"));
		assertEquals(dir + "/playlist.m3u8", info.getString("PlaylistFile"));
		// Saved names and the media sequence restart at 10000 whatever the source's numbering was.
		// The live list starts at sequence 0, yet live0 is saved as media_10000.
		assertTrue(playlist(), playlist().startsWith("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-ALLOW-CACHE:NO\n#EXT-X-MEDIA-SEQUENCE:10000\n"
				+ "#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nmedia_10000.ts\n#EXTINF:2.0,\nmedia_10001.ts\n"));
		assertEquals(3760, new File(dir, "media_10001.ts").length());

		// The tap's broadcast, handed to the receiver that the manifest declares for it.
		PendingIntent pending = shadowOf(c.get()).getLastForegroundNotification().contentIntent;
		assertTrue(shadowOf(pending).isBroadcastIntent());
		Intent tap = shadowOf(pending).getSavedIntent();
		// Each receiver is created by reflection from its class name, so each needs a public
		// no-argument constructor.
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(tap, 0)) {
			((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, tap);
		}
		Set<String> stopped = new HashSet<String>();
		for (Intent s; (s = shadowOf(app).getNextStoppedService()) != null;) {
			stopped.add(s.getComponent().getShortClassName());
		}
		// One tap stops both the recording and IndirmeServisi.
		assertEquals(new HashSet<String>(Arrays.asList(".service.KayitServisi", ".service.IndirmeServisi")), stopped);
		c.destroy();
		// #EXT-X-ENDLIST and the final code 0 appear only after destroy and after the main looper
		// has run what was posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(playlist().endsWith(".ts\n#EXT-X-ENDLIST\n"));
		assertEquals(Integer.valueOf(0), codes.get(codes.size() - 1));
	}

	@Test
	public void finishedPlaylistBehindANestedOneIsSavedWholeInOrderThenStops() throws Exception {
		// master.m3u8 only points at vod.m3u8, whose three segments end with #EXT-X-ENDLIST. The
		// service has to follow the nested list and stop on its own.
		ServiceController<KayitServisi> c = record("master.m3u8");
		waitForStop();
		String list = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-ALLOW-CACHE:NO\n#EXT-X-MEDIA-SEQUENCE:10000\n#EXT-X-TARGETDURATION:2\n";
		for (int n = 0; n < 3; n++) {
			list += "#EXTINF:2.0,\nmedia_1000" + n + ".ts\n";
			InputStream in = new URL(TestSupport.server().base() + "hls/vod" + n + ".ts").openStream();
			// Byte-for-byte comparison in order: vod0.ts must be media_10000.ts, vod1.ts must be
			// media_10001.ts, and so on.
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(dir, "media_1000" + n + ".ts").toPath()));
			in.close();
		}
		// While the service is still alive, the playlist has no end marker yet.
		assertEquals(list, playlist());
		c.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list + "#EXT-X-ENDLIST\n", playlist());
		assertEquals(Arrays.asList(100, 100, 100, 0), codes);
	}

	@Test
	public void segmentsFromTheHostRootKeepTheirOrderWhenOneIsSlow() throws Exception {
		AtomicInteger polls = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// A segment's body is its own path, so each saved file shows which URL was fetched.
			String body = path;
			if (path.equals("/kanal/canli.m3u8")) {
				// the first poll lists two segments, the later ones four
				body = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n";
				// Segments 2 and 3 appear only from the second poll on, so all four are saved only
				// if polling continues while /parca/0.ts is still loading.
				for (int n = 0, count = polls.getAndIncrement() == 0 ? 2 : 4; n < count; n++) {
					// Leading "/" makes segment URLs resolve against the host root. Resolving them
					// against /kanal/ would give a 404 below.
					body += "#EXTINF:2.0,\n/parca/" + n + ".ts\n";
				}
			} else if (path.equals("/parca/0.ts")) {
				// slower than the five seconds between polls
				try {
					Thread.sleep(6000);
				} catch (InterruptedException e) {
				}
			}
			// body.length() serves as the byte count because every body here is ASCII.
			ex.sendResponseHeaders(path.startsWith("/kanal/") || path.startsWith("/parca/") ? 200 : 404, body.length());
			ex.getResponseBody().write(body.getBytes());
			ex.close();
		});
		server.start();
		ServiceController<KayitServisi> c = record("http://localhost:" + server.getAddress().getPort() + "/kanal/canli.m3u8");
		waitFor("four segments", () -> codes.size() >= 4);
		c.destroy();
		server.stop(0);
		// media_10000.ts must hold /parca/0.ts even though that download finished last, so slot
		// order follows playlist order, not completion order.
		assertTrue(playlist(), playlist().endsWith("\n#EXTINF:2.0,\nmedia_10000.ts\n#EXTINF:2.0,\nmedia_10001.ts\n"
				+ "#EXTINF:2.0,\nmedia_10002.ts\n#EXTINF:2.0,\nmedia_10003.ts\n#EXT-X-ENDLIST\n"));
		for (int n = 0; n < 4; n++) {
			assertEquals("/parca/" + n + ".ts", FileUtils.readFile(dir + "/media_1000" + n + ".ts"));
		}
	}

	@Test
	public void playlistWithoutSegmentsStopsTheRecording() throws Exception {
		// empty.m3u8 has a header and no segments. The service must stop itself, write no playlist
		// file and send only code 0.
		ServiceController<KayitServisi> c = record("empty.m3u8");
		waitForStop();
		c.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", playlist());
		assertEquals(Arrays.asList(0), codes);
	}
}
