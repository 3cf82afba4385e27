package com.steelkiwi.cropiwa.config;

/*
 * Stand-in for CropIwa's InitialPosition (com.steelkiwi.cropiwa), which no registry serves.
 * Written from CropPictureActivity, the only caller: CENTER_CROP places a new image, centred, at
 * the smallest size that covers the crop square.
 */
public enum InitialPosition {
    CENTER_CROP
}
