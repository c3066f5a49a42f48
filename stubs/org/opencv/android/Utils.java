/*
 * Stand-in for OpenCV's Android helpers (org.opencv.android), which org.openpnp:opencv leaves
 * out: copies between an Android Bitmap and an OpenCV Mat, as RGBA bytes (8UC4) one way and from
 * 8UC4, 8UC3 (RGB) or 8UC1 (gray) the other.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** The bitmap's pixels into mat, which becomes height×width CV_8UC4 (R, G, B, A). */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        OpenCVLoader.initDebug();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bytes = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            bytes[i * 4] = (byte) (p >> 16);
            bytes[i * 4 + 1] = (byte) (p >> 8);
            bytes[i * 4 + 2] = (byte) p;
            bytes[i * 4 + 3] = (byte) (p >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, bytes);
    }

    /** mat's pixels into the bitmap, which must have mat's size. */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = mat.cols();
        int height = mat.rows();
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            throw new IllegalArgumentException("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight()
                    + " does not match mat " + width + "x" + height);
        }
        int channels = mat.channels();
        if (mat.depth() != CvType.CV_8U || (channels != 1 && channels != 3 && channels != 4)) {
            throw new IllegalArgumentException("mat type " + CvType.typeToString(mat.type()) + " is not 8UC1, 8UC3 or 8UC4");
        }
        byte[] bytes = new byte[width * height * channels];
        mat.get(0, 0, bytes);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int o = i * channels;
            int r = bytes[o] & 0xff;
            int g = channels == 1 ? r : bytes[o + 1] & 0xff;
            int b = channels == 1 ? r : bytes[o + 2] & 0xff;
            int a = channels == 4 ? bytes[o + 3] & 0xff : 0xff;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
