/*
 * Stops both the download service and KayitServisi on any broadcast it receives; a service that is
 * not running is unaffected, so either one may already be idle.
 */
package com.telmeria.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telmeria.app.service.IndirmeServisi;
import com.telmeria.app.service.KayitServisi;

public class KayitServisiDurdur extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent downloadService = new Intent(context, IndirmeServisi.class);
		context.stopService(downloadService);
		Intent recordService = new Intent(context, KayitServisi.class);
		context.stopService(recordService);
	}
}
