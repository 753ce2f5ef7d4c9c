/*
 * Copies one audio item, from the app's assets or over HTTP, into shared storage and makes it the
 * system default for one sound type. onHandleIntent reads the item, folder and type from extras
 * and builds media store values whose title, MIME type and type flags follow them. From API 29 it
 * inserts a media store entry and writes into it; before that it writes a file to the public
 * folder and registers its path. A non-null entry URI becomes the default, and a local broadcast
 * reports success or error in every case.
 */
package com.calneNor;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/** Copies a track into shared storage and makes it the default sound of a type. */
public class SetRingtoneService extends IntentService {
	private static final String EXTRA_AUDIO_ITEM = "com.calneNor.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.calneNor.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.calneNor.SetRingtoneService.RINGTONE_TYPE";
	private static final String ACTION_BROADCAST_RINGTONE_SET = "com.calneNor.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_BROADCAST_ERROR = "com.calneNor.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A request without a type is treated as a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Starts as the error action and changes only once the default sound is set, so any caught
		// failure or a null entry URI ends in the error broadcast.
		String action = ACTION_BROADCAST_ERROR;
		try {
			// The name is the last path segment of the item's address, so an address ending
			// /media/song.wav gives song.wav; it names the copy and is the source of the guessed
			// MIME type. A null item throws here and ends as an error.
			String name = Uri.parse(item.uri).getLastPathSegment();
			// Alarm and notification types get their own public folders; every other type,
			// ringtone included, goes to the ringtones folder.
			String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
					type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
					Environment.DIRECTORY_RINGTONES;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			// For the three known types exactly one of these flags is true, and it matches the
			// folder chosen above.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			if (Build.VERSION.SDK_INT >= 29) {
				// Shared storage is written through the media store itself: the entry is made in
				// the type's folder first and the track is copied into it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					copy(item, folder, getContentResolver().openOutputStream(uri));
				}
			} else {
				// Before API 29 the file is written straight into the public folder and registered
				// with the media store only afterwards.
				File dir = Environment.getExternalStoragePublicDirectory(dirName);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(item, folder, new FileOutputStream(file));
				// The path is recorded after the copy, and the same path picks the media store
				// table that the entry is inserted into.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(
						MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			// A null URI means the media store gave no entry, so the default is left unchanged and
			// the error action stays.
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = ACTION_BROADCAST_RINGTONE_SET;
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		// The default category is added so that receivers whose filter lists it match; the
		// broadcast stays within the app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** Copies an asset, joined to the playlist folder as the player joins it, or a remote file. */
	private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
		// Declared outside the try so the finally can disconnect after both streams have closed.
		HttpURLConnection connection = null;
		// The stream passed in is owned here and is closed even when opening the input fails.
		try (OutputStream output = out) {
			InputStream in;
			if (item.isAsset()) {
				in = getAssets().open(item.getAssetPath(folder));
			} else {
				connection = (HttpURLConnection) new URL(item.uri).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				// Any status other than 200 throws before anything is written, so the sound file
				// never receives an error page.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
				}
				in = connection.getInputStream();
			}
			try (InputStream input = in) {
				// Copies in 8 KB chunks until read returns -1 at the end of the stream.
				byte[] buffer = new byte[8192];
				int count;
				while ((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
