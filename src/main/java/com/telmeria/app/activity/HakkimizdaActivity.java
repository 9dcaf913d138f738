/*
 * Displays the activity_hakkinda layout as a static screen, switching the window to full screen
 * when the "TamEkran" entry in the private "DB" preferences is true or absent.
 */
package com.telmeria.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.telmeria.app.R;
import com.telmeria.app.config.ActivityHelper;

public class HakkimizdaActivity extends Activity {

    ActivityHelper screenHelper = new ActivityHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hakkinda);

        SharedPreferences prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);

        if(prefs.getBoolean("TamEkran", true)){
            screenHelper.setFullScreen(true, getWindow());
        }
    }

}
