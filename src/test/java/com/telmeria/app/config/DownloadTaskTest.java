/*
 * Tests DownloadTask against a loopback HttpServer. The handler answers 404 for /missing and holds
 * /slow until the go latch opens; any other path gets 20000 zero bytes with a Content-Disposition
 * filename carrying a parent-path prefix, or a bare ".." for /dots. download starts the task from
 * a fresh activity and can wait for its first toast. The tests check that the file arrives in
 * Downloads as x.bin, that errors end in the aborted toast, and that cancelling removes the
 * partial file and releases the wake lock.
 */
package com.telmeria.app.config;

import static com.telmeria.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telmeria.app.R;

import java.io.*;
import java.net.*;
import java.util.concurrent.CountDownLatch;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
	HttpServer http;
	DownloadTask task;
	CountDownLatch go = new CountDownLatch(1);
	File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file = new File(dir, "x.bin");

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, which download reads back.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			if (p.equals("/missing")) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			try {
				// Holding /slow keeps the task mid-download so the cancel test can press the
				// dialog's button.
				if (p.equals("/slow")) go.await();
			} catch (InterruptedException e) {
			}
			ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + (p.equals("/dots") ? ".." : "../x.bin") + "\"");
			ex.sendResponseHeaders(200, 20000);
			OutputStream o = ex.getResponseBody();
			o.write(new byte[20000]);
			ex.close();
		});
		http.start();
		dir.mkdirs();
		file.delete();
		ShadowToast.reset();
	}

	@After
	public void stop() {
		// Opens the latch so a /slow handler still waiting can return before the server stops.
		go.countDown();
		http.stop(0);
	}

	String download(String path, boolean wait) throws Exception {
		task = new DownloadTask(Robolectric.buildActivity(Activity.class).setup().get(), null, null);
		task.execute("http://127.0.0.1:" + http.getAddress().getPort() + path);
		if (wait) waitFor(path, () -> ShadowToast.shownToastCount() > 0);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void downloadsIntoDownloadsBehindItsDialog() throws Exception {
		assertEquals(string(R.string.downloadtask_success), download("/ok", true));
		assertEquals(20000, file.length());
		ProgressDialog d = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		// After all 20000 bytes the progress dialog reads 100 and has been dismissed.
		assertEquals(100, d.getProgress());
		assertFalse(d.isShowing());
	}

	@Test
	public void errorsEndInTheAbortedToast() throws Exception {
		String aborted = string(R.string.downloadtask_aborted);
		// The aborted toast appends the error text: the status line for a 404, or the rejected
		// name for "..".
		assertEquals(aborted + "404 Not Found", download("/missing", true));
		ShadowToast.reset();
		assertEquals(aborted + "Invalid file name: ..", download("/dots", true));
	}

	@Test
	public void cancelRemovesThePartialFile() throws Exception {
		download("/slow", false);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Cancels from the dialog; go is opened afterwards so the blocked response ends and the
		// task reaches FINISHED.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		go.countDown();
		waitFor("the end of the task", () -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(file.exists());
		assertEquals(string(R.string.downloadtask_cancelled), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
