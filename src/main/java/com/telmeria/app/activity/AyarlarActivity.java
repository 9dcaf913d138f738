/*
 * Shows a settings screen of three check boxes that mirror boolean entries in the private "DB"
 * preferences. onCreate first loads each box from its stored value and only then attaches a change
 * listener, so the initial load saves nothing; after that every state change is written with
 * commit and confirmed by a toast. CodecDurum, KisisellestirDurum and OynaticiDurum flip a box,
 * which reaches the same listeners. Below API 14 the codec box is held checked.
 */
package com.telmeria.app.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.telmeria.app.R;
import com.telmeria.app.config.ActivityHelper;

public class AyarlarActivity extends AppCompatActivity {

    SharedPreferences prefs;
    /**
     * One editor, taken from prefs here, is shared by all three listeners; each listener calls
     * commit after its puts, so every change is written at once.
     */
    SharedPreferences.Editor editor;
    ActivityHelper screenHelper = new ActivityHelper();

    CheckBox codecCheckBox;
    CheckBox personalizeCheckBox;
    CheckBox pinPlayerCheckBox;

    /**
     * Read once in onCreate; the codec listener and CodecDurum both compare it against 14.
     */
    int sdkVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ayarlar);

        android.support.v7.app.ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);

        prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // The default of true makes the screen full screen unless "TamEkran" has been stored as
        // false.
        if(prefs.getBoolean("TamEkran", true)){
            screenHelper.setFullScreen(true, getWindow());
        }

        codecCheckBox = ((CheckBox) findViewById(R.id.cb_codeckullan));
        personalizeCheckBox = ((CheckBox) findViewById(R.id.cb_kisisellestir));
        pinPlayerCheckBox = ((CheckBox) findViewById(R.id.cb_oynaticisabitle));

        sdkVersion = android.os.Build.VERSION.SDK_INT;

        // Below API 14 the codec option is always on
        if (sdkVersion >= 14) {
            // A missing "CodecKullan" key counts as enabled.
            codecCheckBox.setChecked(prefs.getBoolean("CodecKullan", true));
        } else {
            codecCheckBox.setChecked(true);
        }

        // Attached after the setChecked calls above, so loading the stored value doesn't write it
        // back or show a toast.
        codecCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Forcing the box back to checked re-enters this listener before the outer call
                // goes on, so both calls store true.
                if (sdkVersion < 14) {
                    codecCheckBox.setChecked(true);
                }

                editor.putBoolean("CodecKullan", codecCheckBox.isChecked());
                editor.commit();

                Toast.makeText(AyarlarActivity.this, getString(R.string.ayarlar_basariylakaydedildi), Toast.LENGTH_SHORT).show();
            }
        });

        personalizeCheckBox.setChecked(prefs.getBoolean("Kisisellestir", false));
        personalizeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("Kisisellestir", personalizeCheckBox.isChecked());
                // LastUpdate is set to 0 in the same commit as the personalize flag.
                editor.putLong("LastUpdate", 0);
                editor.commit();

                Toast.makeText(AyarlarActivity.this, getString(R.string.ayarlar_basariylakaydedildi), Toast.LENGTH_SHORT).show();
            }
        });

        pinPlayerCheckBox.setChecked(prefs.getBoolean("OynaticiSabitle", false));
        pinPlayerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("OynaticiSabitle", pinPlayerCheckBox.isChecked());
                editor.commit();

                Toast.makeText(AyarlarActivity.this, getString(R.string.ayarlar_basariylakaydedildi), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * On API 14 and up this flips the box and the listener saves it. Below 14 it forces checked,
     * and since setChecked only notifies on an actual change, an already checked box triggers no
     * save.
     */
    public void CodecDurum(View view) {
        if (sdkVersion >= 14) {
            codecCheckBox.setChecked(!codecCheckBox.isChecked());
        } else {
            codecCheckBox.setChecked(true);
        }
    }

    public void KisisellestirDurum(View view) {
        personalizeCheckBox.setChecked(!personalizeCheckBox.isChecked());
    }

    public void OynaticiDurum(View view) {
        pinPlayerCheckBox.setChecked(!pinPlayerCheckBox.isChecked());
    }

    /**
     * The action bar's Up arrow goes to onBackPressed, which finishes; the superclass still gets
     * the item afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The screen always closes here, for both the back key and the Up arrow.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

}
