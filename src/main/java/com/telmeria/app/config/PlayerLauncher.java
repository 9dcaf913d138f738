package com.telmeria.app.config;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.telmeria.app.R;
import com.telmeria.app.playertype.vPlayerActivity;

/**
 * Opens a resolved stream address in the player its type names.
 */
public class PlayerLauncher {

	/**
	 * defaultplayer and vitamioplayer open vPlayerActivity while the codec setting is on; with it
	 * off the device's own player is asked first, and vPlayerActivity takes the stream when no app
	 * can. Any other type is not supported.
	 */
	public static void play(Context context, String playerType, String playerControl, String kanalNo, String kanalAdi, String url, String headers, String userAgent, boolean useCodec) {
		if (playerType.equals("defaultplayer") || playerType.equals("vitamioplayer")) {
			Intent player = new Intent(context, vPlayerActivity.class);
			player.putExtra("KanalNo", kanalNo);
			player.putExtra("KanalAdi", kanalAdi);
			player.putExtra("ServerUrl", url);
			player.putExtra("PlayerControl", playerControl);
			player.putExtra("UserAgent", userAgent);
			if (!useCodec) {
				try {
					Intent viewIntent = new Intent(Intent.ACTION_VIEW);
					viewIntent.setDataAndType(Uri.parse(url), "video/*");
					context.startActivity(viewIntent);
					return;
				} catch (ActivityNotFoundException e) {
				}
			}
			context.startActivity(player);
		} else {
			Toast.makeText(context, context.getString(R.string.main_uyumsuzicerik), Toast.LENGTH_SHORT).show();
		}
	}
}
