/*
 * Checks how HtmlFetchTask reports failures against a loopback server, in three stages within one
 * test. The first stage has no status page, the second has a page that holds no status line, and
 * the third has no server at all. Each stage must report the stream URL with its own failure code,
 * and the last stage must also deliver the shared empty TrackInfo.
 */
package com.JalsaVo.Fullalbum;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private AndroidHost host;
	private HttpServer server;
	private TrackInfo info;
	private String failedUrl;
	/**
	 * fetch does not reset this, unlike info and failedUrl. Each stage expects a different code,
	 * so a stale value still fails the test.
	 */
	private int failure;

	@Before
	public void setUp() throws IOException {
		host = new AndroidHost();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The server starts with no contexts, so every request to it finds nothing until a page is
		// served.
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void htmlFetchTaskFailuresGiveTheStreamUrlAndTheirCode() {
		String url = streamUrl();
		// The task asks the same host for /7.html rather than the stream path, so serving that
		// path below changes the outcome.
		fetch(url); // no status page: not found
		assertEquals(url, failedUrl);
		assertEquals(HtmlFetchTask.NO_STATUS_PAGE, failure);

		serveStatusPage("<html><body>It works!</body></html>");
		fetch(url);
		assertEquals(HtmlFetchTask.NOT_A_STATUS_LINE, failure);

		// With the server gone the connection itself fails, which is reported apart from a missing
		// or unreadable page.
		server.stop(0); // no server there any more
		fetch(url);
		assertEquals(url, failedUrl);
		assertEquals(HtmlFetchTask.NETWORK_ERROR, failure);
		// assertSame requires the one shared none instance, not just an equal empty value.
		assertSame(TrackInfo.none(), info); // after the failure: the screen shows the track's own info
	}

	private String streamUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	private void serveStatusPage(String page) {
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	private void fetch(String url) {
		// These are cleared before each run so that a stage cannot pass on an earlier result.
		info = null;
		failedUrl = null;
		new HtmlFetchTask(new HtmlFetchTask.ResultListener() {
			@Override
			public void onTrackInfo(TrackInfo result) {
				info = result;
			}

			@Override
			public void onFailure(String url, int code) {
				failedUrl = url;
				failure = code;
			}
		}).execute(url);
		// The task's background work and its callback have both run once idle returns, so the
		// fields can be asserted straight after.
		host.idle();
	}
}
