/*
 * Sends one HTTP request and returns the response body as trimmed text, or "error" for any status
 * other than 200 and for most failures. request applies the user agent and the JSON headers, then
 * picks GET when there are no parameters and POST otherwise. For POST it writes the form body
 * built by encodeForm, and it reads the reply through readStream.
 */
package com.telmeria.app.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {

	public String request(String url, HashMap<String, String> params, String headersJson, String userAgent){
		String responseString = "error";
		try {
			URL httpUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
			if(userAgent != null && !userAgent.equals("")){
				conn.setRequestProperty("User-Agent", userAgent);
			}
	    	if(headersJson != null && !headersJson.equals("")){
	    		try {
	    			JSONObject headersJObject = new JSONObject(headersJson);
	    			int headerLength = headersJObject.length();
	    			for(int headerIndex=0;headerIndex < headerLength;headerIndex++){
	    				conn.setRequestProperty(headersJObject.names().getString(headerIndex), headersJObject.get(headersJObject.names().getString(headerIndex)).toString());
	    			}
	    		} catch (JSONException e) {
	                e.printStackTrace();
	            }
	    	} else {
	    		// The no-cache default is sent only when no header JSON is given.
	    		conn.setRequestProperty("Cache-Control", "no-cache");
	    	}
			// Both methods use 15-second connect and read timeouts.
			if(params == null || params.isEmpty()){
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				conn.setRequestMethod("GET");
			} else {
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				// getOutputStream already opens the connection, so the body is written before
				// connect is reached.
				writer.write(encodeForm(params));

				writer.flush();
				writer.close();
				os.close();
			}
			conn.connect();
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// If getInputStream then throws, the result stays as this empty string rather than
				// "error".
				responseString = "";
				InputStream is = conn.getInputStream();
				responseString = readStream(is);
				is.close();
			} else {
				responseString = "error";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (OutOfMemoryError ex){
			ex.printStackTrace();
		}
		return responseString.trim();
	}
	
	/**
	 * Builds an application/x-www-form-urlencoded body in HashMap iteration order, so {q: "a b"}
	 * gives "q=a+b". A null key or value throws, and request returns "error".
	 */
	private String encodeForm(HashMap<String, String> map) throws UnsupportedEncodingException {
		boolean first = true;
		StringBuilder result = new StringBuilder();

		for(Map.Entry<String,String> entry : map.entrySet()) {

			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}

		return result.toString();
	}
	
	private String readStream(InputStream is) {
		StringBuilder sb = new StringBuilder();
		BufferedReader br;
		try {
			// Lines are rejoined with "\n", so CRLF replies come back with LF. A read error
			// returns the text gathered up to that point.
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"), 512);
			String read;
			try {
				while ((read = br.readLine()) != null) {
					sb.append(read + "\n");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} finally {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return sb.toString();
	}

}
