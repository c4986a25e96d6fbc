package com.eldedor.android.mediation.http;

/** A space's mediation config as the ad service sends it (read with Gson). */
public class MediationConfigResponseData {
    /**
     * Field names are the JSON keys Gson matches, so renaming a field breaks parsing.
     */
    public String exp_tag;
    public boolean enc;
    public String data;
    /**
     * Gson leaves arrays and strings null when their key is missing from the JSON.
     */
    public MediationConfigInfo[] info_list;
    public MediationConfigInfo[] backup_info_list;
    public int ad_config_id;
    public boolean preload_image;
    public String trans_back;

    /** One group of loaders. timeout is in seconds. */
    public static class MediationConfigInfo {
        public boolean follow_priority;
        public boolean auto_refill;
        public int timeout;
        public MaterialConfigPlatform[] platform_list;
    }

    /** One loader of a group. */
    public static class MaterialConfigPlatform {
        public String platform;
        public String platform_id;
        public boolean fresh;
        public String fresh_enable_time;
        public int fresh_start_time;
        public int fresh_interval;
        public int fresh_limit;
        public int cache_time;
        public int interval;
        public int frequency;
        public String[] click_view;
    }
}
