/*
 * Tests the audio cache service end to end under Robolectric. A local HTTP server on a free port
 * serves a track, a 404 and an HTML page. Commands go in as started-service intents that
 * AndroidHost delivers, and each host.idle() lets downloads, saves and loads finish before
 * anything is asserted. Results are read from the local broadcasts the receiver collects and from
 * the service instance reached through its binder. tearDown unregisters the receiver, destroys the
 * service and forgets both index names, so no map carries over into the next test.
 */
package com.JalsaVo.Fullalbum;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Prefix of the extras the commands and broadcasts carry: FROM_URI, TO_PATH, AUTOPLAY and
	 * AUTOPLAY_INTENT.
	 */
	private static final String EXTRA = "com.JalsaVo.Fullalbum.extra.";
	/**
	 * The current index file and a second one that the merge and cross-file download tests write
	 * into.
	 */
	private static final String CURRENT = "audio_cache.dat", OLD = "Audio452762_cache.dat";
	/**
	 * Its contents don't matter; the downloaded file must match it byte for byte.
	 */
	private static final byte[] TRACK = new byte[200000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every local broadcast received, in arrival order; tests that send several commands clear it
	 * between rounds, because received() returns the first match.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private AndroidHost host;
	private HttpServer server;
	private String url;

	@Before
	public void setUp() throws IOException {
		// The host must exist before the receiver is registered: its constructor resets the
		// LocalBroadcastManager singleton, so a receiver registered earlier would sit on a
		// discarded manager.
		host = new AndroidHost();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port; url() reads the real one back from
		// getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/track.mp3", 200, "audio/mpeg", TRACK);
		serve("/missing.mp3", 404, "text/plain", "Not found".getBytes());
		// A 200 reply whose body is an HTML page, which the error test expects to end in ERROR all
		// the same.
		serve("/page.mp3", 200, "text/html; charset=utf-8", "<html>Sign in</html>".getBytes());
		server.start();
		url = url("/track.mp3");
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED" })
			filter.addAction("com.JalsaVo.Fullalbum.AudioCache.broadcast." + action);
		// An intent that carries CATEGORY_DEFAULT matches this filter only if the filter lists
		// that category too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		host.destroy(AudioCacheService.class);
		AudioCacheService.registerCache(CURRENT, null);
		AudioCacheService.registerCache(OLD, null);
		server.stop(0);
	}

	@Test
	public void downloadFetchesTheTrackIntoTheCacheAndSendsTheAutoplayIntent() throws IOException {
		String path = download(autoplay());
		assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
		assertTrue(path.startsWith(cache().cacheMap.getCacheDirectory()));
		assertTrue(cache().isCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getCacheItem(url).state);
		assertEquals(url, received("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(1, autoplaysSent());
		// With no autoplay intent this call also sends AUTOPLAY false, so autoplaysSent() stays at
		// 1 from the first call.
		download(null); // in the cache already: no download runs, so no download notification stays
		assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
	}

	@Test
	public void httpErrorsAndHtmlPagesEndInErrorWithNoFileKept() {
		for (String failing : new String[] { url("/missing.mp3"), url("/page.mp3") }) {
			app.startService(command("DOWNLOAD", failing));
			host.idle();
			assertEquals(CacheItem.CacheState.ERROR, cache().getCacheItem(failing).state);
			assertFalse(cache().isCached(failing));
			assertNotNull(received("ERROR"));
			broadcasts.clear();
		}
		// Neither failed download may leave a partial file in the cache directory.
		assertEquals(0, new File(cache().cacheMap.getCacheDirectory()).list().length);
	}

	@Test
	public void deleteRemovesTheDownloadedFile() {
		String path = download(null);
		app.startService(command("DELETE", url));
		host.idle();
		assertFalse(new File(path).exists());
		assertEquals(path, received("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(cache().isCached(url));
		// A deleted entry goes back to READY rather than disappearing, and isCached turns false.
		assertEquals(CacheItem.CacheState.READY, cache().getCacheItem(url).state);
	}

	@Test
	public void anIndexSavedIsLoadedByANewService() {
		String path = downloadInto(CURRENT);
		assertNotNull(received("SAVED"));
		// The save happens before the restart, so the new instance can only know the entry by
		// reading CURRENT from disk.
		restart();

		cache().setCurrentFile(CURRENT);
		host.idle();
		assertNotNull(received("LOADED"));
		assertTrue(cache().isCached(url));
		assertEquals(path, cache().getCachePath(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getCacheItem(url).state);
	}

	@Test
	public void mergeCacheFoldsAnOldFileInAndDeletesIt() {
		String path = downloadInto(OLD);
		restart();

		cache().setCurrentFile(CURRENT);
		host.idle(); // there is no such file yet
		// Merging must carry OLD's entry into the current map, delete the OLD file and report that
		// with DELETED, putting the file name in FROM_URI.
		cache().mergeCache(OLD);
		host.idle();
		assertTrue(cache().isCached(url));
		assertEquals(path, cache().getCachePath(url));
		assertFalse(app.getFileStreamPath(OLD).exists());
		assertEquals(OLD, received("DELETED").getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws IOException {
		cache().setCurrentFile(OLD);
		host.idle();
		cache().startDownload(url, false, true, autoplay());
		// Switching files before idle() runs the download means its entry must land in OLD's
		// index, not in CURRENT's: isLoaded is false here, while OLD loaded fresh from disk holds
		// it with an existing file.
		cache().setCurrentFile(CURRENT); // before the download ends
		host.idle();
		assertEquals(1, autoplaysSent());
		assertNotNull(received("DOWNLOADED"));
		assertFalse(cache().isLoaded(url));
		AudioCacheMap old = AudioCacheMap.load(app, OLD);
		assertTrue(old.isCached(url));
		assertTrue(new File(old.getCachePath(url)).exists());
	}

	@Test
	public void cancelDownloadLeavesTheItemCancelled() {
		cache().startDownload(url, false, false, null);
		// The cancel is issued before idle(), so the loopers have not yet processed the download
		// when it arrives.
		cache().cancelDownload(url);
		host.idle();
		assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(url).state);
		assertFalse(new File(cache().getCachePath(url)).exists());
		assertNull(received("DOWNLOADED"));
	}

	/* The cache service as the screens reach it, through its binder. */
	private AudioCacheService cache() {
		// The binder holds the service only weakly; get() returns it because the host keeps the
		// controller in its running map.
		return ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(new Intent()))
				.serviceRef.get();
	}

	private String downloadInto(String filename) {
		cache().setCurrentFile(filename);
		host.idle();
		return download(null);
	}

	private String download(PendingIntent autoplay) {
		// AUTOPLAY is true exactly when an intent is given, so download(null) asks for no
		// autoplay.
		app.startService(command("DOWNLOAD", url).putExtra(EXTRA + "AUTOPLAY", autoplay != null)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		host.idle();
		return cache().getCachePath(url);
	}

	/* Stops the cache service and forgets the maps it registered: the next one starts from the files. */
	private void restart() {
		host.destroy(AudioCacheService.class);
		AudioCacheService.registerCache(CURRENT, null);
		AudioCacheService.registerCache(OLD, null);
		broadcasts.clear();
	}

	private Intent command(String action, String from) {
		return new Intent("com.JalsaVo.Fullalbum.AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", from);
	}

	private PendingIntent autoplay() {
		// A global broadcast, not a local one: autoplaysSent() counts it among the shadow
		// application's sent broadcasts.
		return PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
	}

	private long autoplaysSent() {
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.AUTOPLAY".equals(i.getAction())).count();
	}

	private Intent received(String action) {
		for (Intent intent : broadcasts) {
			// The dot before the suffix keeps a short name such as "SAVED" from matching an action
			// that merely ends in those letters.
			if (intent.getAction().endsWith("." + action))
				return intent;
		}
		return null;
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void serve(String path, int code, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// Sends the body length as a fixed Content-Length, so the client knows when the body
			// ends.
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}
}
