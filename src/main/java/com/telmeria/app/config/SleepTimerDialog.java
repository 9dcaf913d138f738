package com.telmeria.app.config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.telmeria.app.R;
import com.telmeria.app.service.KapatmaServisi;

/**
 * Lets the user pick the sleep timer's duration; the first item turns the timer off.
 */
public class SleepTimerDialog {
	/** Minutes for each item of R.array.uykumodu_sureler, in the same order. */
	static final int[] MINUTES = {0, 15, 30, 60, 90, 120};

	public static void show(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.uykumodu_baslik);
		builder.setItems(R.array.uykumodu_sureler, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A running timer is stopped first, so a new choice starts counting again.
				Intent timer = new Intent(context, KapatmaServisi.class);
				context.stopService(timer);
				if (MINUTES[which] > 0) {
					timer.putExtra("Sure", MINUTES[which]);
					context.startService(timer);
				}
			}
		});
		builder.create().show();
	}
}
