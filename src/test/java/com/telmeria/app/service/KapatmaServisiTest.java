/*
 * Drives the countdown service KapatmaServisi under Robolectric. The three tests cover starting it
 * from the main menu and stopping it from its notification, replacing a running countdown with a
 * new start, and what happens when the time is up. Every check reads the shared application
 * shadow's queues of started and stopped service Intents.
 */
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
	/**
	 * Shared by all three tests. getNextStartedService and getNextStoppedService each pop the
	 * oldest Intent that the app's code passed to startService or stopService.
	 */
	ShadowApplication app = shadowOf((Application) context());

	@Test
	public void menuStartsTheTimerAndTappingItsNotificationStopsIt() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_sleepmode);
		// List item 2 yields a "Sure" of 30, as asserted next; item 0, chosen at the end, starts
		// nothing and stops the service.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent started = app.getNextStartedService();
		assertEquals(30, started.getIntExtra("Sure", 0));
		// The service is built from the exact Intent the menu sent, so it reads the same "Sure"
		// extra.
		ServiceController<KapatmaServisi> c = Robolectric.buildService(KapatmaServisi.class, started).create().startCommand(0, 1);
		Notification n = shadowOf(c.get()).getLastForegroundNotification();
		assertEquals(string(R.string.uykumodu_ContentText), shadowOf(n).getContentText());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		while (app.getNextStoppedService() != null);
		n.contentIntent.send();
		waitFor("tap", () -> true);
		assertEquals(started.getComponent(), app.getNextStoppedService().getComponent());
		c.destroy();
		// The service is destroyed before the menu is used again, so the second menu choice acts
		// with no live instance.
		shadowOf(main).clickMenuItem(R.id.action_sleepmode);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertNull(app.getNextStartedService());
		assertEquals(started.getComponent(), app.getNextStoppedService().getComponent());
	}

	@Test
	public void aSecondStartReplacesTheRunningCountdown() throws Exception {
		ServiceController<KapatmaServisi> c = Robolectric.buildService(KapatmaServisi.class, new Intent().putExtra("Sure", 30)).create().startCommand(0, 1);
		// Keeps the Timer of the first start, so it can be checked after the second start with 60.
		Timer first = c.get().countdownTimer;
		c.withIntent(new Intent().putExtra("Sure", 60)).startCommand(0, 2);
		try {
			// java.util.Timer.schedule throws IllegalStateException once the timer is cancelled,
			// so reaching fail means the first countdown was left running.
			first.schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			fail("the first countdown still runs");
		} catch (IllegalStateException e) {
		}
		c.destroy();
	}

	@Test
	public void timeUpStopsPlayersAndRecordingAndEndsTheApp() throws Exception {
		// A "Sure" of 0 makes the time run out at once.
		ServiceController<KapatmaServisi> c = Robolectric.buildService(KapatmaServisi.class, new Intent().putExtra("Sure", 0)).create().startCommand(0, 1);
		List<String> stopped = new ArrayList<>();
		waitFor("stops", () -> {
			for (Intent i; (i = app.getNextStoppedService()) != null;) stopped.add(i.getComponent().getShortClassName());
			// Exactly four stops are expected: the three in any order, then the service itself,
			// last.
			return stopped.size() == 4;
		});
		assertEquals(Set.of(".playertype.PlayerService", ".playertype.vPlayerService", ".service.KayitServisi"), new HashSet<>(stopped.subList(0, 3)));
		assertEquals(".service.KapatmaServisi", stopped.get(3));
		assertEquals(StandOutPlayer.class.getName(), app.getNextStartedService().getComponent().getClassName());
		// the process ends only once the stopped services have run their onDestroy
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		c.destroy();
		// The kill is checked only after destroy, because it happens in the service's onDestroy.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
