/*
 * Downloads one image for a material on executor 3 and decodes it downsampled to the image type's
 * bounds. Images that decode to a bitmap are handed to the type's onImageLoaded; a failed response
 * or exception leaves the material without that image.
 */
package com.eldedor.android.mediation.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.eldedor.android.mediation.core.EmbeddedMaterial;
import com.eldedor.android.mediation.http.OkHttpProcessor;
import com.eldedor.android.mediation.utility.Utility;

import java.util.HashMap;

import okhttp3.Response;

/** Fetches a material's image off the main thread and decodes it within its type's bounds. */
public class MaterialImageLoader {

	public static void load(final Context context, final EmbeddedMaterial material, final MaterialImageType type, final String url) {
		// An empty or null URL starts nothing.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		Utility.executorService_3.execute(new Runnable() {
			@Override
			public void run() {
				// try-with-resources closes the response whichever way the block exits.
				try (Response response = OkHttpProcessor.getInstance().getSync(url, new HashMap<String, Object>())) {
					if (!response.isSuccessful() || response.body() == null) {
						return;
					}
					byte[] data = response.body().bytes();
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first decode reads only the dimensions, so the byte array is decoded
					// into a bitmap just once.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, options);
					int sampleSize = 1;
					// Doubles the sample size while both halved sides still reach the bounds. For
					// example, 1200x800 against 300x200 bounds goes 1, 2, 4 and stops, decoding
					// 300x200.
					while (options.outWidth / (sampleSize * 2) >= type.getMaxWidth(context)
							&& options.outHeight / (sampleSize * 2) >= type.getMaxHeight(context)) {
						sampleSize *= 2;
					}
					options.inJustDecodeBounds = false;
					options.inSampleSize = sampleSize;
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
					if (bitmap != null) {
						type.onImageLoaded(material, bitmap);
					}
				} catch (Exception e) {
					// Errors are only printed; nothing is reported to the material.
					e.printStackTrace();
				}
			}
		});
	}
}
