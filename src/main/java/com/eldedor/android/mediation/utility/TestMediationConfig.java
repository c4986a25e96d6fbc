/*
 * Keeps process-wide static test overrides for mediation behaviour: a config-skip flag, per-source
 * auto-cache and image-preload switches, click-region settings, test group layouts, default
 * placements and refresh configs. Setters write plain static fields and HashMaps that stay in
 * place for the life of the process. Lookups for sources that were never configured return false
 * or null.
 */
package com.eldedor.android.mediation.utility;

import com.eldedor.android.mediation.api.MaterialViewElement;
import com.eldedor.android.mediation.api.TestRefreshConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TestMediationConfig {
    public static boolean sSkipConfigUpdating = false;

    private static HashMap<Integer, Boolean> sAutoCacheMap = new HashMap<>();

    public static boolean sSupportMultiClickRegion = false;

    private static HashMap<Integer, Boolean> sPreloadImageMap = new HashMap<>();

    public static List<MaterialViewElement> sClickElements = new ArrayList<>();

    static {
        // By default every MaterialViewElement counts as a click element.
        sClickElements.addAll(Arrays.asList(MaterialViewElement.values()));
    }

    public static void skipConfigUpdating(boolean skipUpdating) {
        sSkipConfigUpdating = skipUpdating;
    }

    public static void enableAutoCache(int sourceId, boolean autoCache) {
        sAutoCacheMap.put(sourceId, autoCache);
    }

    /**
     * A source with no explicit setting reads as false.
     */
    public static boolean autoCache(int sourceId) {
        if (sAutoCacheMap.containsKey(sourceId)) {
            return sAutoCacheMap.get(sourceId);
        } else return false;
    }

    public static void supportMultiClickRegion() {
        sSupportMultiClickRegion = true;
    }

    public static void supportMultiClickRegion(List<MaterialViewElement> clickElements) {
        sSupportMultiClickRegion = true;
        // Stores the caller's list by reference, so later changes by the caller are seen here. A
        // null list is stored as given.
        sClickElements = clickElements;
    }

    public static void enableImagePreload(int sourceId, boolean enable) {
        sPreloadImageMap.put(sourceId, enable);
    }

    public static boolean preloadImage(int sourceId) {
        if (sPreloadImageMap.containsKey(sourceId)) {
            return sPreloadImageMap.get(sourceId);
        } else return false;
    }

    /**
     * One test mediation group of a source: the platforms tried, a timeout, refill and priority
     * flags, and whether the group is a backup.
     */
    public static class TestGroupConfig {
        public String groupId;
        public String[] platforms;
        public boolean autoRefill;
        public boolean followPriority;
        public int timeOut;

        public boolean backup = false;
    }

    private static HashMap<Integer, List<TestGroupConfig>> sGroupConfigs = new HashMap<>();

    public static void addGroup(int sourceId, String[] platform, int timeOut, boolean autoRefill
            , boolean followPriority, boolean backup) {
        TestGroupConfig tgc = new TestGroupConfig();
        List<TestGroupConfig> groups = sGroupConfigs.get(sourceId);
        // Ids are numbered per source from the current list size. The first group of a source is
        // "group1" and its third is "group3".
        tgc.groupId = "group" + (groups == null ? 1 : groups.size() + 1);
        tgc.platforms = platform;
        tgc.autoRefill = autoRefill;
        tgc.followPriority = followPriority;
        tgc.timeOut = timeOut;
        tgc.backup = backup;
        // The first group of a source creates its list, and each later call appends to it in call
        // order.
        if (sGroupConfigs.containsKey(sourceId)) {
            sGroupConfigs.get(sourceId).add(tgc);
        } else {
            List<TestGroupConfig> list = new ArrayList<>();
            list.add(tgc);
            sGroupConfigs.put(sourceId, list);
        }
    }

    public static List<TestGroupConfig> getTestGroupConfigs(int sourceId) {
        // Returns null for a source that has no groups.
        return sGroupConfigs.get(sourceId);
    }

    private static HashMap<String, String> sDefaultPlacements = new HashMap<>();

    public static void setDefaultPlacement(String sourceStr, String placementId) {
        sDefaultPlacements.put(sourceStr, placementId);
    }

    public static String getDefaultPlacement(String sourceStr) {
        return sDefaultPlacements.get(sourceStr);
    }

    /**
     * Public and written only by setRefreshConfig. A second call for the same source replaces the
     * earlier list.
     */
    public static HashMap<String, List<TestRefreshConfig>> sRefreshConfigs = new HashMap<>();

    public static void setRefreshConfig(String sourceStr, List<TestRefreshConfig> refreshConfigs) {
        sRefreshConfigs.put(sourceStr, refreshConfigs);
    }
}
