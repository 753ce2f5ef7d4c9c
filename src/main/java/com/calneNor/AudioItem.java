/*
 * Describes one playlist track by its kind, address and tags, and passes it between components as
 * a Parcelable. Two tracks count as the same only by kind and address, not by title.
 */
package com.calneNor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

	/** The kinds of track; a playlist's track-type array names them in lower case. */
	enum TrackType {
		ASSET,
		FILE,
		STREAM,
		FEED;

		boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType fromName(String name) {
			// Trims and upper-cases with Locale.US, so " Stream " gives STREAM under any device
			// locale; an unknown name throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * Empty address and title; it has no link and cannot be cached.
	 */
	private static final AudioItem NONE = new AudioItem("", "", "", TrackType.FILE);

	String title;
	String description;
	String uri;
	String album;
	String artist;
	String year;
	TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The item that matches no track. */
	static AudioItem none() {
		return NONE;
	}

	static boolean areSameTrack(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	boolean isSameTrack(AudioItem other) {
		// A null address never matches, not even another null one.
		return other != null && type == other.type && uri != null && uri.equals(other.uri);
	}

	/** A track with a web address has a link that can be shared. */
	boolean hasLink() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** An asset's path in the app's assets: joined to the playlist's folder when one is set. */
	String getAssetPath(String folder) {
		// e.g. folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder returns
		// the uri unchanged.
		return folder == null || folder.length() == 0 ? uri : folder + "/" + uri;
	}

	/** Only remote files can be downloaded into the cache. */
	boolean isCacheable() {
		return type == TrackType.FILE && hasLink();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match createFromParcel exactly, because a Parcel is read back in
		// the order it was written.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// type.name() was written, so valueOf restores the same constant.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
			                               TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
