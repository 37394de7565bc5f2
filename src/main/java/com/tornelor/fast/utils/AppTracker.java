package com.tornelor.fast.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;

import com.tornelor.fast.tools.CampaignInfo;

import java.util.List;

/**
 * Follows the app's activities: sets up the settings and keeps the campaign of the launch link.
 */
public class AppTracker {

    private static AppTracker instance;
    private CampaignInfo campaignInfo;

    /**
     * Created on first call and kept afterwards. The null check has no lock.
     */
    public static AppTracker getInstance() {
        if (instance == null)
            instance = new AppTracker();
        return instance;
    }

    /**
     * Settings are re-read on every tracked activity. The campaign is replaced only when a link
     * carries both utm_campaign and utm_source; otherwise the last one found stays.
     */
    public void trackActivity(Activity activity) {
        StaticHelper.setup(activity);
        Uri data = activity.getIntent() == null ? null : activity.getIntent().getData();
        // Opaque URIs such as mailto: have no query, and getQueryParameter throws on them.
        if (data == null || !data.isHierarchical())
            return;
        String campaign = data.getQueryParameter("utm_campaign");
        String source = data.getQueryParameter("utm_source");
        if (campaign != null && source != null)
            campaignInfo = new CampaignInfo(campaign, source);
    }

    public CampaignInfo getCampaignInfo() {
        return campaignInfo;
    }

    /**
     * True only for a process with foreground importance and this package's name. A null list from
     * the platform counts as background.
     */
    public boolean isForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName()))
                return true;
        }
        return false;
    }

    public String getAppName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
