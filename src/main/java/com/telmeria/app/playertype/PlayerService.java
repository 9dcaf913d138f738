package com.telmeria.app.playertype;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background player service; the app only stops it before another stream plays.
 */
public class PlayerService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
