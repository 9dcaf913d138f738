package com.telmeria.app.activity;

import static com.telmeria.app.TestSupport.prefs;
import static com.telmeria.app.TestSupport.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.telmeria.app.R;
import com.telmeria.app.TestSupport;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** The start: EULA, registration with the server, and what follows each reply. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
	StandInServer server;
	/**
	 * Set by startAndWaitForDialog and read by the wait helpers.
	 */
	SplashScreen splash;

	@Before
	public void setUp() {
		server = TestSupport.server();
		server.lastParams.clear();
	}

	/** Starts the splash as the launcher does and waits out its 2 s delay. */
	private AlertDialog startAndWaitForDialog() {
		splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// Returns null when the splash showed no dialog, as in the stored-credentials test.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the work the click posted to the main looper before the test checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent waitForStartedActivity() throws Exception {
		TestSupport.waitFor("an activity start", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(splash).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(splash).getNextStartedActivity();
	}

	private AlertDialog waitForNewDialog(final AlertDialog previous) throws Exception {
		TestSupport.waitFor("a dialog", new Callable<Boolean>() {
			public Boolean call() {
				// The check is by identity, so a dialog counts as new only once it replaces the
				// one passed in.
				return ShadowAlertDialog.getLatestAlertDialog() != previous;
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void acceptingTheEulaRegistersTheDeviceAndOpensTheChannelList() throws Exception {
		click(startAndWaitForDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent next = waitForStartedActivity();

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// Registration stores the device number, hash and both server URLs; the request carried
		// aygitno 0, because nothing was stored yet, and the language tr.
		assertTrue(prefs().getLong("AygitNo", 0) > 0);
		assertFalse(prefs().getString("Hash", "").isEmpty());
		assertEquals(server.base() + "kanallar.php", prefs().getString("MediaServerUrl", ""));
		assertEquals(server.base() + "rapor.php", prefs().getString("ReportServerUrl", ""));
		assertEquals("0", server.lastParams.get("/1.0/baslat.php").get("aygitno"));
		assertEquals("tr", server.lastParams.get("/1.0/baslat.php").get("applanguage"));
	}

	@Test
	public void refusingTheEulaClosesTheApp() {
		click(startAndWaitForDialog(), DialogInterface.BUTTON_NEGATIVE);

		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
		// Refusing sends no registration request.
		assertFalse(server.lastParams.containsKey("/1.0/baslat.php"));
	}

	@Test
	public void aServerErrorShowsTheErrorDialogWhoseRetryOpensTheChannelList() throws Exception {
		// failRegistration makes the server fail the registration, and the error dialog's positive
		// button still leads on to the channel list.
		server.failRegistration = true;
		AlertDialog eula = startAndWaitForDialog();
		click(eula, DialogInterface.BUTTON_POSITIVE);
		AlertDialog error = waitForNewDialog(eula);

		assertEquals(string(R.string.sunucuhatasi_title), shadowOf(error).getTitle().toString());
		assertEquals(string(R.string.sunucuhatasi_message), shadowOf(error).getMessage().toString());
		click(error, DialogInterface.BUTTON_POSITIVE);
		assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aReplyAfterTheSplashWasLeftShowsNoDialog() throws Exception {
		server.failRegistration = true;
		AlertDialog eula = startAndWaitForDialog();
		// The splash is finished before the click; joining the request thread and idling lets the
		// reply be handled, and the latest dialog must still be the EULA.
		splash.finish();
		click(eula, DialogInterface.BUTTON_POSITIVE);
		splash.requestThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(eula, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void anUpdateOnTheServerShowsTheUpdatePrompt() throws Exception {
		server.updateAvailable = true;
		server.updateMessage = "Yeni sürüm var";
		AlertDialog eula = startAndWaitForDialog();
		click(eula, DialogInterface.BUTTON_POSITIVE);
		AlertDialog update = waitForNewDialog(eula);

		assertEquals("Yeni sürüm var", shadowOf(update).getMessage().toString());
		assertEquals(string(R.string.main_update), update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(string(R.string.main_notnow), update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// While the update prompt is shown, no activity has been started.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void storedCredentialsWithoutNetworkOpenTheChannelListWithoutARequest() throws Exception {
		// EULA accepted, credentials stored and no network: the splash shows no dialog, skips
		// /1.0/baslat.php and opens the channel list.
		TestSupport.context().getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
		prefs().edit().putLong("AygitNo", 7).putString("Hash", "h").putString("MediaServerUrl", server.base() + "kanallar.php").commit();
		ConnectivityManager connectivity = (ConnectivityManager) TestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);

		assertNull(startAndWaitForDialog());
		assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
		assertFalse(server.lastParams.containsKey("/1.0/baslat.php"));
	}
}
