/*
 * Image view for ad material. It bakes rounded corners, chosen per corner, into any bitmap it is
 * given. Until an image is set or stopLoading is called, it draws an animated four-dot loading
 * indicator. It also fills in decode options that downsample an image to its size. setImageBitmap
 * builds the rounded copy, picks the scale type, recycles the previously held bitmap and notifies
 * the listener. Corner settings must be in place before setImageBitmap, because rounding is
 * applied to the bitmap itself rather than at draw time.
 */
package com.eldedor.android.mediation.sdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.eldedor.android.mediation.R;
import com.eldedor.android.mediation.api.IMaterialImageView;
import com.eldedor.android.mediation.api.ImageBitmapChangeListener;

public class MaterialImageView extends ImageView implements IMaterialImageView {
    /**
     * Corner radius in pixels. Zero turns off rounding and leaves the loading background
     * square-cornered.
     */
    private float mRadius;
    /**
     * A corner whose flag is false is drawn square even when the radius is positive.
     */
    private boolean mLeftTop = true;
    private boolean mRightTop = true;
    private boolean mLeftBottom = true;
    private boolean mRightBottom = true;
    /**
     * Applied on every setImageBitmap. Once a tall bitmap switches it to CENTER_INSIDE, it stays
     * that way for later bitmaps unless setFinalScaleType resets it.
     */
    private ScaleType mFinalScaleType = ScaleType.FIT_XY;
    /**
     * True until a bitmap is set or stopLoading is called; while true, onDraw paints the loading
     * animation.
     */
    private boolean mIsLoading = true;
    /**
     * Zero means the animation has not started; the first loading frame records the start time.
     */
    private long mAnimStartTime = 0;
    private Paint mPaint = new Paint();
    private RectF mRect = new RectF();

    /**
     * One sine cycle lasts 2000 ms. Because the radius takes the absolute value, each dot pulses
     * twice per cycle.
     */
    private static final long ANIM_PERIOD = 2000;
    private static final int[] PROGRESS_POINTS_COLORS = {Color.parseColor("#DC5D65"), Color.parseColor("#F07E64"), Color.parseColor("#F5B16F"), Color.parseColor("#ACBC84")};
    /**
     * The bitmap currently shown, which is either the caller's bitmap or the rounded copy. It is
     * recycled when replaced.
     */
    private Bitmap mBitmap;

    private ImageBitmapChangeListener mListener;

    /**
     * Without attributes, the defaults stay: radius 0 and all corner flags true.
     */
    public MaterialImageView(Context context) {
        super(context);
    }

    public MaterialImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public MaterialImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialImageView);

        mRadius = a.getDimension(R.styleable.MaterialImageView_cornerRadius, 0);
        mLeftTop = a.getBoolean(R.styleable.MaterialImageView_cornerOnLeftTop, true);
        mRightTop = a.getBoolean(R.styleable.MaterialImageView_cornerOnRightTop, true);
        mLeftBottom = a.getBoolean(R.styleable.MaterialImageView_cornerOnLeftBottom, true);
        mRightBottom = a.getBoolean(R.styleable.MaterialImageView_cornerOnRightBottom, true);

        a.recycle();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Loading ends even when the bitmap is rejected just below.
        mIsLoading = false;

        // A recycled bitmap is ignored entirely, so the previous image stays shown.
        if (bitmap != null && bitmap.isRecycled()) {
            return;
        }

        // Rounding happens only with a positive radius and non-empty bitmap; otherwise the bitmap
        // is used unchanged.
        if (null != bitmap && bitmap.getHeight() > 0 && bitmap.getWidth() > 0 && mRadius > 0) {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            try {
                // ARGB_4444 keeps an alpha channel, so pixels outside the mask end up transparent.
                // The mask is drawn first, then the image on top of it.
                Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
                if (output != null) {
                    Canvas canvas = new Canvas(output);
                    RectF rect = new RectF(0.0F, 0.0F, w, h);
                    canvas.drawRoundRect(rect, mRadius, mRadius, paint);
                    // Filling a square over a corner of the mask cancels that corner's rounding.
                    // Example: radius 20 on a 200x100 bitmap makes the bottom-right square
                    // (180,80)-(200,100).
                    if (!mLeftTop) {
                        Rect cornerRect = new Rect(0, 0, (int) mRadius, (int) mRadius);
                        canvas.drawRect(cornerRect, paint);
                    }
                    if (!mRightTop) {
                        Rect cornerRect = new Rect((int) (w - mRadius), 0, w, (int) mRadius);
                        canvas.drawRect(cornerRect, paint);
                    }
                    if (!mLeftBottom) {
                        Rect cornerRect = new Rect(0, (int) (h - mRadius), (int) mRadius, h);
                        canvas.drawRect(cornerRect, paint);
                    }
                    if (!mRightBottom) {
                        Rect cornerRect = new Rect((int) (w - mRadius), (int) (h - mRadius), w, h);
                        canvas.drawRect(cornerRect, paint);
                    }

                    // SRC_IN keeps image pixels only where the mask is opaque, which cuts away the
                    // rounded corners.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
                    // From here on the view holds the rounded copy; the caller's bitmap is not
                    // recycled by this method.
                    bitmap = output;
                }
            } catch (OutOfMemoryError e) {
                // 内存不足时直接放弃圆角效果
            }
        }

        // A portrait bitmap, for example 100x300, switches to CENTER_INSIDE so the whole image
        // fits in the view.
        if (bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0 && bitmap.getHeight() > bitmap.getWidth()) {
            mFinalScaleType = ScaleType.CENTER_INSIDE;
        }

        super.setScaleType(mFinalScaleType);
        super.setImageBitmap(bitmap);


        // The previous bitmap is recycled only if it differs from the new one and is not already
        // recycled. A bitmap handed in earlier must not be used elsewhere after it is replaced.
        if (null != mBitmap && bitmap != mBitmap && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = bitmap;

        if (null != mListener) {
            mListener.onImageBitmapSet();
        }
    }

    public void setImageBitmapChangeListener(ImageBitmapChangeListener l) {
        mListener = l;
    }

    public void stopLoading() {
        mIsLoading = false;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing a recycled bitmap can throw. The error is recorded and drawing continues, so the
        // loading overlay still appears.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            // Skip images recycled error
            MediationManager.sDataCollect.recordInternalData("AD_IMAGE_RECYCLED", true);
        }


        // The overlay is skipped while the view is hidden, which also stops the self-invalidation
        // below.
        if (mIsLoading && getVisibility() == VISIBLE) {
            float sw = getMeasuredWidth();
            float sh = getMeasuredHeight();

            // 白色背景
            mPaint.setColor(Color.WHITE);
            mRect.set(0, 0, sw, sh);

            canvas.drawRoundRect(mRect, mRadius, mRadius, mPaint);

            // Four colors give 15 slots. Example: width 300 gives space 20, dots at x = 60, 120,
            // 180 and 240, and radii up to 20.
            int spaceCount = PROGRESS_POINTS_COLORS.length * 3 + 3;
            float space = sw / spaceCount;
            if (mAnimStartTime == 0) {
                mAnimStartTime = System.currentTimeMillis();
            }
            float step = (System.currentTimeMillis() - mAnimStartTime) / (ANIM_PERIOD * 1f);

            for (int i = 0; i < PROGRESS_POINTS_COLORS.length; ++i) {
                mPaint.setColor(PROGRESS_POINTS_COLORS[i]);
                // 每个圆点左右拉开3个间距
                float cx = (i + 1) * 3 * space;
                float cy = sh / 2;
                // Each dot is offset by a quarter pi in phase, so the dots swell one after
                // another.
                float radius = (float) Math.abs(space * Math.sin(2 * step * Math.PI + i * (Math.PI / 4)));
                canvas.drawCircle(cx, cy, radius, mPaint);
            }

            // Requesting another frame keeps the animation running until mIsLoading becomes false.
            invalidate();
        }
    }

    public Bitmap getImageBitmap() {
        return mBitmap;
    }

    /**
     * Affects only later setImageBitmap calls and the loading background; the current bitmap is
     * not rounded again.
     */
    public void setCorners(float radius) {
        mRadius = radius;
    }

    public void setCorners(float radius, boolean leftTop, boolean rightTop, boolean leftBottom, boolean rightBottom) {
        mRadius = radius;
        mLeftTop = leftTop;
        mRightTop = rightTop;
        mLeftBottom = leftBottom;
        mRightBottom = rightBottom;
    }

    public ImageView getView() {
        return this;
    }

    /**
     * Expects options filled by a bounds-only decode, so outWidth and outHeight hold the raw image
     * size.
     */
    protected BitmapFactory.Options getBitmapOptions(BitmapFactory.Options options) {
        int bmpHeight = options.outHeight;
        int bmpWidth = options.outWidth;

        int maxWidth = this.getWidth();
        int maxHeight = this.getHeight();

        // 部分机型的大图特殊处理
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Images larger than 200 px on either side, on those brands at density 2.0 or above, are
        // always decoded at half size.
        if ((bmpHeight > 200 || bmpWidth > 200) &&
                (Build.BRAND.equalsIgnoreCase("samsung") || Build.BRAND.equalsIgnoreCase("zte")) &&
                metrics.density >= 2.0f) {
            //最多解出来Width / 2
            options.inSampleSize = 2;
        } else {
            float scale = getScale(maxWidth, maxHeight, bmpWidth, bmpHeight);
            // Example: a 100x100 view and a 400x300 image give a scale of 0.333 and an
            // inSampleSize of 3. A view that is not yet laid out reports 0 x 0, giving scale 1 and
            // a sample size of 1.
            options.inSampleSize = (int) (1 / scale);
        }
        options.inJustDecodeBounds = false; // this will cause the bitmap to be allocated

        // RGB_565 has no alpha and uses half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;

        return options;
    }

    /**
     * 计算在指定宽或者指定高的情况下图片需要放大或缩小的比例。<br/>
     * 最大宽和最大高如果设置其中一个即可，<br/>
     * 如果两个都设置，则在满足两个的条件下进行缩放,如果两个都没设置则，则缩放为1。<br/>
     */
    private float getScale(int maxWidth, int maxHeight, int rawWidth,
                           int rawHeight) {

        float scale = 1.0f;

        if (rawWidth <= 0 || rawHeight <= 0) {
            return scale;
        }

        if (maxWidth > 0 && maxHeight > 0) {
            float scaleX = (float) maxWidth / rawWidth;
            float scaleY = (float) maxHeight / rawHeight;

            // Choosing the larger ratio keeps the scaled image at least as large as both bounds.
            if (scaleX < 1.0f && scaleY < 1.0f) {
                //最大宽最大高都小于原始图的宽高才进行缩放，保证缩放后图片最大宽最大高能包含且等于最大宽最大高。
                scale = scaleX > scaleY ? scaleX : scaleY;
            }
        } else {
            // With a single bound the ratio may exceed 1; the clamp below limits it.
            if (maxWidth > 0) {
                scale = (float) maxWidth / rawWidth;
            } else if (maxHeight > 0) {
                scale = (float) maxHeight / rawHeight;
            }
        }

        if (scale > 1.0f) {
            //不放大图片
            scale = 1.0f;
        }

        return scale;
    }

    /**
     * Sets the type the next setImageBitmap applies, though a tall bitmap will still switch it to
     * CENTER_INSIDE.
     */
    public void setFinalScaleType(ScaleType type) {
        mFinalScaleType = type;
    }
}
