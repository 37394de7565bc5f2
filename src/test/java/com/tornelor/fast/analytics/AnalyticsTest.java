package com.tornelor.fast.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.tornelor.fast.activities.TestActivity;
import com.tornelor.fast.connection.HitRequest;
import com.tornelor.fast.connection.HitSender;
import com.tornelor.fast.listener.HitListener;

import collect.CollectServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CollectServer collect;
    private Bundle settings;
    private TestActivity activity;
    private Analytics analytics;

    @Before
    public void launch() throws Exception {
        collect = new CollectServer();
        settings = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        settings.putString("Analytics.Url", collect.url());
        // Clears the singleton so getInstance builds a new one for this test.
        Analytics.instance = null;
        activity = launch(null);
        analytics = Analytics.getInstance();
    }

    @After
    public void stop() {
        collect.stop();
    }

    private static TestActivity launch(Intent intent) {
        return Robolectric.buildActivity(TestActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    /**
     * Feeds the process list that AppTracker.isForeground reads; importance alone decides the
     * answer for this package.
     */
    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    // Runs the main looper until the stand-in holds count hits and no further hit follows.
    private List<Map<String, String>> awaitHits(int count) throws InterruptedException {
        // settle counts 10 ms rounds with at least count hits. Waiting 20 rounds (0.2 s) gives any
        // extra hit time to arrive, so the exact check below catches it. With count 0 it just
        // waits 0.2 s.
        long end = System.currentTimeMillis() + 10000;
        long settle = 0;
        while (System.currentTimeMillis() < end && settle < 20) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            settle = collect.hits().size() >= count ? settle + 1 : 0;
        }
        assertEquals(count, collect.hits().size());
        return collect.hits();
    }

    private String[] queue() {
        // The queue is a single preference string with hits joined by ----AZA----. The empty case
        // is handled apart because "".split gives one empty element.
        String list = app.getSharedPreferences("Spaghetti_Analytics", Context.MODE_PRIVATE).getString("AnalList", "");
        return list.isEmpty() ? new String[0] : list.split("----AZA----");
    }

    private void assertEvent(Map<String, String> hit, String category, String action, String label) {
        // These differ per run or device, so only their presence is checked.
        for (String key : new String[]{"v", "tid", "cid", "cn", "cs"})
            assertNotNull(key, hit.get(key));
        assertEquals("Fast", hit.get("an"));
        assertEquals("com.tornelor.fast", hit.get("aid"));
        assertEquals("1.0", hit.get("av"));
        assertEquals("event", hit.get("t"));
        assertEquals(category, hit.get("ec"));
        assertEquals(action, hit.get("ea"));
        assertEquals(label, hit.get("el"));
    }

    @Test
    public void eventsAreSentWithTheSharedPrefixAndTheirOwnPairs() throws Exception {
        analytics.sendGameStart(activity);
        analytics.sendGetMoreGamesEvent(activity, "click", "left");
        analytics.sendNotificationEvent(activity, 7, true, true);
        analytics.sendNotificationEvent(activity, 8, false, false);
        // setForeground is not called here, yet the queue ends empty, so all four go straight out.
        List<Map<String, String>> hits = awaitHits(4);
        assertEvent(hits.get(0), "Game_Behavior", "gameStart", "game_start");
        assertEvent(hits.get(1), "GetMoreGames", "click", "left");
        // Id 7 with both flags true gives Notification_GMG and click; id 8 with both false gives
        // Notification_GetBack and load.
        assertEvent(hits.get(2), "Notification_GMG", "click", "7");
        assertEvent(hits.get(3), "Notification_GetBack", "load", "8");
        assertEquals(0, queue().length);
    }

    @Test
    public void screenViewSendsSessionEndAfterFiveSecondsThenReportsTheBacklog() throws Exception {
        // gameStart waits in the queue. The screen view flushes it at once; its own pageview with
        // sc=end follows five seconds later, then queueSent labelled 1 for the one hit that
        // waited.
        setForeground(false);
        analytics.sendGameStart(activity);
        setForeground(true);
        analytics.sendScreenView(activity);
        awaitHits(1);
        // Moves the main looper's clock on five seconds to fire the delayed send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        List<Map<String, String>> hits = awaitHits(3);
        assertEquals("gameStart", hits.get(0).get("ea"));
        assertEquals("pageview", hits.get(1).get("t"));
        assertEquals("end", hits.get(1).get("sc"));
        assertEvent(hits.get(2), "Game_Behavior", "queueSent", "1");
    }

    @Test
    public void nothingIsQueuedWhenDisabledOrForAScreenStart() throws Exception {
        // A screen start queues nothing even while analytics is on.
        analytics.sendScreenStart(activity);
        assertEquals(0, queue().length);
        // A Boolean false in the meta-data; the next launch re-reads the settings and turns
        // analytics off.
        settings.putBoolean("Analytics.Enable", false);
        launch(null);
        assertTrue(!Analytics.isEnabled());
        analytics.sendScreenView(activity);
        analytics.sendGameStart(activity);
        analytics.sendGetMoreGamesEvent(activity, "click", "left");
        analytics.sendNotificationEvent(activity, 7, true, true);
        analytics.sendHit(activity, "t|event");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, queue().length);
        awaitHits(0);
    }

    @Test
    public void hitsWaitInTheBackgroundAndAreSentInOrder() throws Exception {
        setForeground(false);
        analytics.sendGameStart(activity);
        analytics.sendGetMoreGamesEvent(activity, "click", "left");
        // A hit starting with "null|" is not queued, so the queue holds only the two events.
        analytics.sendHit(activity, "null|t|event");
        assertEquals(2, queue().length);
        awaitHits(0);
        setForeground(true);
        // Back in the foreground, the next send flushes the queue in order before its own hit.
        analytics.sendNotificationEvent(activity, 7, true, true);
        List<Map<String, String>> hits = awaitHits(3);
        assertEquals("gameStart", hits.get(0).get("ea"));
        assertEquals("GetMoreGames", hits.get(1).get("ec"));
        assertEquals("Notification_GMG", hits.get(2).get("ec"));
    }

    @Test
    public void queueKeepsTheNewestHundredPlusTheNewHit() {
        // 120 old entries, k|0 to k|119. Adding one keeps the newest 100 plus the new hit, so k|20
        // comes first: 120 - 100 = 20.
        StringBuilder list = new StringBuilder("k|0");
        for (int i = 1; i < 120; i++)
            list.append("----AZA----k|").append(i);
        app.getSharedPreferences("Spaghetti_Analytics", Context.MODE_PRIVATE).edit()
                .putString("AnalList", list.toString()).commit();
        setForeground(false);
        analytics.sendGameStart(activity);
        String[] queue = queue();
        assertEquals(101, queue.length);
        assertEquals("k|20", queue[0]);
        assertTrue(queue[100].contains("|ea|gameStart|"));
    }

    @Test
    public void campaignComesFromTheLinkThenTheOverridesInOrder() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("fast://open?utm_campaign=spring&utm_source=mail")));
        assertTrue(analytics.buildHitParams(activity).contains("|cn|spring|cs|mail|"));
        settings.putString("System.EngineChannel", "engine");
        settings.putString("System.ForceCampaignName", "forced");
        settings.putString("System.EngineCampaignSource", "engineSource");
        settings.putString("System.Channel", "channel");
        settings.putString("Analytics.ForceAnalyticsName", "My Game");
        // ForceCampaignName beats the link's campaign, and System.Channel beats the link's source
        // and EngineCampaignSource for cs.
        assertTrue(analytics.buildHitParams(activity).contains("|cn|forced|cs|channel|"));
        settings.putString("System.ForceCampaignSource", "forcedSource");
        String cid = analytics.getClientId(activity);
        // The client id stays the same across calls.
        assertEquals(cid, analytics.getClientId(activity));
        // ForceCampaignSource outranks System.Channel. The params are form-encoded, so the space
        // in "My Game" becomes +.
        assertEquals("cid=" + cid + "&cn=forced&cs=forcedSource&an=My+Game&av=",
                analytics.buildCampaignParams(activity));
    }

    @Test
    public void senderFallsBackToTheNextUrlAndReportsWhenAllFail() throws Exception {
        final String[][] heard = new String[2][];
        // Same server on a path it answers with 404, so this URL always fails.
        String missing = collect.url().replace("/collect", "/missing");
        for (int i = 0; i < 2; i++) {
            final int call = i;
            HitRequest request = new HitRequest();
            request.hits = new String[]{"t", "event", "ea", "call " + i};
            request.listener = new HitListener() {
                @Override
                public void onResponse(String response, String error) {
                    heard[call] = new String[]{response, error};
                }

                @Override
                public void onBytes(byte[] body) {
                }
            };
            // Call 0 falls back to the working URL. Call 1 has only the failing one and must
            // report the error.
            HitSender.send(request, i == 0 ? new String[]{missing, collect.url()} : new String[]{missing});
        }
        assertEquals("call 0", awaitHits(1).get(0).get("ea"));
        // Listeners run on the main looper, which awaitHits keeps idling, so heard is filled by
        // now.
        assertEquals("ok", heard[0][0]);
        assertNull(heard[0][1]);
        assertNull(heard[1][0]);
        assertTrue(heard[1][1].contains("404"));
    }
}
