package com.tornelor.fast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.tornelor.fast.activities.TestActivity;
import com.tornelor.fast.analytics.Analytics;

import collect.CollectServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start, with Robolectric as its host: starts the collect stand-in and points
 * Analytics.Url at it, launches TestActivity, calls Analytics as a game would, and prints the
 * screen's views and the hits that the stand-in received. The README's start command runs it; it
 * is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CollectServer collect = new CollectServer();
        // The URL must be in the meta-data before launch, since setup reads the settings when the
        // activity is tracked.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("Analytics.Url", collect.url());
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().windowFocusChanged(true).get();
        System.out.println("Screen:");
        print(activity.findViewById(android.R.id.content), "  ");

        Analytics analytics = Analytics.getInstance();
        analytics.sendScreenView(activity);
        analytics.sendGameStart(activity);
        analytics.sendGetMoreGamesEvent(activity, "click", "left");
        analytics.sendNotificationEvent(activity, 7, true, true);
        // The first settle sends the hits that go at once. Idling five seconds of looper time
        // fires the delayed session end, and the second settle lets those hits arrive.
        settle(collect);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle(collect);

        System.out.println("Hits received by the collect stand-in: " + collect.hits().size());
        for (int i = 0; i < collect.hits().size(); i++)
            System.out.println("  " + (i + 1) + ". " + collect.hits().get(i));
        collect.stop();
    }

    // Lets the network threads answer and the main looper run until no new hit comes for 0.5 s.
    private static void settle(CollectServer collect) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // quiet counts 10 ms rounds with no new hit, so 50 rounds is 0.5 s. The 10 s end bounds a
        // run in which hits keep coming.
        for (int quiet = 0, seen = -1; quiet < 50 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // seen starts at -1, so the first round never counts as quiet.
            quiet = collect.hits().size() == seen ? quiet + 1 : 0;
            seen = collect.hits().size();
        }
    }

    /**
     * One line per view, depth first, indented two more spaces per level.
     */
    private static void print(View view, String indent) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        String line = indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + " at " + view.getLeft() + "," + view.getTop() + ", params " + params.width + "x" + params.height;
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            line += ", margins left " + margins.leftMargin + " top " + margins.topMargin;
        }
        if (view.getBackground() instanceof ColorDrawable)
            line += String.format(", background #%08X", ((ColorDrawable) view.getBackground()).getColor());
        System.out.println(line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
