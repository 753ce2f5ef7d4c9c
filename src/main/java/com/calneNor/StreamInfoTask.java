/*
 * Looks up a stream server's status page in the background and reports the result on completion.
 * doInBackground builds the page address from the stream URL, reads the whole body and hands it to
 * parse. When this fails it returns null and records an error code in a field. onPostExecute then
 * reports that code with the saved stream URL and delivers either the parsed status or an empty
 * one, so the listener always receives onPlaylistLoaded.
 */
package com.calneNor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream's status page from its server. */
final class StreamInfoTask extends InfoTask<String, LoadedPlaylist> {
	/** The server could not be reached or read. */
	private static final int ERROR_UNREACHABLE = -1;
	/** The status page did not have the expected form. */
	private static final int ERROR_BAD_PAGE = -3;

	private static final int TIMEOUT_MILLIS = 15000;

	private final PlaylistEventListener listener;
	/**
	 * Saved by doInBackground so that onPostExecute can name the stream in an error report.
	 */
	private String streamUrl;
	/**
	 * Set only on the paths where doInBackground returns null, and read by onPostExecute.
	 */
	private int error;

	StreamInfoTask(PlaylistEventListener listener) {
		this.listener = listener;
	}

	@Override
	protected LoadedPlaylist doInBackground(String... urls) {
		streamUrl = urls[0];
		try {
			// The status page lives at the root of the stream's server: scheme://host:port/7.html.
			URL stream = new URL(streamUrl);
			// When the stream URL has no port, getPort gives -1 and the new URL uses the scheme's
			// default port; the stream URL's own path and query are dropped.
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			finally {
				connection.disconnect();
			}
			// ISO-8859-1 maps every byte to a character, so no byte in the body can make decoding
			// fail.
			LoadedPlaylist status = parse(body.toString("ISO-8859-1"));
			if (status == null) {
				error = ERROR_BAD_PAGE;
			}
			return status;
		}
		catch (IOException e) {
			// Also covers a malformed stream URL, because MalformedURLException is an IOException.
			error = ERROR_UNREACHABLE;
			return null;
		}
	}

	/*
	 * Not called once the task is cancelled. After an error the lookup still ends with the empty
	 * status, so the info dialog opens with the item's own title and description.
	 */
	@Override
	protected void onPostExecute(LoadedPlaylist status) {
		if (status == null) {
			listener.onPlaylistError(streamUrl, error);
			status = LoadedPlaylist.empty();
		}
		listener.onPlaylistLoaded(status);
	}

	/**
	 * Reads <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>; the song
	 * title is everything after the sixth comma. Null when the page has another form.
	 */
	static LoadedPlaylist parse(String html) {
		int start = html.indexOf("<body>");
		// Searching from just after the opening tag finds the closing tag that follows it; a page
		// missing either tag gives null.
		int end = html.indexOf("</body>", start + 1);
		if (start < 0 || end < 0) {
			return null;
		}
		// The limit of 7 keeps any further commas in the title, so 12,1,40,500,30,128,Artist -
		// Live, Part 2 gives the title Artist - Live, Part 2; six fields or fewer give null.
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		LoadedPlaylist status = new LoadedPlaylist();
		try {
			// Each field is trimmed before parsing, so spaces around the numbers are accepted, but
			// one non-integer field rejects the whole page.
			status.currentListeners = Integer.parseInt(fields[0].trim());
			status.status = Integer.parseInt(fields[1].trim());
			status.peakListeners = Integer.parseInt(fields[2].trim());
			status.maxListeners = Integer.parseInt(fields[3].trim());
			status.uniqueListeners = Integer.parseInt(fields[4].trim());
			status.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
		// The title is kept untrimmed, exactly as it appears on the page.
		status.songTitle = fields[6];
		return status;
	}
}
