package com.garratec.cart.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Bitmap helpers for photos taken with a camera app.
 */
public class ImageUtils {

    /**
     * Returns the bitmap turned clockwise by the given degrees (the same bitmap for 0).
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Degrees (0, 90, 180 or 270) that the EXIF orientation of the image file asks for.
     */
    public static int getExifRotateDegree(String filePath) {
        int orientation;
        try {
            orientation = new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }

        switch (orientation) {
            case Const.EXIF_ORIENTATION_CODES.ORIENTATION_ROTATE_90:
                return 90;
            case Const.EXIF_ORIENTATION_CODES.ORIENTATION_ROTATE_180:
                return 180;
            case Const.EXIF_ORIENTATION_CODES.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
