/*
 * Lists the crop presets that a caller can choose between.
 */
package com.cyvazo.capture.utils;

/**
 * Crop preset choices.
 */
public enum CropDemoPreset {
    RECT,
    CIRCULAR,
    CUSTOMIZED_OVERLAY,
    MIN_MAX_OVERRIDE,
    SCALE_CENTER_INSIDE,
    CUSTOM,
}
