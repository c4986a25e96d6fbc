/*
 * Loads ads for one group of material loaders and reports the group's state to its
 * MediationSource. requestMaterial starts every eligible loader and arms a timeout. Each loader
 * result triggers checkStatus, which re-checks the whole queue on the main looper and calls
 * onGroupFirstLoaded, onGroupFinished or onGroupFailed on the source. With priority on, a loader's
 * cache counts only once every loader before it has stopped loading, and fetchMaterials uses the
 * same gate when it hands out materials. interrupt turns priority off and forces an immediate
 * decision.
 */
package com.eldedor.android.mediation.sdk;

import static com.eldedor.android.mediation.sdk.MediationManager.sDebugMode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.eldedor.android.mediation.core.Material;
import com.eldedor.android.mediation.core.MaterialClickController;
import com.eldedor.android.mediation.loader.MaterialLoader;
import com.eldedor.android.mediation.utility.MediationLog;

import java.util.ArrayList;
import java.util.List;

class MediationGroup implements MaterialLoader.MaterialLoadingListener {
    private MediationSourceInfo mSourceInfo;
    private MediationSource mSource;
    /**
     * When true, the queue order is the priority: a later loader is not used while an earlier one
     * is still loading.
     */
    private boolean mFollowPriority = false;
    private boolean mBackUp = false;
    private ArrayList<MaterialLoader> mMaterialLoaderQueue = new ArrayList<>();
    /**
     * Set by requestMaterial and cleared on finish, fail or destroy; status checks and the timeout
     * do nothing while it is false.
     */
    private boolean mIsLoading = false;
    /**
     * Stays true once the group has started a request, even after loading ends.
     */
    private boolean mHasRequest = false;

    /**
     * Bound to the main looper, so the timeout, status checks and interrupt all run on one thread
     * in the order they were posted.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    // 广告组加载等待上限
    private Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Reports a timeout only if the group has not finished or failed; the group is still
            // marked as loading after this callback.
            if (mIsLoading) {
                if (sDebugMode) {
                    MediationLog.e(mSourceInfo, "group" + getGroupLogId() + " time out");
                }
                mSource.onGroupTimeOut(MediationGroup.this);
            }
        }
    };
    /**
     * Never reset, so onGroupFirstLoaded fires at most once per group instance.
     */
    private boolean mFirstMaterialLoaded = false;

    /**
     * -1 and an empty id mean no loader has been recorded yet.
     */
    int mFirstMaterialLoaderIndex = -1;
    String mFirstMaterialLoaderId = "";
    int mFinalMaterialLoaderIndex = -1;
    String mFinalMaterialLoaderId = "";

    // 构造函数
    MediationGroup(MediationSourceInfo sourceInfo, boolean followPriority,
                   boolean enableAutoRefill, int timeOut,
                   MediationSource source, List<MaterialLoader> materialLoaderQueue, int materialCount) {
        mSourceInfo = sourceInfo;
        mSource = source;
        mFollowPriority = followPriority;
        // Copied, so later changes to the caller's list do not change this group's priority order.
        mMaterialLoaderQueue = new ArrayList<>(materialLoaderQueue);
        mMaterialCount = materialCount;
        mTimeOut = timeOut;
        for (MaterialLoader loader : mMaterialLoaderQueue) {
            loader.setAutoRefill(enableAutoRefill);
        }
    }

    // 设置备用广告组
    public void setBackUp(boolean b) {
        mBackUp = b;
    }

    // 广告组是否为备用广告组
    public boolean isBackUp() {
        return mBackUp;
    }

    // 获取广告组是否发起过请求
    public boolean hasRequest() {
        return mHasRequest;
    }

    // 获取广告组标识
    private String getGroupLogId() {
        String groupPriority = "{";
        for (MaterialLoader loader : mMaterialLoaderQueue) {
            groupPriority += " " + loader.getLoaderId();
        }
        return groupPriority + " }";
    }

    // 请求素材
    void requestMaterial(Context context) {
        // Repeated calls while loading are ignored.
        if (!mIsLoading) {
            mIsLoading = true;
            mHasRequest = true;
            int loadCount = 0;
            for (MaterialLoader loader : mMaterialLoaderQueue) {
                // Loaders whose type cannot work are skipped silently, and those with an unmet
                // condition are skipped with a debug warning; only loaders that start get this
                // group as their listener.
                if (loader.getLoaderType().canWork()) {
                    String notMetCondition = loader.notMetCondition();
                    if (notMetCondition == null) {
                        loadCount++;
                        loader.setMaterialLoadingListener(this);
                        loader.checkAndRequestMaterial(context);
                    } else {
                        if (sDebugMode) {
                            MediationLog.w(mSourceInfo, loader.getLoaderId() + " cannot load for " + notMetCondition);
                        }
                    }
                }
            }

            // Clears any earlier timeout before arming a new one, so at most one is pending.
            mHandler.removeCallbacks(mTimeOutRunnable);
            if (loadCount > 0) {
                // mTimeOut is in seconds, and multiplying by a long keeps large values from
                // overflowing; 5 gives 5000 ms.
                mHandler.postDelayed(mTimeOutRunnable, mTimeOut * 1000L);
            } else {
                // No loader started, so the group fails at once and calls the source directly with
                // interrupt false.
                mIsLoading = false;
                mSource.onGroupFailed(this, false);
            }

        }
    }

    // 是否正在加载素材
    boolean isLoading() {
        return mIsLoading;
    }

    // 是否有被缓存的素材
    boolean hasCache() {
        // 标识是否有缓存
        boolean hasCache = false;
        // 获取广告组中 素材加载渠道数量
        int count = mMaterialLoaderQueue.size();
        // Stops at the first loader with cache and records it as the final loader; with priority
        // on, an earlier empty loader that is still loading hides later cache. [A loading and
        // empty, B cached] returns false with priority and true without it, with final index 1.
        for (int i = 0; i < count; i++) { // 遍历 素材加载渠道
            // 获取当前素材加载渠道
            MaterialLoader loader = mMaterialLoaderQueue.get(i);
            // 如果 渠道素材量 0 && 正加载素材 && 当前广告组遵循优先级
            if (loader.isLoading() && loader.getMaterialCount() == 0 && mFollowPriority) {
                // 跳出循环
                break;
            }
            if (loader.getMaterialCount() > 0) { // 如果当前素材加载渠道有缓存
                // 记录最终渠道的信息
                recordFinalLoader(loader, i);
                // 标识当前广告组素材加载渠道中有缓存
                hasCache = true;
                // 提前操作完毕，跳出循环
                break;
            }
        }
        // 返回标识
        return hasCache;
    }

    // 获取广告素材
    List<Material> fetchMaterials(Context context, int materialCount, MaterialClickController controller) {
        // 标识是否可以获取
        boolean getMaterial = true;
        // 总素材量
        int totalCount = 0;
        // 一维容器，存放 从渠道 获取的素材
        ArrayList<Material> materialList = new ArrayList<>();
        // 遍历广告组中所有的渠道
        for (MaterialLoader loader : mMaterialLoaderQueue) {
            if (loader.isLoading() && loader.getMaterialCount() == 0 && mFollowPriority) { // 如果渠道正在加载素材 && 当前渠道内没有缓存广告素材 && 广告组遵循优先级，也就是该参数为 true
                // 不进行获取操作
                getMaterial = false;
                // 提前结束循环
                break;
            }
            if (loader.getMaterialCount() <= 0) { // 如果渠道内没有任何广告素材，跳过当前循环，直接进行下一次循环
                continue;
            }
            totalCount += loader.getMaterialCount(); // 累加广告素材数量
            if (sDebugMode) // debug模式
                MediationLog.i(mSourceInfo, "fetch " + materialCount + " ads from " + loader.getLoaderId());
            // This first pass only decides whether fetching may go ahead. It stops once enough
            // cache is counted, so a loading empty loader after that point does not block. With
            // materialCount 2, [A holding 2, B loading and empty] is allowed, while [A loading and
            // empty, B holding 2] returns an empty list.
            if (totalCount >= materialCount) { // 如果 totalCount 大于等于 请求的素材数量
                break; // 提前结束循环
            }
        }
        if (getMaterial) { // 如果可以获取广告
            // 按优先级，从渠道获取各自的素材
            int count = mMaterialLoaderQueue.size();
            // loader: 当前渠道
            for (int i = 0; i < count; i++) {
                // Asks each cached loader, in queue order, only for the number still missing, and
                // tags each material with the group size and its loader's index and id; wanting 3
                // with A holding 2 and B holding 5 takes 2 from A and then asks B for 1.
                MaterialLoader loader = mMaterialLoaderQueue.get(i);
                // 如果当前渠道中有缓存的广告素材
                if (loader.getMaterialCount() > 0) {
                    // 从渠道获取素材，并传入还需要多少个素材
                    List<Material> materials = loader.fetchMaterial(context, materialCount - materialList.size());
                    // 遍历获取到的广告素材集
                    for (Material material : materials) {
                        // 为素材进行配置
                        controller.configClickableViews(loader, material);
                        // 记录广告组内渠道总数
                        material.loaderCount = count;
                        // 记录广告组渠道下标
                        material.loaderIndex = i;
                        // 记录渠道ID
                        material.loaderId = loader.getLoaderId();
                    }
                    // 将获取的缓存广告添加到广告素材一维容器中
                    materialList.addAll(materials);
                }
                // 如果获取广告数量已达规定数量
                if (materialList.size() >= materialCount) {
                    // 提前返回广告素材一维容器
                    return materialList;
                }
            }
            // 返回
            return materialList;
        } else {
            // 不能从渠道获取素材，返回空素材集合
            return materialList;
        }
    }

    // 因为 implements MaterialLoader.MaterialLoadingListener
    // 当前类需要重写抽象方法 onMaterialLoaded 和 onMaterialFailed
    @Override
    public void onMaterialLoaded() {
        // Success and failure of a loader both lead to the same full re-check of the queue.
        checkStatus();
    }

    @Override
    public void onMaterialFailed() {
        checkStatus();
    }

    void interrupt() {
        // Runs on the main looper and does not check whether the group is loading. After it the
        // group no longer follows priority and is not a backup, and checkFirstLoader decides at
        // once with interrupt set; if nothing is cached and a loader is still loading, no callback
        // is made yet.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mFollowPriority = false;
                mBackUp = false;
                if (sDebugMode) {
                    MediationLog.w(mSourceInfo, getGroupLogId() + " interrupted, check cache without priority");
                }
                checkFirstLoader(true);
            }
        });
    }

    private void onGroupFirstLoaded() {
        if (sDebugMode) MediationLog.e(mSourceInfo, "group" + getGroupLogId() + " first loaded");
        mSource.onGroupFirstLoaded(this);
    }

    /**
     * 表示广告组加载失败
     * 其中一种情况就是 缓存的素材为0
     */
    private void onGroupFailed(boolean interrupt) {

        // Both end paths clear the loading state and cancel the timeout before notifying the
        // source, so no timeout report follows a result.
        if (sDebugMode) MediationLog.e(mSourceInfo, "group" + getGroupLogId() + " loading failed");
        // 修改当前广告组状态为 未在加载中
        mIsLoading = false;
        // 取消广告组超时回调
        mHandler.removeCallbacks(mTimeOutRunnable);
        // 调用 MediationSource 的 广告组加载失败方法
        mSource.onGroupFailed(this, interrupt);
    }

    /**
     * 广告组加载结束：缓存的素材不为0
     */
    private void onGroupFinished(boolean interrupt) {
        if (sDebugMode) MediationLog.w(mSourceInfo, "group" + getGroupLogId() + " loading finished");
        // 修改当前广告组状态为 未在加载中
        mIsLoading = false;
        // 取消广告组超时回调
        mHandler.removeCallbacks(mTimeOutRunnable);
        // 调用 MediationSource 的 广告组加载成功方法
        mSource.onGroupFinished(this, interrupt);
    }

    private void checkStatus() {
        // Loader callbacks are checked later on the main looper; if the group has ended or been
        // destroyed by then, the check does nothing.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIsLoading) {
                    if (!mFollowPriority) {
                        // 不遵循优先级，只要有渠道缓存了素材就回调广告组状态
                        checkFirstLoader(false);
                    } else {
                        // 遵循优先级，按优先级回调广告组状态
                        checkHighPriorityLoader();
                    }
                }
            }
        });
    }

    // 记录第一个有缓存的渠道信息
    private void recordFirstLoader(MaterialLoader loader, int index) {
        if (!mFirstMaterialLoaded) { // 如果还没有记录过第一个有缓存的渠道
            mFirstMaterialLoaded = true; // 修改标识 = true
            // 记录第一个不为0的广告素材加载渠道下标
            mFirstMaterialLoaderIndex = index;
            // 记录第一个不为0的广告素材加载渠道 ID
            mFirstMaterialLoaderId = loader.getLoaderId();
            // MediationGroup 会回调 MediationSource 的同名方法，并且携带当前 MediationGroup
            onGroupFirstLoaded();
        }
    }

    // 记录可用的素材加载渠道信息
    private void recordFinalLoader(MaterialLoader loader, int index) {
        // 记录可用的素材加载渠道标识
        mFinalMaterialLoaderId = loader.getLoaderId();
        // 记录可用的素材加载渠道下标
        mFinalMaterialLoaderIndex = index;
    }

    /**
     * Scans the whole queue without regard to order. The first cached loader is recorded as first,
     * once per group, and the last cached one as final. Any cache finishes the group; with none,
     * it fails only when no loader is still loading and otherwise keeps waiting. [A with 1 cached,
     * B loading, C with 2 cached] finishes with 3 and final index 2.
     */
    private void checkFirstLoader(boolean interrupted) {
        // mMaterialLoaderQueue 当前广告组的所有的 素材加载渠道
        // 标识渠道的广告素材是否为加载中
        boolean isLoading = false;
        // 表示当前广告组的 广告素材加载渠道中的广告素材总计数量
        int totalCount = 0;
        // 获得当前广告组的  素材加载渠道数量
        int count = mMaterialLoaderQueue.size();
        for (int i = 0; i < count; i++) { // 遍历 素材加载渠道
            // 获得下标所对的 加载渠道
            MaterialLoader loader = mMaterialLoaderQueue.get(i);
            if (loader.getMaterialCount() > 0) { // 如果渠道内已加载的广告素材数量 > 0
                // 记录第一个不为0的素材加载渠道
                recordFirstLoader(loader, i);
                // 记录可用的素材加载渠道
                recordFinalLoader(loader, i);
                // 广告素材加载渠道内的广告素材数量，累加至 totalCount
                totalCount += loader.getMaterialCount(); // 累加广告素材数量
            } else if (loader.isLoading()) { // 如果 素材加载渠道正在加载
                // 记录当前广告组的 广告素材加载渠道中是否有 正在加载的
                isLoading = true;
            }
        }
        if (totalCount > 0) { // 如果当前广告组内的 所有素材加载渠道的广告素材总计数量 > 0
            if (sDebugMode) MediationLog.i(mSourceInfo, totalCount + " ads filled and cached");
            // 调用的广告组加载结束方法：广告组内的广告素材加载渠道成功获取到广告素材
            onGroupFinished(interrupted);
        } else if (!isLoading) { // 如果当前广告组内的所有素材加载渠道的广告素材总计数量为 0，同时 广告素材加载渠道没有处于获取广告素材中
            // 广告组加载失败
            onGroupFailed(interrupted);
        }
    }

    // 按广告组内的广告素材加载渠道的顺序获取广告素材
    private void checkHighPriorityLoader() {
        // 标识 广告组内的素材加载渠道是否在获取素材中
        boolean isLoading = false;
        // 标识 广告组内的广告素材加载渠道是否能够满足广告组的广告素材总量要求
        int totalCount = 0;
        // 当前广告组中 广告素材加载渠道数量
        int count = mMaterialLoaderQueue.size();
        // 用于遍历素材加载渠道的下标
        int index;
        // 用于存放广告素材加载渠道
        MaterialLoader loader;
        // Walks in priority order and stops at the first loader still loading, even one that
        // already has cache, or once the cached total reaches mMaterialCount; empty idle loaders
        // are passed over.
        for (index = 0; index < count; index++) { // 遍历所有素材加载渠道
            // 获取下标所对应的素材加载渠道
            loader = mMaterialLoaderQueue.get(index);
            if (loader.isLoading()) { // 如果该素材加载渠道正在获取广告素材
                isLoading = true; // 则赋值 为 正在获取广告素材 = true
                break;// 提前结束循环，不进行后继的判断
            } else if (loader.getMaterialCount() <= 0) { // 如果该素材加载渠道内没有素材
                continue;// 提前结束当前循环，判断下一个素材加载渠道
            }
            recordFirstLoader(loader, index);
            recordFinalLoader(loader, index);
            totalCount += loader.getMaterialCount(); // 累加广告组内所有素材加载渠道的广告数量
            if (totalCount >= mMaterialCount) { // 如果累计的广告素材已满足广告组需求
                break; // 提前结束循环，不进行剩余素材加载渠道的判断
            }
        }
        // Goes on from where the walk stopped, so cache in lower loaders still sets the
        // first-loaded record even while the group waits on a higher loader.
        for (; index < count; index++) { // 遍历剩余素材加载渠道
            loader = mMaterialLoaderQueue.get(index); // 获取下标所对应的素材加载渠道
            if (loader.getMaterialCount() > 0) { // 如果该素材加载渠道内的素材量 > 0
                recordFirstLoader(loader, index);
            }
        }
        // A decision is made only when the walk met no loading loader. With mMaterialCount 1, [A
        // empty and idle, B with 1 cached, C loading] finishes, because the walk stops at B before
        // reaching C; with mMaterialCount 3, [A with 2 cached, B loading, C with 5 cached] keeps
        // waiting.
        if (!isLoading) { // 如果当前不是正在获取广告素材阶段
            if (totalCount > 0) { // 如果广告组中加载成功的广告数量 > 0
                if (sDebugMode) MediationLog.i(mSourceInfo, totalCount + " ads filled and cached");
                // 调用的广告组加载结束方法：广告组内的广告素材加载渠道成功获取到广告素材
                onGroupFinished(false);
            } else {
                // 广告组加载失败
                onGroupFailed(false);
            }
        }
    }

    // 销毁广告加载器中资源
    public void destroy() {
        // Detaching the listeners stops further status checks from loaders, and clearing
        // mIsLoading turns checks already posted into no-ops.
        for (MaterialLoader loader : mMaterialLoaderQueue) {
            loader.setMaterialLoadingListener(null);
        }
        mHandler.removeCallbacks(mTimeOutRunnable);
        mIsLoading = false;
    }

    /**
     * Target count used only by the priority walk; fetchMaterials uses its own argument instead.
     */
    private int mMaterialCount;
    /**
     * Group timeout in seconds.
     */
    private int mTimeOut;

    private String getDataKey() {
        return mSourceInfo.mediationSpace + "_" + mSource.mConfigId;
    }

    int loaderCount() {
        return mMaterialLoaderQueue.size();
    }
}
