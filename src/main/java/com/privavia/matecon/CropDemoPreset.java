/*
 * Names the crop shape passed to the crop fragments' newInstance.
 */
package com.privavia.matecon;

/**
 * The crop presets the crop screens can start with; only the rectangle one is used.
 */
public enum CropDemoPreset {
    RECT
}
