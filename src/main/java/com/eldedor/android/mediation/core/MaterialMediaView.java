/*
 * Hosts an ad's media view inside a view group that sizes, fits and centers it, with a blurred
 * copy of the ad image behind it and a tag view on top. setNativeAd builds the children. onMeasure
 * derives a missing side from the layout ratio and fits the media to its own height-to-width
 * ratio, and onLayout repeats that fit and centers the media. When the media supports cutting and
 * a corner radius is set, draw renders everything offscreen and masks it to rounded corners.
 * recycle releases the media, the bitmaps and the blur image.
 */
package com.eldedor.android.mediation.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.eldedor.android.mediation.R;
import com.eldedor.android.mediation.api.IEmbeddedMaterial;
import com.eldedor.android.mediation.api.IMaterialMediaView;
import com.eldedor.android.mediation.impl.ISSPMedia;

public class MaterialMediaView extends ViewGroup implements IMaterialMediaView{
    private View mMediaView;
    private View mAdTagView;
    private ISSPMedia mSSPMedia;
    private Bitmap mViewBitmap;
    private Bitmap mRoundRectBitmap;
    /**
     * Corner radius in pixels; 0 or less turns off the rounded drawing path.
     */
    private float mRadius = 0;
    /**
     * A false corner flag keeps that corner square even when mRadius is positive.
     */
    private boolean mLeftTop = false;
    private boolean mRightTop = false;
    private boolean mLeftBottom = false;
    private boolean mRightBottom = false;

    /**
     * Width divided by height of the whole view, used when only one side is measured exactly.
     */
    private float mLayoutRatio = 1.9f;
    /**
     * Height divided by width of the media, taken from the material.
     */
    private float mMediaRatio = 0.5f;
    private int mFitType = 1; // 0 - centerInside, 1 - centerCrop,
    /**
     * Passed to the material's getMedia; the XML value 1 also forces centerInside fitting.
     */
    private int mMediaStyle = 0;

    private BlurMaterialImage mBlurImage;
    private AdLoadingView mBlurImageView;

    /**
     * Unlike the XML constructors, this one skips init, so corners are off and the field defaults
     * apply.
     */
    public MaterialMediaView(Context context) {
        super(context);
        // Without this, a ViewGroup can skip draw and go straight to drawing its children,
        // bypassing the corner path.
        this.setWillNotDraw(false);
        // Clips children to this view's bounds, which hides the overhang of a centerCrop media
        // view.
        this.setClipChildren(true);
    }

    public MaterialMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setWillNotDraw(false);
        init(context, attrs);
        this.setClipChildren(true);
    }

    public MaterialMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setWillNotDraw(false);
        this.setClipChildren(true);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MaterialMediaView);
        mRadius = a.getDimension(R.styleable.MaterialMediaView_cornerRadius, 0);
        mLeftTop = a.getBoolean(R.styleable.MaterialMediaView_cornerOnLeftTop, false);
        mRightTop = a.getBoolean(R.styleable.MaterialMediaView_cornerOnRightTop, false);
        mLeftBottom = a.getBoolean(R.styleable.MaterialMediaView_cornerOnLeftBottom, false);
        mRightBottom = a.getBoolean(R.styleable.MaterialMediaView_cornerOnRightBottom, false);
        mFitType = a.getInt(R.styleable.MaterialMediaView_fitType, 1);
        mMediaStyle = a.getInt(R.styleable.MaterialMediaView_mediaStyle, 0);
        if (mMediaStyle == 1) {
            mFitType = 0;
        }
        a.recycle();
    }

    /**
     * Takes effect on the next draw; nothing here invalidates the view.
     */
    public void setCorners(float cornerRadius, boolean leftTop, boolean rightTop, boolean leftBottom, boolean rightBottom) {
        mRadius = cornerRadius;
        mLeftTop = leftTop;
        mRightTop = rightTop;
        mLeftBottom = leftBottom;
        mRightBottom = rightBottom;
    }

    /**
     * Falls back to normal drawing unless there is a media view whose SSP media supports cutting
     * and the radius is positive. Any exception while drawing is printed and swallowed.
     */
    @Override
    public void draw(Canvas canvas) {
        try {
            if (mMediaView == null || mSSPMedia == null || !mSSPMedia.supportCut() || mRadius <= 0) {
                super.draw(canvas);
            } else {
                drawWithCorners(canvas);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Draws this view and its children into mViewBitmap, paints an opaque mask into
     * mRoundRectBitmap, then composites the content into the mask. Both bitmaps are reused across
     * frames and cleared on each one.
     */
    private void drawWithCorners(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // A view that has not been laid out draws nothing.
        if (width <= 0 || height <= 0) {
            return;
        }

        // Bitmaps are created at the first size seen and again whenever the view's size changes.
        if(mViewBitmap == null || mViewBitmap.getWidth() != width || mViewBitmap.getHeight() != height) {
            mViewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        if(mRoundRectBitmap == null || mRoundRectBitmap.getWidth() != width || mRoundRectBitmap.getHeight() != height) {
            mRoundRectBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        if(mViewBitmap == null || mRoundRectBitmap==null){
            return;
        }

        mViewBitmap.eraseColor(Color.TRANSPARENT);
        mRoundRectBitmap.eraseColor(Color.TRANSPARENT);
        Canvas rectCanvas = new Canvas(mRoundRectBitmap);
        Canvas roundCanvas = new Canvas(mViewBitmap);

        super.draw(roundCanvas);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        RectF rect = new RectF(0, 0, width, height);
        rectCanvas.drawRoundRect(rect, mRadius, mRadius, paint);

        // Filling the corner square over the arc makes the mask opaque there, so that corner is
        // drawn square. Example: radius 20 with mLeftTop false fills 0..20 by 0..20.
        if (!mLeftTop) {
            Rect arcRect = new Rect(0, 0, (int)(mRadius), (int)(mRadius));
            rectCanvas.drawRect(arcRect, paint);
        }
        if (!mRightTop) {
            Rect arcRect = new Rect((int)(width - mRadius), 0, width, (int)(mRadius));
            rectCanvas.drawRect(arcRect, paint);
        }
        if (!mLeftBottom) {
            Rect arcRect = new Rect(0, (int)(height - mRadius), (int)(mRadius), height);
            rectCanvas.drawRect(arcRect, paint);
        }
        if (!mRightBottom) {
            Rect arcRect = new Rect((int)(width - mRadius), (int)(height - mRadius), width, height);
            rectCanvas.drawRect(arcRect, paint);
        }

        // SRC_IN keeps mViewBitmap pixels only where the mask is already opaque, dropping content
        // outside the rounded corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        rectCanvas.drawBitmap(mViewBitmap, 0, 0, paint);

        canvas.drawBitmap(mRoundRectBitmap, 0, 0, null);

        // 定时重画
        postInvalidateDelayed(100);
    }

    /**
     * StripEmbeddedMaterial is tested first and ignored. For any other EmbeddedMaterial the layout
     * ratio is the inverse of its height-to-width ratio, so 0.5 gives a view twice as wide as it
     * is tall.
     */
    @Override
    public void setEmbeddedMaterial(IEmbeddedMaterial nativeAds) {
        if(nativeAds instanceof StripEmbeddedMaterial){
            // ignore
        }else if(nativeAds instanceof EmbeddedMaterial){
            EmbeddedMaterial ads = (EmbeddedMaterial)nativeAds;
            setNativeAd(ads, 1/ads.getHeightWidthRatio());
        }
    }

    /**
     * Replaces all children, and the addView order sets drawing order: the blurred background
     * first, then the media, then the tag on top. getMedia must not return null here. Media
     * loading starts only when the media provides a view.
     */
    public void setNativeAd(EmbeddedMaterial material, float layoutWidthHeightRatio) {
        removeAllViews();
        mLayoutRatio = layoutWidthHeightRatio;
        mMediaRatio = material.getHeightWidthRatio();
        mSSPMedia = material.getMedia(getContext(), mMediaStyle);
        mMediaView = mSSPMedia.getMediaView();
        if(mMediaView != null){
            mSSPMedia.loadMedia();
        }

        mBlurImageView = new AdLoadingView(getContext());
        mBlurImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mBlurImageView);
        mAdTagView = material.getTagView();
        if (mMediaView != null) {
            addView(mMediaView);
        }
        if (mAdTagView != null) {
            addView(mAdTagView);
        }
        if (mBlurImage != null) {
            mBlurImage.recycle();
        }
        // The blur arrives through a callback; each new image recycles the one it replaces before
        // it is shown in the background view.
        material.loadBlurredImage(25, new IBlurMaterialImageListener() {
            @Override
            public void onBlurImageReady(BlurMaterialImage blurMaterialImage) {
                if (mBlurImage != null) {
                    mBlurImage.recycle();
                }
                mBlurImage = blurMaterialImage;
                mBlurImageView.setImageBitmap(mBlurImage.getBlurImage());
            }
        });
        // Remeasures so the new ratios and children take effect.
        requestLayout();
    }

    public void hideTagView(){
        if(mAdTagView != null ){
            mAdTagView.setVisibility(GONE);
        }
    }


    /**
     * A side that is not EXACTLY is treated as unknown (0) and derived from the other through
     * mLayoutRatio; if both are unknown, everything measures 0. Example: exact width 380 with the
     * default ratio 1.9 gives height 200.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        if (heightMode != MeasureSpec.EXACTLY) {
            parentHeight = 0;
        }

        if (widthMode != MeasureSpec.EXACTLY) {
            parentWidth = 0;
        }

        if (parentWidth > 0 && parentHeight == 0) {
            parentHeight = (int)(parentWidth / mLayoutRatio);
        } else if (parentHeight > 0 && parentWidth == 0) {
            parentWidth = (int)(parentHeight * mLayoutRatio);
        }

        updateLayoutParams(mBlurImageView, parentWidth, parentHeight);
        updateLayoutParams(mAdTagView, parentWidth, parentHeight);

        int mediaWidth = parentWidth;
        int mediaHeight = parentHeight;

        // Fits the media to mMediaRatio. Example with a 380x200 view and ratio 0.5: 200/380 is
        // about 0.526, above 0.5, so centerInside gives 380x190 and centerCrop gives 400x200,
        // which is wider than the view.
        if (mediaWidth > 0 && mediaHeight > 0) {
            float whRatio = mediaHeight / (float)mediaWidth;
            if(whRatio > mMediaRatio) {
                if (mFitType == 0) {
                    mediaHeight = (int) (mediaWidth * mMediaRatio);
                } else {
                    mediaWidth = (int)(mediaHeight / mMediaRatio);
                }
            } else {
                if (mFitType == 0) {
                    mediaWidth = (int)(mediaHeight / mMediaRatio);
                } else {
                    mediaHeight = (int) (mediaWidth * mMediaRatio);
                }
            }
        }

        // Layout params are set before measureChildren so each child is measured at the size fixed
        // here.
        updateLayoutParams(mMediaView, mediaWidth, mediaHeight);

        // Replaces whatever size super.onMeasure set.
        this.setMeasuredDimension(parentWidth, parentHeight);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The background and tag fill the whole view. The media is fitted again from the actual bounds
     * with the same rules as onMeasure, then centered.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = 0;
        int paddingTop = 0;
        int paddingRight = r - l;
        int paddingBottom = b - t;
        if(mBlurImageView != null) {
            mBlurImageView.layout(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        if (mAdTagView != null) {
            mAdTagView.layout(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }

        int mediaWidth = paddingRight - paddingLeft;
        int mediaHeight = paddingBottom - paddingTop;
        // Reached only when one side of the bounds is empty; the missing side then comes from the
        // media ratio.
        if (mediaWidth > 0 && mediaHeight <= 0) {
            mediaHeight = (int)(mediaWidth * mMediaRatio);
        } else if (mediaHeight > 0 && mediaWidth <= 0) {
            mediaWidth = (int) (mediaHeight / mMediaRatio);
        }

        if (mediaWidth > 0 && mediaHeight > 0) {
            float whRatio = mediaHeight / (float)mediaWidth;
            if(whRatio > mMediaRatio) {
                if (mFitType == 0) {
                    mediaHeight = (int) (mediaWidth * mMediaRatio);
                } else {
                    mediaWidth = (int) (mediaHeight / mMediaRatio);
                }
            } else {
                if (mFitType == 0) {
                    mediaWidth = (int) (mediaHeight / mMediaRatio);
                } else {
                    mediaHeight = (int) (mediaWidth * mMediaRatio);
                }
            }
        }

        if (mMediaView != null) {
            // center the media view inside this view
            int left = paddingLeft + (paddingRight - paddingLeft - mediaWidth) / 2;
            // For centerCrop the offset goes negative: a 380-wide view with 400-wide media gives
            // left -10 and right 390, and clipping hides the overhang.
            int right = left + mediaWidth;
            int top = paddingTop + (paddingBottom - paddingTop - mediaHeight) / 2;
            int bottom = top + mediaHeight;
            mMediaView.layout(left, top, right, bottom);
        }
    }

    /**
     * Reuses the view's params when present and otherwise creates plain ViewGroup params; a null
     * view, such as a missing tag view, is skipped.
     */
    private void updateLayoutParams(View v, int width, int height) {
        if (v != null) {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            if (params != null) {
                params.width = width;
                params.height = height;
            }else{
                params = new ViewGroup.LayoutParams(width, height);
            }
            v.setLayoutParams(params);
        }
    }

    /**
     * Used from the next measure pass; nothing here requests one.
     */
    public void setFitType(int fitType) {
        mFitType = fitType;
    }

    /**
     * Read only when setNativeAd asks the material for media; unlike the XML attribute, it leaves
     * mFitType unchanged.
     */
    public void setMediaStyle(int mediaStyle) {
        mMediaStyle = mediaStyle;
    }

    /**
     * The bitmaps are nulled so drawWithCorners creates new ones if drawing resumes.
     */
    public void recycle(){
        if (mSSPMedia != null) {
            mSSPMedia.recycle();
        }
        if(mViewBitmap != null && !mViewBitmap.isRecycled()) {
            mViewBitmap.recycle();
            mViewBitmap = null;
        }
        if(mRoundRectBitmap != null && !mRoundRectBitmap.isRecycled()) {
            mRoundRectBitmap.recycle();
            mRoundRectBitmap = null;
        }
        if (mBlurImage != null) {
            mBlurImage.recycle();
        }
    }

    @Override
    public View getView() {
        return this;
    }
}
