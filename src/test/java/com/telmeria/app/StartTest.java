/*
 * Robolectric test of the app start. It resolves the launcher activity from the manifest and runs
 * it, then advances the main looper clock in two steps around the two-second mark. Finally it
 * checks the EULA dialog's title, message and button texts against the string resources.
 */
package com.telmeria.app;

import static com.telmeria.app.TestSupport.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start of the app: the manifest's launcher activity shows the EULA after its delay. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherActivityShowsTheEulaAfterTwoSeconds() throws Exception {
		Intent launch = TestSupport.context().getPackageManager().getLaunchIntentForPackage("com.telmeria.app");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
		// At 1900 ms the clock is still short of the delay, so no dialog may exist yet. The next
		// 200 ms bring it to 2100 ms, and the dialog must then appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		TestSupport.screenshot(eula, "start-eula");
		assertEquals(string(R.string.eula_title), shadowOf(eula).getTitle().toString());
		assertEquals(string(R.string.eula_message), shadowOf(eula).getMessage().toString());
		assertEquals(string(R.string.eula_accept), eula.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(string(R.string.eula_refuse), eula.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("com.telmeria.app.activity.SplashScreen", splash.getClass().getName());
	}
}
