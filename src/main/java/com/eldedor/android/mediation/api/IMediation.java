/*
 * The host's entry point to the plug-in. It is initialised once with contexts, platforms, a data
 * collector and a utility, then hands out the manager, view factories and test config, and
 * receives package broadcasts.
 */
package com.eldedor.android.mediation.api;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.eldedor.android.mediation.impl.IFacebookEventLogger;
import com.eldedor.android.mediation.impl.IGoogleIdProvider;
import com.eldedor.android.mediation.impl.IPlatform;
import com.eldedor.android.mediation.impl.IRemoteViewsProvider;

import java.util.List;

/** What the host calls on the plug-in. */
public interface IMediation {
    void setDebugMode(boolean isDebug);

    /**
     * The overloads differ only in the IMaterialSettings argument; HostExample uses this shorter
     * one.
     */
    void initMediationManager(Context hostContext, Context pluginContext, List<IPlatform> platforms,
                              IMediationDataCollector dataCollector, IUtility utility);

    void initMediationManager(Context hostContext, Context pluginContext, List<IPlatform> platforms,
                              IMaterialSettings settings, IMediationDataCollector dataCollector, IUtility utility);

    void setGoogleIdProvider(IGoogleIdProvider idProvider);

    void setRemoteViewsProvider(IRemoteViewsProvider provider);

    void setFBEventLogger(IFacebookEventLogger facebookEventLogger);

    IMediationManager getMediationManager();

    boolean supportMaterialNotification();

    IMaterialMediaView createMaterialMediaView();

    IMaterialView createMaterialView(IMaterialViewStyle style);

    IBlurImageView createBlurImageView();

    IMaterialImageView createMaterialImageView();

    /**
     * The second overload also takes a media width-to-height ratio.
     */
    View registerCustomMaterialView(ICustomMaterialView customMaterialView, IEmbeddedMaterial embeddedMaterial);

    View registerCustomMaterialView(ICustomMaterialView customMaterialView, IEmbeddedMaterial embeddedMaterial, float mediaWidthHeightRatio);

    ITestMediationConfig getTestMediationConfig();

    /**
     * Both take the raw broadcast intent; HostExample passes ACTION_PACKAGE_REMOVED with a
     * package: URI.
     */
    void onPackageAdded(Intent intent);

    void onPackageRemoved(Intent intent);

    /**
     * A setter and a getter share this name: the setter takes a boolean and the getter returns an
     * int.
     */
    void allowPersonalizedMaterial(boolean bool);

    int allowPersonalizedMaterial();
}
