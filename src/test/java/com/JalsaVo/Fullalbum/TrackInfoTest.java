package com.JalsaVo.Fullalbum;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private static final String FOLDER = "Audio452762/playlist_879258_781143_452762/";

	private AndroidHost host;
	private HttpServer server;
	private TrackInfo info;
	private String failedUrl;
	private int failure;

	@Before
	public void setUp() throws IOException {
		host = new AndroidHost();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void htmlFetchTaskReadsTheStreamServersStatusLine() {
		serveStatusPage("<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>");
		fetch(streamUrl());
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist - Song, live", info.getStreamTitle());
	}

	@Test
	public void htmlFetchTaskFailuresGiveTheStreamUrlAndTheirCode() {
		String url = streamUrl();
		fetch(url); // no status page: not found
		assertEquals(url, failedUrl);
		assertEquals(HtmlFetchTask.NO_STATUS_PAGE, failure);

		serveStatusPage("<html><body>It works!</body></html>");
		fetch(url);
		assertEquals(HtmlFetchTask.NOT_A_STATUS_LINE, failure);

		server.stop(0); // no server there any more
		fetch(url);
		assertEquals(url, failedUrl);
		assertEquals(HtmlFetchTask.NETWORK_ERROR, failure);
		assertSame(TrackInfo.none(), info); // after the failure: the screen shows the track's own info
	}

	@Test
	public void artworkLoadTaskReadsAPackagedTracksTags() throws IOException {
		AssetFileDescriptor tagged = openAsset("track1.mp3");
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(),
				tagged.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jalsa");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Full Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
		TrackMetadata metadata = loadTags(tagged);
		assertEquals("Jalsa", metadata.artist);
		assertEquals("Full Album", metadata.album);
		assertEquals("2017", metadata.year);

		assertNull(loadTags(openAsset("track2.mp3")));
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
		info = null;
		failedUrl = null;
		new HtmlFetchTask(new HtmlFetchTask.ResultListener() {
			@Override
			public void onTrackInfo(TrackInfo result) {
				info = result;
			}

			@Override
			public void onFailure(String html, int code) {
				failedUrl = html;
				failure = code;
			}
		}).execute(url);
		host.idle();
	}

	private static AssetFileDescriptor openAsset(String name) throws IOException {
		return RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + name);
	}

	private TrackMetadata loadTags(AssetFileDescriptor file) {
		Object[] result = { "no callback" };
		new ArtworkLoadTask(metadata -> result[0] = metadata).execute(file);
		host.idle();
		return (TrackMetadata) result[0];
	}
}
