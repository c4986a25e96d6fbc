/*
 * Implements the mediation entry points by forwarding to the MediationManager singleton and its
 * static fields. Setters store the debug flag and host-supplied providers there, and the init
 * calls hand the contexts, platforms and collectors to initialize. Factory methods build material
 * views on the plugin context. registerCustomMaterialView adapts a host-built layout to an
 * embedded material, sizing its banner and wrapping it for clicks.
 */
package com.eldedor.android.mediation.sdk;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.eldedor.android.mediation.api.IBlurImageView;
import com.eldedor.android.mediation.api.ICustomMaterialView;
import com.eldedor.android.mediation.api.IEmbeddedMaterial;
import com.eldedor.android.mediation.api.IMaterialImageView;
import com.eldedor.android.mediation.api.IMaterialMediaView;
import com.eldedor.android.mediation.api.IMaterialSettings;
import com.eldedor.android.mediation.api.IMaterialView;
import com.eldedor.android.mediation.api.IMaterialViewStyle;
import com.eldedor.android.mediation.api.IMediation;
import com.eldedor.android.mediation.api.IMediationDataCollector;
import com.eldedor.android.mediation.api.IMediationManager;
import com.eldedor.android.mediation.api.ITestMediationConfig;
import com.eldedor.android.mediation.api.IUtility;
import com.eldedor.android.mediation.core.BlurImageView;
import com.eldedor.android.mediation.core.EmbeddedMaterial;
import com.eldedor.android.mediation.core.EmbeddedPopupMaterial;
import com.eldedor.android.mediation.core.IMaterialTemplateBase;
import com.eldedor.android.mediation.core.MaterialMediaView;
import com.eldedor.android.mediation.core.MaterialView;
import com.eldedor.android.mediation.core.StripEmbeddedMaterial;
import com.eldedor.android.mediation.core.WhiteMaterialViewStyle;
import com.eldedor.android.mediation.impl.IFacebookEventLogger;
import com.eldedor.android.mediation.impl.IGoogleIdProvider;
import com.eldedor.android.mediation.impl.IPlatform;
import com.eldedor.android.mediation.impl.IPopupDisplay;
import com.eldedor.android.mediation.impl.IRemoteViewsProvider;
import com.eldedor.android.mediation.utility.AppInstallReceiver;
import com.eldedor.android.mediation.utility.MediationLog;
import com.eldedor.android.mediation.utility.TestMediationConfigClient;

import java.util.List;

public class Mediation implements IMediation {

    @Override
    public void setDebugMode(boolean isDebug) {
        // Shared static flag; MaterialRequest checks it before each debug log.
        MediationManager.sDebugMode = isDebug;
    }

    @Override
    public void initMediationManager(Context hostContext, Context pluginContext,
                                     List<IPlatform> platforms, IMediationDataCollector dataCollector, IUtility utility) {
        MediationManager.getInstance().initialize(hostContext, pluginContext, platforms, dataCollector, utility);
    }

    /**
     * Same as the overload above, but also passes the material settings to initialize.
     */
    @Override
    public void initMediationManager(Context hostContext, Context pluginContext, List<IPlatform> platforms, IMaterialSettings settings, IMediationDataCollector dataCollector, IUtility utility) {
        MediationManager.getInstance().initialize(hostContext, pluginContext, platforms, settings, dataCollector, utility);
    }

    /**
     * These setters overwrite a static field on MediationManager, so the last provider set
     * replaces any earlier one.
     */
    @Override
    public void setGoogleIdProvider(IGoogleIdProvider idProvider) {
        MediationManager.sGoogleAdIdProvider = idProvider;
    }

    @Override
    public void setRemoteViewsProvider(IRemoteViewsProvider provider) {
        MediationManager.sRemoteViewsProvider = provider;
    }

    public void setPopupDisplay(IPopupDisplay popupDisplay) {
        MediationManager.sPopupDisplay = popupDisplay;
    }

    @Override
    public void setFBEventLogger(IFacebookEventLogger facebookEventLogger) {
        MediationManager.sFBEventLogger = facebookEventLogger;
    }

    @Override
    public IMediationManager getMediationManager() {
        return MediationManager.getInstance();
    }

    @Override
    public boolean supportMaterialNotification() {
        // Uses the host context, unlike the view factories below, which build on the plugin
        // context.
        return MediationManager.supportAdNotification(MediationManager.sHostContext);
    }

    @Override
    public IMaterialMediaView createMaterialMediaView() {
        return new MaterialMediaView(MediationManager.sPluginContext);
    }

    @Override
    public IMaterialView createMaterialView(IMaterialViewStyle imvStyle) {
        // A null style falls back to WhiteMaterialViewStyle, so the view always has a style before
        // it is returned.
        MaterialView adView = new MaterialView(MediationManager.sPluginContext);
        if (imvStyle == null) {
            adView.setMaterialViewStyle(new WhiteMaterialViewStyle());
        } else {
            adView.setMaterialViewStyle(imvStyle);
        }
        return adView;
    }

    @Override
    public IBlurImageView createBlurImageView() {
        return new BlurImageView(MediationManager.sPluginContext);
    }

    @Override
    public IMaterialImageView createMaterialImageView() {
        return new MaterialImageView(MediationManager.sPluginContext);
    }

    @Override
    public View registerCustomMaterialView(final ICustomMaterialView customMaterialView, final IEmbeddedMaterial embeddedMaterial) {
        // Uses a default media width-to-height ratio of 1.91, so a banner 1080 pixels wide is
        // sized to 565 pixels high.
        return registerCustomMaterialView(customMaterialView, embeddedMaterial, 1.91f);
    }

    @Override
    public View registerCustomMaterialView(final ICustomMaterialView customMaterialView, final IEmbeddedMaterial embeddedMaterial, final float mediaWidthHeightRatio) {
        // Returns null when the material cannot be attached: a strip material needs a root that is
        // a ViewGroup, and any other material must be an EmbeddedMaterial or an
        // EmbeddedPopupMaterial that yields one.
        View ret = customMaterialView.getRootView();
        if (embeddedMaterial instanceof StripEmbeddedMaterial) {
            final StripEmbeddedMaterial stripEmbeddedMaterial = (StripEmbeddedMaterial)embeddedMaterial;
            if (ret instanceof ViewGroup) {
                ViewGroup bannerHolder = (ViewGroup)ret;
                // Existing children are cleared so that registering again on the same holder
                // leaves only the new strip.
                bannerHolder.removeAllViews();
                stripEmbeddedMaterial.addStrip(bannerHolder);
            } else {
                ret = null;
            }
        } else {
            EmbeddedMaterial material = null;
            if (embeddedMaterial instanceof EmbeddedMaterial) {
                material = (EmbeddedMaterial)embeddedMaterial;
            } else if (embeddedMaterial instanceof EmbeddedPopupMaterial) {
                // A popup material is unwrapped so its inner embedded material does the click
                // registration and wrapping.
                material = ((EmbeddedPopupMaterial) embeddedMaterial).getEmbeddedMaterial();
            }
            final View bannerView = customMaterialView.getBannerView();
            if (bannerView != null) {
                final View holder = ret;
                // Keep the banner height in line with its width and the requested ratio
                bannerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        ViewGroup.LayoutParams lp = bannerView.getLayoutParams();
                        // Height is the width divided by the ratio, truncated; for example 720
                        // pixels wide at 1.91 gives 376.
                        int h = (int) ((right - left) / mediaWidthHeightRatio);
                        // Without layout params the banner gets MATCH_PARENT width and the derived
                        // height; otherwise the height changes only when it differs, so once it
                        // matches, later layout changes request no further layout.
                        if (lp == null) {
                            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
                            bannerView.setLayoutParams(lp);
                            // The holder is asked to lay out again so the parent recomputes around
                            // the banner's new height.
                            holder.requestLayout();
                        } else if (lp.height != h) {
                            lp.height = h;
                            holder.requestLayout();
                        }
                    }
                });
            }

            // Adapter that answers each template lookup from the custom view's getters and ignores
            // the view argument; the banner serves as the media view and there is no title bar.
            IMaterialTemplateBase customAdTemplate = new IMaterialTemplateBase() {
                @Override
                public View getIconView(View view) {
                    return customMaterialView.getIconView();
                }

                @Override
                public View getMediaView(View view) {
                    return customMaterialView.getBannerView();
                }

                @Override
                public View getTitleView(View view) {
                    return customMaterialView.getTitleView();
                }

                @Override
                public View getDescriptionView(View view) {
                    return customMaterialView.getDescriptionView();
                }

                @Override
                public View getCTAView(View view) {
                    return customMaterialView.getCTAView();
                }

                @Override
                public View getTitleBar(View view) {
                    return null;
                }
            };


            if (material != null) {
                // Clicks are registered on the root with the same template before wrapping;
                // forceLayout marks the wrapper to be measured on the next pass, and the wrapper
                // replaces the root as the returned view.
                material.registerClickView(ret.getContext(), ret, customAdTemplate);
                View materialView = material.wrapMaterialView(ret, customAdTemplate);
                materialView.forceLayout();
                ret = materialView;
            } else {
                ret = null;
            }
        }

        return ret;
    }

    @Override
    public ITestMediationConfig getTestMediationConfig() {
        return new TestMediationConfigClient();
    }

    @Override
    public void onPackageAdded(Intent intent) {
    }

    @Override
    public void onPackageRemoved(Intent intent) {
        if (MediationManager.sDebugMode) {
            MediationLog.w("handling host broadcast: " + intent);
        }
        // A fresh receiver handles each removal broadcast with the plugin context.
        AppInstallReceiver adReceiver = new AppInstallReceiver();
        adReceiver.onReceive(MediationManager.sPluginContext, intent);
    }

    @Override
    public void allowPersonalizedMaterial(boolean bool) {
    }

    @Override
    public int allowPersonalizedMaterial() {
        return 0;
    }
}
