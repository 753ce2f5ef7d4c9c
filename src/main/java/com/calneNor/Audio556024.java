/*
 * Shows a playlist of audio tracks in a RecyclerView under a bar of play, pause, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService and caching
 * through a bound AudioCacheService. onCreate builds the playlist in one of two ways. A fixed
 * playlist is built straight from the track resource arrays. When Playlist.isExpandable says the
 * playlist must be expanded, Audio556024_PlaylistManager loads or expands it and sends the result
 * back as a local broadcast. onStart binds both services and registers four local receivers, and
 * onStop detaches them, so every handler checks the shared playlist and service references for
 * null. Long-pressing a track opens a context menu that can set the track as a ringtone,
 * notification or alarm sound after write-settings and storage permission steps, share it, show a
 * track info dialog filled by background lookup tasks, or control its caching.
 */
package com.calneNor;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the item-click and context-menu
 * listener that AudioListAdapter calls, so taps and long-presses on rows come back into playTrack,
 * populateContextMenu and onContextItemSelected.
 */
public class Audio556024 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Group ids for context menu entries. onContextItemSelected switches on the group while the
     * item id carries the track index, so each group id must stay distinct. populateContextMenu
     * adds entries for only the track info, ringtone, notification, alarm and share groups; the
     * other groups are handled when selected but are not added here.
     */
    private static final int GROUP_CONTEXT_MENU_RINGTONE = 1;
    private static final int GROUP_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int GROUP_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int GROUP_CONTEXT_MENU_SHARE = 4;
    private static final int GROUP_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int GROUP_CONTEXT_MENU_PLAY_BEFORE_CACHING = 11;
    private static final int GROUP_CONTEXT_MENU_CACHE_AFTER = 12;
    private static final int GROUP_CONTEXT_MENU_CACHE = 13;
    private static final int GROUP_CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int GROUP_CONTEXT_MENU_PLAY_NOW = 15;
    private static final int GROUP_CONTEXT_MENU_PAUSE = 16;
    private static final int GROUP_CONTEXT_MENU_STOP = 17;
    private static final int GROUP_CONTEXT_MENU_ALLOW_TO_CACHE = 18;
    private static final int GROUP_CONTEXT_MENU_DELETE = 19;

    /**
     * Ids of the two managed dialogs built in onCreateDialog: the track info sheet, and the
     * indeterminate progress dialog shown while its data is looked up.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes shared by requestStoragePermission, onRequestPermissionsResult and the confirm
     * dialogs. The first three each map to one RingtoneManager type in setAsRingtone calls.
     * REQUEST_WRITE_SETTINGS marks the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Maximum age handed to the playlist manager when the saved playlist is loaded. 86400000 ms is
     * 24 hours. onCreate passes 0 instead when it is restoring a track info dialog.
     */
    private static final long PLAYLIST_VALIDITY_MILLISECS = 86400000L;
    /**
     * Name of the file the playlist manager saves to and loads from. Every save, load and expand
     * request here and the cache-then-play load intent use it, so all of them refer to the same
     * file.
     */
    private static final String PLAYLIST_FILENAME = "Audio556024_playlist.json";

    /**
     * A single helper shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached, using the "material" key.
     */
    private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio556024_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Every receiver is registered and unregistered through this manager. It is created in
     * onCreate, so onStart and onStop rely on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Wires the control buttons and the list, restores dialog and menu state from
     * savedInstanceState, and reads an optional auto-play index. It then does one of three things:
     * waits on a load already in progress, starts a load of the saved expandable playlist, or
     * builds the fixed playlist at once. The services are bound later in onStart, so audioService
     * is still null throughout this method and any playback request waits for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio556024_activity_title);

        // The player controls sit in a ViewStub. With the inflated id set to NO_ID, the inflated
        // root keeps the id from its own layout instead of taking the stub's id. If inflation
        // returns nothing, the stub is hidden.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(View.NO_ID);
            View infl = v.inflate();
            if (infl == null) {
                v.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons later
        // swaps their visibility. They are looked up only when the fields are still empty.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat all go to onClick, which tells them apart by view id;
        // these four views are not kept in fields.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is not checked for null here, and several later methods also use it without
        // a check, so the audio_main layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColorIndex starts at -1 and is filled once from AppNames. The share actions later
        // pass it to AppNames.getName to build fallback text.
        if (themeColorIndex == -1) {
            themeColorIndex = AppNames.getDefaultIndex(this);
        }

        // retainedTrackInfoDialog becomes true when the info dialog was open at save time or when
        // a lookup was still pending. It decides below whether the saved playlist loads with the
        // 24-hour validity or with 0.
        boolean retainedTrackInfoDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            retainedTrackInfoDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pendingItem means the progress dialog was up. onPrepareDialog reads this
            // field to start the matching lookup task again.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                retainedTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Putting the saved status text back shows the last title or error in the bar before
            // the service reconnects and updatePlayerUi runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags are restored because onCreateOptionsMenu reads them to decide
            // whether the refresh action exists and whether its spinner starts right away.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = this.getIntent();
        if (activityIntent != null) {
            // A launching intent can ask for one track to start, by index; -1 means no request.
            // The request is used by refreshPlaylistView or by onServiceConnected, whichever first
            // has both a playlist and a service, and that method resets it to -1.
            autoPlayTrackIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
        }

        refreshPending = false;
        // While the manager is still loading, no second load is started and the result comes later
        // through PlaylistManagerReceiver. On a fresh start the expandability flags are computed
        // here; after a restore the saved values stand. The spinner is shown only when the manager
        // is expanding.
        if (Audio556024_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio556024_track_types,
                    R.array.Audio556024_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio556024_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        else {
            // No load is running. An expandable playlist is loaded from the saved file and its
            // contents arrive by broadcast. A fixed playlist is built right away from the four
            // resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio556024_track_types,
                R.array.Audio556024_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !retainedTrackInfoDialog ?
                         PLAYLIST_VALIDITY_MILLISECS : 0);
            }
            else {
                // Uses the same playlist name, order, mode sources and detailsClass as
                // expandPlaylist, so both routes produce playlists set up alike.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistName = "Audio556024/playlist_0";
                Playlist.PlaylistExpander filled = expander.addTracks(this,
                        R.array.Audio556024_track_files,
                        R.array.Audio556024_track_titles,
                        R.array.Audio556024_track_descriptions,
                        R.array.Audio556024_track_types);
                filled.playlistOrder = Playlist.PlaylistOrder.AUTOMATIC;
                // Both modes come from the shared preference file through getShuffleMode and
                // getRepeatMode. When nothing is stored, they default to SEQUENTIAL and OFF.
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.detailsClass = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream instead
        // of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors derive colors from the toolbar theme.
        // onToolbarSwatchReady later calls it again with the swatch's text color.
        applyThemeColors(-1);
    }

    /**
     * Sets normalColor on the play, pause, previous and next icons and on the three text views,
     * and sets accentColor on the shuffle and repeat indicators. With -1, normalColor becomes the
     * text color suited to the toolbar theme's background; with any other value, the given color
     * is used. If the theme attribute resolves to 0, the -1 path leaves normalColor at its earlier
     * value.
     */
    private void applyThemeColors(final int color)
    {
        if (color == -1) {
            // Use the theme's text color.
            int r = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (r != 0) {
                normalColor = ThemeUtils.getBackgroundColor(this, r);
                normalColor = ThemeUtils.getTextColorFor(normalColor);
            }
        }
        else {
            normalColor = color;
        }

        // accentColor starts equal to normalColor. It is replaced only when the toolbar theme
        // resolves, by a color picked to contrast with the toolbar background. Without that theme,
        // the indicators match the other controls.
        accentColor = normalColor;

        int r = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (r != 0) {
            int c = ThemeUtils.getBackgroundColor(this, r);
            accentColor = ThemeUtils.pickContrastingColor(c, normalColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(normalColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(normalColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in accentColor. updateShuffleIcon and updateRepeatIcon later switch
        // them between accentColor and normalColor to show whether each mode is off or on.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(normalColor);
        }
    }

    /**
     * Receives the toolbar swatch. A swatchColor of -1 leaves the controls background as it is.
     * The text color is reapplied to the controls in every case; a textColor of -1 falls back to
     * the theme-derived colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Holds the last swatch color painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * Once the base class reports a delayed ad load, tries the content ad again in the same
     * container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, contentAdLayout);
    }

    /**
     * On return from the background, an expandable playlist is refreshed from the manager's
     * status. EXPANDED requests a new expansion, and SAVED reloads the file with the 24-hour
     * validity. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio556024_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_VALIDITY_MILLISECS);
            }
        }
    }

    /**
     * Mirrors the text in the track title view, including error messages. setTrackTitle writes it,
     * and so does onCreate when restoring state. Other code compares it with the no_track string
     * to decide whether to overwrite the title.
     */
    private String statusText;
    /**
     * The two service references are filled in the ServiceConnection callbacks. They stay null
     * until binding completes, so every user checks them first.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioService audioService;

    /**
     * Binds both services and registers the four local receivers; onStop undoes each of these
     * steps. It then refreshes the controls from whatever service state is already known.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Reads the stream type preference again each time the screen becomes visible.
        streamType = PodcastPreferences.getStreamType(this);

        // Bind to the service and make sure it is started so that playback
        // continues when switching activities.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding stops a second bindService call while the first is still connecting.
            // onStop clears both flags, so the next start binds again.
            serviceBinding = true;

            // The START action and player type 0 travel with the bind intent. BIND_AUTO_CREATE
            // creates the service if it does not exist, and onServiceConnected then fills
            // audioService.
            Intent startService = new Intent("com.calneNor.audio.action.START", null,
                                             this, AudioService.class);
            startService.putExtra("com.calneNor.extra.PLAYER_TYPE", 0);
            bindService(startService, serviceConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start without a start request. Its connection
        // callback moves it to this screen's own cache file before the first sync runs.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and onStop nulls the field after
        // unregistering, so each start registers each receiver exactly once. Only broadcasts sent
        // through LocalBroadcastManager in this process reach these receivers.
        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, seek position, track change and error.
            // AudioServiceReceiver ignores all of them unless the service is playing this
            // playlist.
            IntentFilter filter = new IntentFilter("com.calneNor.broadcast.STATE_CHANGED");
            filter.addAction("com.calneNor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calneNor.broadcast.POSITION_CHANGED");
            filter.addAction("com.calneNor.broadcast.TRACK_CHANGED");
            filter.addAction("com.calneNor.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results from SetRingtoneService, for both success and error.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calneNor.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calneNor.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Load, not-loaded, save, expand and error results from this screen's playlist manager. On
        // load and on expand, PlaylistManagerReceiver adopts the manager's current playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calneNor.Audio556024.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calneNor.Audio556024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calneNor.Audio556024.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calneNor.Audio556024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calneNor.Audio556024.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Every cache broadcast, whatever its action, starts a new CacheSyncTask pass.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calneNor.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.calneNor.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.calneNor.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.calneNor.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.calneNor.AudioCache.broadcast.DELETED");
            filter.addAction("com.calneNor.AudioCache.broadcast.SAVED");
            filter.addAction("com.calneNor.AudioCache.broadcast.LOADED");
            filter.addAction("com.calneNor.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.calneNor.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // If the service is not bound yet, this shows the stopped state. onServiceConnected calls
        // updatePlayerUi again once the service arrives.
        updatePlayerUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the list scroll position and the play state each time the screen loses focus.
     * retainedForConfigChange is cleared here and set again by
     * onRetainCustomNonConfigurationInstance when a configuration change follows.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        savePlaybackState();
        retainedForConfigChange = false;
    }

    /**
     * Undoes what onStart set up. It hands an expandable playlist to the manager for saving unless
     * a save is already running, cancels the cache sync, unbinds both services, unregisters the
     * four receivers and nulls them so onStart registers fresh ones. It also drops cached views so
     * they are looked up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable &&
            !Audio556024_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // A cancelled sync task stops at its loop's next isCancelled check. AsyncTask does not
        // call onPostExecute for a cancelled task, so the adapter is not touched afterwards.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // playTrack and the buttons start the service with startService, and a started service
        // keeps running after unbinding, so playback goes on while the screen is stopped.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // The layout may be recreated before the next start. updatePlayerUi looks seekBar up
        // again, and setTrackTitle does the same for the title view.
        trackTitleView = null;
        seekBar = null;

        // Removes any refresh spinner from the menu. A later expansion shows it again.
        hideRefreshItem();
    }

    /**
     * Cancels a track info lookup that is still running and drops the pending item, so callbacks
     * that arrive late find nothing to finish. The service reference is cleared because onStop
     * already ended the binding.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Set while the activity is kept across a configuration change and cleared in onPause.
     */
    private boolean retainedForConfigChange;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the pending lookup item, the refresh flags and the status text
     * under the keys that onCreate reads back. The scroll offset is captured only while the info
     * dialog is showing, so the dialog reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key name differs from the field name. onCreate reads the same "LastBad7Html" key, so
        // the two must change together.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Nothing is restored here; onCreate reads the saved bundle itself.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Asks Audio556024_PlaylistManager to rebuild the playlist from the four resource arrays and
     * then save it. First, a playlist with no tracks added is set as the manager's current
     * playlist; it carries this screen's name, order, modes and class. The array ids and the file
     * name go as extras. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner
     * runs until then.
     */
    private void expandPlaylist()
    {
        Intent expandService = new Intent("com.calneNor.Audio556024.PlaylistManager.action.EXPAND", null,
                                          getApplicationContext(), Audio556024_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistName = "Audio556024/playlist_0";
        expander.playlistOrder = Playlist.PlaylistOrder.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.detailsClass = getClass().getName();
        Audio556024_PlaylistManager.setCurrentPlaylist(expander.build());

        expandService.putExtra("com.calneNor.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556024_track_files);
        expandService.putExtra("com.calneNor.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556024_track_titles);
        expandService.putExtra("com.calneNor.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               R.array.Audio556024_track_descriptions);
        expandService.putExtra("com.calneNor.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                               R.array.Audio556024_track_types);
        expandService.putExtra("com.calneNor.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to PLAYLIST_FILENAME,
        // which lets later starts load the file instead of expanding again.
        expandService.putExtra("com.calneNor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandService);

        showRefreshItem();
    }

    /**
     * Creates the list adapter on the first call, or gives the new playlist to the existing
     * adapter, and then restores the saved scroll position. When both a playlist and a bound
     * service exist, it may also start playback: a requested auto-play index first, otherwise a
     * pending refresh that plays track 0. Both requests are cleared whether or not they played, so
     * each fires at most once.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                                                             R.layout.audio_list_row_audio556024);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this reads as "stopped, or paused on a different
                // playlist". A service paused on this same playlist stays paused.
                if (audioService.isStopped() ||
                    audioService.isPaused() &&
                    !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                refreshPending = false;
            }
            else if (refreshPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    audioService.isPaused() &&
                    !samePlaylist) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * The scroll index and play state go to this activity's own preferences, while shuffle and
     * repeat modes go to the shared "com.calneNor.AudioActivity" file. Nothing is written while
     * layoutManager is null.
     */
    private void savePlaybackState()
    {
        int firstItemPosition = 0;

        if (layoutManager != null) {
            // Saves the first fully visible row. When no row is fully visible the call returns
            // NO_POSITION, which is stored as 0 so restoreListScroll gets a usable index.
            firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPosition == RecyclerView.NO_POSITION) {
                firstItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemPosition);
                    if (playlist != null) {
                        // The play state is stored by enum name, next to the current track index.
                        editor.putString("playerState", playlist.playState.name());
                        final int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    // commit writes synchronously, so the values are on disk before the screen
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    /**
     * A negative position is ignored; any other position starts that track.
     */
    @Override
    public final void onItemClicked(int position)
    {
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * Starts the track at position in the service, using this playlist. The playlist's current
     * index is set first, even with no service, so the play button and savePlaybackState see the
     * choice. The service gets this playlist, start position 0 and no kept position, then the play
     * action with the index. If the binding was lost, the method binds again and leaves the
     * control refresh to onServiceConnected.
     */
    private void playTrack(int position)
    {
        // Remember the selected track in case savePlaybackState() is never reached.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is fetched through the adapter. Without an adapter item or a service nothing
        // starts, but the index set above is kept.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setKeepPosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());
            intent.putExtra("com.calneNor.extra.TRACK_INDEX", position);
            startService(intent);

            // The title view may have been recreated, so look it up again.
            trackTitleView = null;

            // Binding with the play intent lets onServiceConnected refresh the controls when the
            // binding had dropped. When still bound, the controls are refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Handles every control button by view id. Play sends the current index, or 0 without a
     * playlist. Pause and stop send their actions. Previous and next go to the service only while
     * it plays this playlist; otherwise they move this playlist's index and redraw the list, so
     * the next play starts there. Shuffle toggles on and off, and repeat cycles through its three
     * modes, each change with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play does nothing until audioService is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                                               this, audioService.getClass());
                    intent.putExtra("com.calneNor.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.calneNor.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist is true only with a non-null audioService, so the
                // service call runs only while bound.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                                            this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                                            this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.NextTrackEventType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode in four places: the service, this playlist, the indicator icon and the
     * shared REPEAT_MODE preference, which getRepeatMode reads first. A null or empty message
     * skips the toast, as in the options menu calls.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, updates the icon and
     * stores PLAYLIST_MODE. Turning shuffle on shuffles this playlist, and shuffles the service's
     * list as well unless hasSameOrder reports it already matches this one. Turning shuffle off
     * only changes the mode fields; neither list is reordered here.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                }
                else {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference comes first. getSavedShuffleMode supplies a default whenever the
     * preference file exists, so the playlist, service and SEQUENTIAL fallbacks run only when
     * getModePreferences returns null.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode()
    {
        Playlist.PlaylistShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: the stored REPEAT_MODE, then this playlist, then the service,
     * then OFF. The last three are reached only when there is no preference file.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getModePreferences();
        // A default is always supplied, so the result is null only when getModePreferences returns
        // null. valueOf throws IllegalArgumentException if the stored text is not a constant name.
        return prefs != null ? Playlist.RepeatMode.valueOf(
            prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Mirrors getSavedRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getModePreferences();
        return prefs != null ? Playlist.PlaylistShuffleMode.valueOf(
            prefs.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The file name is fixed rather than taken from this class, unlike the getPreferences file
     * that holds the scroll and play state, so the modes stored here are not tied to this screen.
     */
    private SharedPreferences getModePreferences()
    {
        return getSharedPreferences("com.calneNor.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls the list to the index that savePlaybackState stored, or to 0 when nothing was saved.
     * refreshPlaylistView calls it after each adapter update.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }
    }

    /**
     * Inflates the options menu. When showShareItem is set, the share item is pinned to the
     * toolbar; otherwise it is removed. The refresh item is kept only when needRefreshAction is
     * set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept in refreshMenuItem so showRefreshItem can attach a spinner. If
        // a spinner was requested before the menu existed, startProgressWhenReady is set and the
        // spinner starts now. Without the action, the field is nulled so showRefreshItem goes back
        // to deferring.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes, so changes made with the toolbar buttons show in the menu too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                int itemId = shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL ?
                             R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = submenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Starts on the off entry, so a repeat mode outside the three cases checks off.
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                case OFF:
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem shuffleItem = submenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the menu items. Anything that leaves result false goes to the base class; that
     * includes both shuffle entries, which never set it. Refresh saves the scroll state and
     * expands the playlist again. Share builds its text from the service's loaded track, or else
     * from this playlist's current item, or else from the AppNames name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        int itemId = item.getItemId();

        // Go to current track only shows a toast here.
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }
        else if (itemId == R.id.refresh) {
            // The scroll position is saved first because the expanded list arrives later and
            // refreshPlaylistView restores the saved scroll when it does.
            savePlaybackState();
            expandPlaylist();
            result = true;
        }
        else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass()));
            }
            result = true;
        }
        else if (itemId == R.id.share) {
            // Example: now-playing text "Song A" and a current item with link uri U give the
            // listening_to text for "Song A", a space, then U. A now-playing text equal to
            // no_track is left out.
            String text = "";
            if (audioService != null &&
                audioService.isTrackLoaded()) {
                String s = audioService.getNowPlayingText();
                if (s != null && s.length() > 0 &&
                    !s.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, s);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildListeningText(playlist.getCurrentItem());
            }

            // When no text was found, the share uses the name AppNames returns for
            // themeColorIndex.
            if (text.length() == 0) {
                String themeName = AppNames.getName(this, themeColorIndex);
                text = getString(R.string.listening_to, themeName);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            result = true;
        }
        else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.repeat_mode_off) {
            // The repeat entries need a playlist. Without one they leave result false and go to
            // the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * True only when both the service and this playlist exist and the service holds the same
     * playlist. Most control updates and every playback broadcast depend on it, so playback of a
     * different playlist does not drive these controls.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for a valid track index. The header is the track title followed
     * by a Track info entry, or a generic title when the item is null. Then come the ringtone,
     * notification, alarm and share entries that the allow flags permit. Every entry's item id is
     * the track index, which onContextItemSelected reads back.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_CONTEXT_MENU_TRACK_INFO, trackIndex, 0,
                         R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // hasPhoneService keeps the ringtone entry off devices without a phone radio.
            // setAsRingtone checks this again for ringtones.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(GROUP_CONTEXT_MENU_RINGTONE, trackIndex, 0,
                         R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(GROUP_CONTEXT_MENU_NOTIFICATION_SOUND,
                         trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(GROUP_CONTEXT_MENU_ALARM_SOUND, trackIndex, 0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(GROUP_CONTEXT_MENU_SHARE, trackIndex, 0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index from the item id and dispatches on the group id. An index of -1, or a
     * group not listed, goes to the base class. Every listed group returns true, even when its
     * action is skipped for lack of a playlist or service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int trackIndex = item.getItemId();
        boolean result = true;

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
            case GROUP_CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    // Write-settings access is handled before storage. Without it the user is sent
                    // to the system screen, and onActivityResult goes on to the storage step once
                    // access is granted.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
                    }
                    else {
                        requestWriteSettings(REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                break;

            case GROUP_CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                    else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;

            case GROUP_CONTEXT_MENU_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_ALARM, trackIndex);
                    }
                    else {
                        requestWriteSettings(REQUEST_SET_ALARM, trackIndex);
                    }
                }
                break;

            case GROUP_CONTEXT_MENU_SHARE:
                Intent sendIntent = null;

                if (shareAllowed) {
                    if (playlist != null) {
                        // Share builds its text from the item's own metadata, not from the
                        // service's now-playing text.
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String text = buildListeningText(track);
                            if (text.length() == 0) {
                                String themeName = AppNames.getName(this, themeColorIndex);
                                text = getString(R.string.listening_to, themeName);
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case GROUP_CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // onPrepareDialog reads pendingItem to pick and start the lookup task, so
                        // it has to be set before showDialog.
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Downloads the track first and has the cache service fire a pending play intent when
            // the download is done. Live streams and items that cannot be cached are skipped.
            case GROUP_CONTEXT_MENU_PLAY_BEFORE_CACHING:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Extras do not make PendingIntents distinct, so with flags 0 a repeated
                        // request code could return an earlier play intent that still holds its
                        // old track index. Each request therefore takes a new code.
                        final int requestCode = RequestCodes.next();

                        String selectedItemTitle = track.title;

                        Intent playIntent = new Intent("com.calneNor.audio.action.PLAY", null,
                                                       this, AudioService.class);
                        playIntent.putExtra("com.calneNor.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.calneNor.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            // PLAYLIST_ID carries detailsClass, which playlists built in this
                            // class set to this activity's class name.
                            playIntent.putExtra("com.calneNor.extra.PLAYLIST_ID",
                                                playlist.detailsClass);
                        }
                        playIntent.putExtra("com.calneNor.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio556024_PlaylistManager.getActionPrefix());
                        if (selectedItemTitle != null && !selectedItemTitle.isEmpty()) {
                            playIntent.putExtra("com.calneNor.extra.TITLE", selectedItemTitle);
                        }

                        Intent loadIntent =
                            Audio556024_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent pendingLoadIntent =
                            PendingIntent.getService(this, RequestCodes.next(),
                                                     loadIntent, 0);
                        playIntent.putExtra("com.calneNor.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingPlayIntent =
                            PendingIntent.getService(this, requestCode,
                                                     playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same request goes out as a DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, pendingPlayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.calneNor.AudioCache.action.DOWNLOAD", null,
                                                                   getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.calneNor.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.calneNor.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.calneNor.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }
                        }
                        else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads the track without playing it. Live streams and items that cannot be cached
            // are skipped, as for play-before-caching.
            case GROUP_CONTEXT_MENU_CACHE_AFTER:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                        }
                        else {
                            Intent intent = new Intent("com.calneNor.AudioCache.action.DOWNLOAD", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calneNor.extra.FROM_URI", track.uri);
                            intent.putExtra("com.calneNor.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Works only while the cache service is bound; this case has no intent fallback.
            case GROUP_CONTEXT_MENU_CACHE:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        cacheService.prioritize(track.uri);
                    }
                }
                break;

            // Both play groups just start the track.
            case GROUP_CONTEXT_MENU_PLAY_TRACK:
            case GROUP_CONTEXT_MENU_PLAY_NOW:
                playTrack(trackIndex);
                break;

            case GROUP_CONTEXT_MENU_PAUSE:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case GROUP_CONTEXT_MENU_STOP:
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Resets the track's stored cache progress to 0. When the row is the track now
            // playing, playback also seeks to the start. The list is redrawn only when something
            // changed.
            case GROUP_CONTEXT_MENU_ALLOW_TO_CACHE:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.resetProgress(playlist.getTrack(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.resetProgress(playlist.getTrack(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, directly when the cache service is bound and through a
            // DELETE intent otherwise.
            case GROUP_CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(track.uri);
                        }
                        else {
                            Intent intent = new Intent("com.calneNor.AudioCache.action.DELETE", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calneNor.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * From API 23, writing system settings needs a separate user grant. On older versions the
     * manifest grants it, so the method returns true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request code and track in the pending pair. If WRITE_EXTERNAL_STORAGE is already
     * granted, setAsRingtone runs at once. Otherwise the permission is requested, after a
     * rationale dialog when the system says one is due. onRequestPermissionsResult reads the
     * stored pair, and it returns to -1 on completion, cancel or refusal.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingRequestExtra = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                                            final int which)
                        {
                            switch (which) {
                            // Cancel clears the pending pair.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The callback passes the stored pendingRequestCode, which equals
                                // requestCode while the dialog is open.
                                ActivityCompat.requestPermissions(Audio556024.this,
                                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingRequestExtra = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestCode);
            }
        }
        else {
            // Already granted: maps the request code straight to its RingtoneManager type and
            // clears the pending pair.
            switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setAsRingtone(trackIndex,
                              RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsRingtone(trackIndex,
                              RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                setAsRingtone(trackIndex,
                              RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument.
     * Dismissing with back or an outside touch calls the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Continues a storage permission request. When granted, the track saved in pendingRequestExtra
     * is set as the sound that matches the request code. Unknown codes go to the base class. The
     * pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRequestExtra,
                              RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRequestExtra,
                              RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_SET_ALARM:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRequestExtra,
                              RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    /**
     * Stores the pending request and explains why write-settings access is needed. OK opens the
     * system screen for this package, and onActivityResult then checks canWriteSettings and moves
     * on to the storage step. Cancel and back-out clear the pending pair.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingRequestExtra = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog,
                                    final int which)
                {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name in this URI is written out rather than read from
                        // getPackageName, so it must match the application id.
                        i.setData(Uri.parse("package:com.calneNor"));
                        startActivityForResult(i, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRequestExtra = -1;
                }
            }
        );
    }

    /**
     * Starts a LOAD request for PLAYLIST_FILENAME and passes validityMillisecs as
     * MAX_AGE_MILLISECS. The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long validityMillisecs)
    {
        Intent loadService =
            new Intent("com.calneNor.Audio556024.PlaylistManager.action.LOAD",
                       null, this, Audio556024_PlaylistManager.class);
        loadService.putExtra("com.calneNor.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadService.putExtra("com.calneNor.PlaylistManager.extra.MAX_AGE_MILLISECS", validityMillisecs);
        startService(loadService);
    }

    /**
     * This playlist becomes the manager's current playlist before the SAVE request starts, the
     * same hand-over that expandPlaylist uses.
     */
    private void savePlaylist()
    {
        Intent saveService =
            new Intent("com.calneNor.Audio556024.PlaylistManager.action.SAVE",
                       null, this, Audio556024_PlaylistManager.class);
        saveService.putExtra("com.calneNor.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio556024_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveService);
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. For a live stream whose URL equals
     * it, onPrepareDialog skips the stream lookup and shows the info dialog without stream data.
     */
    private boolean isDifferentTrackInfo(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Ends a track info lookup. The task and pending item are cleared at once; then, on the
     * handler's thread, the progress dialog is removed, the fields are filled, the scroll goes
     * back to the top and the info dialog is shown. Posting through the handler lets callbacks
     * call this from any thread.
     */
    void showTrackInfo(final AudioItem item, final LoadedPlaylist loadedPlaylist)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, loadedPlaylist);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // The track info helpers call these three in place of the steps that showTrackInfo does
    // itself: the lookup is over, its task is released, and new info opens at the top.
    void cancelTrackInfoFallback()
    {
        pendingItem = null;
    }

    void releaseTrackInfoLoader()
    {
        pendingTask = null;
    }

    void updateTrackInfoText()
    {
        trackInfoScrollY = 0;
    }

    /**
     * With stream data, the title is the item title, two line separators, then the stream's song
     * title when it has one. The stream section then lists status, current and unique listeners,
     * peak, maximum and bitrate, one per line. Without data, or with LoadedPlaylist.empty(), only
     * the item title is used and the section is empty, so onPrepareDialog hides it. Artist, album
     * and year are cleared in both cases.
     */
    private void fillTrackInfo(AudioItem item, LoadedPlaylist loadedPlaylist)
    {
        if (loadedPlaylist != null &&
            loadedPlaylist != LoadedPlaylist.empty()) {
            String newLine = System.getProperty("line.separator");

            if (loadedPlaylist.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine +
                                 loadedPlaylist.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // A status of 0 reads as offline, and any other value as online.
            trackInfoShoutcast = getString(
                loadedPlaylist.status != 0 ? R.string.metadata_status_online :
                                             R.string.metadata_status_offline) +
                newLine +
                getString(R.string.metadata_current_listeners,
                          loadedPlaylist.currentListeners, loadedPlaylist.uniqueListeners) +
                newLine +
                getString(R.string.metadata_peak_listeners, loadedPlaylist.peakListeners) +
                newLine +
                getString(R.string.metadata_max_listeners, loadedPlaylist.maxListeners) +
                newLine +
                getString(R.string.metadata_bitrate, loadedPlaylist.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds the two managed dialogs. The info dialog inflates audio_track_info into
     * trackInfoView, which onPrepareDialog then fills; OK or cancel clears showingTrackInfo so the
     * dialog is not restored. Cancelling the progress dialog stops a running lookup and removes
     * the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder.setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            final String message = getString(R.string.getting_track_info);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // With no task running, cancelling only dismisses the dialog, and the managed
                    // instance is kept.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs before each managed dialog is shown. For the info dialog, it fills each section and
     * hides the heading, divider and text of any empty one. For the progress dialog, it starts a
     * lookup for pendingItem. Without a pending item it posts an error toast instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing or empty title shows the track_has_no_title text instead of a
                        // blank line.
                        if (trackInfoTitle == null ||
                            trackInfoTitle.length() == 0) {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                        else {
                            titleTextView.setText(trackInfoTitle);
                        }
                    }

                    // Artist, album, year, stream data and description follow one pattern: a null
                    // or empty value hides the heading, line and text; otherwise all three are
                    // shown with the text set.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null ||
                        trackInfoArtist.length() == 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null ||
                        trackInfoAlbum.length() == 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null ||
                        trackInfoYear.length() == 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null ||
                        trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null ||
                        trackInfoDescription.length() == 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The saved offset is applied by posting, after layout. Before the
                            // text is measured, ScrollView would clamp the offset to 0. The scroll
                            // is restored only when a description exists.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (pendingItem != null) {
                AudioItem selectedItem = pendingItem;
                // A live stream with a new URL gets a StreamInfoTask. A stream whose URL equals
                // lastBadHtml goes straight to showTrackInfo with empty stream data.
                if (selectedItem.type.isLiveStream()) {
                    if (isDifferentTrackInfo(selectedItem.uri)) {
                        pendingItem = selectedItem;
                        StreamInfoTask icyTask =
                            new StreamInfoTask(new PlaylistCallback(this, selectedItem));
                        pendingTask = icyTask;

                        String streamUrl = selectedItem.uri;
                        icyTask.execute(new String[] { streamUrl });
                    }
                    else {
                        showTrackInfo(selectedItem, LoadedPlaylist.empty());
                    }
                }
                else {
                    // Assets get an AssetInfoTask on an opened file descriptor, and other files
                    // get a FileInfoTask. Both report through TrackInfoLoadCallback.
                    pendingItem = selectedItem;
                    TrackInfoLoadCallback taskListener =
                        new TrackInfoLoadCallback(this, selectedItem);

                    if (selectedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                        pendingTask = assetTask;
                        try {
                            String filePath = selectedItem.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A null
                            // or empty folder opens "a.mp3" as given.
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            String assetPath = playlistFolder == null || "".equals(playlistFolder) ?
                                               filePath : playlistFolder + "/" + filePath;
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (final IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask(this, selectedItem));
                            }
                        }
                    }
                    else {
                        FileInfoTask fileTask = new FileInfoTask(taskListener);
                        pendingTask = fileTask;
                        fileTask.execute(new String[] { selectedItem.uri });
                    }
                }
            }
            else {
                // With no item to look up, an ErrorToastTask is posted instead.
                if (handler != null) {
                    handler.post(new ErrorToastTask(this));
                }
            }
        }
    }

    /**
     * After the write-settings screen: if access is now granted and a request is pending, the
     * storage step runs with the saved code and track; otherwise the pending pair is cleared.
     * Other results pass straight to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                    pendingRequestExtra != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestExtra);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a missing telephony
     * service counts as having a phone.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhoneService = true;

        TelephonyManager telephonyManager = (TelephonyManager)
                                            getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }

        return hasPhoneService;
    }

    /**
     * Hands the track to SetRingtoneService with the playlist folder and the RingtoneManager type.
     * The checks run in this order: external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and, for ringtones only, the device has a phone. Each
     * failed check shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                                 playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneTypeName = getTypeLabel(ringtoneType);
                        String text = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() &&
                             ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calneNor.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.calneNor.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        intent.putExtra("com.calneNor.SetRingtoneService.RINGTONE_TYPE",
                                        ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String ringtoneTypeName = getTypeLabel(ringtoneType);
            String text = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels. Any other value throws
     * IllegalArgumentException; every call in this class passes one of the three constants.
     */
    private String getTypeLabel(int ringtoneType)
    {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // Test for external storage.
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED means readable and writable storage, so read-only media counts as not
        // mounted.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the "listening to" share text from the track's title, album, artist
     * and year, followed by its link when it has one; falls back to the bare URI.
     */
    private String buildListeningText(AudioItem item)
    {
        String trackDescription = "";

        if (item != null) {
            if (item.title != null &&
                item.title.length() > 0) {
                trackDescription = item.title;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // Example: title "T", no album, artist "A" and year "Y" give "T (A, Y)". With all
                // three present the result is "T (Al, A, Y)", where Al is the album. A title alone
                // gives "T".
                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription += " (";
                    if (hasAlbum) {
                        trackDescription += item.album;
                        if (hasArtist) {
                            trackDescription += ", " + item.artist;
                        }
                        if (hasYear) {
                            trackDescription += ", " + item.year;
                        }
                    }
                    else if (hasArtist) {
                        trackDescription += item.artist;
                        if (hasYear) {
                            trackDescription += ", " + item.year;
                        }
                    }
                    else if (hasYear) {
                        trackDescription += item.year;
                    }
                    trackDescription += ")";
                }
                // The link is appended after one space, only for items whose hasLink reports true.
                if (item.hasLink()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            }
            else if (item.uri != null &&
                     item.uri.length() > 0) {
                trackDescription = item.uri;
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Receives the AudioService through a LocalBinder. On connect, it refreshes the controls,
     * starts the paused blink if this playlist is paused, and then reconciles the playlists. After
     * that, a pending auto-play index or refresh starts playing, and the mode indicators are
     * redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update the player controls.
            updatePlayerUi();

            if (audioService != null &&
                isPlayingCurrentPlaylist() &&
                audioService.getPlayState() == AudioService.PlaylistPlayState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                    servicePlaylist.size() != 0) {
                    // When the service holds the same non-empty playlist, this screen adopts the
                    // service's object. When the service holds a different non-empty playlist,
                    // neither list changes. When the service has no playlist or an empty one, it
                    // is given this playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopt the service's copy of the playlist.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // shouldKeepPosition returns false; every setKeepPosition call in this
                        // class passes false.
                        audioService.setKeepPosition(shouldKeepPosition());

                        AudioListAdapter adapter =
                            (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(shouldKeepPosition());
                }

                // This covers a playlist that was ready before the service connected, the mirror
                // of refreshPlaylistView. Unlike that method, it plays without checking whether
                // the service is stopped or paused.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateModeIndicators();
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service merges the shared audio_cache.dat and deletes it, switches to
     * this screen's own cache file, and then the first sync pass starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.switchCurrentFile("Audio556024_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingInfoTask = null;
        }
    };

    /**
     * Any cache broadcast, including errors, restarts the background sync, which redraws the list
     * when entries changed.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            startCacheSync();
        }
    }

    /**
     * Copies AudioService broadcasts into the controls, but only while the service is playing this
     * playlist. State changes update the title, buttons, seek bar and blinking, then redraw the
     * list. Position updates move the seek bar, text changes set the title, and errors replace the
     * title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.calneNor.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.calneNor.extra.STATE");
                // The STATE extra must hold a PlaylistPlayState constant name, because valueOf
                // throws on null or unknown text.
                switch (AudioService.PlaylistPlayState.valueOf(state)) {
                case Preparing:
                    if (audioService != null) {
                        final String currentTrack = audioService.getNowPlayingText();
                        setTrackTitle(currentTrack);
                    }
                    updatePlayPauseButtons(true);
                    showProgressBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // On stop, the title is blanked unless it is null or already shows no_track.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    showProgressBlink();

                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    showProgressBlink();
                    break;

                case Paused:
                    // Paused shows the play button and starts the current time blinking. The other
                    // states call showProgressBlink, which stops the blinking.
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.calneNor.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.calneNor.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
            }
            else if ("com.calneNor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String trackLabel = intent.getStringExtra("com.calneNor.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track. Non-empty text that arrives while the service
                // is stopped becomes an empty title, unless the title is null or already reads
                // no_track.
                if (trackLabel == null ||
                    trackLabel.length() == 0) {
                    trackLabel = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getPlayState() == AudioService.PlaylistPlayState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track))) {
                    trackLabel = "";
                }

                setTrackTitle(trackLabel);
            }
            else if ("com.calneNor.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.calneNor.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it is.
                String error = intent.getStringExtra("com.calneNor.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receives the ringtone success and error broadcasts registered in onStart. Neither one
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.calneNor.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calneNor.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. On LOADED or EXPANDED, the manager's current playlist
     * replaces this one and keeps the modes that were in force, is synced with the service,
     * redrawn and cache-synced. LOADED also hands the list back for saving and refreshes the
     * player. NOT_LOADED starts an expansion. EXPANDED always stops the spinner, and ERROR stops
     * it only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.calneNor.Audio556024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or holds the same one as the old list, and in that case the service is
                // pointed at the new list below.
                boolean hadServicePlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist()
                                                     .isSamePlaylist(playlist));

                // The modes are read before the swap. getShuffleMode and getRepeatMode prefer the
                // stored preferences, so the loaded list takes the user's saved choices rather
                // than the modes stored in the file.
                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode originalShuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                    Audio556024_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Keep the current shuffle and repeat modes on the loaded playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    // The freshly loaded list is handed back to the manager for saving.
                    savePlaylist();

                    if (hadServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getPlayState() == AudioService.PlaylistPlayState.Paused) {
                        startBlink();
                    }
                    startCacheSync();
                }
            }
            else if ("com.calneNor.Audio556024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.calneNor.Audio556024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hadServicePlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist()
                                                     .isSamePlaylist(playlist));

                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode originalShuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                    Audio556024_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (hadServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    startCacheSync();
                }

                hideRefreshItem();
            }
            else if ("com.calneNor.Audio556024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.calneNor.Audio556024.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.calneNor.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus errorStatus =
                        PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;

                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's
    // current track and play state when it is playing the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list already equals this one, only the play state is copied. If
                // the service holds a different playlist altogether, the method returns without
                // handing anything over. Otherwise the current track position is carried across.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the item the
                    // service is playing. Otherwise that item is searched for in the new list,
                    // first as an item and then by URI. Example: the service sits at index 3 but
                    // is playing S, and the new list has S at 5, so 5 becomes the new current
                    // index.
                    if (trackIndex == -1 ||
                        !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex),
                                                audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();

                        // Find the same track in the new list.
                        if (trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as -1, is not applied, and the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The play state is copied whenever the service had a playlist, including when the
                // two lists were equal.
                newPlaylist.playState = audioService.getPlayState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Update the enable/disabled colors on the mode indicators.
    private void updateModeIndicators()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Null or empty paths count as unavailable; other paths are looked for on disk.
     */
    private boolean isCachedFileAvailable(String path)
    {
        // Also false while the cache service is unbound.
        return cacheService != null && path != null && path.length() > 0 &&
               new File(path).exists();
    }

    /** Checks the list's cache entries again in the background, replacing a check still running. */
    private void startCacheSync()
    {
        // Does nothing while the cache service is unbound. The cache connection calls this again
        // once it connects.
        if (cacheBound) {
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            // activity must be set before execute, because doInBackground reads it without a
            // check.
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    /**
     * Turns a position in milliseconds into display text through TimeFormatter.
     */
    private static String formatTime(int millis)
    {
        return TimeFormatter.format(millis);
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then sets it and the current time label to
     * zero.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Starts the blinking of the current time label used while paused. showProgressBlink stops it.
     */
    private void startBlink()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Returns the fixed value false, so a service given this playlist on connect is told not to
     * keep its position.
     */
    private static boolean shouldKeepPosition()
    {
        return false;
    }

    /**
     * Title changes go through here so statusText stays in step with the view and
     * onSaveInstanceState can save it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blinking and leaves the current time visible. It does nothing until setCurrentTime
     * has looked up the label, because the blink works only on that view.
     */
    private void showProgressBlink()
    {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces the refresh item with a progress spinner. Before the options menu exists, the
     * request is kept in startProgressWhenReady, which onCreateOptionsMenu acts on and
     * onSaveInstanceState keeps across rotation.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Puts back the plain refresh item and drops any deferred spinner request.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows pause only when playing is true and the service is playing this playlist, and shows
     * play otherwise. When both buttons exist, they are set opposite to each other.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean usePause = playing &&
                           isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usePause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * plays this playlist with a track loaded, the duration and position go onto the bar, with -1
     * shown as 0:00, and progress updates start while playing. Otherwise the bar is disabled, the
     * times read 0:00, the title shows no_track and the list is redrawn. Nothing changes when the
     * layout has no seek bar.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when the title view
                    // is not cached yet, or the title is null or reads no_track. An error or other
                    // status text stays.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        String currentTrack = audioService.getNowPlayingText();
                        setTrackTitle(currentTrack);
                    }

                    final int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int contentDuration = audioService.getDuration();
                    if (contentDuration != -1) {
                        setTotalTime(TimeFormatter.format(contentDuration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // progressRunnable posts itself again every second for as long as the
                        // service keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only user drags seek, and only while the
                // service plays this playlist; the time label follows the drag in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            // Only seek when the service is playing this playlist.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                showProgressBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shuffle on draws the icon in normalColor. Off, and any other mode, put back the plain
     * shuffle icon in accentColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistShuffleMode shuffleMode)
    {
        ImageButton shuffle =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffle.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in accentColor. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the repeat icon, both ending in normalColor. Any other mode falls back to the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView buttonView =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            switch (repeatMode) {
            case OFF:
                buttonView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                buttonView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
                buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                buttonView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                buttonView.setColorFilter(ThemeUtils.getAttrColor(
                    this, R.attr.colorPrimary));
                buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                buttonView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Reuses one Toast, so quick mode changes replace the text on screen instead of queueing new
     * toasts. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks up the total time label and caches it on first use. Updates are skipped when the
     * layout lacks it.
     */
    private void setTotalTime(String message)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }

    /**
     * Looks up the current time label and caches it on first use. The blink and showProgressBlink
     * work only once this lookup has happened.
     */
    private void setCurrentTime(String message)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    // Marks cached items as playing, paused or stale in the background.
    final class CacheSyncTask extends AsyncTask
    {
        Audio556024 activity;

        /**
         * Redraws the list only when the pass was not cancelled and reported a change. The Boolean
         * comes from doInBackground.
         */
        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks this playlist against the cache service's entries. A cached entry whose file is
         * gone is unpinned. A finished download is pinned when its file exists and reset to NONE
         * when it does not. With the audio service bound, queued entries download when
         * auto-download is on, and PLAYING or STREAMING entries other than the current track
         * become STOPPED. The current track is then marked STREAMING, PLAYING or PAUSED.
         * Cancelling ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, playingList is false, so the PLAYING or
                    // STREAMING cleanup applies to every row and no row gets a play status.
                    AudioItem current = playingList ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrack(current);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry flagged cached is unpinned when storage is unavailable
                                // or its file no longer exists.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setPinned(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
                                         (!playingList || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                }
                                else {
                                    // A current track that is neither playing nor paused is left
                                    // alone. The continue also skips setting changed.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the cached-file checks run, and play
                    // statuses are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setPinned(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Nothing needs cleanup here, and AsyncTask does not call onPostExecute for a cancelled
         * task.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }

    private static boolean featureFlag = true;
    /**
     * The list shown on screen. onCreate, onServiceConnected and PlaylistManagerReceiver assign
     * it, and it stays null until one of them does.
     */
    private Playlist playlist;
    private int autoPlayTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track info dialog state. onSaveInstanceState saves it and onPrepareDialog draws it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track waiting for an info lookup. onPrepareDialog reads it, and it is cleared when the
     * lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    private boolean playlistExpandable;
    private CacheSyncTask syncTask;
    /**
     * Asks for track 0 to play once a playlist and a service are both available.
     */
    private boolean refreshPending;
    /**
     * Set when a spinner was requested before the options menu existed.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * The running info lookup. It is cancelled from the progress dialog or in onDestroy.
     */
    InfoTask pendingTask;
    /**
     * Compared with a stream URL in isDifferentTrackInfo and kept across rotation.
     */
    volatile String lastBadHtml;
    int themeColorIndex = -1;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The sound request and track index held while permission steps run; -1 means none is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;
    private CacheListener pendingInfoTask;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private StreamType streamType = StreamType.STREAM;
    private Toast toast = null;
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Decide which sound and share entries populateContextMenu adds and which ones
     * onContextItemSelected acts on. This class sets them only at declaration.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareItem = true;
    private boolean progressVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on that
     * thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    // Toggles the current time label on and off while paused.
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick switches the label between VISIBLE and INVISIBLE; progressVisible records
            // which state comes next.
            if (currentTimeView != null) {
                if (progressVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressVisible = !progressVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing.
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Stops posting itself when the service is gone, when onStop has cleared the seek bar,
            // or when playback has stopped.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
            }
        }
    };
}
