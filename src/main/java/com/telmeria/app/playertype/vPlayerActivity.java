/*
 * Plays a list of live channels full screen in a Vitamio VideoView and lets the user change
 * channel from a list, by swipes, by arrow, media and number keys, and from side panels. onCreate
 * reads the channel and category JSON and the per-server favorites, chooses the first URL (a
 * recording's playlist or the intent's server URL), wires the player listeners and then calls
 * loadChannels to fill the shared adapter. Next, previous and digit input only move channelIndex
 * and call showChannelInfo, whose footer preview calls playChannel after 3 seconds; playChannel
 * hands the channel to LinkPlayer. Recording state is shared with KayitServisi and IndirmeServisi
 * through the KayitNo and KayitMediaUrl preferences and the KayitReceiver callbacks. Interstitial
 * ads are counted down once per prepared stream.
 */
package com.telmeria.app.playertype;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmeria.app.R;
import com.telmeria.app.adapter.Category;
import com.telmeria.app.adapter.Channel;
import com.telmeria.app.adapter.MenuChannelAdapter;
import com.telmeria.app.activity.SplashScreen;
import com.telmeria.app.config.ActivityHelper;
import com.telmeria.app.config.FileUtils;
import com.telmeria.app.config.LinkPlayer;
import com.telmeria.app.config.ReportSender;
import com.telmeria.app.config.SleepTimerDialog;
import com.telmeria.app.service.IndirmeServisi;
import com.telmeria.app.service.KayitServisi;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wei.mark.standout.StandOutWindow;

/**
 * The activity is its own gesture and double-tap listener, so gestureDetector, fed from
 * onTouchEvent, calls back into onDown, onScroll, onFling and onDoubleTap below.
 */
public class vPlayerActivity extends Activity implements OnDoubleTapListener, OnGestureListener {
	/**
	 * The pending footer task that showChannelInfo posts; it is kept so that hideOverlay or a
	 * newer preview can cancel it before it switches channel.
	 */
	Runnable hideRunnable;
	/**
	 * The channel* fields, serverUrl, playerControl and userAgent mirror the Channel last chosen
	 * in playChannel; recordNo and recordUrl mirror the KayitNo and KayitMediaUrl preferences.
	 */
	String interstitialAdUnitId, adsHash, userAgent, playerControl, channelNo, channelName, serverUrl, channelPlayerType, channelOpenType, channelPatternText, channelStaticText, channelLinkIndex, channelHeaders, categoriesJson, channelsJson, categoryId, favoritesJson, mediaServerUrl, deviceHash, recordNo, recordUrl;
	RelativeLayout footerLayout, leftLayout, rightLayout, menuLayout, altMenuLayout;
	ListView channelList;
	ProgressBar progressBar;
	TextView footerTitle, footerDescription, statusBar;
	ImageView footerLogo;
	Button categoryButton;
	ImageButton favoriteButton, recordButton, controlButton;
	VideoView videoView;
	List<String> favoriteChannels = new ArrayList<String>();
	List<Category> categories = new ArrayList<Category>();
	List<Channel> channels = new ArrayList<Channel>();
	MenuChannelAdapter channelAdapter;
	Handler handler;
	/**
	 * Digits typed with number keys since the last preview was played or cancelled; playChannel
	 * and hideOverlay clear it.
	 */
	String digitInput = "";
	SharedPreferences.Editor prefsEditor; SharedPreferences prefs;
	InterstitialAd interstitialAd;
	ActivityHelper appUtil = new ActivityHelper();
	LinkPlayer streamLoader = new LinkPlayer();
	GestureDetectorCompat gestureDetector;
	AudioManager audioManager; int currentVolumeLevel, maxVolumeLevel, targetVolumeLevel; WindowManager.LayoutParams windowParams;
	/**
	 * screenMode runs from 0 to 3 and picks the layout in applyScreenMode; brightness is a
	 * percentage kept between 10 and 100 and changed in steps of 10 by onScroll.
	 */
	int flingMinDistance = 100, flingMinVelocity = 100, screenMode = 0; float touchDownX, touchDownY, brightness = 100;
	long deviceNo;
	/**
	 * channelIndex is a position in the adapter's current, possibly filtered, list, not a channel
	 * number; -1 means no position after a filter change.
	 */
	int channelIndex, errorCount, adsCount, adsRemaining;
	/**
	 * resumeFromLast is never set to true in this class; touches and key events set it to false,
	 * and while it is true, ads are skipped and playChannel asks for the "last" link.
	 */
	boolean playerPrepared, interstitialShown = false, adsInterstitialEnabled, admobInterstitialEnabled = false, muted, pausedByUser, favoritesMode = false, categoryFilterActive = false, recording, exitPending, resumed, resumeFromLast = false;
	/**
	 * System UI visibility flags kept between calls to setImmersiveMode.
	 */
	int systemUiFlags;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); setContentView(R.layout.activity_vplayer);
		// Preferences
		prefs = getSharedPreferences("DB", Activity.MODE_PRIVATE);
		// One editor is shared by every preference write in the class, and each group of puts ends
		// with commit, so the values are stored before the next step reads them.
		prefsEditor = prefs.edit();
		// Screen Lock Orientation
		if (prefs.getBoolean("OynaticiSabitle", false)) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); }
		// Screen State
		appUtil.setScreenState(true, getWindow());
		// Keeps the screen on and hides the system bars while the player is in front.
		appUtil.setFullScreen(true, getWindow());
		// Default
		handler = new Handler();
		// Data
		categoriesJson = prefs.getString("Kategoriler", "[]");
		// The "[]" defaults let loadChannels parse an empty list when nothing has been stored yet.
		channelsJson = prefs.getString("Kanallar", "[]");
		// Media Server and Favorites Url
		mediaServerUrl = prefs.getString("MediaServerUrl", "");
		// Favorites
		String appDirectory = FileUtils.getAppDirectory(vPlayerActivity.this);
		// Favorites are stored per media server, in a file named by urlToKey(mediaServerUrl), so
		// each server has its own list.
		if (!appDirectory .equals("error")) { String directory = FileUtils.getOrCreateDirectory(appDirectory, "Favorites"); if (!directory .equals("error")) { String file = directory+"/"+appUtil.urlToKey(mediaServerUrl); favoritesJson = FileUtils.readFile(file); } }
		// When the favorites file could not be read, the copy in preferences under the same key is
		// used and written back to the file, so the file and the preferences hold the same list
		// from then on.
		if (favoritesJson == null || favoritesJson .equals("error")) { favoritesJson = prefs.getString(appUtil.urlToKey(mediaServerUrl), "[]"); if (!appDirectory .equals("error")) { String directory = FileUtils.getOrCreateDirectory(appDirectory, "Favorites"); if (!directory .equals("error")) { String file = directory+"/"+appUtil.urlToKey(mediaServerUrl); FileUtils.writeFile(file, favoritesJson); } } }
		// A favorites value that is not a JSON array deletes the favorites file and restarts at
		// SplashScreen; each entry is kept as its string form, which is compared against channel
		// numbers later.
		try { favoriteChannels.clear(); JSONArray jsonArray = new JSONArray(favoritesJson); for (int i = 0; i < jsonArray.length(); i++) { favoriteChannels.add(jsonArray.get(i).toString()); } }
		catch (JSONException e) { File dFile = new File(appDirectory+"/Favorites/"+appUtil.urlToKey(mediaServerUrl)); if (dFile.exists()) { dFile.delete(); Intent intent = new Intent(vPlayerActivity.this, SplashScreen.class); startActivity(intent); finish(); } }
		// volume and brightness
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE); currentVolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); maxVolumeLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); targetVolumeLevel = currentVolumeLevel; if (targetVolumeLevel > maxVolumeLevel) targetVolumeLevel = maxVolumeLevel;
		// This window attribute object is kept and changed in place by onScroll to set screen
		// brightness.
		windowParams = getWindow().getAttributes();
		// Load Libs
		Vitamio.isInitialized(vPlayerActivity.this);
		// Device No
		deviceNo = prefs.getLong("AygitNo", 0); deviceHash = prefs.getString("Hash", "");
		// ads
		adsCount = prefs.getInt("AdsCount", 0); adsHash = prefs.getString("AdsHash", getString(R.string.mobile_core)); if (adsCount > 0) { adsRemaining = (adsCount - 1); } else { adsRemaining = 0; }
		// adsRemaining starts one below adsCount. With adsCount 3 it starts at 2; onPrepared
		// lowers it to 1 and then 0, and the third prepared stream triggers an ad and resets it to
		// 3 before lowering it to 2, so an ad comes every third stream.
		adsInterstitialEnabled = prefs.getBoolean("AdsInterstitial", false);
		interstitialAdUnitId = prefs.getString("AdMobInterstitialAdUnitId", getString(R.string.admob_interstitialunitid));
		admobInterstitialEnabled = prefs.getBoolean("AdMobInterstitialAds", false);
		// The ad is shown as soon as it loads; loading is started only from onPrepared, so this
		// listener acts only after a stream has started.
		if (admobInterstitialEnabled) { interstitialAd = new InterstitialAd(vPlayerActivity.this); interstitialAd.setAdUnitId(interstitialAdUnitId); interstitialAd.setAdListener(new AdListener() { @Override public void onAdLoaded() { interstitialAd.show(); } @Override public void onAdFailedToLoad(int errorCode) {} @Override public void onAdClosed() {} }); }
		// Intent
		Intent intent = getIntent(); channelNo = intent.getStringExtra("KanalNo"); channelName = intent.getStringExtra("KanalAdi"); serverUrl = intent.getStringExtra("ServerUrl"); playerControl = intent.getStringExtra("PlayerControl"); userAgent = intent.getStringExtra("UserAgent");
		// Adapters
		channelAdapter = new MenuChannelAdapter(vPlayerActivity.this, channels); channelAdapter.setSelectedIds(favoriteChannels);
		// Views
        footerLayout = (RelativeLayout) findViewById(R.id.footerLayout);
		footerLogo = (ImageView) findViewById(R.id.footerKanalLogo);
		footerTitle = (TextView) findViewById(R.id.footerKanalAdi);
		footerDescription = (TextView) findViewById(R.id.footerAciklama);
		leftLayout = (RelativeLayout) findViewById(R.id.leftLayout);
		rightLayout = (RelativeLayout) findViewById(R.id.rightLayout);
		menuLayout = (RelativeLayout) findViewById(R.id.menuLayout);
		altMenuLayout = (RelativeLayout) findViewById(R.id.altmenuLayout);
		progressBar = (ProgressBar) findViewById(R.id.probar);
		statusBar = (TextView) findViewById(R.id.statusBar);
		videoView = (VideoView) findViewById(R.id.videoView);
		// The adapter wraps the channels list itself, so loadChannels only has to refill that list
		// and call notifyDataSetChanged.
		channelList = (ListView) findViewById(R.id.KanalListesi); channelList.setAdapter(channelAdapter);
		categoryButton = (Button) findViewById(R.id.KategoriButon);
		favoriteButton = (ImageButton) findViewById(R.id.menuFavori);
		recordButton = (ImageButton) findViewById(R.id.menuKayitModu);
		controlButton = (ImageButton) findViewById(R.id.KontrolButon);
		// The heart icon reflects whether the intent's channel number is among the favorites.
		if (favoriteChannels.contains(channelNo)) { favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp); } else { favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp); }
		// Recording
		recordNo = prefs.getString("KayitNo", ""); recordUrl = prefs.getString("KayitMediaUrl", ""); if (!recordNo.equals("") && !recordUrl.equals("")) { if (appUtil.isServiceRunning(vPlayerActivity.this, KayitServisi.class)) { recording = true; recordButton.setImageResource(R.drawable.ic_fiber_dvr_red_24dp); KayitServisi.setResultReceiver(new KayitReceiver(new Handler())); } else if (appUtil.isServiceRunning(vPlayerActivity.this, IndirmeServisi.class)) { recording = true; recordButton.setImageResource(R.drawable.ic_fiber_dvr_red_24dp); IndirmeServisi.setResultReceiver(new KayitReceiver(new Handler())); } else { recording = false; recordNo = ""; recordUrl = ""; prefsEditor.putString("KayitNo", recordNo); prefsEditor.putString("KayitMediaUrl", recordUrl); prefsEditor.commit(); } } else { recording = false; recordNo = ""; recordUrl = ""; prefsEditor.putString("KayitNo", recordNo); prefsEditor.putString("KayitMediaUrl", recordUrl); prefsEditor.commit(); }
		// Player Control
		if (playerControl.equals("true")) { MediaController mediaController = new MediaController(vPlayerActivity.this); videoView.setMediaController(mediaController); }
		// Video View
		videoView.getHolder().setFormat(PixelFormat.RGBX_8888);
		// The recording block above keeps recording true only while one of the two services runs;
		// otherwise it clears the stored record values.
		videoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_HIGH);
		// When the channel being recorded is the one opened and the service has already reported a
		// playlist, that playlist is played instead of the live URL. The tag always holds the URL
		// actually handed to the player, and the error retry, open-as, popup and record actions
		// read it. A user-agent header is sent only when the value is not empty.
		if (recordNo.equals(channelNo) && !recordUrl.equals("") && recording) { videoView.setTag(recordUrl); videoView.setVideoURI(Uri.parse(recordUrl)); } else { Map<String, String> headers = new HashMap<String, String>(); headers.put("user-agent", userAgent); if (userAgent == null || userAgent .equals("")) { videoView.setTag(serverUrl); videoView.setVideoURI(Uri.parse(serverUrl)); } else { videoView.setTag(serverUrl); videoView.setVideoURI(Uri.parse(serverUrl), headers); } }
		videoView.requestFocus();
		// Each successful prepare resets the retry counter, sets playerPrepared so that screen
		// mode and quality changes are allowed, and picks stretch (mode 3) in landscape or
		// fit-to-screen (mode 0) in portrait.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { @Override
		public void onPrepared(MediaPlayer mediaPlayer) { errorCount = 0; playerPrepared = true; if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { screenMode = 3; applyScreenMode(screenMode); } else { screenMode = 0; applyScreenMode(screenMode); } pausedByUser = false; controlButton.setImageResource(R.drawable.control_pause_48dp); progressBar.setVisibility(View.GONE); videoView.start();
		// When both ad sources are enabled, interstitialShown alternates: the first due slot only
		// sets it to true, the next due slot loads an AdMob ad and sets it back to false. With
		// only AdMob enabled every due slot loads an ad; with only the other source it just sets
		// the flag. Nothing happens while resumeFromLast is true.
		if (adsCount > 0 && !resumeFromLast) { if (adsRemaining <= 0) { if (admobInterstitialEnabled && (interstitialShown || !adsInterstitialEnabled)) { AdRequest adRequest = new AdRequest.Builder().build(); interstitialAd.loadAd(adRequest); interstitialShown = false; } else if (adsInterstitialEnabled && (!interstitialShown || !admobInterstitialEnabled)) { interstitialShown = true; } adsRemaining = adsCount; } adsRemaining--; }
		// A success report is sent on each prepare, retries included.
		ReportSender.sendReport(vPlayerActivity.this, deviceNo, deviceHash, channelNo, "ok", "vitamioplayer"); } });
		// On end of stream the player is stopped and the button shows play, so KontrolButon then
		// replays the channel through playChannel.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { @Override
		public void onCompletion(MediaPlayer mediaPlayer) { pausedByUser = false; controlButton.setImageResource(R.drawable.control_play_48dp); videoView.stopPlayback(); } });
		// Errors retry the URL kept in the view tag, not serverUrl, so a local recording is
		// retried as itself. errorCount is reset in onPrepared and on a channel change in
		// playChannel, so a channel's third consecutive failure reports "fail" and stops
		// retrying. Returning true marks the error as handled.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() { @Override
		public boolean onError(MediaPlayer mp, int what, int extra) { pausedByUser = false; controlButton.setImageResource(R.drawable.control_play_48dp); errorCount++; if (errorCount >= 3) { ReportSender.sendReport(vPlayerActivity.this, deviceNo, deviceHash, channelNo, "fail", "vitamioplayer"); Toast.makeText(vPlayerActivity.this, getString(R.string.player_error), Toast.LENGTH_LONG).show(); } else { Map<String, String> headers = new HashMap<String, String>(); headers.put("user-agent", userAgent); if (userAgent == null || userAgent .equals("")) { videoView.setVideoURI(Uri.parse(videoView.getTag().toString())); } else { videoView.setVideoURI(Uri.parse(videoView.getTag().toString()), headers); } } return true; } });
		// Gesture
		gestureDetector = new GestureDetectorCompat(vPlayerActivity.this, vPlayerActivity.this); gestureDetector .setOnDoubleTapListener(vPlayerActivity.this);
		// Starts with the status and navigation bars hidden; showPanels and hidePanels toggle them
		// later.
		setImmersiveMode(true);
		// Events
		channelList.setOnItemClickListener(new OnItemClickListener() { @Override
		public void onItemClick(AdapterView<?> adapter, View v, int position, long id) { setImmersiveMode(true); leftLayout.setVisibility(View.INVISIBLE); rightLayout.setVisibility(View.INVISIBLE); menuLayout.setVisibility(View.INVISIBLE); altMenuLayout.setVisibility(View.INVISIBLE); channelIndex = position; playChannel(channelIndex); } });
		// A long press plays the channel but leaves the panels open, unlike a normal click, which
		// closes them first.
		channelList.setOnItemLongClickListener(new OnItemLongClickListener() { @Override
		public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) { channelIndex = position; playChannel(channelIndex); return true; } });
		// Runs last because it needs channelNo from the intent to find channelIndex and needs
		// categoryButton already looked up.
		loadChannels();
	}
	
    /**
     * resumed tracks whether the activity is in front.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; }
    
    /**
     * Hiding the overlay also cancels a pending preview, so no channel starts playing while the
     * activity is in the background.
     */
    @Override protected void onPause() { super.onPause(); resumed = false; hideOverlay(null); }
	
    /**
     * While recording, both services lose their receiver so they stop calling back into this
     * activity. The services are stopped only when no record number or playlist is stored;
     * otherwise they keep running and a later onCreate finds them through isServiceRunning.
     */
    @Override protected void onDestroy() { super.onDestroy(); if (recording) { IndirmeServisi.setResultReceiver(null); KayitServisi.setResultReceiver(null); if (recordNo.equals("") || recordUrl.equals("")) { recordNo = ""; recordUrl = ""; prefsEditor.putString("KayitNo", recordNo); prefsEditor.putString("KayitMediaUrl", recordUrl); prefsEditor.commit(); Intent service = new Intent(vPlayerActivity.this, IndirmeServisi.class); stopService(service); service = new Intent(vPlayerActivity.this, KayitServisi.class); stopService(service); } } finish(); }
	
	/**
	 * The status bar is shown only while a finger is down and is emptied when it lifts, so
	 * brightness and volume readouts from onScroll last only for the gesture.
	 */
	@Override public boolean onTouchEvent(MotionEvent e) { this.gestureDetector.onTouchEvent(e); resumeFromLast = false; switch (e.getActionMasked()) {
	case MotionEvent.ACTION_DOWN:
		statusBar.setVisibility(View.VISIBLE);
		break;
	case MotionEvent.ACTION_UP:
		statusBar.setVisibility(View.INVISIBLE);
		statusBar.setText("");
		break;
	}
    return super.onTouchEvent(e);
	}

	/**
	 * Stores the touch start; onScroll moves touchDownY forward after each step so one long drag
	 * can give several steps.
	 */
	@Override public boolean onDown(MotionEvent event) { touchDownX = event.getRawX(); touchDownY = event.getRawY(); return true; }

	@Override public void onShowPress(MotionEvent event) {}

	@Override public boolean onSingleTapUp(MotionEvent event) { return true; }

	@Override public void onLongPress(MotionEvent event) {}

	/**
	 * Vertical drags only, split into thirds by where the drag began: left changes brightness by
	 * 10, middle moves to the next or previous channel preview, right changes volume by 1. A step
	 * needs a drag of one twentieth of the screen height: on a 1080 pixel high screen stepSize is
	 * 54, so a 162 pixel upward drag in the left third raises brightness three times. Drags that
	 * start in the top twentieth, or while a side panel is open, are ignored.
	 */
	@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		boolean isHandled = false;
		try {
		if (e1 == null || e2 == null) { return false; }
		if (leftLayout.getVisibility() == View.VISIBLE || rightLayout.getVisibility() == View.VISIBLE) { return false; }
		// height size
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics(); int height = displayMetrics.heightPixels; int stepSize = Math.round(height / 20); if (e1.getRawY() < stepSize) { return false; }
		// Positive when the finger is above the last anchor point, which means an upward drag.
		float movementY = (touchDownY - e2.getRawY());
		// vertical
		if (Math.abs(e1.getRawY() - e2.getRawY()) > Math.abs(e1.getRawX() - e2.getRawX())) { if (e1.getRawY() - e2.getRawY() > 0) { if (movementY > stepSize) { touchDownY = e2.getRawY(); int width = displayMetrics.widthPixels; if (e1.getRawX() < width / 3) { brightness = brightness + 10; if (brightness > 100) { brightness = 100; } statusBar.setText(getString(R.string.player_brightness) + ": %" + String.valueOf(brightness)); windowParams.screenBrightness = brightness / 100; getWindow().setAttributes(windowParams); } else if (e1.getRawX() < width / 3 * 2) { SonrakiButon(null); } else { currentVolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); targetVolumeLevel = currentVolumeLevel; targetVolumeLevel = targetVolumeLevel + 1; if (targetVolumeLevel > maxVolumeLevel) { targetVolumeLevel = maxVolumeLevel; } audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolumeLevel, 0); statusBar.setText(getString(R.string.player_volume) + ": " + targetVolumeLevel); } } } else {
		// Brightness never goes below 10, a window value of 0.1, although the readout shows 0.0 at
		// that floor. Volume is read from the system before each step, so changes made elsewhere
		// are respected, and it is clamped at 0.
		if ((movementY * -1) > stepSize) { touchDownY = e2.getRawY(); int width = displayMetrics.widthPixels; if (e1.getRawX() < width / 3) { brightness = brightness - 10; if (brightness < 10) { brightness = 10; statusBar.setText(getString(R.string.player_brightness) + ": %" + String.valueOf(0.0)); } else { statusBar.setText(getString(R.string.player_brightness) + ": %" + String.valueOf(brightness)); } windowParams.screenBrightness = brightness / 100; getWindow().setAttributes(windowParams); } else if (e1.getRawX() < width / 3 * 2) { OncekiButon(null); } else { currentVolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); targetVolumeLevel = currentVolumeLevel; targetVolumeLevel = targetVolumeLevel - 1; if (targetVolumeLevel < 0) { targetVolumeLevel = 0; } audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolumeLevel, 0); statusBar.setText(getString(R.string.player_volume) + ": " + targetVolumeLevel); } }
		}
		isHandled = true; } }
		catch (Exception e) { e.printStackTrace(); }
        return isHandled;
	}

	/**
	 * A fling counts only when its main axis moves over 100 pixels and its speed on that axis is
	 * over 100 pixels per second; horizontal flings open and close the side panels, and vertical
	 * flings go to swipeUp and swipeDown, which do nothing. It returns true even for short flings.
	 */
	@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    boolean isHandled = false;
	    try {
	    if (e1 == null || e2 == null) { return false; }
	    float diffX = e2.getX() - e1.getX();
	    float diffY = e2.getY() - e1.getY();
	    if (Math.abs(diffX) > Math.abs(diffY)) {
	    	if (Math.abs(diffX) > flingMinDistance && Math.abs(velocityX) > flingMinVelocity) {
	    		if (diffX > 0) { swipeRight(); }
	    		else { swipeLeft(); }
	    	}
	    } 
	    else if (Math.abs(diffY) > flingMinDistance && Math.abs(velocityY) > flingMinVelocity) {
	    	if (diffY > 0) { swipeDown(); }
	    	else { swipeUp(); }
	    }
	    isHandled = true; }
	    catch (Exception e) { e.printStackTrace(); }
	    return isHandled;
	}
	
	private void swipeUp() {}
	
	private void swipeDown() {}
	
	/**
	 * A right swipe closes the right panel with both menus if it is open, otherwise it opens the
	 * left panel; the system bars are hidden again only when the left panel is also closed.
	 */
	private void swipeRight() {
		boolean rightPanelOpen = rightLayout.getVisibility() == View.VISIBLE;
		if (rightPanelOpen) { if (leftLayout.getVisibility() == View.INVISIBLE) { setImmersiveMode(true); } menuLayout.setVisibility(View.INVISIBLE); altMenuLayout.setVisibility(View.INVISIBLE);  rightLayout.setVisibility(View.INVISIBLE); } else { leftLayout.setVisibility(View.VISIBLE); }
	}
	
	/**
	 * A left swipe closes the left panel if it is open, and also the menus and system bars when
	 * the right panel is closed; otherwise it opens the right panel together with both menus.
	 */
	private void swipeLeft() {
		boolean leftPanelOpen = leftLayout.getVisibility() == View.VISIBLE;
		if (leftPanelOpen) { if (rightLayout.getVisibility() == View.INVISIBLE) { setImmersiveMode(true); menuLayout.setVisibility(View.INVISIBLE); altMenuLayout.setVisibility(View.INVISIBLE); } leftLayout.setVisibility(View.INVISIBLE); } else { rightLayout.setVisibility(View.VISIBLE); menuLayout.setVisibility(View.VISIBLE); altMenuLayout.setVisibility(View.VISIBLE); }
	}

	@Override public boolean onSingleTapConfirmed(MotionEvent e) { return true; }

	/**
	 * A double tap toggles all panels through menuStatus.
	 */
	@Override public boolean onDoubleTap(MotionEvent event) { menuStatus(null); return true; }

	@Override public boolean onDoubleTapEvent(MotionEvent event) { return true; }
	
	/**
	 * Only channels whose H field is "defaultplayer" or "vitamioplayer" are kept. channelIndex is
	 * set to the position of the intent's channel among the kept channels, counted by i rather
	 * than by the JSON index. Categories are kept only when a kept channel uses them or when their
	 * A field is "0", and the name of that "0" category becomes the category button text. A
	 * missing field anywhere raises JSONException, which only shows a toast.
	 */
	private void loadChannels() { 
	    List<String> categoryList = new ArrayList<String>();
		try {
		JSONArray channelsJsonArray = new JSONArray(channelsJson); channels.clear(); int i = 0; for (int ic = 0; ic < channelsJsonArray.length(); ic++) { JSONObject dataStringObject = channelsJsonArray.getJSONObject(ic); if (dataStringObject.getString("H").equals("defaultplayer") || dataStringObject.getString("H").equals("vitamioplayer")) { if (!categoryList.contains(dataStringObject.getString("C"))) { categoryList.add(dataStringObject.getString("C")); } if (channelNo.equals(dataStringObject.getString("A"))) { channelIndex = i; } channels.add(new Channel(dataStringObject.getString("A"), dataStringObject.getString("B"), dataStringObject.getString("C"), dataStringObject.getString("D"), dataStringObject.getString("E"), dataStringObject.getString("F"), dataStringObject.getString("G"), dataStringObject.getString("H"), dataStringObject.getString("I"), dataStringObject.getString("J"), dataStringObject.getString("K"), dataStringObject.getString("L"), dataStringObject.getString("M"), dataStringObject.getString("R"), dataStringObject.getString("N"), dataStringObject.getString("O"))); i++; } } channelAdapter.notifyDataSetChanged();
		JSONArray categoriesJsonArray = new JSONArray(categoriesJson); categories.clear(); for (int ic = 0; ic < categoriesJsonArray.length(); ic++) { JSONObject dataStringObject = categoriesJsonArray.getJSONObject(ic); if (categoryList.contains(dataStringObject.getString("A"))) { categories.add(new Category(dataStringObject.getString("A"), dataStringObject.getString("B"), dataStringObject.getString("C"), dataStringObject.getString("D"), dataStringObject.getString("E"))); } else { if (dataStringObject.getString("A").equals("0")) { categories.add(new Category(dataStringObject.getString("A"), dataStringObject.getString("B"), dataStringObject.getString("C"), dataStringObject.getString("D"), dataStringObject.getString("E"))); categoryButton.setText(dataStringObject.getString("B")); } } } }
		catch (JSONException e) { Toast.makeText(vPlayerActivity.this, getString(R.string.main_beklenmedikhataolustu), Toast.LENGTH_LONG).show(); }
	}
	
	/**
	 * Opening the panels also brings back the system bars; hidePanels does the reverse.
	 */
	private void showPanels() {
		// Menu
		setImmersiveMode(false);
		leftLayout.setVisibility(View.VISIBLE);
		rightLayout.setVisibility(View.VISIBLE);
		menuLayout.setVisibility(View.VISIBLE);
		altMenuLayout.setVisibility(View.VISIBLE);
	}
	
	private void hidePanels() {
		// Menu
		setImmersiveMode(true);
		leftLayout.setVisibility(View.INVISIBLE);
		rightLayout.setVisibility(View.INVISIBLE);
		menuLayout.setVisibility(View.INVISIBLE);
		altMenuLayout.setVisibility(View.INVISIBLE);
	}
	
	// Menu Events
	public void menuStatus(View v) {
		// The panels count as open when either side panel is visible, so a half-open state is
		// closed first.
		if (leftLayout.getVisibility() == View.VISIBLE || rightLayout.getVisibility() == View.VISIBLE) { hidePanels(); } else { showPanels(); }
	}
	
	/**
	 * The first press arms exit and shows a message; a second press within 2000 ms kills the whole
	 * process, and after that the flag is reset by the delayed task.
	 */
	public void menuCikis(View v) {
		if (exitPending) {
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			exitPending = true; Toast.makeText(vPlayerActivity.this, R.string.main_cikis_mesaj, Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() { @Override public void run() { exitPending = false; } }, 2000);
		}
	}
	
	/**
	 * Unmuting restores targetVolumeLevel, the level last set by the volume controls or read in
	 * onCreate, not the level in force when mute was pressed.
	 */
	public void menuMute(View v) {
		if (muted) { muted = false; audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolumeLevel, AudioManager.FLAG_SHOW_UI); }
		else { muted = true; audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI); }
	}
	
	/**
	 * Opens the sleep timer dialog from the shared config helper.
	 */
	public void menuUykuModu(View v) { SleepTimerDialog.show(vPlayerActivity.this); }
	
	/**
	 * Each press cycles 0, 1, 2, 3 and back to 0, shows the name of the new mode and applies it;
	 * before the first prepare nothing changes.
	 */
	public void menuEkranModu(View v) {
		if (playerPrepared) {
			screenMode++; if (screenMode >= 4) { screenMode = 0; }
			switch (screenMode) {
			case 1:
				Toast.makeText(vPlayerActivity.this, getString(R.string.ekranmodu_orjinal), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(vPlayerActivity.this, getString(R.string.ekranmodu_kirp), Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(vPlayerActivity.this, getString(R.string.ekranmodu_uzat), Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(vPlayerActivity.this, getString(R.string.ekranmodu_ekranasigdir), Toast.LENGTH_SHORT).show();
				break;
			}
			applyScreenMode(screenMode);
		}
	}
	
	/**
	 * Maps screenMode to a VideoView layout: 1 original size, 2 zoom, 3 stretch, and 0 or any
	 * other value scale to fit.
	 */
	private void applyScreenMode(int screenModeIndex) {
		switch (screenModeIndex) {
		case 1:
			videoView.setVideoLayout(VideoView.VIDEO_LAYOUT_ORIGIN, 0);
			break;
		case 2:
			videoView.setVideoLayout(VideoView.VIDEO_LAYOUT_ZOOM, 0);
			break;
		case 3:
			videoView.setVideoLayout(VideoView.VIDEO_LAYOUT_STRETCH , 0);
			break;
		default:
			videoView.setVideoLayout(VideoView.VIDEO_LAYOUT_SCALE, 0);
			break;
		}
	}
	
	/**
	 * The three items are added in the same order as the switch cases, so item 0 is high, 1 medium
	 * and 2 low quality; a choice made before the player is prepared is ignored.
	 */
	public void menuKalite(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(vPlayerActivity.this); builder.setTitle(getString(R.string.yayinkalite_baslik));
		List<CharSequence> list = new ArrayList<CharSequence>();
		list.add(getString(R.string.yayinkalite_yuksek)); list.add(getString(R.string.yayinkalite_orta)); list.add(getString(R.string.yayinkalite_dusuk));
		CharSequence[] array = new CharSequence[list.size()]; array = list.toArray(array); builder.setItems(array, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        // The "which" argument contains the position of the selected item.
		    	if (playerPrepared) { switch (which) {
				case 0:
					Toast.makeText(vPlayerActivity.this, getString(R.string.yayinkalite_yuksek_mesaj), Toast.LENGTH_SHORT).show();
					videoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_HIGH);
					break;
				case 1:
					Toast.makeText(vPlayerActivity.this, getString(R.string.yayinkalite_orta_mesaj), Toast.LENGTH_SHORT).show();
					videoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_MEDIUM);
					break;
				case 2:
					Toast.makeText(vPlayerActivity.this, getString(R.string.yayinkalite_dusuk_mesaj), Toast.LENGTH_SHORT).show();
					videoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_LOW);
					break; } }
			}
		} );
		AlertDialog dialog = builder.create(); dialog.show();
	}
	
	public void menuOpenAs(View v) {
		String url = videoView.getTag().toString();
		if (url != null) {
        	try { Intent intent = new Intent(Intent.ACTION_VIEW); intent.setDataAndType(Uri.parse(url), "video/*"); startActivity(intent); }
        	catch (Exception e) { Toast.makeText(this, getString(R.string.openas_uygulamabulunamadi),	Toast.LENGTH_SHORT).show(); } }
		else { Toast.makeText(this, getString(R.string.openas_yayindesteklenmiyor), Toast.LENGTH_SHORT).show(); }
	}
	
	/**
	 * Stops playback, stores the current channel under StandOut_ keys and commits them before
	 * opening the popup, so StandOutPlayer can read them; any open popup is closed first, then
	 * window 0 is shown and this activity finishes.
	 */
	public void menuPopup(View v) {
		String url = videoView.getTag().toString();
		if (url != null) { this.videoView .stopPlayback(); Toast.makeText(vPlayerActivity.this, this.getString(R.string.standoutplayer_toastmessage), Toast.LENGTH_LONG).show(); prefsEditor.putString("StandOut_KanalNo", channelNo); prefsEditor.putString("StandOut_KanalAdi", channelName); prefsEditor.putString("StandOut_ServerUrl", url); prefsEditor.putString("StandOut_PlayerControl", playerControl); prefsEditor.putString("StandOut_UserAgent", userAgent); prefsEditor.commit(); StandOutWindow.closeAll(vPlayerActivity.this, StandOutPlayer.class); StandOutWindow.show(vPlayerActivity.this, StandOutPlayer.class, 0); finish(); }
	}
	
	/**
	 * Draws the whole window from its drawing cache into a JPEG at quality 100 and saves it under
	 * "Screen Shots" with a name from the local time in the pattern yyyyMMdd_HHmmss; any failure
	 * shows the error toast.
	 */
	public void menuScreenShot(View v) { String appDirectory = FileUtils.getAppDirectory(vPlayerActivity.this); if (!appDirectory .equals("error")) { String directory = FileUtils.getOrCreateDirectory(appDirectory, "Screen Shots"); if (!directory .equals("error")) { String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()); try { View rootView = getWindow().getDecorView().getRootView(); rootView.setDrawingCacheEnabled(true); Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache()); rootView.setDrawingCacheEnabled(false); ByteArrayOutputStream bos = new ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos); byte[] bitmapData = bos.toByteArray(); FileOutputStream fos = new FileOutputStream(directory+"/"+timeStamp+".jpg"); try { fos.write(bitmapData); } finally { fos.close(); } Toast.makeText(vPlayerActivity.this, this.getString(R.string.screenshot_success), Toast.LENGTH_SHORT).show(); } catch (Exception e) { Toast.makeText(vPlayerActivity.this, this.getString(R.string.screenshot_error), Toast.LENGTH_SHORT).show(); } } } }
	
	public void menuCast(View v) { }
	
	/**
	 * When recording, a press clears the stored record values and stops both services. Otherwise
	 * recording needs a playing stream: an http or https URL containing ".m3u8" goes to
	 * KayitServisi, any other http or https URL goes to IndirmeServisi after an information
	 * dialog, and other URLs are refused. In both services recordUrl stays empty until
	 * KayitReceiver gets a playlist path.
	 */
	public void menuKayitModu(View v) {
		if (recording) {
			recording = false; recordNo = ""; recordUrl = ""; prefsEditor.putString("KayitNo", recordNo); prefsEditor.putString("KayitMediaUrl", recordUrl); prefsEditor.commit();
			recordButton.setImageResource(R.drawable.ic_fiber_dvr_black_24dp); Intent kayitServisi = new Intent(vPlayerActivity.this, IndirmeServisi.class); stopService(kayitServisi); kayitServisi = new Intent(vPlayerActivity.this, KayitServisi.class); stopService(kayitServisi);
		} else {
			if (videoView.isPlaying()) {
				String url = videoView.getTag().toString();
				if ((url != null && (url.contains("http://") || url.contains("https://"))) && (url.contains(".m3u8"))) {
					pausedByUser = false;
					// M3U8 YAYINI
					recording = true; recordNo = channelNo; recordUrl = ""; prefsEditor.putString("KayitNo", recordNo); prefsEditor.putString("KayitMediaUrl", recordUrl); prefsEditor.commit();
					recordButton.setImageResource(R.drawable.ic_fiber_dvr_red_24dp);
					controlButton.setImageResource(R.drawable.control_play_48dp); progressBar.setVisibility(View.VISIBLE);
					videoView.stopPlayback();
					// A running instance is stopped before the new start, so the service starts
					// again with the new channel's extras.
					Intent kayitServisi = new Intent(vPlayerActivity.this, KayitServisi.class); stopService(kayitServisi); kayitServisi = new Intent(vPlayerActivity.this, KayitServisi.class);
					kayitServisi.putExtra("KanalNo", channelNo);
					kayitServisi.putExtra("KanalAdi", channelName);
					kayitServisi.putExtra("ServerUrl", url);
					kayitServisi.putExtra("PlayerControl", playerControl);
					kayitServisi.putExtra("UserAgent", userAgent);
					// The receiver travels in the intent as a Parcelable ResultReceiver, so the
					// service can report back to this activity on the main thread handler.
					kayitServisi.putExtra("KayitReceiver", new KayitReceiver(new Handler()));
					startService(kayitServisi);
				} else if (url != null && (url.contains("http://") || url.contains("https://"))) {
					appUtil.showMessageDialog(vPlayerActivity.this, getString(R.string.downloadservice_bilgilendirme_Title), getString(R.string.downloadservice_bilgilendirme_Message));
					pausedByUser = false;
					recording = true; recordNo = channelNo; recordUrl = ""; prefsEditor.putString("KayitNo", recordNo); prefsEditor.putString("KayitMediaUrl", recordUrl); prefsEditor.commit();
					recordButton.setImageResource(R.drawable.ic_fiber_dvr_red_24dp);
					controlButton.setImageResource(R.drawable.control_play_48dp); progressBar.setVisibility(View.VISIBLE);
					videoView.stopPlayback();
					// Same stop-then-start sequence as for KayitServisi, with the same extras.
					Intent indirmeServisi = new Intent(vPlayerActivity.this, IndirmeServisi.class); stopService(indirmeServisi); indirmeServisi = new Intent(vPlayerActivity.this, IndirmeServisi.class);
					indirmeServisi.putExtra("KanalNo", channelNo);
					indirmeServisi.putExtra("KanalAdi", channelName);
					indirmeServisi.putExtra("ServerUrl", url);
					indirmeServisi.putExtra("PlayerControl", playerControl);
					indirmeServisi.putExtra("UserAgent", userAgent);
					indirmeServisi.putExtra("KayitReceiver", new KayitReceiver(new Handler()));
					startService(indirmeServisi);
				} else {
					Toast.makeText(vPlayerActivity.this, getString(R.string.kayitservisi_yayindesteklenmiyor), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(vPlayerActivity.this, getString(R.string.kayitservisi_yayinsecilmedi), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Toggles the current channel in the favorites and stores the new list both in the per-server
	 * file and in preferences under the same urlToKey(mediaServerUrl) key, so onCreate can fall
	 * back from one to the other.
	 */
	public void menuFavori(View v) {
		// set Favorite
		if (favoriteChannels.contains(channelNo)) {
			favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
			// Removes entries equal to the current channel number while walking the list by index.
			for (int i = 0; i < favoriteChannels.size(); i++) { if (channelNo.equals(favoriteChannels.get(i))) { favoriteChannels.remove(i); } }
			Toast.makeText(vPlayerActivity.this, getString(R.string.main_favorikaldirildi), Toast.LENGTH_SHORT).show(); }
		else {
			favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp);
			favoriteChannels.add(channelNo);
			Toast.makeText(vPlayerActivity.this, getString(R.string.main_favorieklendi), Toast.LENGTH_SHORT).show(); }
		channelAdapter.setSelectedIds(favoriteChannels); JSONArray jsonArray = new JSONArray(favoriteChannels); String appDirectory = FileUtils.getAppDirectory(vPlayerActivity.this); if (!appDirectory .equals("error")) { String directory = FileUtils.getOrCreateDirectory(appDirectory, "Favorites"); if (!directory .equals("error")) { String file = directory+"/"+appUtil.urlToKey(mediaServerUrl); FileUtils.writeFile(file, jsonArray.toString()); } } prefsEditor.putString(appUtil.urlToKey(mediaServerUrl), jsonArray.toString()); prefsEditor.commit();
		// The adapter is reset and the active filter applied again so the list matches the new
		// favorites: the id filter with "1" in favorites mode, the category filter for a chosen
		// category other than "0", and otherwise an empty name filter for the whole list.
		channelAdapter.reset(); if (favoritesMode) { channelAdapter.getIdFilter().filter("1"); } else if(categoryFilterActive && categoryId != null && !categoryId.equals("0")) { channelAdapter.getCategoryFilter().filter(categoryId); } else { channelAdapter.getNameFilter().filter(""); }
	}

	/**
	 * Lists the categories loadChannels kept; picking one leaves favorites mode and filters by its
	 * number, where "0" shows the whole list. channelIndex becomes -1, so next, previous and
	 * KontrolButon start from the ends of the new list.
	 */
	public void KategoriButon(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(vPlayerActivity.this); builder.setTitle(getString(R.string.action_category));
		List<CharSequence> list = new ArrayList<CharSequence>();
		for (int i = 0; i < categories.size(); i++) {
			list.add(categories.get(i).getCategoryName());
		}
		CharSequence[] array = new CharSequence[list.size()]; array = list.toArray(array); builder.setItems(array, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	favoritesMode = false;
		    	categoryFilterActive = false;
		    	channelAdapter.reset();
				categoryId = categories.get(which).getCategoryNo();
				categoryButton.setText(categories.get(which).getCategoryName());
				if (!categoryId.equals("0")) {
					categoryFilterActive = true;
					channelAdapter.getCategoryFilter().filter(categoryId);
				} else {
					channelAdapter.getNameFilter().filter("");
				}
				channelList.setSelectionAfterHeaderView();
				hideOverlay(null);
				channelIndex = -1;
			}
		} );
		AlertDialog dialog = builder.create(); dialog.show();
	}
	
	/**
	 * Toggles favorites mode. Leaving it goes back to the first category with its filter; entering
	 * it filters by id with "1". Both paths scroll to the top, cancel any preview and set
	 * channelIndex to -1.
	 */
	public void FavoriButon(View v) {
		if (favoritesMode) {
			categoryButton.setText(categories.get(0).getCategoryName());
			favoritesMode = false;
			categoryId = categories.get(0).getCategoryNo();
			categoryFilterActive = true;
			channelAdapter.reset();
			if (!categories.get(0).getCategoryNo().equals("0")) { channelAdapter.getCategoryFilter().filter(categories.get(0).getCategoryNo()); } else { channelAdapter.getNameFilter().filter(""); }
		} else {
			categoryButton.setText(getString(R.string.player_favorilerim));
			favoritesMode = true;
			categoryFilterActive = false;
			channelAdapter.reset();
			channelAdapter.getIdFilter().filter("1");
		}
		channelList.setSelectionAfterHeaderView();
		hideOverlay(null);
		channelIndex = -1;
	}

	/**
	 * i is a position in the adapter's current, possibly filtered, list. Playback stops before the
	 * range check, so an invalid index leaves the player stopped. An empty link index with
	 * resumeFromLast becomes "last".
	 */
	private void playChannel(int i) {
		digitInput = "";
		errorCount = 0;
		videoView.stopPlayback();
		// The index is checked against the filtered count, so positions from a previous filter
		// fall to the not-found toast.
		if (channelAdapter.getCount() > i && i >= 0) {
			channelList.setSelection(i);
			channelNo = channelAdapter.getChannel(i).getChannelNo();
			channelName = channelAdapter.getChannel(i).getChannelName();
			serverUrl = channelAdapter.getChannel(i).getServerUrl();
			channelPlayerType = channelAdapter.getChannel(i).getPlayerType();
			playerControl = channelAdapter.getChannel(i).getPlayerControl();
			channelOpenType = channelAdapter.getChannel(i).getOpenType();
			channelPatternText = channelAdapter.getChannel(i).getPatternText();
			channelStaticText = channelAdapter.getChannel(i).getStaticText();
			channelLinkIndex = channelAdapter.getChannel(i).getLinkIndex();
			channelHeaders = channelAdapter.getChannel(i).getHeaders();
			userAgent = channelAdapter.getChannel(i).getUserAgent();
			// A channel with no link index gets "last" while resumeFromLast is true.
			if (resumeFromLast && channelLinkIndex.equals("")) { channelLinkIndex = "last"; }
			if (favoriteChannels.contains(channelNo)) { favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp); }
			else { favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp); }
			Toast.makeText(vPlayerActivity.this, channelName+" "+getString(R.string.main_aciliyor), Toast.LENGTH_SHORT).show();
			Toast.makeText(vPlayerActivity.this, getString(R.string.main_bekleyiniz), Toast.LENGTH_LONG).show();
			// Without a connection the player stays stopped and only a toast is shown.
			if (appUtil.isConnected(vPlayerActivity.this)) {
				progressBar.setVisibility(View.VISIBLE);
				// The same recording check as in onCreate: the channel being recorded plays its
				// local playlist once one is known. Otherwise all channel fields go to
				// streamLoader.play together with videoView and channelList.
				if (recordNo.equals(channelNo) && !recordUrl.equals("") && recording) { videoView.setTag(recordUrl); videoView.setVideoURI(Uri.parse(recordUrl)); } else { streamLoader.play(vPlayerActivity.this, channelList, videoView, channelNo, channelName, serverUrl, channelPlayerType, playerControl, channelOpenType, channelPatternText, channelStaticText, channelLinkIndex, channelHeaders, userAgent); }
			} else { Toast.makeText(vPlayerActivity.this, getString(R.string.main_internetbaglantihatasi), Toast.LENGTH_LONG).show(); }
		} else { Toast.makeText(vPlayerActivity.this, getString(R.string.player_kanalbulunamadi), Toast.LENGTH_SHORT).show(); }
	}

	/**
	 * Cancelling the pending task here is what makes Back and the control button abort a channel
	 * preview before it plays.
	 */
	private void hideOverlay(View v) {
		digitInput = "";
		footerLayout.setVisibility(View.INVISIBLE);
		if (hideRunnable != null) { handler.removeCallbacks(hideRunnable); }
	}

	/**
	 * Checks are in priority order: an open preview is cancelled; a playing stream is paused; a
	 * stream the user paused is resumed; otherwise (stopped, finished or failed) the channel at
	 * channelIndex is played again, with any position outside the list replaced by 0.
	 */
	public void KontrolButon(View view) {
		if (footerLayout.getVisibility() == View.VISIBLE) {
			hideOverlay(null); Toast.makeText(vPlayerActivity.this, getString(R.string.player_iptaledildi), Toast.LENGTH_SHORT).show();
		} else if (videoView.isPlaying()) {
			pausedByUser = true; controlButton.setImageResource(R.drawable.control_play_48dp);
			videoView.pause();
		} else if (pausedByUser) {
			pausedByUser = false; controlButton.setImageResource(R.drawable.control_pause_48dp);
			videoView.start();
		} else if (channelAdapter.getCount() > 0) {
			if (channelIndex >= 0 && channelIndex < channelAdapter.getCount()) {}
			else { channelIndex = 0; }
			playChannel(channelIndex);
		}
	}

	/**
	 * Shows the footer with the logo, "position - name" and description of the channel at
	 * channelIndex and schedules playChannel after 3000 ms. Each call cancels the previous task,
	 * so quick presses only play the last channel chosen. channelIndex must be a valid position
	 * before the call.
	 */
	public void showChannelInfo() {
		if (!(channelAdapter.getChannel(channelIndex).getChannelLogo()).equals("")) { DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_launcher).showImageForEmptyUri(R.drawable.ic_launcher).showImageOnFail(R.drawable.ic_launcher).resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true).build(); ImageLoader.getInstance().displayImage(channelAdapter.getChannel(channelIndex).getChannelLogo(), footerLogo, options); }
		else { footerLogo.setImageDrawable(null); }
		footerTitle.setText(channelIndex+" - "+channelAdapter.getChannel(channelIndex).getChannelName());
		footerDescription.setText(channelAdapter.getChannel(channelIndex).getDescription());
		footerLayout.setVisibility(View.VISIBLE);
		if (hideRunnable != null) { handler.removeCallbacks(hideRunnable); }
		hideRunnable = new Runnable() { @Override
		public void run() { handler.post(new Runnable() { @Override
		public void run() { footerLayout.setVisibility(View.INVISIBLE); playChannel(channelIndex); } } ); } };
		handler.postDelayed(hideRunnable, 3000);
	}

	/**
	 * Wraps from the first position to the last: from 0 or from -1 it goes to count - 1.
	 */
	public void OncekiButon(View v) {
		if (channelAdapter.getCount() > 0) {
			if (channelIndex > 0) { channelIndex = channelIndex - 1; }
			else { channelIndex = channelAdapter.getCount() - 1; }
			showChannelInfo();
		} else { Toast.makeText(vPlayerActivity.this, getString(R.string.player_kanalbulunamadi), Toast.LENGTH_SHORT).show(); }
	}

	/**
	 * Wraps from the last position to 0, and from -1 it goes to 0.
	 */
	public void SonrakiButon(View v) {
		if (channelAdapter.getCount() > 0) {
			if (channelIndex < channelAdapter.getCount() - 1) { channelIndex = channelIndex + 1; }
			else { channelIndex = 0; }
			showChannelInfo();
		} else { Toast.makeText(vPlayerActivity.this, getString(R.string.player_kanalbulunamadi), Toast.LENGTH_SHORT).show(); }
	}

	/**
	 * Reads the system volume each time so changes made elsewhere are respected, raises it by one
	 * up to the stream maximum, shows the system volume UI and clears mute.
	 */
	public void SesYukseltButon(View v) {
		muted = false;
		currentVolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		targetVolumeLevel = currentVolumeLevel;
		targetVolumeLevel = targetVolumeLevel + 1;
		if (targetVolumeLevel > maxVolumeLevel) { targetVolumeLevel = maxVolumeLevel; }
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolumeLevel, AudioManager.FLAG_SHOW_UI);
	}

	/**
	 * Same as SesYukseltButon but lowers by one, never below 0.
	 */
	public void SesAzaltButon(View v) {
		muted = false;
		currentVolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		targetVolumeLevel = currentVolumeLevel;
		targetVolumeLevel = targetVolumeLevel - 1;
		if (targetVolumeLevel < 0) { targetVolumeLevel = 0; }
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolumeLevel, AudioManager.FLAG_SHOW_UI);
	}
	
	// Configuration Change
    @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig);
	// Turning the device picks stretch in landscape and fit in portrait again, but only once a
	// stream has been prepared.
	if (playerPrepared) { if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { screenMode = 3; applyScreenMode(screenMode); } else { screenMode = 0; applyScreenMode(screenMode); } } }
	
	// Immersive
	@SuppressLint("NewApi")
	private void setImmersiveMode(boolean status) {
		// Needs API 16 or later. Flags accumulate in systemUiFlags, and the second branch clears
		// exactly what the first one sets.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { if (status) { systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN; systemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;  videoView.setSystemUiVisibility(systemUiFlags); } else { systemUiFlags = systemUiFlags & ~View.SYSTEM_UI_FLAG_FULLSCREEN & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; videoView.setSystemUiVisibility(systemUiFlags); } }
	}
	
	/**
	 * Digits build one adapter position: "1" then "2" gives 12, which is previewed if the list has
	 * more than 12 entries; "0" then "5" gives 5. Each digit restarts the 3 second preview timer,
	 * so several digits can be typed. An index past the end, or a string too long for
	 * Integer.parseInt, resets the input and channelIndex to 0.
	 */
	public void appendChannelDigit(String keyName) {
		if (channelAdapter.getCount() > 0) {
			digitInput = digitInput+keyName;
			try {
				channelIndex = Integer.parseInt(digitInput);
				if (channelIndex < channelAdapter.getCount()) {
					showChannelInfo();
				} else { digitInput = ""; channelIndex = 0; Toast.makeText(vPlayerActivity.this, getString(R.string.player_kanalbulunamadi), Toast.LENGTH_SHORT).show(); hideOverlay(null); }
			} catch (Exception e) { digitInput = ""; channelIndex = 0; Toast.makeText(vPlayerActivity.this, getString(R.string.player_kanalbulunamadi), Toast.LENGTH_SHORT).show(); hideOverlay(null); }
		} else { Toast.makeText(vPlayerActivity.this, getString(R.string.player_kanalbulunamadi), Toast.LENGTH_SHORT).show(); }
	}
	
	// KeyEvent
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) { boolean handled = true; if (event != null) { resumeFromLast = false; } switch (keyCode) {
	// Key events default to handled; only Back with a real event and unknown keys reach the
	// system. The method is also called with a null event, in which case resumeFromLast is left
	// unchanged.
	case 1002:
		menuFavori(null);
		break;
	case 1003:
		// Switches the list filter and opens the panels so the filtered list can be seen.
		FavoriButon(null); showPanels();
		break;
	case 1001:
		menuEkranModu(null);
		break;
	case KeyEvent.KEYCODE_DPAD_LEFT:
	case KeyEvent.KEYCODE_VOLUME_DOWN:
		SesAzaltButon(null);
		break;
	case KeyEvent.KEYCODE_DPAD_RIGHT:
	case KeyEvent.KEYCODE_VOLUME_UP:
		SesYukseltButon(null);
		break;
	case KeyEvent.KEYCODE_DPAD_UP:
	case KeyEvent.KEYCODE_CHANNEL_UP:
		SonrakiButon(null);
		break;
	case KeyEvent.KEYCODE_DPAD_DOWN:
	case KeyEvent.KEYCODE_CHANNEL_DOWN:
		OncekiButon(null);
		break;
	case KeyEvent.KEYCODE_MEDIA_PLAY:
		videoView.start();
		break;
	case KeyEvent.KEYCODE_MEDIA_PAUSE:
		videoView.pause();
		break;
	case KeyEvent.KEYCODE_MEDIA_RECORD:
	case KeyEvent.KEYCODE_DVR:
		menuKayitModu(null);
		break;
	case KeyEvent.KEYCODE_MEDIA_STOP:
		controlButton.setImageResource(R.drawable.control_play_48dp);
		videoView.stopPlayback();
		break;
	case KeyEvent.KEYCODE_MEDIA_NEXT:
		SonrakiButon(null);
		break;
	case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		OncekiButon(null);
		break;
	case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
		// Seeks 10000 ms forward only when the target lies before the end of the stream.
		long seekTo = videoView.getCurrentPosition() + 10000;
		if (seekTo < videoView.getDuration()) { videoView.seekTo(seekTo); }
		break;
	case KeyEvent.KEYCODE_MEDIA_REWIND:
		// Seeks 10000 ms back only when the target is after the start.
		seekTo = videoView.getCurrentPosition() - 10000;
		if (seekTo > 0) { videoView.seekTo(seekTo); }
		break;
	case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
	case KeyEvent.KEYCODE_DPAD_CENTER:
		KontrolButon(null);
		break;
	case KeyEvent.KEYCODE_MUTE:
		menuMute(null);
		break;
	case KeyEvent.KEYCODE_POWER:
		menuCikis(null);
		break;
	case KeyEvent.KEYCODE_MENU:
		videoView.bringToFront();
		menuStatus(null);
		break;
	case KeyEvent.KEYCODE_BACK:
		// Back first cancels a preview, then closes open panels; only when neither is shown does a
		// real Back event reach the system and leave the player.
		if (footerLayout.getVisibility() == View.VISIBLE) { hideOverlay(null); Toast.makeText(vPlayerActivity.this, getString(R.string.player_iptaledildi), Toast.LENGTH_SHORT).show(); }
		else if (leftLayout.getVisibility() == View.VISIBLE || rightLayout.getVisibility() == View.VISIBLE) { hidePanels(); }
		else if (event == null) { hidePanels(); }
		else { handled = super.onKeyDown(keyCode, event); }
		break;
	case KeyEvent.KEYCODE_0:
		appendChannelDigit("0");
		break;
	case KeyEvent.KEYCODE_1:
		appendChannelDigit("1");
		break;
	case KeyEvent.KEYCODE_2:
		appendChannelDigit("2");
		break;
	case KeyEvent.KEYCODE_3:
		appendChannelDigit("3");
		break;
	case KeyEvent.KEYCODE_4:
		appendChannelDigit("4");
		break;
	case KeyEvent.KEYCODE_5:
		appendChannelDigit("5");
		break;
	case KeyEvent.KEYCODE_6:
		appendChannelDigit("6");
		break;
	case KeyEvent.KEYCODE_7:
		appendChannelDigit("7");
		break;
	case KeyEvent.KEYCODE_8:
		appendChannelDigit("8");
		break;
	case KeyEvent.KEYCODE_9:
		appendChannelDigit("9");
		break;
	default:
		// Keys not handled here get the Activity's default handling.
		handled = super.onKeyDown(keyCode, event);
		break;
	}
	return handled; }
	
	/**
	 * Receives results from KayitServisi and IndirmeServisi on the handler it was built with.
	 * Result 0 ends recording and clears the stored values. Result 99 stores the playlist path
	 * while recording. Result 100 also stores it, and when the recorded channel is the current one
	 * and the player is neither playing nor paused by the user, it starts playing that playlist.
	 */
	private class KayitReceiver extends ResultReceiver {
		public KayitReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			// Clears the state and the icon; both services are left to the service side.
			if (resultCode == 0) {
				recording = false; recordNo = ""; recordUrl = ""; prefsEditor.putString("KayitNo", recordNo); prefsEditor.putString("KayitMediaUrl", recordUrl); prefsEditor.commit();
				recordButton.setImageResource(R.drawable.ic_fiber_dvr_black_24dp);
			} else if (resultCode == 99) {
				if (recording) { 
				String playlistFile = resultData.getString("PlaylistFile");
				// Only the playlist path changes; recordNo stays the channel for which recording
				// started.
				recordUrl = playlistFile; prefsEditor.putString("KayitNo", recordNo); prefsEditor.putString("KayitMediaUrl", recordUrl); prefsEditor.commit();
			}} else if (resultCode == 100) {
				if (recording) {
				String playlistFile = resultData.getString("PlaylistFile");
				// Playback of the playlist starts only when it would not interrupt anything, so a
				// user who switched channel or paused keeps their state.
				if (recordNo.equals(channelNo) && !videoView.isPlaying() && !pausedByUser) {
					recordUrl = playlistFile; prefsEditor.putString("KayitNo", recordNo); prefsEditor.putString("KayitMediaUrl", recordUrl); prefsEditor.commit();
					videoView.setTag(playlistFile); videoView.setVideoURI(Uri.parse(playlistFile));
				}}}
		}
	}
}
