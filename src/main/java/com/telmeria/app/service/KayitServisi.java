/*
 * Records a live HLS stream to local storage as a foreground service. On start it makes a folder
 * under Records named by the start time, writes an info.txt JSON description, then refetches the
 * remote playlist every five seconds. Each new segment URI, recognized by its urlToKey key, is
 * downloaded as a numbered media_N.ts file, and finished segments are appended in number order to
 * a local playlist.m3u8 whose path goes to the static ResultReceiver with code 100. Recording ends
 * on a remote #EXT-X-ENDLIST, an empty playlist, a playlist write failure or ten download failures
 * in a row; onDestroy then closes the local playlist with #EXT-X-ENDLIST and sends code 0.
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
import com.telmeria.app.adapter.Segment;
import com.telmeria.app.config.ActivityHelper;
import com.telmeria.app.config.FileUtils;
import com.telmeria.app.config.HttpHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class KayitServisi extends Service {
	
	/**
	 * Gives parsePlaylist the remote playlist text on each tick.
	 */
	HttpHelper fetcher = new HttpHelper();
	/**
	 * Turns a segment URI into the key stored in seenKeys, so a segment listed on several ticks is
	 * fetched once.
	 */
	ActivityHelper keyGenerator = new ActivityHelper();
	/**
	 * Fires the polling task; cancelled when the remote list ends and again in onDestroy.
	 */
	Timer timer = new Timer();
    String channelNo;
    String channelName;
    String serverUrl;
    String playerControl;
    String userAgent;
    Notification notification;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Counts download failures in a row; a success resets it, and reaching 10 stops the service.
     */
    int retryCount = 0;
	File playlistFile;
	String recordDir = "";
	/**
	 * Static, so a receiver set through setResultReceiver is shared by any instance; the start
	 * intent's extra replaces it.
	 */
	static ResultReceiver resultReceiver;
	
	/**
	 * Header values from the latest parsed remote playlist; appendToPlaylist writes them only when
	 * it creates the file, so later changes never reach the local playlist.
	 */
	String playlistVersion = null;
	String mediaSequence = null;
	String targetDuration = null;
	String encryptionKey = null;
	/**
	 * Duration from the last #EXTINF line, attached to the next .ts line parsed.
	 */
	String segmentDuration = null;
	
	/**
	 * Set once the remote playlist carries #EXT-X-ENDLIST and never cleared.
	 */
	boolean endListReached = false;
	
	/**
	 * Keys of every segment already handed to downloadSegment; grows for the whole recording.
	 */
	List seenKeys = new ArrayList();
	
	/**
	 * Lowest segment number not yet appended to the local playlist, while segmentCounter is the
	 * next number to hand out; both start at 10000, so the first file is media_10000.ts.
	 */
	int nextIndex = 10000;
	int segmentCounter = 10000;
	/**
	 * Parallel lists of finished downloads: position i in each describes the same segment, its
	 * number here and its duration and file name in segments.
	 */
	List segmentIndexes = new ArrayList();
    List segments = new ArrayList();
    
    /**
     * Set by onDestroy so a download finishing afterwards is not appended after #EXT-X-ENDLIST.
     */
    boolean stopped = false;
    
    boolean thumbnailSaved = false;
    
	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; callers hear from the service only through the ResultReceiver.
		return null;
	}
	
	public static void setResultReceiver(ResultReceiver receiver) {
		resultReceiver = receiver;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent nothing is set up and the service only returns START_NOT_STICKY.
        if(intent != null) {
        	// Seconds since the epoch; it names this recording's folder, so each start gets its
        	// own.
        	Long tsLong = System.currentTimeMillis()/1000;
        	channelNo = intent.getStringExtra("KanalNo");
        	channelName = intent.getStringExtra("KanalAdi");
        	serverUrl = intent.getStringExtra("ServerUrl");
        	playerControl = intent.getStringExtra("PlayerControl");
        	userAgent = intent.getStringExtra("UserAgent");
        	resultReceiver = intent.getParcelableExtra("KayitReceiver");
        	
        	Toast.makeText(KayitServisi.this, getString(R.string.kayitservisi_kayitbaslatiliyor), Toast.LENGTH_LONG).show();
        	
        	// Tapping the notification sends this broadcast rather than opening a screen;
        	// FLAG_UPDATE_CURRENT reuses any pending intent with request code 0.
        	Intent durdurIntent = new Intent(".receiver.KayitServisiDurdur");
    		PendingIntent pStopIntent = PendingIntent.getBroadcast(KayitServisi.this, 0, durdurIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		
    		notificationBuilder = new NotificationCompat.Builder(KayitServisi.this)
	         .setTicker(getString(R.string.kayitservisi_Ticker))
	         .setContentTitle(getString(R.string.app_name))
	         .setContentText(channelName+ " " +getString(R.string.kayitservisi_ContentText))
	         .setSmallIcon(R.drawable.ic_launcher)
	         .setContentIntent(pStopIntent)
	         .setWhen(System.currentTimeMillis())
	         .setOngoing(true);
    		
	        notification = notificationBuilder.build();
	        
	        // Together with setOngoing, keeps the user from swiping the notification away while
	        // recording.
	        notification.flags = notification.flags|Notification.FLAG_NO_CLEAR;
	        startForeground(4, notification);
	        
	        String appDir = FileUtils.getAppDirectory(KayitServisi.this);
	    	// FileUtils signals failure with the string "error", so each step checks for it before
	    	// going further; a failed step stops the service.
	    	if(!appDir.equals("error")) {
	    		String tempDir = FileUtils.getOrCreateDirectory(appDir, "Records");
	    		if(!tempDir.equals("error")) {
	    			recordDir = FileUtils.getOrCreateDirectory(tempDir, tsLong.toString());
	    			if(!recordDir.equals("error")) {
	    				
	    				// Only a path here; appendToPlaylist creates the file when the first
	    				// segment is done.
	    				playlistFile = new File(recordDir + "/" + "playlist.m3u8");
	    				
	    				// Recorder Info
	    				JSONObject jObject = new JSONObject();
	    				try {
	    					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
	    					String currentTime = simpleDateFormat.format(new Date());
	    					jObject.put("KanalNo", channelNo);
	    					jObject.put("KanalAdi", channelName);
	    					jObject.put("Aciklama", "");
	    					jObject.put("KanalLogo", "");
	    					jObject.put("ServerUrl", serverUrl);
	    					jObject.put("UserAgent", userAgent);
	    					jObject.put("KayitTarihi", currentTime);
	    					jObject.put("PlaylistFile", playlistFile.getAbsolutePath());
	    					// A JSONException skips info.txt but recording still goes on.
	    					FileUtils.writeFile(recordDir + "/" + "info.txt", jObject.toString());
	    				} catch (JSONException e) {}
	    				
	    				// Start Record
	    				timer.schedule(new TimerTask() {
		 			    	@Override
		 			    	public void run() {
		 			    		// Each tick runs on a new thread; a tick whose downloads are slow
		 			    		// holds up the next one, so segments finish in order.
		 			    		new Thread(new Runnable() {
									@Override
									public void run() {
										// Ticks take turns, so segment numbers and the playlist are
										// changed by one thread at a time.
										synchronized (KayitServisi.this) {
											// This local list shadows the segments field; null
											// means parsePlaylist found no segments and has
											// already asked the service to stop.
											List segments = parsePlaylist(serverUrl);
											if(segments != null) {
												if(endListReached) {
													// Cancelled first so no further tick starts while
													// the remaining segments download.
													timer.cancel();
													for(int i = 0; i < segments.size(); i++) {
														String key = keyGenerator.urlToKey(((Segment)segments.get(i)).getUri());
														if(!seenKeys.contains(key)) {
															seenKeys.add(key);
															int segmentNo = segmentCounter;
															segmentCounter = segmentCounter + 1;
															downloadSegment(((Segment)segments.get(i)).getUri(), segmentNo, ((Segment)segments.get(i)).getDuration(), "media_"+segmentNo+".ts");
														}
													}
													// Runs after every remaining segment is fetched, so
													// onDestroy closes a complete playlist.
													stopService(new Intent(KayitServisi.this, KayitServisi.class));
												} else {
													// A live list takes only its last two entries: with
													// six entries, indexes 4 and 5; lists of one or two
													// are taken whole, so recording starts near the live
													// edge.
													int startIndex = 0;
													if(segments.size() > 2)
														startIndex = (segments.size() - 2);
												
													for(int i = startIndex; i < segments.size(); i++) {
														String key = keyGenerator.urlToKey(((Segment)segments.get(i)).getUri());
														if(!seenKeys.contains(key)) {
															seenKeys.add(key);
															int segmentNo = segmentCounter;
															segmentCounter = segmentCounter + 1;
															downloadSegment(((Segment)segments.get(i)).getUri(), segmentNo, ((Segment)segments.get(i)).getDuration(), "media_"+segmentNo+".ts");
														}
													}
												}
											}
										}
									}
		 			    		}).start();
		 			    	}
		 			   	}, 0, 5000);
	    			} else {
	    				stopService(new Intent(KayitServisi.this, KayitServisi.class));
	    			}
	    		} else {
	    			stopService(new Intent(KayitServisi.this, KayitServisi.class));
	    		}
	    	} else {
	    		Toast.makeText(KayitServisi.this, getString(R.string.kayitservisi_sdcardbulunamadi), Toast.LENGTH_LONG).show();
	    		stopService(new Intent(KayitServisi.this, KayitServisi.class));
	    	}
        }

        // After the process is killed the system does not restart the recording.
        return Service.START_NOT_STICKY;
    }
	
	/**
	 * Rewrites the whole file on each call: reads every existing line, writes them back, then adds
	 * the new #EXTINF line and segment name; the first call writes the header instead. Any
	 * exception stops the service.
	 */
	private void appendToPlaylist(String extInf, String segment) {
		try {
			if(playlistFile.exists()) {
				List data = new ArrayList();
				FileReader fReader = new FileReader(playlistFile);
				BufferedReader bReader = new BufferedReader(fReader);
				String eLine;
				while((eLine = bReader.readLine()) != null) {
					data.add(eLine);
				}
				bReader.close();
				fReader.close();
				
				FileOutputStream outputStream = new FileOutputStream(playlistFile);
				OutputStreamWriter outWriter = new OutputStreamWriter(outputStream);
				for(int i = 0; i < data.size(); i++) {
					outWriter.append((String)data.get(i)+"\n");
				}
				// A duration of "6.006" gives "#EXTINF:6.006,".
				outWriter.append("#EXTINF:"+extInf+",\n");
				outWriter.append(segment+"\n");
				outWriter.close();
				outputStream.close();
			} else {
				playlistFile.createNewFile();
				FileOutputStream outputStream = new FileOutputStream(playlistFile);
				OutputStreamWriter outWriter = new OutputStreamWriter(outputStream);
				outWriter.append("#EXTM3U\n");
				if(playlistVersion != null && !playlistVersion.equals(""))
					outWriter.append("#EXT-X-VERSION:"+playlistVersion+"\n");
				outWriter.append("#EXT-X-ALLOW-CACHE:NO\n");
				if(mediaSequence != null && !mediaSequence.equals(""))
					outWriter.append("#EXT-X-MEDIA-SEQUENCE:"+mediaSequence+"\n");
				if(targetDuration != null && !targetDuration.equals(""))
					outWriter.append("#EXT-X-TARGETDURATION:"+targetDuration+"\n");
				if(encryptionKey != null && !encryptionKey.equals(""))
					outWriter.append("#EXT-X-KEY:"+encryptionKey+"\n");
				outWriter.append("#EXTINF:"+extInf+",\n");
				outWriter.append(segment+"\n");
				outWriter.close();
				outputStream.close();
			}
			
			// Code 100 tells the listener the playlist at this path has grown.
			if(resultReceiver != null) {
				Bundle resultData = new Bundle();
				resultData.putString("PlaylistFile", playlistFile.getAbsolutePath());
				resultReceiver.send(100, resultData);
			}
		} catch (Exception e) {
			stopService(new Intent(KayitServisi.this, KayitServisi.class));
		}
	}
	
	/**
	 * Streams one segment into recordDir/fileName, saves a thumbnail from the first finished one,
	 * then appends every finished segment that is next in order to the playlist.
	 */
	private void downloadSegment(String url, int segmentNo, String extInf, String fileName) {
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			if(userAgent != null && !userAgent.equals(""))
				connection.addRequestProperty("User-Agent", userAgent);
			
			// Connect within 10 seconds and wait at most 30 seconds per read, so a stalled server
			// cannot hold the shared lock forever.
			connection.setConnectTimeout(10*1000);
			connection.setReadTimeout(30*1000);
			connection.setDoInput(true);
			
			connection.connect();
			
			InputStream inputStream = connection.getInputStream();
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			
			int readByte;
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			File segmentFile = new File(recordDir + "/" + fileName);
			FileOutputStream fileOutputStream = new FileOutputStream(segmentFile);
			
			while((readByte = dataInputStream.read(buffer)) > 0) {
				fileOutputStream.write(buffer, 0, readByte);
			}
			
			fileOutputStream.close();
			dataInputStream.close();
			inputStream.close();
			
			// The thumbnail comes from the first segment downloaded; failures are ignored, and the
			// flag is set anyway, so it is never retried.
			if(!thumbnailSaved) {
				File thumbFile = new File(recordDir + "/" + "thumb.jpg");
				if(!thumbFile.exists()) {
					MediaMetadataRetriever retriever = null;
					Bitmap image = null;
					try {
						retriever = new MediaMetadataRetriever();
						retriever.setDataSource(recordDir + "/" +fileName);
						// A negative time asks MediaMetadataRetriever for any frame it deems
						// representative.
						image = retriever.getFrameAtTime(-1);
						retriever.release();
						
						ByteArrayOutputStream aStream = new ByteArrayOutputStream();
						image.compress(Bitmap.CompressFormat.JPEG, 100, aStream);
						byte[] byteArray = aStream.toByteArray();
						
						FileOutputStream fos = new FileOutputStream(thumbFile.getAbsolutePath());
						fos.write(byteArray);
						fos.close();
					} catch(Exception e) {
					}
				}
				thumbnailSaved = true;
			}
			
			segmentIndexes.add(segmentNo);
	    	segments.add(new Segment(extInf, fileName));
	    	
	    	// Append finished segments to the playlist in sequence order
	    	for(int i = nextIndex; i < segmentCounter; i++) {
	    		if(segmentIndexes.contains(i)) {
	    			int index = segmentIndexes.indexOf(i);
	    			
	    			if(!stopped)
	    				appendToPlaylist(((Segment)segments.get(index)).getDuration(), ((Segment)segments.get(index)).getUri());
	    			
	    			nextIndex = i + 1;
	    		} else {
	    			if((segmentCounter - nextIndex) < 2)
	    				break;
	    		}
	    	}
			
			retryCount = 0;
		} catch (Exception e) {
			// The segment's number stays unrecorded, so the walk above later treats it as a gap.
			retryCount = retryCount + 1;
			e.printStackTrace();
			if(retryCount >= 10)
				stopService(new Intent(KayitServisi.this, KayitServisi.class));
		}
	}
	
	private String resolveUrl(String initialUrl, String url) {
		String resolvedUrl = url;
		if(!url.contains("http://") && !url.contains("https://")) {
			// As a browser resolves it: "a.ts" beside the playlist, "/a.ts" from the host root.
			try {
				resolvedUrl = new URL(new URL(initialUrl), url).toString();
			} catch (MalformedURLException e) {
			}
		}
		return resolvedUrl;
	}
	
	/**
	 * Each call fetches the playlist and updates the shared header fields line by line. A plain
	 * line naming .m3u8 is a variant playlist: serverUrl is replaced and parsing restarts there,
	 * so the first variant listed is followed and later ticks fetch it directly.
	 */
	private List parsePlaylist(String initialUrl) {
		List segments = new ArrayList();
		
		String lines[] = fetcher.request(initialUrl, null, null, userAgent).split("\n");
		for(String line : lines) {
			if(line.contains("#EXT-X-VERSION:")) {
				Pattern p = Pattern.compile("#EXT-X-VERSION:(.*?)$");
				Matcher m = p.matcher(line);
				if(m.find()) {
					playlistVersion = m.group(1);
				} else {
					playlistVersion = "";
				}
			} else if(line.contains("#EXT-X-MEDIA-SEQUENCE:")) {
				// The remote sequence is replaced by 10000, the number of the first local media
				// file.
				mediaSequence = "10000";
			} else if(line.contains("#EXT-X-TARGETDURATION:")) {
				Pattern p = Pattern.compile("#EXT-X-TARGETDURATION:(.*?)$");
				Matcher m = p.matcher(line);
				if(m.find()) {
					targetDuration = m.group(1);
				} else {
					targetDuration = "";
				}
			} else if(line.contains("#EXT-X-KEY:")) {
				Pattern p = Pattern.compile("#EXT-X-KEY:(.*?)$");
				Matcher m = p.matcher(line);
				if(m.find()) {
					encryptionKey = m.group(1);
				} else {
					encryptionKey = "";
				}
			} else if(line.contains("#EXTINF:")) {
				// Captures up to the first comma: "#EXTINF:6.006,title" gives "6.006".
				Pattern p = Pattern.compile("#EXTINF:(.*?),");
				Matcher m = p.matcher(line);
				if(m.find()) {
					segmentDuration = m.group(1);
				} else {
					segmentDuration = "";
				}
			} else if(!line.contains("#")) {
				if(line.contains(".m3u8")) {
					serverUrl = resolveUrl(initialUrl, line);
					return parsePlaylist(serverUrl);
				} else if(line.contains(".ts")) {
					segments.add(new Segment(segmentDuration, resolveUrl(initialUrl, line)));
				}
			} else {
				// Other tag lines are only checked for the end marker.
				if(line.contains("#EXT-X-ENDLIST"))
					endListReached = true;
			}
		}
		
		// An empty list stops the service and returns null, so the tick does nothing.
		if(segments.size() <= 0) {
			stopService(new Intent(KayitServisi.this, KayitServisi.class));
			segments = null;
		}
		
		return segments;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops ticks before setting stopped, then tells the listener with code 0 that recording
		// is over.
		timer.cancel();
		stopped = true;
		
		if(resultReceiver != null)
			resultReceiver.send(0, null);
		
		// The end marker is added only when at least one segment was written, since the file
		// exists only then.
		if(playlistFile != null && playlistFile.exists()) {
			FileUtils.appendLine(playlistFile.getAbsolutePath(), "#EXT-X-ENDLIST");
			Toast.makeText(KayitServisi.this, getString(R.string.kayitservisi_kayittamamlandi), Toast.LENGTH_SHORT).show();
		}
		
		stopForeground(true);
	}
}
