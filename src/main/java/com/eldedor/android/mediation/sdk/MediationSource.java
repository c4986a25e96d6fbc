/*
 * Manages ad material requests for one mediation space. It reads the stored server config, or the
 * test config when the updater skips updating, and builds an ordered list of MediationGroups, each
 * holding MaterialLoaders. A request is recorded by startRequest and then handled on a single
 * background handler thread, which rereads the config and either sends it to the groups or waits
 * for the config updater. Group callbacks (first loaded, timed out, failed, finished) come back
 * here and are turned into results on the current MaterialRequest. Requests are only dispatched
 * once setSupportedLoaders has supplied the loader types, and fetch refuses to hand out materials
 * built from an outdated config id.
 */
package com.eldedor.android.mediation.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.daltedex.tark.core.CoreHelper;
import com.google.gson.Gson;
import com.eldedor.android.mediation.api.IMaterialLoaderType;
import com.eldedor.android.mediation.api.MaterialViewElement;
import com.eldedor.android.mediation.api.TestRefreshConfig;
import com.eldedor.android.mediation.core.Material;
import com.eldedor.android.mediation.core.MaterialClickController;
import com.eldedor.android.mediation.http.MediationConfigResponseData;
import com.eldedor.android.mediation.impl.LoadImpl;
import com.eldedor.android.mediation.loader.EmbeddedMaterialLoader;
import com.eldedor.android.mediation.loader.IncentiveMaterialLoader;
import com.eldedor.android.mediation.loader.MaterialLoader;
import com.eldedor.android.mediation.loader.PopupMaterialLoader;
import com.eldedor.android.mediation.loader.StripMaterialLoader;
import com.eldedor.android.mediation.utility.MaterialSettings;
import com.eldedor.android.mediation.utility.MediationLog;
import com.eldedor.android.mediation.utility.TestMediationConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses may override getRequestMaterialCount to change how many materials each group asks
 * for, and same-package subclasses may override readSourceConfig to read extra fields once the
 * groups are rebuilt.
 */
public abstract class MediationSource {

    /**
     * Config id the current groups were built from, where 0 means none. waitPrecondition and fetch
     * compare it with the updater's id to detect that a newer config has been saved.
     */
    protected int mConfigId = 0;

    /**
     * Holds every loader used by the current groups and is rebuilt on each config read. Its
     * iterators work on a snapshot, so the loops over it here do not fail if it is changed
     * meanwhile.
     */
    CopyOnWriteArrayList<MaterialLoader> mMaterialLoaderQueue = new CopyOnWriteArrayList<>();
    private ArrayList<MediationGroup> mGroups = new ArrayList<>();
    private ArrayList<MediationGroup> mBackUpGroups = new ArrayList<>();
    /**
     * Null until setSupportedLoaders runs. startRequest dispatches only once this is set, and
     * getSupportedLoader and getMaterialLoader iterate it directly.
     */
    private Set<IMaterialLoaderType> mSupportedLoaders = null;
    /**
     * True when no usable config has been read, which makes waitPrecondition hold requests back.
     */
    private boolean mNeedPrecondition = false;
    /**
     * Guards updatePrecondition so that only one config update runs at a time. Each onConfig
     * callback clears it.
     */
    private boolean mUpdatingPrecondition = false;
    private MediationConfigUpdater mMediationConfigUpdater;

    /**
     * Whether the AutoCache checker is currently running for this space. Only updateAutoCacheState
     * changes it.
     */
    private boolean mAutoCacheStarted = false;
    /**
     * Set by startAutoCache and cleared by stopAutoCache. Auto cache runs only when this is true
     * and the config also enables it.
     */
    private boolean mRequestAutoCache = false;
    /**
     * Records that startAutoCache needed a config update before the loader types were known.
     * setSupportedLoaders performs that update later.
     */
    private boolean mNeedConfigUpdate = false;

    /**
     * Static, so every MediationSource shares one background thread. Config reading, group
     * rebuilding and request dispatch all run on it in posting order.
     */
    private static Handler sRequestHandler;

    /**
     * The request being served. It is replaced only when it is no longer processing.
     */
    private MaterialRequest mCurrentRequest;
    private MaterialClickController mClickController = new MaterialClickController();

    protected MediationSourceInfo mSourceInfo;

    protected MediationSource(MediationSourceInfo sourceInfo) {
        mSourceInfo = sourceInfo;
    }

    /**
     * Lazily starts a thread named material_request and binds a Handler to its looper.
     */
    private Handler getRequestHandler() {
        if (sRequestHandler == null) {
            HandlerThread handlerThread = new HandlerThread("material_request");
            handlerThread.start();
            sRequestHandler = new Handler(handlerThread.getLooper());
        }
        return sRequestHandler;
    }

    /**
     * Takes effect only on the first call, and later calls are ignored. If a request arrived
     * before the loader types were known, it is dispatched now. Otherwise, a config update that
     * startAutoCache deferred is started.
     */
    void setSupportedLoaders(Set<IMaterialLoaderType> loaders) {
        if (mSupportedLoaders == null) {
            mSupportedLoaders = loaders;

            if (mCurrentRequest != null && mCurrentRequest.isProcessing) {
                doRequest(MediationManager.sHostContext);
            } else if (mNeedConfigUpdate) {
                updatePrecondition();
            }
            // Cleared here. The posted readMediationConfig sets it again if no usable config is
            // stored.
            mNeedPrecondition = false;
        }
    }

    /**
     * Requests must wait when no usable config was read, or when the updater holds a positive
     * config id that differs from the one the groups were built from. For example, if the groups
     * were built from id 5 and the updater now reports 6, this returns true until the config is
     * reread.
     */
    private boolean waitPrecondition() {
        int currentConfigId = mMediationConfigUpdater.getConfigId(mSourceInfo.mediationSpace);

        return mNeedPrecondition || (currentConfigId > 0 && currentConfigId != mConfigId);
    }

    /**
     * Creates the updater on first use. createConfigUpdater can be overridden in the package to
     * supply a different one.
     */
    MediationConfigUpdater getConfigUpdater() {
        if (mMediationConfigUpdater == null) {
            mMediationConfigUpdater = createConfigUpdater();
        }

        return mMediationConfigUpdater;
    }

    MediationConfigUpdater createConfigUpdater() {
        return new MediationConfigUpdater(this, MediationManager.sFunctionConfigUpdater);
    }

    /**
     * Does nothing when the updater skips config updating or an update is already running. The
     * three onConfig methods below each clear mUpdatingPrecondition, which lets the next update
     * start.
     */
    protected void updatePrecondition() {
        if (!getConfigUpdater().skipConfigUpdating() && !mUpdatingPrecondition){
            mUpdatingPrecondition = true;
            getConfigUpdater().update();
        }
    }

    /**
     * Posted to the request thread so that it runs in order with doRequest. It stores the new
     * config, then, if a processing request is still waiting, rebuilds the groups and either sends
     * the request or fails it.
     */
    void onConfigUpdated(final String responseData) {
        getRequestHandler().post(new Runnable()  {

            @Override
            public void run() {
                // Saved before reading so that readMediationConfig picks up this response rather
                // than the older stored one.
                saveMediationConfig(responseData);
                if (hasRequest() && waitPrecondition()) {
                    readMediationConfig();
                    if (!mNeedPrecondition) {
                        sendRequestToAllGroups(MediationManager.sHostContext);
                    } else {
                        // readMediationConfig left mNeedPrecondition true because no usable config
                        // came out of the response, so the waiting request is failed with
                        // interrupt false.
                        mCurrentRequest.onMaterialFailed(false);
                    }
                }
                // Cleared last, after the rebuild, so a new update cannot start while this one is
                // still being applied.
                mUpdatingPrecondition = false;
            }
        });
    }

    /**
     * Works like onConfigUpdated but saves nothing. A waiting request is served by rereading the
     * config that is already stored.
     */
    void onConfigNotChanged() {
        getRequestHandler().post(new Runnable() {

            @Override
            public void run() {
                if (hasRequest() && waitPrecondition()) {
                    readMediationConfig();
                    if (!mNeedPrecondition) {
                        sendRequestToAllGroups(MediationManager.sHostContext);
                    } else {
                        mCurrentRequest.onMaterialFailed(false);
                    }
                }
                mUpdatingPrecondition = false;
            }
        });

    }

    /**
     * Nothing is rebuilt on error. A request that is waiting on config is failed at once.
     */
    void onConfigError() {
        getRequestHandler().post(new Runnable() {

            @Override
            public void run() {
                if (MediationManager.sDebugMode) {
                    MediationLog.i(mSourceInfo, "ad platform request returns error");
                }
                if (hasRequest() && waitPrecondition()) {
                    mCurrentRequest.onMaterialFailed(false);
                }
                mUpdatingPrecondition = false;
            }
        });
    }

    /**
     * Must be called only after setSupportedLoaders, since it iterates mSupportedLoaders. Returns
     * the loader type names as a JSON array.
     */
    JSONArray getSupportedLoader() {
        JSONArray ret = new JSONArray();
        for (IMaterialLoaderType loader : mSupportedLoaders) {
            ret.put(loader.getName());
        }

        return ret;
    }

    /**
     * First reuses a queued loader that matches the id and placement, giving it the new config id
     * and expTag. Otherwise, it builds a loader from the first supported type with that name that
     * canWork. Returns null when no type qualifies. A newly built loader is not queued here;
     * readMediationConfig collects it into the new queue.
     */
    MaterialLoader getMaterialLoader(String loaderId, String placement, int configId, String expTag) {
        MaterialLoader loader;
        for (Iterator<MaterialLoader> iterator = mMaterialLoaderQueue.iterator(); iterator.hasNext(); ) {
            loader = iterator.next();
            if (loader.configMatch(loaderId, placement)) {
                loader.updateConfigId(configId);
                loader.expTag = expTag;
                return loader;
            }
        }

        // Types that need a placement are skipped when placement is empty, so a later type with
        // the same name can still match.
        for (IMaterialLoaderType type : mSupportedLoaders) {
            if (type.getName().equals(loaderId) && type.canWork()) {
                if (type.needPlacement() && TextUtils.isEmpty(placement)) {
                    continue;
                }

                LoadImpl loaderImpl = type.createLoadImpl(mSourceInfo.mediationSpace, placement, mSourceInfo.stripSize);

                loader = createAdsLoader(type.getSourceType(), mSourceInfo, loaderImpl, placement, configId);
                loader.expTag = expTag;
                return loader;
            }
        }

        return null;
    }

    /**
     * Maps source type 1 to embedded, 2 to popup, 3 to strip and 4 to incentive loaders. Any other
     * value yields null.
     */
    MaterialLoader createAdsLoader(int sourceType, MediationSourceInfo sourceInfo, LoadImpl loadImpl, String placement, int configId) {
        MaterialLoader loader = null;
        switch (sourceType) {
            case 1:
                loader = new EmbeddedMaterialLoader(sourceInfo, loadImpl, placement, configId);
                break;
            case 2:
                loader = new PopupMaterialLoader(sourceInfo, loadImpl, placement, configId);
                break;
            case 3:
                loader = new StripMaterialLoader(sourceInfo, loadImpl, placement, configId);
                break;
            case 4:
                loader = new IncentiveMaterialLoader(sourceInfo, loadImpl, placement, configId);
                break;
        }

        return loader;
    }

    /**
     * Rebuilds mGroups and mMaterialLoaderQueue. It uses the test config when the updater skips
     * updating, and otherwise the stored server config, falling back to the backup config. In both
     * paths, non-backup groups are placed before backup groups, because the group callbacks hand
     * requests to the next index in order.
     */
    private void readMediationConfig() {
        String configString;

        // Test path: the groups, platforms, refresh windows and click settings come from
        // TestMediationConfig.
        if (getConfigUpdater().skipConfigUpdating()) {
            List<TestMediationConfig.TestGroupConfig> groups = TestMediationConfig.getTestGroupConfigs(mSourceInfo.mediationSpace);

            ArrayList<MediationGroup> newGroups = new ArrayList<>();
            ArrayList<MediationGroup> backupGroups = new ArrayList<>();
            ArrayList<MaterialLoader> newLoaders = new ArrayList<>();

            for (TestMediationConfig.TestGroupConfig groupConfig : groups) {
                ArrayList<MaterialLoader> groupLoaders = new ArrayList<>();
                for (String loaderId : groupConfig.platforms) {
                    String placement = TestMediationConfig.getDefaultPlacement(loaderId);
                    // Test loaders use the default placement for their id, config id 0 and no
                    // expTag.
                    MaterialLoader loader = getMaterialLoader(loaderId, placement, 0, null);
                    if (loader != null) {
                        loader.resetRefreshConfig();
                        // Refresh windows are looked up by the loader type name, and the reset
                        // above keeps a reused loader from keeping its old windows.
                        List<TestRefreshConfig> configs = TestMediationConfig.sRefreshConfigs.get(loader.getLoaderType().getName());
                        if (configs != null) {
                            for (TestRefreshConfig testConfig : configs) {
                                loader.addRefreshConfig(testConfig.startTime, testConfig.endTime, testConfig.delay, testConfig.interval, testConfig.maxTimes);
                            }
                        }

                        groupLoaders.add(loader);
                    }
                }

                newLoaders.addAll(groupLoaders);
                MediationGroup group = new MediationGroup(mSourceInfo, groupConfig.followPriority, groupConfig.autoRefill, groupConfig.timeOut,
                        this, groupLoaders, getRequestMaterialCount());
                group.setBackUp(groupConfig.backup);
                if (!groupConfig.backup) {
                    newGroups.add(group);
                } else {
                    backupGroups.add(group);
                }
            }

            // The old groups are destroyed before being replaced, but their loaders are handled
            // separately below.
            for (MediationGroup group : mGroups) {
                group.destroy();
            }

            mGroups = new ArrayList<>();
            mGroups.addAll(newGroups);
            mGroups.addAll(backupGroups);
            // Removing the reused loaders first means the destroy loop below reaches only loaders
            // that no new group uses.
            mMaterialLoaderQueue.removeAll(newLoaders);

            for (MaterialLoader loader : mMaterialLoaderQueue) {
                loader.destroy();
            }
            mMaterialLoaderQueue = new CopyOnWriteArrayList<>(newLoaders);

            updateAutoCacheState(TestMediationConfig.autoCache(mSourceInfo.mediationSpace));
            if (TestMediationConfig.sSupportMultiClickRegion) {
                getMaterialClickController().setUserClickControl(TestMediationConfig.sClickElements, false);
            }
            // The test path passes null, so readSourceConfig overrides must accept a missing
            // config.
            readSourceConfig(null);

        } else {
            // Server path: the primary config is read first.
            configString = getConfigUpdater().getConfigSettings().getMediationConfig(mSourceInfo.mediationSpace);

            String backupConfigString = getConfigUpdater().getConfigSettings().getBackupMediationConfig(mSourceInfo.mediationSpace);

            // An empty primary config falls back to the backup one, and this is recorded as
            // backup_mediation_config.
            if (TextUtils.isEmpty(configString)) {
                configString = backupConfigString;
                recordConfigStatus("backup_mediation_config");
            }

            ArrayList<MediationGroup> newGroups = new ArrayList<>();
            ArrayList<MediationGroup> backupGroups = new ArrayList<>();
            ArrayList<MaterialLoader> newLoaders = new ArrayList<>();

            if (!TextUtils.isEmpty(configString)) {
                try {
                    Gson gson = new Gson();
                    MediationConfigResponseData config = gson.fromJson(configString, MediationConfigResponseData.class);

                    // expTag is taken from the outer object before any unwrapping, so it survives
                    // when the config is replaced by the inner parse below.
                    String expTag = null;
                    if (config != null) {
                        expTag = config.exp_tag;
                    }
                    // When enc is set, the data field is passed through CoreHelper.decrtptResult,
                    // trimmed and parsed again as the real config. An empty data field leaves the
                    // outer object in place.
                    if (config != null && config.enc) {
                        String encryptData = config.data;
                        if (!TextUtils.isEmpty(encryptData)) {
                            encryptData = CoreHelper.decrtptResult(encryptData);
                            encryptData = encryptData.trim();
                            config = gson.fromJson(encryptData, MediationConfigResponseData.class);
                        }
                    }

                    int groupCount;

                    // A valid config needs a non-null info_list, and the backup groups are counted
                    // after it. For example, with 2 info entries and 1 backup entry, groupCount is
                    // 3, and i=2 is a backup that reads backup_info_list[2-2]=0.
                    if (config != null && config.info_list != null) {
                        groupCount = config.info_list.length;

                        if (config.backup_info_list != null) {
                            groupCount += config.backup_info_list.length;
                        }

                        for (int i = 0; i < groupCount; ++i) {
                            boolean followPriority;
                            boolean autoRefill;
                            int timeout;
                            boolean backup = i >= config.info_list.length;
                            MediationConfigResponseData.MediationConfigInfo info;

                            if (backup && config.backup_info_list != null) {
                                info = config.backup_info_list[i - config.info_list.length];
                            } else {
                                info = config.info_list[i];
                            }

                            followPriority = info.follow_priority;
                            autoRefill = info.auto_refill;
                            timeout = info.timeout;

                            ArrayList<MaterialLoader> groupLoaders = new ArrayList<>();
                            if (info.platform_list != null) {
                                for (MediationConfigResponseData.MaterialConfigPlatform platform : info.platform_list) {
                                    String platformName = platform.platform;
                                    String platformId = platform.platform_id;

                                    // Within one group, a platform with the same name and id as an
                                    // earlier entry is skipped, so the first entry wins.
                                    boolean canAdd = true;

                                    for (MaterialLoader loader : groupLoaders) {
                                        if (loader.configMatch(platformName, platformId)) {
                                            canAdd = false;
                                            break;
                                        }
                                    }

                                    if (canAdd) {
                                        MaterialLoader newLoader = getMaterialLoader(platformName, platformId, config.ad_config_id, expTag);
                                        if (newLoader != null) {
                                            // Reset before the new windows are added, so a reused
                                            // loader keeps no windows from the previous config.
                                            newLoader.resetRefreshConfig();
                                            if (platform.fresh && !TextUtils.isEmpty(platform.fresh_enable_time)) {
                                                // fresh_enable_time holds comma-separated start-end
                                                // pairs. For example, "a-b,c-d" adds two windows,
                                                // while "a-b-c" splits into three parts and is
                                                // skipped.
                                                final String[] enabledTime = platform.fresh_enable_time.split(",");
                                                for (String timeString : enabledTime) {
                                                    String[] startEnd = timeString.split("-");
                                                    if (startEnd.length == 2) {
                                                        newLoader.addRefreshConfig(startEnd[0], startEnd[1], platform.fresh_start_time, platform.fresh_interval, platform.fresh_limit);
                                                    }
                                                }
                                            }

                                            // A cache_time of zero or less leaves the loader's own
                                            // expiry unchanged.
                                            if (platform.cache_time > 0) {
                                                newLoader.setExpireTime(platform.cache_time);
                                            }

                                            newLoader.setImpressionLimit(platform.interval, platform.frequency);

                                            // Null means click_view was absent or empty, so no
                                            // server click config is applied to this loader.
                                            // Unknown element names are dropped, and once ad_view
                                            // is seen the loop stops with the list cleared.
                                            Boolean isWholeView = null;
                                            ArrayList<MaterialViewElement> clickableViews = new ArrayList<>();
                                            if (platform.click_view != null && platform.click_view.length > 0) {
                                                // 两种情况
                                                // 第一种：包含ad_view。这种情况下直接设置整个视图可点击
                                                // 第二种：元素列表。此时先设置整个视图不可点击，然后设置相应元素可点击
                                                isWholeView = false;
                                                for (String elementName : platform.click_view) {
                                                    if ("ad_view".equalsIgnoreCase(elementName)) {
                                                        isWholeView = true;
                                                        clickableViews.clear();
                                                        break;
                                                    }

                                                    MaterialViewElement element = stringToMaterialViewElement(elementName);
                                                    if (element != null) {
                                                        clickableViews.add(element);
                                                    }
                                                }
                                            }

                                            if (isWholeView != null) {
                                                getMaterialClickController().setServerClickConfig(newLoader, clickableViews, isWholeView);
                                            }

                                            groupLoaders.add(newLoader);
                                        }
                                    }
                                }
                            }

                            newLoaders.addAll(groupLoaders);
                            MediationGroup group = new MediationGroup(mSourceInfo, followPriority, autoRefill, timeout,
                                    this, groupLoaders, getRequestMaterialCount());
                            group.setBackUp(backup);
                            if (!backup) {
                                newGroups.add(group);
                            } else {
                                backupGroups.add(group);
                            }
                        }

                        // Set only after every group is built, together with clearing
                        // mNeedPrecondition below, so waitPrecondition passes only for a fully
                        // applied config.
                        mConfigId = config.ad_config_id;
                        recordConfigStatus("valid_config");

                        for (MediationGroup group : mGroups) {
                            group.destroy();
                        }

                        mGroups = new ArrayList<>();
                        mGroups.addAll(newGroups);
                        mGroups.addAll(backupGroups);
                        mMaterialLoaderQueue.removeAll(newLoaders);

                        for (MaterialLoader loader : mMaterialLoaderQueue) {
                            loader.destroy();
                        }
                        mMaterialLoaderQueue = new CopyOnWriteArrayList<>(newLoaders);

                        readSourceConfig(config);
                        mNeedPrecondition = false;
                    } else {
                        // A parsed object without info_list is recorded as empty_config, and a
                        // null parse result is recorded as wrong_format_config. Both wipe the
                        // current groups.
                        if (config != null) {
                            recordConfigStatus("empty_config");
                        } else {
                            recordConfigStatus("wrong_format_config");
                        }
                        forcePreconditionUpdate();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (MediationManager.sDebugMode) {
                        MediationLog.w(mSourceInfo, "saved config is not valid: " + e.getMessage());
                    }
                    forcePreconditionUpdate();
                    recordConfigStatus("json_exception");
                }
            } else {
                // Unlike the invalid-config branches, this leaves the current groups and loaders
                // in place and only marks that a config is needed.
                mNeedPrecondition = true;
                recordConfigStatus("no_config");
            }
        }
    }

    /**
     * Sends AD_CONFIG_STATUS with the status and the space name. Internal sources use
     * recordInternalData, and others use recordData.
     */
    private void recordConfigStatus(String configStatus) {
        HashMap<String, Object> configStatusMap = new HashMap<>();
        configStatusMap.put("config_status", configStatus);
        configStatusMap.put("ad_space", mSourceInfo.mediationSpace);

        if (mSourceInfo.internal) {
            MediationManager.sDataCollect.recordInternalData("AD_CONFIG_STATUS", configStatusMap);
        } else {
            MediationManager.sDataCollect.recordData("AD_CONFIG_STATUS", configStatusMap);
        }
    }

    /**
     * Destroys every loader and group and resets mConfigId to 0. Together with mNeedPrecondition,
     * this keeps waitPrecondition true until a valid config is read.
     */
    private void forcePreconditionUpdate() {
        for (MaterialLoader loader : mMaterialLoaderQueue) {
            loader.destroy();
        }
        mMaterialLoaderQueue.clear();

        for (MediationGroup mediationGroup : mGroups) {
            mediationGroup.destroy();
        }
        mGroups.clear();
        mConfigId = 0;
        mNeedPrecondition = true;
    }

    /**
     * Hook that runs after the groups are rebuilt. It receives the parsed config, or null on the
     * test path.
     */
    void readSourceConfig(MediationConfigResponseData config) {

    }

    /**
     * A null response is stored as an empty JSON object. When enc is set, auto_cache is read from
     * the unwrapped data, and otherwise it is required on the outer object. If it is missing
     * there, the JSONException skips the auto cache update, but the raw response is still stored.
     */
    private void saveMediationConfig(String responseData) {
        if (responseData == null) {
            responseData = new JSONObject().toString();
        } else {
            try {
                JSONObject configObj = new JSONObject(responseData);
                boolean autoCache;
                boolean isEnc = configObj.optBoolean("enc", false);
                if (isEnc) {
                    String encryptData = configObj.getString("data");
                    if (!TextUtils.isEmpty(encryptData)) {
                        String decryptData = CoreHelper.decrtptResult(encryptData);
                        JSONObject decryptObject = new JSONObject(decryptData);
                        autoCache = decryptObject.optBoolean("auto_cache", false);
                    } else
                        autoCache = false;
                } else {
                    autoCache = configObj.getBoolean("auto_cache");
                }

                getConfigUpdater().getConfigSettings().setAutoCacheEnabled(mSourceInfo.mediationSpace, autoCache);
                updateAutoCacheState(autoCache);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        getConfigUpdater().getConfigSettings().setMediationConfig(mSourceInfo.mediationSpace, responseData);
        if (MediationManager.sDebugMode) {
            MediationLog.i(mSourceInfo, "updated ads config: " + responseData);
        }
    }

    /**
     * Matches names case-sensitively, unlike the ad_view check, which ignores case. Unknown names
     * return null and are dropped by the caller.
     */
    private MaterialViewElement stringToMaterialViewElement(String elementName) {
        MaterialViewElement element = null;

        if (elementName.equals("btn")) {
            element = MaterialViewElement.CTA;
        } else if (elementName.equals("image")) {
            element = MaterialViewElement.MEDIA_VIEW;
        } else if (elementName.equals("title")) {
            element = MaterialViewElement.TITLE;
        } else if (elementName.equals("description")) {
            element = MaterialViewElement.DESCRIPTION;
        } else if (elementName.equals("icon")) {
            element = MaterialViewElement.ICON;
        }

        return element;
    }

    boolean autoCacheStarted() {
        return mAutoCacheStarted;
    }

    /**
     * Acts only on transitions, so repeated calls with the same outcome do nothing. For example,
     * if the config enables auto cache but stopAutoCache has cleared mRequestAutoCache, the
     * desired state is false and a running checker is stopped.
     */
    private void updateAutoCacheState(boolean autoCache) {
        boolean autoCacheDesired = autoCache && mRequestAutoCache;
        Context context = MediationManager.sPluginContext;
        if (!mAutoCacheStarted && autoCacheDesired) {
            AutoCache.getInstance().startCacheChecker(context, mSourceInfo.mediationSpace);
            mAutoCacheStarted = true;
        } else if (mAutoCacheStarted && !autoCacheDesired) {
            AutoCache.getInstance().stopCacheChecker(context, mSourceInfo.mediationSpace);
            mAutoCacheStarted = false;
        }
    }

    /**
     * Uses an interrupt time of 0.
     */
    public MaterialRequest startRequest(Context context, MaterialRequest materialRequest) {
        return startRequest(context, materialRequest, 0);
    }

    /**
     * While a request is still processing, the new one is not adopted. Only its callback moves
     * onto the running request, which is the one returned. Otherwise, the old request is finished
     * and replaced. Dispatch is postponed until setSupportedLoaders when the loader types are not
     * yet known.
     */
    public MaterialRequest startRequest(final Context context, MaterialRequest materialRequest, long interruptTime) {
        if (mCurrentRequest != null) {
            if (mCurrentRequest.isProcessing) {
                mCurrentRequest.callBack = materialRequest.callBack;
                if (MediationManager.sDebugMode) {
                    MediationLog.i(mSourceInfo, "one request is still processing, continue with it");
                }
            } else {
                mCurrentRequest.finish();
                mCurrentRequest = materialRequest;
                mCurrentRequest.setInterruptTime(interruptTime);
            }
        } else {
            mCurrentRequest = materialRequest;
            mCurrentRequest.setInterruptTime(interruptTime);
        }

        if (mSupportedLoaders != null) {
            doRequest(context);
        }

        return mCurrentRequest;
    }

    /**
     * Each dispatch rereads the config and asks for an update before deciding. A request that has
     * to wait is resumed or failed later in the onConfig callbacks.
     */
    private void doRequest(final Context context) {
        getRequestHandler().post(new Runnable() {

            @Override
            public void run() {
                readMediationConfig();
                updatePrecondition();
                if (waitPrecondition()) {
                    if (MediationManager.sDebugMode) {
                        MediationLog.i(mSourceInfo, "waiting for server configuration...");
                    }
                } else {
                    sendRequestToAllGroups(MediationManager.sHostContext);
                }
            }
        });
    }

    private boolean hasRequest() {
        return mCurrentRequest != null && mCurrentRequest.isProcessing;
    }

    /**
     * onRequestStart receives the total number of groups. Only the first group and every backup
     * group start now; a later non-backup group starts only when the one before it times out or
     * fails.
     */
    private void sendRequestToAllGroups(Context context) {
        if (MediationManager.sDebugMode) {
            MediationLog.i(mSourceInfo, "sending request to all groups");
        }
        mCurrentRequest.onRequestStart(mGroups.size());

        if (!mGroups.isEmpty()) {
            MediationGroup group = mGroups.get(0);
            group.requestMaterial(context);
            mCurrentRequest.onRequestNewGroup();

            for (MediationGroup mediationGroup:mGroups) {
                if (mediationGroup.isBackUp()) {
                    mediationGroup.requestMaterial(context);
                }
            }
        } else {
            if (MediationManager.sDebugMode) {
                MediationLog.e(mSourceInfo, "no groups found, request failed");
            }
            mCurrentRequest.onMaterialFailed(false);
        }
    }

    /**
     * Number of materials each group is asked to load; 1 unless a subclass overrides it.
     */
    protected int getRequestMaterialCount() {
        return 1;
    }

    /**
     * Interrupts the groups only for the current request while it is still processing, so a stale
     * request cannot interrupt a newer one.
     */
    void interrupt(MaterialRequest request) {
        if (request == mCurrentRequest && mCurrentRequest.isProcessing && !mGroups.isEmpty()) {
            for (MediationGroup group : mGroups) {
                group.interrupt();
            }
        }
    }

    /**
     * A cached non-backup group ends the request at once. A cached backup group is used only when
     * no non-backup group is still loading. The request fails only when nothing is loading in
     * either kind. Otherwise, nothing happens until a later callback. For example, with a
     * non-backup group loading and a backup group cached, it waits. When several groups are
     * cached, the last one in list order is reported.
     */
    private void checkLoadResult(boolean interrupt) {
        boolean hasBackUpLoading = false;
        boolean hasBackUpLoaded = false;

        boolean hasNonBackUpLoading = false;
        boolean hasNonBackUpLoaded = false;

        MediationGroup nonBackUpGroup = null;
        MediationGroup backUpGroup = null;

        for (MediationGroup group : mGroups) {

            if (group.isBackUp()) {
                if (group.hasCache()) {
                    hasBackUpLoaded = true;
                    backUpGroup = group;
                } else if (group.isLoading()) {
                    hasBackUpLoading = true;
                }
            } else {
                if (group.hasCache()) {
                    hasNonBackUpLoaded = true;
                    nonBackUpGroup = group;
                } else if (group.isLoading()) {
                    hasNonBackUpLoading = true;
                }
            }
        }

        if (hasNonBackUpLoaded) {
            if (MediationManager.sDebugMode) {
                MediationLog.e(mSourceInfo, "non-backup groups loaded, request finished");
            }
            mCurrentRequest.onMaterialLoaded(interrupt, false, mGroups.indexOf(nonBackUpGroup), nonBackUpGroup.loaderCount(),
                    nonBackUpGroup.mFinalMaterialLoaderIndex, nonBackUpGroup.mFinalMaterialLoaderId);
        } else if (!hasNonBackUpLoading && hasBackUpLoaded) {
            if (MediationManager.sDebugMode) {
                MediationLog.e(mSourceInfo, "backup groups loaded, request finished");
            }
            mCurrentRequest.onMaterialLoaded(interrupt, true, mGroups.indexOf(backUpGroup), backUpGroup.loaderCount(),
                    backUpGroup.mFinalMaterialLoaderIndex, backUpGroup.mFinalMaterialLoaderId);
        } else if (!(hasNonBackUpLoading || hasBackUpLoading)) {
            if (MediationManager.sDebugMode) {
                MediationLog.e(mSourceInfo, "all groups have failed, request failed");
            }

            mCurrentRequest.onMaterialFailed(interrupt);
        }
    }

    /**
     * Callbacks from groups that are no longer in mGroups, such as groups from a replaced config,
     * are ignored by the index check.
     */
    void onGroupFirstLoaded(MediationGroup group) {
        int index = mGroups.indexOf(group);
        if (index >= 0) {
            if (mCurrentRequest != null && mCurrentRequest.isProcessing) {
                mCurrentRequest.onMaterialFirstLoaded(group.isBackUp(), index, group.loaderCount(),
                        group.mFirstMaterialLoaderIndex, group.mFirstMaterialLoaderId);
            }
        }
    }

    /**
     * Settles the request only through checkLoadResult, and only while it is processing.
     */
    void onGroupFinished(MediationGroup group, boolean interrupt) {
        int index = mGroups.indexOf(group);
        if (index >= 0) {
            if (mCurrentRequest != null && mCurrentRequest.isProcessing) {
                checkLoadResult(interrupt);
            }
        }
    }

    /**
     * Only a non-backup group hands off, and only to the next group when that group is non-backup
     * and not yet requested; the overall result is not checked here. For example, with groups [G0,
     * G1, B0], a timeout on G0 starts G1, and a timeout on G1 starts nothing.
     */
    void onGroupTimeOut(MediationGroup group) {
        int index = mGroups.indexOf(group);
        if (index >= 0) {
            if (mCurrentRequest != null && mCurrentRequest.isProcessing) {
                if (!group.isBackUp() && index < mGroups.size() - 1) {
                    MediationGroup nextGroup = mGroups.get(index + 1);
                    if (!nextGroup.isBackUp() && !nextGroup.hasRequest()) {
                        // pass the request to next group
                        if (MediationManager.sDebugMode) {
                            MediationLog.i(mSourceInfo, "pass the request to next group");
                        }

                        nextGroup.requestMaterial(MediationManager.sHostContext);
                        mCurrentRequest.onRequestNewGroup();
                    }
                }
            }
        }
    }

    /**
     * Hands the request to the next eligible non-backup group when there is one. Otherwise, it
     * checks whether the request can now be settled. Because backup groups come last, a failing
     * backup group never starts a non-backup one.
     */
    void onGroupFailed(MediationGroup group, boolean interrupt) {
        int index = mGroups.indexOf(group);
        if (index >= 0) {
            if (mCurrentRequest != null && mCurrentRequest.isProcessing) {
                boolean hasRequestNext = false;
                if (index < mGroups.size() - 1) {
                    MediationGroup nextGroup = mGroups.get(index + 1);
                    if (!nextGroup.isBackUp() && !nextGroup.hasRequest()) {
                        // pass the request to next group
                        if (MediationManager.sDebugMode) {
                            MediationLog.i(mSourceInfo, "pass the request to next group");
                        }

                        nextGroup.requestMaterial(MediationManager.sHostContext);
                        mCurrentRequest.onRequestNewGroup();

                        hasRequestNext = true;
                    }
                }

                if (!hasRequestNext) {
                    checkLoadResult(interrupt);
                }
            }
        }
    }

    /**
     * True as soon as any group reports a cache.
     */
    boolean hasCache() {
        boolean ret = false;

        for (MediationGroup group : mGroups) {
            if (group.hasCache()) {
                ret = true;
                break;
            }
        }


        return ret;
    }

    /**
     * Returns nothing when the updater's config id is non-zero and differs from mConfigId, and
     * records the mismatch either way. Groups still loading are skipped, and each material is
     * tagged with its group index, group count and backup flag. Each group's whole batch is added
     * before the count check, so the result can exceed count.
     */
    @NonNull
    protected List<Material> fetch(Context context, int count) {
        List<Material> ret = new ArrayList<Material> ();

        int currentConfigId = getConfigUpdater().getConfigId(mSourceInfo.mediationSpace);
        if (currentConfigId != 0 && currentConfigId != mConfigId) {
            if (MediationManager.sDebugMode) {
                MediationLog.e(mSourceInfo, "ad config changed from " + mConfigId
                        + " to " + currentConfigId +", cannot fetch ads with old configs");
            }

            if (mSourceInfo.internal){
                MediationManager.sDataCollect.recordInternalData("AD_CONFIG_ID_UNMATCH", true);
            } else {
                MediationManager.sDataCollect.recordData("AD_CONFIG_ID_UNMATCH", true);
            }
            return ret;
        } else {
            if (mSourceInfo.internal){
                MediationManager.sDataCollect.recordInternalData("AD_CONFIG_ID_UNMATCH", false);
            } else {
                MediationManager.sDataCollect.recordData("AD_CONFIG_ID_UNMATCH", false);
            }
        }

        final int groupCount = mGroups.size();
        for (int i = 0; i < groupCount; ++i) {
            MediationGroup group = mGroups.get(i);
            if (!group.isLoading()) {
                List<Material> loadedMaterial = group.fetchMaterials(context, count, mClickController);
                for (Material ad:loadedMaterial) {
                    ad.backupGroup = group.isBackUp();
                    ad.groupCount = groupCount;
                    ad.groupIndex = i;
                }
                ret.addAll(loadedMaterial);
                if (ret.size() >= count) {
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Finishes the current request and detaches the loading listener of every queued loader. The
     * request reference itself is kept.
     */
    public void finishRequest() {
        if (mCurrentRequest != null) {
            mCurrentRequest.finish();
            for (MaterialLoader loader : mMaterialLoaderQueue) {
                loader.setMaterialLoadingListener(null);
            }
        }
    }

    /**
     * Largest cache valid time among the queued loaders, or 0 when the queue is empty.
     */
    long getCacheValidTime() {
        long ret = 0;
        long temp;

        for (MaterialLoader loader : mMaterialLoaderQueue) {
            temp = loader.getCacheValidTime();
            if (temp > ret) {
                ret = temp;
            }
        }

        return ret;
    }

    /**
     * When loader types are not yet known, the update is deferred through mNeedConfigUpdate to
     * setSupportedLoaders. The auto_cache value it fetches is applied by saveMediationConfig.
     */
    void startAutoCache() {
        mRequestAutoCache = true;

        int autoCacheEnabled = getConfigUpdater().getConfigSettings().getAutoCacheStatus(mSourceInfo.mediationSpace);
        if (autoCacheEnabled == MaterialSettings.AUTO_CACHE_NONE) {
            // auto cache config not read, so update config first
            if (mSupportedLoaders != null) {
                updatePrecondition();
            } else {
                mNeedConfigUpdate = true;
            }
        } else {
            updateAutoCacheState(autoCacheEnabled == MaterialSettings.AUTO_CACHE_ON);
        }
    }

    /**
     * Clears the caller's request first, so that later config reads cannot restart the checker.
     */
    void stopAutoCache() {
        mRequestAutoCache = false;
        updateAutoCacheState(false);
    }

    MaterialClickController getMaterialClickController() {
        return mClickController;
    }

    /**
     * Adds up the count each loader's onLowMemory returns.
     */
    public int onLowMemory() {
        int destroyCount = 0;

        for (MaterialLoader loader : mMaterialLoaderQueue) {
            destroyCount += loader.onLowMemory();
        }

        return destroyCount;
    }

    /**
     * Adds the counts onto the existing values in countArray, which needs at least 4 slots. Slot 0
     * is embedded, 1 strip, 2 popup and 3 incentive, which is not the source type numbering used
     * by createAdsLoader.
     */
    void sumCacheCountByType(int[] countArray) {
        for (MaterialLoader loader : mMaterialLoaderQueue) {
            int count = loader.getMaterialCount();
            if (loader instanceof EmbeddedMaterialLoader) {
                countArray[0] += count;
            } else if (loader instanceof StripMaterialLoader) {
                countArray[1] += count;
            } else if (loader instanceof PopupMaterialLoader) {
                countArray[2] += count;
            } else if (loader instanceof IncentiveMaterialLoader) {
                countArray[3] += count;
            }
        }
    }

    /**
     * Counts only the materials held by strip loaders.
     */
    int getBannerCacheCount() {
        int result = 0;
        for (MaterialLoader loader : mMaterialLoaderQueue) {
            if (loader instanceof StripMaterialLoader) {
                result += loader.getMaterialCount();
            }
        }
        return result;
    }

    /**
     * Earliest positive latest-request time among strip loaders. It returns Long.MAX_VALUE when no
     * strip loader has one.
     */
    long getBannerRequestTime(){
        long requestTime = Long.MAX_VALUE;
        for (MaterialLoader loader:mMaterialLoaderQueue){
            if (loader instanceof StripMaterialLoader){
                long time = loader.getLatestRequestTime();
                if (time > 0 && time < requestTime) {
                    requestTime = time;
                }
            }
        }
        return requestTime;
    }

    /**
     * Destroys the strip loader with the earliest positive latest-request time, chosen the same
     * way as in getBannerRequestTime. The loader stays in the queue, and nothing happens when no
     * strip loader has a time.
     */
    void destroyOldestBannerCache(){
        long requestTime = Long.MAX_VALUE;
        MaterialLoader oldestLoader = null;
        for (MaterialLoader loader:mMaterialLoaderQueue){
            if (loader instanceof StripMaterialLoader){
                long time = loader.getLatestRequestTime();
                if (time > 0 && time < requestTime){
                    requestTime = time;
                    oldestLoader = loader;
                }
            }
        }

        if (oldestLoader != null){
            oldestLoader.destroy();
        }
    }
}
