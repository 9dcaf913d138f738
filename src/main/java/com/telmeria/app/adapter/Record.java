/*
 * Immutable holder for one recording's nine string values, built by the constructor and exposed
 * only through getters.
 */
package com.telmeria.app.adapter;

/**
 * One recording of the Records folder, read from its info.txt.
 */
public class Record {
	/**
	 * recordDate is kept as text and playlistPath as a path string; neither is checked for format
	 * or existence here.
	 */
	private String channelNo, channelName, description, channelLogo, serverUrl, userAgent, recordDate, thumbUrl, playlistPath;

	/**
	 * The parameter order differs from Channel's, with description before channelLogo. All
	 * parameters are Strings, so a misordered call compiles and stores values under the wrong
	 * getters.
	 */
	public Record(String channelNo, String channelName, String description, String channelLogo, String serverUrl, String userAgent, String recordDate, String thumbUrl, String playlistPath) {
		this.channelNo = channelNo;
		this.channelName = channelName;
		this.description = description;
		this.channelLogo = channelLogo;
		this.serverUrl = serverUrl;
		this.userAgent = userAgent;
		this.recordDate = recordDate;
		this.thumbUrl = thumbUrl;
		this.playlistPath = playlistPath;
	}

	public String getChannelNo() {
		return channelNo;
	}

	public String getChannelName() {
		return channelName;
	}

	public String getDescription() {
		return description;
	}

	public String getChannelLogo() {
		return channelLogo;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getRecordDate() {
		return recordDate;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getPlaylistPath() {
		return playlistPath;
	}
}
