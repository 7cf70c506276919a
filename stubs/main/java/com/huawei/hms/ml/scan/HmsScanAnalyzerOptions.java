package com.huawei.hms.ml.scan;

/**
 * Stand-in for the scan kit's decoding options (the kit is not served by any registry): the code
 * types to look for, and whether the image is a still photo (decoded harder) rather than a frame.
 */
public class HmsScanAnalyzerOptions {
    public final int scanTypes;
    public final boolean photoMode;

    private HmsScanAnalyzerOptions(int scanTypes, boolean photoMode) {
        this.scanTypes = scanTypes;
        this.photoMode = photoMode;
    }

    public static class Creator {
        private int scanTypes = HmsScan.ALL_SCAN_TYPE;
        private boolean photoMode;

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            scanTypes = type;
            for (int moreType : moreTypes) {
                scanTypes |= moreType;
            }
            return this;
        }

        /** The kit's own screen style; the stand-in screen has one style only. */
        public Creator setViewType(int viewType) {
            return this;
        }

        public Creator setPhotoMode(boolean photoMode) {
            this.photoMode = photoMode;
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(scanTypes, photoMode);
        }
    }
}
