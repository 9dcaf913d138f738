package com.telmeria.app.adapter;

/**
 * One media segment of an HLS playlist: its #EXTINF duration and its address or file name.
 */
public class Segment {
	private String duration, uri;

	public Segment(String duration, String uri) {
		this.duration = duration;
		this.uri = uri;
	}

	public String getDuration() {
		return duration;
	}

	public String getUri() {
		return uri;
	}
}
