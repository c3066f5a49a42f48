package com.bumptech.glide.o;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;

/**
 * A class for various utility methods.
 */
public final class h_2 {
    private static final char[] a_3 =
            new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Shared output buffer for l(). 64 chars hold the hex of 32 bytes. Callers lock on it.
     */
    private static final char[] b = new char[64];

    /**
     * Throws if called on any thread other than the main thread.
     */
    public static void a() {
        // The main thread is found by comparing the current Looper with the main Looper.
        if (!i()) {
            throw new IllegalArgumentException("You must call this method on the main thread");
        }
    }

    /**
     * Calculate a hex string for a sequence of bytes for the given char array.
     *
     * @param bytes   The bytes to convert.
     * @param charBuf The char buffer that will be used when encoding. The returned string will be the
     *                content of this array.
     * @return The hex string created.
     */
    private static String b(byte[] bytes, char[] charBuf) {
        // Writes two chars per byte, high nibble first: 0xA7 gives 'a' then '7'. bytes.length * 2
        // must not exceed charBuf.length.
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            charBuf[i * 2] = a_3[b >>> 4];
            charBuf[i * 2 + 1] = a_3[b & 0x0F];
        }
        // The string covers the whole buffer, not just the chars written by this call.
        return new String(charBuf);
    }

    public static <T> Queue<T> c(int size) {
        return new ArrayDeque<T>(size);
    }

    /**
     * Returns the in memory size of the given {@link Bitmap} in bytes.
     *
     * <p>For API >= KITKAT: {@link Bitmap#getAllocationByteCount()} is used to get the allocated
     * size.
     *
     * @param bitmap The {@link Bitmap} to get the size of.
     */
    @TargetApi(19)
    public static int e(Bitmap bitmap) {
        // From KitKat on, the allocated size is used. It can exceed height * rowBytes when a
        // bitmap's memory is reused for a smaller image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                return bitmap.getAllocationByteCount();
            } catch (NullPointerException e) {
                // Fall back to the row bytes below.
            }
        }
        // Fallback size: 100 rows of 400 bytes each gives 40000.
        return bitmap.getHeight() * bitmap.getRowBytes();
    }

    public static int d(int width, int height, Bitmap.Config config) {
        // For example, 100 x 50 at ARGB_8888 gives 100 * 50 * 4 = 20000 bytes.
        return width * height * f(config);
    }

    private static int f(Bitmap.Config config) {
        // A null config is sized as ARGB_8888, 4 bytes per pixel.
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }

        int bytesPerPixel;
        switch (config) {
            case ALPHA_8:
                bytesPerPixel = 1;
                break;
            case RGB_565:
            case ARGB_4444:
                bytesPerPixel = 2;
                break;
            case ARGB_8888:
            default:
                bytesPerPixel = 4;
        }
        return bytesPerPixel;
    }

    /**
     * Returns a copy of the given collection that is safe to iterate over while the original
     * may be modified.
     */
    public static <T> List<T> g(Collection<T> other) {
        // Sized to the source up front. The copy is shallow, so the items themselves are shared.
        List<T> result = new ArrayList<T>(other.size());
        for (T item : other) {
            result.add(item);
        }
        return result;
    }

    public static boolean h() {
        return !i();
    }

    public static boolean i() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean k(int width, int height) {
        return j(width) && j(height);
    }

    private static boolean j(int dimen) {
        // Any positive size passes, and so does Integer.MIN_VALUE; zero and other negatives fail.
        return dimen > 0 || dimen == Integer.MIN_VALUE;
    }

    /**
     * Returns hex string for a byte array, using a shared buffer.
     *
     * @param bytes The bytes to convert.
     */
    public static String l(byte[] bytes) {
        synchronized (b) {
            return b(bytes, b);
        }
    }
}
