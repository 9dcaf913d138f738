/*
 * Shows channels from a media server with category, name and favorites filters, and opens a tapped
 * channel in a player. onCreate restores cached channel and category JSON and ad settings from the
 * "DB" preferences, wires the lists to adapters, then starts a refresh. syncFromServer posts
 * device details to mediaServerUrl on a background thread, stores any new lists on the UI thread,
 * and then calls parseLists, which refills the same list objects the adapters hold. Favorites are
 * kept per server URL in a file and in preferences; onResume loads them and the long-click dialog
 * saves them. The flags favoritesMode and categoryFilterActive are shared by the listeners, menu,
 * back key and refresh, and each mode change resets the adapter before applying one filter.
 */
package com.telmeria.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.telmeria.app.R;
import com.telmeria.app.adapter.CategoryAdapter;
import com.telmeria.app.adapter.Category;
import com.telmeria.app.adapter.Channel;
import com.telmeria.app.adapter.ChannelAdapter;
import com.telmeria.app.config.ActivityHelper;
import com.telmeria.app.config.FileUtils;
import com.telmeria.app.config.HttpHelper;
import com.telmeria.app.config.LinkPlayer;
import com.telmeria.app.config.SleepTimerDialog;
import com.telmeria.app.playertype.PlayerService;
import com.telmeria.app.playertype.StandOutPlayer;
import com.telmeria.app.playertype.vPlayerService;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wei.mark.standout.StandOutWindow;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Holds the cached lists, device identity, ad settings and each server's favorites, stored
	 * under the key urlToKey(mediaServerUrl).
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	ListView channelList, categoryList;
	/**
	 * Both adapters wrap the categories and channels lists below; parseLists clears and refills
	 * those same objects, so notifyDataSetChanged is enough to show new data.
	 */
	CategoryAdapter categoryAdapter;
	ChannelAdapter channelAdapter;
	EditText searchBox;
	AdView adView;
	InterstitialAd interstitialAd;
	SwipeRefreshLayout swipeRefresh;
	Thread syncThread;

	String adsHash, adBannerUnitId, interstitialUnitId;
	/**
	 * adsCount is the number of resumes between interstitial triggers, and adsCountdown counts
	 * those resumes down; zero turns the interstitial logic off.
	 */
	int adsCount, adsCountdown;
	/**
	 * interstitialShown flips between triggers when adsInterstitial is set, so that only every
	 * other trigger loads an ad.
	 */
	boolean adsInterstitial, interstitialShown = false;
	boolean bannerAdsEnabled = false, interstitialAdsEnabled = false;
	boolean favoritesMode = false, categoryFilterActive = false;
	/**
	 * Cleared for 3000 ms after a channel tap closes the floating player, so that a quick second
	 * tap cannot open a channel at once.
	 */
	boolean playerEnabled = true;

	HttpHelper apiClient = new HttpHelper();
	ActivityHelper appUtils = new ActivityHelper();
	LinkPlayer linkPlayer = new LinkPlayer();

	/**
	 * Set by the first back press; a second press within 2000 ms ends the process.
	 */
	boolean exitPending = false;

	String channelsJson, categoriesJson, favoritesJson;
	/**
	 * nowSeconds is Unix time in seconds, taken when a sync starts and saved as LastUpdate if that
	 * sync succeeds.
	 */
	long nowSeconds, deviceNo = 0;
	String mediaServerUrl, deviceHash;

	/**
	 * Holds channel id strings, the same text shown in each row's KanalNo view.
	 */
	List favorites = new ArrayList<>();
	List categories = new ArrayList<>();
	List channels = new ArrayList<>();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		prefs = getSharedPreferences("DB", MODE_PRIVATE);
		prefsEditor = prefs.edit();

		// The default is true, so the window is full screen unless the preference has been saved
		// as false.
		if (prefs.getBoolean("TamEkran", true)) {
			appUtils.setFullScreen(true, getWindow());
		}
		// The disk cache is 52428800 bytes (50 MiB) with MD5 file names; LIFO ordering loads the
		// most recently requested images first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.MIN_PRIORITY).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(52428800).tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);

		// Empty-array defaults let parseLists run with no stored data, for example on a first
		// launch with no connection.
		categoriesJson = prefs.getString("Kategoriler", "[]");
		channelsJson = prefs.getString("Kanallar", "[]");
		nowSeconds = System.currentTimeMillis() / 1000;
		deviceNo = prefs.getLong("AygitNo", 0);
		deviceHash = prefs.getString("Hash", "");
		mediaServerUrl = prefs.getString("MediaServerUrl", "");

		adsCount = prefs.getInt("AdsCount", 0);
		adsHash = prefs.getString("AdsHash", getString(R.string.mobile_core));
		// Example with adsCount 3: the countdown starts at 2, the first two resumes bring it to 0,
		// and the third resume triggers, resets it to 3 and decrements it to 2, so every third
		// resume triggers.
		if (adsCount > 0) {
			adsCountdown = adsCount - 1;
		} else {
			adsCountdown = 0;
		}
		adsInterstitial = prefs.getBoolean("AdsInterstitial", false);
		adBannerUnitId = prefs.getString("AdMobBannerAdUnitId", getString(R.string.admob_bannerunitid));
		bannerAdsEnabled = prefs.getBoolean("AdMobBannerAds", false);
		interstitialUnitId = prefs.getString("AdMobInterstitialAdUnitId", getString(R.string.admob_interstitialunitid));
		interstitialAdsEnabled = prefs.getBoolean("AdMobInterstitialAds", false);

		adView = (AdView) findViewById(R.id.adView);
		// The banner is loaded and shown only when enabled; otherwise it keeps the visibility set
		// in the layout.
		if (bannerAdsEnabled) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adView.setVisibility(View.VISIBLE);
		}
		if (interstitialAdsEnabled) {
			// The interstitial is built only when enabled. onResume calls loadAd only under the
			// same flag, so it never uses a null ad.
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(interstitialUnitId);
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// Each successful loadAd from onResume leads straight to the ad being shown.
					interstitialAd.show();
				}

				@Override
				public void onAdClosed() {
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
				}
			});
		}

		searchBox = (EditText) findViewById(R.id.AramaKutusu);
		categoryAdapter = new CategoryAdapter(this, categories);
		channelAdapter = new ChannelAdapter(this, channels);
		categoryList = (ListView) findViewById(R.id.KategoriListesi);
		categoryList.setAdapter(categoryAdapter);
		channelList = (ListView) findViewById(R.id.KanalListesi);
		channelList.setAdapter(channelAdapter);

		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setTitle(getString(R.string.app_name));
				// A deletion (count < before) or an edit at position 0 drops favorites and
				// category modes and resets the adapter before the name filter runs. Typing
				// further characters needs no reset, as the name filter searches the full list.
				if (count < before || start == 0) {
					favoritesMode = false;
					categoryFilterActive = false;
					channelAdapter.reset();
				}
				// The name filter runs on every change, and the list then scrolls back to the top.
				channelAdapter.getNameFilter().filter(s.toString());
				channelList.setSelectionAfterHeaderView();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clearing the search fires the text watcher, which resets the adapter and runs an
				// empty name filter before the category filter below is applied.
				if (!searchBox.getText().toString().equals("")) {
					searchBox.setText("");
				}
				favoritesMode = false;
				categoryFilterActive = false;
				channelAdapter.reset();
				// The category id is read from the clicked row's KategoriNo text. Id "0" shows
				// every channel, and parseLists always keeps that category.
				String kategoriNo = ((TextView) view.findViewById(R.id.KategoriNo)).getText().toString();
				if (!kategoriNo.equals("0")) {
					categoryFilterActive = true;
					channelAdapter.getCategoryFilter().filter(kategoriNo);
				} else {
					channelAdapter.getNameFilter().filter("");
				}
				channelList.setSelectionAfterHeaderView();
				showChannelView();
			}
		});
		channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final String channelId = ((TextView) view.findViewById(R.id.KanalNo)).getText().toString();
				final String channelName = ((TextView) view.findViewById(R.id.KanalAdi)).getText().toString();
				final String kategoriNo = ((TextView) view.findViewById(R.id.KategoriNo)).getText().toString();

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(channelName);
				// The dialog has one item, whose label depends on whether the channel id is
				// already a favorite.
				builder.setItems(new CharSequence[] {
					favorites.contains(channelId) ? getString(R.string.main_favorikaldir) : getString(R.string.main_favoriekle)
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removal compares each entry by string equality with the row's channel
						// id.
						if (favorites.contains(channelId)) {
							for (int i = 0; i < favorites.size(); i++) {
								if (channelId.equals(favorites.get(i))) {
									favorites.remove(i);
								}
							}
							Toast.makeText(MainActivity.this, getString(R.string.main_favorikaldirildi), Toast.LENGTH_LONG).show();
						} else {
							favorites.add(channelId);
							Toast.makeText(MainActivity.this, getString(R.string.main_favorieklendi), Toast.LENGTH_LONG).show();
						}
						channelAdapter.setSelectedIds(favorites);
						// Favorites are saved twice, to a file named urlToKey(mediaServerUrl)
						// under the Favorites directory and to the preference with that key; the
						// file is skipped when FileUtils returns "error".
						JSONArray favoritesArray = new JSONArray(favorites);
						String rootPath = FileUtils.getAppDirectory(MainActivity.this);
						if (!rootPath.equals("error")) {
							String favPath = FileUtils.getOrCreateDirectory(rootPath, "Favorites");
							if (!favPath.equals("error")) {
								FileUtils.writeFile(favPath + "/" + appUtils.urlToKey(mediaServerUrl), favoritesArray.toString());
							}
						}
						prefsEditor.putString(appUtils.urlToKey(mediaServerUrl), favoritesArray.toString());
						prefsEditor.commit();
						// Reapplies the current view so the list reflects the change, in this
						// order of priority: favorites, a non-zero category, the search text, then
						// all channels.
						channelAdapter.reset();
						if (favoritesMode) {
							channelAdapter.getIdFilter().filter("1");
						} else if (categoryFilterActive && !kategoriNo.equals("0")) {
							channelAdapter.getCategoryFilter().filter(kategoriNo);
						} else if (!searchBox.getText().toString().equals("")) {
							channelAdapter.getNameFilter().filter(searchBox.getText().toString());
						} else {
							channelAdapter.getNameFilter().filter("");
						}
					}
				});
				builder.create().show();

				// Returning true consumes the long press, so the normal click listener does not
				// also fire.
				return true;
			}
		});
		channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// When the floating player service is running, a tap only closes it, stops its
				// service and blocks taps for 3000 ms; no channel is opened.
				if (appUtils.isServiceRunning(MainActivity.this, StandOutPlayer.class)) {
					playerEnabled = false;
					StandOutWindow.closeAll(MainActivity.this, StandOutPlayer.class);
					stopService(new Intent(MainActivity.this, StandOutPlayer.class));
					Toast.makeText(MainActivity.this, getString(R.string.standoutplayer_shutdown), Toast.LENGTH_LONG).show();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							playerEnabled = true;
						}
					}, 3000);
				} else if (playerEnabled) {
					// Both player services are stopped before a new channel starts, so only one
					// plays at a time.
					stopService(new Intent(MainActivity.this, PlayerService.class));
					stopService(new Intent(MainActivity.this, vPlayerService.class));

					// Every playback setting comes from the tapped row's views and is passed
					// unchanged to linkPlayer.play, along with channelList.
					String channelId = ((TextView) view.findViewById(R.id.KanalNo)).getText().toString();
					String channelName = ((TextView) view.findViewById(R.id.KanalAdi)).getText().toString();
					String serverUrl = ((TextView) view.findViewById(R.id.ServerUrl)).getText().toString();
					String playerType = ((TextView) view.findViewById(R.id.PlayerType)).getText().toString();
					String playerControl = ((TextView) view.findViewById(R.id.PlayerControl)).getText().toString();
					String openType = ((TextView) view.findViewById(R.id.OpenType)).getText().toString();
					String patternText = ((TextView) view.findViewById(R.id.PatternText)).getText().toString();
					String staticText = ((TextView) view.findViewById(R.id.StaticText)).getText().toString();
					String linkIndex = ((TextView) view.findViewById(R.id.LinkIndex)).getText().toString();
					String headers = ((TextView) view.findViewById(R.id.Headers)).getText().toString();
					String userAgent = ((TextView) view.findViewById(R.id.UserAgent)).getText().toString();

					Toast.makeText(MainActivity.this, channelName + " " + getString(R.string.main_aciliyor), Toast.LENGTH_SHORT).show();
					Toast.makeText(MainActivity.this, getString(R.string.main_bekleyiniz), Toast.LENGTH_LONG).show();

					if (appUtils.isConnected(MainActivity.this)) {
						linkPlayer.play(MainActivity.this, channelList, null, channelId, channelName, serverUrl, playerType, playerControl, openType, patternText, staticText, linkIndex, headers, userAgent);
					} else {
						Toast.makeText(MainActivity.this, getString(R.string.main_internetbaglantihatasi), Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		swipeRefresh.setOnRefreshListener(this);
		// Posting defers the first refresh until the layout is attached; the spinner is turned off
		// in parseLists' finally block.
		swipeRefresh.post(new Runnable() {
			@Override
			public void run() {
				swipeRefresh.setRefreshing(true);
				syncFromServer();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_category:
				// The category item toggles between the category list and the channel list.
				if (categoryList.getVisibility() == View.VISIBLE) {
					showChannelView();
				} else {
					showCategoryView();
				}
				break;
			case R.id.action_favorites:
				showChannelView();
				if (!searchBox.getText().toString().equals("")) {
					searchBox.setText("");
				}
				// Turning favorites on or off clears any search and category filter first, so
				// favorites never combine with another filter.
				if (favoritesMode) {//kapatti
					setTitle(getString(R.string.app_name));
					favoritesMode = false;
					categoryFilterActive = false;
					channelAdapter.reset();
					channelAdapter.getNameFilter().filter("");
				} else {//acti
					setTitle(getString(R.string.action_favorites));
					favoritesMode = true;
					categoryFilterActive = false;
					channelAdapter.reset();
					channelAdapter.getIdFilter().filter("1");
				}
				channelList.setSelectionAfterHeaderView();
				break;
			case R.id.action_records:
				startActivity(new Intent(this, KayitlarActivity.class));
				break;
			case R.id.action_settings:
				startActivity(new Intent(this, AyarlarActivity.class));
				break;
			case R.id.action_contact:
				startActivity(new Intent(this, iletisimActivity.class));
				break;
			case R.id.action_about:
				startActivity(new Intent(this, HakkimizdaActivity.class));
				break;
			case R.id.action_sleepmode:
				SleepTimerDialog.show(this);
				break;
		}
		// Every item, handled or not, returns the superclass result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Favorites are looked up by the current server URL, so each server keeps its own set.
		String rootPath = FileUtils.getAppDirectory(this);
		if (!rootPath.equals("error")) {
			String favPath = FileUtils.getOrCreateDirectory(rootPath, "Favorites");
			if (!favPath.equals("error")) {
				favoritesJson = FileUtils.readFile(favPath + "/" + appUtils.urlToKey(mediaServerUrl));
			}
		}
		// If the file read fails or returns "error", the preferences copy is used, or "[]" if that
		// is absent, and it is written back to recreate the file.
		if (favoritesJson == null || favoritesJson.equals("error")) {
			favoritesJson = prefs.getString(appUtils.urlToKey(mediaServerUrl), "[]");
			if (!rootPath.equals("error")) {
				String favPath = FileUtils.getOrCreateDirectory(rootPath, "Favorites");
				if (!favPath.equals("error")) {
					FileUtils.writeFile(favPath + "/" + appUtils.urlToKey(mediaServerUrl), favoritesJson);
				}
			}
		}
		try {
			// The list is cleared first, so if parsing fails it stays empty. If the bad data came
			// from a file, that file is deleted and the app restarts at SplashScreen.
			favorites.clear();
			JSONArray favoritesArray = new JSONArray(favoritesJson);
			for (int i = 0; i < favoritesArray.length(); i++) {
				favorites.add(favoritesArray.get(i).toString());
			}
		} catch (JSONException e) {
			File favoritesFile = new File(rootPath + "/Favorites/" + appUtils.urlToKey(mediaServerUrl));
			if (favoritesFile.exists()) {
				favoritesFile.delete();
				startActivity(new Intent(this, SplashScreen.class));
				finish();
			}
		}
		// The adapter is given the fresh favorites, and favorites mode is filtered again so the
		// shown list matches them.
		channelAdapter.setSelectedIds(favorites);
		if (favoritesMode) {
			channelAdapter.reset();
			channelAdapter.getIdFilter().filter("1");
		}
		// every adsCount resumes, an interstitial is requested (alternating when AdsInterstitial is set)
		if (adsCount > 0) {
			if (adsCountdown <= 0) {
				// Trace with adsInterstitial set, ads enabled and interstitialShown starting
				// false: the first trigger only sets interstitialShown, the second loads an ad and
				// clears it, and so on. With adsInterstitial unset, every trigger loads an ad.
				if (interstitialAdsEnabled && (interstitialShown || !adsInterstitial)) {
					AdRequest adRequest = new AdRequest.Builder().build();
					interstitialAd.loadAd(adRequest);
					interstitialShown = false;
				} else if (adsInterstitial && (!interstitialShown || !interstitialAdsEnabled)) {
					interstitialShown = true;
				}
				adsCountdown = adsCount;
			}
			adsCountdown--;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back undoes one layer per press: the category list, then the search text, then a
		// favorites or category filter, and only then the exit prompt.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (categoryList.getVisibility() == View.VISIBLE) {
				showChannelView();
				return true;
			}
			if (!searchBox.getText().toString().equals("")) {
				searchBox.setText("");
				return true;
			}
			if (favoritesMode || categoryFilterActive) {
				setTitle(getString(R.string.app_name));
				favoritesMode = false;
				categoryFilterActive = false;
				channelAdapter.reset();
				channelAdapter.getNameFilter().filter("");
				channelList.setSelectionAfterHeaderView();
				return true;
			}
			if (!exitPending) {
				exitPending = true;
				Toast.makeText(this, R.string.main_cikis_mesaj, Toast.LENGTH_SHORT).show();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						exitPending = false;
					}
				}, 2000);
				return true;
			} else {
				// The second press within the window kills the process rather than finishing the
				// activity.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
		// Keys other than back, and any back press that falls through, go to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRefresh() {
		// A pull to refresh drops every filter and shows all channels before syncing; clearing the
		// search also fires the text watcher.
		setTitle(getString(R.string.app_name));
		if (!searchBox.getText().toString().equals("")) {
			searchBox.setText("");
		}
		favoritesMode = false;
		categoryFilterActive = false;
		channelAdapter.reset();
		channelAdapter.getNameFilter().filter("");
		syncFromServer();
	}

	private void parseLists() {
		// Collects the distinct category ids used by the channels, so categories with no channels
		// are left out.
		List usedCategoryIds = new ArrayList<>();
		try {
			JSONArray channelsArray = new JSONArray(channelsJson);
			channels.clear();
			for (int i = 0; i < channelsArray.length(); i++) {
				JSONObject channelObj = channelsArray.getJSONObject(i);
				if (!usedCategoryIds.contains(channelObj.getString("C"))) {
					usedCategoryIds.add(channelObj.getString("C"));
				}
				// The JSON keys are passed by position, so their order must match the Channel
				// constructor's parameters.
				channels.add(new Channel(
					channelObj.getString("A"), channelObj.getString("B"), channelObj.getString("C"),
					channelObj.getString("D"), channelObj.getString("E"), channelObj.getString("F"),
					channelObj.getString("G"), channelObj.getString("H"), channelObj.getString("I"),
					channelObj.getString("J"), channelObj.getString("K"), channelObj.getString("L"),
					channelObj.getString("M"), channelObj.getString("R"), channelObj.getString("N"),
					channelObj.getString("O")));
			}
			channelAdapter.notifyDataSetChanged();
			JSONArray categoriesArray = new JSONArray(categoriesJson);
			categories.clear();
			for (int i = 0; i < categoriesArray.length(); i++) {
				JSONObject categoryObj = categoriesArray.getJSONObject(i);
				// Example: channels in categories "2" and "5" with categories "0", "2", "3" and
				// "5" keeps "0", "2" and "5", since "0" is always kept.
				if (usedCategoryIds.contains(categoryObj.getString("A")) || categoryObj.getString("A").equals("0")) {
					categories.add(new Category(
						categoryObj.getString("A"), categoryObj.getString("B"), categoryObj.getString("C"),
						categoryObj.getString("D"), categoryObj.getString("E")));
				}
			}
			categoryAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			// Malformed cached JSON closes the activity after the toast.
			Toast.makeText(this, getString(R.string.main_beklenmedikhataolustu), Toast.LENGTH_LONG).show();
			finish();
		} finally {
			// The spinner stops on success and on failure alike.
			swipeRefresh.setRefreshing(false);
		}
	}

	private void syncFromServer() {
		// The request runs off the UI thread; the result is handled in channelList.post, so
		// preferences, fields and adapters change only on the UI thread.
		syncThread = new Thread(new Runnable() {
			@Override
			public void run() {
				nowSeconds = System.currentTimeMillis() / 1000;
				HashMap<String, String> postData = new HashMap<>();
				postData.put("aygitno", String.valueOf(deviceNo));
				postData.put("hash", deviceHash);
				postData.put("kisisellestir", String.valueOf(prefs.getBoolean("Kisisellestir", false)));
				postData.put("unixtime", String.valueOf(nowSeconds));
				// LastUpdate and ListVersion tell the server when this device last updated and
				// with which list version, and a successful response updates both.
				postData.put("updatetime", String.valueOf(prefs.getLong("LastUpdate", 0)));
				postData.put("listversion", prefs.getString("ListVersion", ""));
				final String responseBody = apiClient.request(mediaServerUrl, postData, null, null);
				channelList.post(new Runnable() {
					@Override
					public void run() {
						// An empty response or one equal to "error" or "pass" skips the update,
						// and the cached lists are parsed unchanged.
						if (!responseBody.equals("") && !responseBody.equals("error") && !responseBody.equals("pass")) {
							try {
								JSONObject jsonObj = new JSONObject(responseBody);
								categoriesJson = jsonObj.getString("X");
								channelsJson = jsonObj.getString("Y");
								prefsEditor.putString("Kategoriler", categoriesJson);
								prefsEditor.putString("Kanallar", channelsJson);
								prefsEditor.putLong("LastUpdate", nowSeconds);
								// ListVersion is set to this build's app_version string, not to a
								// value taken from the response.
								prefsEditor.putString("ListVersion", getString(R.string.app_version));
								prefsEditor.commit();
								Toast.makeText(MainActivity.this, getString(R.string.main_guncellemebasarili), Toast.LENGTH_LONG).show();
							} catch (Exception e) {
								// On a bad response nothing is committed; parseLists still runs
								// below, using the lists held in memory.
								Toast.makeText(MainActivity.this, getString(R.string.main_guncellemebasarisiz), Toast.LENGTH_LONG).show();
							}
						}
						parseLists();
					}
				});
			}
		});
		// The thread is created just above, so it is never yet alive here. With no connection, the
		// cached lists are parsed at once on the UI thread.
		if (!syncThread.isAlive() && appUtils.isConnected(this)) {
			syncThread.start();
		} else {
			parseLists();
		}
	}

	/**
	 * Hides the search box, channel list and banner behind the category list; the banner is
	 * touched only when banner ads are enabled.
	 */
	private void showCategoryView() {
		setTitle(getString(R.string.action_category));
		searchBox.setVisibility(View.INVISIBLE);
		swipeRefresh.setVisibility(View.INVISIBLE);
		categoryList.setVisibility(View.VISIBLE);
		if (bannerAdsEnabled) {
			adView.setVisibility(View.INVISIBLE);
		}
	}

	private void showChannelView() {
		// The title shows whether favorites mode is still on when the user returns to the
		// channels.
		if (favoritesMode) {
			setTitle(getString(R.string.action_favorites));
		} else {
			setTitle(getString(R.string.app_name));
		}
		searchBox.setVisibility(View.VISIBLE);
		swipeRefresh.setVisibility(View.VISIBLE);
		categoryList.setVisibility(View.INVISIBLE);
		if (bannerAdsEnabled) {
			adView.setVisibility(View.VISIBLE);
		}
	}

}
