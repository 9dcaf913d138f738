/*
 * Shows one row per stream URL of a channel and plays the row that is tapped. onCreate copies the
 * channel fields and a JSON array string of links from the launching intent's extras. It labels
 * the rows "Link 1" to "Link n", and a tap passes the URL at the same index, with the codec
 * preference, to PlayerLauncher.play. If LinkList doesn't parse, the stack trace is printed and
 * the list gets no adapter.
 */
package com.telmeria.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telmeria.app.R;
import com.telmeria.app.config.ActivityHelper;
import com.telmeria.app.config.PlayerLauncher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LinksActivity extends AppCompatActivity {

    SharedPreferences prefs;
    /**
     * Filled from intent extras in onCreate so the click listener can pass them on later; any
     * extra that is absent stays null.
     */
    String channelNo;
    String channelName;
    String linkList;
    String playerType;
    String playerControl;
    String headers;
    String userAgent;
    ActivityHelper screenHelper = new ActivityHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_links);

        prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);

        if (prefs.getBoolean("TamEkran", true)) {
            screenHelper.setFullScreen(true, getWindow());
        }

        final Intent intent = getIntent();
        channelNo = intent.getStringExtra("KanalNo");
        channelName = intent.getStringExtra("KanalAdi");
        linkList = intent.getStringExtra("LinkList");
        playerType = intent.getStringExtra("PlayerType");
        playerControl = intent.getStringExtra("PlayerControl");
        headers = intent.getStringExtra("Headers");
        userAgent = intent.getStringExtra("UserAgent");

        setTitle(channelName);

        try {
            final JSONArray jsonArray = new JSONArray(linkList);
            List list = new ArrayList();

            // Labels are 1-based while indices are 0-based: an array of 3 gives "Link 1" to "Link
            // 3", and row 0 plays jsonArray element 0.
            for (int i = 1; i <= jsonArray.length(); i++) {
                list.add("Link " + i);
            }

            String[] items = (String[]) list.toArray(new String[list.size()]);
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, items);
            ListView listView = (ListView) findViewById(R.id.linkList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView parent, View view, final int pos, final long id) {
                    try {
                        // "CodecKullan" is read at tap time, defaulting to true, so a change made
                        // on the settings screen takes effect here without recreating the
                        // activity.
                        PlayerLauncher.play(LinksActivity.this,
                                playerType,
                                playerControl,
                                channelNo,
                                channelName,
                                jsonArray.getString(pos),
                                headers,
                                userAgent,
                                prefs.getBoolean("CodecKullan", true)
                        );
                    } catch (JSONException e) {
                        // A failed lookup only prints the stack trace; the tap then starts
                        // nothing.
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
