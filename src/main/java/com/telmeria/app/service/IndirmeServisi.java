/*
 * Downloads one file over HTTP into a new timestamped folder under the app's Records directory,
 * running as a foreground service with an ongoing notification. onStartCommand reads the channel
 * and address extras, posts the notification and starts a worker thread. That thread writes an
 * info.txt of JSON metadata, then streams the body to disk and stores the bytes read and the total
 * length in progress. A Timer thread reads progress once a second to refresh the notification and
 * report to the shared resultReceiver. When the worker stops the service, or another component
 * does, onDestroy either deletes the folder or keeps the file and writes a thumbnail, then sends
 * result code 0.
 */
package com.telmeria.app.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.telmeria.app.R;
import com.telmeria.app.config.ActivityHelper;
import com.telmeria.app.config.FileUtils;
import com.telmeria.app.config.HttpHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class IndirmeServisi extends Service {
	/**
	 * Set only once the read loop reaches end of stream; onDestroy's keep-or-delete choice depends
	 * on it.
	 */
	boolean downloadFinished = false;
	boolean thumbCreated = false;
	/** Set by onDestroy; the download thread then stops reading and leaves the service alone. */
	volatile boolean destroyed = false;
	String channelNo, channelName, serverUrl, userAgent, playerControl;
	File downloadFile;
	/**
	 * Static, so every instance shares one receiver; each start replaces it with the intent's
	 * extra, which may be null.
	 */
	static ResultReceiver resultReceiver;
	Notification notification;
	NotificationCompat.Builder notificationBuilder;
	Timer timer = new Timer();
	/**
	 * Stays empty until the timestamp folder is made; onDestroy uses whatever path it holds.
	 */
	String outputFolder = "";
	/**
	 * progress[0] is the bytes written so far and progress[1] the Content-Length, -1 when the
	 * server gives none; the download thread writes both and the timer thread reads them.
	 */
	long[] progress = new long[2];
	HttpHelper httpHelper = new HttpHelper();
	ActivityHelper activityHelper = new ActivityHelper();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			// Seconds since the epoch, used as this download's folder name, so 1700000000 gives
			// Records/1700000000.
			final Long startTime = System.currentTimeMillis() / 1000;

			channelNo = intent.getStringExtra("KanalNo");
			channelName = intent.getStringExtra("KanalAdi");
			serverUrl = intent.getStringExtra("ServerUrl");
			playerControl = intent.getStringExtra("PlayerControl");
			userAgent = intent.getStringExtra("UserAgent");

			resultReceiver = intent.getParcelableExtra("KayitReceiver");
			Toast.makeText(
					this,
					getString(R.string.downloadservice_indirmebaslatiliyor),
					Toast.LENGTH_LONG).show();

			// Tapping the notification sends a broadcast with the .receiver.KayitServisiDurdur
			// action.
			PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0,
					new Intent(".receiver.KayitServisiDurdur"),
					PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder = new NotificationCompat.Builder(this)
					.setTicker(
							getString(R.string.downloadservice_Ticker))
					.setContentTitle(getString(R.string.app_name))
					.setContentText(
							channelName
									+ " "
									+ getString(R.string.downloadservice_ContentText))
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentIntent(contentIntent)
					.setWhen(System.currentTimeMillis()).setOngoing(true);
			notification = notificationBuilder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Foreground under notification id 5; the timer reposts with the same id to update the
            // text.
            startForeground(5, notification);
            
			String appDirectory = FileUtils.getAppDirectory(this);
			// FileUtils reports failure as the string "error", so each level is checked before
			// creating the next. If any level fails, no download thread starts and the service stops.
			if (!appDirectory.equals("error")) {
				String mainOutputFolder = FileUtils.getOrCreateDirectory(
						appDirectory, "Records");
				if (!mainOutputFolder.equals("error")) {
					outputFolder = FileUtils.getOrCreateDirectory(
							mainOutputFolder, startTime.toString());
					if (!outputFolder.equals("error")) {
						// Network and file work run off the main thread, and the service keeps
						// running until this thread calls stopService.
						new Thread(new Runnable() {

							@Override
							public void run() {
								String fileName = "";
								InputStream input = null;
								OutputStream output = null;
								HttpURLConnection connection = null;

								try {
									URL url = new URL(serverUrl);
									connection = (HttpURLConnection) url
											.openConnection();
									connection.addRequestProperty("User-Agent",
											userAgent);
									connection.connect();

									// An answer other than 200 OK, such as a redirect, is a failed download.
									if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
										connection.disconnect();
										throw new IOException();
									}
									// Prefers the server's Content-Disposition name: for
									// filename="clips/a.mp4" the piece after the first '=' loses
									// its quotes and baseName keeps "a.mp4".
									String disposition = connection
											.getHeaderField("Content-Disposition");
									if (disposition != null
											&& disposition.indexOf("=") != -1) {
										fileName = baseName(disposition.split("=")[1]
												.replace("\"", ""));
									} else {
										// Otherwise takes the address's last path segment and
										// turns every character other than ASCII letters, digits,
										// '.', '-' and Turkish letters into '_', so "my file.mp4"
										// becomes "my_file.mp4".
										fileName = serverUrl
												.substring(
														serverUrl
																.lastIndexOf("/") + 1,
														serverUrl.length())
												.replaceAll(
														"[^a-zA-Z0-9.\\-çÇğĞıİöÖşŞüÜ]",
														"_");
									}
									// An empty name, as from an address that ends in '/', becomes "video".
									if (fileName.equals("")) {
										fileName = "video";
									}
									// -1 when the server sends no length, which the timer treats
									// as an unknown total.
									int contentLength = connection
											.getContentLength();

									downloadFile = new File(outputFolder + "/"
											+ fileName);
									// Metadata goes into info.txt beside the file before any data
									// arrives; a JSONException skips it and the download goes on.
									JSONObject jsonObject = new JSONObject();
									try {
										String fileDateStr = new SimpleDateFormat(
												"dd.MM.yyyy HH:mm:ss", Locale.getDefault())
												.format(new Date());
										jsonObject.put("KanalNo", channelNo);
										jsonObject.put("KanalAdi", channelName);
										jsonObject.put("Aciklama", "");
										jsonObject.put("KanalLogo", "");
										jsonObject.put("ServerUrl", serverUrl);
										jsonObject.put("UserAgent", userAgent);
										jsonObject.put("KayitTarihi",
												fileDateStr);
										jsonObject.put("PlaylistFile",
												downloadFile.getAbsolutePath());

										FileUtils.writeFile(outputFolder
												+ "/info.txt",
												jsonObject.toString());
									} catch (JSONException ex) {

									}

									// download the file
									input = connection.getInputStream();
									output = new FileOutputStream(downloadFile
											.getAbsolutePath());

									byte data[] = new byte[4096];
									long total = 0;
									int count;
									// Copies in 4096-byte chunks, publishing the running total
									// after each read for the timer thread.
									while ((count = input.read(data)) != -1) {
										// A destroyed service's thread stops here, without
										// stopService, so a newer recording is not stopped.
										if (destroyed) {
											return;
										}
										total += count;
										if (total > 0) {
											progress[0] = total;
											progress[1] = contentLength;
										}
										output.write(data, 0, count);
									}
									// Reached only at end of stream; any exception leaves it
									// false, so onDestroy treats the download as unfinished.
									downloadFinished = true;
								} catch (Exception ex) {

								} finally {
									try {
										if (input != null)
											input.close();
										if (output != null)
											output.close();
									} catch (Exception ex) {

									}

									if (connection != null)
										connection.disconnect();
								}
								// Runs whether the download ended or failed, which triggers
								// onDestroy's keep-or-delete step.
								stopService(new Intent(IndirmeServisi.this,
										IndirmeServisi.class));
							}
						}).start();
					} else {
						stopService(new Intent(IndirmeServisi.this, IndirmeServisi.class));
					}
				} else {
					stopService(new Intent(IndirmeServisi.this, IndirmeServisi.class));
				}

				// Fires first after one second and then every second, but does nothing until at
				// least one byte is stored.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (progress[0] > 0) {
							int percentComplete = 0;
							if (progress[1] >= 0) {
								// With a known total, 512000 of 2048000 bytes gives 51200000 /
								// 2048000 = 25 percent.
								percentComplete = (int) ((progress[0] * 100) / progress[1]);
								notificationBuilder
										.setContentTitle(channelName
												+ " "
												+ getString(R.string.downloadservice_ContentText));
								notificationBuilder
										.setContentText(FileUtils
												.formatSize(progress[0])
												+ " / "
												+ FileUtils
														.formatSize(progress[1])
												+ " - "
												+ " %"
												+ percentComplete
												+ " "
												+ getString(R.string.downloadservice_tamamlandi));
							} else {
								// With no known total the value is bytes minus 2 MiB, positive
								// only past 2,097,152 bytes; 3,000,000 bytes gives 902,848 and so
								// code 100.
								percentComplete = (int) (progress[0] - (1024 * 1024 * 2));
								notificationBuilder
										.setContentTitle(channelName
												+ " "
												+ getString(R.string.downloadservice_ContentText));
								notificationBuilder
										.setContentText(FileUtils
												.formatSize(progress[0])
												+ " "
												+ getString(R.string.downloadservice_tamamlandi));
							}

							notification = notificationBuilder.build();
							notification.flags |= Notification.FLAG_NO_CLEAR;
							startForeground(5, notification);

							// Sends code 100 when percentComplete is positive and 99 otherwise,
							// each with the file path under PlaylistFile.
							if (resultReceiver != null
									&& downloadFile != null
									&& percentComplete > 0) {
								Bundle resultData = new Bundle();
								resultData.putString("PlaylistFile",
										downloadFile.getAbsolutePath());
								resultReceiver.send(100, resultData);

							} else if (resultReceiver != null
									&& downloadFile != null) {
								Bundle resultData = new Bundle();
								resultData.putString("PlaylistFile",
										downloadFile.getAbsolutePath());
								resultReceiver.send(99, resultData);
							}
						}
					}
				}, 1000, 1000);
			} else {
				Toast.makeText(this, getString(R.string.downloadservice_sdcardbulunamadi),Toast.LENGTH_LONG).show();
				stopService(new Intent(IndirmeServisi.this,IndirmeServisi.class));
			}
		}

		// The system does not recreate this service if its process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Makes the download thread quit at its next read, so it stops writing into a folder that
		// may be deleted below.
		destroyed = true;
		timer.cancel();
		// An unfinished download is deleted unless some bytes arrived with an unknown total:
		// progress {0,-1} or {5000,9000} deletes the folder, {5000,-1} keeps the partial file.
		if (!downloadFinished
				&& (progress[0] <= 0 || (progress[0] > 0 && progress[1] >= 0))) {
			FileUtils.deleteRecursively(outputFolder);
		} else {
			if (!thumbCreated) {
				final File thumbFile = new File(outputFolder + "/thumb.jpg");
				if (!thumbFile.exists()) {
					try {
						MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
						mediaMetadataRetriever.setDataSource(downloadFile
								.getAbsolutePath());
						// A negative time lets the retriever return any frame it considers
						// representative.
						Bitmap thumb = mediaMetadataRetriever
								.getFrameAtTime(-1);
						mediaMetadataRetriever.release();
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// Any failure in this block, such as a null frame or a null downloadFile,
						// is swallowed and no thumbnail is written.
						thumb.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						byte[] imageByte = stream.toByteArray();

						FileOutputStream fos = new FileOutputStream(
								thumbFile.getAbsolutePath());
						fos.write(imageByte);
						fos.close();
					} catch (Exception ex) {

					}
				}
				thumbCreated = true;
			}
			Toast.makeText(
					this,
					getString(R.string.downloadservice_indirmetamamlandi),
					Toast.LENGTH_LONG).show();
		}
		if (resultReceiver != null) {
			// Code 0 with no data tells the receiver the service has ended.
			resultReceiver.send(0, null);
		}
		stopForeground(true);
	}

	/**
	 * Replaces the static receiver shared by all instances, including the one a running download's
	 * timer reports to.
	 */
	public static void setResultReceiver(final ResultReceiver resultReceiver) {
		IndirmeServisi.resultReceiver = resultReceiver;
	}

	/**
	 * Keeps the trimmed text after the last '/' or '\', so "a/b/x.mp4 " gives "x.mp4"; "." and
	 * ".." become empty, which the caller turns into "video".
	 */
	private static String baseName(String name) {
		String base = name.substring(
				Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
				.trim();
		if (base.equals(".") || base.equals("..")) {
			return "";
		}
		return base;
	}
}
