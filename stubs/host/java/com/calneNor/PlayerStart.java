package com.calneNor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calneNor.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The start: launches the player the way the launcher does, under Robolectric as the device,
 * with the stand-in station and podcast host running, and prints what the screen shows. Run it
 * with `mvn -q test -Dtest=PlayerStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(8765, new File("stubs/media"));
        try {
            AndroidHost host = new AndroidHost();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("com.calneNor");
            Audio556024 screen = Robolectric.buildActivity(Audio556024.class, launch).setup().get();
            // Started services receive their intents only during this call, so the screen is read
            // after it returns, not while the services are still running as they would on a
            // device.
            host.runUntilIdle(10000);

            StringBuilder out = new StringBuilder("\n== ").append(screen.getTitle()).append(" ==\n");
            RecyclerView list = screen.findViewById(R.id.recycler);
            AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                AudioItem item = (AudioItem) adapter.getItem(i);
                out.append(String.format("%2d. %-24s %s%n", i + 1, item.title, item.description));
            }
            out.append("Now playing: ").append(text(screen, R.id.track_title))
               .append("  [").append(text(screen, R.id.time_current)).append(" / ")
               .append(text(screen, R.id.time_total)).append("]\n");
            out.append("Controls: ").append(state(screen, R.id.prev, "prev"))
               .append(state(screen, R.id.play, "play")).append(state(screen, R.id.pause, "pause"))
               .append(state(screen, R.id.next, "next")).append(state(screen, R.id.indicator_shuffle, "shuffle"))
               .append(state(screen, R.id.indicator_repeat, "repeat")).append('\n');
            out.append("Menu:");
            for (int i = 0; i < shadowOf(screen).getOptionsMenu().size(); i++) {
                out.append(" [").append(shadowOf(screen).getOptionsMenu().getItem(i).getTitle()).append(']');
            }
            System.out.println(out);
        } finally {
            server.stop();
        }
    }

    private static String text(Audio556024 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String state(Audio556024 screen, int id, String name) {
        View view = screen.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? "[" + name + (view.isEnabled() ? "] " : " off] ") : "";
    }
}
