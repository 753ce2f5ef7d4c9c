package com.calneNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.calneNor.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String OWN = "Audio556024_cache.dat";
    private static final String SHARED = "audio_cache.dat";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private String base;
    private AndroidHost host;
    private AudioCacheService cache;
    /**
     * Every service a test creates is added here, so tearDown destroys all of them.
     */
    private final List<AudioCacheService> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0, new File("stubs/media"));
        base = "http://127.0.0.1:" + server.getPort() + "/";
        for (String name : new String[] {OWN, SHARED, "a.dat"}) {
            AudioCacheService.registerCache(name, null); // as in a new process
        }
        host = new AndroidHost();
        cache = host.service(AudioCacheService.class);
        services.add(cache);
    }

    /** The local broadcast manager outlives a test, so its services' receivers are taken off. */
    @After
    public void tearDown() {
        for (AudioCacheService service : services) {
            service.onDestroy();
        }
        server.stop();
    }

    /**
     * Builds the action and extra names from their shared prefixes, starts the service, and runs
     * the host until idle with a limit of 10000.
     */
    private void send(String action, String extra, String value) {
        Intent intent = new Intent("com.calneNor.AudioCache.action." + action, null, app, AudioCacheService.class);
        app.startService(intent.putExtra("com.calneNor.extra." + extra, value));
        host.runUntilIdle(10000);
    }

    /**
     * The autoplay flag and its PendingIntent are only ever added together, so a null autoplay
     * sends a plain download request.
     */
    private void download(String uri, PendingIntent autoplay) {
        Intent intent = new Intent("com.calneNor.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra("com.calneNor.extra.FROM_URI", uri);
        if (autoplay != null) {
            intent.putExtra("com.calneNor.extra.AUTOPLAY", true);
            intent.putExtra("com.calneNor.extra.AUTOPLAY_INTENT", autoplay);
        }
        app.startService(intent);
        host.runUntilIdle(10000);
    }

    /** Runs the host until the condition holds (file deletes run in an AsyncTask). */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        // Makes at most 100 rounds of a 20 ms sleep and a short host run; the final assert fails
        // the test if the condition never became true.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(20);
            host.runUntilIdle(100);
        }
        assertTrue(condition.call());
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // An intent matches only when each of its categories is in the filter, so the default
        // category is added to let broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private PendingIntent autoplay(String action) {
        // Request code 0 and no flags; PendingIntents with different actions still stay distinct.
        return PendingIntent.getBroadcast(app, 0, new Intent(action), 0);
    }

    private boolean sent(String action) {
        // Searches every broadcast the shadow application recorded, not only the latest one.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadsShowsProgressAutoplaysFindsDeletesAndRefetches() throws Exception {
        final List<Notification> shown = new ArrayList<>();
        // Captures the download notification on every progress broadcast, so the first entry holds
        // an early progress state.
        BroadcastReceiver progress = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(progress, filter("com.calneNor.FileDownloader.broadcast.PROGRESS"));
        String uri = base + "song.wav";
        download(uri, autoplay("test.PLAY_SONG"));

        final File file = new File(cache.getFilePath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(new File("stubs/media/song.wav").length(), file.length());
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        assertEquals((int) file.length(), shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertTrue(sent("test.PLAY_SONG"));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progress);

        // A second request for the same cached address, this time without autoplay, leaves the
        // entry READY and takes the service out of the foreground.
        download(uri, null);
        assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Overwriting fetches a spoilt file again.
        Files.write(file.toPath(), new byte[1]);
        cache.startDownload(uri, true, false, null);
        host.runUntilIdle(10000);
        // The 1-byte file is back to the source's length, which shows the data was fetched again.
        assertEquals(new File("stubs/media/song.wav").length(), file.length());

        send("DELETE", "FROM_URI", uri);
        // Polled because the delete runs asynchronously; both the file and the index entry must be
        // gone.
        runUntil(() -> !file.exists() && !cache.isCached(uri));

        cache.prioritize(uri); // the "cache now" item fetches it again at once
        host.runUntilIdle(10000);
        assertTrue(file.exists() && cache.isCached(uri));
    }

    @Test
    public void savesLoadsAndMergesTheIndex() throws Exception {
        String song = base + "song.wav";
        String episode = base + "episode1.wav";
        download(song, null);
        // OWN is written before the episode is downloaded, and SHARED after it.
        send("SAVE_CACHE", "FILENAME", OWN);
        download(episode, null);
        send("SAVE_CACHE", "FILENAME", SHARED);
        final File shared = app.getFileStreamPath(SHARED);
        assertTrue(shared.exists());

        // a new service, as the player screen joins it: the shared index is merged into its own
        cache.onDestroy();
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(fresh);
        // Both index names are registered afresh before the new service reads them, as in setUp.
        AudioCacheService.registerCache(OWN, null);
        AudioCacheService.registerCache(SHARED, null);
        fresh.mergeAndDelete(SHARED);
        fresh.switchCurrentFile(OWN);
        host.runUntilIdle(10000);
        // The shared index file is deleted after its entries are merged; the fresh service then
        // knows both tracks, and the song's file still exists.
        runUntil(() -> !shared.exists());
        assertTrue(fresh.isCached(song));
        assertTrue(new File(fresh.getFilePath(song)).exists());
        assertTrue(fresh.isCached(episode));

        fresh.mergeAndDelete(SHARED); // marked as not found: nothing is loaded
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherIndexIsRecordedThere() throws Exception {
        String uri = base + "episode2.wav";
        cache.switchCurrentFile("a.dat");
        cache.startDownload(uri, false, true, autoplay("test.PLAY_EPISODE"));
        cache.switchCurrentFile(OWN);
        host.runUntilIdle(10000);
        // The entry lands in a.dat, the index that was current when the download started, even
        // though OWN was current by the time it ran.
        assertTrue(AudioCacheMap.load(app, "a.dat").isCached(uri));
        assertFalse(cache.hasEntry(uri));
        assertTrue(sent("test.PLAY_EPISODE"));
    }

    @Test
    public void htmlAnswerAndUnreachableServerEndInError() throws Exception {
        // A temp folder holding one HTML page lets a second server answer with text/html instead
        // of audio.
        File folder = Files.createTempDirectory("html").toFile();
        FileOutputStream out = new FileOutputStream(new File(folder, "page.html"));
        out.write("<html><body>moved</body></html>".getBytes("UTF-8"));
        out.close();
        final List<String> errors = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.calneNor.extra.FILE") + " "
                        + intent.getStringExtra("com.calneNor.extra.ERROR_MESSAGE"));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter("com.calneNor.AudioCache.broadcast.ERROR"));
        StandInServer html = StandInServer.start(0, folder);
        String page = "http://127.0.0.1:" + html.getPort() + "/page.html";
        download(page, null);
        // Stopping this server frees its port, so the second address below finds nothing listening
        // there.
        html.stop();
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertFalse(new File(cache.getFilePath(page)).exists());
        // The error message starts with the page's address and mentions the text/html type; the
        // partial file is not kept.
        assertTrue(errors.get(0), errors.get(0).startsWith(page + " ") && errors.get(0).contains("text/html"));

        String gone = "http://127.0.0.1:" + html.getPort() + "/song.wav"; // nothing listens there now
        download(gone, null);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(gone).status);
        assertFalse(cache.isCached(gone));
        // Each failed download sent exactly one error broadcast.
        assertEquals(2, errors.size());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }
}
