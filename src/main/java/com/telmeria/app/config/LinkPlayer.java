/*
 * Turns a channel entry into a playable stream address and hands it either to an embedded
 * VideoView or to PlayerLauncher. play branches on openType: "direct" plays serverUrl at once,
 * while every other recognised mode shows a progress dialog, does its network and parsing work on
 * a worker thread through HttpHelper and VideoParser, then posts back through listView to play,
 * offer a chooser or show a toast. The "callback" and "jsonitem" modes fetch a JSON channel entry
 * and call play again with it, so resolution can chain through several modes. Preferences from the
 * private "DB" file supply the codec flag for PlayerLauncher and the device values sent with
 * failure reports.
 */
package com.telmeria.app.config;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Toast;

import com.telmeria.app.R;
import com.telmeria.app.activity.LinksActivity;

import io.vov.vitamio.widget.VideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps per-instance state that outlives a single call: the latest worker thread, the latest
 * chooser dialog and the preferences object that UI-thread callbacks read after play has returned.
 */
public class LinkPlayer {
	/**
	 * Replaced by each asynchronous play call, so only the newest thread is reachable through this
	 * field.
	 */
	Thread worker;
    /**
     * Holds the most recent link or quality chooser; reassigned every time one is built.
     */
    AlertDialog dialog;
    /**
     * Loaded at the start of each play call and read later by posted callbacks for "CodecKullan",
     * "AygitNo" and "Hash".
     */
    SharedPreferences prefs;
    
    /**
     * The code below treats this helper's string results as failures when they are "" or "error",
     * and most modes also treat "notfound" as a separate not-found case.
     */
    VideoParser resolver = new VideoParser();
    HttpHelper fetcher = new HttpHelper();
    ActivityHelper connectionChecker = new ActivityHelper();
    
    /**
     * Resolves and plays one channel. openType must be non-null because it is compared with equals
     * before anything else, linkIndex must be non-null for "graphm3u8", and listView must be
     * non-null for every mode except "direct" because results are posted through it. Passing
     * videoView as null sends playback to PlayerLauncher instead of the embedded view.
     */
    public void play(final Context context, final ListView listView, final VideoView videoView, final String kanalNo, final String kanalAdi, final String serverUrl, final String playerType, final String playerControl, final String openType, final String patternText, final String staticText, final String linkIndex, final String headers, final String userAgent)
	{
		// Reloaded on every call, so the codec flag handed to PlayerLauncher reflects the current
		// setting; a missing "CodecKullan" counts as true.
		prefs = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
		if(openType.equals("direct"))
		{
			// With an embedded view the new stream replaces whatever is playing, and the URL is
			// also stored as the view's tag.
			if (videoView != null) {
				videoView.stopPlayback();
				
				// The header map is built even when userAgent is empty, but it is passed to the
				// view only when userAgent is non-null and non-empty; otherwise the URI is set
				// without extra headers.
				Map<String, String> sHeaders = new HashMap<String, String>();
				sHeaders.put("user-agent", userAgent);
				
				if (userAgent != null && !userAgent.equals("")) { //User-Agent kontrolü
					videoView.setTag(serverUrl);
					videoView.setVideoURI(Uri.parse(serverUrl), sHeaders);
				} else {
					videoView.setTag(serverUrl);
					videoView.setVideoURI(Uri.parse(serverUrl));
				}
			} else {
				// Without an embedded view, playback goes to PlayerLauncher with the raw headers
				// string and the codec preference.
				PlayerLauncher.play(context, playerType, playerControl, kanalNo, kanalAdi, serverUrl, headers, userAgent, prefs.getBoolean("CodecKullan", true));
			}
		}
		else if(openType.equals("callback"))
		{
			// The indeterminate dialog stays up until the posted UI callback dismisses it, or it
			// is closed at once below if the worker is not started.
			final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.main_linkuretiliyor), true);
			progressDialog.show();
			worker = new Thread(new Runnable(){ @Override
			public void run() {
				// On the worker thread the first reply is not parsed; it is forwarded as the
				// "source" parameter of a second request whose address is staticText, and only
				// that second reply is inspected.
				String response = fetcher.request(serverUrl, null, headers, userAgent);
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("source", response);
				final String result = fetcher.request(staticText, parameters, headers, userAgent);
				// The outcome is posted through listView so the dialog, toasts and playback calls
				// run on the UI thread.
				listView.post(new Runnable(){ @Override
				public void run() {
					// Dismissed first, so the dialog closes whatever happens below, including a
					// caught exception.
					progressDialog.dismiss();
					// The reply must be a JSON object carrying all fourteen keys read below;
					// malformed JSON or a missing key throws, is caught and shows the connection
					// error toast.
					if (!result.equals("") && !result.equals("error"))
					{
						try
						{
							JSONObject item = new JSONObject(result);
							// Recursive call with the decoded entry, so the server may answer with
							// any mode, even another "callback", and resolution continues from
							// there.
							play(context, listView, videoView, item.getString("KanalNo"), item.getString("KanalAdi"), item.getString("ServerUrl"), item.getString("PlayerType"), item.getString("PlayerControl"), item.getString("OpenType"), item.getString("PatternText"), item.getString("StaticText"), item.getString("LinkIndex"), item.getString("Headers"), item.getString("UserAgent"));
						}
						catch(Exception e)
						{
							Toast.makeText(context, context.getString(R.string.main_sunucubaglantihatasi), Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(context, context.getString(R.string.main_sunucubaglantihatasi), Toast.LENGTH_LONG).show();
					}
				}});
			}});
			
			// The worker starts only when ActivityHelper reports a connection; otherwise the
			// dialog closes and the call ends with no request and no message.
			if (!worker.isAlive() && connectionChecker.isConnected(context))
            {
				worker.start();
			}
			else
			{
				progressDialog.dismiss();
			}
		}
		else if(openType.equals("jsonitem"))
		{
			final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.main_linkuretiliyor), true);
			progressDialog.show();
            worker = new Thread(new Runnable(){
				@Override
				public void run(){
					// Unlike "callback", the reply from serverUrl itself is expected to be the
					// JSON channel entry, which is decoded on the UI thread and fed back into
					// play.
					final String response = fetcher.request(serverUrl, null, headers, userAgent);
					listView.post(new Runnable(){
						@Override
						public void run(){
							progressDialog.dismiss();
							if (!response.equals("") && !response.equals("error"))
							{
								try
								{
									JSONObject item = new JSONObject(response);
									play(context, listView, videoView, item.getString("KanalNo"), item.getString("KanalAdi"), item.getString("ServerUrl"), item.getString("PlayerType"), item.getString("PlayerControl"), item.getString("OpenType"), item.getString("PatternText"), item.getString("StaticText"), item.getString("LinkIndex"), item.getString("Headers"), item.getString("UserAgent"));
								}
								catch(Exception e)
								{
									Toast.makeText(context, context.getString(R.string.main_sunucubaglantihatasi), Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(context, context.getString(R.string.main_sunucubaglantihatasi), Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			});
			
            if (!worker.isAlive() && connectionChecker.isConnected(context))
            {
                worker.start();
            }
            else
            {
				progressDialog.dismiss();
            }
		}
		else if(openType.equals("graphm3u8"))
		{
			final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.main_linkuretiliyor), true);
			progressDialog.show();
            worker = new Thread(new Runnable(){
				@Override
				public void run(){
					final String response = fetcher.request(serverUrl, null, headers, userAgent);
					// The resolver output is handled as text whose special values are "", "error"
					// and "notfound"; anything else must parse as a JSON array of link strings, or
					// the exception is only printed and the dialog closes with no message.
					final String result = resolver.extractM3u8Urls(response);
					listView.post(new Runnable(){
						@Override
						public void run(){
							progressDialog.dismiss();
							if (!result.equals("") && !result.equals("error") && !result.equals("notfound"))
							{
								try
								{
									final JSONArray links = new JSONArray(result);
									int selectedIndex = 0;
									
									// More than ten links with no preset index and no embedded
									// view opens LinksActivity with the raw array text instead of
									// a dialog; for example 12 links with linkIndex "" go to that
									// screen, while the same 12 with an embedded view fall through
									// to the dialog below.
									if (links.length() > 10 && linkIndex.equals("") && videoView == null)
									{
										Intent intent = new Intent(context, LinksActivity.class);
								
										intent.putExtra("KanalNo", kanalNo);
								
										intent.putExtra("KanalAdi", kanalAdi);
								
										intent.putExtra("LinkList", result);
								
										intent.putExtra("PlayerType", playerType);
								
										intent.putExtra("PlayerControl", playerControl);
								
										intent.putExtra("Headers", headers);
										
										intent.putExtra("UserAgent", userAgent);
										
										context.startActivity(intent);
									}
									else
									{
										// Two or more links with no preset index let the user
										// pick. One link or a preset index goes to the automatic
										// branch, and so does an empty array, where
										// links.getString(0) then throws and the error is only
										// printed.
										if (links.length() > 1 && linkIndex.equals(""))
										{
											AlertDialog.Builder builder = new AlertDialog.Builder(context);
											builder.setTitle(kanalAdi);
											List<String> listItems = new ArrayList<String>();
											// Labels are one-based ("Link 1" to "Link n") while
											// the click id is the zero-based position, so choosing
											// "Link 1" plays links[0].
											for(int i = 1; i <= links.length(); i++)
											{
												listItems.add("Link " + i);
											}
											CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);
											builder.setItems(items, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int id)
												{
													try
													{
														// A choice made in the dialog follows the same rules
														// as "direct": the embedded view if present,
														// otherwise PlayerLauncher.
														if (videoView != null) {
															videoView.stopPlayback();
															
															Map<String, String> sHeaders = new HashMap<String, String>();
															sHeaders.put("user-agent", userAgent);
															
															if (userAgent != null && !userAgent.equals("")) { //User-Agent kontrolü
																videoView.setTag(links.getString(id));
																videoView.setVideoURI(Uri.parse(links.getString(id)), sHeaders);
															} else {
																videoView.setTag(links.getString(id));
																videoView.setVideoURI(Uri.parse(links.getString(id)));
															}
														} else {
															PlayerLauncher.play(context, playerType, playerControl, kanalNo, kanalAdi, links.getString(id), headers, userAgent, prefs.getBoolean("CodecKullan", true));
														}
													}
													catch(Exception e)
													{
														e.printStackTrace();
													}
												}
											});
											dialog = builder.create();
											dialog.show();
										}
										else
										{
											// "last" picks the final entry, for example index 4
											// when there are 5 links.
											if (linkIndex.equals("last"))
											{
												try
												{
													selectedIndex = links.length()-1;
												}
												catch(Exception e){}
											}
											else
											{
												try
												{
													// Any other value is parsed as a zero-based index,
													// and a value past the end falls back to 0, so "7"
													// with 5 links plays links[0]. A non-numeric value,
													// including "" when there is a single link, throws
													// and is swallowed, leaving selectedIndex at its
													// initial 0.
													selectedIndex = Integer.valueOf(linkIndex);

													if (selectedIndex >= links.length())
													{
														selectedIndex = 0;
													}
												}
												catch(Exception e){}
											}
											try
											{
												if (videoView != null) {
													videoView.stopPlayback();
													
													Map<String, String> sHeaders = new HashMap<String, String>();
													sHeaders.put("user-agent", userAgent);
													
													if (userAgent != null && !userAgent.equals("")) { //User-Agent kontrolü
														videoView.setTag(links.getString(selectedIndex));
														videoView.setVideoURI(Uri.parse(links.getString(selectedIndex)), sHeaders);
													} else {
														videoView.setTag(links.getString(selectedIndex));
														videoView.setVideoURI(Uri.parse(links.getString(selectedIndex)));
													}
												} else {
													PlayerLauncher.play(context, playerType, playerControl, kanalNo, kanalAdi, links.getString(selectedIndex), headers, userAgent, prefs.getBoolean("CodecKullan", true));
												}
											}
											catch(Exception e)
											{
												e.printStackTrace();
											}
										}
									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
							else if (result.equals("notfound"))
							{
								// "notfound" means the page was fetched but yielded no links; the
								// failure is reported with the stored device number (0 if unset)
								// and hash ("" if unset) before the not-found toast, while every
								// other failure only shows the connection error toast.
								ReportSender.sendReport(context, prefs.getLong("AygitNo", 0), prefs.getString("Hash", ""), kanalNo, "fail", "graphm3u8"); //Sunucu raporlama
								Toast.makeText(context, context.getString(R.string.main_linkbulunamadi), Toast.LENGTH_LONG).show();
							}
							else
							{
								Toast.makeText(context, context.getString(R.string.main_sunucubaglantihatasi), Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			});
			
            if (!worker.isAlive() && connectionChecker.isConnected(context))
            {
                worker.start();
            }
            else
            {
				progressDialog.dismiss();
            }
		}
		else if(openType.equals("pattern"))
		{
			final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.main_linkuretiliyor), true);
			progressDialog.show();
            worker = new Thread(new Runnable(){
				@Override
				public void run(){
					final String result = fetcher.request(serverUrl, null, headers, userAgent);
					// The fetched page, patternText and linkIndex all go to the resolver, and its
					// result is used unchanged as the stream URL.
					final String response = resolver.extractRegexGroup(result, patternText, linkIndex);
					listView.post(new Runnable(){
						@Override
						public void run(){
							progressDialog.dismiss();
							if (!response.equals("") && !response.equals("error") && !response.equals("notfound"))
							{
								if (videoView != null) {
									videoView.stopPlayback();
									
									Map<String, String> sHeaders = new HashMap<String, String>();
									sHeaders.put("user-agent", userAgent);
									
									if (userAgent != null && !userAgent.equals("")) { //User-Agent kontrolü
										videoView.setTag(response);
										videoView.setVideoURI(Uri.parse(response), sHeaders);
									} else {
										videoView.setTag(response);
										videoView.setVideoURI(Uri.parse(response));
									}
								} else {
									PlayerLauncher.play(context, playerType, playerControl, kanalNo, kanalAdi, response, headers, userAgent, prefs.getBoolean("CodecKullan", true));
								}
							}
							else if (response.equals("notfound"))
							{
								// Reported under this mode's own problem name, so the report shows
								// which mode failed.
								ReportSender.sendReport(context, prefs.getLong("AygitNo", 0), prefs.getString("Hash", ""), kanalNo, "fail", "pattern"); //Sunucu raporlama
								Toast.makeText(context, context.getString(R.string.main_linkbulunamadi), Toast.LENGTH_LONG).show();
							}
							else
							{
								Toast.makeText(context, context.getString(R.string.main_sunucubaglantihatasi), Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			});
			
            if (!worker.isAlive() && connectionChecker.isConnected(context))
            {
                worker.start();
            }
            else
            {
				progressDialog.dismiss();
            }
		}
		else if(openType.equals("staticpattern"))
		{
			final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.main_linkuretiliyor), true);
			progressDialog.show();
            worker = new Thread(new Runnable(){
				@Override
				public void run(){
					final String result = fetcher.request(serverUrl, null, headers, userAgent);
					// Same extraction as "pattern", but the result is only the tail of the final
					// URL.
					final String response = resolver.extractRegexGroup(result, patternText, linkIndex);
					listView.post(new Runnable(){
						@Override
						public void run(){
							progressDialog.dismiss();
							if (!response.equals("") && !response.equals("error") && !response.equals("notfound"))
							{
								if (videoView != null) {
									videoView.stopPlayback();
									
									Map<String, String> sHeaders = new HashMap<String, String>();
									sHeaders.put("user-agent", userAgent);
									
									if (userAgent != null && !userAgent.equals("")) { //User-Agent kontrolü
										// The playable URL is staticText followed by the extracted
										// text; for example a prefix "p/" and a match "x" give
										// "p/x".
										videoView.setTag(staticText + response);
										videoView.setVideoURI(Uri.parse(staticText + response), sHeaders);
									} else {
										videoView.setTag(staticText + response);
										videoView.setVideoURI(Uri.parse(staticText + response));
									}
								} else {
									PlayerLauncher.play(context, playerType, playerControl, kanalNo, kanalAdi, staticText + response, headers, userAgent, prefs.getBoolean("CodecKullan", true));
								}
							}
							else if (response.equals("notfound"))
							{
								ReportSender.sendReport(context, prefs.getLong("AygitNo", 0), prefs.getString("Hash", ""), kanalNo, "fail", "staticpattern"); //Sunucu raporlama
								Toast.makeText(context, context.getString(R.string.main_linkbulunamadi), Toast.LENGTH_LONG).show();
							}
							else
							{
								Toast.makeText(context, context.getString(R.string.main_sunucubaglantihatasi), Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			});
			
            if (!worker.isAlive() && connectionChecker.isConnected(context))
            {
                worker.start();
            }
            else
            {
				progressDialog.dismiss();
            }
		}
		else if(openType.equals("movshare"))
		{
			final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.main_linkuretiliyor), true);
			progressDialog.show();
            worker = new Thread(new Runnable(){
				@Override
				public void run(){
					// No page is fetched yet: the id comes from serverUrl itself, where the
					// pattern's group captures everything after the first "v=" up to the end of
					// the string, and an unusable id skips the network entirely.
					final String videoId = resolver.extractRegexGroup(serverUrl, "v=(.*?)$", null);
					if (!videoId.equals("") && !videoId.equals("error") && !videoId.equals("notfound"))
					{
						// The id is appended to a base address held in a string resource, and the
						// fetched page is reduced by the resolver to a single stream address.
						String webPage = fetcher.request(context.getString(R.string.mediaserver_movshare) + videoId, null, headers, userAgent);
						final String response = resolver.extractSource(webPage);
						listView.post(new Runnable(){
							@Override
							public void run(){
								progressDialog.dismiss();
								if (!response.equals("") && !response.equals("error") && !response.equals("notfound"))
								{
									if (videoView != null) {
										videoView.stopPlayback();
										
										Map<String, String> sHeaders = new HashMap<String, String>();
										sHeaders.put("user-agent", userAgent);
										
										if (userAgent != null && !userAgent.equals("")) { //User-Agent kontrolü
											videoView.setTag(response);
											videoView.setVideoURI(Uri.parse(response), sHeaders);
										} else {
											videoView.setTag(response);
											videoView.setVideoURI(Uri.parse(response));
										}
									} else {
										PlayerLauncher.play(context, playerType, playerControl, kanalNo, kanalAdi, response, headers, userAgent, prefs.getBoolean("CodecKullan", true));
									}
								}
								else if (response.equals("notfound"))
								{
									ReportSender.sendReport(context, prefs.getLong("AygitNo", 0), prefs.getString("Hash", ""), kanalNo, "fail", "movshare"); //Sunucu raporlama
									Toast.makeText(context, context.getString(R.string.main_linkbulunamadi), Toast.LENGTH_LONG).show();
								}
								else
								{
									Toast.makeText(context, context.getString(R.string.main_sunucubaglantihatasi), Toast.LENGTH_LONG).show();
								}
							}
						});
					}
					else
					{
						// Toasts must be shown on the UI thread
						listView.post(new Runnable(){
							@Override
							public void run(){
								progressDialog.dismiss();
								// Here the id could not be taken from serverUrl, so no report is
								// sent, unlike a "notfound" page result.
								Toast.makeText(context, context.getString(R.string.main_linkbulunamadi), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			});
			
            if (!worker.isAlive() && connectionChecker.isConnected(context))
            {
                worker.start();
            }
            else
            {
				progressDialog.dismiss();
            }
		}
		else if(openType.equals("rusya"))
		{
			final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.main_linkuretiliyor), true);
			progressDialog.show();
            worker = new Thread(new Runnable(){
				@Override
				public void run(){
					// Same two-step shape as "movshare", but the id is whatever follows
					// "videoembed/" in serverUrl, and the second page is turned into a list of
					// quality options.
					final String videoId = resolver.extractRegexGroup(serverUrl, "videoembed/(.*?)$", null);
					if (!videoId.equals("") && !videoId.equals("error") && !videoId.equals("notfound"))
					{
						final String webPage = fetcher.request(context.getString(R.string.mediaserver_rusya) + videoId, null, headers, userAgent);
						final String response = resolver.parseVideos(webPage);
						listView.post(new Runnable(){
							@Override
							public void run(){
								progressDialog.dismiss();
								if (!response.equals("") && !response.equals("error") && !response.equals("notfound"))
								{
									try
									{
										// Each array element is itself JSON object text with
										// "quality" and "url"; the two lists are filled in step,
										// so the dialog position id indexes straight into
										// videoList. One malformed element aborts the whole
										// chooser and the error is only printed.
										final JSONArray videos = new JSONArray(response);
										
										AlertDialog.Builder builder = new AlertDialog.Builder(context);
										builder.setTitle(kanalAdi);
										List<String> listItems = new ArrayList<String>();
										final List<String> videoList = new ArrayList<String>();
										for(int i = 0; i < videos.length(); i++)
										{
											JSONObject video = new JSONObject(videos.getString(i));
											listItems.add(video.getString("quality"));
											videoList.add(video.getString("url"));
										}
										CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);
										builder.setItems(items, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id)
											{
												if (videoView != null) {
													videoView.stopPlayback();
													
													Map<String, String> sHeaders = new HashMap<String, String>();
													sHeaders.put("user-agent", userAgent);
													
													if (userAgent != null && !userAgent.equals("")) { //User-Agent kontrolü
														videoView.setTag(videoList.get(id));
														videoView.setVideoURI(Uri.parse(videoList.get(id)), sHeaders);
													} else {
														videoView.setTag(videoList.get(id));
														videoView.setVideoURI(Uri.parse(videoList.get(id)));
													}
												} else {
													PlayerLauncher.play(context, playerType, playerControl, kanalNo, kanalAdi, videoList.get(id), headers, userAgent, prefs.getBoolean("CodecKullan", true));
												}
											}
										});
										dialog = builder.create();
										dialog.show();
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
								}
								else if (response.equals("notfound"))
								{
									ReportSender.sendReport(context, prefs.getLong("AygitNo", 0), prefs.getString("Hash", ""), kanalNo, "fail", "rusya"); //Sunucu raporlama
									Toast.makeText(context, context.getString(R.string.main_linkbulunamadi), Toast.LENGTH_LONG).show();
								}
								else
								{
									Toast.makeText(context, context.getString(R.string.main_sunucubaglantihatasi), Toast.LENGTH_LONG).show();
								}
							}
						});
					}
					else
					{
						// Toasts must be shown on the UI thread
						listView.post(new Runnable(){
							@Override
							public void run(){
								progressDialog.dismiss();
								// As in "movshare", a missing id ends with the not-found toast and
								// no report.
								Toast.makeText(context, context.getString(R.string.main_linkbulunamadi), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			});
			
            if (!worker.isAlive() && connectionChecker.isConnected(context))
            {
                worker.start();
            }
            else
            {
				progressDialog.dismiss();
            }
		}
		else if(openType.equals("youtube"))
		{
			final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.main_linkuretiliyor), true);
			progressDialog.show();
            worker = new Thread(new Runnable(){
				@Override
				public void run(){
					final String htmlCode = fetcher.request(serverUrl, null, headers, userAgent);
					// The page at serverUrl is fetched as is and converted into the same quality
					// and url array shape used by "rusya", so the chooser below mirrors that one.
					final String response = resolver.parseYoutubeFormats(htmlCode);
					listView.post(new Runnable(){
						@Override
						public void run(){
							progressDialog.dismiss();
							if (!response.equals("") && !response.equals("error") && !response.equals("notfound"))
							{
								try
								{
									final JSONArray formats = new JSONArray(response);
									
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setTitle(kanalAdi);
									List<String> listItems = new ArrayList<String>();
									final List<String> streamList = new ArrayList<String>();
									for(int i = 0; i < formats.length(); i++)
									{
										JSONObject format = new JSONObject(formats.getString(i));
										listItems.add(format.getString("quality"));
										streamList.add(format.getString("url"));
									}
									CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);
									builder.setItems(items, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id)
										{
											if (videoView != null) {
												videoView.stopPlayback();
												
												Map<String, String> sHeaders = new HashMap<String, String>();
												sHeaders.put("user-agent", userAgent);
												
												if (userAgent != null && !userAgent.equals("")) { //User-Agent kontrolü
													videoView.setTag(streamList.get(id));
													videoView.setVideoURI(Uri.parse(streamList.get(id)), sHeaders);
												} else {
													videoView.setTag(streamList.get(id));
													videoView.setVideoURI(Uri.parse(streamList.get(id)));
												}
											} else {
												// An external player receives the chosen stream
												// together with the original headers string and user
												// agent.
												PlayerLauncher.play(context, playerType, playerControl, kanalNo, kanalAdi, streamList.get(id), headers, userAgent, prefs.getBoolean("CodecKullan", true));
											}
										}
									});
									dialog = builder.create();
									dialog.show();
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
							else if (response.equals("notfound"))
							{
								ReportSender.sendReport(context, prefs.getLong("AygitNo", 0), prefs.getString("Hash", ""), kanalNo, "fail", "youtube"); //Sunucu raporlama
								Toast.makeText(context, context.getString(R.string.main_linkbulunamadi), Toast.LENGTH_LONG).show();
							}
							else
							{
								Toast.makeText(context, context.getString(R.string.main_sunucubaglantihatasi), Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			});
			
            if (!worker.isAlive() && connectionChecker.isConnected(context))
            {
                worker.start();
            }
            else
            {
				progressDialog.dismiss();
            }
		}
		else
		{
			// Unrecognised modes, including an empty string, end here with a short toast and no
			// network work.
			Toast.makeText(context, context.getString(R.string.main_uyumsuzicerik), Toast.LENGTH_SHORT).show();
		}
	}
}
