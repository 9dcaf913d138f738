/*
 * Sends a one-way failure report for a channel to the address stored as "ReportServerUrl" in the
 * "DB" preferences, on a background thread whose reply is ignored.
 */
package com.telmeria.app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;

public class ReportSender {
	static Thread reportThread;
	static String reportUrl;
	static SharedPreferences prefs;
	
	static HttpHelper fetcher = new HttpHelper();
	static ActivityHelper checker = new ActivityHelper();

	public static void sendReport(final Context context, final long deviceNo, final String hash, final String channelNo, final String status, final String problem) {
		prefs = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
		reportUrl = prefs.getString("ReportServerUrl", "");
		// An empty or missing report address turns reporting off.
		if (!reportUrl.equals(""))
		{
			reportThread = new Thread(new Runnable(){
				@Override
				public void run(){
					HashMap<String, String> parameters = new HashMap<String, String>();
					parameters.put("aygitno", String.valueOf(deviceNo));
					parameters.put("hash", hash);
					// Channel, status and problem go into the query string, each escaped with
					// Uri.encode, while the device number and hash travel in the parameter map.
					fetcher.request(reportUrl + "?kanalno=" + Uri.encode(channelNo) + "&durum=" + Uri.encode(status) + "&problem=" + Uri.encode(problem), parameters, null, null);
				}
			});
			if (!reportThread.isAlive() && checker.isConnected(context))
			{
				reportThread.start();
			}
		}
	}
}
