/*
 * Keeps a material's icon and banner bitmaps and feeds them to each ImageView and pending blur
 * registered before or after they load. wrapMaterialView fills a host template from materialImpl
 * and routes the icon and media views through showIcon and showBanner. It wraps the root with an
 * AD tag that calls onShown on attachment. Loading starts at most once through loadImages, and
 * results arrive via onIconLoaded and onBannerLoaded. setClickElements decides which views
 * registerClickView hands to materialImpl.
 */
package com.eldedor.android.mediation.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldedor.android.mediation.api.IEmbeddedMaterial;
import com.eldedor.android.mediation.api.IMaterialMediaView;
import com.eldedor.android.mediation.api.MaterialViewElement;
import com.eldedor.android.mediation.cache.MaterialImageLoader;
import com.eldedor.android.mediation.cache.MaterialImageType;
import com.eldedor.android.mediation.impl.ISSPMedia;
import com.eldedor.android.mediation.impl.MaterialImpl;
import com.eldedor.android.mediation.sdk.MaterialImageView;
import com.eldedor.android.mediation.sdk.MediationManager;
import com.eldedor.android.mediation.sdk.MediationSourceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A material shown in the host's own layout: title, description, CTA, icon and banner.
 */
public class EmbeddedMaterial extends Material implements IEmbeddedMaterial {
    /**
     * 1 / 1.91, about 0.5236, the height over width of a 1.91:1 banner.
     */
    private static final float DEFAULT_HEIGHT_WIDTH_RATIO = 1 / 1.91f;

    private Bitmap mIcon;
    private Bitmap mBanner;
    /**
     * Guards loadImages; it is never reset, so later calls start nothing.
     */
    private boolean mImagesRequested = false;
    /**
     * Views stay registered so a bitmap loaded later still reaches them; only a media's recycle
     * removes a banner view.
     */
    private final List<ImageView> mIconViews = new ArrayList<>();
    private final List<ImageView> mBannerViews = new ArrayList<>();
    /**
     * Blurs asked for before the banner arrived; they are started and cleared in onBannerLoaded.
     */
    private final List<BlurMaterialImage> mPendingBlurs = new ArrayList<>();
    /**
     * True until setClickElements runs, so by default the whole root is the click region.
     */
    private boolean mWholeViewClickable = true;
    private final List<MaterialViewElement> mClickElements = new ArrayList<>();

    public EmbeddedMaterial(MediationSourceInfo source, MaterialImpl materialImpl, long materialExpireTime, int configId) {
        super(source, materialImpl, materialExpireTime, configId);
    }

    /** Banner height over width once the banner is loaded, else that of a 1.91:1 banner. */
    public float getHeightWidthRatio() {
        // The width check avoids division by zero; a 1200x628 banner gives 628 / 1200, about
        // 0.523.
        if (mBanner != null && mBanner.getWidth() > 0) {
            return mBanner.getHeight() / (float) mBanner.getWidth();
        }
        return DEFAULT_HEIGHT_WIDTH_RATIO;
    }

    /** Starts loading the icon and the banner, once. */
    public void loadImages() {
        if (!mImagesRequested) {
            // Set before both loads start, so icon and banner are each requested once per
            // material.
            mImagesRequested = true;
            Context context = MediationManager.sPluginContext;
            MaterialImageLoader.load(context, this, MaterialImageType.icon, materialImpl.getIconUrl());
            MaterialImageLoader.load(context, this, MaterialImageType.banner, materialImpl.getBannerUrl());
        }
    }

    public void onIconLoaded(Bitmap bitmap) {
        mIcon = bitmap;
        // Views registered later get the stored bitmap in showIcon instead.
        for (ImageView view : mIconViews) {
            view.setImageBitmap(bitmap);
        }
    }

    public void onBannerLoaded(Bitmap bitmap) {
        mBanner = bitmap;
        for (ImageView view : mBannerViews) {
            view.setImageBitmap(bitmap);
        }
        // Each pending blur starts once with the new banner; clearing the list keeps a later
        // banner from starting them again.
        for (BlurMaterialImage image : mPendingBlurs) {
            image.startBlur(bitmap);
        }
        mPendingBlurs.clear();
    }

    private void showIcon(ImageView view) {
        // The view is registered before the bitmap check, so a load that finishes afterwards still
        // reaches it.
        mIconViews.add(view);
        if (mIcon != null) {
            view.setImageBitmap(mIcon);
        }
        loadImages();
    }

    private void showBanner(ImageView view) {
        mBannerViews.add(view);
        if (mBanner != null) {
            view.setImageBitmap(mBanner);
        }
        loadImages();
    }

    /** The banner as media: a MaterialImageView that shows it once it is loaded. */
    public ISSPMedia getMedia(Context context, int style) {
        // One view per media object; loadMedia registers it for the banner and recycle unregisters
        // it.
        final MaterialImageView view = new MaterialImageView(context);
        return new ISSPMedia() {
            @Override
            public View getMediaView() {
                return view;
            }

            @Override
            public void loadMedia() {
                showBanner(view);
            }

            @Override
            public boolean supportCut() {
                return true;
            }

            @Override
            public void recycle() {
                mBannerViews.remove(view);
            }
        };
    }

    /** A layer the size of the media with a small "AD" label in its corner. */
    public View getTagView() {
        Context context = MediationManager.sPluginContext;
        TextView label = new TextView(context);
        label.setText("AD");
        label.setTextSize(10);
        label.setTextColor(Color.WHITE);
        // Black at alpha 0x99, about 60 percent opaque, behind white 10sp text.
        label.setBackgroundColor(0x99000000);
        label.setPadding(6, 2, 6, 2);
        FrameLayout tag = new FrameLayout(context);
        // The label wraps its text and sits at the top end corner of a layer that the caller
        // sizes.
        tag.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return tag;
    }

    public void loadBlurredImage(int radius, IBlurMaterialImageListener listener) {
        BlurMaterialImage image = new BlurMaterialImage(radius);
        image.setBlurListener(listener);
        // With the banner present, blurring starts now; otherwise the image waits in mPendingBlurs
        // and loading is started.
        if (mBanner != null) {
            image.startBlur(mBanner);
        } else {
            mPendingBlurs.add(image);
            loadImages();
        }
    }

    @Override
    protected void setClickElements(List<MaterialViewElement> elements, boolean mediaAsMainView) {
        // mediaAsMainView becomes the whole-view flag, and the element list is replaced rather
        // than merged.
        mWholeViewClickable = mediaAsMainView;
        mClickElements.clear();
        mClickElements.addAll(elements);
    }

    /** The root when the whole view is clickable, else the template's views for the elements. */
    public void registerClickView(Context context, View root, IMaterialTemplateBase template) {
        List<View> clickViews = new ArrayList<>();
        // When the whole view is clickable, the element list is ignored and only root is
        // registered.
        if (mWholeViewClickable) {
            clickViews.add(root);
        } else {
            for (MaterialViewElement element : mClickElements) {
                View view = getElementView(element, root, template);
                // Null views are skipped, so elements the template lacks add no region.
                if (view != null) {
                    clickViews.add(view);
                }
            }
        }
        materialImpl.registerClickView(context, root, clickViews);
    }

    private static View getElementView(MaterialViewElement element, View root, IMaterialTemplateBase template) {
        switch (element) {
            case CTA:
                return template.getCTAView(root);
            case MEDIA_VIEW:
                return template.getMediaView(root);
            case TITLE:
                return template.getTitleView(root);
            case DESCRIPTION:
                return template.getDescriptionView(root);
            // ICON is the only constant left for the default branch.
            default:
                return template.getIconView(root);
        }
    }

    /**
     * Fills the template's views and returns root in a wrapper with the tag view; the material is
     * reported shown when the wrapper is attached to a window.
     */
    public View wrapMaterialView(View root, IMaterialTemplateBase template) {
        setText(template.getTitleView(root), materialImpl.getTitle());
        setText(template.getDescriptionView(root), materialImpl.getDescription());
        setText(template.getCTAView(root), materialImpl.getActionTitle());
        View icon = template.getIconView(root);
        // An icon view that is not an ImageView gets no bitmap.
        if (icon instanceof ImageView) {
            showIcon((ImageView) icon);
        }
        View media = template.getMediaView(root);
        // An IMaterialMediaView takes the whole material, while a plain ImageView gets the banner
        // bitmap; any other media view is left alone.
        if (media instanceof IMaterialMediaView) {
            ((IMaterialMediaView) media).setEmbeddedMaterial(this);
        } else if (media instanceof ImageView) {
            showBanner((ImageView) media);
        }
        // Runs even when the template has no icon or media view, so both images are fetched; after
        // the first call it does nothing.
        loadImages();

        // onShown runs on every attachment, so detaching and re-attaching the wrapper calls it
        // again.
        FrameLayout wrapper = new FrameLayout(root.getContext()) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                onShown();
            }
        };
        wrapper.addView(root);
        // Added after root, so the tag layer is drawn above the material.
        wrapper.addView(getTagView());
        return wrapper;
    }

    private static void setText(View view, String text) {
        // A null or non-TextView view is left unchanged.
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
