/*
 * Contact screen. It fills a spinner with the device's email accounts. When Gonder runs, it sends
 * the chosen address and the typed message, together with the stored AygitNo and Hash, to
 * mesajbirak.php on a background thread, and the activity closes itself once the server answers
 * "ok".
 */
package com.telmeria.app.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.telmeria.app.R;
import com.telmeria.app.config.ActivityHelper;
import com.telmeria.app.config.HttpHelper;

import java.util.HashMap;
import java.util.List;

public class iletisimActivity extends AppCompatActivity {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    HttpHelper serverRequest = new HttpHelper();
    ActivityHelper appHelper = new ActivityHelper();
    long deviceNo;
    String hash;
    EditText messageField;
    Spinner emailSpinner;
    Thread sendThread;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iletisim);
        prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);
        editor = prefs.edit();
        if(prefs.getBoolean("TamEkran",true))
            appHelper.setFullScreen(true, getWindow());
        deviceNo = prefs.getLong("AygitNo", 0);
        hash = prefs.getString("Hash", "");
        // When no account is found, a single placeholder string is added so the spinner is never
        // empty. That placeholder is then what gets sent as eposta.
        List<String> emailAddress = appHelper.getEmailAccounts(this);
        if (emailAddress.size() == 0) {
            emailAddress.add(getString(R.string.iletisim_epostabulunamadi));
        }
        // toArray fills the presized array, giving the adapter a String[] in the list's order.
        String[] emailArray = new String[emailAddress.size()];
        emailArray = emailAddress.toArray(emailArray);
        messageField = (EditText) findViewById(R.id.edt_Mesaj);
        emailSpinner = (Spinner) findViewById(R.id.sp_EpostaAdresi);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,emailArray);
        emailSpinner.setAdapter(adapter);
    }
    /**
     * Allows one send at a time. The checks below also require a connection and a non-empty
     * message before the thread starts.
     */
    public void Gonder(View view){
        // A tap while the last message is still being sent is ignored.
        if (sendThread != null && sendThread.isAlive()) {
            return;
        }
        sendThread = new Thread(new Runnable() {
            public void run() {
                // These fields are read on the background thread, so the values sent are those
                // present when the thread runs, not at the moment of the tap.
                String eposta = (emailSpinner.getAdapter().getCount()>0)?emailSpinner.getSelectedItem().toString():"";
                String mesaj = messageField.getText().toString();
                String response;
                HashMap<String, String> args = new HashMap<>();
                args.put("aygitno", String.valueOf(deviceNo));
                args.put("hash", hash);
                args.put("eposta", eposta);
                args.put("mesaj", mesaj);
                response = serverRequest.request(getString(R.string.app_server_ssl) + getString(R.string.app_version) +"/mesajbirak.php", args, null,null);
                // Only an exact "ok" closes the screen. Any other reply leaves the screen open
                // with the message still in the field.
                if(response.equals("ok")){
                    finish();
                }
            }
        });
        // sendThread was just created, so isAlive is false and the connection test decides. The
        // text is not trimmed, so a message of only spaces counts as non-empty.
        if (!sendThread.isAlive() && appHelper.isConnected(this)) {
            if(!messageField.getText().toString().equals("")) {
                sendThread.start();
                // The success toast appears as soon as the thread starts, before the server has
                // answered.
                Toast.makeText(this,getString(R.string.iletisim_mesajinizgonderildi),Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(this,getString(R.string.iletisim_tumalanlaridoldurunuz),Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,getString(R.string.iletisim_internetbaglantihatasi),Toast.LENGTH_LONG).show();
        }
    }
}
