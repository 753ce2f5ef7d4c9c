package com.calneNor;

import android.content.Context;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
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

	private static Random random;

	String id;
	String name;
	String detailsClass;
	PlaylistOrder order = PlaylistOrder.AUTOMATIC;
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
		return index != -1 && index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	int indexOfUri(String uri) {
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Lists are the same playlist when they have the same id, whatever their tracks. */
	boolean isSamePlaylist(Playlist other) {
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
			if (!getItem(i).isSameTrack(other.getItem(i))) {
				return false;
			}
		}
		return true;
	}

	/** True when both lists would play the same tracks one after another. */
	boolean hasSameOrder(Playlist other) {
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
			return isValidIndex(currentIndex);
		}
		int p = positionOf(currentIndex) + 1;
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
			return -1;
		}
		return index;
	}

	void add(AudioItem item) {
		items.add(item);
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

		private final String id;
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile boolean cancelled;
		private volatile boolean running;

		PlaylistExpander(Context context) {
			this(null, null);
		}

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
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
					if (type == AudioItem.TrackType.FEED) {
						// TODO issue 4: fetch the feed and add its entries.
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

		Playlist build() {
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
			for (AudioItem track : tracks) {
				playlist.add(track);
			}
			return playlist;
		}

		boolean isRunning() {
			return running;
		}

		boolean isPending() {
			return false;
		}

		boolean isCancelled() {
			return cancelled;
		}

		void cancel() {
			cancelled = true;
		}
	}

	/** Saves a playlist to a file in the app's private files and reads it back. */
	static class PlaylistLoader {
		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile State state = State.PENDING;
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		void load(Context context, String filename) throws IOException {
			// TODO issue 4
			throw new FileNotFoundException(filename);
		}

		void save(Context context, String filename) throws IOException {
			// TODO issue 4
			throw new IOException(filename);
		}

		Playlist toPlaylist(Context context) {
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
