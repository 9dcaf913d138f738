/*
 * Robolectric tests of the contact screen. A message sent with a device account must reach the
 * test server and close the screen. An empty message or a missing network must leave the screen
 * open and send nothing.
 */
package com.telmeria.app.activity;

import static com.telmeria.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.*;
import android.widget.*;

import com.telmeria.app.R;

import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IletisimActivityTest {
	iletisimActivity a;

	/**
	 * Builds a fresh screen and types the message. It then clicks the third child of the text
	 * field's parent as the send control and returns the selected e-mail entry.
	 */
	Object send(String message) {
		a = Robolectric.buildActivity(iletisimActivity.class).setup().get();
		EditText text = (EditText) a.findViewById(R.id.edt_Mesaj);
		text.setText(message);
		((ViewGroup) text.getParent()).getChildAt(2).performClick();
		return ((Spinner) a.findViewById(R.id.sp_EpostaAdresi)).getSelectedItem();
	}

	@Test
	public void sendsTheMessageWithTheAccountAndCloses() throws Exception {
		registerDevice();
		shadowOf(AccountManager.get(context())).addAccount(new Account("a@b.c", "com.google"));
		assertEquals("a@b.c", send("Merhaba"));
		screenshot(a, "iletisim");
		assertEquals(string(R.string.iletisim_mesajinizgonderildi), ShadowToast.getTextOfLatestToast());
		// The screen finishes some time after the click, so the test polls instead of checking at
		// once.
		waitFor("close", a::isFinishing);
		// The messages file must hold a tab-separated line of device number, address and message.
		assertTrue(new String(Files.readAllBytes(server().messagesFile.toPath()), "UTF-8")
				.contains(prefs().getLong("AygitNo", 0) + "\ta@b.c\tMerhaba\n"));
	}

	@Test
	public void emptyOrOfflineSendsNothing() throws Exception {
		// Removing the earlier record means the final check sees only requests made in this test.
		server().lastParams.remove("/1.0/mesajbirak.php");
		// With no account, the spinner shows the not-found string instead of an address.
		assertEquals(string(R.string.iletisim_epostabulunamadi), send(""));
		assertEquals(string(R.string.iletisim_tumalanlaridoldurunuz), ShadowToast.getTextOfLatestToast());
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send("Merhaba");
		assertEquals(string(R.string.iletisim_internetbaglantihatasi), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing() || server().lastParams.containsKey("/1.0/mesajbirak.php"));
	}
}
