/*
 * Stops the KapatmaServisi sleep-timer service on any broadcast this receiver gets; stopped this
 * way, the countdown ends without ending the process.
 */
package com.telmeria.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telmeria.app.service.KapatmaServisi;

public class KapatmaServisiStop extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, KapatmaServisi.class);
		context.stopService(service);
	}
}
