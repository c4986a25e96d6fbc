/*
 * Implements ITestMediationConfig by passing each call unchanged to the matching static method of
 * TestMediationConfig. Every instance therefore shares one process-wide state, and a change made
 * through any instance is seen by all of them.
 */
package com.eldedor.android.mediation.utility;

import com.eldedor.android.mediation.api.ITestMediationConfig;
import com.eldedor.android.mediation.api.MaterialViewElement;
import com.eldedor.android.mediation.api.TestRefreshConfig;

import java.util.List;

public class TestMediationConfigClient implements ITestMediationConfig {
    @Override
    public void skipConfigUpdating(boolean skipUpdating) {
        TestMediationConfig.skipConfigUpdating(skipUpdating);
    }

    @Override
    public void enableAutoCache(int sourceId, boolean autoCache) {
        TestMediationConfig.enableAutoCache(sourceId, autoCache);
    }

    @Override
    public void supportMultiClickRegion() {
        TestMediationConfig.supportMultiClickRegion();
    }

    @Override
    public void supportMultiClickRegion(List<MaterialViewElement> clickElements) {
        // The list is kept by reference in TestMediationConfig and replaces the default click
        // elements.
        TestMediationConfig.supportMultiClickRegion(clickElements);
    }

    @Override
    public void enableImagePreload(int sourceId, boolean enable) {
        TestMediationConfig.enableImagePreload(sourceId, enable);
    }

    @Override
    public void addGroup(int sourceId, String[] platform, int timeOut, boolean autoRefill
            , boolean followPriority, boolean backup) {
        // Appends a group instead of replacing any, and each call takes the next "groupN" id for
        // that source.
        TestMediationConfig.addGroup(sourceId, platform, timeOut, autoRefill, followPriority, backup);
    }

    @Override
    public void setDefaultPlacement(String sourceStr, String placementId) {
        TestMediationConfig.setDefaultPlacement(sourceStr, placementId);
    }

    @Override
    public void setRefreshConfig(String sourceStr, List<TestRefreshConfig> refreshConfigs) {
        TestMediationConfig.setRefreshConfig(sourceStr, refreshConfigs);
    }
}
