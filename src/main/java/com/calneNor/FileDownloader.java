/*
 * Takes each request through a fixed series of checks: an earlier cancel, an existing target, the
 * HTTP status and the content type, then a buffered copy that polls for a cancel. The cancelled
 * set is the one piece of state shared between the main thread, which adds to it, and the worker
 * thread, which removes from it. Every broadcast is built from the request by result, so it
 * carries the request's three string extras back to the receiver.
 */
package com.calneNor;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH (written as TO_PATH + AudioCacheMap.TEMP_SUFFIX, then
 * renamed), one intent at a time, and reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR
 * as local broadcasts. A CANCEL is taken in onStartCommand, so it reaches the download running now.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.calneNor.FileDownloader.action.CANCEL";
	private static final String EXTRA = "com.calneNor.extra.";
	private static final long PROGRESS_INTERVAL_MS = 500;

	/** Addresses whose download is to stop; the worker thread takes them out. */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so the mark is in place while a download
		// runs on the worker; the cancel intent still joins the queue below.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String from = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// The download it was meant for has been stopped or had ended before.
			cancelled.remove(from);
			return;
		}
		File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// remove both tests and clears the mark, so a download cancelled while queued reports
		// CANCELLED once, and later requests for that address run.
		if (cancelled.remove(from)) {
			send(result(intent, "CANCELLED"));
			return;
		}
		// An existing target counts as downloaded unless OVERWRITE is set, and no connection is
		// made.
		if (to.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			send(downloaded(intent));
			return;
		}
		File temp = new File(to.getPath() + AudioCacheMap.TEMP_SUFFIX);
		HttpURLConnection connection = null;
		try {
			send(result(intent, "DOWNLOADING"));
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any semicolon is compared, trimmed and lower-cased, so
			// the refused list must hold lower-case types to match.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type " + type);
			}
			// getContentLength gives -1 when the length is unknown; TOTAL_BYTES passes it on
			// unchanged.
			long total = connection.getContentLength();
			to.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			boolean stopped = false;
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				long shown = 0;
				int n;
				// The cancel test runs before each read, so a cancel stops the copy within one
				// buffer, and its mark is cleared as it is seen.
				while (!(stopped = cancelled.remove(from)) && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					done += n;
					// shown starts at zero, so the first chunk always sends progress; after that,
					// progress goes out at most every half second.
					if (System.currentTimeMillis() - shown >= PROGRESS_INTERVAL_MS) {
						shown = System.currentTimeMillis();
						send(result(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (stopped) {
				temp.delete();
				send(result(intent, "CANCELLED"));
			} else if (temp.renameTo(to)) {
				send(downloaded(intent));
			} else {
				// A failed rename becomes an IOException so the catch removes the temporary file
				// and sends ERROR.
				throw new IOException("Unable to write " + to);
			}
		} catch (IOException e) {
			temp.delete();
			// Falls back to toString so ERROR_MESSAGE is not null when the exception has no
			// message.
			send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent result(Intent request, String what) {
		Intent intent = new Intent("com.calneNor.FileDownloader.broadcast." + what);
		// A filter matches an intent only if it lists all of the intent's categories, so
		// receivers' filters need CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"AUDIO_CACHE_FILENAME", "FROM_URI", "TO_PATH"}) {
			intent.putExtra(EXTRA + name, request.getStringExtra(EXTRA + name));
		}
		return intent;
	}

	private Intent downloaded(Intent request) {
		return result(request, "DOWNLOADED")
				.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
				.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
