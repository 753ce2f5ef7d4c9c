/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by an action built from getActionPrefix(). Each job records its progress as a
 * PlaylistStatus, both in the status field and in private SharedPreferences, so other components
 * can poll it through the static getStatus helpers. Each job reports its outcome as a local
 * broadcast. Loading and expanding replace the static currentPlaylist, which EXPAND and SAVE read,
 * so a LOAD or setCurrentPlaylist call must come before them. A CANCEL intent is handled in
 * onStartCommand on the main thread, where it flags the in-flight loader or expander; the worker
 * checks those flags once the step returns.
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

/*
    IntentService that loads, expands and saves playlists.
    Its status is stored in SharedPreferences and results are sent as local broadcasts.
    A CANCEL action interrupts a running load or expansion cooperatively.
*/
public class Audio556028_PlaylistManager extends IntentService {
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio556028_PlaylistManager() { super("Audio556028_PlaylistManager"); }

    /**
     * Shared by all instances of the service and by callers through the getter and setter. A
     * successful LOAD or EXPAND replaces it, and EXPAND and SAVE take their input from it.
     */
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist aPlaylist) { currentPlaylist = aPlaylist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR", so senders and receivers must build names the same way.
     */
    public static String getActionPrefix() { return "com.calneNor.Audio556028.PlaylistManager."; }

    /**
     * Holds the loader for the current LOAD, or the saver for the current SAVE, since savePlaylist
     * reuses this field. It is volatile because onStartCommand and onDestroy run on the main
     * thread while the worker assigns it.
     */
    private volatile Playlist.PlaylistLoader    storage             = null;
    private volatile Playlist.PlaylistExpander  expander            = null;
    /**
     * Once CANCEL sets this, it is never cleared for the life of this instance. Any later LOAD or
     * EXPAND in the same instance therefore reports a cancellation.
     */
    private volatile boolean                    cancelled           = false;
    private          LocalBroadcastManager      broadcaster         = null;

    private          volatile PlaylistStatus    status              = PlaylistStatus.UNKNOWN;
    /**
     * Updates the in-memory copy, which broadcastError and the PLAYLIST_NOT_LOADED broadcast read,
     * and persists the status so that getStatus in other components sees it.
     */
    private void setStatus(PlaylistStatus s)
    {
        status = s;
        putStatus("STATUS", status);
    }
    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences("com.calneNor.Audio556028.PlaylistManager", Context.MODE_PRIVATE);
        if( prefs != null ) {
            SharedPreferences.Editor    preferencesEditor = prefs.edit();
            if( preferencesEditor != null ) {
                preferencesEditor.putString(key, value.name());
                preferencesEditor.commit();             // commit() costs $$$ but this won't be called a lot
            }
        }
    }
    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper c)
    {
        PlaylistStatus c_status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences("com.calneNor.Audio556028.PlaylistManager", Context.MODE_PRIVATE);
        if( prefs != null && prefs.contains("STATUS") ) {
            c_status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return c_status;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
     * positive limit. A playlist is then accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context c, String filename)
    {
        Intent loadIntent   = new Intent(getActionPrefix() + "action.LOAD", null, c, Audio556028_PlaylistManager.class);

        loadIntent.putExtra("com.calneNor.PlaylistManager.extra.FILENAME",             filename);
        loadIntent.putExtra("com.calneNor.PlaylistManager.extra.MAX_AGE_MILLISECS",    0L);

        return  loadIntent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();           // Do this first

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        /*  Stop a running load unless a save is in progress,
            and stop any running expansion
        */
        if( (status != PlaylistStatus.SAVING) &&
            (storage != null) &&
            (storage.isPending() || storage.isRunning()) ) {

            // The state is set directly rather than through a method. The status test above keeps
            // a save from being marked cancelled, because during a save storage holds the saver.
            storage.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if( expander != null &&
            (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if( intent != null ) {
            final String action = intent.getAction();
            // CANCEL must be seen here, on the main thread, because onHandleIntent runs queued
            // intents one at a time and would reach it only after the current job ends. The same
            // intent is still queued below and ignored there.
            if( (getActionPrefix() + "action.CANCEL").equals(action) ) {
                this.cancelled = true;
                if( storage != null ) {
                    storage.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if( expander != null ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Both the CANCEL intent and every other intent are passed on, so IntentService queues
        // them for the worker.
        return super.onStartCommand(intent, flags, startId);       // This will call onHandleIntent via the IntentService
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if( intent != null ) {
            final String action = intent.getAction();
            if( (getActionPrefix() + "action.LOAD").equals(action) ) {
                setStatus(PlaylistStatus.LOADING);

                final String filename           = intent.getStringExtra("com.calneNor.PlaylistManager.extra.FILENAME");
                // The 24-hour default, 86,400,000 ms, applies only when the extra is absent.
                // Intents from createLoadIntent always carry 0.
                final long   max_age_millisecs  = intent.getLongExtra("com.calneNor.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // default 24 hrs

                if( filename != null && !"".equals(filename) ) {
                    Playlist    myPlaylist = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is still discarded if CANCEL arrived meanwhile. The error broadcast
                    // then carries CANCELLED_LOADING.
                    if( cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if( myPlaylist != null ) {
                        if( myPlaylist != null ) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced only on this branch. A stale, missing
                            // or failed load leaves the previous current playlist in place.
                            currentPlaylist = myPlaylist;
                            broadcastIntent.putExtra("com.calneNor.PlaylistManager.extra.FILENAME",        filename);
                            broadcastIntent.putExtra("com.calneNor.PlaylistManager.extra.PLAYLIST_ID",     myPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {    // myPlaylist == null
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, for example STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra("com.calneNor.PlaylistManager.extra.STATUS",          status.name());
                        broadcastIntent.putExtra("com.calneNor.PlaylistManager.extra.FILENAME",        filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {        // filename == null or empty
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if( (getActionPrefix() + "action.EXPAND").equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist myPlaylist;
                String playlistID = null;

                Playlist currentPlaylist = Audio556028_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlistID = currentPlaylist.id;
                    // Each absent resource ID defaults to 0, which is not a valid resource.
                    // getStringArray below then throws Resources.NotFoundException, so callers
                    // must supply all four IDs.
                    int filesResourceID = intent.getIntExtra("com.calneNor.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceID = intent.getIntExtra("com.calneNor.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceID = intent.getIntExtra("com.calneNor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceID = intent.getIntExtra("com.calneNor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.calneNor.PlaylistManager.extra.FILENAME");
                    boolean should_save_after_expand = intent.getBooleanExtra("com.calneNor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // An empty filename turns off the save. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING after the expansion succeeds.
                    if ("".equals(filename)) {
                        should_save_after_expand = false;
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        myPlaylist = null;
                        return;
                    } else if (currentPlaylist == null) {
                        myPlaylist = null;
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            myPlaylist = null;
                        } else {
                            // The expander starts with the current playlist's id and name and then
                            // copies its folder, format, language and version. The built playlist
                            // keeps that identity, with the tracks from the four parallel resource
                            // arrays added.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander == null) {
                                myPlaylist = null;
                            }
                            else {      // expander != null
                                final String[] files = res.getStringArray(filesResourceID);
                                final String[] titles = res.getStringArray(titlesResourceID);
                                final String[] descriptions = res.getStringArray(descriptionsResourceID);
                                final String[] track_types = res.getStringArray(trackTypesResourceID);
                                expander.folder = currentPlaylist.folder;
                                expander.format = currentPlaylist.format;
                                expander.language = currentPlaylist.language;
                                expander.version = currentPlaylist.version;
                                myPlaylist = expander.addTracks(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // addTracks or build may stop early when CANCEL calls expander.cancel(). That
                    // outcome is tested before a null result, so an interrupted expansion reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {     // Encountered an interruption
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (myPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist. The static field is replaced with
                        // it only below.
                        AudioService.onPlaylistExpanded(myPlaylist);
                        if (myPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio556028_PlaylistManager.currentPlaylist = myPlaylist;
                            broadcastIntent.putExtra("com.calneNor.PlaylistManager.extra.PLAYLIST_ID", myPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // When a save follows, the status moves on from EXPANDED to SAVING and
                        // then to SAVED or ERROR_SAVING, and a second broadcast follows
                        // PLAYLIST_EXPANDED.
                        if (should_save_after_expand) {
                            savePlaylist(myPlaylist, filename);
                        }
                    }
                } else {        // null == currentPlaylist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if( (getActionPrefix() + "action.SAVE").equals(action) ) {
                setStatus(PlaylistStatus.SAVING);

                Playlist                currentPlaylist     = Audio556028_PlaylistManager.getCurrentPlaylist();
                final String            filename            = intent.getStringExtra("com.calneNor.PlaylistManager.extra.FILENAME");

                // With no current playlist or no usable filename, savePlaylist sends ERROR_SAVING
                // instead of writing.
                savePlaylist(currentPlaylist, filename);
            } else if( (getActionPrefix() + "action.CANCEL").equals(action) ) {
                // Cancellation is handled in onStartCommand()
                ;
            }
        }
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled or failed, and passes the
     * age test. In every other case it returns null and the status records why.
     */
    private Playlist loadPlaylist(String filename, long    max_age_millisecs)
    {
        Playlist    myPlaylist      = null;

        storage = new Playlist.PlaylistLoader();
        if( storage != null ) {
            try {
                // The time is read before the load, so a slow read does not count toward the
                // playlist's age.
                long    now = System.currentTimeMillis();
                storage.load(this, filename);

                if( !(storage.isCancelled() || storage.isFailed()) ) {
                    long    age = now - storage.timestamp;
                    // With a limit of 86,400,000 ms and a timestamp 90,000,000 ms old, the
                    // playlist is STALE. A timestamp in the future gives a negative age and is
                    // also treated as STALE. A limit of 0 or less skips both tests.
                    if( max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        myPlaylist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Save a reference to the Loader's stored playlist in the static AudioService
                        AudioService.onPlaylistLoaded(myPlaylist);
                    }
                }
            } catch( FileNotFoundException fileNotFoundException ) {
                // A missing file is told apart from other I/O errors. It must be caught before
                // IOException, since FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch( IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return  myPlaylist;
    }

    private void savePlaylist(final Playlist currentPlaylist, final String filename)
    {
        // Starts as true so that every exit other than a completed save falls through to the error
        // broadcast: a null playlist, a null or empty filename, or an IOException.
        boolean should_broadcast_error = true;

        if (currentPlaylist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                // Replacing storage means a later CANCEL marks this saver as cancelled. onDestroy,
                // by contrast, leaves it alone while the status is SAVING.
                storage = new Playlist.PlaylistLoader(currentPlaylist);

                if( storage != null ) {
                    try {
                        storage.save(this, filename);
                        should_broadcast_error = false;
                        setStatus(PlaylistStatus.SAVED);
                        // SAVED is set before the broadcast, so a receiver that calls getStatus on
                        // the broadcast already sees the final state.
                        broadcastSaved(filename);
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            }
        }
        if( should_broadcast_error ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(final String filename)
    {
        Intent  broadcastIntent     = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.calneNor.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * STATUS always comes from the status field, so the caller must set the status before calling.
     * FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistID)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.calneNor.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.calneNor.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra("com.calneNor.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
