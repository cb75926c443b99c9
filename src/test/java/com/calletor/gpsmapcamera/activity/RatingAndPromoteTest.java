/*
 * Robolectric tests for the rating screen and the promotion list. Each test calls
 * Launcher.preparePhone and builds a fresh activity. It then taps views and reads back the intent
 * the activity started, through its shadow, along with the stored rating flag. rowTexts lays the
 * ExpandableListView out at a fixed size so its visible rows exist as child views, and tap uses
 * that to click a row by its text. Whether the phone has a store app is faked in two ways: with
 * checkActivities, or by registering an activity with a market intent filter in the shadow package
 * manager.
 */
package com.calletor.gpsmapcamera.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calletor.gpsmapcamera.Launcher;
import com.calletor.gpsmapcamera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingAndPromoteTest {

    @Before
    public void setUp() {
        Launcher.preparePhone();
    }

    /**
     * Reads the flag the rating screen stores in its private preferences; it gives 0 when the key
     * was never written, so a tap on rate now must change it to 1.
     */
    private static int storedRatingFlag() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("JK.Fantasy_PlayRating", Context.MODE_PRIVATE)
                .getInt("play_rating_flag", 0);
    }

    @Test
    public void rateNowStoresFlagOneAndOpensStorePage() {
        // a phone without a store app: the tap still just closes the screen
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), startActivity throws when nothing resolves the intent; the
        // assertion still expects this screen to be closing after the tap.
        Activity noStore = Robolectric.buildActivity(PlayRatingActivity.class).setup().get();
        noStore.findViewById(R.id.btn_rate_now).performClick();
        assertTrue(noStore.isFinishing());

        // With the check off, any started intent is only recorded, so the store intent of the
        // second screen can be read back below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        Activity activity = Robolectric.buildActivity(PlayRatingActivity.class).setup().get();
        activity.findViewById(R.id.btn_rate_now).performClick();

        assertEquals(1, storedRatingFlag());
        // getNextStartedActivity takes the first recorded intent, or null if none was started,
        // which would fail on getAction.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.calletor.gpsmapcamera", store.getDataString());
        assertTrue(activity.isFinishing());
    }

    /** Texts of the list's rows on screen, in order. */
    private static List<String> rowTexts(ExpandableListView list) {
        // Without measure and layout the list has no child views and getChildCount is 0; at an
        // exact 1080x4000 it creates a row view for every row that fits in that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Group rows and child rows use different layouts, so each id is tried in turn; a row
            // with neither would throw at getText.
            TextView tv = row.findViewById(R.id.tv_list_group);
            if (tv == null) {
                tv = row.findViewById(R.id.tv_list_item);
            }
            texts.add(tv.getText().toString());
        }
        return texts;
    }

    private static void tap(ExpandableListView list, String text) {
        List<String> texts = rowTexts(list);
        // indexOf picks the first row with that text, and the child index is used as the list
        // position, which matches only while the list is scrolled to its top.
        int pos = texts.indexOf(text);
        assertTrue(text + " not on screen: " + texts, pos >= 0);
        list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
        // Idling the main looper runs work the click posted, such as an expand or a started
        // activity, before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void promotionListShowsGroupsAndTapOpensStorePage() {
        Activity activity = Robolectric.buildActivity(PromoteActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.explv_promote_listview);

        // The travel/map/photo group starts open.
        assertEquals(Arrays.asList("Camera", "Gadget", "Travel, map and photo",
                "Photo map viewer", "Map camera", "I am here", "Time management"), rowTexts(list));

        // Tapping the group header opens it; tap lays the list out again, so the second tap finds
        // the new child row.
        tap(list, "Camera");
        tap(list, "Mirror camera");

        // No store app on this phone: the web store page opens.
        Intent store = shadowOf(activity).getNextStartedActivity();
        // No activity here accepts a market: link, so the https store address is expected instead.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.calletor.camera.jkpmirrorcamera",
                store.getDataString());
    }

    @Test
    public void withStoreAppTapOpensMarketLink() {
        // The filter matches a VIEW intent in the default category with a market: URI, which is
        // what lets such an implicit intent resolve to the registered component.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        ComponentName storeApp = new ComponentName("com.example.store", "com.example.store.Details");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(storeApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(storeApp, filter);

        Activity activity = Robolectric.buildActivity(PromoteActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.explv_promote_listview);
        // This row needs no group tap first, because its group is open from the start.
        tap(list, "I am here");

        Intent store = shadowOf(activity).getNextStartedActivity();
        // With a resolver for market: present, the market link is used and not the https address.
        assertEquals("market://details?id=com.calletor.cmonbaby", store.getDataString());
    }
}
