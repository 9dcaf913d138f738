/*
 * Robolectric tests drive the recordings screen over folders under the app directory's Records
 * folder, each holding an info.txt JSON and, optionally, a media file. record builds such a
 * folder, open starts the screen through its full setup, and choose taps a row and picks from its
 * three-item menu. The tests check ordering by folder modification time and the removal of folders
 * lacking media or info. They also cover starting the built-in player or a video view intent,
 * deletion followed by a rebuilt screen, and when an unfinished playlist gets its end tag.
 */
package com.telmeria.app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.view.View;
import android.widget.*;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telmeria.app.R;
import com.telmeria.app.TestSupport;
import com.telmeria.app.config.FileUtils;
import com.telmeria.app.playertype.vLitePlayerActivity;
import com.telmeria.app.service.KayitServisi;

import java.io.File;
import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/** The records screen, as the main menu's "records" item opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KayitlarActivityTest {
	/**
	 * Context shared by the helpers; record resolves the app directory through it.
	 */
	final Application app = (Application) TestSupport.context();

	/** A recording folder as the services leave it; returns its media file. */
	File record(String name, String media, long modified, boolean withMedia) throws Exception {
		new File(Environment.getExternalStorageDirectory().getAbsolutePath()).mkdirs();
		File dir = new File(FileUtils.getAppDirectory(app) + "/Records/" + name);
		dir.mkdirs();
		File file = new File(dir, media);
		// With withMedia false only info.txt is written, and the screen deletes such a folder when
		// it opens, as the first test asserts.
		if (withMedia) {
			// One segment and no end tag, so the last test can see whether #EXT-X-ENDLIST is
			// appended.
			FileUtils.writeFile(file.getPath(), "#EXTM3U\n#EXTINF:2.0,\nmedia_10000.ts");
		}
		// PlaylistFile is the path the screen hands to the player as MediaUrl, and KanalAdi is the
		// name the row shows.
		FileUtils.writeFile(dir + "/info.txt", new JSONObject().put("KanalNo", "1").put("KanalAdi", name).put("Aciklama", "")
				.put("KanalLogo", "").put("ServerUrl", "u").put("UserAgent", "").put("KayitTarihi", "01.01.2020 10:00:00")
				.put("PlaylistFile", file.getPath()).toString());
		// Set after the files are written, because writing into the folder would change its time
		// again; the screen sorts by this value, newest first.
		dir.setLastModified(modified);
		return file;
	}

	/**
	 * setup runs create, start and resume, so the list rows exist before a test reads them.
	 */
	Activity open(Intent intent) {
		return Robolectric.buildActivity(KayitlarActivity.class, intent).setup().get();
	}

	/** Taps the row and chooses a menu item. */
	void choose(Activity a, int row, int item) {
		ListView list = (ListView) a.findViewById(R.id.kayitList);
		// Only rows already laid out can be tapped, since getChildAt returns laid-out children;
		// the row index serves as both position and id.
		list.performItemClick(list.getChildAt(row), row, row);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Pins the menu order: item 0 plays in the app, item 1 plays elsewhere, item 2 deletes.
		assertEquals("[Oynat, Farklı oynat, Sil]", Arrays.toString(shadowOf(menu).getItems()));
		shadowOf(menu).clickOnItem(item);
	}

	@Test
	public void recordingsAreListedNewestFirstAndTheTappedOnePlays() throws Exception {
		// Four folders: 200 (older), 100 (newer), 300 (newest but without media), and 400, which
		// has only a subfolder and no info.txt.
		record("200", "playlist.m3u8", 1000000000L, true);
		File newer = record("100", "video.mp4", 2000000000L, true);
		File noMedia = record("300", "video.mp4", 3000000000L, false).getParentFile();
		File noInfo = new File(noMedia.getParent(), "400");
		new File(noInfo, "x").mkdirs();
		Activity a = open(new Intent(app, KayitlarActivity.class));
		TestSupport.screenshot(a, "kayitlar-list");

		ListView list = (ListView) a.findViewById(R.id.kayitList);
		// Only 100 and 200 are valid, and 100 comes first because 2000000000 is later than
		// 1000000000.
		assertEquals(2, list.getCount());
		assertEquals("100", ((TextView) list.getChildAt(0).findViewById(R.id.KanalAdi)).getText().toString());
		assertEquals("200", ((TextView) list.getChildAt(1).findViewById(R.id.KanalAdi)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.emptyElement).getVisibility());
		assertFalse(noMedia.exists() || noInfo.exists());

		// Row 0 is "100", so its video.mp4 path must reach vLitePlayerActivity.
		choose(a, 0, 0);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(vLitePlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(newer.getPath(), play.getStringExtra("MediaUrl"));
		Activity player = Robolectric.buildActivity(vLitePlayerActivity.class, play).setup().get();
		VideoView video = (VideoView) player.findViewById(R.id.videoView);
		assertEquals(newer.getPath(), shadowOf(video).getVideoPath());
		// The shadow never prepares the video, so the prepared callback is fired by hand; the
		// player must start playback from it.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	@Test
	public void aRecordWithoutPictureClearsTheRecycledRow() throws Exception {
		// Only the newer folder, which becomes row 0, has a thumb.jpg.
		File pictured = record("100", "video.mp4", 2000000000L, true);
		FileUtils.writeFile(pictured.getParent() + "/thumb.jpg", "x");
		record("200", "video.mp4", 1000000000L, true);
		// MainActivity sets the loader up before this screen can be opened.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
		}
		ListView list = (ListView) open(new Intent(app, KayitlarActivity.class)).findViewById(R.id.kayitList);
		View row = list.getChildAt(0);
		ImageView picture = (ImageView) row.findViewById(R.id.KanalLogo);
		assertNotNull(picture.getDrawable());
		// Row 0's view is passed as the recycled view for position 1; the adapter reuses it, so
		// the thumbnail it still holds must be cleared for a record with no picture.
		assertSame(row, list.getAdapter().getView(1, row, list));
		assertNull(picture.getDrawable());
	}

	@Test
	public void otherAppOrOwnPlayerThenDeleteRebuildsTheEmptyList() throws Exception {
		File media = record("100", "video.mp4", 1000000000L, true);
		Activity a = open(new Intent(app, KayitlarActivity.class));
		choose(a, 0, 1);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/*", view.getType());
		assertEquals("file://" + media.getPath(), view.getData().toString());
		// With activity checks on, an intent no activity resolves fails to start, and the screen
		// then opens its own player, as the next assertion shows.
		shadowOf(app).checkActivities(true);
		choose(a, 0, 1);
		assertEquals(media.getPath(), shadowOf(a).getNextStartedActivity().getStringExtra("MediaUrl"));

		choose(a, 0, 2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(TestSupport.string(R.string.kayitlar_sil_Title), shadowOf(confirm).getTitle().toString());
		// Confirming the delete posts work to the main looper, so idle runs it before the folder
		// is checked.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(media.getParentFile().exists());
		assertTrue(a.isFinishing());
		// The screen finishes and starts itself again; building the intent it started shows the
		// empty-list view.
		Activity rebuilt = open(shadowOf(a).getNextStartedActivity());
		assertEquals(View.VISIBLE, rebuilt.findViewById(R.id.emptyElement).getVisibility());
		shadowOf(rebuilt).clickMenuItem(android.R.id.home);
		assertTrue(rebuilt.isFinishing());
	}

	@Test
	public void unfinishedPlaylistIsClosedOnlyWhenNoRecordingRuns() throws Exception {
		File playlist = record("100", "playlist.m3u8", 1000000000L, true);
		// A running-service entry for KayitServisi makes the screen see a recording in progress
		// and leave the playlist unchanged.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, KayitServisi.class);
		ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		am.setServices(Arrays.asList(running));
		Activity a = open(new Intent(app, KayitlarActivity.class));
		choose(a, 0, 0);
		assertFalse(FileUtils.readFile(playlist.getPath()).contains("ENDLIST"));
		am.setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
		// Two plays with no service running still leave a single end tag, so the tag is added only
		// while it is missing.
		choose(a, 0, 0);
		choose(a, 0, 0);
		assertEquals("#EXTM3U\n#EXTINF:2.0,\nmedia_10000.ts\n#EXT-X-ENDLIST", FileUtils.readFile(playlist.getPath()));
	}
}
