package com.calneNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * expected() joins the title and status rows with this separator, so the comparison holds on
     * whichever platform runs the tests.
     */
    private static final String NL = System.getProperty("line.separator");
    private StandInServer server;
    private Audio556024 activity;

    @Before
    public void startStation() throws Exception {
        server = StandInServer.start(8765, new File("stubs/media"));
        // The host registers the binders that the activity's binds receive, so it has to exist
        // before the activity is built.
        AndroidHost host = new AndroidHost();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.calneNor");
        activity = Robolectric.buildActivity(Audio556024.class, launch).setup().get();
        host.runUntilIdle(5000);
    }

    @After
    public void stopStation() {
        server.stop();
    }

    @Test
    public void streamInfoShowsTheStationAsItReportsIt() throws Exception {
        // A raw listener on /stream: reading one byte proves the station has counted it, because
        // stream() raises currentListeners before it sends anything.
        Socket listener = new Socket("127.0.0.1", 8765);
        listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
        listener.getInputStream().read();
        // The song and the counters can change while the lookup runs, so a snapshot is taken
        // before and after the dialog, and the assertion below accepts either one.
        String before = expected(statusPage());
        Dialog dialog = trackInfo(track("Stand-in Radio"));
        String after = expected(statusPage());
        listener.close();
        String shown = text(dialog, R.id.title_text) + "|" + text(dialog, R.id.shoutcast_text);
        assertTrue(shown + " vs " + before, shown.equals(before) || shown.equals(after));
    }

    @Test
    public void assetInfoShowsItsTags() throws Exception {
        // Each asset descriptor is mapped to "asset@" plus its start offset, so the key that the
        // app's retriever uses for intro.wav matches the DataSource built below and finds the
        // metadata added to it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = activity.getAssets().openFd("intro.wav").getStartOffset();
        DataSource intro = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog dialog = trackInfo(track("Intro"));
        // The rows are title, artist, album, year, status and description; the status row is ""
        // because text() gives "" for a hidden view as well as for an empty one.
        assertEquals("Intro|The Band|First|1999||A short sound shipped with the app", rows(dialog));
    }

    @Test
    public void cancellingTheProgressStopsTheLookup() {
        // The executor only collects the lookup, so the progress dialog can be cancelled before
        // the lookup has done any work.
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        select(track("Stand-in Radio"));
        Dialog progress = ShadowDialog.getLatestDialog();
        InfoTask<?, ?> task = activity.pendingTask;
        progress.cancel();
        // Idling runs the cancel handling on the main looper first; the queued lookups run only
        // afterwards, against a task that is already cancelled.
        idle();
        for (Runnable lookup : queued) {
            lookup.run();
        }
        waitFor(task);
        assertTrue(task.isCancelled());
        // No dialog follows the cancelled lookup, the progress is hidden, pendingTask is cleared
        // and no URL is recorded as failed.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals("false null null", progress.isShowing() + " " + activity.pendingTask + " " + activity.lastBadHtml);
    }

    @Test
    public void recreatedDuringAnAssetLookupPreparesTheProgressBeforeTheListIsBack() {
        // The lookup is dropped and never runs, so the task stays pending through the recreation.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        select(track("Intro"));
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        // Only create(state) runs, with no start or resume, so the dialog is prepared while the
        // recreated activity is still in its earliest state.
        Audio556024 recreated = Robolectric.buildActivity(Audio556024.class, activity.getIntent()).create(state).get();
        // Android restores the shown progress dialog and prepares it again at once.
        recreated.onPrepareDialog(3, recreated.onCreateDialog(3));
        assertNotNull(recreated.pendingTask);
    }

    @Test
    public void stationDownShowsTheItemAloneAndIsNotAskedAgain() throws Exception {
        // The station is stopped before the pick, so the lookup's connection is refused.
        server.stop();
        int radio = track("Stand-in Radio");
        String alone = "Stand-in Radio|||||A live stream from the local server";
        Dialog dialog = trackInfo(radio);
        assertEquals(alone, rows(dialog));
        assertEquals("http://127.0.0.1:8765/stream", activity.lastBadHtml);
        dialog.cancel();
        idle();
        // The second dialog matches the first although the station is up again, so the failed URL
        // is not fetched a second time.
        server = StandInServer.start(8765, new File("stubs/media"));
        assertEquals(alone, rows(trackInfo(radio)));
    }

    @Test
    public void statusPageParsingAndErrors() throws Exception {
        // The parse needs seven comma-separated fields; the seventh keeps its commas, as "A, B, C"
        // shows. Six fields, a non-number or missing body tags all give null.
        LoadedPlaylist p = StreamInfoTask.parse("<html><body>3,1,5,32,4,128,A, B, C</body></html>");
        assertEquals("3 1 5 32 4 128 A, B, C", p.currentListeners + " " + p.status + " " + p.peakListeners
                + " " + p.maxListeners + " " + p.uniqueListeners + " " + p.bitrate + " " + p.getSongTitle());
        assertNull(StreamInfoTask.parse("<html><body>3,1,5,32,4,128</body></html>"));
        assertNull(StreamInfoTask.parse("<html><body>3,on,5,32,4,128,A</body></html>"));
        assertNull(StreamInfoTask.parse("<html>3,1,5,32,4,128,A</html>"));

        // A one-shot server on a free port answers a single request with a page that the parser
        // rejects.
        ServerSocket bad = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = bad.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
                // Header lines are skipped up to the blank line, so the reply is written only
                // after the whole request has arrived.
                while (!in.readLine().isEmpty()) { }
                s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<html><body>down</body></html>".getBytes("US-ASCII"));
            } catch (Exception ignored) { }
        }).start();
        String url = "http://127.0.0.1:" + bad.getLocalPort() + "/live";
        // The error callback gets the URL as its first argument and -3 for the unparsable page,
        // and the task then still reports LoadedPlaylist.empty(); once the socket is closed the
        // reason is -1.
        assertEquals(url + " -3 empty", lookup(url));
        bad.close();
        assertEquals(url + " -1 empty", lookup(url));
    }

    private String lookup(String url) {
        StringBuilder got = new StringBuilder();
        StreamInfoTask task = new StreamInfoTask(new PlaylistEventListener() {
            @Override
            public void onPlaylistLoaded(LoadedPlaylist playlist) {
                // The comparison is by identity, so a playlist counts as empty only if it is the
                // very object that empty() returns.
                got.append(playlist == LoadedPlaylist.empty() ? " empty" : " loaded");
            }

            @Override
            public void onPlaylistError(String html, int reason) {
                got.append(html).append(' ').append(reason);
            }
        });
        task.execute(url);
        waitFor(task);
        return got.toString();
    }

    /**
     * Gives the adapter position of the first item with this title, and fails the test when no
     * item has it.
     */
    private int track(String title) {
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (title.equals(((AudioItem) adapter.getItem(i)).title)) {
                return i;
            }
        }
        throw new AssertionError("no track " + title);
    }

    private void select(int index) {
        // The list position goes in as the item id, with group id 6, which is how trackInfo
        // reaches the track-info action.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** Picks "Track info" and waits for the info dialog. */
    private Dialog trackInfo(int index) {
        select(index);
        // Polls up to 10 s of wall time, because the lookup can run on a real background thread
        // against a real socket.
        long end = System.currentTimeMillis() + 10000;
        while (!activity.showingTrackInfo && System.currentTimeMillis() < end) {
            sleepAndIdle();
        }
        assertTrue("no track info dialog", activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private void waitFor(AsyncTask<?, ?, ?> task) {
        long end = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            sleepAndIdle();
        }
        // One more idle after FINISHED runs whatever the task posted to the main looper on
        // completion.
        idle();
    }

    private static void sleepAndIdle() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    private static void idle() {
        // In paused looper mode, posted main-thread work runs only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view counts as "", so a hidden row and an empty row compare alike.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static String rows(Dialog dialog) {
        return text(dialog, R.id.title_text) + "|" + text(dialog, R.id.artist_text) + "|" + text(dialog, R.id.album_text)
                + "|" + text(dialog, R.id.year_text) + "|" + text(dialog, R.id.shoutcast_text) + "|"
                + text(dialog, R.id.description_text);
    }

    /** The station's status page body, as the test reads it itself. */
    private static String statusPage() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8765/7.html").openStream()) {
            // The "\\A" delimiter returns the whole body as one token, and ISO-8859-1 matches the
            // server's encoding; stripping the tags leaves the bare comma-separated line.
            return new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next()
                    .replace("<html><body>", "").replace("</body></html>", "");
        }
    }

    /** Title and status rows as the dialog should show them for a page CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG. */
    private String expected(String page) {
        // The limit of 7 keeps any commas inside the song title in f[6]. For example,
        // "3,1,5,32,4,128,A, B, C" gives f[6] = "A, B, C", the online status because f[1] is "1",
        // and 3 current listeners with 4 unique.
        String[] f = page.split(",", 7);
        return "Stand-in Radio" + NL + NL + f[6] + "|"
                + activity.getString("1".equals(f[1]) ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL
                + activity.getString(R.string.metadata_current_listeners, Integer.parseInt(f[0]), Integer.parseInt(f[4])) + NL
                + activity.getString(R.string.metadata_peak_listeners, Integer.parseInt(f[2])) + NL
                + activity.getString(R.string.metadata_max_listeners, Integer.parseInt(f[3])) + NL
                + activity.getString(R.string.metadata_bitrate, Integer.parseInt(f[5]));
    }
}
