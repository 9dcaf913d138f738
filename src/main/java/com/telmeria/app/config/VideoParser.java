/*
 * Pulls media links out of page text and JSON, returning JSON array text or a single string. On
 * any exception the result is "error", and the three extractors return "notfound" when the text
 * they seek is absent. extractM3u8Urls collects distinct absolute playlist links, while
 * extractRegexGroup and extractSource return one regex capture. parseYoutubeFormats turns a
 * comma-separated stream map from an embedded player config into objects via parseQueryString.
 * parseVideos maps a "videos" array to quality/url pairs via parseVideoEntry.
 */
package com.telmeria.app.config;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoParser {
	
	public String extractM3u8Urls(String html) {
		String m3u8Urls = "error";
		try {
			html = html.replace("\n", "");
			html = html.replace("\r", "");
			// The appended text begins with a space, which ends the last link's match. It also
			// keeps the final fragment non-empty, so split does not drop it and links[index + 1]
			// always exists.
			html = html + " graphm3u8";
			if(html.contains(".m3u8")) {
				String[] links = html.split("\\.m3u8");
				int linksLength = links.length - 1;
				List<String> uniqueLinks = new ArrayList<String>();
				for(int index=0;index < linksLength;index++){
					// A relative link has no "http" before it and is left out.
					if(links[index].contains("http")) {
						String m3u8Url = (links[index].substring(links[index].lastIndexOf("http"))+".m3u8");
						Pattern regexPattern = Pattern.compile("(.*?)(\"|&amp|'|<|http:|https:|rtmp:|rtsp:| )");
						Matcher regexMatcher = regexPattern.matcher(links[index+1]);
						if (regexMatcher.find()) {
							m3u8Url = m3u8Url + regexMatcher.group(1);
						}
						// Removing backslashes turns escaped "http:\/\/" into plain slashes. Links
						// containing "..." are dropped, and duplicates are kept once, in
						// first-seen order.
						m3u8Url = m3u8Url.replace("\\", "");
						if(!m3u8Url.contains("...") && !uniqueLinks.contains(m3u8Url)){
							uniqueLinks.add(m3u8Url);
						}
					}
					
					// At most 20 fragments are examined
					if(20 <= index + 1){
						break;
					}
				}
				JSONArray result = new JSONArray(uniqueLinks);
				m3u8Urls = result.toString();
			} else {
				m3u8Urls = "notfound";
			}
		} catch(Exception | OutOfMemoryError e) {
			m3u8Urls = "error";
		}
		return m3u8Urls;
	}
	
	/**
	 * group picks which match to use, counted from 0, and capture group 1 of that match is
	 * returned; "2" returns group 1 of the third match. A non-numeric group or a pattern without a
	 * capture gives "error".
	 */
	public String extractRegexGroup(String html, String pattern, String group) {
		String regexGroup = "error";
		try {
			html = html.replace("\n", "");
			html = html.replace("\r", "");
			Pattern regexPattern = Pattern.compile(pattern);
			Matcher regexMatcher = regexPattern.matcher(html);
			int findCounter = 0;
			int matchIndex = 0;
			if(group != null && !group.equals("")){
				matchIndex = Integer.valueOf(group);
			}
			while (regexMatcher.find()) {
				if(matchIndex == findCounter){
					regexGroup = regexMatcher.group(1);
					regexGroup = regexGroup.replace("\\", "");
					regexGroup = regexGroup.trim();
					return regexGroup;
				}
				findCounter++;
			}
			regexGroup = "notfound";
		} catch(Exception | OutOfMemoryError e) {
			regexGroup = "error";
		}
		return regexGroup;
	}
	
	private JSONObject parseQueryString(String rawString) {
        JSONObject queryObject = new JSONObject();
        // "a=1&b=2" becomes {"a":"1","b":"2"} with URL-decoded values. A part with no '=' is
        // skipped, only the text between the first and second '=' is kept, and a repeated key
        // keeps its last value.
        String[] query = rawString.split("&");
        for (String param : query) {
            String[] pairs = param.split("=");
            
            try {
            	queryObject.put(pairs[0], URLDecoder.decode(pairs[1], "UTF-8"));
			} catch (Exception e) {
			}
        }
        return queryObject;
    }
	
	public String parseYoutubeFormats(String html) {
		String videoFormats = "error";
		try {
			html = html.replace("\n", "");
			html = html.replace("\r", "");
			JSONArray formatsarray = new JSONArray();
		    // The config JSON is the text between "ytplayer.config = " and ";ytplayer.load =". If
		    // either marker is missing, indexing [1] throws and the result is "error".
		    String[] video = html.split("ytplayer.config = ");
		    String[] videos = video[1].split(";ytplayer.load =");
		    
		    if(video[1].equals("") || videos[1].equals("")){
		    	return "error";
		    }
		    
		    JSONObject configObject = new JSONObject(videos[0]);
		    String argsString = configObject.getString("args");
		    JSONObject argsObject = new JSONObject(argsString);
		    String format = argsObject.getString("url_encoded_fmt_stream_map");
		    String urls[] = format.split(",");
		    for (String url : urls) {
		    	formatsarray.put(parseQueryString(url));
		    }
		    videoFormats = formatsarray.toString();
		} catch (Exception e) {
			videoFormats = "error";
		}
		return videoFormats;
	}
	
	private JSONObject parseVideoEntry(String rawString) {
        JSONObject formatObject = new JSONObject();
        try {
        	JSONObject subObject = new JSONObject(rawString);
        	// An entry without "name" becomes an empty object, and one without only "url" keeps
        	// just the quality. Either way the entry keeps its array position.
        	formatObject.put("quality", subObject.getString("name"));
        	formatObject.put("url", subObject.getString("url"));
		} catch (Exception e) {
		}
        return formatObject;
    }
	
	public String parseVideos(String rawJson){
		String videoFormats = "error";
		try {
			JSONArray videosArray = new JSONArray();
			JSONObject jsonObject = new JSONObject(rawJson);
			// The "videos" value is read as text and parsed as an array, producing one output
			// object per entry.
			JSONArray videolistarray = new JSONArray(jsonObject.getString("videos"));
			int videoListLength = videolistarray.length();
			for(int arrayindex=0;arrayindex<videoListLength;arrayindex++){
				videosArray.put(parseVideoEntry(videolistarray.get(arrayindex).toString()));
			}
			videoFormats = videosArray.toString();
		} catch(Exception | OutOfMemoryError e){
			videoFormats = "error";
		}
		return videoFormats;
	}
	
	public String extractSource(String html) {
		String source = "error";
		try {
			html = html.replace("\n", "");
			html = html.replace("\r", "");
			// Returns only the first source src="..." value, with backslashes left in place.
			Pattern regexPattern = Pattern.compile("source src=\"(.*?)\"");
			Matcher regexMatcher = regexPattern.matcher(html);
			if (regexMatcher.find()) {
				source = regexMatcher.group(1);
			} else {
				source = "notfound";
			}
		} catch(Exception | OutOfMemoryError e) {
			source = "error";
		}
		return source;
	}
}
