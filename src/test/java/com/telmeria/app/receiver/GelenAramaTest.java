/*
 * Robolectric test of the phone-state handling: a phone-state broadcast comes first, then the call
 * state is changed through the TelephonyManager shadow. OFFHOOK stops nothing, while RINGING stops
 * the three player services and sends CLOSE_ALL to the floating player.
 */
package com.telmeria.app.receiver;

import static com.telmeria.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.HashSet;
import java.util.Set;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class GelenAramaTest {

	@Test
	public void ringingClosesTheFloatingPlayerAndStopsThePlayers() throws Exception {
		ShadowApplication app = shadowOf((Application) context());
		context().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		waitFor("listener", () -> true);
		TelephonyManager phone = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// An OFFHOOK state alone stops no service.
		assertNull(app.getNextStoppedService());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		waitFor("ring", () -> true);
		Set<String> stopped = new HashSet<>();
		// Drains every stopped service into a set of short class names, so their order does not
		// matter.
		for (Intent i; (i = app.getNextStoppedService()) != null;) stopped.add(i.getComponent().getShortClassName());
		assertEquals(Set.of(".playertype.StandOutPlayer", ".playertype.PlayerService", ".playertype.vPlayerService"), stopped);
		assertEquals("CLOSE_ALL", app.getNextStartedService().getAction());
	}
}
