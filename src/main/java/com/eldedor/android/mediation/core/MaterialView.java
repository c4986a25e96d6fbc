/*
 * Builds the plug-in's own layout for one embedded material and hands its parts to the mediation
 * SDK to be filled and shown. The style set on the view is read only while setEmbeddedMaterial
 * builds the layout, so it colours the background, title, description and CTA of the next material
 * set. The icon, text views, media view and button are created empty here; they go to
 * Mediation.registerCustomMaterialView through an ICustomMaterialView, and only the view that call
 * returns is added to this frame.
 */
package com.eldedor.android.mediation.core;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldedor.android.mediation.R;
import com.eldedor.android.mediation.api.ICustomMaterialView;
import com.eldedor.android.mediation.api.IEmbeddedMaterial;
import com.eldedor.android.mediation.api.IMaterialView;
import com.eldedor.android.mediation.api.IMaterialViewStyle;
import com.eldedor.android.mediation.sdk.Mediation;

/**
 * The plug-in's own layout for an embedded material: icon, title and description in a row, the
 * media below them and a CTA button at the bottom, coloured by its style.
 */
public class MaterialView extends FrameLayout implements IMaterialView {
    /**
     * The white style is the default, so a view whose style is never set still gets colours.
     */
    private IMaterialViewStyle mStyle = new WhiteMaterialViewStyle();

    public MaterialView(Context context) {
        super(context);
    }

    /**
     * Takes effect on the next setEmbeddedMaterial call, since colours are applied only while the
     * layout is built.
     */
    public void setMaterialViewStyle(IMaterialViewStyle style) {
        mStyle = style;
    }

    @Override
    public void setEmbeddedMaterial(IEmbeddedMaterial material) {
        // Clearing first makes a second call replace the previous material's layout instead of
        // stacking a new one under it.
        removeAllViews();
        Context context = getContext();
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(mStyle.getBackgroundColor());

        LinearLayout header = new LinearLayout(context);
        final ImageView icon = new ImageView(context);
        // The icon is square, both sides taken from the icon_size dimension resource in pixels.
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.icon_size);
        header.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        final TextView title = new TextView(context);
        title.setTextColor(mStyle.getTitleColor());
        title.setTextSize(16);
        final TextView description = new TextView(context);
        description.setTextColor(mStyle.getDescriptionColor());
        texts.addView(title);
        texts.addView(description);
        header.addView(texts);
        root.addView(header);

        final MaterialMediaView media = new MaterialMediaView(context);
        // The media spans the full width and takes its own height.
        root.addView(media, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final Button cta = new Button(context);
        cta.setBackgroundColor(mStyle.getCTAColor());
        cta.setTextColor(Color.WHITE);
        root.addView(cta);

        // The anonymous ICustomMaterialView only returns the views built above, mapping the media
        // view to the banner role, so the SDK call can find each part of this layout.
        View shown = new Mediation().registerCustomMaterialView(new ICustomMaterialView() {
            @Override
            public View getRootView() {
                return root;
            }

            @Override
            public View getBannerView() {
                return media;
            }

            @Override
            public View getIconView() {
                return icon;
            }

            @Override
            public View getTitleView() {
                return title;
            }

            @Override
            public View getDescriptionView() {
                return description;
            }

            @Override
            public View getCTAView() {
                return cta;
            }
        }, material);
        // When the SDK returns null, nothing is added and the frame stays empty, since its old
        // children were already removed.
        if (shown != null) {
            addView(shown);
        }
    }

    /**
     * The frame itself is the view to place, because the registered layout was added into it.
     */
    @Override
    public View getView() {
        return this;
    }
}
