package com.telmeria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the program by hand (not part of the test suite): the server stand-in, then the app in
 * Robolectric from the manifest's launcher activity, as a phone's launcher does. It accepts the
 * EULA, waits for the channel list, opens its first channel, saves a PNG of each window under
 * target/screens and prints the texts each window shows. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		System.out.println("Server stand-in: " + TestSupport.server().base());
		Intent launch = TestSupport.context().getPackageManager().getLaunchIntentForPackage("com.telmeria.app");
		Activity splash = show(launch, "1-splash");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		TestSupport.screenshot(eula, "2-eula");
		print("2-eula", eula.getWindow().getDecorView());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		final Activity main = show(next(splash), "3-main-start");
		final ListView channels = (ListView) main.findViewById(R.id.KanalListesi);
		TestSupport.waitFor("the channel list", new Callable<Boolean>() {
			public Boolean call() {
				return channels.getChildCount() > 0;
			}
		});
		Thread.sleep(1000);
		TestSupport.screenshot(main, "4-main");
		print("4-main", main.getWindow().getDecorView());

		channels.performItemClick(channels.getChildAt(0), 0, 0);
		show(next(main), "5-player");
	}

	/** Waits for the activity that this one starts next. */
	private Intent next(final Activity activity) throws Exception {
		TestSupport.waitFor("the next screen", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	private Activity show(Intent intent, String name) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.screenshot(activity, name);
		print(name + " (" + screen.getSimpleName() + ")", activity.getWindow().getDecorView());
		return activity;
	}

	private void print(String name, View root) {
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("== " + name + ":" + texts);
	}

	private void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n   ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
