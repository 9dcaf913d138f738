/*
 * Unit tests for the stream and cache-key helpers. They cover how copyStream reacts to a
 * listener's cancel request at different points, that drain reads to the end and swallows a close
 * failure, and how CacheKeys builds and compares keys.
 */
package com.io.cache;

import static org.junit.Assert.*;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;

import org.junit.Test;

public class StreamUtilsTest {
	ByteArrayOutputStream out;

	/**
	 * Copies 100 zero bytes in 10-byte steps, with a listener that asks to stop once current
	 * reaches cancelAt. The copied bytes are kept in out for the size checks.
	 */
	boolean copy(int cancelAt) throws IOException {
		out = new ByteArrayOutputStream();
		return StreamUtils.copyStream(new ByteArrayInputStream(new byte[100]), out, (current, total) -> current >= cancelAt, 10);
	}

	@Test
	public void copyStopsOnlyOnACancelBefore75Percent() throws Exception {
		// The expected results differ by cancel point. At 1000 the cancel is never reached, so all
		// 100 bytes arrive. At 0 nothing may be written. At 50 the copy must stop after five
		// chunks. At 80, past three quarters, the request must be ignored.
		assertTrue(copy(1000));
		assertEquals(100, out.size());
		assertFalse(copy(0));
		assertEquals(0, out.size());
		assertFalse(copy(50));
		assertEquals(50, out.size());
		assertTrue(copy(80));
		assertEquals(100, out.size());
		// past 21 MB current * 100 overflows an int: a cancel at 83 % must not stop the copy
		InputStream big = new InputStream() {
			int left = 30000000;
			public int available() { return left; }
			public int read() { return left-- > 0 ? 0 : -1; }
			public int read(byte[] b, int off, int len) { int n = Math.min(len, left); left -= n; return n > 0 ? n : -1; }
		};
		long[] written = {0};
		java.io.OutputStream sink = new java.io.OutputStream() {
			public void write(int b) { written[0]++; }
			public void write(byte[] b, int off, int len) { written[0] += len; }
		};
		assertTrue(StreamUtils.copyStream(big, sink, (current, total) -> current >= 25000000, 64 * 1024));
		assertEquals(30000000, written[0]);
	}

	@Test
	public void drainReadsToTheEndAndClosesQuietly() throws Exception {
		boolean[] closed = {false};
		InputStream in = new ByteArrayInputStream(new byte[100000]) {
			public void close() {
				closed[0] = true;
				throw new RuntimeException();
			}
		};
		StreamUtils.drain(in);
		assertEquals(-1, in.read());
		assertTrue(closed[0]);
		StreamUtils.closeQuietly(null);
	}

	@Test
	public void keysCompareByTheAddressBeforeTheSize() {
		String key = CacheKeys.buildKey("http://h/a_b.png", new ImageSize(100, 80));
		assertEquals("http://h/a_b.png_100x80", key);
		Comparator c = CacheKeys.comparator();
		// The two keys share the address before the last underscore, so they compare equal. The
		// underscore inside a_b.png shows that only the last one separates the size.
		assertEquals(0, c.compare(key, "http://h/a_b.png_5x5"));
		assertTrue(c.compare("a_1x1", "b_1x1") < 0);
		try {
			c.compare("a", "b_1x1");
			fail();
		} catch (StringIndexOutOfBoundsException e) {
		}
	}
}
