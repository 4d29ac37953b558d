/*
 * Robolectric tests of two controls. One checks the span count that ColumnGridLayoutManager
 * settles on for a 2000 px list, on a tablet and on a phone configuration. The other checks that a
 * CustomCheckboxPreference, bound the way a RecyclerView would bind it, shows its whole title over
 * more than one line.
 */
package com.brivinex.albakaraalkochi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, taken through
     * its full lifecycle and used as the context of every view built here.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Attaches a 2000 px wide RecyclerView, laid out first or only after it is attached, attaches times. */
    private int spanCountOnWideList(boolean laidOutFirst, int attaches) {
        RecyclerView list = new RecyclerView(activity);
        // Starts with 3 columns, so the phone test's expected 3 means the manager kept its initial
        // count.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(manager);
        if (laidOutFirst)
            list.layout(0, 0, 2000, 100);
        for (int i = 0; i < attaches; i++) {
            activity.addContentView(list, new FrameLayout.LayoutParams(2000, 100));
            // Runs the layout passes posted while the list is attached, so the manager sees its
            // width before it is detached again.
            ShadowLooper.idleMainLooper();
            ((ViewGroup) list.getParent()).removeView(list);
        }
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h900dp-land-mdpi")
    public void onTabletSpanCountFollowsListWidth() {
        // columns of 1200 / 3 = 400 px: a 2000 px list takes 5
        assertEquals(5, spanCountOnWideList(true, 3));
        // The same count must come from a single attach with no earlier layout.
        assertEquals(5, spanCountOnWideList(false, 1));
    }

    @Test
    public void onPhoneSpanCountStays() {
        // No qualifiers here, so this runs on the default phone configuration, where a 2000 px
        // wide list still keeps its 3 columns.
        assertEquals(3, spanCountOnWideList(true, 1));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        PreferenceManager preferenceManager = new PreferenceManager(activity);
        PreferenceScreen screen = preferenceManager.createPreferenceScreen(activity);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a phone's screen");
        screen.addPreference(preference);
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        ViewGroup parent = new FrameLayout(activity);
        // The screen holds a single preference, so position 0 is the checkbox, and its view type
        // picks its layout.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertEquals(preference.getTitle(), title.getText().toString());
        // More than one allowed line means the long title is not cut to a single line.
        assertTrue(title.getMaxLines() > 1);
    }
}
