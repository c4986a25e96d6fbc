package com.eldedor.android.mediation.core;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/** Blurs a bitmap off the main thread and hands the result to its BlurMaterialImage. */
public class BlurImageTask extends AsyncTask<Bitmap, Void, Bitmap> {
    private final BlurMaterialImage mImage;

    public BlurImageTask(BlurMaterialImage image) {
        mImage = image;
    }

    /**
     * Uses only the first bitmap. The radius is read from the image when the task runs.
     */
    @Override
    protected Bitmap doInBackground(Bitmap... bitmaps) {
        return fastBlur(bitmaps[0], mImage.getBlurRadius());
    }

    /**
     * AsyncTask delivers this on the main thread.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        mImage.setBlurImage(bitmap);
    }

    /** A box blur of the given radius, run across the rows and then down the columns. */
    public static Bitmap fastBlur(Bitmap source, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        // One int per pixel. E.g. 1200x628 needs 753,600 ints, about 3 MB, and a blur needs two
        // such arrays.
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // A radius of zero or below returns an unblurred ARGB_8888 copy.
        if (radius > 0) {
            int[] temp = new int[w * h];
            boxBlur(pixels, temp, w, h, 1, w, radius);
            // Swapping length with lines and step with lineStep turns the horizontal pass into a
            // vertical one.
            boxBlur(temp, pixels, h, w, w, 1, radius);
        }
        Bitmap ret = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        ret.setPixels(pixels, 0, w, 0, 0, w, h);
        return ret;
    }

    /** Averages each pixel with its neighbours along one direction (step), for each line. */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the edges, so edge pixels average fewer values. E.g.
                // with radius 2, i = 0 averages 3 pixels, and count is the divisor.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int c = in[base + k * step];
                    // The unsigned shift keeps alpha in 0..255 instead of sign-extending it.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    count++;
                }
                // Integer division truncates each channel's average.
                out[base + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
