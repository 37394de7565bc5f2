/*
 * Queues analytics hits in SharedPreferences and sends them one at a time. Public event methods
 * build a pipe-delimited key/value string from buildHitParams plus event fields, and sendHit
 * stores it with saveEvent and then starts sendQueued. sendQueued pops the oldest event through
 * popFirstEvent, passes its fields to HitSender, and on each response calls itself with force to
 * drain the queue, while the sending flag stops a second chain from starting. When the queue
 * empties, popFirstEvent reports the backlog counted by sendScreenView as one summary event. Most
 * methods return early unless the Analytics.Enable config flag is set, and most catch every
 * Throwable.
 */
package com.tornelor.fast.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.tornelor.fast.connection.HitRequest;
import com.tornelor.fast.connection.HitSender;
import com.tornelor.fast.listener.HitListener;
import com.tornelor.fast.tools.CampaignInfo;
import com.tornelor.fast.utils.AppTracker;
import com.tornelor.fast.utils.StaticHelper;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

@Deprecated
public class Analytics {

    /**
     * Filled lazily by getInstance; public, so it can also be read directly.
     */
    public static Analytics instance;
    /**
     * Static and shared by all methods, most of which overwrite it on entry; isEnabled overwrites
     * it again, so getTag returns whatever was written last.
     */
    private static String traceTag;
    /**
     * Number of stored events counted by loadPendingCount at the last screen view; popFirstEvent
     * reports it once as a queueSent event and resets it to 0.
     */
    private int pendingCount = 0;
    /**
     * True while a send chain runs; non-forced sendQueued calls return at once while it is set,
     * and each path that ends the chain sets it back to false.
     */
    private boolean sending = false;
    /**
     * Refreshed from Debug.DEBUG_ANALYTICS each time buildHitParams runs; until then it is false
     * and logging stays off.
     */
    private boolean debugEnabled = false;

    public static Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
            instance.sending = false;
        }
        return instance;
    }

    /**
     * Collapses doubled event separators, recursing until none remain; for example
     * "a----AZA--------AZA----b" becomes "a----AZA----b", which removes the empty event between
     * the two separators.
     */
    private String normalizeSeparators(String list) {
        traceTag = "FAST_TID_A2_NULL";
        if (!isEnabled()) return list;
        try {
            if (list.contains("----AZA--------AZA----")) {
                list = list.replace("----AZA--------AZA----", "----AZA----");
                list = normalizeSeparators(list);
            }
        } catch (Throwable t) {
            if (debugEnabled)
                t.printStackTrace();
        }
        return list;
    }

    private void sendQueued(final Context context, boolean force) {
        traceTag = "FAST_TID_A2_VOID";
        if (!isEnabled()) return;
        try {

            // A running chain drains the queue on its own, so a new hit only starts a chain when
            // none is active; responses pass force to keep the chain going.
            if (sending && !force) {
                return;
            }


            sending = true;
            if (context == null) {
                sending = false;
                return;
            }

            // Sending stops while the app is in the background; stored events wait until the next
            // sendHit starts a chain.
            if (!AppTracker.getInstance().isForeground(context)) {
                sending = false;
                return;
            }

            String event = popFirstEvent(context);

            if (event == null) {
                sending = false;
                return;
            }
            // Separators left inside a popped event are stripped; an event made only of separators
            // counts as empty and ends the chain.
            event = event.replace("----AZA----", "");
            if (event.isEmpty()) {
                sending = false;
                return;
            }
            String[] hits = event.split("\\|");
            // An event with at most one field holds no key/value pair, so it is dropped and the
            // next one is tried at once.
            if (hits == null || hits.length <= 1) {
                sendQueued(context, true);
                return;
            }

            // On a session start, a session-end hit is sent after a delay instead.
            boolean needToWait = false;
            try {
                for (int i = 0; i < hits.length; i++) {
                    if (hits[i].equals("sc") && hits[i + 1].equals("start")) {
                        needToWait = true;
                        break;
                    }
                }
            } catch (Throwable t) {
                sending = false;
            }

            if (needToWait) {
                try {
                    // The no-argument Handler posts to the calling thread's looper; the end hit is
                    // built after 5000 ms and its response continues the chain.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String endHits = buildHitParams(context);
                            endHits += "t" + "|" + "pageview" + "|" + "dp" + "|" + "/" + "|" + "sc" + "|" + "end";
                            HitRequest request = new HitRequest();
                            // The popped start event has already left the queue, so only this end
                            // hit goes out in its place.
                            request.hits = endHits.split("\\|");
                            HitListener listener = new HitListener() {
                                @Override
                                public void onResponse(String response, String error) {
                                    if (debugEnabled) System.out.println("FAST ANALYTICS " + response);
                                    sendQueued(context, true);
                                }

                                @Override
                                public void onBytes(byte[] bytes) {

                                }
                            };
                            String[] urls = new String[]{"https://www.google-analytics.com/collect"};
                            // The Analytics.Url config entry, when set, replaces the default
                            // collect endpoint.
                            if (StaticHelper.getStringElement("Analytics.Url") != null)
                                urls = new String[]{StaticHelper.getStringElement("Analytics.Url")};
                            request.listener = listener;
                            HitSender.send(request, urls);
                        }
                    }, 5000);
                } catch (Throwable t) {
                    sending = false;
                }
            } else {
                HitRequest request = new HitRequest();
                request.hits = hits;
                HitListener listener = new HitListener() {
                    @Override
                    public void onResponse(String response, String error) {
                        if (debugEnabled) System.out.println("FAST ANALYTICS " + response);
                        // Each response, with or without an error, pops and sends the next event,
                        // so one chain empties the whole queue while the app stays in the
                        // foreground.
                        sendQueued(context, true);
                    }

                    @Override
                    public void onBytes(byte[] bytes) {

                    }
                };
                String[] urls = new String[]{"https://www.google-analytics.com/collect"};
                if (StaticHelper.getStringElement("Analytics.Url") != null)
                    urls = new String[]{StaticHelper.getStringElement("Analytics.Url")};
                request.listener = listener;
                HitSender.send(request, urls);
            }
        } catch (Throwable t) {
            sending = false;
            if (debugEnabled)
                t.printStackTrace();
        }
    }

    private void saveEvent(Context context, String event) {
        traceTag = "FAST_TID_A2_VOID";
        if (!isEnabled()) return;
        try {
            // Each stored event gets an AzaTimer field holding the save time in milliseconds.
            event += "|AzaTimer|" + System.currentTimeMillis();
            if (debugEnabled) System.out.println("FAST ANALYTICS save " + event);
            SharedPreferences sph = context.getSharedPreferences("Spaghetti_Analytics", Context.MODE_PRIVATE);
            String list = sph.getString("AnalList", new String());

            String[] events = list.split("----AZA----");
            if (debugEnabled) System.out.println("FAST ANALYTICS list before " + list);
            // With 100 or more stored events only the newest 100 are kept before appending, so the
            // list holds at most 101; for example 120 stored keeps indices 20 through 119, then
            // the new event is added.
            if (events.length >= 100) {
                list = "";
                for (int i = events.length - 100; i < events.length; i++) {
                    list += events[i];
                    if (i < events.length - 1)
                        list += "----AZA----";
                }
            }

            // An empty list needs no separator before its first event.
            if (!list.isEmpty())
                list += "----AZA----" + event;
            else
                list = event;

            list = normalizeSeparators(list);

            // commit writes synchronously, so the popFirstEvent that sendHit triggers right after
            // sees the new event.
            sph.edit().putString("AnalList", list).commit();
        } catch (Throwable t) {
            if (debugEnabled)
                t.printStackTrace();
        }
    }

    public String getTag() {
        return traceTag;
    }

    /**
     * Reads the config flag on every call, so turning it off stops queuing and sending from the
     * next call on.
     */
    public static boolean isEnabled() {
        traceTag = "FAST_TID_A2_FALSE";
        return StaticHelper.getBooleanElement("Analytics.Enable");
    }

    public void sendScreenStart(Context context) {
        traceTag = "FAST_TID_A2_VOID";
        try {
            String name = AppTracker.getInstance().getAppName(context);
            if (StaticHelper.getStringElement("Analytics.ForceAnalyticsName") != null)
                name = StaticHelper.getStringElement("Analytics.ForceAnalyticsName");
            String hits;
            hits = "t" + "|" + "pageview" + "|" + "dp" + "|" + name + "|" + "sc" + "|" + "start";
            ignoreHit(context, hits);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private String popFirstEvent(Context context) {
        traceTag = "FAST_TID_A2_NULL";
        if (!isEnabled()) return null;
        String result = null;
        try {
            SharedPreferences sph = context.getSharedPreferences("Spaghetti_Analytics", Context.MODE_PRIVATE);

            String list = sph.getString("AnalList", new String());

            // The summary is only produced when the queue is empty and pendingCount is nonzero, so
            // it goes out after everything counted has been sent.
            if (list == null || list.isEmpty()) {
                if (pendingCount == 0)
                    return null;

                if (!isEnabled()) return null;
                try {
                    if (debugEnabled) System.out.println("FAST ANALYTICS queue " + pendingCount);
                    String hits = buildHitParams(context);
                    hits += "t" + "|" + "event" + "|" + "ec" + "|" + "Game_Behavior" + "|" + "ea" + "|" + "queueSent" + "|" + "el" + "|" + pendingCount;
                    pendingCount = 0;
                    // popFirstEvent only runs inside sendQueued with sending already true, so the
                    // nested non-forced sendQueued in sendHit returns at once and the summary is
                    // only stored here.
                    sendHit(context, hits);
                } catch (Throwable t) {
                    if (debugEnabled)
                        t.printStackTrace();
                }
                // sendHit stored the summary event, so it is read back to be popped below.
                list = sph.getString("AnalList", new String());
            }

            // Pops the oldest event; for example "A----AZA----B----AZA----C" returns A and stores
            // "B----AZA----C", and a single event leaves an empty list.
            String[] events = list.split("----AZA----");
            if (debugEnabled) System.out.println("FAST ANALYTICS list before " + list);
            if (events.length == 1)
                list = "";
            else {
                list = "";
                for (int i = 1; i < events.length; i++) {
                    list += events[i];
                    if (i < events.length - 1)
                        list += "----AZA----";
                }
            }
            result = events[0];
            sph.edit().putString("AnalList", list).commit();
            if (debugEnabled) System.out.println("FAST ANALYTICS found " + result);
            if (debugEnabled) System.out.println("FAST ANALYTICS list will be " + list);
            return result;
        } catch (Throwable t) {
            if (debugEnabled)
                t.printStackTrace();
            if (debugEnabled) System.out.println("FAST ANALYTICS cahsed on send ");
            if (debugEnabled) System.out.println("FAST ANALYTICS nothing found ");
            return null;
        }
    }

    /**
     * Counts the events currently stored; an empty or unreadable list gives 0.
     */
    private void loadPendingCount(Context context) {
        traceTag = "FAST_TID_A2_VOID";
        try {
            SharedPreferences sph = context.getSharedPreferences("Spaghetti_Analytics", Context.MODE_PRIVATE);
            String list = sph.getString("AnalList", new String());
            if (list == null || list.isEmpty()) {
                pendingCount = 0;
                return;
            }
            String[] events = list.split("----AZA----");
            pendingCount = events.length;
        } catch (Throwable t) {
            pendingCount = 0;
        }
    }

    public void sendScreenView(final Context context) {

        traceTag = "FAST_TID_A2_VOID";

        if (!isEnabled()) return;


        try {
            // Captures the backlog before this hit is added, for the queueSent summary.
            loadPendingCount(context);
            String hits = buildHitParams(context);

            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            int screenHeightInPixels = dm.heightPixels;
            int screenWidthInPixels = dm.widthPixels;

            String language = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();


            // Resolution is width by height, for example 1080x2340, and language is
            // language-country such as en-US; because this hit carries sc|start, sendQueued
            // answers it with a delayed session-end hit.
            hits += "t" + "|" + "pageview" + "|" + "dp" + "|" + "/" + "|" + "sc" + "|" + "start" +
                    "|" + "sr" + "|" + screenWidthInPixels + "x" + screenHeightInPixels +
                    "|" + "ul" + "|" + language;


            // Custom dimension and metric pairs carrying the device model and the app version.
            hits += "|cd1|model|cm1|" + Build.MODEL + "|cd2|version|cm2|" + StaticHelper.currentVersion();

            sendHit(context, hits);
        } catch (Throwable t) {
            if (debugEnabled)
                t.printStackTrace();
        }
    }


    public void sendGetMoreGamesEvent(Context context, String click, String alignment) {
        traceTag = "FAST_TID_A2_VOID";
        if (!isEnabled()) return;
        try {
            String hits = buildHitParams(context);
            hits += "t" + "|" + "event" + "|" + "ec" + "|" + "GetMoreGames" + "|" + "ea" + "|" + click + "|" + "el" + "|" + alignment;
            sendHit(context, hits);
        } catch (Throwable t) {
            if (debugEnabled)
                t.printStackTrace();
        }
    }

    public void sendGameStart(Context context) {
        traceTag = "FAST_TID_A2_VOID";
        if (!isEnabled()) return;
        try {
            String hits = buildHitParams(context);
            hits += "t" + "|" + "event" + "|" + "ec" + "|" + "Game_Behavior" + "|" + "ea" + "|" + "gameStart" + "|" + "el" + "|" + "game_start";
            sendHit(context, hits);
        } catch (Throwable t) {
            if (debugEnabled)
                t.printStackTrace();
        }
    }

    public void sendHit(Context context, String hits) {
        traceTag = "FAST_TID_A2_VOID";
        if (!isEnabled()) return;
        // buildHitParams returns null when disabled or after an error, and concatenating onto that
        // null yields a string starting with "null", which is dropped here.
        if (hits != null && hits.startsWith("null"))
            return;
        saveEvent(context, hits);
        sendQueued(context, false);
    }

    public void ignoreHit(Context context, String hits) {
    }

    public void sendNotificationEvent(Context context, int id, boolean moreGames, boolean done) {
        traceTag = "FAST_TID_A2_VOID";
        if (!isEnabled()) return;
        try {

            String hits = buildHitParams(context);
            String name = "Notification_GetBack";
            if (moreGames)
                name = "Notification_GMG";
            // ea goes last so its value can be chosen below; for example id 7 tapped from a
            // more-games notification gives ec Notification_GMG, el 7, ea click.
            hits += "t" + "|" + "event" + "|" + "ec" + "|" + name + "|" + "el" + "|" + id + "|" + "ea";
            if (done)
                hits += "|" + "click";
            else
                hits += "|" + "load";
            sendHit(context, hits);
        } catch (Throwable t) {
            if (debugEnabled)
                t.printStackTrace();
        }
    }

    public String buildHitParams(Context context) {
        getTag();
        traceTag = "FAST_TID_A2_NULL";
        if (!isEnabled()) return null;
        // The debug flag also switches the tid value used below, not only logging.
        this.debugEnabled = StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS");
        String msg = null;
        try {
            StaticHelper.setup(context);
            String cid = getClientId(context);
            CampaignInfo campaignInfo = AppTracker.getInstance().getCampaignInfo();
            String cn, cs;
            cs = "default";
            cn = "default";
            if (campaignInfo != null) {
                cn = campaignInfo.getCampaign();
                cs = campaignInfo.getSource();
            }

            // Later checks win: cn comes from campaign info, then System.EngineChannel, then
            // System.ForceCampaignName; cs from campaign info, then System.EngineCampaignSource,
            // System.Channel and System.ForceCampaignSource.
            if (StaticHelper.getStringElement("System.EngineChannel") != null)
                cn = StaticHelper.getStringElement("System.EngineChannel");
            if (StaticHelper.getStringElement("System.ForceCampaignName") != null)
                cn = StaticHelper.getStringElement("System.ForceCampaignName");

            if (StaticHelper.getStringElement("System.EngineCampaignSource") != null)
                cs = StaticHelper.getStringElement("System.EngineCampaignSource");
            if (StaticHelper.getStringElement("System.Channel") != null)
                cs = StaticHelper.getStringElement("System.Channel");
            if (StaticHelper.getStringElement("System.ForceCampaignSource") != null)
                cs = StaticHelper.getStringElement("System.ForceCampaignSource");


            String name = AppTracker.getInstance().getAppName(context);
            if (StaticHelper.getStringElement("Analytics.ForceAnalyticsName") != null)
                name = StaticHelper.getStringElement("Analytics.ForceAnalyticsName");


            // The result ends with a pipe so event fields can be appended straight onto it.
            if (debugEnabled)
                msg = "aip" + "|" + "0" + "|" + "v" + "|" + "1" + "|" + "tid" + "|" + "UA-XXXXXXXX-4" + "|" +
                        "cn" + "|" + cn + "|" + "cs" + "|" + cs + "|" +
                        "cid" + "|" + cid + "|" + "an" + "|" + name + "|" + "aid" + "|" + context.getPackageName() + "|" + "av" + "|" +
                        StaticHelper.getStringElement("Analytics.Version") + "|";
            else msg = "aip" + "|" + "0" + "|" + "v" + "|" + "1" + "|" + "tid" + "|" + "UA-XXXXXXXX-3" + "|" +
                    "cn" + "|" + cn + "|" + "cs" + "|" + cs + "|" +
                    "cid" + "|" + cid + "|" + "an" + "|" + name + "|" + "aid" + "|" + context.getPackageName() + "|" + "av" + "|" + StaticHelper.getStringElement("Analytics.Version") + "|";

        } catch (Throwable t) {
            if (debugEnabled)
                t.printStackTrace();
        }
        return msg;
    }

    /**
     * The id is generated once and stored under UUID, so every hit from this install shares one
     * cid.
     */
    public String getClientId(Context context) {
        SharedPreferences sph = context.getSharedPreferences("Spaghetti_Analytics", Context.MODE_PRIVATE);
        String id = sph.getString("UUID", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sph.edit().putString("UUID", id).commit();
        }
        return id;
    }

    /**
     * Builds query-string form; cn, cs and the app name are URL-encoded.
     */
    public String buildCampaignParams(Context context) {
        traceTag = "FAST_TID_A2_NULL";
        if (!isEnabled()) return null;
        String msg = null;
        try {
            StaticHelper.setup(context);
            String cid = getClientId(context);
            CampaignInfo campaignInfo = AppTracker.getInstance().getCampaignInfo();
            String cn, cs;
            cs = "default";
            cn = "default";
            if (campaignInfo != null) {
                cn = campaignInfo.getCampaign();
                cs = campaignInfo.getSource();
            }

            if (StaticHelper.getStringElement("System.EngineChannel") != null)
                cn = StaticHelper.getStringElement("System.EngineChannel");
            if (StaticHelper.getStringElement("System.ForceCampaignName") != null)
                cn = StaticHelper.getStringElement("System.ForceCampaignName");

            if (StaticHelper.getStringElement("System.EngineCampaignSource") != null)
                cs = StaticHelper.getStringElement("System.EngineCampaignSource");
            if (StaticHelper.getStringElement("System.Channel") != null)
                cs = StaticHelper.getStringElement("System.Channel");
            if (StaticHelper.getStringElement("System.ForceCampaignSource") != null)
                cs = StaticHelper.getStringElement("System.ForceCampaignSource");


            String name = AppTracker.getInstance().getAppName(context);
            if (StaticHelper.getStringElement("Analytics.ForceAnalyticsName") != null)
                name = StaticHelper.getStringElement("Analytics.ForceAnalyticsName");

            // Unlike buildHitParams, fields are joined as key=value pairs separated by ampersands.
            msg = "cid=" + cid
                    + "&cn=" + URLEncoder.encode(cn, "UTF-8") + "&cs=" + URLEncoder.encode(cs, "UTF-8") +
                    "&an=" + URLEncoder.encode(name, "UTF-8") +
                    "&av=";

        } catch (Throwable t) {
            if (debugEnabled)
                t.printStackTrace();
        }
        return msg;
    }

}
