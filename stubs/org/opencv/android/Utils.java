/*
 * Stand-in for OpenCV's Android helpers (org.opencv.android.Utils, which the served OpenCV jar
 * org.openpnp:opencv lacks): copies between an android Bitmap and an org.opencv.core.Mat.
 *  - bitmapToMat: the Mat becomes CV_8UC4, RGBA, of the bitmap's size, with the colour
 *    premultiplied by alpha, as OpenCV's Android bitmapToMat gives by default.
 *  - matToBitmap: the Mat (CV_8UC1 grey, CV_8UC3 RGB or CV_8UC4 RGBA, premultiplied) must have the
 *    bitmap's size; the bitmap must be mutable (its config is up to the caller: setPixels).
 * Other Mat types or sizes throw CvException. OpenCV's native library must be loaded
 * (OpenCVLoader.initDebug), as for any Mat.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] data = new byte[w * h * 4];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int a = c >>> 24;
            data[i * 4] = (byte) (((c >> 16) & 0xff) * a / 255);
            data[i * 4 + 1] = (byte) (((c >> 8) & 0xff) * a / 255);
            data[i * 4 + 2] = (byte) ((c & 0xff) * a / 255);
            data[i * 4 + 3] = (byte) a;
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = mat.cols();
        int h = mat.rows();
        if (w != bmp.getWidth() || h != bmp.getHeight()) {
            throw new CvException("matToBitmap: Mat " + w + "x" + h + " and Bitmap "
                    + bmp.getWidth() + "x" + bmp.getHeight() + " differ in size");
        }
        int type = mat.type();
        int channels;
        if (type == CvType.CV_8UC1) {
            channels = 1;
        } else if (type == CvType.CV_8UC3) {
            channels = 3;
        } else if (type == CvType.CV_8UC4) {
            channels = 4;
        } else {
            throw new CvException("matToBitmap: Mat type " + CvType.typeToString(type) + " not supported");
        }
        byte[] data = new byte[w * h * channels];
        if (w * h > 0) {
            Mat src = mat.isContinuous() ? mat : mat.clone();
            src.get(0, 0, data);
        }
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            int r, g, b, a;
            if (channels == 1) {
                r = g = b = data[i] & 0xff;
                a = 255;
            } else {
                r = data[i * channels] & 0xff;
                g = data[i * channels + 1] & 0xff;
                b = data[i * channels + 2] & 0xff;
                a = channels == 4 ? data[i * channels + 3] & 0xff : 255;
                if (a > 0 && a < 255) {
                    r = Math.min(255, r * 255 / a);
                    g = Math.min(255, g * 255 / a);
                    b = Math.min(255, b * 255 / a);
                }
            }
            px[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }
}
