/*
 * Robolectric layout tests for AspectRatioImageView and ColumnGridLayoutManager. The image tests
 * give the view a 200x100 drawable, a 2:1 ratio, and measure it under a 1000x800 ancestor whose id
 * the view is told to use as its limit. The grid test adds lists of different pixel widths on a
 * screen 1080 pixels wide and checks the span count each one picks. It then checks the count again
 * after one list is attached a second time.
 */
package com.calneNor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LibraryViewsTest {
    private static final int WRAP = LayoutParams.WRAP_CONTENT, MATCH = LayoutParams.MATCH_PARENT;

    /** A 200x100 image limited to half of each side of the ancestor with the given id. */
    private static AspectRatioImageView image(Context context, String flags, String parentId) {
        // The flags name the sides that follow the drawable's ratio, and ratioWidth and
        // ratioHeight of 0.5 cap each side at half of the named ancestor.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchDimension, flags)
                .addAttribute(R.attr.ratioParentId, parentId)
                .addAttribute(R.attr.ratioWidth, "0.5")
                .addAttribute(R.attr.ratioHeight, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        GradientDrawable image = new GradientDrawable();
        image.setSize(200, 100);
        view.setImageDrawable(image);
        return view;
    }

    /** Measures the image under a 1000x800 ancestor that limits it to half of each side. */
    private static String measure(String flags, int width, int height) {
        Context context = RuntimeEnvironment.getApplication();
        AspectRatioImageView view = image(context, flags, "@android:id/content");
        // The outer layout carries the id the view searches for; the inner layout sits between
        // them, so the search has to go past the direct parent.
        FrameLayout limit = new FrameLayout(context);
        limit.setId(android.R.id.content);
        limit.setLayoutParams(new LayoutParams(1000, 800));
        FrameLayout inner = new FrameLayout(context);
        limit.addView(inner, new LayoutParams(MATCH, MATCH));
        inner.addView(view, new LayoutParams(width, height));
        // Exact measure specs on the outer layout give it the full 1000x800 that the cap is taken
        // from.
        limit.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawable() {
        // A fixed width of 400 gives height 200 from the 2:1 drawable, and a fixed height of 300
        // gives width 600; neither case is capped to 500x400.
        assertEquals("400x200", measure("width", 400, WRAP));
        assertEquals("600x300", measure("height", WRAP, 300));
        // 1000x800 is limited to 500x400 by the ancestor; the image fits at 500x250.
        assertEquals("500x250", measure("width|height", MATCH, MATCH));
        // No ancestor in the window has the id: the search ends at the window's root.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView free = image(activity, "width", "@android:id/list");
        activity.setContentView(free, new LayoutParams(400, WRAP));
        shadowOf(Looper.getMainLooper()).idle();
        // The width of 400 still gives height 200, with no cap applied.
        assertEquals(200, free.getMeasuredHeight());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void columnGridPicksSpanCountFromDisplay() {
        // Reference width 1080 with target 3 gives 360-pixel cells.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = activity.findViewById(android.R.id.content);
        // Each pair is a list width in pixels and the span count expected for it: 1440 and 2160
        // give 4 and 6 cells of 360, while 720 still gets 3.
        int[][] widthToSpans = {{1440, 4}, {2160, 6}, {720, 3}};
        RecyclerView[] lists = new RecyclerView[widthToSpans.length];
        for (int i = 0; i < lists.length; i++) {
            lists[i] = new RecyclerView(activity);
            lists[i].setLayoutManager(new ColumnGridLayoutManager(activity, 3));
            root.addView(lists[i], new FrameLayout.LayoutParams(widthToSpans[i][0], MATCH));
        }
        // Idling the main looper lets the lists attach and lay out before their counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < lists.length; i++) {
            assertEquals(widthToSpans[i][1],
                    ((ColumnGridLayoutManager) lists[i].getLayoutManager()).getSpanCount());
        }
        // Attached again, a list starts from the count it was given, not from the one it got.
        root.removeView(lists[0]);
        root.addView(lists[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // Attached again at 1440, the first list once more ends with 4.
        assertEquals(4, ((ColumnGridLayoutManager) lists[0].getLayoutManager()).getSpanCount());
    }
}
