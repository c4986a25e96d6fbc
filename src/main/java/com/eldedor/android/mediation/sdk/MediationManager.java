/*
 * Keeps the plug-in's process-wide state in public static fields and maps each space id to one
 * MediationSource, made by the createXxxSource methods. initialize stores the host and plug-in
 * contexts, settings and helpers, builds the impression, refresh and function-config controllers,
 * and gathers every platform's loader types, which go to each source, whether created before or
 * after it. Request, fetch, cache and click-control calls look the space up and forward to its
 * source, doing nothing or returning an empty result when it is missing or of another kind;
 * requestMaterial reports onFailed instead. Switch listeners and the per-space CTA browser choice
 * live in concurrent maps.
 */
package com.eldedor.android.mediation.sdk;

import android.content.Context;

import com.eldedor.android.mediation.api.IEmbeddedMaterial;
import com.eldedor.android.mediation.api.IFunctionConfig;
import com.eldedor.android.mediation.api.IMaterial;
import com.eldedor.android.mediation.api.IMaterialLoaderType;
import com.eldedor.android.mediation.api.IMaterialSettings;
import com.eldedor.android.mediation.api.IMediationDataCollector;
import com.eldedor.android.mediation.api.IMediationManager;
import com.eldedor.android.mediation.api.INotificationMaterial;
import com.eldedor.android.mediation.api.ISwitchListener;
import com.eldedor.android.mediation.api.IUtility;
import com.eldedor.android.mediation.api.LoadMaterialCallBack;
import com.eldedor.android.mediation.api.MaterialViewElement;
import com.eldedor.android.mediation.api.StripSize;
import com.eldedor.android.mediation.core.StripEmbeddedMaterial;
import com.eldedor.android.mediation.core.StripMaterial;
import com.eldedor.android.mediation.impl.IFacebookEventLogger;
import com.eldedor.android.mediation.impl.IGoogleIdProvider;
import com.eldedor.android.mediation.impl.IPlatform;
import com.eldedor.android.mediation.impl.IPopupDisplay;
import com.eldedor.android.mediation.impl.IRemoteViewsProvider;
import com.eldedor.android.mediation.sdk.func.FunctionConfigUpdater;
import com.eldedor.android.mediation.sdk.impression.MediationImpressionController;
import com.eldedor.android.mediation.sdk.refresh.RefreshController;
import com.eldedor.android.mediation.sdk.switches.SwitchUpdater;
import com.eldedor.android.mediation.utility.MaterialSettings;
import com.eldedor.android.mediation.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the process-wide state of the plug-in and one MediationSource per space.
 */
public class MediationManager implements IMediationManager {
    public static boolean sDebugMode = false;
    /**
     * Set true only at the end of initialize, after the contexts, settings and controllers, so
     * true means all of them are in place.
     */
    public static boolean sInitialized = false;
    public static Context sHostContext;
    public static Context sPluginContext;
    public static IMaterialSettings sSettings;
    public static IUtility sUtility;
    public static IMediationDataCollector sDataCollect;
    /**
     * This provider and the three fields after it are not set by initialize.
     */
    public static IGoogleIdProvider sGoogleAdIdProvider;
    public static IRemoteViewsProvider sRemoteViewsProvider;
    public static IPopupDisplay sPopupDisplay;
    public static IFacebookEventLogger sFBEventLogger;
    public static FunctionConfigUpdater sFunctionConfigUpdater;
    public static MediationImpressionController sImpressionController;
    public static RefreshController sRefreshController;

    private static MediationManager sInstance;

    /**
     * Keyed by space id; creating a second source for the same space replaces the first.
     */
    private final Map<Integer, MediationSource> mSources = new ConcurrentHashMap<>();
    /**
     * Per-space flag from setChangeCTABrowser; a space with no entry reads as false.
     */
    private final Map<Integer, Boolean> mChangeCTABrowser = new ConcurrentHashMap<>();
    /**
     * One listener per switch id; registering the same id again replaces it.
     */
    private final Map<Integer, ISwitchListener> mSwitchListeners = new ConcurrentHashMap<>();
    /**
     * Null until initialize runs, which is how addSource tells whether it can hand loaders to a
     * new source.
     */
    private Set<IMaterialLoaderType> mSupportedLoaders;

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized MediationManager getInstance() {
        if (sInstance == null) {
            sInstance = new MediationManager();
        }
        return sInstance;
    }

    /**
     * Same as the full overload with null settings, which makes initialize create a
     * MaterialSettings on the plug-in context.
     */
    public void initialize(Context hostContext, Context pluginContext, List<IPlatform> platforms,
                           IMediationDataCollector dataCollector, IUtility utility) {
        initialize(hostContext, pluginContext, platforms, null, dataCollector, utility);
    }

    public void initialize(Context hostContext, Context pluginContext, List<IPlatform> platforms,
                           IMaterialSettings settings, IMediationDataCollector dataCollector, IUtility utility) {
        sHostContext = hostContext;
        sPluginContext = pluginContext;
        sSettings = settings != null ? settings : new MaterialSettings(pluginContext);
        sDataCollect = dataCollector;
        sUtility = utility;

        // Versions are compared as strings: if settings hold "41" and the utility reports 42, last
        // becomes "41" and current "42"; a relaunch on 42 changes nothing, so last keeps the
        // earlier differing version.
        String versionCode = String.valueOf(utility.getVersionCode());
        String storedVersionCode = sSettings.getCurrentVersionCode();
        if (!versionCode.equals(storedVersionCode)) {
            sSettings.setLastVersionCode(storedVersionCode);
            sSettings.setCurrentVersionCode(versionCode);
        }

        // The controllers are rebuilt on each initialize call; FunctionConfigUpdater needs
        // sSettings, which is set above.
        sImpressionController = new MediationImpressionController(pluginContext);
        sRefreshController = new RefreshController(pluginContext);
        sFunctionConfigUpdater = new FunctionConfigUpdater(sSettings);

        // A LinkedHashSet drops loader types reported by more than one platform and keeps
        // first-seen order.
        Set<IMaterialLoaderType> loaders = new LinkedHashSet<>();
        for (IPlatform platform : platforms) {
            loaders.addAll(platform.getLoaderTypes());
        }
        mSupportedLoaders = loaders;
        // Sources created before initialize get the loader set here; later ones get it in
        // addSource.
        for (MediationSource source : mSources.values()) {
            source.setSupportedLoaders(loaders);
        }
        sInitialized = true;
    }

    private void addSource(MediationSource source) {
        mSources.put(source.mSourceInfo.mediationSpace, source);
        // Before initialize there is no loader set, and the source gets one when initialize runs.
        if (mSupportedLoaders != null) {
            source.setSupportedLoaders(mSupportedLoaders);
        }
    }

    @Override
    public void createEmbeddedSource(int space, int materialCount) {
        // materialCount becomes the number of materials the embedded loader asks its network for
        // per request.
        MediationSourceInfo info = new MediationSourceInfo(space);
        info.materialCount = materialCount;
        addSource(new EmbeddedMediationSource(info));
    }

    @Override
    public void createPopupSource(int space) {
        addSource(new PopupMediationSource(new MediationSourceInfo(space)));
    }

    @Override
    public void createStripSource(int space, StripSize stripSize) {
        MediationSourceInfo info = new MediationSourceInfo(space);
        info.stripSize = stripSize;
        addSource(new StripMediationSource(info));
    }

    @Override
    public void createIncentiveSource(int space) {
        addSource(new IncentiveMediationSource(new MediationSourceInfo(space)));
    }

    @Override
    public void createNotificationSource(int space) {
        addSource(new NotificationMediationSource(new MediationSourceInfo(space)));
    }

    public MediationSource findAdsSource(int space) {
        return mSources.get(space);
    }

    @Override
    public void requestMaterial(int space, LoadMaterialCallBack callBack) {
        requestMaterial(space, callBack, 0);
    }

    @Override
    public void requestMaterial(int space, LoadMaterialCallBack callBack, long interruptTime) {
        MediationSource source = findAdsSource(space);
        // An unknown space fails at once, through onFailed when a callback is given, and starts no
        // request.
        if (source == null) {
            if (callBack != null) {
                callBack.onFailed();
            }
            return;
        }
        MaterialRequest request = new MaterialRequest(space);
        request.callBack = callBack;
        // The request runs on the host context, which is null until initialize; the two-argument
        // overload passes an interruptTime of 0.
        source.startRequest(sHostContext, request, interruptTime);
    }

    @Override
    public boolean hasCache(int space) {
        // False for a space with no source.
        MediationSource source = findAdsSource(space);
        return source != null && source.hasCache();
    }

    @Override
    public void finishRequest(int space) {
        MediationSource source = findAdsSource(space);
        if (source != null) {
            source.finishRequest();
        }
    }

    @Override
    public List<IEmbeddedMaterial> fetchEmbeddedMaterial(int space) {
        MediationSource source = findAdsSource(space);
        List<IEmbeddedMaterial> ret = new ArrayList<>();
        // A missing or non-embedded source gives an empty list, never null.
        if (source instanceof EmbeddedMediationSource) {
            ret.addAll(((EmbeddedMediationSource) source).fetchAd(sHostContext));
        }
        return ret;
    }

    @Override
    public IMaterial fetchPopupMaterial(int space) {
        MediationSource source = findAdsSource(space);
        // Null when the space has no source or it is not a popup source.
        return source instanceof PopupMediationSource ? ((PopupMediationSource) source).fetchAd(sHostContext) : null;
    }

    @Override
    public IEmbeddedMaterial fetchStripMaterial(int space) {
        MediationSource source = findAdsSource(space);
        // The strip is wrapped in a StripEmbeddedMaterial so callers get it through the
        // embedded-material API; its addStrip adds the network's strip view and reports it shown.
        StripMaterial strip = source instanceof StripMediationSource ? ((StripMediationSource) source).fetchAd(sHostContext) : null;
        return strip == null ? null : new StripEmbeddedMaterial(strip);
    }

    @Override
    public IMaterial fetchIncentiveMaterial(int space) {
        MediationSource source = findAdsSource(space);
        // Incentive sources hand out materials through fetchMaterial, the others through fetchAd.
        return source instanceof IncentiveMediationSource ? ((IncentiveMediationSource) source).fetchMaterial(sHostContext) : null;
    }

    @Override
    public INotificationMaterial fetchNotificationMaterial(int space) {
        MediationSource source = findAdsSource(space);
        return source instanceof NotificationMediationSource ? ((NotificationMediationSource) source).fetchAd(sHostContext) : null;
    }

    @Override
    public void startAutoCache(int space) {
        MediationSource source = findAdsSource(space);
        if (source != null) {
            source.startAutoCache();
        }
    }

    @Override
    public void stopAutoCache(int space) {
        MediationSource source = findAdsSource(space);
        if (source != null) {
            source.stopAutoCache();
        }
    }

    @Override
    public void setUserClickControl(int space, List<MaterialViewElement> clickElements, boolean mediaAsMainView) {
        MediationSource source = findAdsSource(space);
        if (source != null) {
            // Each source keeps its own click controller, so the setting applies only to this
            // space; the type overload passes the loader type on as well.
            source.getMaterialClickController().setUserClickControl(clickElements, mediaAsMainView);
        }
    }

    @Override
    public void setUserClickControl(int space, IMaterialLoaderType type, List<MaterialViewElement> clickElements, boolean mediaAsMainView) {
        MediationSource source = findAdsSource(space);
        if (source != null) {
            source.getMaterialClickController().setUserClickControl(type, clickElements, mediaAsMainView);
        }
    }

    @Override
    public IFunctionConfig getFunctionConfig(int space) {
        // sFunctionConfigUpdater is set in initialize, so this needs initialize to have run.
        return sFunctionConfigUpdater.updateFunctionConfig(space);
    }

    @Override
    public void registerSwitch(int switchId, ISwitchListener listener) {
        // The listener is stored before SwitchUpdater.forceUpdate runs, so the id is already
        // present in the map during that update.
        mSwitchListeners.put(switchId, listener);
        SwitchUpdater.forceUpdate();
    }

    public List<Integer> getSwitchIds() {
        // A copy of the ids, so callers can iterate while switches are registered.
        return new ArrayList<>(mSwitchListeners.keySet());
    }

    public void onSwitchOn(int switchId) {
        // Ids without a listener are ignored, both here and in onSwitchOff.
        ISwitchListener listener = mSwitchListeners.get(switchId);
        if (listener != null) {
            listener.onSwitchOn(switchId);
        }
    }

    public void onSwitchOff(int switchId) {
        ISwitchListener listener = mSwitchListeners.get(switchId);
        if (listener != null) {
            listener.onSwitchOff(switchId);
        }
    }

    @Override
    public void setChangeCTABrowser(int space, boolean changeCTABrowser) {
        mChangeCTABrowser.put(space, changeCTABrowser);
    }

    public boolean needChangeCTABrowser(int space) {
        // Boolean.TRUE.equals gives false for a missing entry without unboxing null.
        return Boolean.TRUE.equals(mChangeCTABrowser.get(space));
    }

    @Override
    public int onLowMemory() {
        // The total is the sum of what each source's onLowMemory returns; with no sources it is 0.
        int count = 0;
        for (MediationSource source : mSources.values()) {
            count += source.onLowMemory();
        }
        return count;
    }

    public long getMediationConfigVersionTimestamp(int space) {
        return sSettings.getMediationConfigVersionTimestamp(space);
    }

    public boolean isInternalSpace(int space) {
        MediationSource source = findAdsSource(space);
        // False for a space with no source.
        return source != null && source.mSourceInfo.internal;
    }

    /** Adds the cached material counts of all sources, by type. */
    public void recordCacheCount(HashMap<String, Object> map) {
        // Every source adds into one shared array and the keys below read its slots as 0 embedded,
        // 1 strip, 2 popup and 3 incentive; if two sources add 3 and 2 to slot 0,
        // embedded_cache_count is 5.
        int[] counts = new int[4];
        for (MediationSource source : mSources.values()) {
            source.sumCacheCountByType(counts);
        }
        map.put("embedded_cache_count", counts[0]);
        map.put("strip_cache_count", counts[1]);
        map.put("popup_cache_count", counts[2]);
        map.put("incentive_cache_count", counts[3]);
    }

    /**
     * Static, and only asks Utility whether notifications are enabled for the given context.
     */
    public static boolean supportAdNotification(Context context) {
        return Utility.isNotificationEnabled(context);
    }
}
