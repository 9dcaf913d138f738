package com.telmeria.app.service;

import static com.telmeria.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Process;

import com.telmeria.app.R;
import com.telmeria.app.activity.MainActivity;
import com.telmeria.app.playertype.StandOutPlayer;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class KapatmaServisiTest {
	ShadowApplication app = shadowOf((Application) context());

	@Test
	public void menuStartsTheTimerAndTappingItsNotificationStopsIt() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_sleepmode);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent started = app.getNextStartedService();
		assertEquals(30, started.getIntExtra("Sure", 0));
		ServiceController<KapatmaServisi> c = Robolectric.buildService(KapatmaServisi.class, started).create().startCommand(0, 1);
		Notification n = shadowOf(c.get()).getLastForegroundNotification();
		assertEquals(string(R.string.uykumodu_ContentText), shadowOf(n).getContentText());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		while (app.getNextStoppedService() != null);
		n.contentIntent.send();
		waitFor("tap", () -> true);
		assertEquals(started.getComponent(), app.getNextStoppedService().getComponent());
		c.destroy();
		shadowOf(main).clickMenuItem(R.id.action_sleepmode);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertNull(app.getNextStartedService());
		assertEquals(started.getComponent(), app.getNextStoppedService().getComponent());
	}

	@Test
	public void timeUpStopsPlayersAndRecordingAndEndsTheApp() throws Exception {
		Robolectric.buildService(KapatmaServisi.class, new Intent().putExtra("Sure", 0)).create().startCommand(0, 1);
		waitFor("kill", () -> ShadowProcess.wasKilled(Process.myPid()));
		Set<String> stopped = new HashSet<>();
		for (Intent i; (i = app.getNextStoppedService()) != null;) stopped.add(i.getComponent().getShortClassName());
		assertEquals(Set.of(".playertype.PlayerService", ".playertype.vPlayerService", ".service.KayitServisi", ".service.KapatmaServisi"), stopped);
		assertEquals(StandOutPlayer.class.getName(), app.getNextStartedService().getComponent().getClassName());
	}
}
