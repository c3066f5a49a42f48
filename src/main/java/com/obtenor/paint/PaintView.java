/*
 * Static entry point into the draw_c native library, which is loaded when the class initializes.
 * Java helpers route touches, erase rectangles and signing through it. Acceleration depends on
 * ACCELERATE and X86, which the static block leaves false. Touch handling also depends on
 * AccelerateDraw.b.
 */
package com.obtenor.paint;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.utils.RSA;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.xbh.whiteboard.AccelerateDraw;

public class PaintView {

    public static final boolean is2861 = false;
    public static final boolean is648 = false;
    public static final boolean is3288 = false;

    public static final boolean is828 = false;
    public static final boolean is811 = false;
    public static final boolean isBSD = false;

    public static boolean is4k;
    public static boolean is4kOverride = false;

    private static boolean stopDraw = true;

    /**
     * Read by isAccelerate, signDev and touchUp; the static initializer leaves it false.
     */
    public static boolean ACCELERATE = false;
    public static boolean X86;

    private static int _touch(float x, float y, int flag, int mode) {
        return touch(x, y, flag, mode);
    }

    public static String decryptByPublic(String data) {
        return RSA.decryptByPublic(data);
    }

    /**
     * Only ACTION_DOWN and ACTION_UP have an effect; the coordinates and mode are not used here,
     * and the result is always 0.
     */
    public static final int doTouch(float x, float y, int flag, int mode) {
        if (flag == MotionEvent.ACTION_DOWN) {
            touchDown();
        } else if (flag == MotionEvent.ACTION_UP) {
            touchUp();
        }
        return 0;
    }

    /**
     * Unpacks the rectangle into the native erase in left, top, right, bottom order.
     */
    public static int erase(android.graphics.Rect rect) {
        return erase(rect.left, rect.top, rect.right, rect.bottom);
    }

    public static String getSystemProperty(String key, String def) {
        return Utils.getSystemProperty(key, def);
    }

    public static void setSystemProperty(String key, String value) {
        Utils.setSystemProperty(key, value);
    }

    public static final boolean isAccelerate() {
        return ACCELERATE;
    }

    public static boolean isPad() {
        // Comparing from the literal side means a null customer yields false instead of throwing.
        return "pad".equals(PanelManager.getCustomer());
    }

    public static boolean signDev(String libPath, String customer) {
        // signX runs only on a non-X86 build with acceleration on; the method returns true either
        // way and ignores signX's result.
        if (!X86 && isAccelerate()) {
            signX(libPath, customer);
        }
        return true;
    }

    public static native int erase(int Left, int top, int right, int bottom);

    private static native int touch(float x, float y, int flag, int mode);

    public static native void showPoint(float x, float y);

    public static native String getInfo();

    public static native String getCustomerName();

    public static native String getRsaPublice();

    public static native int initDraw(int xml);

    public static native int setScreen(int width, int height);

    public static native int clean(int xml, int width, int height, int sur);

    public static native int sign(String jsonlic);

    public static native int signInfo(String path, String jsonlic);

    public static native int isSigned();

    public static native int liteInit();

    public static native int getPixels(int left, int top, int left1, int right, int[] pixs);

    public static native int writeRect(int left, int top, int left1, int right, int[] pixs);

    public static native int getPagePixels(int pagenum, int[] pixs);

    public static native int handle(int pagenum, int conut, int pay, int len, Bitmap Image);

    public static native int handleOffset(int pagenum, int conut, int pay, int len, int bHeights, int iOffset, Bitmap Image);

    public static native String getQiniuSecretKey();

    public static native String getQiniuAccessKey();

    public static native int signX(String libPath, String customer);

    public static native int release();

    public static boolean is648() {
        return false;
    }

    public static boolean is811() {
        return false;
    }

public static void setStopDraw(boolean b) {
    }

    static {

        // Both flags are reset before the library loads, and ACCELERATE is set to false again
        // afterwards, so the logged acc value and the final value are both false.
        ACCELERATE = false;
        X86 = false;

        Utils.getSystemProperty("persist.draw.acc", "");
        XLog.dbg("acc: "+ACCELERATE);
        XLog.dbg("load normal");
        // The JVM runs this on class initialization, before any native method here can be called;
        // if the library cannot be loaded, an UnsatisfiedLinkError is thrown.
        System.loadLibrary("draw_c");

        ACCELERATE = false;
    }

    /**
     * When AccelerateDraw.b is set, surface posting is switched off at pen-down, and touchUp
     * switches it back on.
     */
    public static final void touchDown() {
        if (AccelerateDraw.b) {
            AccelerateDraw.a().setSurfacePost(false);
        }
    }


    public static final void touchUp() {
        if (AccelerateDraw.b) {
            AccelerateDraw.a().setSurfacePost(true);
        } else {
            if (ACCELERATE) {
                // Flag 1 equals MotionEvent.ACTION_UP, so this forwards a pen-up at (0, 0) to the
                // native touch handler when acceleration is on but AccelerateDraw.b is not set.
                _touch(0, 0, 1, 0);
            }
        }
    }


}
