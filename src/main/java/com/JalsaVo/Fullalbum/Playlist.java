package com.JalsaVo.Fullalbum;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks, its current track, and the modes that decide how it steps through them.
 * Its id is also the folder under the app's assets that holds its packaged tracks.
 */
public class Playlist {

	public enum PlaylistMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** How the playlist entries of a list are expanded. */
	public enum ExpandMode {
		AUTOMATIC
	}

	/** Why the list steps on: the user asked (MANUAL), or the current track came to its end (AUTOMATIC). */
	public enum AdvanceType {
		MANUAL, AUTOMATIC
	}

	/** A PLS line: File<n>=location or Title<n>=title. */
	private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

	/** The app, whose assets the managers' builders (made without a context) read. */
	private static Context appContext;
	private static Random random;

	public final String id;
	public final String title;
	public final String assetFolder;
	public String description;
	public String author;
	public String category;
	public String language;
	public String artworkUri;
	public String baseUri;
	/** The screen that plays this list (the playback notification opens it). */
	public String ownerClassName;
	/** When the list was made, built or expanded (ms since the epoch); a loaded list keeps its file's. */
	public final long timestamp;
	public PlaylistMode playlistMode;
	public RepeatMode repeatMode;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex;
	/** The shuffled play order (track indices), drawn by shuffle(). */
	private List<Integer> order;

	private Playlist(PlaylistBuilder builder) {
		id = builder.playlistId;
		title = builder.title;
		assetFolder = id;
		description = builder.description;
		author = builder.author;
		category = builder.category;
		language = builder.language;
		artworkUri = builder.artworkUri;
		baseUri = builder.baseUri;
		ownerClassName = builder.ownerClassName;
		timestamp = builder.timestamp != 0 ? builder.timestamp : System.currentTimeMillis();
		playlistMode = builder.playlistMode;
		repeatMode = builder.repeatMode;
		items = new ArrayList<AudioItem>(builder.items);
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/** True when one of the entries of the screen's arrays is a playlist to expand. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes), files = res.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TrackType.parse(types[i]) == TrackType.PLAYLIST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** Makes sure the random source that shuffles every list is there. */
	public static synchronized void ensureLoaded() {
		if (random == null) {
			random = new Random();
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The track at index, or null. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The current track's index, -1 when there is none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/** The uri of the track at index, or null. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Draws a new shuffled play order that starts at the current track. */
	public void shuffle() {
		ensureLoaded();
		order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				order.add(i);
			}
		}
		Collections.shuffle(order, random);
		if (isValidIndex(currentIndex)) {
			order.add(0, currentIndex);
		}
	}

	/**
	 * Steps to the next track in the play order. At a track's end (AUTOMATIC) repeat ONE_TRACK keeps
	 * the track; a MANUAL step moves on as with repeat OFF. Past the last track it wraps under
	 * ALL_TRACKS, otherwise it stays and returns false.
	 */
	public boolean next(AdvanceType type) {
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		return step(1);
	}

	/** Steps back in the play order; before the first track it wraps under ALL_TRACKS, otherwise stays (false). */
	public boolean previous() {
		return step(-1);
	}

	private boolean step(int delta) {
		int n = items.size();
		if (n == 0) {
			return false;
		}
		boolean shuffled = playlistMode == PlaylistMode.SHUFFLE;
		if (shuffled && order == null) {
			shuffle();
		}
		int position = shuffled ? order.indexOf(currentIndex) : currentIndex;
		position = position < 0 ? 0 : position + delta;
		if (position < 0 || position >= n) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = (position + n) % n;
		}
		currentIndex = shuffled ? order.get(position) : position;
		return true;
	}

	/** The same playlist (the same id): the service plays this one when it holds a playlist that matches. */
	public boolean matches(Playlist other) {
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	/** Strict equality: the same playlist with the same tracks in the same order and the same current track. */
	public boolean isSameAs(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		return matches(playlist) && hasSameTracks(playlist) && currentIndex == playlist.currentIndex;
	}

	/** The same tracks in the same order. */
	public boolean hasSameTracks(Playlist other) {
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The whole content of a stream, read as UTF-8; the stream is closed. */
	private static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** A job that the managers may cancel from another thread while it runs on their worker thread. */
	static class Task {
		public volatile PlaylistFileTask.LoadState state = PlaylistFileTask.LoadState.PENDING;

		public boolean isPending() {
			return state == PlaylistFileTask.LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFileTask.LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistFileTask.LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == PlaylistFileTask.LoadState.FAILED;
		}

		public synchronized void cancel() {
			state = PlaylistFileTask.LoadState.CANCELLED;
		}

		/** Marks the job running; false when it was cancelled before it started. */
		synchronized boolean start() {
			if (isCancelled()) {
				return false;
			}
			state = PlaylistFileTask.LoadState.RUNNING;
			return true;
		}

		/** Ends a running job (a cancelled one stays cancelled). */
		synchronized void finish(PlaylistFileTask.LoadState end) {
			if (isRunning()) {
				state = end;
			}
		}
	}

	/**
	 * Builds a playlist: a screen's from its four arrays, or a manager's by expanding them, each
	 * playlist entry (M3U or PLS, in the assets under the playlist's folder or at a URL) replaced by
	 * the tracks it lists.
	 */
	public static class PlaylistBuilder extends Task {
		/** The playlist's id, which is also its asset folder. */
		public String playlistId;
		public String title;
		public String description;
		public String author;
		public String category;
		public String language;
		public String artworkUri;
		public String baseUri;
		public String ownerClassName;
		/** The time a loaded list was made; 0 stamps the list when it is built. */
		long timestamp;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistBuilder(Context context) {
			appContext = context.getApplicationContext();
		}

		public PlaylistBuilder(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		/** Adds the tracks of a screen's arrays as they are. */
		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
				int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes), titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes), types = res.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(titles[i], descriptions[i], files[i], TrackType.parse(types[i])));
			}
			return this;
		}

		/**
		 * Adds the tracks, each playlist entry replaced by the tracks it lists. A playlist that can't be
		 * read fails the build; cancel() stops it between entries and lines.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (!start()) {
				return this;
			}
			try {
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					TrackType type = TrackType.parse(types[i]);
					if (type == TrackType.PLAYLIST) {
						addPlaylistTracks(files[i], descriptions[i]);
					} else {
						items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
					}
				}
				finish(PlaylistFileTask.LoadState.DONE);
			} catch (IOException e) {
				finish(PlaylistFileTask.LoadState.FAILED);
			}
			return this;
		}

		/** Reads an M3U or PLS playlist and adds its tracks: relative locations of a URL's list resolved against it. */
		private void addPlaylistTracks(String file, String description) throws IOException {
			boolean remote = new AudioItem(null, null, file, TrackType.PLAYLIST).includesUrl();
			String text = readText(remote ? new URL(file).openStream()
					: appContext.getAssets().open(playlistId + "/" + file));
			TreeMap<Integer, String[]> tracks = new TreeMap<Integer, String[]>(); // number -> location, title
			boolean pls = false;
			String extTitle = null;
			for (String line : text.split("\r?\n|\r")) {
				if (isCancelled()) {
					return;
				}
				line = line.trim();
				Matcher m = PLS_LINE.matcher(line);
				if (line.equalsIgnoreCase("[playlist]")) {
					pls = true;
				} else if (pls && m.matches()) {
					Integer number = Integer.valueOf(m.group(2));
					if (!tracks.containsKey(number)) {
						tracks.put(number, new String[2]);
					}
					tracks.get(number)[m.group(1).equalsIgnoreCase("file") ? 0 : 1] = m.group(3).trim();
				} else if (line.startsWith("#EXTINF:")) {
					extTitle = line.substring(line.indexOf(',') + 1).trim();
				} else if (!pls && line.length() > 0 && !line.startsWith("#")) {
					tracks.put(tracks.size(), new String[] { line, extTitle });
					extTitle = null;
				}
			}
			for (String[] track : tracks.values()) {
				if (track[0] != null) {
					String uri = remote ? new URL(new URL(file), track[0]).toString() : track[0];
					items.add(new AudioItem(track[1] != null ? track[1] : track[0], description, uri, TrackType.FILE));
				}
			}
		}

		/** The playlist; null when adding tracks failed or was cancelled. */
		public Playlist build() {
			return hasFailed() || isCancelled() ? null : new Playlist(this);
		}
	}

	/** Saves a playlist as JSON in the app's files folder, with the time it was made, and reads it back. */
	public static class PlaylistFileTask extends Task {

		public enum LoadState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/** When the loaded file's list was made (ms since the epoch). */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistFileTask() {
		}

		public PlaylistFileTask(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads a saved playlist: FileNotFoundException when there is none, failed when it holds no JSON. */
		public void load(Context context, String filename) throws IOException {
			if (!start()) {
				return;
			}
			String text = readText(context.openFileInput(filename));
			try {
				json = new JSONObject(text);
				timestamp = json.getLong("timestamp");
				finish(LoadState.DONE);
			} catch (JSONException e) {
				finish(LoadState.FAILED);
			}
		}

		/** The playlist that load() read. */
		public Playlist getPlaylist(Context context) throws IOException {
			try {
				PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("title", null));
				builder.description = json.optString("description", null);
				builder.author = json.optString("author", null);
				builder.category = json.optString("category", null);
				builder.language = json.optString("language", null);
				builder.artworkUri = json.optString("artworkUri", null);
				builder.baseUri = json.optString("baseUri", null);
				builder.ownerClassName = json.optString("ownerClassName", null);
				builder.timestamp = timestamp;
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
							track.getString("uri"), TrackType.valueOf(track.getString("trackType")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					builder.items.add(item);
				}
				return builder.build();
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/** Writes the playlist, stamped with the time it was made, to the file. */
		public void save(Context context, String filename) throws IOException {
			String text;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("description", item.description)
							.put("uri", item.uri).put("trackType", item.trackType.name()));
				}
				text = new JSONObject().put("timestamp", playlist.timestamp).put("id", playlist.id)
						.put("title", playlist.title).put("description", playlist.description)
						.put("author", playlist.author).put("category", playlist.category)
						.put("language", playlist.language).put("artworkUri", playlist.artworkUri)
						.put("baseUri", playlist.baseUri).put("ownerClassName", playlist.ownerClassName)
						.put("tracks", tracks).toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		}
	}
}
