/*
 * An ImageView that shows a blurred copy of the bitmap it is given: setImageBitmap is routed to
 * setBlurImage, which blurs with radius 25 and center-crops the result. The view owns only the
 * blurred bitmap held in mBlurredBitmap and recycles it on replacement or in recycleBitmap; the
 * bitmap passed in is never recycled here.
 */
package com.eldedor.android.mediation.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.eldedor.android.mediation.api.IBlurImageView;
import com.eldedor.android.mediation.sdk.MediationManager;

public class BlurImageView extends ImageView implements IBlurImageView {

	private Bitmap mBlurredBitmap;

	public BlurImageView(Context context) {
		super(context);
	}

	public BlurImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BlurImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing errors, such as those from a bitmap recycled while still set, are swallowed and
		// reported under AD_IMAGE_RECYCLED instead of crashing the view.
		try {
			super.onDraw(canvas);
		} catch (Exception e) {
			MediationManager.sDataCollect.recordInternalData("AD_IMAGE_RECYCLED", true);
		}
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		setBlurImage(bm);
	}

	public void setBlurImage(Bitmap bitmap) {
		// The old blurred bitmap is recycled and detached from the view before a new one is made,
		// so the view does not draw it after it is recycled.
		if (mBlurredBitmap != null && !mBlurredBitmap.isRecycled()) {
			mBlurredBitmap.recycle();
			mBlurredBitmap = null;
			super.setImageBitmap(null);
		}

		// Null, zero-sized or recycled input leaves the view empty.
		if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0 || bitmap.isRecycled()) {
			super.setImageBitmap(null);
			return;
		}

		try {
			// If fastBlur throws, mBlurredBitmap is not replaced, and the view is then set to
			// whatever that field still holds.
			mBlurredBitmap = BlurImageTask.fastBlur(bitmap, 25);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setScaleType(ScaleType.CENTER_CROP);
		super.setImageBitmap(mBlurredBitmap);
	}

	public void recycleBitmap() {
		if (mBlurredBitmap != null && !mBlurredBitmap.isRecycled()) {
			mBlurredBitmap.recycle();
			mBlurredBitmap = null;
			super.setImageBitmap(null);
		}
	}

	@Override
	public View getView() {
		return this;
	}
}
