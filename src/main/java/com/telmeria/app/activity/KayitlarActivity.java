/*
 * Lists the recordings stored in subfolders of the app's "Records" directory and lets the user
 * play or delete them. onCreate sorts the folders newest first, builds a Record from each folder's
 * info.txt JSON and deletes folders whose info file or media file is gone. The records list then
 * backs the RecordAdapter. A tap shuts down a running floating StandOutPlayer and blocks taps for
 * three seconds; otherwise it opens a play, play-with or delete menu. A long press confirms
 * deletion and restarts the activity so the list is rebuilt from disk.
 */
package com.telmeria.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.telmeria.app.R;
import com.telmeria.app.adapter.Record;
import com.telmeria.app.adapter.RecordAdapter;
import com.telmeria.app.config.ActivityHelper;
import com.telmeria.app.config.FileUtils;
import com.telmeria.app.playertype.PlayerService;
import com.telmeria.app.playertype.StandOutPlayer;
import com.telmeria.app.playertype.vLitePlayerActivity;
import com.telmeria.app.playertype.vPlayerService;
import com.telmeria.app.service.KayitServisi;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import wei.mark.standout.StandOutWindow;

public class KayitlarActivity extends AppCompatActivity {

    /**
     * Holds Record objects in the same order as the adapter rows; the click listeners use their
     * row position as a direct index here.
     */
    List records = new ArrayList();
    SharedPreferences prefs;
    ActivityHelper screenHelper = new ActivityHelper();
    RecordAdapter adapter;
    ListView recordList;
    /**
     * Cleared while a StandOutPlayer is being shut down and set back to true by a Runnable posted
     * for 3000 ms later.
     */
    boolean clickEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kayitlar);

        android.support.v7.app.ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);

        prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);

        if (prefs.getBoolean("TamEkran", true)) {
            screenHelper.setFullScreen(true, getWindow());
        }

        // The string "error" marks failure. No app directory shows a toast and finishes. No
        // Records directory finishes without a message.
        String appDirectory = FileUtils.getAppDirectory(KayitlarActivity.this);
        if (!appDirectory.equals("error")) {
            String recordsDirectory = FileUtils.getOrCreateDirectory(appDirectory, "Records");

            if (!recordsDirectory.equals("error")) {
                File[] fileList = new File(recordsDirectory).listFiles();
                // Newest recordings first
                Arrays.sort(fileList, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByLastModified((File) o1, (File) o2);
                    }

                    // The arguments are swapped to sort in descending order: a folder modified at
                    // 2000 sorts before one modified at 1000.
                    public int compareByLastModified(File f1, File f2) {
                        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                    }
                });

                // Only subdirectories count as recordings; plain files in Records are skipped.
                for (File file : fileList) {
                    if (file.isDirectory()) {
                        // Each recording folder is expected to hold info.txt with its metadata,
                        // plus thumb.jpg, whose path is passed on without an existence check.
                        File infoFile = new File(file.getAbsolutePath() + "/info.txt");
                        if (infoFile.exists()) {
                            String infoContent = FileUtils.readFile(infoFile.getAbsolutePath());

                            try {
                                // If parsing fails, or any of the nine keys is absent,
                                // JSONException is thrown and caught, and the folder is skipped
                                // but left on disk.
                                JSONObject json = new JSONObject(infoContent);
                                File mediaFile = new File(json.getString("PlaylistFile"));
                                // A Record is kept only when the file named by "PlaylistFile"
                                // still exists.
                                if (mediaFile.exists()) {
                                    records.add(new Record(json.getString("KanalNo"), json.getString("KanalAdi"),
                                            json.getString("Aciklama"), json.getString("KanalLogo"),
                                            json.getString("ServerUrl"), json.getString("UserAgent"),
                                            json.getString("KayitTarihi"), file.getAbsolutePath() + "/thumb.jpg", json.getString("PlaylistFile")));
                                } else {
                                    // Removes the directory holding the missing media file, as
                                    // given by the path stored in the JSON.
                                    FileUtils.deleteRecursively(mediaFile.getParent());
                                }
                            } catch (JSONException e) {
                            }
                        } else {
                            // A folder without info.txt is deleted whole; infoFile's parent is the
                            // folder itself.
                            FileUtils.deleteRecursively(infoFile.getParent());
                        }
                    }
                }

                adapter = new RecordAdapter(this, records);
                recordList = (ListView) findViewById(R.id.kayitList);
                recordList.setAdapter(adapter);
                // The list shows emptyElement whenever records is empty.
                recordList.setEmptyView(findViewById(R.id.emptyElement));
                recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int kaydedilenPos, long id) {
                        // When the floating player is running, the tap only shuts it down; no menu
                        // opens.
                        if (screenHelper.isServiceRunning(KayitlarActivity.this, StandOutPlayer.class)) {
                            clickEnabled = false;
                            StandOutWindow.closeAll(KayitlarActivity.this, StandOutPlayer.class);
                            stopService(new Intent(KayitlarActivity.this, StandOutPlayer.class));
                            Toast.makeText(KayitlarActivity.this, getString(R.string.standoutplayer_shutdown), Toast.LENGTH_LONG).show();

                            // The Handler posts to the UI thread's looper. Until it fires,
                            // clickEnabled stays false, so once the player service has stopped,
                            // taps match neither branch and are ignored.
                            Handler mHandler = new Handler();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    clickEnabled = true;
                                }
                            }, 3000);
                        } else if (clickEnabled) {
                            // Both in-app player services are stopped before a recording is
                            // offered for playback.
                            stopService(new Intent(KayitlarActivity.this, PlayerService.class));
                            stopService(new Intent(KayitlarActivity.this, vPlayerService.class));

                            File mediaFile = new File(((Record) records.get(kaydedilenPos)).getPlaylistPath());
                            if (mediaFile.exists()) {
                                // For an HLS playlist with no recording service running, an end
                                // tag is appended if missing. Players can then treat the file as
                                // complete video on demand instead of a live stream still growing.
                                if (mediaFile.getAbsolutePath().contains("playlist.m3u8")) {
                                    String mediaContent = FileUtils.readFile(mediaFile.getAbsolutePath());

                                    // Close an unfinished playlist when no recording is running
                                    if (!screenHelper.isServiceRunning(KayitlarActivity.this, KayitServisi.class)) {
                                        if (!mediaContent.contains("#EXT-X-ENDLIST")) {
                                            FileUtils.appendLine(mediaFile.getAbsolutePath(), "#EXT-X-ENDLIST");
                                        }
                                    }
                                }

                                AlertDialog.Builder anaMenu = new AlertDialog.Builder(KayitlarActivity.this);
                                anaMenu.setTitle(((Record) records.get(kaydedilenPos)).getChannelName());
                                final List items = new ArrayList();
                                items.add(getString(R.string.kayitlar_menu_Oynat));
                                items.add(getString(R.string.kayitlar_menu_FarkliOynat));
                                items.add(getString(R.string.kayitlar_menu_Sil));
                                // The dialog passes the index of the chosen item, so cases 0, 1
                                // and 2 depend on the order of the three items added above.
                                anaMenu.setItems((CharSequence[]) items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        switch (id) {
                                            case 0:
                                                // Plays the local playlist path in the built-in
                                                // player, passed as the "MediaUrl" extra.
                                                Intent intent = new Intent(KayitlarActivity.this, vLitePlayerActivity.class);
                                                intent.putExtra("MediaUrl", ((Record) records.get(kaydedilenPos)).getPlaylistPath());
                                                startActivity(intent);
                                                break;

                                            case 1:
                                                try {
                                                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                                    viewIntent.setDataAndType(Uri.fromFile(new File(((Record) records.get(kaydedilenPos)).getPlaylistPath())), "video/*");
                                                    startActivity(viewIntent);
                                                } catch (Exception e) {
                                                    Intent playerIntent = new Intent(KayitlarActivity.this, vLitePlayerActivity.class);
                                                    playerIntent.putExtra("MediaUrl", ((Record) records.get(kaydedilenPos)).getPlaylistPath());
                                                    startActivity(playerIntent);
                                                }
                                                break;

                                            case 2:
                                                // Calls the row's long click, which the ListView
                                                // treats as an item long press, so deletion goes
                                                // through the confirmation dialog below.
                                                view.performLongClick();
                                                break;
                                        }
                                    }
                                });
                                AlertDialog alertDialog = anaMenu.create();
                                alertDialog.show();
                            }
                        }
                    }
                });

                // Returning true consumes the long press, so no further long-click handling runs.
                recordList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        File dosya = new File(((Record) records.get(position)).getPlaylistPath());
                                        // Deletes the whole recording folder, thumbnail and
                                        // info.txt included. Neither records nor the adapter is
                                        // updated in place, so the activity restarts itself to
                                        // rescan the disk.
                                        FileUtils.deleteRecursively(dosya.getParent());
                                        Intent intent = new Intent(KayitlarActivity.this, KayitlarActivity.class);
                                        startActivity(intent);
                                        finish();
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(KayitlarActivity.this);
                        builder.setTitle(getString(R.string.kayitlar_sil_Title));
                        builder.setMessage(getString(R.string.kayitlar_sil_Message));
                        builder.setPositiveButton(getString(R.string.kayitlar_sil_Positive), dialogClickListener);
                        builder.setNegativeButton(getString(R.string.kayitlar_sil_Negative), dialogClickListener);
                        AlertDialog alert = builder.create();
                        alert.show();
                        return true;
                    }
                });
            } else {
                finish();
            }
        } else {
            Toast.makeText(KayitlarActivity.this, getString(R.string.kayitlar_sdcardbulunamadi), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
        }

        // The Up arrow finishes via onBackPressed; the superclass still receives the item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
