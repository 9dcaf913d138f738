package com.telmeria.app.activity;

import static android.os.Looper.getMainLooper;
import static com.telmeria.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Process;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.telmeria.app.R;
import com.telmeria.app.config.ActivityHelper;
import com.telmeria.app.config.FileUtils;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The channel list, opened as the app's start opens it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	StandInServer server = server();
	/**
	 * Kept as a field so the ads test can pause and resume the activity it launched last.
	 */
	ActivityController<MainActivity> controller;

	/** SplashScreen (EULA accepted before) registers the device; returns its intent for MainActivity. */
	Intent splash() throws Exception {
		context().getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
		SplashScreen s = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Runs past the splash's two-second delay; registration then finishes off the main thread,
		// so the started intent is polled for.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor("MainActivity", () -> shadowOf(s).peekNextStartedActivity() != null);
		return shadowOf(s).getNextStartedActivity();
	}

	MainActivity launch(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity a = controller.get();
		// A non-null syncThread with refreshing off means the sync, or the offline path, has
		// ended.
		waitFor("sync", () -> a.syncThread != null && !a.swipeRefresh.isRefreshing());
		return a;
	}

	static String names(MainActivity a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.channelAdapter.getCount(); i++) {
			// Names are joined with commas in adapter order, so the tests check order as well as
			// content.
			sb.append(i > 0 ? "," : "").append(a.channelAdapter.getChannel(i).getChannelName());
		}
		return sb.toString();
	}

	static void rows(MainActivity a, int n) throws Exception {
		waitFor(n + " rows", () -> a.channelList.getCount() == n);
	}

	/** Inflates the app's own menu and selects the item, as a tap on it does. */
	static void menu(MainActivity a, int id) {
		// The popup only supplies an empty Menu for the activity to inflate into; it is never
		// shown.
		Menu m = new PopupMenu(a, a.searchBox).getMenu();
		a.onCreateOptionsMenu(m);
		a.onOptionsItemSelected(m.findItem(id));
	}

	static void back(MainActivity a) {
		// Only ACTION_DOWN is sent, and each call counts as one back press in the tests below.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static String title(MainActivity a) {
		return a.getTitle().toString();
	}

	@Test
	public void firstSyncShowsAndStoresTheLists() throws Exception {
		MainActivity a = launch(splash());
		assertTrue(ShadowToast.showedToast(string(R.string.main_guncellemebasarili)));
		assertEquals(18, a.channelList.getCount());
		assertEquals("Canlı Yayın", names(a).split(",")[0]);
		ImageView logo = (ImageView) a.channelList.getChildAt(0).findViewById(R.id.KanalLogo);
		// The logo loads asynchronously; the test waits until a bitmap 16 pixels wide has been
		// set.
		waitFor("logo", () -> logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 16);
		screenshot(a, "main-list");
		// The lists are kept as strings in preferences, together with their version and the time
		// of the last update.
		assertTrue(prefs().getString("Kanallar", "").contains("Web Oynatıcı"));
		assertTrue(prefs().getString("Kategoriler", "").contains("Sayfalar"));
		assertEquals("1.0", prefs().getString("ListVersion", ""));
		assertTrue(prefs().getLong("LastUpdate", 0) > 0);
	}

	@Test
	public void pullToRefreshSyncsAgainAndBadRepliesKeepTheStoredLists() throws Exception {
		Intent start = splash();
		MainActivity a = launch(start);
		long stored = prefs().getLong("LastUpdate", 0);
		a.searchBox.setText("Web");
		rows(a, 2);
		// Two toasts in all: the first sync's success message and this refresh's.
		a.onRefresh(); // what the SwipeRefreshLayout calls when pulled
		waitFor("refresh", () -> ShadowToast.shownToastCount() == 2); // success, once more
		// A refresh sends the stored LastUpdate as updatetime.
		assertEquals(String.valueOf(stored), server.lastParams.get("/kanallar.php").get("updatetime"));
		// A refresh also clears the search text, so all 18 rows come back.
		assertEquals("", a.searchBox.getText().toString());
		rows(a, 18);

		// An unknown device gets "error", a page without lists is malformed: the stored lists stay.
		String lists = prefs().getString("Kanallar", "");
		// An unknown Hash makes the server answer "error"; no toast is shown and the stored lists
		// still give 18 rows.
		prefs().edit().putString("Hash", "unknown").commit();
		ShadowToast.reset();
		assertEquals(18, launch(start).channelList.getCount());
		assertEquals(0, ShadowToast.shownToastCount());
		// Pointing the list URL at item.json gives a reply without lists, which shows the failure
		// toast and leaves Kanallar unchanged.
		prefs().edit().putString("MediaServerUrl", server.base() + "item.json").commit();
		assertEquals(18, launch(start).channelList.getCount());
		assertTrue(ShadowToast.showedToast(string(R.string.main_guncellemebasarisiz)));
		assertEquals(lists, prefs().getString("Kanallar", ""));

		// Offline the stored lists show without a request; a stored list that does not parse closes the screen.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		server.lastParams.remove("/kanallar.php");
		assertEquals(18, launch(start).channelList.getCount());
		assertFalse(server.lastParams.containsKey("/kanallar.php"));
		// A stored list that cannot be parsed makes the screen finish with the unexpected-error
		// toast.
		prefs().edit().putString("Kanallar", "{").commit();
		assertTrue(launch(start).isFinishing());
		assertTrue(ShadowToast.showedToast(string(R.string.main_beklenmedikhataolustu)));
	}

	@Test
	public void searchFiltersByNameIgnoringCaseAndDeletingResets() throws Exception {
		MainActivity a = launch(splash());
		// The filter ignores case: "y" matches 8 names, and "yA" matches 5.
		a.searchBox.setText("y");
		rows(a, 8);
		a.searchBox.append("A");
		rows(a, 5);
		a.searchBox.append("yını");
		waitFor("narrowed", () -> names(a).equals("Arşiv Yayını,Dosya Yayını"));
		// Deleting the last "ı" leaves "yAyın", which matches four names again, so a shorter text
		// filters from the full list rather than from the narrowed one.
		a.searchBox.getText().delete(5, 6);
		waitFor("reset", () -> names(a).equals("Canlı Yayın,Arşiv Yayını,Dosya Yayını,Boş Yayın"));
		a.searchBox.setText("");
		rows(a, 18);
	}

	@Test
	public void categoriesListOnlyUsedOnesAndATapFiltersTheChannels() throws Exception {
		MainActivity a = launch(splash());
		menu(a, R.id.action_category);
		// Opening categories shows the category list and sets its title, with three entries for
		// this data.
		assertEquals(View.VISIBLE, a.categoryList.getVisibility());
		assertEquals(string(R.string.action_category), title(a));
		assertEquals(3, a.categoryList.getCount());
		screenshot(a, "main-categories");
		// Choosing a category hides the list and shows its 5 channels; "Sayfalar" gives the other
		// 13 and "Tümü" all 18.
		shadowOf(a.categoryList).clickFirstItemContainingText("Canlı");
		waitFor("category 1", () -> names(a).equals("Canlı Yayın,Arşiv Yayını,Dosya Yayını,Boş Yayın,Web Oynatıcı"));
		assertEquals(View.INVISIBLE, a.categoryList.getVisibility());
		menu(a, R.id.action_category);
		shadowOf(a.categoryList).clickFirstItemContainingText("Sayfalar");
		rows(a, 13);
		menu(a, R.id.action_category);
		shadowOf(a.categoryList).clickFirstItemContainingText("Tümü");
		rows(a, 18);
	}

	AlertDialog longPress(MainActivity a, String name) {
		View row = shadowOf(a.channelList).findItemContainingText(name);
		int i = a.channelList.getPositionForView(row);
		// The long-click listener is called directly with the row's position as both position and
		// id.
		a.channelList.getOnItemLongClickListener().onItemLongClick(a.channelList, row, i, i);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void longPressTogglesAFavouriteAndTheMenuShowsTheFavourites() throws Exception {
		Intent start = splash();
		MainActivity a = launch(start);
		AlertDialog d = longPress(a, "Arşiv Yayını");
		// For a channel that is not yet a favourite, the first item adds it.
		assertEquals(string(R.string.main_favoriekle), shadowOf(d).getItems()[0]);
		shadowOf(d).clickOnItem(0);
		assertTrue(ShadowToast.showedToast(string(R.string.main_favorieklendi)));
		// urlToKey of the list URL names both the favourites file under Favorites and the
		// preference entry, and both hold a JSON array of channel numbers, "2" here.
		String key = new ActivityHelper().urlToKey(prefs().getString("MediaServerUrl", ""));
		File file = new File(FileUtils.getAppDirectory(a) + "/Favorites/" + key);
		assertEquals("[\"2\"]", FileUtils.readFile(file.getPath()));
		assertEquals("[\"2\"]", prefs().getString(key, ""));

		// A fresh launch reads the stored favourites back.
		MainActivity b = launch(start);
		menu(b, R.id.action_favorites);
		assertEquals(string(R.string.action_favorites), title(b));
		waitFor("favourites", () -> names(b).equals("Arşiv Yayını"));
		screenshot(b, "main-favourites");
		d = longPress(b, "Arşiv Yayını");
		assertEquals(string(R.string.main_favorikaldir), shadowOf(d).getItems()[0]);
		shadowOf(d).clickOnItem(0);
		assertTrue(ShadowToast.showedToast(string(R.string.main_favorikaldirildi)));
		// Removing the only favourite while favourites are shown empties the list; choosing the
		// favourites item again returns to the full list and the app title.
		rows(b, 0);
		assertEquals("[]", prefs().getString(key, ""));
		menu(b, R.id.action_favorites);
		assertEquals(string(R.string.app_name), title(b));
		rows(b, 18);

		// A favourites file that does not parse is deleted and the app starts again at SplashScreen.
		FileUtils.writeFile(file.getPath(), "[\"2\"");
		MainActivity c = launch(start);
		assertFalse(file.exists());
		assertTrue(c.isFinishing());
		assertEquals(SplashScreen.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuItemsOpenTheirScreensAndTheSleepTimer() throws Exception {
		MainActivity a = launch(splash());
		// Parallel arrays: each menu item at index i must start the screen at the same index.
		int[] items = {R.id.action_records, R.id.action_settings, R.id.action_contact, R.id.action_about};
		Class<?>[] screens = {KayitlarActivity.class, AyarlarActivity.class, iletisimActivity.class, HakkimizdaActivity.class};
		for (int i = 0; i < items.length; i++) {
			menu(a, items[i]);
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		menu(a, R.id.action_sleepmode);
		assertEquals(string(R.string.uykumodu_baslik), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void backLeavesEachModeThenASecondPressWithinTwoSecondsEnds() throws Exception {
		MainActivity a = launch(splash());
		menu(a, R.id.action_category);
		// Back first closes the category list, then clears the search text, then leaves the chosen
		// category; only at the full list does it show the exit toast.
		back(a);
		assertEquals(View.INVISIBLE, a.categoryList.getVisibility());
		a.searchBox.setText("Web");
		rows(a, 2);
		back(a);
		assertEquals("", a.searchBox.getText().toString());
		rows(a, 18);
		menu(a, R.id.action_category);
		shadowOf(a.categoryList).clickFirstItemContainingText("Sayfalar");
		rows(a, 13);
		back(a);
		rows(a, 18);
		back(a);
		assertTrue(ShadowToast.showedToast(string(R.string.main_cikis_mesaj)));
		// 2001 ms is past the two-second window, so the next press only shows the toast again, and
		// the press after it ends the process.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2001));
		back(a);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		back(a);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void adsFollowTheServerFlags() throws Exception {
		// adsOn makes the server's reply switch ads on, which shows the banner.
		server.adsOn = true;
		Intent start = splash();
		StringBuilder loads = new StringBuilder();
		for (boolean alternate : new boolean[] {true, false}) {
			prefs().edit().putBoolean("AdsInterstitial", alternate).commit();
			MainActivity a = launch(start);
			assertEquals(View.VISIBLE, a.adView.getVisibility());
			// Replaces the interstitial so each load request is recorded in loads, as A when
			// alternating and as B otherwise.
			a.interstitialAd = new InterstitialAd(a) {
				@Override
				public void loadAd(AdRequest request) {
					loads.append(alternate ? "A" : "B");
				}
			};
			// Each resume number is appended before its pause and resume, so a letter after a
			// number marks a load on that resume: without alternating, B follows 2, 4, 6 and 8;
			// with it, A follows only 4 and 8.
			for (int resume = 2; resume <= 8; resume++) {
				loads.append(resume);
				controller.pause().resume();
			}
		}
		screenshot(controller.get(), "main-ads");
		// AdsCount 2: every second resume asks for an interstitial, or every other such time when alternating.
		assertEquals("234A5678A" + "2B34B56B78B", loads.toString());
	}
}
