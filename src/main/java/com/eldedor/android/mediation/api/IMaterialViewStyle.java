package com.eldedor.android.mediation.api;

/** The colours a MaterialView paints with. */
public interface IMaterialViewStyle {
    /**
     * Colours as Android ARGB ints.
     */
    int getBackgroundColor();

    int getTitleColor();

    int getDescriptionColor();

    int getCTAColor();
}
