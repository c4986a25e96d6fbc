/*
 * Marks a material that can be shown inside a host layout.
 */
package com.eldedor.android.mediation.api;

public interface IEmbeddedMaterial extends IMaterial {
}
