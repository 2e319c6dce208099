package com.JalsaVo.Fullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request after the other, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. A file exists only once it is
 * complete. The CANCEL action drops the downloads of its URL requested before it, queued or running.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.JalsaVo.Fullalbum.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.JalsaVo.Fullalbum.FileDownloader.broadcast.";
	private static final String EXTRA = "com.JalsaVo.Fullalbum.extra.";

	/** The time of the last cancel request of each URL. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	private LocalBroadcastManager broadcaster;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/** Cancel requests are seen here, so that they reach the download running in onHandleIntent. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (ACTION_CANCEL.equals(request.getAction()))
			return;
		File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		File part = new File(file.getPath() + ".part");
		if (isCancelled(request)) {
			broadcaster.sendBroadcast(reply(request, "CANCELLED"));
			return;
		}
		if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			broadcaster.sendBroadcast(reply(request, "DOWNLOADED")); // a complete file is kept
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
				throw new IOException("Not an audio file: " + type);

			broadcaster.sendBroadcast(reply(request, "DOWNLOADING"));
			long total = connection.getContentLength(), done = 0, reported = 0;
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				for (int n; !(cancelled = isCancelled(request)) && (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
					done += n;
					// a report each hundredth of the file, 64 KiB apart at the least
					if (done - reported >= Math.max(total / 100, 1 << 16)) {
						reported = done;
						broadcaster.sendBroadcast(reply(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
								.putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				part.delete();
				broadcaster.sendBroadcast(reply(request, "CANCELLED"));
			} else if (part.renameTo(file)) {
				broadcaster.sendBroadcast(reply(request, "DOWNLOADED"));
			} else {
				throw new IOException("Unable to write " + file);
			}
		} catch (IOException | RuntimeException e) {
			part.delete();
			broadcaster.sendBroadcast(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/* A cancel request came after this download was requested. */
	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
	}

	private static Intent reply(Intent request, String what) {
		return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}
}
