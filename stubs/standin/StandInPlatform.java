/*
 * Stand-in for the ad networks: one platform whose loader types (embedded, popup, strip,
 * incentive and notification) load materials from the ads.json of a data folder, keyed by
 * placement id. Images and landing pages are urls on the stand-in ad service. An ad's "delay"
 * (milliseconds) holds the answer back, as a slow network would.
 */
package standin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldedor.android.mediation.api.IMaterialLoaderType;
import com.eldedor.android.mediation.api.StripSize;
import com.eldedor.android.mediation.impl.IForceRefreshListener;
import com.eldedor.android.mediation.impl.IPlatform;
import com.eldedor.android.mediation.impl.LoadImpl;
import com.eldedor.android.mediation.impl.MaterialImpl;
import com.eldedor.android.mediation.impl.NotificationMaterialImpl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class StandInPlatform implements IPlatform {
    public static final int SSP_ID = 99;
    private static final String TAG = "standin";

    private final File mDataDir;
    private final String mServerUrl;
    private final List<IMaterialLoaderType> mLoaderTypes = new ArrayList<>();

    /** serverUrl: where the stand-in ad service serves the same folder. */
    public StandInPlatform(File dataDir, String serverUrl) {
        mDataDir = dataDir;
        mServerUrl = serverUrl;
        mLoaderTypes.add(new LoaderType("standin_embedded", 1));
        mLoaderTypes.add(new LoaderType("standin_popup", 2));
        mLoaderTypes.add(new LoaderType("standin_strip", 3));
        mLoaderTypes.add(new LoaderType("standin_incentive", 4));
        mLoaderTypes.add(new LoaderType("standin_notification", 5));
    }

    @Override
    public List<IMaterialLoaderType> getLoaderTypes() {
        return mLoaderTypes;
    }

    /** The ads of a placement in ads.json; none when the file or the placement is missing. */
    private JSONArray readAds(String placement) throws Exception {
        File file = new File(mDataDir, "ads.json");
        if (!file.isFile()) {
            return new JSONArray();
        }
        JSONObject ads = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONArray list = ads.optJSONArray(placement);
        return list == null ? new JSONArray() : list;
    }

    private class LoaderType implements IMaterialLoaderType {
        private final String mName;
        private final int mSourceType;

        LoaderType(String name, int sourceType) {
            mName = name;
            mSourceType = sourceType;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public boolean canWork() {
            return true;
        }

        @Override
        public boolean needPlacement() {
            return true;
        }

        @Override
        public boolean supportMultiFloor() {
            return true;
        }

        @Override
        public int getSourceType() {
            return mSourceType;
        }

        @Override
        public LoadImpl createLoadImpl(int space, String placement, StripSize stripSize) {
            return new StandInLoadImpl(this, placement, stripSize);
        }
    }

    private class StandInLoadImpl extends LoadImpl {
        private final LoaderType mType;
        private final String mPlacement;
        private final StripSize mStripSize;
        private volatile boolean mDestroyed = false;

        StandInLoadImpl(LoaderType type, String placement, StripSize stripSize) {
            mType = type;
            mPlacement = placement;
            mStripSize = stripSize;
        }

        @Override
        public IMaterialLoaderType getLoaderType() {
            return mType;
        }

        @Override
        public int getSSPId() {
            return SSP_ID;
        }

        @Override
        public void requestMediation(final Context context, final int count) {
            new Thread(() -> {
                try {
                    JSONArray ads = readAds(mPlacement);
                    if (ads.length() > 0) {
                        Thread.sleep(ads.getJSONObject(0).optLong("delay", 0));
                    }
                    List<MaterialImpl> materials = new ArrayList<>();
                    for (int i = 0; i < ads.length() && i < count; i++) {
                        materials.add(new StandInMaterial(this, context, ads.getJSONObject(i)));
                    }
                    if (mDestroyed) {
                        return;
                    }
                    if (materials.isEmpty()) {
                        mLoadImplListener.onLoadFailed(3, "no fill for " + mPlacement);
                    } else {
                        mLoadImplListener.onLoadSucceed(materials);
                    }
                } catch (Exception e) {
                    mLoadImplListener.onLoadFailed(e);
                }
            }, "standin_" + mPlacement).start();
        }

        @Override
        public void onTimeOut() {
            Log.i(TAG, mPlacement + " timed out");
        }

        @Override
        public long getMaxTimeOutTime() {
            return 10000;
        }

        @Override
        public boolean supportTimeOut() {
            return true;
        }

        @Override
        public boolean refreshSupported() {
            return true;
        }

        @Override
        public String notMetCondition() {
            return null;
        }

        @Override
        public void destroy() {
            mDestroyed = true;
        }
    }

    private class StandInMaterial extends NotificationMaterialImpl {
        private final StandInLoadImpl mLoadImpl;
        private final Context mContext;
        private JSONObject mAd;

        StandInMaterial(StandInLoadImpl loadImpl, Context context, JSONObject ad) {
            mLoadImpl = loadImpl;
            mContext = context;
            mAd = ad;
        }

        private String url(String key) {
            String path = mAd.optString(key, null);
            return path == null ? null : mServerUrl + "/" + path;
        }

        /** The network's side of a click: tell the plug-in, then open the landing page. */
        private void click() {
            if (mMaterialImplListener != null) {
                mMaterialImplListener.onClick();
            }
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mAd.optString("url"))));
        }

        private void setClickListener(View view) {
            view.setOnClickListener(v -> click());
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    setClickListener(group.getChildAt(i));
                }
            }
        }

        @Override
        public void registerClickView(Context context, View root, List<View> clickViews) {
            for (View view : clickViews) {
                setClickListener(view);
            }
            if (mMaterialImplListener != null) {
                mMaterialImplListener.onSSPShown();
            }
        }

        @Override
        public View getStripView(Context context) {
            TextView strip = new TextView(context);
            strip.setText(getTitle() + " - " + getActionTitle());
            if (mLoadImpl.mStripSize != null) {
                float density = context.getResources().getDisplayMetrics().density;
                strip.setLayoutParams(new ViewGroup.LayoutParams((int) (mLoadImpl.mStripSize.width * density),
                        (int) (mLoadImpl.mStripSize.height * density)));
            }
            strip.setOnClickListener(v -> click());
            return strip;
        }

        @Override
        public void showAsNotification() {
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(TAG, "Ads", NotificationManager.IMPORTANCE_DEFAULT));
            PendingIntent open = PendingIntent.getActivity(mContext, 0,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(mAd.optString("url"))), PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(mContext, TAG)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(getTitle())
                    .setContentText(getDescription())
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build();
            manager.notify(mAd.optString("url").hashCode(), notification);
        }

        @Override
        public void onRecordImpression() {
            Log.i(TAG, "impression of " + getTitle());
        }

        @Override
        public int getSSPId() {
            return SSP_ID;
        }

        @Override
        public int getMaterialType() {
            return mLoadImpl.mType.mSourceType;
        }

        @Override
        public long getDefaultExpireTime() {
            return 60 * 60 * 1000L;
        }

        @Override
        public long getValidTime() {
            return 0;
        }

        /** Reads the placement's first ad again, as a network would serve a new one. */
        @Override
        public void forceRefresh(final IForceRefreshListener listener) {
            new Thread(() -> {
                try {
                    JSONArray ads = readAds(mLoadImpl.mPlacement);
                    if (ads.length() > 0) {
                        mAd = ads.getJSONObject(0);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "refresh failed", e);
                }
                listener.onRefreshComplete();
            }).start();
        }

        @Override
        public void destroy() {
            mMaterialImplListener = null;
        }

        @Override
        public String getTitle() {
            return mAd.optString("title");
        }

        @Override
        public String getDescription() {
            return mAd.optString("description");
        }

        @Override
        public String getActionTitle() {
            return mAd.optString("cta");
        }

        @Override
        public String getIconUrl() {
            return url("icon");
        }

        @Override
        public String getBannerUrl() {
            return url("banner");
        }
    }
}
