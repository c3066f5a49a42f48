/*
 * Takes a screen-capture permission result, mirrors the default display into an ImageReader
 * through a MediaProjection virtual display, then grabs one frame on a background thread, crops it
 * to a rectangle and hands the Bitmap to a listener. The intended order is construct, optionally
 * updateRect, then startScreenShot, which creates the virtual display before the frame grab is
 * scheduled. The crop rectangle is shared state: captureScreen clamps it in place, so later
 * captures reuse the clamped bounds. The virtual display is released after every attempt, whether
 * or not a frame arrived.
 */
package com.obtenor.draw.capture;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.nio.ByteBuffer;

public class Capturer {

    private Context context;
    private MediaProjection mediaProjection;
    private ImageReader imageReader;
    private VirtualDisplay mVirtualDisplay;
    private String path = "";
    private Rect rect = new Rect();
    private int screenWidth;
    private int screenHeight;
    private int captureType;

    public Capturer(Context context, int resultCode, Intent data, Rect rect, int captureType) {
        this(context, resultCode, data, rect, 0, 0, captureType);
    }

    /**
     * Both width and height must be positive to override the size; otherwise the real pixel size
     * of the default display is used. The rect is copied, so later changes to the caller's Rect
     * have no effect.
     */
    public Capturer(Context context, int resultCode, Intent data, Rect rect, int width, int height, int captureType) {
        this.context = context;
        if (width > 0 && height > 0) {
            screenWidth = width;
            screenHeight = height;
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            Rect rectF = new Rect();
            windowManager.getDefaultDisplay().getRectSize(rectF);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }
        mediaProjection = getMediaProjectionManager().getMediaProjection(resultCode, data);
        // A single-image RGBA_8888 reader, so acquireLatestImage sees at most one pending frame.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);
        this.captureType = captureType;
        this.rect.set(rect);
    }

    private OnShotListener mOnShotListener;

    public interface OnShotListener {
        void onStart();

        void onFinish(Bitmap bitmap);
    }

    private MediaProjectionManager getMediaProjectionManager() {
        return (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * Mirrors the display into the reader's surface at the system density; any exception is
     * swallowed, leaving mVirtualDisplay as it was.
     */
    private void virtualDisplay() {
        try {
            mVirtualDisplay = mediaProjection.createVirtualDisplay(
                    "screen-mirror", screenWidth, screenHeight,
                    Resources.getSystem().getDisplayMetrics().densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(),
                    null, null);
        } catch (Exception ex) {

        }
    }

    public void updateRect(Rect rect) {
        this.rect.set(rect);
    }

    /**
     * The listener must be set here before the scheduled captureScreen runs, since notifyStart
     * calls it without a null check.
     */
    public void startScreenShot(OnShotListener listener) {
        mOnShotListener = listener;
        virtualDisplay();
        XLog.dbg("start....");
        Utils.runInNewThread(720, this::captureScreen);
    }

    private void notifyStart(Object ctx) throws Exception {
        mOnShotListener.onStart();
    }

    /**
     * If no frame has arrived yet the display is released and the listener is never told, so
     * neither onStart nor onFinish fires.
     */
    private void captureScreen(Object param) throws Exception {
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
            }
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // notifyStart is posted through Utils.runInUIThread, so onStart may come after the pixels
        // are already being copied.
        Utils.runInUIThread(100, this::notifyStart);
        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Rows in the plane can be wider than width times pixelStride; for example width 1080,
        // pixelStride 4 and rowStride 4352 give rowPadding 32, so the bitmap below is 1080 + 32 /
        // 4 = 1088 pixels wide and the buffer copies row for row.
        int rowPadding = rowStride - pixelStride * width;
        // create bitmap
        Bitmap bmp = Bitmap.createBitmap(width + rowPadding / pixelStride,
                height, android.graphics.Bitmap.Config.ARGB_8888);
        try {
            bmp.copyPixelsFromBuffer(buffer);
            // Clamping edits the stored rect against the padded bitmap, so the right edge may
            // reach into padding columns.
            if (rect.left < 0) {
                rect.left = 0;
            }
            if (rect.right > bmp.getWidth()) {
                rect.right = bmp.getWidth();
            }
            if (rect.top < 0) {
                rect.top = 0;
            }
            if (rect.bottom > bmp.getHeight()) {
                rect.bottom = bmp.getHeight();
            }
            int captureWidth = rect.right - rect.left;
            int captureHeight = rect.bottom - rect.top;
            // A rect with zero width or height makes createBitmap throw; the catch only logs it
            // and onFinish is not called.
            Bitmap cropped = Bitmap.createBitmap(bmp, rect.left, rect.top, captureWidth, captureHeight);
            bmp.recycle();
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
            }
            if (mOnShotListener != null) {
                mOnShotListener.onFinish(cropped);
            }
        } catch (Exception ex) {
            XLog.error("Capturer", ex);
        } finally {
            // Closing the image frees the reader's single slot for the next capture.
            image.close();
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
            }
        }
    }

}
