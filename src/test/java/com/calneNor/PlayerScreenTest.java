package com.calneNor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    @Test
    public void opensFromLauncher() {
        AndroidHost host = new AndroidHost();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.calneNor");
        Audio556024 activity = Robolectric.buildActivity(Audio556024.class, launch).setup().get();
        host.runUntilIdle(5000);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals("x", activity.getTitle().toString() + list.getAdapter());
    }
}
