/*
 * Stateless helpers with no shared fields. Each method takes the Context or Window it works on and
 * queries one system service or sets one window flag, so the helpers can be called in any order
 * from any screen.
 */
package com.telmeria.app.config;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;
import android.view.Window;
import android.view.WindowManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Window, network, service and device helpers shared by the screens and services.
 */
public class ActivityHelper {

	public void setFullScreen(boolean fullScreen, Window window) {
		if (fullScreen) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/** While true, the screen stays on. */
	public void setScreenState(boolean keepOn, Window window) {
		if (keepOn) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public boolean isConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and the null check turns
		// that into false instead of an exception.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * The MD5 of the text in 32 hex digits: the same text always gives the same key, and the key
	 * is safe as a file name.
	 */
	public String urlToKey(String text) {
		try {
			// MD5 always yields 16 bytes, and the charset is fixed to UTF-8, so the same text
			// gives the same key on every device.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// Signum 1 makes the digest a non-negative number, and %032x pads leading zeros. A
			// digest that begins with a zero byte therefore still gives 32 digits instead of 30.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			// If hashing fails, the key falls back to the decimal hashCode. That value can be
			// negative, as in "-12345", and collides far more easily.
			return String.valueOf(text.hashCode());
		}
	}

	public boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for the whole list. Matching is by fully qualified name, so
		// same-named classes in different packages are told apart.
		for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public void showMessageDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create().show();
	}

	/** "tv", "tablet" (a large or bigger screen) or "phone". */
	public String getDeviceType(Context context) {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			return "tv";
		}
		// The mask keeps only the size bits of screenLayout. The size constants grow from small to
		// xlarge, so both large and xlarge count as tablet.
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
	}

	public String getTimeZone() {
		return TimeZone.getDefault().getID();
	}

	/** The device accounts whose names are e-mail addresses. */
	public List<String> getEmailAccounts(Context context) {
		List<String> emailAccounts = new ArrayList<String>();
		for (Account account : AccountManager.get(context).getAccounts()) {
			// One address can belong to several accounts of different types; the contains check
			// keeps it only once.
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches() && !emailAccounts.contains(account.name)) {
				emailAccounts.add(account.name);
			}
		}
		return emailAccounts;
	}
}
