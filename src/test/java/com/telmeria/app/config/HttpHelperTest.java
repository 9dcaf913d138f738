/*
 * Tests HttpHelper.request against a loopback server whose handler records the method, headers and
 * body, then replies with a chosen status and a body padded with spaces and CRLFs. With no form
 * the request is a GET; a form makes it a URL-encoded POST with optional JSON headers and a user
 * agent. Failures come back as the string "error".
 */
package com.telmeria.app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

/** HttpHelper.request against a small server on this machine. */
public class HttpHelperTest {
	HttpServer server;
	String method, body;
	Headers headers;

	String url(int status) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			method = ex.getRequestMethod();
			headers = ex.getRequestHeaders();
			body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			// The reply comes back as "ok\nçalış": line ends become \n and the outer spaces are
			// trimmed.
			byte[] reply = " ok\r\nçalış \r\n".getBytes("UTF-8");
			ex.sendResponseHeaders(status, reply.length);
			OutputStream os = ex.getResponseBody();
			os.write(reply);
			os.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/p?q=1";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void getAndPost() throws Exception {
		String url = url(200);
		assertEquals("ok\nçalış", new HttpHelper().request(url, null, null, ""));
		assertEquals("GET", method);
		// The GET sends Cache-Control no-cache; the POST below sends none.
		assertEquals("no-cache", headers.getFirst("Cache-Control"));

		HashMap<String, String> form = new HashMap<String, String>();
		form.put("ad", "Çağrı & co");
		// The headers JSON is applied one header per entry, and the number 1 is sent as "1".
		assertEquals("ok\nçalış", new HttpHelper().request(url, form, "{\"Referer\":\"http://r/\",\"X-A\":1}", "UA/1"));
		assertEquals("POST", method);
		// UTF-8 percent-encoding, with the space as + and & as %26.
		assertEquals("ad=%C3%87a%C4%9Fr%C4%B1+%26+co", body);
		assertEquals("UA/1", headers.getFirst("User-Agent"));
		assertEquals("http://r/", headers.getFirst("Referer"));
		assertEquals("1", headers.getFirst("X-A"));
		assertNull(headers.getFirst("Cache-Control"));

		// A form entry with a null value makes the request return "error".
		form.put("bos", null);
		assertEquals("error", new HttpHelper().request(url, form, null, null));
	}

	@Test
	public void failuresGiveError() throws Exception {
		String url = url(404);
		assertEquals("error", new HttpHelper().request(url, null, null, null));
		// With the server stopped the connection fails, and a malformed URL fails too; both return
		// "error".
		server.stop(0);
		assertEquals("error", new HttpHelper().request(url, null, null, null));
		assertEquals("error", new HttpHelper().request("not a url", null, null, null));
	}
}
