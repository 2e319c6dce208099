/*
 * Tests exercise Playlist and its builder without any screen. list builds small lists of numbered
 * tracks, and walk drives previous and next, recording the index after each step. serve registers
 * fixed bodies on a JDK HttpServer bound to a free loopback port, so M3U and PLS entries are
 * fetched over real HTTP. setUp starts the server and derives base from its port before each test,
 * and tearDown stops it with no delay. One test runs the builder on a second thread to check that
 * cancel from the test thread stops an expansion still waiting on the server.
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
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The playlist's stepping rules and the expansion of M3U and PLS entries read over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void nextAndPreviousAtBothEndsUnderEachRepeatMode() {
		Playlist playlist = list(3, Playlist.PlaylistMode.SEQUENTIAL);
		// From index 0: p stays at 0, n moves to 1, N moves to 2, then N and n both hold at 2
		// because the end is reached.
		assertEquals("0 1 2 2 2", walk(playlist, "pnNNn"));
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways. From 2, N wraps to 0, p wraps back to 2, p goes to 1 and n
		// to 2.
		assertEquals("0 2 1 2", walk(playlist, "Nppn"));
		// repeat one: the end of a track plays it again, a manual step moves on (and stops at the end)
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// Trace from index 2: N replays 2, n holds at the end, p goes to 1, N replays 1, then p
		// reaches 0 and p holds there.
		assertEquals("2 2 1 1 0 0", walk(playlist, "NnpNpp"));
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndVisitsEveryTrackOnce() {
		Playlist playlist = list(10, Playlist.PlaylistMode.SHUFFLE);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(4);
		// After shuffling, the current track keeps index 4, and nine manual steps under ALL_TRACKS
		// must reach the other nine tracks, so together with 4 the set has 10 entries.
		playlist.shuffle();
		assertEquals(4, playlist.getCurrentIndex());
		String order = walk(playlist, "nnnnnnnnn");
		Set<String> visited = new HashSet<String>(java.util.Arrays.asList(("4 " + order).split(" ")));
		assertEquals(10, visited.size());
		// Rules out the unshuffled order, which would run 5 through 9, then 0 through 3.
		assertNotEquals("5 6 7 8 9 0 1 2 3", order);
		// N from the last visited track wraps back to 4, and p returns to that last track, so
		// wrapping and previous both follow the shuffled order.
		assertEquals("4 " + order.substring(order.length() - 1), walk(playlist, "Np"));
	}

	@Test
	public void m3uAndPlsEntriesReadOverHttpAreReplacedByTheirTracks() {
		// "Artist - One" from #EXTINF titles the relative one.mp3, which resolves against the
		// list's folder to base + "list/one.mp3". The blank line is skipped. The absolute URL has
		// no EXTINF, so its own URL serves as its title.
		serve("list/a.m3u", "#EXTM3U\r\n#EXTINF:61,Artist - One\r\none.mp3\r\n\r\nhttp://127.0.0.1:1/two.mp3\r\n");
		// The expectation lists File1 before File2 although they appear reversed here. The
		// untitled y.mp3 takes its file name as title and resolves to base + "y.mp3".
		serve("b.pls", "[playlist]\nTitle2=Two\nFile2=http://127.0.0.1:1/two.mp3\nFile1=y.mp3\nNumberOfEntries=2\n");
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
		Playlist playlist = builder.addTracks(new String[] { base + "list/a.m3u", "local.mp3", base + "b.pls" },
				new String[] { "A", "Local", "B" }, new String[] { "a", "l", "b" },
				new String[] { "playlist", "file", "playlist" }).build();
		// Each playlist entry is replaced in place by its tracks: two from the M3U, then Local,
		// then two from the PLS, five in all.
		assertEquals("Artist - One " + base + "list/one.mp3, http://127.0.0.1:1/two.mp3 http://127.0.0.1:1/two.mp3, "
				+ "Local local.mp3, y.mp3 " + base + "y.mp3, Two http://127.0.0.1:1/two.mp3",
				PlaylistManagerTest.tracks(playlist));
		// An expanded track takes the description of the entry it came from, "a" here. The PLS
		// tracks are typed FILE.
		assertEquals("a", playlist.getItem(1).description);
		assertEquals(TrackType.FILE, playlist.getItem(4).trackType);
	}

	@Test
	public void cancelFromAnotherThreadStopsARunningExpansion() throws InterruptedException {
		final CountDownLatch release = new CountDownLatch(1);
		// The handler blocks on the latch, so the worker's addTracks stays inside its HTTP read
		// until the test releases it after cancelling.
		server.createContext("/slow.m3u", exchange -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("a.mp3\n".getBytes());
			exchange.close();
		});
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
		// A fresh builder reports pending before any addTracks call.
		assertTrue(builder.isPending());
		Thread worker = new Thread(() -> builder.addTracks(new String[] { base + "slow.m3u" }, new String[] { "S" },
				new String[] { "" }, new String[] { "playlist" }));
		worker.start();
		// Polling isRunning makes sure cancel lands during the expansion, not before it starts.
		while (!builder.isRunning()) {
			Thread.sleep(5);
		}
		builder.cancel();
		// The blocked read is released only after cancel, so the worker can finish and join
		// returns.
		release.countDown();
		worker.join();
		assertTrue(builder.isCancelled());
		// A cancelled builder yields no playlist.
		assertNull(builder.build());
	}

	private static Playlist list(int size, Playlist.PlaylistMode mode) {
		String[] files = new String[size], types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i + ".mp3";
			types[i] = "file";
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
		builder.playlistMode = mode;
		// File names also serve as titles and descriptions, e.g. "t3.mp3".
		return builder.addTracks(files, files, files, types).build();
	}

	/** Steps through the list (p previous, n next by hand, N next at a track's end): the index after each. */
	private static String walk(Playlist playlist, String steps) {
		StringBuilder indexes = new StringBuilder();
		for (char step : steps.toCharArray()) {
			if (step == 'p') {
				playlist.previous();
			} else {
				playlist.next(step == 'n' ? Playlist.AdvanceType.MANUAL : Playlist.AdvanceType.AUTOMATIC);
			}
			indexes.append(indexes.length() > 0 ? " " : "").append(playlist.getCurrentIndex());
		}
		return indexes.toString();
	}

	private void serve(String path, final String body) {
		server.createContext("/" + path, exchange -> {
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(body.getBytes("UTF-8"));
			exchange.close();
		});
	}
}
