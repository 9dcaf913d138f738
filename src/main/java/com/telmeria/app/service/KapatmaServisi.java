package com.telmeria.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.telmeria.app.R;
import com.telmeria.app.playertype.PlayerService;
import com.telmeria.app.playertype.StandOutPlayer;
import com.telmeria.app.playertype.vPlayerService;

import java.util.Timer;
import java.util.TimerTask;

import wei.mark.standout.StandOutWindow;

/**
 * Sleep timer: counts down the "Sure" minutes, then stops the players and recording and, once they
 * are stopped, ends the app process.
 */
public class KapatmaServisi extends Service {
	NotificationManager notificationManager;
	int remainingMinutes;
	Timer countdownTimer;
	/** Set when the countdown has run out; onDestroy then ends the process. */
	volatile boolean timeUp = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A missing extra gives 0. The immediate first tick then makes it -1 and shuts down at
			// once.
			remainingMinutes = intent.getIntExtra("Sure", 0);
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0,
					new Intent(".receiver.KapatmaServisiStop"),
					PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setTicker(
							this.getString(R.string.uykumodu_Ticker))
					.setContentTitle(
							this.getString(R.string.app_name))
					.setContentText(
							this.getString(R.string.uykumodu_ContentText))
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentIntent(contentIntent)
					.setWhen(System.currentTimeMillis()).setOngoing(true);
			Notification notification = builder.build();
			notification.flags |= Notification.FLAG_NO_CLEAR;

			// Id 3 differs from the download's id 5, so both notifications can show together.
			startForeground(3, notification);
			// A new start replaces a countdown that is still running.
			if (countdownTimer != null) {
				countdownTimer.cancel();
			}
			countdownTimer = new Timer();
			// The first run has no delay. With Sure=2, ticks at 0, 1 and 2 minutes give 1, 0 and
			// -1, so shutdown comes after about 2 minutes.
			countdownTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					remainingMinutes = remainingMinutes - 1;

					if (remainingMinutes < 0) {
						countdownTimer.cancel();
						StandOutWindow.closeAll(KapatmaServisi.this,StandOutPlayer.class);
						stopService(new Intent(KapatmaServisi.this,PlayerService.class));					  
		                stopService(new Intent(KapatmaServisi.this, vPlayerService.class));
						stopService(new Intent(KapatmaServisi.this,KayitServisi.class));
						timeUp = true;
						// This stop request comes last, so the others are carried out before
						// onDestroy ends the whole process.
						stopService(new Intent(KapatmaServisi.this,KapatmaServisi.class));
					}

				}
			}, 0, 60000);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		stopForeground(true);
		if (timeUp) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	}

}
