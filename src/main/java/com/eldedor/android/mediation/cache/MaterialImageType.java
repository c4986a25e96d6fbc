/*
 * Describes the two kinds of ad image, giving the pixel bounds an image of each kind may be scaled
 * to and delivering the loaded bitmap to the matching EmbeddedMaterial callback. Delivery goes
 * through a Handler on the main looper, so loading can finish on any thread while the ad callback
 * runs on the UI thread, after onImageLoaded has returned.
 */
package com.eldedor.android.mediation.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.eldedor.android.mediation.R;
import com.eldedor.android.mediation.core.EmbeddedMaterial;

public enum MaterialImageType {
	
	icon {
		@Override
		int getMaxWidth(Context ctx) {
			// Icons are bounded by a square whose side is the icon_size dimension resource, in
			// pixels.
			return ctx.getResources().getDimensionPixelSize(R.dimen.icon_size);
		}
		
		@Override
		int getMaxHeight(Context ctx) {
			return ctx.getResources().getDimensionPixelSize(R.dimen.icon_size);
		}

		@Override
		void onImageLoaded(final EmbeddedMaterial ad, final Bitmap bitmap) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					ad.onIconLoaded(bitmap);
				}
			});
		}
	},
	
	banner {
		@Override
		int getMaxWidth(Context ctx) {
			// Banners are bounded by the full screen size in pixels for the current display
			// metrics.
			return ctx.getResources().getDisplayMetrics().widthPixels;

		}
		
		@Override
		int getMaxHeight(Context ctx) {
			return ctx.getResources().getDisplayMetrics().heightPixels;
		}

		@Override
		void onImageLoaded(final EmbeddedMaterial ad, final Bitmap bitmap) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					ad.onBannerLoaded(bitmap);
				}
			});

		}
		
	};
	
	abstract int getMaxWidth(Context ctx);
	abstract int getMaxHeight(Context ctx);
	abstract void onImageLoaded(EmbeddedMaterial ad, Bitmap bitmap);
}
