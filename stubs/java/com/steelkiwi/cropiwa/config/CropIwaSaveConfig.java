package com.steelkiwi.cropiwa.config;

/*
 * Stand-in for CropIwa's CropIwaSaveConfig (com.steelkiwi.cropiwa), which no registry serves.
 * Written from CropPictureActivity, the only caller: where the cropped JPEG is written and its size
 * in pixels.
 */

import android.net.Uri;

public class CropIwaSaveConfig {

    private final Uri dstUri;
    private final int width;
    private final int height;

    private CropIwaSaveConfig(Uri dstUri, int width, int height) {
        this.dstUri = dstUri;
        this.width = width;
        this.height = height;
    }

    public Uri getDstUri() {
        return dstUri;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static class Builder {

        private final Uri dstUri;
        private int width;
        private int height;

        public Builder(Uri dstUri) {
            this.dstUri = dstUri;
        }

        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public CropIwaSaveConfig build() {
            return new CropIwaSaveConfig(dstUri, width, height);
        }
    }
}
