/*
 * Drives the Audio556024 screen through Robolectric and checks its launch state, track list, share
 * actions, auto-play and cache merge, against a StandInServer on port 8765 serving stubs/media.
 * Each test starts the server and an AndroidHost before opening the screen, and stops the server
 * afterwards so no server outlives its test. openFromLauncher builds the activity from the
 * package's launch intent and then lets the host run until idle, so the list and bound services
 * are ready before any view is read.
 */
package com.calneNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calneNor.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private StandInServer server;
    private AndroidHost host;
    private Audio556024 activity;

    @Before
    public void startHost() throws Exception {
        server = StandInServer.start(8765, new File("stubs/media"));
        host = new AndroidHost();
    }

    private void openFromLauncher(int autoPlayTrack) {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.calneNor");
        // A negative track leaves the extra out, so the screen opens without auto-play; tests pass
        // -1 for that case.
        if (autoPlayTrack >= 0) {
            launch.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        activity = Robolectric.buildActivity(Audio556024.class, launch).setup().get();
        host.runUntilIdle(10000);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void showsTitleControlsAndShippedTracks() {
        openFromLauncher(-1);
        assertEquals("Audio Player", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = { "Intro", "Song", "Stand-in Radio" };
        for (int i = 0; i < titles.length; i++) {
            // Only the first three rows are checked, the tracks that ship with the app; getChildAt
            // reads laid-out rows, so setup must have laid the list out.
            View row = list.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        }
    }

    @Test
    public void sharesCurrentAndChosenTrack() {
        openFromLauncher(-1);
        // The options-menu share sends the current track, which is Intro on a fresh start, and its
        // text carries no URI.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Intro", sharedText());

        // Context item id 1 in group 4 shares the track at index 1, Song, and that text does carry
        // the track's URI.
        RoboMenuItem share = new RoboMenuItem(1);
        share.setGroupId(4);
        activity.onContextItemSelected(share);
        assertEquals("Listening to Song http://127.0.0.1:8765/song.wav", sharedText());
    }

    @Test
    public void playsAutoPlayTrackOnceBound() {
        // Registers a duration of 125000 ms with no preparation delay for the song's URL. 125000
        // ms is 125 s, which the screen shows as 2:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/song.wav"),
                new ShadowMediaPlayer.MediaInfo(125000, 0));
        // AutoPlayTrack 1 selects Song, the second shipped track.
        openFromLauncher(1);
        assertEquals("Song", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("2:05", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }

    @Test
    public void intentReceiverIsRegisteredAndIgnoresWhatItGets() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // getReceiverInfo throws when the receiver is not declared, which fails the test; its
        // result is not otherwise used.
        app.getPackageManager().getReceiverInfo(new ComponentName(app, AudioIntentReceiver.class), 0);
        // A PLAY action delivered straight to onReceive must start neither a service nor an
        // activity.
        new AudioIntentReceiver().onReceive(app, new Intent("com.calneNor.audio.action.PLAY"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void mergesSharedCacheIndexAndUnpinsEntriesWhoseFileIsGone() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache("Audio556024_cache.dat", null); // as in a new process
        String song = "http://127.0.0.1:8765/song.wav";
        String episode = "http://127.0.0.1:8765/episode1.wav";
        // A second index, saved as audio_cache.dat, pins song and episode as downloaded, but a
        // file is created only for song. After the merge, the episode entry should therefore lose
        // its cached state.
        AudioCacheMap shared = new AudioCacheMap(2, null);
        for (String uri : new String[] { song, episode }) {
            shared.setPinned(uri, true);
            shared.setStatus(uri, CacheItem.Status.DOWNLOADED);
        }
        File kept = new File(shared.getFilePath(song));
        kept.getParentFile().mkdirs();
        assertTrue(kept.createNewFile());
        shared.save(app, "audio_cache.dat");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.calneNor");
        ActivityController<Audio556024> screen = Robolectric.buildActivity(Audio556024.class, launch).setup();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Stops once isCached and hasEntry differ for the episode. Before the merge both are
        // false; after the merged entry is checked it is present but not cached. The 200 rounds
        // bound the wait.
        for (int i = 0; i < 200 && cache.isCached(episode) == cache.hasEntry(episode); i++) {
            host.runUntilIdle(50); // until the merged entry is checked, which runs in an AsyncTask
        }
        screen.pause().stop();
        // The own index is read only after the screen stops and the service ends, so the merged
        // state must be on disk by then.
        host.end(AudioCacheService.class);

        // The shared index is gone after merging, while the own index keeps song cached and keeps
        // episode as an entry that is not cached.
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
        AudioCacheMap own = AudioCacheMap.load(app, "Audio556024_cache.dat");
        assertTrue(own.isCached(song));
        assertTrue(own.hasEntry(episode));
        assertFalse(own.isCached(episode));
    }

    /**
     * Consumes the next started activity, checks that it is a send intent and returns its text, so
     * each share in a test is read exactly once.
     */
    private String sharedText() {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
