/*
 * Plain JUnit checks of VideoParser's extractors, run without Android. The list extractors return
 * JSON arrays, while extractRegexGroup and extractSource return a single string. Failure comes
 * back as the marker notfound when nothing matches and error for null input, a bad pattern or a
 * bad index, so callers branch on these strings instead of catching exceptions.
 */
package com.telmeria.app.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules by which VideoParser pulls stream addresses out of pages. */
public class VideoParserTest {
	VideoParser parser = new VideoParser();

	@Test
	public void m3u8Extraction() {
		StringBuilder page = new StringBuilder();
		// 25 links go in, but the result holds only 20, and the last one is 20.m3u8, so the first
		// 20 are kept.
		for (int i = 1; i <= 25; i++) {
			page.append("<a href=\"http://h/").append(i).append(".m3u8\">\n");
		}
		String twenty = parser.extractM3u8Urls(page.toString());
		assertEquals(20, twenty.split(",").length);
		// replace undoes JSON slash escaping, so the comparison does not depend on whether the
		// encoder escapes slashes.
		assertEquals("\"http://h/20.m3u8\"]", twenty.substring(twenty.lastIndexOf(',') + 1).replace("\\/", "/"));

		// The escaped slashes are undone, &amp; and trailing markup are cut, the repeated
		// a.m3u8?k=1 appears once, the path with ... is dropped, the link split by a newline is
		// joined, and the two adjacent links are separated.
		String page2 = "x 'http:\\/\\/h\\/a.m3u8?k=1&amp;z' http://h/a.m3u8?k=1<b> http://h/.../c.m3u8 "
				+ "http://h/b\n.m3u8 http://h/d.m3u8http://h/e.m3u8";
		assertEquals("[\"http://h/a.m3u8?k=1\",\"http://h/b.m3u8\",\"http://h/d.m3u8\",\"http://h/e.m3u8\"]",
				parser.extractM3u8Urls(page2).replace("\\/", "/"));
		// a relative link is left out, and the absolute ones are still found
		assertEquals("[\"http://h/f.m3u8\"]", parser.extractM3u8Urls("<a href=\"/g.m3u8\"> <a href=\"http://h/f.m3u8\">").replace("\\/", "/"));
		// No match gives notfound; null gives error instead of an exception.
		assertEquals("notfound", parser.extractM3u8Urls("<p>none</p>"));
		assertEquals("error", parser.extractM3u8Urls(null));
	}

	@Test
	public void regexGroupByMatchIndex() {
		// Three matches; the first one's surrounding spaces and escaped slash come back trimmed
		// and unescaped.
		String html = "f=\" a\\/1 \" f=\"b2\"\nf=\"c3\"";
		assertEquals("a/1", parser.extractRegexGroup(html, "f=\"(.*?)\"", ""));
		assertEquals("a/1", parser.extractRegexGroup(html, "f=\"(.*?)\"", null));
		// The third argument is a zero-based match index: empty or null means 0, 2 is the third
		// match, 3 is past the end and gives notfound, and a non-number or an invalid pattern
		// gives error.
		assertEquals("c3", parser.extractRegexGroup(html, "f=\"(.*?)\"", "2"));
		assertEquals("notfound", parser.extractRegexGroup(html, "f=\"(.*?)\"", "3"));
		assertEquals("error", parser.extractRegexGroup(html, "f=\"(.*?)\"", "last"));
		assertEquals("error", parser.extractRegexGroup(html, "f=(", ""));
	}

	@Test
	public void youtubeConfigVideosJsonAndSource() {
		// The args value is a JSON string inside the config, so its inner quotes are escaped; the
		// stream map holds comma-separated form-encoded entries whose url is percent-decoded and
		// whose extra valueless key is ignored.
		String args = "{\\\"url_encoded_fmt_stream_map\\\":\\\"quality=hd720&url=http%3A%2F%2Fh%2Fv.mp4,quality=small&url=http%3A%2F%2Fh%2Fs.mp4&bad\\\"}";
		String page = "<script>ytplayer.config = {\"args\":\"" + args + "\"};\nytplayer.load = f();</script>";
		assertEquals("[{\"quality\":\"hd720\",\"url\":\"http://h/v.mp4\"},{\"quality\":\"small\",\"url\":\"http://h/s.mp4\"}]",
				parser.parseYoutubeFormats(page).replace("\\/", "/"));
		assertEquals("error", parser.parseYoutubeFormats("ytplayer.config = {}"));

		// name is renamed to quality, and an entry without a url keeps only its quality.
		assertEquals("[{\"quality\":\"hd\",\"url\":\"u1\"},{\"quality\":\"sd\"}]",
				parser.parseVideos("{\"videos\":[{\"name\":\"hd\",\"url\":\"u1\"},{\"name\":\"sd\"}]}"));
		assertEquals("error", parser.parseVideos("{\"videos\":\"none\"}"));

		// Only the first source tag counts, and a src on a video tag is not taken.
		assertEquals("http://h/1.mp4", parser.extractSource("<source src=\"http://h/1.mp4\">\n<source src=\"http://h/2.mp4\">"));
		assertEquals("notfound", parser.extractSource("<video src=\"http://h/1.mp4\">"));
	}
}
