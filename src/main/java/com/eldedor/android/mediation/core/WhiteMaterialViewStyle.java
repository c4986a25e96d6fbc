/*
 * Fixed colours for MaterialView, its default style, given as ARGB ints.
 */
package com.eldedor.android.mediation.core;

import com.eldedor.android.mediation.api.IMaterialViewStyle;

/** White background, dark text, a blue CTA. */
public class WhiteMaterialViewStyle implements IMaterialViewStyle {
    @Override
    public int getBackgroundColor() {
        // The leading 0xFF alpha byte makes each colour here fully opaque.
        return 0xFFFFFFFF;
    }

    @Override
    public int getTitleColor() {
        return 0xFF212121;
    }

    @Override
    public int getDescriptionColor() {
        return 0xFF616161;
    }

    @Override
    public int getCTAColor() {
        return 0xFF1E88E5;
    }
}
