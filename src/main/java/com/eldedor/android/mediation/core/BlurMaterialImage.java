/*
 * Holds a blur radius and runs a BlurImageTask over one bitmap on Utility.executorService_1,
 * storing the blurred result through setBlurImage and then notifying the listener. Set the
 * listener before the result arrives, since setBlurImage notifies only the listener present at
 * that moment.
 */
package com.eldedor.android.mediation.core;

import android.graphics.Bitmap;

import com.eldedor.android.mediation.utility.Utility;

public class BlurMaterialImage {

	private int mRadius;
	private Bitmap mBlurImage;
	private BlurImageTask mTask;
	private IBlurMaterialImageListener mListener;

	public BlurMaterialImage(int blurRadius) {
		this.mRadius = blurRadius;
	}

	protected void setBlurListener(IBlurMaterialImageListener listener) {
		mListener = listener;
	};

	protected void startBlur(Bitmap bitmap) {
		// Each call replaces mTask, so recycle cancels only the most recent task.
		mTask = new BlurImageTask(this);
		mTask.executeOnExecutor(Utility.executorService_1, new Bitmap[] { bitmap });
	}

	protected void setBlurImage(Bitmap blurImage) {
		mBlurImage = blurImage;
		if (mListener != null) {
			mListener.onBlurImageReady(this);
		}
	}

	protected int getBlurRadius() {
		return mRadius;
	}

	public Bitmap getBlurImage() {
		return mBlurImage;
	}

	public void recycle() {
		if (mTask != null) {
			// cancel(true) may interrupt a blur that is already running.
			mTask.cancel(true);
		}
		// mBlurImage is recycled but not cleared, so getBlurImage afterwards returns a recycled
		// bitmap.
		if (mBlurImage != null && !mBlurImage.isRecycled()) {
			mBlurImage.recycle();
		}
	}
}
