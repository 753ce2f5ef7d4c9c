/*
 * Runs playlist requests on the IntentService worker thread: loading a saved playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving a playlist to
 * a file. Each step records a status in a volatile field and in private SharedPreferences, so
 * other components can read it through the static getStatus helpers without a running service.
 * Results go out as local broadcasts that carry the filename, playlist id or status name. The last
 * loaded or expanded playlist sits in a static field that expand and save read, so it must be set
 * by a load or setCurrentPlaylist first.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate
 * handler thread.
 */
public class Audioplayer_1589053589_ab3e46b0eb_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.calneNor.Audioplayer_1589053589_ab3e46b0eb.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.calneNor.PlaylistManager.extra.";
    /**
     * Name of the private preferences file holding the persisted status; getStatus opens the same
     * file, so the status can be read outside this service instance.
     */
    private static final String PREFS_NAME = "com.calneNor.Audioplayer_1589053589_ab3e46b0eb.PlaylistManager";

    // IntentService actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extras
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Intent broadcasts
    public static final String PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Replaced on each load and on each save; onDestroy and the cancel path touch it from the main
     * thread while onHandleIntent runs on the worker thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, never cleared, so after a cancel every later load or expand handled
     * by this same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static and shared by every instance; replaced by setCurrentPlaylist and by the loaded and
     * expanded broadcasts, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    private static final String STATUS_PREF_KEY = "STATUS";

    public Audioplayer_1589053589_ab3e46b0eb_PlaylistManager() {
        super("Audioplayer_1589053589_ab3e46b0eb_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save fileLoader holds the saver, so the SAVING check leaves it alone, while a
        // pending or running load is marked cancelled by setting its state directly.
        if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isRunning() || fileLoader.isPending())) {
            fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if ((builder != null) && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread while onHandleIntent may still be busy with
            // an earlier request, so cancellation is applied here at once; the intent is still
            // passed to super and queued, where onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) { // Load
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading entirely and ends as ERROR_LOADING with
                // an error broadcast.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation can come from the flag set by ACTION_CANCEL or from the loader
                    // or expander being cancelled, for example by onDestroy; in those cases the
                    // result is discarded even if a playlist was returned.
                    final boolean wasCancelled = cancelled  || ((fileLoader != null) && fileLoader.isCancelled()) ||
                       ((builder != null) && builder.isCancelled());

                    if (wasCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // A null result without cancellation leaves the status set by
                            // loadPlaylist (NOT_FOUND, STALE, ERROR_LOADING, or still LOADING when
                            // the loader failed), and the broadcast carries that name.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) { // Expand
                setStatus(PlaylistStatus.EXPANDING);

                // Taken into a local once, so the rest of the expansion works on one playlist even
                // if the static field is replaced meanwhile.
                final Playlist source = currentPlaylist;

                if (source != null) {
                    final String playlistId = source.id;
                    // Each resource id defaults to 0 when the extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then rejects it, ending as ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) &&
                       intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist dest = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        Resources res = getResources();

                        if (res != null) {
                            // Stored in the field before the arrays are read so that onDestroy or
                            // ACTION_CANCEL can cancel it while addTracks runs.
                            builder = new Playlist.PlaylistExpander(source.id, source.name);

                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = builder;
                                expander.description = source.description;
                                expander.artwork = source.artwork;
                                expander.author = source.author;
                                expander.genre = source.genre;
                                // The four arrays go to addTracks together; dest stays null if no
                                // Resources were available.
                                dest = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // After expansion only the expander's own cancelled state is checked, not the
                    // cancelled flag.
                    final boolean isCancelled = (builder != null) && builder.isCancelled();
                    if (isCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (dest != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and broadcastPlaylistExpanded
                        // replaces currentPlaylist with dest, so receivers reading
                        // getCurrentPlaylist see the expanded list.
                        AudioService.onPlaylistExpanded(dest);
                        broadcastPlaylistExpanded(dest);

                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
                            // final status after an expand-and-save reflects the save.
                            savePlaylist(dest, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends as ERROR_SAVING with an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only on the FRESH path; cancelled, failed, stale, missing or unreadable
     * files all return null with the status set accordingly.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        fileLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (fileLoader != null) {
            try {
                // The time is read before load, so the time spent reading the file does not count
                // toward the file's age.
                final long currentTimeMillisecs = System.currentTimeMillis();
                fileLoader.load(this, filename);

                if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
                    final long ageMillisecs = (currentTimeMillisecs - fileLoader.timestamp);

                    // A maxAge of 0 or less turns the check off; a negative age, from a timestamp
                    // later than now, counts as stale. With the one-day default, a file written 25
                    // hours ago has age 90000000, above 86400000, so it is STALE.
                    if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Conversion happens only on the fresh path, and AudioService hears of the
                        // playlist before the loaded broadcast is sent.
                        playlist = fileLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before its superclass IOException, which gives a missing file its own
                // NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * saved stays false for rejected input and for an IOException, so both reach the same
     * ERROR_SAVING status and error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces fileLoader with a loader wrapping the playlist; since status is already
            // SAVING, onDestroy does not cancel it.
            fileLoader = new Playlist.PlaylistLoader(playlist);

            if (fileLoader == null) {
                return;
            }

            try {
                fileLoader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                saved = false;
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are updated together, so the value in broadcasts and the value
     * read by getStatus match.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPreference(STATUS_PREF_KEY, status);
    }

    private void putStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows setStatus.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
           Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(STATUS_PREF_KEY)) {
            String strStatus = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(strStatus);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted value, so it reflects the last recorded step even after the service has
     * stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) ||
           (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
           (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the stale check, so loads started from this intent accept a file of
     * any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589053589_ab3e46b0eb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is replaced before sending, so receivers of PLAYLIST_LOADED that
            // call getCurrentPlaylist get this playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Extras are added only when non-null: load and save errors carry the filename, expand errors
     * the playlist id, and an expand with no current playlist carries neither.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
