/*
 * Parts of a material view that can act as click regions.
 */
package com.eldedor.android.mediation.api;

public enum MaterialViewElement {
    CTA, MEDIA_VIEW, TITLE, DESCRIPTION, ICON
}
