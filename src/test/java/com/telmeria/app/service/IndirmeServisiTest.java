/*
 * Robolectric tests of IndirmeServisi downloading from the shared test server and from a local
 * HttpServer. download starts the service with the extras the player sends and a ResultReceiver
 * that appends each result code to codes, then takes the newest folder under Records as dir.
 * Folder names match the start time in epoch seconds, so before each further download the test
 * sleeps until the second changes, which keeps every dir distinct.
 */
package com.telmeria.app.service;

import static com.telmeria.app.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.*;

import com.sun.net.httpserver.HttpServer;
import com.telmeria.app.TestSupport;
import com.telmeria.app.config.FileUtils;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Downloading a plain file as the player's record button starts it. */
@RunWith(RobolectricTestRunner.class)
public class IndirmeServisiTest {
	final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
	final Application app = (Application) TestSupport.context();
	File dir;

	/** Starts the download and, with wait, waits until it stops itself. */
	ServiceController<IndirmeServisi> download(String url, boolean wait) throws Exception {
		// Makes sure the external storage directory exists before the service writes under it.
		new File(Environment.getExternalStorageDirectory().getAbsolutePath()).mkdirs();
		Intent i = new Intent(app, IndirmeServisi.class).putExtra("KanalNo", "3").putExtra("KanalAdi", "Dosya Yayını")
				.putExtra("ServerUrl", url).putExtra("PlayerControl", "true").putExtra("UserAgent", "StandIn/1.0")
				.putExtra("KayitReceiver", new ResultReceiver(new Handler(Looper.getMainLooper())) {
					protected void onReceiveResult(int code, Bundle data) {
						codes.add(code);
					}
				});
		ServiceController<IndirmeServisi> c = Robolectric.buildService(IndirmeServisi.class, i).create().startCommand(0, 1);
		// File compares by path, and the folder names are second counts of equal length, so the
		// maximum is the newest folder.
		dir = Collections.max(Arrays.asList(new File(FileUtils.getAppDirectory(app) + "/Records").listFiles()));
		if (!wait) {
			return c;
		}
		Intent[] stop = new Intent[1];
		// The service stops itself when the download ends, which shows up as the next stopped
		// service.
		waitFor("stop", () -> (stop[0] = shadowOf(app).getNextStoppedService()) != null);
		assertEquals(IndirmeServisi.class.getName(), stop[0].getComponent().getClassName());
		return c;
	}

	@Test
	public void plainFileIsDownloadedWithProgress() throws Exception {
		ServiceController<IndirmeServisi> c = download(TestSupport.server().base() + "media/video.mp4", true);
		waitFor("progress", () -> !codes.isEmpty());
		File video = new File(dir, "video.mp4");
		// The full 300000 bytes are written, info.txt points at the file, and the last
		// notification text contains %100.
		assertEquals(300000, video.length());
		assertEquals(video.getPath(), new JSONObject(FileUtils.readFile(dir + "/info.txt")).getString("PlaylistFile"));
		assertTrue(shadowOf(c.get()).getLastForegroundNotification().extras.getCharSequence("android.text").toString().contains("%100"));
		// While the download runs, only progress codes arrive: neither 99 nor 0.
		assertTrue(codes.toString(), codes.size() > 0 && !codes.contains(99) && !codes.contains(0));
		c.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// After destroy, the last code is 0 and the completion toast is shown.
		assertEquals(Integer.valueOf(0), codes.get(codes.size() - 1));
		assertEquals(TestSupport.string(com.telmeria.app.R.string.downloadservice_indirmetamamlandi), ShadowToast.getTextOfLatestToast());
		assertTrue(video.exists());
	}

	@Test
	public void fileWithoutLengthIsNamedByItsAddressAndFailureRemovesFolder() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			// A length of 0 makes the response chunked, with no Content-Length header.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(new byte[1000]);
			// a live stream sends until its reader goes
			try {
				while (ex.getRequestURI().getPath().equals("/live")) {
					ex.getResponseBody().write(new byte[4096]);
					Thread.sleep(10);
				}
			} catch (Exception e) {
			}
			ex.close();
		});
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort();
		ServiceController<IndirmeServisi> c = download(base + "/get?ad=kayit.ts", true);
		waitFor("progress", () -> !codes.isEmpty());
		c.destroy();
		// Without a length, the file name comes from the path and query: /get?ad=kayit.ts becomes
		// get_ad_kayit.ts.
		assertEquals(1000, new File(dir, "get_ad_kayit.ts").length());
		shadowOf(Looper.getMainLooper()).idle();
		// This case ends with 99 and then 0.
		assertEquals(Arrays.asList(99, 0), codes.subList(codes.size() - 2, codes.size()));
		// Waits for the next second, so the next download gets a new folder.
		while (dir.getName().equals("" + System.currentTimeMillis() / 1000)) {
			Thread.sleep(50);
		}
		download(base + "/dizi/", true).destroy();
		// A path ending in a slash gives the file name video.
		assertEquals(1000, new File(dir, "video").length());

		// destroying the service ends a live download: the file stops growing, the thread stops nothing
		codes.clear();
		while (dir.getName().equals("" + System.currentTimeMillis() / 1000)) {
			Thread.sleep(50);
		}
		c = download(base + "/live", false);
		waitFor("progress", () -> !codes.isEmpty());
		c.destroy();
		File live = new File(dir, "live");
		// The size sampled 300 ms after destroy must not change during the next 500 ms.
		Thread.sleep(300);
		long size = live.length();
		Thread.sleep(500);
		server.stop(0);
		assertEquals(size, live.length());
		assertNull(shadowOf(app).getNextStoppedService());

		codes.clear();
		while (dir.getName().equals("" + System.currentTimeMillis() / 1000)) {
			Thread.sleep(50);
		}
		// For a missing file the folder is removed and 0 is the only code sent.
		download(TestSupport.server().base() + "media/missing.mp4", true).destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dir.exists());
		assertEquals(Arrays.asList(0), codes);
	}
}
