/*
 * Test-mode overrides: groups, placements, click regions, image preload, auto cache and refresh
 * windows.
 */
package com.eldedor.android.mediation.api;

import java.util.List;

/** Local groups and settings that replace the server config while testing. */
public interface ITestMediationConfig {
    void skipConfigUpdating(boolean skipUpdating);

    void enableAutoCache(int sourceId, boolean autoCache);

    void supportMultiClickRegion();

    void supportMultiClickRegion(List<MaterialViewElement> clickElements);

    void enableImagePreload(int sourceId, boolean enable);

    /**
     * platform lists loader names; HostExample passes one loader with timeout 5.
     */
    void addGroup(int sourceId, String[] platform, int timeOut, boolean autoRefill, boolean followPriority, boolean backup);

    void setDefaultPlacement(String sourceStr, String placementId);

    void setRefreshConfig(String sourceStr, List<TestRefreshConfig> refreshConfigs);
}
