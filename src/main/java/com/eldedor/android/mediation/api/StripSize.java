package com.eldedor.android.mediation.api;

/** Banner sizes a strip source asks for, in dp. */
public enum StripSize {
    BANNER_320_50(320, 50),
    BANNER_320_100(320, 100),
    RECTANGLE_300_250(300, 250);

    /**
     * For example, BANNER_320_50 gives width 320 and height 50.
     */
    public final int width;
    public final int height;

    StripSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
