/*
 * Runs the launch screen. After a 2000 ms delay it shows the EULA through EulaDialog, and once
 * EulaReceiver gets result code 100 it starts Crashlytics and, if connected, runs requestThread.
 * That thread posts device and app details to baslat.php and hands the reply to handler on the
 * main thread. A JSON reply is saved into the "DB" preferences and then either shows an update
 * dialog or opens MainActivity. On a failed request or no connection, MainActivity still opens
 * when a stored AygitNo, Hash and MediaServerUrl exist; otherwise an error dialog or toast is
 * shown and the splash finishes.
 */
package com.telmeria.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.telmeria.app.R;
import com.telmeria.app.config.ActivityHelper;
import com.telmeria.app.config.EulaDialog;
import com.telmeria.app.config.HttpHelper;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity {
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	HttpHelper serverRequest = new HttpHelper();
	ActivityHelper appHelper = new ActivityHelper();
	/**
	 * The receiver's Handler is created with the activity, so onReceiveResult runs on the main
	 * thread, where it can start activities and show toasts.
	 */
	EulaDialog eulaChecker = new EulaDialog(new EulaReceiver(new Handler()));
	long deviceNo;
	String hash;
	String androidId;
	String imei;
	String model;
	String osLanguage;
	String osVersion;
	TelephonyManager telephonyManager;
	String mediaServerUrl;
	String reportServerUrl;
	Handler handler;
	Thread requestThread;
	boolean updateAvailable;
	String updateUrl;
	String updateMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);


		// Every screen here shares the private "DB" preferences. AygitNo defaults to 0 and Hash
		// and MediaServerUrl to empty, and the fallback checks below treat those defaults as not
		// yet registered.
		prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);
		editor = prefs.edit();
		if (prefs.getBoolean("TamEkran", true)) {
			appHelper.setFullScreen(true, getWindow());
		}
		deviceNo = prefs.getLong("AygitNo", 0);
		hash = prefs.getString("Hash", "");
		mediaServerUrl = prefs.getString("MediaServerUrl", "");
		reportServerUrl = prefs.getString("ReportServerUrl", "");
		androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// getDeviceId throws SecurityException without the phone-state permission. In that case
		// imei becomes an empty string, which is still sent, while a null return is skipped when
		// args are built.
		try {
			imei = telephonyManager.getDeviceId();
		} catch (SecurityException se) {
			imei = "";
		}
		model = Build.MODEL;
		osLanguage = Locale.getDefault().toString();
		osVersion = Build.VERSION.RELEASE;
		handler = new Handler();
		// The thread is only built here and is started later from EulaReceiver, after the EULA
		// result arrives.
		requestThread = new Thread(new Runnable() {
			public void run() {
				HashMap<String, String> args = new HashMap<>();
				args.put("aygitno", String.valueOf(deviceNo));
				args.put("hash", hash);
				args.put("type", appHelper.getDeviceType(SplashScreen.this));
				// Optional values are added only when non-null, so a request may lack androidID,
				// imei, model, oslanguage or osversiyonu.
				if (androidId != null)
					args.put("androidID", androidId);
				if (imei != null)
					args.put("imei", imei);
				if (model != null)
					args.put("model", model);
				if (osLanguage != null)
					args.put("oslanguage", osLanguage);
				if (osVersion != null)
					args.put("osversiyonu", osVersion);
				args.put("applanguage", getString(R.string.app_language));
				args.put("appversiyonu", getString(R.string.app_version));
				args.put("timezone", appHelper.getTimeZone());
				// This is a blocking call on requestThread. The URL joins app_server_ssl,
				// app_version and "/baslat.php", so the endpoint path follows the version string.
				final String response = serverRequest.request(
						getString(R.string.app_server_ssl) + getString(R.string.app_version) + "/baslat.php", args,
						null, null);
				// Dialogs, toasts and activity changes need the main thread, so the reply is
				// posted to handler, which was created there in onCreate.
				handler.post(new Runnable() {
					public void run() {
						// An empty reply or the literal "error" counts as a failed request.
						if (response.equals("") || response.equals("error")) {
							// A stored registration lets the app continue with cached settings.
							// For example, on a first launch AygitNo is 0, so this test fails and
							// the error dialog is shown instead.
							if (deviceNo > 0 && !hash.equals("") && !mediaServerUrl.equals("")) {
								Intent nextScreen = new Intent(getApplicationContext(), MainActivity.class);
								startActivity(nextScreen);
								finish();
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
								builder.setTitle(R.string.sunucuhatasi_title);
								builder.setCancelable(true);
								builder.setPositiveButton(R.string.sunucuhatasi_tryagain,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												Intent nextScreen = new Intent(getApplicationContext(), MainActivity.class);
												startActivity(nextScreen);
												finish();
											}
										});
								builder.setNegativeButton(R.string.sunucuhatasi_cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												finish();
											}
										});
								// Back or an outside tap ends the splash, just as the cancel
								// button does.
								builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
									@Override
									public void onCancel(DialogInterface dialog) {
										finish();
									}
								});
								builder.setMessage(R.string.sunucuhatasi_message);
								AlertDialog alert = builder.create();
								// A splash that was left meanwhile has no window to show a dialog in.
								if (!isFinishing()) {
									alert.show();
								}
							}
						} else {
							try {
								JSONObject jObject = new JSONObject(response);
								// A missing or mistyped key throws JSONException here or below, so
								// commit is reached only when every key has parsed.
								updateAvailable = jObject.getBoolean("GuncellemeDurumu");
								updateUrl = jObject.getString("GuncellemeUrl");
								updateMessage = jObject.getString("GuncellemeMesaj");
								editor.putLong("AygitNo", jObject.getLong("AygitNo"));
								editor.putString("Hash", jObject.getString("Hash"));
								editor.putInt("AdsCount", jObject.getInt("ADS_COUNT"));
								editor.putString("AdsHash", jObject.getString("ADS_HASH"));
								editor.putBoolean("AdsInterstitial", jObject.getBoolean("ADS_INTERSTITIAL"));
								editor.putBoolean("PlayerAdsInterstitial", jObject.getBoolean("PLAYER_ADS_INTERSTITIAL"));
								editor.putBoolean("WebPlayerAdsInterstitial", jObject.getBoolean("WEBPLAYER_ADS_INTERSTITIAL"));
								editor.putBoolean("AdMobBannerAds", jObject.getBoolean("AdMobBannerAds"));
								editor.putString("AdMobBannerAdUnitId", jObject.getString("AdMobBannerAdUnitId"));
								editor.putBoolean("AdMobInterstitialAds", jObject.getBoolean("AdMobInterstitialAds"));
								editor.putString("AdMobInterstitialAdUnitId", jObject.getString("AdMobInterstitialAdUnitId"));
								editor.putString("MediaServerUrl", jObject.getString("MediaServerUrl"));
								editor.putString("ReportServerUrl", jObject.getString("ReportServerUrl"));
								// commit writes synchronously, so the new values are on disk
								// before MainActivity is started.
								editor.commit();
								if (updateAvailable) {
									DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											switch (which) {
												case DialogInterface.BUTTON_POSITIVE: {
													// An empty GuncellemeUrl makes the update button a
													// plain continue to MainActivity. Otherwise the URL
													// opens through ACTION_VIEW and the app goes no
													// further.
													if (!updateUrl.equals("")) {
														Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(updateUrl));
														startActivity(viewIntent);
													} else {
														Intent nextScreen = new Intent(getApplicationContext(), MainActivity.class);
														startActivity(nextScreen);
													}
													finish();
													break;
												}
												// Declining the update closes the splash without
												// opening MainActivity.
												case DialogInterface.BUTTON_NEGATIVE: {
													finish();
													break;
												}
											}
										}
									};

									AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
									builder.setTitle(R.string.app_name);
									builder.setMessage(updateMessage);
									builder.setCancelable(true);
									builder.setPositiveButton(getString(R.string.main_update), listener);
									builder.setNegativeButton(getString(R.string.main_notnow), listener);
									builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
										@Override
										public void onCancel(DialogInterface dialog) {
											finish();
										}
									});
									AlertDialog dialog = builder.create();
									if (!isFinishing()) {
										dialog.show();
									}
								}else {
									Intent nextScreen = new Intent(getApplicationContext(), MainActivity.class);
									startActivity(nextScreen);
									finish();
								}
							} catch (JSONException e) {
								// Unparseable JSON or a missing key falls back like a failed
								// request. The difference is that without a stored registration a
								// toast replaces the dialog, and the splash finishes in both
								// branches.
								if (deviceNo > 0 && !hash.equals("") && !mediaServerUrl.equals("")) {
									Intent nextScreen = new Intent(getApplicationContext(), MainActivity.class);
									startActivity(nextScreen);
								} else {
									Toast.makeText(SplashScreen.this, getString(R.string.main_beklenmedikhataolustu), Toast.LENGTH_LONG).show();
								}
								finish();
							}
						}
					}
				});
			}
		});
		// The splash layout stays on screen for 2000 ms before the EULA check, and the whole
		// startup chain begins from this callback.
		Handler delayedHandler = new Handler();
		delayedHandler.postDelayed(new Runnable(){
			public void run() {
				eulaChecker.showEula(SplashScreen.this);
			}
		}, 2000);
	}
	/**
	 * Carries the EULA outcome back from EulaDialog. Only resultCode 100 is acted on; any other
	 * code leaves the splash as it is.
	 */
	private class EulaReceiver extends ResultReceiver {
		public EulaReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			if (resultCode == 100) {
				Fabric.with(SplashScreen.this, new Crashlytics());
				// The request runs only when the thread is idle and a connection exists. Otherwise
				// the same stored-registration test as the failure path chooses between
				// MainActivity and a connection-error toast.
				if (!requestThread.isAlive() && appHelper.isConnected(SplashScreen.this)) {
					requestThread.start();
				} else {
					if (deviceNo > 0 && !hash.equals("") && !mediaServerUrl.equals("")) {
						Intent nextScreen = new Intent(getApplicationContext(), MainActivity.class);
						startActivity(nextScreen);
					} else {
						Toast.makeText(SplashScreen.this, getString(R.string.main_internetbaglantihatasi), Toast.LENGTH_LONG).show();
					}
					finish();
				}
			}
		}
	}
}
