/*
 * Holds app settings grouped into nested classes: photo and preview sizes, storage paths, quality
 * and request codes, EXIF orientation values, date patterns and sync states. Some members are
 * non-final statics, so other code can change them at run time; the storage paths are fixed once
 * when ENV_SETTINGS is first loaded.
 */
package com.garratec.cart.utils;

import android.os.Environment;

public class Const {

    public static final boolean DEBUG = true;
    public static final String ERROR_MSG = "Could not load data, check connection.";

    public static class PHOTO_QUALITY {
        /**
         * Not final, so these target sizes can be changed at run time and every reader sees the
         * change.
         */
        public static int WIDTH = 900;
        public static int HEIGHT = 1200;

        public static int REVIEW_IMAGE_WIDTH = 960;
        public static int REVIEW_IMAGE_HEIGHT = 1280;
    }

    public static class ENV_SETTINGS {
        /**
         * Built from the external storage root when the class initialises; the cache folder sits
         * inside the photo folder.
         */
        public static final String BERRY_CART_PHOTO_DIR = Environment.getExternalStorageDirectory()
                .toString() + "/BerryCartReceipts/";

        public static final String BERRY_CART_CACHE_DIR = Environment.getExternalStorageDirectory()
                .toString() + "/BerryCartReceipts/cache/";

    }

    public static class PHOTO_QUALITY_DESP {
        public static final String HIGH_QUALITY = "High Quality";
        public static final String LOW_QUALITY = "Low Quality";
    }

    public static class PHOTO_QUALITY_CODES {
        public static final int HIGH_QUALITY = 1;
        public static final int LOW_QUALITY = 0;
    }

    public static class PHOTO_GALLERY_QUALITY_CODES {
        public static final int BIG_QUALITY = 1;
        public static final int SMALL_QUALITY = 0;

        public static boolean CHECKPERMISSION = false;
    }

    public static class ACTIVITY_CODES {
        public static final int SELECT_PICTURE = 120;
        public static final int FinishActivity = 1;
        public static final int MY_START_EDIT_PROPERTY = 130;
        public static final int START_INSPECTION = 140;
    }

    public static class PREVIEW_DIMENSIONS {
        /**
         * Start at zero and are non-final, so they hold no size until something assigns them.
         */
        public static int WIDTH = 0;
        public static int HEIGHT = 0;
    }


    public static class GALLERY_PHOTO_SIZE {
        public static final int PHOTO_WIDTH = 320;
        public static final int PHOTO_HEIGHT = 480;
    }

    public static class EXIF_ORIENTATION_CODES {
        /**
         * These match the EXIF orientation tag values for rotations of 90, 180 and 270 degrees.
         */
        public static final int ORIENTATION_ROTATE_90 = 6;
        public static final int ORIENTATION_ROTATE_180 = 3;
        public static final int ORIENTATION_ROTATE_270 = 8;
    }

    public static class DATE_FORMATE {
        /**
         * Digits and the trailing space are literal text in this pattern, so formatted strings end
         * with .0000000 and a space.
         */
        public static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss.SSS.0000000 ";
        public static final String DATEFORMATREQUIREMENT = "MMM dd, yyyy ";
    }


    public static class IS_NEED_TO_SYNC {
        public static final int NO_NEED_TO_SYNC = 0;
        public static final int NEED_TO_SYNC = 1;
        public static final int PROGRESS_NEED_TO_SYNC = 2;
        public static final int COMPLETLY_NEED_TO_SYNC = 3;

    }

}
