/*
 * Immutable holder for one channel's sixteen string values. They are filled once through the
 * constructor and read back through getters, with no conversion or validation.
 */
package com.telmeria.app.adapter;

/**
 * One channel of the server's list; the fields follow the JSON keys A to O and R.
 */
public class Channel {
	/**
	 * Every value stays a string, including channelNo, linkIndex and lastUpdated. headers is one
	 * string, not a parsed map, so any splitting happens in the code that reads it.
	 */
	private String channelNo, channelName, categoryNo, categoryName, channelLogo, description, serverUrl, playerType, playerControl, openType, patternText, staticText, linkIndex, headers, userAgent, lastUpdated;

	/**
	 * There are sixteen positional String parameters. Swapping two arguments still compiles and
	 * silently stores the values under the wrong getters, so callers must keep this exact order.
	 */
	public Channel(String channelNo, String channelName, String categoryNo, String categoryName, String channelLogo, String description, String serverUrl, String playerType, String playerControl, String openType, String patternText, String staticText, String linkIndex, String headers, String userAgent, String lastUpdated) {
		this.channelNo = channelNo;
		this.channelName = channelName;
		this.categoryNo = categoryNo;
		this.categoryName = categoryName;
		this.channelLogo = channelLogo;
		this.description = description;
		this.serverUrl = serverUrl;
		this.playerType = playerType;
		this.playerControl = playerControl;
		this.openType = openType;
		this.patternText = patternText;
		this.staticText = staticText;
		this.linkIndex = linkIndex;
		this.headers = headers;
		this.userAgent = userAgent;
		this.lastUpdated = lastUpdated;
	}

	public String getChannelNo() {
		return channelNo;
	}

	public String getChannelName() {
		return channelName;
	}

	public String getCategoryNo() {
		return categoryNo;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getChannelLogo() {
		return channelLogo;
	}

	public String getDescription() {
		return description;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getPlayerType() {
		return playerType;
	}

	public String getPlayerControl() {
		return playerControl;
	}

	public String getOpenType() {
		return openType;
	}

	public String getPatternText() {
		return patternText;
	}

	public String getStaticText() {
		return staticText;
	}

	public String getLinkIndex() {
		return linkIndex;
	}

	public String getHeaders() {
		return headers;
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * lastUpdated is raw text, so comparing two values as strings orders them correctly only if
	 * both share one format and width.
	 */
	public String getLastUpdated() {
		return lastUpdated;
	}
}
