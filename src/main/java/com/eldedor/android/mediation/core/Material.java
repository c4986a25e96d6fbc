/*
 * Wraps an ad material implementation and records its impression and click statistics. The
 * constructor registers this object as the impl's listener. onShown schedules a one-time
 * impression record two seconds later. That record sends an SSP ED log whose type depends on
 * whether onSSPShown arrived first, notifies the impl, records AD_SHOWN_HADES data and queues a
 * background impression count keyed by ad space and config id. onClick notifies the listener on
 * every call but logs only the first click. Expiry is measured from requestTimeStamp against an
 * expire time that falls back to the impl's default when it is not positive.
 */
package com.eldedor.android.mediation.core;

import android.os.AsyncTask;
import android.os.Handler;

import com.eldedor.android.mediation.api.IMaterial;
import com.eldedor.android.mediation.api.IMaterialLoaderType;
import com.eldedor.android.mediation.api.MaterialViewElement;
import com.eldedor.android.mediation.api.OnMaterialClickListener;
import com.eldedor.android.mediation.api.OnMaterialCloseListener;
import com.eldedor.android.mediation.impl.IForceRefreshListener;
import com.eldedor.android.mediation.impl.IMaterialImplListener;
import com.eldedor.android.mediation.impl.MaterialImpl;
import com.eldedor.android.mediation.sdk.MediationManager;
import com.eldedor.android.mediation.sdk.MediationSourceInfo;
import com.eldedor.android.mediation.sdk.impression.MediationImpressionController;
import com.eldedor.android.mediation.utility.SSPInfo;
import com.eldedor.android.mediation.utility.TimeUtility;
import com.eldedor.android.mediation.utility.Utility;

import java.util.HashMap;
import java.util.List;

public abstract class Material implements IMaterial, IMaterialImplListener {
    public static final String CLICK_TAG = "CLICK_TAG";
    public MediationSourceInfo sourceInfo;
    /**
     * Zero or negative means unset; getExpireTime then replaces it with the impl's default on
     * first use.
     */
    protected long expireTime = 0;
    public int configId = 0;
    protected OnMaterialClickListener mOnMaterialClickListener;
    protected OnMaterialCloseListener mOnMaterialCloseListener;
    /**
     * Set once recordEd has run, so later scheduled runs log nothing.
     */
    private boolean mShown = false;
    /**
     * Guards click logging so only the first onClick is reported.
     */
    private boolean mClicked = false;
    protected MaterialImpl materialImpl;
    /**
     * Sent in click SSP logs; it starts at 0, and setClickType accepts only 2.
     */
    protected int mClickType = 0;
    private String mSearchId;
    /**
     * Set by onSSPShown; it chooses the ED type when the delayed record runs.
     */
    private boolean mSSPImpression = false;
    // loader 的信息统计
    public IMaterialLoaderType loaderType;
    public String loaderId;
    public String placement;
    public boolean backupGroup = false;
    public int groupCount, groupIndex, loaderCount, loaderIndex;
    public String expTag;

    public Material (MediationSourceInfo sourceInfo, MaterialImpl materialImpl, long expireTime, int configId) {
        this.sourceInfo = sourceInfo;
        this.materialImpl = materialImpl;
        // Registers this wrapper for callbacks from the impl, so materialImpl must not be null.
        this.materialImpl.setMaterialImplListener(this);
        this.expireTime = expireTime;
        this.configId = configId;
    }

    public void onShown() {
        onShown(false);
    }

    public void onSSPShown() {
        onShown(true);
    }

    /**
     * A plain show schedules recordEd on the calling thread's Looper, which must exist for new
     * Handler(). If onSSPShown arrives within the two seconds, the record uses ET_DSF; otherwise
     * it uses ET_ZDY. Repeated plain shows each schedule a run, but mShown lets only the first one
     * record.
     */
    final void onShown(boolean isSSP) {
        if (isSSP) {
            mSSPImpression = true;
        } else {
            // 显示2秒后，没有收到ssp的回调时，认为ssp的展现成功。
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recordEd();
                }
            }, 2000);
        }
    }

    /**
     * Runs on the Handler's thread. The data record and the background count happen only when
     * sourceInfo is set, while mShown is set in either case.
     */
    private void recordEd() {
        if(!mShown) {
            if (mSSPImpression) {
                sendSSPEDLog(SSPInfo.ET_DSF);
            } else {
                sendSSPEDLog(SSPInfo.ET_ZDY);
            }
            materialImpl.onRecordImpression();
            if (sourceInfo != null) {
                HashMap<String, Object> paras = new HashMap<String, Object>();
                paras.put("ad_space", sourceInfo.mediationSpace);
                paras.put("config_id", configId);
                paras.put("config_version_timestamp", MediationManager.getInstance().getMediationConfigVersionTimestamp(sourceInfo.mediationSpace));
                paras.put("ad_type", getMaterialType());
                paras.put("placement", placement);
                paras.put("is_backup_group", backupGroup);
                paras.put("group_count", groupCount);
                paras.put("group_idx", groupIndex);
                paras.put("loader_count", loaderCount);
                paras.put("loader_idx", loaderIndex);
                paras.put("loader_id", loaderId);
                // Internal sources go to a separate data channel; clicks use the same split.
                if (!sourceInfo.internal) {
                    MediationManager.sDataCollect.recordData("AD_SHOWN_HADES", paras);
                } else {
                    MediationManager.sDataCollect.recordInternalData("AD_SHOWN_HADES", paras);
                }
                // Counted off the main thread on the shared impression executor; the task reads
                // loaderType, which must be set by then.
                new RecordImpressionTask().executeOnExecutor(MediationImpressionController.impression_executor);
            }
            mShown = true;
        }
    }

    /**
     * The click listener is notified on every call, but the SSP click log, the click data and the
     * optional Facebook app event are sent only the first time.
     */
    public void onClick() {
        if (mOnMaterialClickListener != null) {
            mOnMaterialClickListener.onMaterialClick();
        }
        if (!mClicked) {
            sendSSPClickLog(mClickType);
            if (sourceInfo != null) {
                HashMap<String, Object> paras = new HashMap<String, Object>();
                paras.put("ad_space", sourceInfo.mediationSpace);
                paras.put("config_id", configId);
                paras.put("config_version_timestamp", MediationManager.getInstance().getMediationConfigVersionTimestamp(sourceInfo.mediationSpace));
                paras.put("ad_type", getMaterialType());
                paras.put("placement", placement);
                if (!sourceInfo.internal) {
                    MediationManager.sDataCollect.recordData("AD_CLICKED_HADES", paras);
                } else {
                    MediationManager.sDataCollect.recordInternalData("AD_CLICKED_HADES", paras);
                }
                if (MediationManager.sFBEventLogger != null) {
                    MediationManager.sFBEventLogger.recordFBEvent("APP_EVENT_AD_CLICK");
                }
            }
            mClicked = true;
        }
    }

    public void onClose() {
        if (mOnMaterialCloseListener != null) {
            mOnMaterialCloseListener.onMaterialClose();
        }
    }

    protected int getSSPId() {
        return materialImpl.getSSPId();
    }

    protected String getSearchId() {
        if (mSearchId == null) {
            mSearchId = Utility.getSearchId(sourceInfo.mediationSpace);
        }
        return mSearchId;
    }

    private class RecordImpressionTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            // Loader types that need a placement are also counted per placement, not only per data
            // key and loader name.
            if (loaderType.needPlacement()) {
                MediationManager.sImpressionController.recordImpression(getDataKey(), loaderType.getName(), placement);
            } else {
                MediationManager.sImpressionController.recordImpression(getDataKey(), loaderType.getName());
            }
            return null;
        }
    }

    protected void sendSSPEDLog(int edType) {
        SSPInfo info = createSSPInfo(SSPInfo.SSP_STAT_TYPE_ED);
        info.edType = edType;
        info.simulatedClick = sourceInfo.simulateClickEnabled;
        info.sendSSP();
    }

    protected void sendSSPClickLog(int clickType) {
        SSPInfo info = createSSPInfo(SSPInfo.SSP_STAT_TYPE_CLICK);
        info.clickType = clickType;
        info.sendSSP();
    }

    protected SSPInfo createSSPInfo(int usage) {
        return new SSPInfo(usage, sourceInfo.mediationSpace, getSSPId(), getSearchId(), placement, expTag);
    }

    public void setClickType(int clickType) {
        // Only 2 passes this check; mClickType stays 0 if this is never called.
        if (clickType <= 1 || clickType >= 3) {
            throw new IllegalArgumentException("invalid CT type");
        }
        mClickType = clickType;
    }

    public void setOnMaterialClickListener(OnMaterialClickListener listener) {
        mOnMaterialClickListener = listener;
    }

    public void setOnMaterialCloseListener(OnMaterialCloseListener listener) {
        mOnMaterialCloseListener = listener;
    }

    public int getMaterialType() {
        return materialImpl.getMaterialType();
    }

    /**
     * Drops both listeners so no further callbacks reach them, then releases the impl.
     */
    public void destroy() {
        mOnMaterialClickListener = null;
        mOnMaterialCloseListener = null;
        materialImpl.destroy();
    }

    /**
     * Time of the ad request in TimeUtility.currentTimeMillis terms; it stays zero until a caller
     * sets it or copyLoaderFields copies it.
     */
    public long requestTimeStamp = 0;

    protected long getDefaultExpireTime(){
        return materialImpl.getDefaultExpireTime();
    }

    private long getExpireTime(){
        if( expireTime <= 0 ) {
            expireTime = getDefaultExpireTime();
        }
        return expireTime;
    }

    /**
     * Example: requested at 1000 with an expire time of 3000 and now at 5000 gives 4000 > 3000, so
     * the ad is expired; exactly 3000 elapsed is not yet expired.
     */
    public boolean isExpired(){
        return TimeUtility.currentTimeMillis() - requestTimeStamp > getExpireTime();
    }

    public int getMediationSpace() {
        return sourceInfo.mediationSpace;
    }

    /**
     * A positive value from the impl wins; otherwise the rest of the expire window is returned,
     * clamped at 0. Example: expire 3000, requested at 1000, now 3500 gives 3000 - 2500 = 500.
     */
    public long getValidTime() {
        if( materialImpl.getValidTime() > 0 ) {
            return materialImpl.getValidTime();
        }else{
            long validTime = getExpireTime() - (TimeUtility.currentTimeMillis() - requestTimeStamp);
            if( validTime < 0 ) {
                validTime = 0;
            }
            return validTime;
        }
    }

    public long getRequestTime() {
        return requestTimeStamp;
    }

    protected String getDataKey() {
        // Example: mediationSpace 7 and configId 3 give 7_3, the key for impression counts.
        return ""+ sourceInfo.mediationSpace + "_" + configId;
    }

    /**
     * Does nothing in this class; MaterialClickController passes the chosen elements and
     * whole-view flag here.
     */
    protected void setClickElements(List<MaterialViewElement> elements, boolean mediaAsMainView) {
    }

    public void forceRefresh(IForceRefreshListener forceRefreshListener) {
        materialImpl.forceRefresh(forceRefreshListener);
    }

    /**
     * A wrapper takes over the loader and group fields of the material it wraps; the impression
     * task reads loaderType.
     */
    void copyLoaderFields(Material wrapped) {
        loaderType = wrapped.loaderType;
        placement = wrapped.placement;
        loaderId = wrapped.loaderId;
        expTag = wrapped.expTag;
        backupGroup = wrapped.backupGroup;
        groupCount = wrapped.groupCount;
        groupIndex = wrapped.groupIndex;
        loaderCount = wrapped.loaderCount;
        loaderIndex = wrapped.loaderIndex;
        // The request time is carried over too, so expiry checks on the wrapper measure from the
        // wrapped material's request.
        requestTimeStamp = wrapped.requestTimeStamp;
    }
}
