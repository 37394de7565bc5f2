package com.tornelor.fast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;


import com.tornelor.fast.analytics.Analytics;
import com.tornelor.fast.utils.AppTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    private static TestActivity launch(Intent intent) {
        return Robolectric.buildActivity(TestActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    /**
     * The overlay is the content frame's first child, and its first child is the container holding
     * the screen's layout.
     */
    private static ViewGroup overlay(TestActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static FrameLayout.LayoutParams containerParams(TestActivity activity) {
        return (FrameLayout.LayoutParams) overlay(activity).getChildAt(0).getLayoutParams();
    }

    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * The rects become the left and top cutout bounds; null means no cutout on that edge. The
     * right and bottom bounds are always null here.
     */
    private static void dispatchCutout(TestActivity activity, Insets safeInsets, Rect left, Rect top) {
        DisplayCutout cutout = new DisplayCutout(safeInsets, left, top, null, null);
        activity.getWindow().getDecorView()
                .dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
    }

    @Test
    public void startShowsRedLayoutInContainerInsideGreenOverlay() {
        TestActivity activity = launch(null);
        ViewGroup overlay = overlay(activity);
        assertEquals(Color.GREEN, color(overlay));
        assertEquals(320, overlay.getLayoutParams().width);
        assertEquals(470, overlay.getLayoutParams().height);
        ViewGroup container = (ViewGroup) overlay.getChildAt(0);
        View content = container.getChildAt(0);
        assertTrue(content instanceof RelativeLayout);
        assertEquals(Color.RED, color(content));
        // The container is offset by the last insets measured, whatever an earlier screen left.
        FrameLayout.LayoutParams params = containerParams(activity);
        // Margin plus size always equals the overlay: a top margin of 90 leaves a height of 380.
        assertEquals(320, params.width + params.leftMargin);
        assertEquals(470, params.height + params.topMargin);
    }

    @Test
    public void portraitCutoutMovesContainerDownAndLaterInstancesStartThere() {
        TestActivity activity = launch(null);
        dispatchCutout(activity, Insets.of(0, 90, 0, 0), null, new Rect(0, 0, 100, 90));
        FrameLayout.LayoutParams params = containerParams(activity);
        // The top safe inset of 90 becomes the top margin, and the height shrinks by the same
        // amount: 470 - 90 = 380.
        assertEquals(90, params.topMargin);
        assertEquals(0, params.leftMargin);
        assertEquals(320, params.width);
        assertEquals(470 - 90, params.height);

        // A fresh launch starts with the offset already measured, so the cutout carries over to
        // later instances.
        FrameLayout.LayoutParams later = containerParams(launch(null));
        assertEquals(90, later.topMargin);
        assertEquals(470 - 90, later.height);

        // A cutout on the bottom edge (reverse portrait) takes its height, not top + bottom.
        dispatchCutout(activity, Insets.of(0, 0, 0, 90), null, new Rect(0, 380, 100, 470));
        // 380 again: the one cutout's 90 is taken off, not 90 + 90.
        assertEquals(470 - 90, containerParams(activity).height);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeCutoutMovesContainerRightByItsWidth() {
        // In landscape the cutout on the left edge moves the container right, and the width
        // shrinks: 470 - 60 = 410.
        TestActivity activity = launch(null);
        dispatchCutout(activity, Insets.of(60, 0, 0, 0), new Rect(0, 100, 60, 200), null);
        FrameLayout.LayoutParams params = containerParams(activity);
        assertEquals(60, params.leftMargin);
        assertEquals(0, params.topMargin);
        assertEquals(470 - 60, params.width);
        assertEquals(320, params.height);

        // A cutout on the right edge takes its width, not left + right.
        dispatchCutout(activity, Insets.of(0, 0, 60, 0), new Rect(410, 100, 470, 200), null);
        assertEquals(470 - 60, containerParams(activity).width);
    }

    @Test
    public void launchSetsUpSettingsAndKeepsTheLinksCampaign() {
        // Written before launch, because launching is what makes StaticHelper read the meta-data.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.tornelor.fast").applicationInfo.metaData
                .putString("System.Channel", "store");
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("fast://open?utm_campaign=spring&utm_source=mail")));
        // Analytics counts as enabled when no Analytics.Enable entry is set.
        assertTrue(Analytics.isEnabled());
        assertEquals("store", com.tornelor.fast.utils.StaticHelper.getStringElement("System.Channel"));
        assertEquals("spring", AppTracker.getInstance().getCampaignInfo().getCampaign());
        assertEquals("mail", AppTracker.getInstance().getCampaignInfo().getSource());
    }
}
