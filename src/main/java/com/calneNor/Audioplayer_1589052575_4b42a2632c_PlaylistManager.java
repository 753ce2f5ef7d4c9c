/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist and checks its age, EXPAND adds tracks from string-array resources to the current
 * playlist, and SAVE writes the current playlist to a file. Results go out as local broadcasts.
 * Each status change is kept in a field and also written to shared preferences, which the static
 * helpers read back. A CANCEL intent is acted on in onStartCommand on the main thread, so it can
 * flag the loader or expander that onHandleIntent is using. Loaded and expanded playlists are kept
 * in a static field shared across the process.
 */
package com.calneNor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589052575_4b42a2632c_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. It is replaced only on a successful load or
     * expansion, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared, so this instance afterwards reports LOAD and
     * EXPAND work as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1589052575_4b42a2632c_PlaylistManager() {
        // The name only labels the worker thread.
        super("Audioplayer_1589052575_4b42a2632c_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unfinished work is cancelled, except while a save is in progress.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isPending() || this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // The expander is cancelled whenever it is pending or running, with no exception for any
        // status.
        if (!(this.expander == null || !(this.expander.isPending() || this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in the queue, so the cancel reaches work already in progress on
        // the worker thread.
        if (intent != null && "com.calneNor.Audioplayer_1589052575_4b42a2632c.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            String action = workIntent.getAction();
            if ("com.calneNor.Audioplayer_1589052575_4b42a2632c.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra("com.calneNor.PlaylistManager.extra.FILENAME");
                // The default age limit is 86400000 ms, which is one day. createLoadIntent passes
                // 0, which loadPlaylist treats as no limit.
                long maxAge = workIntent.getLongExtra("com.calneNor.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty name fails at once with ERROR_LOADING. The error broadcast
                // carries the filename only when it is not null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                boolean wasCancelled;
                // Cancellation is checked after loading ends, through the service flag, the
                // loader, or the expander field, which may still hold the expander of an earlier
                // EXPAND. Any of these gives CANCELLED_LOADING even if a playlist was built.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled())) {
                    wasCancelled = true;
                } else {
                    wasCancelled = this.expander != null ? this.expander.isCancelled() : false;
                }
                if (wasCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.calneNor.Audioplayer_1589052575_4b42a2632c.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is set before the broadcast is sent, so receivers can
                        // read it through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        i.putExtra("com.calneNor.PlaylistManager.extra.FILENAME", filename);
                        i.putExtra("com.calneNor.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // With no playlist and no cancel, the STATUS extra holds what loadPlaylist
                    // set: NOT_FOUND, STALE or ERROR_LOADING. It stays LOADING if the loader
                    // reported failure without throwing.
                    Intent i = new Intent();
                    i.setAction("com.calneNor.Audioplayer_1589052575_4b42a2632c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory("android.intent.category.DEFAULT");
                    i.putExtra("com.calneNor.PlaylistManager.extra.STATUS", this.status.name());
                    i.putExtra("com.calneNor.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(i);
                }
            } else if ("com.calneNor.Audioplayer_1589052575_4b42a2632c.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local, so the checks and the expansion below all use the same
                // playlist.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = current.id;
                // The four extras are resource ids of string arrays, and 0 is used when an extra
                // is absent.
                int filesArrayResId = workIntent.getIntExtra("com.calneNor.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesArrayResId = workIntent.getIntExtra("com.calneNor.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsArrayResId = workIntent.getIntExtra("com.calneNor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesArrayResId = workIntent.getIntExtra("com.calneNor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = workIntent.getStringExtra("com.calneNor.PlaylistManager.extra.FILENAME");
                boolean saveAfter;
                // An empty filename turns saving off. Otherwise SAVE_AFTER_EXPANDING decides, and
                // savePlaylist rejects a null name with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfter = workIntent.getBooleanExtra("com.calneNor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                } else {
                    saveAfter = false;
                }
                // Unlike LOAD, the flag is checked before any work, so a cancel that is already
                // recorded skips building entirely.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is stored in the field before the arrays are read, so a
                        // CANCEL during expansion can call cancel on it. It copies the current
                        // playlist's metadata, and build() gives the expanded playlist.
                        this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesArrayResId);
                            String[] titles = res.getStringArray(titlesArrayResId);
                            String[] descriptions = res.getStringArray(descriptionsArrayResId);
                            String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                            Playlist.PlaylistExpander newExpander = this.expander;
                            newExpander.description = current.description;
                            newExpander.author = current.author;
                            newExpander.artwork = current.artwork;
                            newExpander.link = current.link;
                            playlist = newExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that reached the expander takes precedence over a built playlist,
                // giving CANCELLED_EXPANDING with the playlist id read before expansion.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Gets the expanded playlist; currentPlaylist is only replaced below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.calneNor.Audioplayer_1589052575_4b42a2632c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        i.putExtra("com.calneNor.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(i);
                    }
                    // The save runs on this same thread after the EXPANDED broadcast, so receivers
                    // get EXPANDED before any SAVED or save error.
                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached when resources were null or build produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.calneNor.Audioplayer_1589052575_4b42a2632c.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE takes no playlist extra and writes whatever currentPlaylist holds. A null
                // playlist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, workIntent.getStringExtra("com.calneNor.PlaylistManager.extra.FILENAME"));
            } else if ("com.calneNor.Audioplayer_1589052575_4b42a2632c.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the stored
     * timestamp is fresh enough. Otherwise it returns null, and a cancelled or failed load leaves
     * the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        long playlistAge;
        // Stored in the field before loading, so CANCEL and onDestroy can mark it cancelled while
        // load runs.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The clock is read before load, so time spent reading the file does not add to
                // the age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!(this.loader.isCancelled() || this.loader.isFailed())) {
                    playlistAge = now - this.loader.timestamp;
                    // A maxAge of 0 or less disables the check, and a timestamp in the future
                    // gives a negative age and counts as stale. For example, with maxAge 86400000,
                    // a file saved 90000000 ms ago is STALE.
                    if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
                        playlist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Broadcasts SAVED on success. A null playlist, a null or empty filename, or an IOException
     * all fall through to ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, and while the status is SAVING, onDestroy leaves this
            // loader alone.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each change goes both to the field that broadcasts report and to shared preferences through
     * a synchronous commit, so the stored value is written before this returns.
     */
    private void setStatus(PlaylistStatus _status) {
        this.status = _status;
        saveStatus("STATUS", _status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.calneNor.Audioplayer_1589052575_4b42a2632c.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the last status written by any instance, or UNKNOWN when none has been stored. The
     * stored enum name is mapped back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.calneNor.Audioplayer_1589052575_4b42a2632c.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the stored value rather than a live service, so a status written by a
     * stopped instance still counts.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus mStatus = getStatus(contextWrapper);
        return mStatus == PlaylistStatus.LOADING || mStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus mStatus = getStatus(contextWrapper);
        return mStatus == PlaylistStatus.SAVING || mStatus == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.calneNor.Audioplayer_1589052575_4b42a2632c.PlaylistManager.action.LOAD", null, context, Audioplayer_1589052575_4b42a2632c_PlaylistManager.class);
        intent.putExtra("com.calneNor.PlaylistManager.extra.FILENAME", filename);
        // An age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra("com.calneNor.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Sent only after save returns without throwing.
     */
    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.calneNor.Audioplayer_1589052575_4b42a2632c.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.calneNor.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * STATUS always comes from the current field. Filename and playlist id are added only when not
     * null, so LOAD and SAVE errors carry a filename and EXPAND errors the playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.calneNor.Audioplayer_1589052575_4b42a2632c.PlaylistManager.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.calneNor.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            i.putExtra("com.calneNor.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.calneNor.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Action and broadcast names start with this prefix; extra keys use
     * "com.calneNor.PlaylistManager.extra." instead.
     */
    public static String getActionPrefix() {
        return "com.calneNor.Audioplayer_1589052575_4b42a2632c.PlaylistManager.";
    }
}
