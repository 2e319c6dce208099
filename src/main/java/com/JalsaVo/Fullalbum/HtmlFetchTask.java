package com.JalsaVo.Fullalbum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status page of a live stream's SHOUTCAST server (<scheme://host:port>/7.html, whose body is the
 * line CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE) and hands
 * the TrackInfo to its ResultListener; on a failure, first the stream URL and one of the failure codes below,
 * then TrackInfo.none().
 */
final class HtmlFetchTask extends MetadataLoadTask<String, TrackInfo> {

	/** The server answered, but not with a status line: asking it again is pointless. */
	static final int NOT_A_STATUS_LINE = -1;
	/** The server could not be reached or the answer was cut off: a later try may work. */
	static final int NETWORK_ERROR = -2;
	/** The server has no status page (an HTTP error), or the stream URL is none: asking again is pointless. */
	static final int NO_STATUS_PAGE = -3;

	interface ResultListener {
		void onTrackInfo(TrackInfo info);

		/** @param url the stream URL whose status page failed */
		void onFailure(String url, int code);
	}

	private final ResultListener listener;
	private String url;
	private int failure;

	HtmlFetchTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			// The status page sits on the stream's own host and port. A URL without a port gives
			// -1 here, and URL then uses the scheme's default.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			// a SHOUTCAST server answers browsers with its pages, anyone else with the stream
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// Any answer but 200, for example a 404, means the server has no status page.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					failure = NO_STATUS_PAGE;
					return null;
				}
				StringBuilder page = new StringBuilder();
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				try {
					// Lines are joined with no separator, so the status line stays one string.
					for (String line; (line = in.readLine()) != null; )
						page.append(line);
				} finally {
					in.close();
				}
				TrackInfo info = parse(page.toString());
				if (info == null)
					failure = NOT_A_STATUS_LINE;
				return info;
			} finally {
				connection.disconnect();
			}
		} catch (MalformedURLException e) {
			// A stream URL that cannot be parsed is treated as having no status page.
			failure = NO_STATUS_PAGE;
		} catch (IOException e) {
			failure = NETWORK_ERROR;
		}
		return null;
	}

	/** The status line of a page (its tags, e.g. <html><body>, dropped), or null when it holds none. */
	private static TrackInfo parse(String page) {
		// The limit of 7 keeps commas inside the song title: "5,1,9,100,3,128,A, B" gives "A, B"
		// as the last field.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
			return null;
		try {
			int[] numbers = new int[6];
			for (int i = 0; i < 6; i++)
				numbers[i] = Integer.parseInt(fields[i].trim());
			return new TrackInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (info == null) {
			// The failure is reported first. The screen then still receives TrackInfo.none().
			listener.onFailure(url, failure);
			info = TrackInfo.none(); // the screen then shows the track's own title and description
		}
		listener.onTrackInfo(info);
	}
}
