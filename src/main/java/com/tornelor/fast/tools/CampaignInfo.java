package com.tornelor.fast.tools;

/**
 * The campaign and source that the app was launched from.
 */
public class CampaignInfo {

    private final String campaign;
    private final String source;

    /**
     * AppTracker builds one only when the launch link carries both values, so neither is null
     * there.
     */
    public CampaignInfo(String campaign, String source) {
        this.campaign = campaign;
        this.source = source;
    }

    public String getCampaign() {
        return campaign;
    }

    public String getSource() {
        return source;
    }
}
