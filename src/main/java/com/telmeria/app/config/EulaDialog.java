/*
 * Shows a license dialog until the user accepts it once, and reports acceptance through a
 * ResultReceiver. If the "eula.accepted" flag in the private "eula" preferences is already set,
 * showEula sends code 100 at once. Otherwise, the accept button stores the flag and sends the same
 * code, while refusing or cancelling finishes the activity.
 */
package com.telmeria.app.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.ResultReceiver;

import com.telmeria.app.R;

public class EulaDialog {
	
	/**
	 * May be null, in which case acceptance is still stored but nobody is notified.
	 */
	ResultReceiver receiver;

	public EulaDialog(ResultReceiver eReceiver){
		this.receiver = eReceiver;
	}
	
	public void showEula(final Activity activity) {
	    final SharedPreferences prefs = activity.getSharedPreferences("eula", Activity.MODE_PRIVATE);
	    if (!prefs.getBoolean("eula.accepted", false)) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	        builder.setTitle(R.string.eula_title);
	        builder.setCancelable(true);
	        builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                acceptEula(prefs);
	            }
	        });
	        builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                refuseEula(activity);
	            }
	        });
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	                refuseEula(activity);
	            }
	        });
	        builder.setMessage(R.string.eula_message);
	        builder.create().show();
	    } else {
	    	if(receiver != null){
	    		receiver.send(100, null);
	    	}
	    }
	}
	
	private void acceptEula(SharedPreferences prefs) {
	    // commit writes synchronously, so the flag is saved before the receiver hears of it.
	    prefs.edit().putBoolean("eula.accepted", true).commit();
	    
	    if(receiver != null){
    		receiver.send(100, null);
    	}
	}
	
	private void refuseEula(Activity activity) {
	    activity.finish();
	}
	
}
