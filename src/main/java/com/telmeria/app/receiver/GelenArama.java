package com.telmeria.app.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.telmeria.app.playertype.PlayerService;
import com.telmeria.app.playertype.StandOutPlayer;
import com.telmeria.app.playertype.vPlayerService;

import wei.mark.standout.StandOutWindow;

/**
 * Registers a call-state listener on every broadcast it receives, in place of the one before.
 * When the phone rings, playback is stopped.
 */
public class GelenArama extends BroadcastReceiver {

	int notificationId;
	/** The listener that the last broadcast registered; the next one replaces it. */
	static CallStateListener callStateListener;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Bir arama olusma aninda haberder almak icin bir listener eklenir
		try {
			TelephonyManager telephony = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (callStateListener != null) {
				telephony.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
			}
			callStateListener = new CallStateListener(context);
			// Each broadcast replaces the listener. Any exception while getting the telephony
			// service is swallowed, so the broadcast does nothing.
			telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception ex) {

		}
	}

	private class CallStateListener extends PhoneStateListener {
		Context context;

		public CallStateListener(Context context) {
			this.context = context;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {

			// Only ringing is handled. The notification is cancelled and all three player services
			// are stopped. Other call states are ignored.
			case TelephonyManager.CALL_STATE_RINGING:

				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(notificationId);
				StandOutWindow.closeAll(context, StandOutPlayer.class);
				context.stopService(new Intent(context,StandOutPlayer.class));
				context.stopService(new Intent(context, PlayerService.class));				
				context.stopService(new Intent(context, vPlayerService.class));							
				break;

			default:
				break;
			}
		}
	}

}
