/*
 * Exercises the playlist manager services and the Audio556024 screen that relies on them. It
 * covers loading a saved JSON playlist, expanding resource arrays and a feed, saving, cancelling,
 * and each failure status. Every test copies stubs/media into a temporary folder, so feed.xml can
 * be rewritten, and serves that copy from a StandInServer on port 8765. Commands are sent as
 * startService intents built by intent, and run waits for the host to go idle. A local receiver
 * set up by listen records each reply in heard as the action suffix plus any status, and the
 * assertions compare that list. saveList writes a playlist file and keeps the list in saved so
 * loaded copies can be compared with it.
 */
package com.calneNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.calneNor.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Titles after the feed is expanded: the three tracks from the resource arrays first, then the
     * feed's two episodes.
     */
    private static final String[] SHIPPED_WITH_EPISODES = {
        "Intro", "Song", "Stand-in Radio", "Episode 1", "Episode 2"};

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File media;
    private StandInServer server;
    private AndroidHost host;
    /**
     * Filled by the receiver from listen and cleared by run, so it holds only the replies to the
     * last command sent.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * The playlist most recently written by saveList; later loads are compared against it.
     */
    private Playlist saved;

    @Before
    public void setUp() throws Exception {
        media = tmp.newFolder("media");
        // Working on a copy keeps stubs/media unchanged when a test rewrites feed.xml.
        for (File f : new File("stubs/media").listFiles()) {
            Files.copy(f.toPath(), new File(media, f.getName()).toPath());
        }
        startServer();
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** The port is fixed by the shipped list; another build's server may hold it for a while. */
    private void startServer() throws Exception {
        // Retries every 200 ms and rethrows the bind failure after 300 retries, which is about 60
        // s of waiting.
        for (int i = 0; ; i++) {
            try {
                server = StandInServer.start(8765, media);
                return;
            } catch (IOException e) {
                if (i == 300) throw e;
                Thread.sleep(200);
            }
        }
    }

    @Test
    public void startExpandsFeedSavesReusesSavedListAndRefreshes() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.calneNor");
        ActivityController<Audio556024> first = Robolectric.buildActivity(Audio556024.class, launch).setup();
        host.runUntilIdle(10000);
        assertEquals(Arrays.asList(SHIPPED_WITH_EPISODES), titles(first.get()));
        AudioItem episode = item(first.get(), 3);
        // The fourth row is the first feed episode, a file track fetched from the local server.
        assertEquals("http://127.0.0.1:8765/episode1.wav", episode.uri);
        assertEquals(AudioItem.TrackType.FILE, episode.type);
        // Saved after expanding, and again on stop.
        File file = new File(app.getFilesDir(), "Audio556024_playlist.json");
        // Deleting the file written after expanding means its presence below can only come from
        // the save on stop.
        assertTrue(file.delete());
        first.pause().stop().destroy();
        host.runUntilIdle(5000);
        assertTrue(file.exists());

        // Within 24 h the saved list is shown; the feed's host is down, so nothing is fetched.
        server.stop();
        server = null;
        ActivityController<Audio556024> second = Robolectric.buildActivity(Audio556024.class, launch).setup();
        host.runUntilIdle(10000);
        Audio556024 activity = second.get();
        assertEquals(Arrays.asList(SHIPPED_WITH_EPISODES), titles(activity));

        // Refresh fetches the feed again, which now lists only its second episode.
        startServer();
        File feed = new File(media, "feed.xml");
        String text = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // The non-greedy pattern, with dot matching newlines, removes only the first item element,
        // so the feed is left with Episode 2 alone.
        text = text.replaceFirst("(?s)<item>.*?</item>", "");
        Files.write(feed.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // The action view is set while the refresh runs and cleared once it ends, so its presence
        // and later absence mark the refresh in progress and finished.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.runUntilIdle(10000);
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(Arrays.asList("Intro", "Song", "Stand-in Radio", "Episode 2"), titles(activity));
        // The refreshed list ends up saved, as the stored status shows.
        assertEquals(PlaylistStatus.SAVED, Audio556024_PlaylistManager.getStatus(app));
    }

    @Test
    public void eachManagerLoadsExpandsSavesAndCancels() throws Exception {
        // Each row gives a manager class, the prefix of its actions and broadcasts, and the
        // package that starts its extra keys. Extra keys use the package alone, unlike the action
        // prefix, which also names the class.
        Object[][] managers = {
            {Audio556024_PlaylistManager.class, "com.calneNor.Audio556024.PlaylistManager.", "com.calneNor"},
            {Audio556026_PlaylistManager.class, "com.calneNor.Audio556026.PlaylistManager.", "com.calneNor"},
            {Audio556028_PlaylistManager.class, "com.calneNor.Audio556028.PlaylistManager.", "com.calneNor"},
            {Audioplayer_1589051862_c1a5bcbb71_PlaylistManager.class,
                "com.exampleuser.Audioplayer_1589051862_c1a5bcbb71.PlaylistManager.", "com.exampleuser"},
            {Audioplayer_1589052575_4b42a2632c_PlaylistManager.class,
                "com.calneNor.Audioplayer_1589052575_4b42a2632c.PlaylistManager.", "com.calneNor"},
            {Audioplayer_1589053589_ab3e46b0eb_PlaylistManager.class,
                "com.calneNor.Audioplayer_1589053589_ab3e46b0eb.PlaylistManager.", "com.calneNor"},
        };
        for (Object[] m : managers) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) m[0];
            String prefix = (String) m[1];
            String extra = m[2] + ".PlaylistManager.extra.";
            // Each manager gets its own file, named after its class, so no manager reads a list
            // another one wrote.
            String name = type.getSimpleName() + ".json";
            saveList(name, "Saved", 2);
            // A new receiver is added for each manager; earlier receivers filter on other
            // prefixes, so heard collects only this manager's replies.
            listen(prefix);

            run(type, intent(type, prefix, "LOAD", extra, name));
            assertEquals(name, Arrays.asList("PLAYLIST_LOADED"), heard);
            assertStatus(prefix, PlaylistStatus.FRESH);

            // With all four resource arrays and SAVE_AFTER_EXPANDING set to true, one EXPAND
            // command yields both PLAYLIST_EXPANDED and PLAYLIST_SAVED.
            Intent expand = intent(type, prefix, "EXPAND", extra, name)
                .putExtra(extra + "FILES_RES_ID", R.array.Audio556024_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio556024_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio556024_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio556024_track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
            AudioService player = host.service(AudioService.class);
            // The player holds the two-track saved list before the expansion; afterwards it must
            // hold five tracks.
            player.setPlaylist(saved);
            run(type, expand);
            assertEquals(name, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
            assertEquals(name, 5, player.getPlaylist().size());
            assertStatus(prefix, PlaylistStatus.SAVED);
            // Reading the file back shows that the saved expansion has all five tracks and keeps
            // the saved list's name, "Saved".
            Playlist.PlaylistLoader file = new Playlist.PlaylistLoader();
            file.load(app, name);
            assertEquals(name, 5, file.toPlaylist(app).size());
            assertEquals("Saved", file.toPlaylist(app).name);

            // SAVE accepts a full path outside the app's files directory, here inside the
            // temporary folder.
            String elsewhere = new File(tmp.getRoot(), name).getPath();
            run(type, intent(type, prefix, "SAVE", extra, elsewhere));
            assertEquals(name, Arrays.asList("PLAYLIST_SAVED"), heard);
            assertTrue(new File(elsewhere).exists());

            // CANCEL is sent with a null file name. The LOAD that follows reports
            // CANCELLED_LOADING instead of loading, and the stored status is set to that value.
            run(type, intent(type, prefix, "CANCEL", extra, null));
            run(type, intent(type, prefix, "LOAD", extra, name));
            assertEquals(name, Arrays.asList("ERROR:CANCELLED_LOADING"), heard);
            assertStatus(prefix, PlaylistStatus.CANCELLED_LOADING);
        }
    }

    @Test
    public void staleMissingBrokenFilesAndBadFeedsEndAsTheManagerSays() throws Exception {
        Class<Audio556024_PlaylistManager> type = Audio556024_PlaylistManager.class;
        String prefix = "com.calneNor.Audio556024.PlaylistManager.";
        // Extra keys for this manager begin with the package alone, without the class name.
        String extra = "com.calneNor.PlaylistManager.extra.";
        listen(prefix);

        File stale = saveList("stale.json", "Old", 3);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(stale.toPath()), StandardCharsets.UTF_8));
        // Moves the timestamp 25 h back (90,000,000 ms), past the 24 h window, so the plain LOAD
        // action reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(stale.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        run(type, intent(type, prefix, "LOAD", extra, "stale.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), heard);
        // The same file still loads when age does not count.
        run(type, Audio556024_PlaylistManager.createLoadIntent(app, "stale.json"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard);
        // The loaded list keeps the id, name, artwork, album, repeat mode, current index and
        // shuffled order that saveList set for three tracks; index 2 is the last track.
        Playlist old = Audio556024_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("list-Old", "Old", "artwork.png", "Old album"),
                     Arrays.asList(old.id, old.name, old.artwork, old.getItem(2).album));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, old.repeatMode);
        assertEquals(2, old.getCurrentIndex());
        assertTrue(saved.hasSameOrder(old));

        run(type, intent(type, prefix, "LOAD", extra, "missing.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), heard);

        // Truncated JSON gives ERROR_LOADING rather than NOT_FOUND, because the file exists.
        Files.write(new File(app.getFilesDir(), "broken.json").toPath(), "{\"tracks\": [".getBytes());
        run(type, intent(type, prefix, "LOAD", extra, "broken.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), heard);

        Intent expand = intent(type, prefix, "EXPAND", extra, "after.json")
            .putExtra(extra + "FILES_RES_ID", R.array.Audio556024_track_files)
            .putExtra(extra + "TITLES_RES_ID", R.array.Audio556024_track_titles)
            .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio556024_track_descriptions)
            .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio556024_track_types)
            .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        // A truncated feed makes the expansion fail while the server is up. The second run fails
        // with the server stopped, so both an unparsable feed and an unreachable one end in
        // ERROR_EXPANDING.
        Files.write(new File(media, "feed.xml").toPath(), "<rss><channel><item><title>".getBytes());
        run(type, expand);
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), heard);
        server.stop();
        server = null;
        run(type, expand);
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), heard);
        assertStatus(prefix, PlaylistStatus.ERROR_EXPANDING);
        // Even with SAVE_AFTER_EXPANDING set, a failed expansion writes no file.
        assertTrue(!new File(app.getFilesDir(), "after.json").exists());
    }

    /**
     * Builds a list of file tracks with titles and descriptions "Track i", artwork, ALL_TRACKS
     * repeat and shuffle mode. It sets the last track's album to the title plus " album" and the
     * current index to the last track, then shuffles and saves. For example,
     * saveList("stale.json", "Old", 3) gives id "list-Old", "Old album" on track 2, and current
     * index 2.
     */
    private File saveList(String name, String title, int tracks) throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-" + title, title);
        String[] files = new String[tracks];
        String[] words = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            // The query string keeps every URI distinct while all of them fetch the same song.wav.
            files[i] = "http://127.0.0.1:8765/song.wav?" + i;
            words[i] = "Track " + i;
            types[i] = "file";
        }
        expander.artwork = "artwork.png";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        saved = expander.addTracks(files, words, words, types).build();
        saved.getItem(tracks - 1).album = title + " album";
        saved.setCurrentIndex(tracks - 1);
        saved.shuffle();
        new Playlist.PlaylistLoader(saved).save(app, name);
        return new File(app.getFilesDir(), name);
    }

    private Intent intent(Class<?> type, String prefix, String action, String extra, String file) {
        // The action is the prefix, then "action.", then the command name; the file name goes in
        // the FILENAME extra, and null is passed through unchanged for CANCEL.
        return new Intent(prefix + "action." + action, null, app, type).putExtra(extra + "FILENAME", file);
    }

    private void run(Class<? extends Service> type, Intent intent) {
        // Clearing first makes heard hold only this command's replies, and waiting until idle lets
        // the command's work and broadcasts finish before run returns.
        heard.clear();
        host.service(type);
        app.startService(intent);
        host.runUntilIdle(10000);
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                                      "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the broadcast prefix and appends every extra ending in .extra.STATUS, so
                // a stale load is recorded as "PLAYLIST_NOT_LOADED:STALE".
                String what = intent.getAction().substring((prefix + "broadcast.").length());
                for (String key : intent.getExtras().keySet()) {
                    if (key.endsWith(".extra.STATUS")) {
                        what += ":" + intent.getStringExtra(key);
                    }
                }
                heard.add(what);
            }
        }, filter);
    }

    private void assertStatus(String prefix, PlaylistStatus expected) {
        // The preferences file is the prefix without its trailing dot, for example
        // "com.calneNor.Audio556024.PlaylistManager", and its STATUS key holds the enum's name.
        String prefs = prefix.substring(0, prefix.length() - 1);
        assertEquals(prefix, expected.name(),
                     app.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("STATUS", null));
    }

    private static AudioItem item(Audio556024 activity, int i) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Reads straight from the adapter, so rows that are not laid out are still reachable.
        return (AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(i);
    }

    private static List<String> titles(Audio556024 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // A list with no adapter yet yields no titles instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            titles.add(item(activity, i).title);
        }
        return titles;
    }
}
