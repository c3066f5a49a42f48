/*
 * Loads, caches, saves and rescales Android bitmaps. One cache stores PNGs in bitmapCacheDir,
 * named by the MD5 of a caller-supplied key. A second, raw-pixel format is written at
 * caller-chosen paths by saveBitmapToCache and read back by restoreBitmapFromCache. The static
 * initializer runs once per class load, so PNGs cached by an earlier run are discarded. Decoding
 * sets inMutable, so loaded bitmaps can back a Canvas.
 */
package com.obtenor.paint.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.obtenor.paint.PanelManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

public class BitmapUtils {

    public static String bitmapCacheDir = PanelManager.NOTE_DIR + "/.bmcache";

    //启动时清空旧的缓存目录，不存在则创建
    static {
        // An existing directory is passed to FileUtils.deleteDirectory, and any IOException is
        // ignored; only a missing directory is created here, and setCacheBitmap creates it again
        // when needed.
        File cacheDir = new File(bitmapCacheDir);
        if (cacheDir.exists()) {
            try {
                FileUtils.deleteDirectory(cacheDir);
            } catch (IOException e) {
            }
        } else {
            cacheDir.mkdirs();
        }
    }

    /**
     * The MD5 of the key becomes the cache file name; null means the digest was unavailable, which
     * getFromCache treats as a miss and setCacheBitmap as a failure.
     */
    public static String generalCacheValue(String uniqueValue) {
        try {
            return Utils.getMD5(uniqueValue);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Only the header is decoded, so no pixel memory is allocated; BitmapFactory leaves outWidth
     * at -1 when the file is not a decodable image.
     */
    public static boolean canLoadToBitmap(String path) {
        boolean canLoad = false;

        File file = new File(path);
        if (!file.exists()) {
            return canLoad;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if(opts.outWidth != -1)
        {
            canLoad = true;
        }

        return canLoad;
    }

    public static Bitmap getBitmapFromFile(String imgPath) {
        if (imgPath == null) {
            return null;
        }

        File imgFile = new File(imgPath);
        if(!imgFile.exists()) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Mutable so the result can be drawn on; decodeFile returns null for an undecodable file.
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);
        return bitmap;
    }

    public static Bitmap getFromCache(String uniqueValue) {
        String md5Value = generalCacheValue(uniqueValue);
        if (md5Value == null) {
            return null;
        }

        String bitmapPath = bitmapCacheDir + "/" + md5Value;

        Bitmap result = getBitmapFromFile(bitmapPath);
        if (result != null) {
            return result;
        }

        return null;
    }

    /**
     * Stores the bitmap as PNG under the MD5 of the key, creating the directory if needed. It
     * returns false when hashing, directory creation or writing fails. PNG is lossless, so the
     * quality value 90 has no effect.
     */
    public static boolean setCacheBitmap(Bitmap object, String uniqueValue) {
        String md5Value = generalCacheValue(uniqueValue);
        if (md5Value == null) {
            return false;
        }

        String bitmapPath = bitmapCacheDir + "/" + md5Value;

        File file = new File(bitmapPath);
        File parent = file.getParentFile();
        if (parent.exists() || parent.mkdirs()) {
            try {
                OutputStream os = new FileOutputStream(file);
                object.compress(Bitmap.CompressFormat.PNG, 90, os);
                os.close();
                return true;
            }
            catch (IOException e) {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Decodes at half size when the image has more pixels than limitWidth*limitHeight, otherwise
     * at full size; e.g. 4000x3000 against 1920x1080 (12000000 > 2073600) decodes as 2000x1500.
     */
    public static Bitmap getBitmapFromFile(String imgPath, int limitWidth, int limitHeight, Float dstDensity) {
        if (imgPath == null) {
            return null;
        }

        File imgFile = new File(imgPath);
        if(!imgFile.exists()) {
            return null;
        }

        //先判断是否需要对图片进行缩放
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, opts);
        float bmpWidth = opts.outWidth;
        float bmpHeight = opts.outHeight;
        Bitmap bitmapResult = null;
        opts = new BitmapFactory.Options();
        // Only the pixel counts are compared, not each dimension, so a wide but short image under
        // the total decodes at full size.
        if (bmpWidth * bmpHeight > limitWidth*limitHeight) {
            //如果大于指定像素数，就按一半尺寸采样
            opts.inSampleSize = 2;
        } else {
            opts.inSampleSize = 1;
        }

        opts.inJustDecodeBounds = false;
        opts.inMutable = true;
        bitmapResult = BitmapFactory.decodeFile(imgPath, opts);
        if (bitmapResult == null) {
            return bitmapResult;
        }

        int bitmapWidth = bitmapResult.getWidth();
        int bitmapHeight = bitmapResult.getHeight();

        return bitmapResult;
    }

    /**
     * Reads the layout written by saveBitmapToCache: three ints (width, height, config code)
     * followed by pixel bytes. The code chooses the Config and the multiplier used to size the
     * pixel buffer. Unlisted codes fall back to ARGB_8888 with a multiplier of 4.
     */
    public static Bitmap restoreBitmapFromCache(String path) throws IOException {
        long startMils = System.currentTimeMillis();

        File fileCache = new File(path);
        if (!fileCache.exists()) {
            return null;
        }

        FileInputStream inputStream = new FileInputStream(fileCache);
        byte[] inputCache = new byte[4];

        //这4个字节代表width
        int width = Utils.readInputStreamInt(inputStream, inputCache);
        //这4个字节代表height
        int height = Utils.readInputStreamInt(inputStream, inputCache);

        Bitmap.Config configDst = null;
        int colorCount = 4;
        int colorInt = Utils.readInputStreamInt(inputStream, inputCache);

        switch (colorInt) {
            case 1:
                configDst = Bitmap.Config.ALPHA_8;
                break;
            case 3:
                configDst = Bitmap.Config.RGB_565;
                colorCount = 3;
                break;
            case 4:
                configDst = Bitmap.Config.ARGB_4444;
                colorCount = 2;
                break;

            case 5:
            default:
                configDst = Bitmap.Config.ARGB_8888;
                colorCount = 4;
                break;
        }

        // E.g. code 4 for a 100x50 image allocates 100*50*2 = 10000 bytes.
        byte[] bufferCache = new byte[width*height*colorCount];
        //这部分用来读取色彩值
        inputStream.read(bufferCache);
        inputStream.close();

        //转换成buffer作为载体
        ByteBuffer bufferCacheTemp = ByteBuffer.wrap(bufferCache);

        Bitmap bitmapResult = Bitmap.createBitmap(width, height, configDst);

        // Any exception from the copy, such as a buffer shorter than the bitmap needs, is
        // swallowed and the bitmap is returned as created.
        try {
            bitmapResult.copyPixelsFromBuffer(bufferCacheTemp);
        }
        catch (Exception e) {
        }

        return bitmapResult;
    }

    /**
     * Writes width, height and a config code as ints through Utils.writeToStream, then the raw
     * pixel bytes. It returns false for a null or recycled bitmap.
     */
    public static boolean saveBitmapToCache(Bitmap bitmapSource, String cachePath) throws IOException {
        if (bitmapSource == null) {
            return false;
        }

        if (bitmapSource.isRecycled()) {
            return false;
        }

        int bitmapWidth = bitmapSource.getWidth();
        int bitmapHeight = bitmapSource.getHeight();

        // getRowBytes()*height is the size copyPixelsToBuffer fills, including row padding; e.g.
        // 100x50 ARGB_8888 with 400-byte rows needs 20000 bytes.
        int bufferLen = bitmapSource.getRowBytes() * bitmapSource.getHeight();
        long startMils = System.currentTimeMillis();
        ByteBuffer bufferDst = ByteBuffer.allocate(bufferLen);
        bitmapSource.copyPixelsToBuffer(bufferDst);

        byte[] bufferDstArray = bufferDst.array();

        File fileDst = new File(cachePath);
        fileDst.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(fileDst);

        //写入图片的宽高
        Utils.writeToStream(bitmapSource.getWidth(), os);
        Utils.writeToStream(bitmapSource.getHeight(), os);

        //写入色彩格式 占4个字节
        int colorInt = 0;
        // Configs that match none of these keep code 0, which restoreBitmapFromCache reads as
        // ARGB_8888.
        int ordinal = bitmapSource.getConfig().ordinal();
        if (ordinal == Bitmap.Config.ALPHA_8.ordinal()) {
            colorInt = 1;
        }
        else if (ordinal == Bitmap.Config.RGB_565.ordinal()) {
            colorInt = 3;
        }
        else if (ordinal == Bitmap.Config.ARGB_4444.ordinal()) {
            colorInt = 4;
        }
        else if (ordinal == Bitmap.Config.ARGB_8888.ordinal()) {
            colorInt = 5;
        }

        Utils.writeToStream(colorInt, os);

        //像素数据
        os.write(bufferDstArray);

        os.flush();
        os.close();

        return true;
    }

    /**
     * Writes lossless PNG after ensuring the parent directory exists; returns false for a null
     * bitmap or when the directory can't be created.
     */
    public static boolean saveBitmapToFile(Bitmap bitmapSource, String targetPath) throws IOException {
        if (bitmapSource == null) {
            return false;
        }


        File fileDst = new File(targetPath);
        File parent = fileDst.getParentFile();
        if (parent.exists() || parent.mkdirs()) {
            OutputStream os = new FileOutputStream(fileDst);
            bitmapSource.compress(Bitmap.CompressFormat.PNG, 100, os);

            os.close();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Same steps and result as saveBitmapToFile.
     */
    public static boolean saveBitmapToPngFile(Bitmap bitmapSource, String targetPath) throws IOException {
        if (bitmapSource == null) {
            return false;
        }


        File fileDst = new File(targetPath);
        File parent = fileDst.getParentFile();
        if (parent.exists() || parent.mkdirs()) {
            OutputStream os = new FileOutputStream(fileDst);
            bitmapSource.compress(Bitmap.CompressFormat.PNG, 100, os);

            os.close();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Scales both axes by newWidth/width, keeping the aspect ratio; e.g. 800x600 with newWidth 400
     * uses 0.5 and gives 400x300, with filtering.
     */
    public static Bitmap scaleWithWidth(Bitmap bitmapSource, int newWidth) {

        int width = bitmapSource.getWidth();
        int height = bitmapSource.getHeight();

        float scale = (float) newWidth / (float)width;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        //true 表示缩放时进行过滤
        Bitmap bitmapDst = Bitmap.createBitmap(bitmapSource, 0, 0, width, height, matrix, true);
        return bitmapDst;

    }

    /**
     * Draws src stretched to exactly newWidth x newHeight in a new ARGB_8888 bitmap, so the aspect
     * ratio follows the target; e.g. 800x600 into 400x400 halves the width and scales the height
     * by 2/3.
     */
    public static Bitmap scaleBitmap(Bitmap src, int newWidth, int newHeight) {

        int width = src.getWidth();
        int height = src.getHeight();

        if (height <= 0 || width <= 0) {
            return src.copy(Bitmap.Config.ARGB_8888, true);
        }

        float scaleWidth = (float) newWidth / width;
        float scaleHeight = (float) newHeight / height;

        Matrix matrix = new Matrix();
        float scale = scaleWidth > scaleHeight ? scaleWidth : scaleHeight;
        matrix.postScale(scale, scale);

        if (width <= 0 || height <= 0) {
            return src.copy(Bitmap.Config.ARGB_8888, true);
        }

        // getConfig() is null for formats without a public Config; such bitmaps are copied as
        // ARGB_8888 instead.
        if (src.getConfig() == null) {
            return src.copy(Bitmap.Config.ARGB_8888, true);
        }

        Bitmap newBmp = null;
        try {
            newBmp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas();
            cv.setBitmap(newBmp);
            cv.drawBitmap(src, new Rect(0, 0, width, height), new Rect(0, 0, newWidth, newHeight), null);
        } catch (OutOfMemoryError e) {
            System.gc();
            newBmp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas();
            cv.setBitmap(newBmp);
            cv.drawBitmap(src, new Rect(0, 0, width, height), new Rect(0, 0, newWidth, newHeight), null);
        }

        return newBmp;
    }

    /**
     * Scales each axis by its own factor, with filtering; e.g. sx 2 and sy 0.5 turn 100x100 into
     * 200x50.
     */
    public static Bitmap scaleBitmap(Bitmap bitmapSource, float sx, float sy) {

        int width = bitmapSource.getWidth();
        int height = bitmapSource.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(sx, sy);

        Bitmap dstBitmap = null;
        if (width <= 0 || height <= 0) {
            dstBitmap = bitmapSource.copy(Bitmap.Config.ARGB_8888, true);
            return dstBitmap;
        } else {
            //true 表示缩放时进行过滤
            dstBitmap = Bitmap.createBitmap(bitmapSource, 0, 0, width, height, matrix, true);
            return dstBitmap;
        }
    }


}
