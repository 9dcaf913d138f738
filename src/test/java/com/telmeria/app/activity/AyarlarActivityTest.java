/*
 * Robolectric test of the settings screen. Toggling each row must flip its stored flag and show
 * the saved toast, and a change must reset LastUpdate. The next channel sync must then send the
 * new values, and the player must request a fixed landscape orientation.
 */
package com.telmeria.app.activity;

import static com.telmeria.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.CheckBox;

import com.telmeria.app.R;
import com.telmeria.app.playertype.vPlayerActivity;

import java.util.Map;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AyarlarActivityTest {

	@Test
	public void rowsStoreEachSettingForTheSyncAndThePlayer() throws Exception {
		registerDevice();
		// A nonzero LastUpdate lets the test see it reset to 0 after a change.
		prefs().edit().putLong("LastUpdate", 99).commit();
		AyarlarActivity a = Robolectric.buildActivity(AyarlarActivity.class).setup().get();
		screenshot(a, "ayarlar");
		int[] boxes = {R.id.cb_codeckullan, R.id.cb_kisisellestir, R.id.cb_oynaticisabitle};
		String[] keys = {"CodecKullan", "Kisisellestir", "OynaticiSabitle"};
		for (int i = 0; i < 3; i++) {
			CheckBox box = (CheckBox) a.findViewById(boxes[i]);
			boolean was = box.isChecked();
			// Only CodecKullan starts checked, so Kisisellestir and OynaticiSabitle go from false
			// to true.
			assertEquals(i == 0, was);
			ShadowToast.reset();
			((View) box.getParent()).performClick();
			assertEquals(!was, prefs().getBoolean(keys[i], was));
			assertEquals(string(R.string.ayarlar_basariylakaydedildi), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(0, prefs().getLong("LastUpdate", -1));
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());

		String no = "" + prefs().getLong("AygitNo", 0);
		Map<?, ?>[] sent = {null};
		Robolectric.buildActivity(MainActivity.class).setup();
		// The one-element array carries the parameters out of the lambda. The wait also requires
		// this device's number, since an earlier request to the same path may already be recorded.
		waitFor("sync", () -> (sent[0] = server().lastParams.get("/kanallar.php")) != null && no.equals(sent[0].get("aygitno")));
		assertEquals("true", sent[0].get("kisisellestir"));
		assertEquals("0", sent[0].get("updatetime"));

		Intent play = new Intent(context(), vPlayerActivity.class).putExtra("KanalNo", "1").putExtra("KanalAdi", "K")
				.putExtra("ServerUrl", server().base() + "hls/live.m3u8").putExtra("PlayerControl", "false").putExtra("UserAgent", "");
		// With OynaticiSabitle now true, the orientation must already be set after onCreate, so
		// create alone is enough.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
				Robolectric.buildActivity(vPlayerActivity.class, play).create().get().getRequestedOrientation());
	}
}
