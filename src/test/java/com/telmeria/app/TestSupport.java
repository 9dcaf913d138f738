package com.telmeria.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.telmeria.app.config.HttpHelper;

import standin.StandInServer;

/** Shared by the tests: the server stand-in, waiting on background work, screenshots. */
public class TestSupport {
	/** The port that the app's strings name. */
	public static final int PORT = 18089;
	static StandInServer server;

	/**
	 * Starts the server stand-in, with a fresh state folder, unless this class loader's one runs.
	 * Each Robolectric sandbox loads its own copy of these classes, so a server that another
	 * sandbox of this run started (kept in the system properties) is stopped first.
	 */
	public static StandInServer server() {
		Object running = System.getProperties().get("standin.server");
		if (server == null || running != server) {
			try {
				if (running != null) {
					running.getClass().getMethod("stop").invoke(running);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			server = null;
			File state = new File("target/standin-test-" + System.nanoTime());
			// Another test run on this machine may hold the port for a while: wait for it.
			for (int attempt = 0; server == null; attempt++) {
				try {
					server = StandInServer.start(PORT, new File("stubs/standin/data"), state);
				} catch (RuntimeException e) {
					if (attempt > 600) {
						throw e;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						throw e;
					}
				}
			}
			System.getProperties().put("standin.server", server);
		}
		server.updateAvailable = false;
		server.adsOn = false;
		server.failRegistration = false;
		return server;
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return context().getSharedPreferences("DB", Context.MODE_PRIVATE);
	}

	/** Registers a new device with the stand-in and stores its reply as SplashScreen does. */
	public static void registerDevice() throws Exception {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("aygitno", "0");
		args.put("hash", "");
		JSONObject reply = new JSONObject(new HttpHelper().request(server().base() + "1.0/baslat.php", args, null, null));
		prefs().edit().putLong("AygitNo", reply.getLong("AygitNo")).putString("Hash", reply.getString("Hash"))
				.putString("MediaServerUrl", reply.getString("MediaServerUrl"))
				.putString("ReportServerUrl", reply.getString("ReportServerUrl")).commit();
		new File(Environment.getExternalStorageDirectory().getAbsolutePath()).mkdirs();
	}

	/** Runs the main looper until the condition holds, while background threads do their work. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Waits until a toast with exactly this text was shown. */
	public static void waitForToast(final String text) throws Exception {
		waitFor("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	public static String string(int id) {
		return context().getString(id);
	}

	/** Saves a picture of the activity's window under target/screens. */
	public static void screenshot(Activity activity, String name) {
		screenshot(activity.getWindow().getDecorView(), name);
	}

	public static void screenshot(Dialog dialog, String name) {
		screenshot(dialog.getWindow().getDecorView(), name);
	}

	public static void screenshot(View view, String name) {
		try {
			File dir = new File("target/screens");
			dir.mkdirs();
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
