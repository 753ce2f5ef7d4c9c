/*
 * Keeps tracks, the current index and an optional shuffled order together. It maps between a play
 * position and a track index through trackAt and positionOf, which next, previous and hasSameOrder
 * all go through. Shuffle state is repaired lazily: any position lookup in SHUFFLE mode draws a
 * new order when the stored one is missing or of the wrong size. PlaylistExpander builds a
 * playlist from resource arrays and fetches feeds over HTTP, while PlaylistLoader saves and
 * restores one as JSON with a save time; both keep cancellable state that other threads poll.
 */
package com.calneNor;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its current track, its play order and its modes. The order is the
 * list's own unless the list is shuffled; a shuffled order is kept beside the list.
 */
public class Playlist {

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum PlaylistShuffleMode { SEQUENTIAL, SHUFFLE }

	enum PlaylistOrder { AUTOMATIC }

	/** MANUAL is a user's next; COMPLETED follows a track that played to its end. */
	enum NextTrackEventType { MANUAL, COMPLETED }

	/**
	 * Shared by all playlists and created once by prepare; the static lock on the class keeps two
	 * threads from creating it twice.
	 */
	private static Random random;

	String id;
	String name;
	String detailsClass;
	PlaylistOrder order = PlaylistOrder.AUTOMATIC;
	/**
	 * Volatile, so a change made on one thread is seen by reads on others.
	 */
	volatile AudioService.PlaylistPlayState playState = AudioService.PlaylistPlayState.Stopped;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;

	/** Metadata that the playlist managers carry from one copy of a list into the next. */
	String containerSelector, linkSelector, titleSelector, descriptionSelector;
	String basePath, fileSuffix, filePrefix, defaultType;
	String folder, format, language, version;
	String description, author, artwork, category, link, genre;

	private final List<AudioItem> items = new ArrayList<>();
	/** Play position -> track index; null while the list plays in its own order. */
	private int[] shuffleOrder;
	/**
	 * Starts at -1; add sets it to 0 with the first item, and setCurrentIndex ignores out-of-range
	 * values.
	 */
	private int currentIndex = -1;

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** Makes ready the shared state that playlists use to shuffle. */
	static synchronized void prepare() {
		if (random == null) {
			random = new Random();
		}
	}

	/** A list is expandable when one of its tracks is a feed whose entries must be fetched. */
	static boolean isExpandable(Context context, int typesArray, int filesArray) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArray);
		String[] files = res.getStringArray(filesArray);
		// Only pairs present in both arrays are checked, so a type with no matching file is
		// ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.FEED) {
				return true;
			}
		}
		return false;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		// Out of range, including -1, gives null instead of an exception.
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The address of the track at the index, or null. */
	String getTrack(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	boolean isCurrentIndex(int index) {
		// The -1 test keeps an empty list from matching an index of -1.
		return index != -1 && index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	int indexOfUri(String uri) {
		// A null address matches nothing and gives -1; when addresses repeat, the first equal
		// track wins.
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Lists are the same playlist when they have the same id, whatever their tracks. */
	boolean isSamePlaylist(Playlist other) {
		// With a null id, only the same object matches.
		return other != null && (other == this || id != null && id.equals(other.id));
	}

	/** True for the same playlist with the same tracks in the same order. */
	boolean isEqualTo(Object o) {
		if (!(o instanceof Playlist) || !isSamePlaylist((Playlist) o)) {
			return false;
		}
		Playlist other = (Playlist) o;
		if (other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			// Tracks are compared with AudioItem.isSameTrack in list order; any shuffle order is
			// ignored here.
			if (!getItem(i).isSameTrack(other.getItem(i))) {
				return false;
			}
		}
		return true;
	}

	/** True when both lists would play the same tracks one after another. */
	boolean hasSameOrder(Playlist other) {
		// Compares play order, with each list going through its own trackAt, so two lists whose
		// items are stored differently can still match. Calling it may draw a new shuffle order
		// for either list.
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int p = 0; p < size(); p++) {
			if (!getItem(trackAt(p)).isSameTrack(other.getItem(other.trackAt(p)))) {
				return false;
			}
		}
		return true;
	}

	/** Draws a new play order that starts with the current track. */
	void shuffle() {
		prepare();
		// With five tracks and current index 2, the others (0, 1, 3, 4) are shuffled, say to 4, 0,
		// 3, 1, and 2 is put in front: 2, 4, 0, 3, 1. With no valid current index, all tracks are
		// shuffled.
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				order.add(i);
			}
		}
		Collections.shuffle(order, random);
		if (isValidIndex(currentIndex)) {
			order.add(0, currentIndex);
		}
		// The order always has one entry per track, which is what isShuffled checks for.
		shuffleOrder = new int[order.size()];
		for (int p = 0; p < shuffleOrder.length; p++) {
			shuffleOrder[p] = order.get(p);
		}
	}

	/**
	 * Moves to the track that follows the current one in play order. A finished track repeats
	 * under ONE_TRACK; past the last track the list starts again only under ALL_TRACKS.
	 *
	 * @return false when there is no next track; the current index then stays
	 */
	boolean next(NextTrackEventType event) {
		if (items.isEmpty()) {
			return false;
		}
		if (event == NextTrackEventType.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			// The index is left as it is, so the same track plays again; an empty list was ruled
			// out above.
			return isValidIndex(currentIndex);
		}
		// With no current position (-1) this gives 0, the first track in play order. With order 2,
		// 4, 0, 3, 1 and current 4, the current track sits at position 1, so position 2 (track 0)
		// becomes current.
		int p = positionOf(currentIndex) + 1;
		// With five tracks, p reaches 5 past the last track, and it wraps to 0 only under
		// ALL_TRACKS.
		if (p >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			p = 0;
		}
		currentIndex = trackAt(p);
		return true;
	}

	/**
	 * Moves to the track before the current one in play order; from the first track only
	 * ALL_TRACKS goes round to the last.
	 *
	 * @return false when there is no previous track; the current index then stays
	 */
	boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// From position 0, or with no current position, p is negative; ALL_TRACKS wraps to the
		// last position in play order.
		int p = positionOf(currentIndex) - 1;
		if (p < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			p = items.size() - 1;
		}
		currentIndex = trackAt(p);
		return true;
	}

	private boolean isShuffled() {
		// A list set to SHUFFLE without an order of its size (a copy loaded with the saved mode) draws one.
		if (shuffleMode == PlaylistShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.length != items.size())) {
			shuffle();
		}
		return shuffleMode == PlaylistShuffleMode.SHUFFLE;
	}

	/**
	 * Both this and positionOf may redraw the shuffle order, so a mere lookup can change
	 * shuffleOrder.
	 */
	private int trackAt(int position) {
		return isShuffled() ? shuffleOrder[position] : position;
	}

	private int positionOf(int index) {
		if (isShuffled()) {
			for (int p = 0; p < shuffleOrder.length; p++) {
				if (shuffleOrder[p] == index) {
					return p;
				}
			}
			// An index not in the order, such as -1, counts as coming before the first position.
			return -1;
		}
		return index;
	}

	void add(AudioItem item) {
		items.add(item);
		// The first item becomes current and later adds leave the index alone. A shuffled list
		// draws a fresh order on its next lookup, because the stored order is now too short.
		if (currentIndex == -1) {
			currentIndex = 0;
		}
	}

	/**
	 * Builds a playlist from track arrays. Plain tracks become items as they are; a feed track is
	 * replaced by the entries that its feed lists.
	 */
	static class PlaylistExpander {
		String playlistName;
		PlaylistOrder playlistOrder = PlaylistOrder.AUTOMATIC;
		PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String detailsClass;
		String containerSelector, linkSelector, titleSelector, descriptionSelector;
		String basePath, fileSuffix, filePrefix, defaultType;
		String folder, format, language, version;
		String description, author, artwork, category, link, genre;

		private static final int FEED_TIMEOUT_MILLIS = 15000;

		private final String id;
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * These flags are volatile so another thread can cancel the expander, or poll it, while
		 * addTracks runs.
		 */
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean started;
		/** Set when a feed could not be fetched or read; build() then gives no playlist. */
		private volatile boolean failed;

		PlaylistExpander(Context context) {
			this(null, null);
		}

		/**
		 * When id is null, build uses the name as the playlist's id.
		 */
		PlaylistExpander(String id, String name) {
			this.id = id;
			this.playlistName = name;
		}

		PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(files), res.getStringArray(titles),
			                 res.getStringArray(descriptions), res.getStringArray(types));
		}

		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// started stays set after the call, so isPending is false from then on; running is
			// cleared in finally even if a lookup throws.
			started = true;
			running = true;
			try {
				// The loop stops at the first failed feed or at a cancel, and build then gives
				// null if a feed failed. titles, descriptions and types must be at least as long
				// as files.
				for (int i = 0; i < files.length && !cancelled && !failed; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
					if (type == AudioItem.TrackType.FEED) {
						try {
							tracks.addAll(fetchFeed(files[i]));
						}
						catch (IOException | XmlPullParserException e) {
							e.printStackTrace();
							failed = true;
						}
					}
					else {
						tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			}
			finally {
				running = false;
			}
			return this;
		}

		/** Fetches a podcast feed and returns its entries that have an enclosure, as file tracks. */
		private List<AudioItem> fetchFeed(String address) throws IOException, XmlPullParserException {
			List<AudioItem> entries = new ArrayList<>();
			// The connection is closed in finally whatever happens; any status other than 200
			// fails the whole expansion.
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(FEED_TIMEOUT_MILLIS);
			connection.setReadTimeout(FEED_TIMEOUT_MILLIS);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(address + ": HTTP " + connection.getResponseCode());
				}
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding tells the parser to detect it from the document.
				parser.setInput(in, null);
				AudioItem entry = null;
				// Walks the feed event by event and stops early on cancel; in that case only the
				// entries completed so far are returned.
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled;
				     event = parser.next()) {
					// getName is null for text events, so only start and end tags can match below.
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(tag)) {
							// title, description and enclosure are read only inside an item, so
							// channel-level ones are skipped.
							entry = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
						}
						else if (entry != null && "title".equals(tag)) {
							entry.title = parser.nextText().trim();
						}
						else if (entry != null && "description".equals(tag)) {
							entry.description = parser.nextText().trim();
						}
						else if (entry != null && "enclosure".equals(tag)) {
							// The enclosure's url attribute becomes the track address; it is null
							// when the attribute is absent.
							entry.uri = parser.getAttributeValue(null, "url");
						}
					}
					else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						// Entries without an enclosure url are dropped.
						if (entry.uri != null) {
							entries.add(entry);
						}
						entry = null;
					}
				}
			}
			finally {
				connection.disconnect();
			}
			return entries;
		}

		/** The playlist of the tracks added, or null when a feed could not be expanded. */
		Playlist build() {
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist(id != null ? id : playlistName, playlistName);
			playlist.order = playlistOrder;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.detailsClass = detailsClass;
			playlist.containerSelector = containerSelector;
			playlist.linkSelector = linkSelector;
			playlist.titleSelector = titleSelector;
			playlist.descriptionSelector = descriptionSelector;
			playlist.basePath = basePath;
			playlist.fileSuffix = fileSuffix;
			playlist.filePrefix = filePrefix;
			playlist.defaultType = defaultType;
			playlist.folder = folder;
			playlist.format = format;
			playlist.language = language;
			playlist.version = version;
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.link = link;
			playlist.genre = genre;
			// Fields are copied from the expander as they are at this call; tracks go through add,
			// so the first track becomes current.
			for (AudioItem track : tracks) {
				playlist.add(track);
			}
			return playlist;
		}

		boolean isRunning() {
			return running;
		}

		/** An expander is pending from its creation until its tracks are first added. */
		boolean isPending() {
			return !started && !cancelled;
		}

		boolean isCancelled() {
			return cancelled;
		}

		void cancel() {
			// This only sets the flag; addTracks and fetchFeed see it at their next loop test.
			cancelled = true;
		}
	}

	/** Saves a playlist to a file in the app's private files and reads it back. */
	static class PlaylistLoader {
		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * CANCELLED is written to this field directly; because the field is volatile, load's read
		 * loop sees the change between chunks.
		 */
		volatile State state = State.PENDING;
		/**
		 * Milliseconds since the epoch of the last save, set by save or read back by load.
		 */
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist saved in the file and the time it was saved.
		 *
		 * @throws FileNotFoundException when there is no such file
		 * @throws IOException when the file cannot be read or is not a saved playlist
		 */
		void load(Context context, String filename) throws IOException {
			// A loader cancelled before it starts returns quietly and leaves its playlist,
			// timestamp and state unchanged.
			if (!begin()) {
				return;
			}
			try {
				InputStream in = new FileInputStream(fileFor(context, filename));
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					// The cancel is checked between 8 KB chunks, so reading a large file stops
					// soon after a cancel.
					for (int n; (n = in.read(buffer)) != -1 && state != State.CANCELLED; ) {
						text.write(buffer, 0, n);
					}
				}
				finally {
					in.close();
				}
				// A cancelled read returns without error and without replacing the playlist or
				// timestamp; the state stays CANCELLED.
				if (state == State.CANCELLED) {
					return;
				}
				JSONObject json = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
				// The playlist and timestamp are replaced only after both have parsed, so a bad
				// file leaves the old values.
				Playlist loaded = fromJson(json);
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				finish(State.DONE);
			}
			catch (IOException e) {
				finish(State.FAILED);
				throw e;
			}
			catch (JSONException | RuntimeException e) {
				finish(State.FAILED);
				throw new IOException(filename + ": not a saved playlist", e);
			}
		}

		/** Writes the playlist to the file together with the time it is saved. */
		void save(Context context, String filename) throws IOException {
			// A save is written even when cancelled: the managers leave a save to finish.
			begin();
			try {
				// The same time is written to the file and, after a good write, kept in timestamp.
				long now = System.currentTimeMillis();
				JSONObject json = toJson(playlist);
				json.put("timestamp", now);
				OutputStream out = new FileOutputStream(fileFor(context, filename));
				try {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				finally {
					out.close();
				}
				timestamp = now;
				finish(State.DONE);
			}
			catch (IOException e) {
				finish(State.FAILED);
				throw e;
			}
			catch (JSONException | RuntimeException e) {
				finish(State.FAILED);
				throw new IOException(filename + ": playlist cannot be saved", e);
			}
		}

		/** @return false when the work was cancelled before it began */
		private synchronized boolean begin() {
			if (state == State.CANCELLED) {
				return false;
			}
			state = State.RUNNING;
			return true;
		}

		/** A cancel that came while working is kept. */
		private synchronized void finish(State end) {
			if (state != State.CANCELLED) {
				state = end;
			}
		}

		/** A name is a file in the app's private files; an absolute path is used as it is. */
		private static File fileFor(Context context, String filename) {
			File file = new File(filename);
			// For example, list.json becomes a file in getFilesDir, while a path starting with /
			// is used unchanged.
			return file.isAbsolute() ? file : new File(context.getFilesDir(), filename);
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			// Null fields are left out, since put with a null value removes the key; fromJson
			// reads them back as null through optString.
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("detailsClass", playlist.detailsClass);
			json.put("order", playlist.order.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			// Saved as an index into tracks, not as a play position.
			json.put("currentIndex", playlist.currentIndex);
			// The shuffle order is saved whenever one exists, even in SEQUENTIAL mode.
			if (playlist.shuffleOrder != null) {
				JSONArray shuffleOrder = new JSONArray();
				for (int index : playlist.shuffleOrder) {
					shuffleOrder.put(index);
				}
				json.put("shuffleOrder", shuffleOrder);
			}
			json.put("containerSelector", playlist.containerSelector).put("linkSelector", playlist.linkSelector)
			    .put("titleSelector", playlist.titleSelector).put("descriptionSelector", playlist.descriptionSelector)
			    .put("basePath", playlist.basePath).put("fileSuffix", playlist.fileSuffix)
			    .put("filePrefix", playlist.filePrefix).put("defaultType", playlist.defaultType)
			    .put("folder", playlist.folder).put("format", playlist.format)
			    .put("language", playlist.language).put("version", playlist.version)
			    .put("description", playlist.description).put("author", playlist.author)
			    .put("artwork", playlist.artwork).put("category", playlist.category)
			    .put("link", playlist.link).put("genre", playlist.genre);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject track = new JSONObject();
				track.put("uri", item.uri);
				track.put("title", item.title);
				track.put("description", item.description);
				// type is required when the track is read back; the other track fields may be
				// missing.
				track.put("type", item.type.name());
				track.put("album", item.album);
				track.put("artist", item.artist);
				track.put("year", item.year);
				tracks.put(track);
			}
			json.put("tracks", tracks);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null));
			playlist.detailsClass = json.optString("detailsClass", null);
			// order, repeatMode, shuffleMode, tracks, currentIndex and each track's type are
			// required; a missing key throws JSONException.
			playlist.order = PlaylistOrder.valueOf(json.getString("order"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.shuffleMode = PlaylistShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.containerSelector = json.optString("containerSelector", null);
			playlist.linkSelector = json.optString("linkSelector", null);
			playlist.titleSelector = json.optString("titleSelector", null);
			playlist.descriptionSelector = json.optString("descriptionSelector", null);
			playlist.basePath = json.optString("basePath", null);
			playlist.fileSuffix = json.optString("fileSuffix", null);
			playlist.filePrefix = json.optString("filePrefix", null);
			playlist.defaultType = json.optString("defaultType", null);
			playlist.folder = json.optString("folder", null);
			playlist.format = json.optString("format", null);
			playlist.language = json.optString("language", null);
			playlist.version = json.optString("version", null);
			playlist.description = json.optString("description", null);
			playlist.author = json.optString("author", null);
			playlist.artwork = json.optString("artwork", null);
			playlist.category = json.optString("category", null);
			playlist.link = json.optString("link", null);
			playlist.genre = json.optString("genre", null);
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
				                               track.optString("description", null),
				                               AudioItem.TrackType.valueOf(track.getString("type")));
				item.album = track.optString("album", null);
				item.artist = track.optString("artist", null);
				item.year = track.optString("year", null);
				// add makes the first track current, so the index set below overrides it only when
				// that index is in range; a saved -1 or too-large index leaves track 0 current.
				playlist.add(item);
			}
			playlist.setCurrentIndex(json.getInt("currentIndex"));
			JSONArray shuffleOrder = json.optJSONArray("shuffleOrder");
			if (shuffleOrder != null) {
				// The saved order is taken as it is; if its length no longer matches the tracks,
				// isShuffled draws a new one on first use.
				playlist.shuffleOrder = new int[shuffleOrder.length()];
				for (int p = 0; p < shuffleOrder.length(); p++) {
					playlist.shuffleOrder[p] = shuffleOrder.getInt(p);
				}
			}
			return playlist;
		}

		Playlist toPlaylist(Context context) {
			// Gives the playlist last loaded, or else the one passed to the constructor, or null
			// if there is neither.
			return playlist;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		boolean isPending() {
			return state == State.PENDING;
		}

		boolean isFailed() {
			return state == State.FAILED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
