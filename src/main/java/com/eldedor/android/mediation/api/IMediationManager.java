/*
 * Everything here is keyed by space id; HostExample creates a source for a space before requesting
 * or fetching from it.
 */
package com.eldedor.android.mediation.api;

import java.util.List;

/** Per-space sources: create, request, fetch, auto cache, click regions, configs and switches. */
public interface IMediationManager {
    /**
     * materialCount is how many materials the embedded source is created for; HostExample passes 1
     * by default.
     */
    void createEmbeddedSource(int space, int materialCount);

    void createPopupSource(int space);

    void createStripSource(int space, StripSize stripSize);

    void createIncentiveSource(int space);

    void createNotificationSource(int space);

    void requestMaterial(int space, LoadMaterialCallBack callBack);

    /**
     * The overload with interruptTime adds a time limit to the request.
     */
    void requestMaterial(int space, LoadMaterialCallBack callBack, long interruptTime);

    boolean hasCache(int space);

    void finishRequest(int space);

    List<IEmbeddedMaterial> fetchEmbeddedMaterial(int space);

    IMaterial fetchPopupMaterial(int space);

    IEmbeddedMaterial fetchStripMaterial(int space);

    IMaterial fetchIncentiveMaterial(int space);

    INotificationMaterial fetchNotificationMaterial(int space);

    void startAutoCache(int space);

    void stopAutoCache(int space);

    /**
     * The overload taking an IMaterialLoaderType sets click regions for that loader type only.
     */
    void setUserClickControl(int space, List<MaterialViewElement> clickElements, boolean mediaAsMainView);

    void setUserClickControl(int space, IMaterialLoaderType type, List<MaterialViewElement> clickElements, boolean mediaAsMainView);

    /** Blocks on the network when an update is due: call it off the main thread. */
    IFunctionConfig getFunctionConfig(int space);

    /**
     * Listeners receive the switch id on both on and off.
     */
    void registerSwitch(int switchId, ISwitchListener listener);

    void setChangeCTABrowser(int space, boolean changeCTABrowser);

    int onLowMemory();
}
