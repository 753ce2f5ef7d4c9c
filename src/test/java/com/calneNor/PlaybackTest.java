package com.calneNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import com.calneNor.stubs.StandInServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Port 8765 is written into both addresses, so the server has to start on exactly that port.
     */
    private static final String SONG = "http://127.0.0.1:8765/song.wav";
    private static final String STREAM = "http://127.0.0.1:8765/stream";
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private ActivityController<Audio556024> controller;

    private StandInServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Before
    public void registerMedia() throws IOException {
        server = StandInServer.start(8765, new File("stubs/media"));
        // The device's media: the asset is opened by file descriptor, which the provider answers.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
        // The song lasts 125000 ms, shown as 2:05, and the stream 4000 ms; anything else, the
        // asset included, gets the provider's 3000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new MediaInfo(125000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(4000, 0));
        host = new AndroidHost();
    }

    private Audio556024 open() {
        // Opened through the package's launch intent, as the launcher would open it, and the host
        // is then run so the work started on launch completes.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.calneNor");
        controller = Robolectric.buildActivity(Audio556024.class, launch).setup();
        host.runUntilIdle(5000);
        return controller.get();
    }

    private void tapRow(Audio556024 a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // The list is measured and laid out at 480x800 so that view holders exist; with no layout,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.runUntilIdle(2000);
    }

    private void click(Audio556024 a, int id) {
        a.findViewById(id).performClick();
        host.runUntilIdle(2000);
    }

    private void menu(Audio556024 a, int id) {
        shadowOf(a).clickMenuItem(id);
        host.runUntilIdle(2000);
    }

    private static String text(Audio556024 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void play(long ms) {
        // Advancing the main looper's clock by the given time is what moves the shadow players
        // forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void tappedTrackPlaysAndTheControlsDriveIt() throws Exception {
        Audio556024 a = open();
        AudioService service = host.service(AudioService.class);
        tapRow(a, 1);
        assertEquals("Song", text(a, R.id.track_title));
        assertEquals("2:05", text(a, R.id.time_total));
        // After 3500 ms the label shows whole seconds, 0:03.
        play(3500);
        assertEquals("0:03", text(a, R.id.time_current));
        assertTrue(service.isPlaying());

        Notification shown = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's content intent reopens this activity and marks that it was
        // opened from the notification.
        Intent reopen = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Audio556024.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        click(a, R.id.pause);
        String paused = text(a, R.id.time_current);
        // While paused, the current-time label is hidden 500 ms in, and 2000 ms in its text is
        // still the frozen time.
        play(500);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        play(1500);
        assertEquals(paused, text(a, R.id.time_current));
        assertTrue(service.isPaused());
        click(a, R.id.play);
        play(1500);
        assertNotEquals(paused, text(a, R.id.time_current));
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());

        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // A user change of the seek bar to 60000 seeks the service to one minute, shown as 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.runUntilIdle(2000);
        assertEquals("1:00", text(a, R.id.time_current));
        assertEquals(60, service.getCurrentPosition() / 1000);

        // Next moves from the song to the stream row, and previous comes back to the song.
        click(a, R.id.next);
        assertEquals("Stand-in Radio", text(a, R.id.track_title));
        assertTrue(service.isStreaming());
        click(a, R.id.prev);
        assertEquals("Song", text(a, R.id.track_title));

        menu(a, R.id.stop);
        assertTrue(service.isStopped());
        // Stopping sets the title to No track, the time to 0:00 and the duration to -1.
        assertEquals("No track", text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void shuffleAndRepeatChangeWhatFollowsAndStaySet() {
        Audio556024 a = open();
        AudioService service = host.service(AudioService.class);
        tapRow(a, 1);
        click(a, R.id.indicator_shuffle);
        // The shuffled order starts with the current track, so there is nothing before it.
        click(a, R.id.prev);
        assertEquals("Song", text(a, R.id.track_title));

        click(a, R.id.indicator_repeat);
        // 126000 ms outlasts the 125000 ms song, so with repeat on the song starts over: the title
        // is still Song and the position is under 2 s.
        play(126000);
        assertEquals("Song", text(a, R.id.track_title));
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 2000);

        menu(a, R.id.repeat_mode_all);
        // With repeat-all on, previous from the first track of the shuffled order wraps round to
        // another track.
        click(a, R.id.prev);
        assertNotEquals("Song", text(a, R.id.track_title));
        menu(a, R.id.repeat_mode_single);
        // Destroying and reopening the activity checks that shuffle and repeat-one were kept.
        controller.pause().stop().destroy();
        a = open();

        // Shuffle and repeat-one are still set: the list is shuffled and the tapped track repeats.
        tapRow(a, 2);
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("Stand-in Radio", text(a, R.id.track_title));
        // 4500 ms outlasts the 4000 ms stream, which starts again under repeat-one.
        play(4500);
        assertTrue(service.isPlaying());
        assertEquals("Stand-in Radio", text(a, R.id.track_title));

        menu(a, R.id.shuffle_mode_off);
        menu(a, R.id.repeat_mode_off);
        // With both modes off, the last row plays to its end and the service stops; shuffle then
        // reads back as SEQUENTIAL.
        tapRow(a, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount() - 1);
        play(4500);
        assertTrue(service.isStopped());
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void trackThatCannotPlayShowsTheErrorLine() {
        // Setting the song as data source throws, and the stream reports an error 1 ms in; in both
        // cases Unable to play comes before the title, and the service ends stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG), new IOException("refused"));
        MediaInfo broken = new MediaInfo(4000, 0);
        broken.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), broken);
        Audio556024 a = open();
        tapRow(a, 1);
        assertEquals("Unable to play Song", text(a, R.id.track_title));
        tapRow(a, 2);
        play(100);
        assertEquals("Unable to play Stand-in Radio", text(a, R.id.track_title));
        assertTrue(host.service(AudioService.class).isStopped());
    }

    private AudioService serviceWith(Playlist.RepeatMode mode, int track) {
        AudioService service = host.service(AudioService.class);
        // Three tracks: an asset intro that the provider times at 3000 ms, the 125000 ms song as a
        // file, and the 4000 ms stream.
        Playlist list = new Playlist.PlaylistExpander("list", "List").addTracks(
                new String[] {"intro.wav", SONG, STREAM}, new String[] {"Intro", "Song", "Radio"},
                new String[] {"", "", ""}, new String[] {"asset", "file", "stream"}).build();
        list.repeatMode = mode;
        service.setPlaylist(list);
        start(service, new Intent(service.getPlayAction()).putExtra("com.calneNor.extra.TRACK_INDEX", track));
        return service;
    }

    private static void start(AudioService service, Intent intent) {
        // Calls onStartCommand directly and idles the main looper, so the request is handled
        // before the caller checks anything.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String playing(AudioService service) {
        return service.isStopped() ? "stopped" : service.getNowPlayingText();
    }

    @Test
    public void endOfListPreviousAtFirstAndShuffleFollowTheModes() {
        AudioService s = serviceWith(Playlist.RepeatMode.OFF, 2);
        // Starting on the 4000 ms stream, 4500 ms runs past its end: OFF stops and keeps index 2,
        // ALL_TRACKS wraps to Intro, and ONE_TRACK plays Radio again.
        play(4500);
        assertEquals("stopped", playing(s));
        assertEquals(2, s.getPlaylist().getCurrentIndex());
        s = serviceWith(Playlist.RepeatMode.ALL_TRACKS, 2);
        play(4500);
        assertEquals("Intro", playing(s));
        s = serviceWith(Playlist.RepeatMode.ONE_TRACK, 2);
        play(4500);
        assertEquals("Radio", playing(s));

        s = serviceWith(Playlist.RepeatMode.OFF, 0);
        // Previous at the first track stays on Intro with OFF, and with ALL_TRACKS wraps to the
        // last track, Radio.
        start(s, new Intent(s.getPreviousAction()));
        assertEquals("Intro", playing(s));
        s.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        start(s, new Intent(s.getPreviousAction()));
        assertEquals("Radio", playing(s));

        s.getPlaylist().shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        // The shuffled order starts at the current track, Radio: two nexts reach its end, a third
        // with OFF stays put, and two previous steps lead back to Radio.
        s.getPlaylist().shuffle();
        s.setRepeatMode(Playlist.RepeatMode.OFF);
        start(s, new Intent(s.getNextAction()));
        start(s, new Intent(s.getNextAction()));
        String last = playing(s);
        start(s, new Intent(s.getNextAction()));
        assertEquals(last, playing(s));
        start(s, new Intent(s.getPreviousAction()));
        start(s, new Intent(s.getPreviousAction()));
        assertEquals("Radio", playing(s));
    }

    @Test
    public void playRequestForAnotherPlaylistWaitsForItsLoad() {
        AudioService s = serviceWith(Playlist.RepeatMode.OFF, 0);
        Intent load = Audio556024_PlaylistManager.createLoadIntent(app, "Audio556024_playlist.json");
        // The request names another playlist and carries a PendingIntent that loads it; the
        // service starts that load and keeps playing Intro from the current list.
        start(s, new Intent(s.getPlayAction()).putExtra("com.calneNor.extra.TRACK_INDEX", 0)
                .putExtra("com.calneNor.extra.PLAYLIST_ID", "other")
                .putExtra("com.calneNor.extra.TITLE", "Song")
                .putExtra("com.calneNor.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0)));
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertEquals("Intro", playing(s));

        Playlist other = new Playlist.PlaylistExpander("other", "Other").addTracks(
                new String[] {"intro.wav", SONG}, new String[] {"Intro", "Song"},
                new String[] {"", ""}, new String[] {"asset", "file"}).build();
        // Once the other list arrives, the service switches to it and Song plays, matching the
        // title sent with the request rather than index 0, which is Intro.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song", playing(s));
        assertTrue(s.getPlaylist() == other);
    }
}
