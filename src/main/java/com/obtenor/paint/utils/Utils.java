/*
 * Static helpers called directly from the rest of the program. Every thread runner goes through
 * run, which turns the delay into an RxJava source on the chosen scheduler and routes callback
 * errors to LOG_ERROR. Content Uris become file paths through getContentPath: it tries the known
 * document providers, then the data column, and finally copies the content into
 * getContentCachePath. The binary writers and readers pair up value by value, so a file must be
 * read back with the readers in the order the writers were called. The only shared state is the
 * low-priority thread pool and the one Gson instance, both made once.
 */
package com.obtenor.paint.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obtenor.paint.gson.NoteWareFileInfo;
import com.obtenor.paint.pen.StrokeState;
import com.obtenor.paint.pen.Vector2;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Static helpers of the engine and the app: threads, files, Gson, the binary note-file values,
 * MD5/UUID, colours, geometry, network and Android system properties.
 *
 * Binary values are big-endian: an int is 4 bytes, a float the 4 bytes of its int bits, a long 8
 * bytes, a string an int byte count followed by that many UTF-8 bytes. writeToStream,
 * intToByteArray, floatToByte, longToByteArray and writeOutputStreamString write them;
 * readInputStream* read them back.
 */
public class Utils {

    private static final String TAG = "Utils";

    // ---------------------------------------------------------------------------------------------
    // Threads. Each runner takes an optional delay in ms and a callback; the callback gets a
    // placeholder value and may throw: the error is logged, not rethrown.
    // ---------------------------------------------------------------------------------------------

    private static final Long TICK = 0L;

    /**
     * Passed as the error handler of every subscription in run, so a throwing callback is logged
     * here with its full trace; without an error handler RxJava would pass the error on as an
     * OnErrorNotImplementedException.
     */
    private static final Consumer<Throwable> LOG_ERROR = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable t) {
            Log.e(TAG, "task failed: " + getStackTrace(t));
        }
    };

    /**
     * Numbers the pool's threads low-1, low-2 and so on for the life of the process.
     */
    private static final AtomicInteger lowThreadCount = new AtomicInteger();
    /**
     * A cached pool makes threads on demand and reuses idle ones; they run at minimum priority and
     * as daemons, so they never hold the process open.
     */
    private static final ExecutorService lowExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "low-" + lowThreadCount.incrementAndGet());
        t.setPriority(Thread.MIN_PRIORITY);
        t.setDaemon(true);
        return t;
    });
    /**
     * Wraps the pool as an RxJava Scheduler so run can use it like the built-in ones.
     */
    private static final Scheduler lowScheduler = Schedulers.from(lowExecutor);

    /**
     * A null callback is ignored. With a positive delay, a timer emits 0 on the scheduler after
     * that many ms; with zero or a negative delay, observeOn moves the single TICK value onto the
     * scheduler. Either way the callback gets a Long 0 once. The Disposable is not kept, so a
     * scheduled callback cannot be cancelled.
     */
    private static void run(Scheduler scheduler, int delay, Consumer<Object> consumer) {
        if (consumer == null) {
            return;
        }
        Observable<Long> source = delay > 0
                ? Observable.timer(delay, TimeUnit.MILLISECONDS, scheduler)
                : Observable.just(TICK).observeOn(scheduler);
        source.subscribe(consumer, LOG_ERROR);
    }

    public static void runInUIThread(Consumer<Object> consumer) {
        runInUIThread(0, consumer);
    }

    public static void runInUIThread(int delay, Consumer<Object> consumer) {
        // Even with no delay the callback is posted to the main thread, never run inline, so it
        // runs after the current main-thread work ends.
        run(AndroidSchedulers.mainThread(), delay, consumer);
    }

    public static void runInNewThread(Consumer<Object> consumer) {
        runInNewThread(0, consumer);
    }

    public static void runInNewThread(int delay, Consumer<Object> consumer) {
        // Schedulers.newThread starts a fresh thread for each call.
        run(Schedulers.newThread(), delay, consumer);
    }

    /**
     * On a low-priority background thread.
     */
    public static void runInNewThreadLow(int delay, Consumer<Object> consumer) {
        run(lowScheduler, delay, consumer);
    }

    public static void runInIOThread(int delay, Consumer<Object> consumer) {
        // Schedulers.io draws on an unbounded pool meant for blocking file and network work.
        run(Schedulers.io(), delay, consumer);
    }

    public static void runInComputationThread(Consumer<Object> consumer) {
        runInComputationThread(0, consumer);
    }

    public static void runInComputationThread(int delay, Consumer<Object> consumer) {
        // Schedulers.computation has a fixed pool sized to the CPU count, so long blocking work
        // here holds up other computation tasks.
        run(Schedulers.computation(), delay, consumer);
    }

    public static boolean isMainThread() {
        // Threads without a Looper get null from myLooper, so they count as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // ---------------------------------------------------------------------------------------------
    // Time, logs
    // ---------------------------------------------------------------------------------------------

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * True when the two times lie more than the given number of days apart, either way round.
     */
    public static boolean afterDay(long time1, long time2, int days) {
        // 24L makes the product a long, so large day counts cannot overflow int. One day is
        // 86,400,000 ms; two times exactly that far apart give false, since the test is strict.
        return Math.abs(time1 - time2) > days * 24L * 60 * 60 * 1000;
    }

    public static String getStackTrace(Throwable t) {
        if (t == null) {
            return "null";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace also writes the causes and suppressed exceptions, so the string holds
        // the whole chain.
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Logs where the current thread is.
     */
    public static void dumpStack() {
        // The Throwable is made only for its trace and never thrown; the output is at debug level.
        Log.d(TAG, getStackTrace(new Throwable("stack of " + Thread.currentThread().getName())));
    }

    // ---------------------------------------------------------------------------------------------
    // Files
    // ---------------------------------------------------------------------------------------------

    /**
     * The whole file as UTF-8 text.
     */
    public static String readFromFile(String path) throws IOException {
        try (FileInputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bytes are collected first and decoded once at the end, so a multi-byte UTF-8
            // character split across two 8 KiB reads still decodes right; the whole file is held
            // in memory.
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the file, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Replaces the file with the UTF-8 text, making its folder if needed.
     */
    public static boolean writeToFile(String path, String content) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked; if the folder still does not exist, opening the
            // stream throws the IOException.
            parent.mkdirs();
        }
        // FileOutputStream truncates an existing file, so no old content survives. null content
        // gives an empty file, and true is the only return value: failures arrive as exceptions.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        return true;
    }

    public static void copyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Overwrites dst; both streams are closed even when a read or write fails.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /**
     * Copies a PDF and checks that the copy is whole and starts like a PDF; otherwise the copy is
     * removed and an IOException thrown.
     */
    public static void copyPdfFile(File src, File dst) throws IOException {
        copyFile(src, dst);
        // A short copy is caught by its length. For an empty source both lengths are 0, but read
        // then returns -1 instead of 5, so the copy is deleted and the exception thrown.
        boolean ok = dst.length() == src.length();
        if (ok) {
            byte[] head = new byte[5];
            try (InputStream in = new FileInputStream(dst)) {
                ok = in.read(head) == head.length && "%PDF-".equals(new String(head, StandardCharsets.US_ASCII));
            }
        }
        if (!ok) {
            dst.delete();
            throw new IOException("not a complete PDF: " + src);
        }
    }

    /**
     * Absolute paths of the files in dir whose name ends with suffix (any case), with the
     * sub-folders as well when withDirs is set; sorted by name. Hidden (dot-named) entries are the
     * app's own and left out. An empty list for a missing dir.
     */
    public static List<String> listFiles(String dir, String suffix, boolean withDirs) {
        List<String> result = new ArrayList<>();
        // listFiles gives null for a missing path, a plain file or an I/O error; all three give
        // the empty list.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return result;
        }
        // Sorted with String.compareTo, which is case-sensitive: upper-case initials come before
        // lower-case ones, so B.pdf precedes a.pdf.
        Arrays.sort(files, Comparator.comparing(File::getName));
        // Both sides are compared in lower case: a suffix .PDF finds x.pdf, and a null suffix
        // matches every file.
        String lower = suffix == null ? "" : suffix.toLowerCase(Locale.ROOT);
        for (File f : files) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                if (withDirs) {
                    result.add(f.getAbsolutePath());
                }
            } else if (f.getName().toLowerCase(Locale.ROOT).endsWith(lower)) {
                result.add(f.getAbsolutePath());
            }
        }
        return result;
    }

    private static final List<String> IMAGE_SUFFIXES = Arrays.asList(".jpg", ".jpeg", ".png", ".bmp", ".gif", ".webp", ".heic", ".heif");

    public static boolean isImageFile(String path) {
        if (path == null) {
            return false;
        }
        // Only the name is checked, case-insensitively; neither the content nor the existence of
        // the file is.
        String lower = path.toLowerCase(Locale.ROOT);
        for (String s : IMAGE_SUFFIXES) {
            if (lower.endsWith(s)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPdf(String path) {
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".pdf");
    }

    /**
     * Characters a file name may not hold.
     */
    public static boolean isFilterChar(char c) {
        // Besides the nine printable characters, every control character below 0x20 is refused.
        return "\\/:*?\"<>|".indexOf(c) >= 0 || c < 0x20;
    }

    /**
     * The folder where content shared from other apps is copied to (cleared on start).
     */
    public static String getContentCachePath(Context context) {
        // getExternalCacheDir gives null when shared storage is unavailable; the internal cache is
        // used then.
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, "content");
        // Created on every call; the result of mkdirs is not checked.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * A file path for a content or file Uri: the file itself when the provider tells where it is,
     * otherwise a copy in getContentCachePath. Null when the Uri cannot be read.
     */
    public static String getContentPath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri without a scheme is taken as a plain path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        String path = null;
        try {
            // The steps run in order: known document providers, then the data column of any other
            // content Uri. Only a path that exists and can be read is returned; anything else,
            // including an exception here, ends in copying the content.
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String authority = uri.getAuthority();
                if ("com.android.externalstorage.documents".equals(authority)) {
                    // Limit 2 keeps later colons in the path: the id primary:Documents/a.pdf gives
                    // the external storage folder plus /Documents/a.pdf, while volumes other than
                    // primary fall through to copying.
                    String[] split = docId.split(":", 2);
                    if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                        path = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } else if ("com.android.providers.downloads.documents".equals(authority)) {
                    // A raw: id carries the file path itself after the prefix; a numeric id is
                    // looked up in the public downloads table.
                    if (docId.startsWith("raw:")) {
                        path = docId.substring(4);
                    } else {
                        try {
                            path = queryDataColumn(context, ContentUris.withAppendedId(
                                    Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
                        } catch (NumberFormatException ignore) {
                            // not a numeric id: copied below
                        }
                    }
                } else if ("com.android.providers.media.documents".equals(authority)) {
                    // Ids have the form type:number; image:42 queries the images table with _id =
                    // 42, and other types leave path null.
                    String[] split = docId.split(":", 2);
                    Uri contentUri = null;
                    if ("image".equals(split[0])) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(split[0])) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(split[0])) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    if (contentUri != null && split.length == 2) {
                        path = queryDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                    }
                }
            } else {
                path = queryDataColumn(context, uri, null, null);
            }
        } catch (Exception e) {
            Log.w(TAG, "content path of " + uri + ": " + e);
        }
        if (path != null && new File(path).canRead()) {
            return path;
        }
        return copyContentToCache(context, uri);
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] args) {
        // MediaStore.MediaColumns.DATA is the _data column holding a file path; many providers do
        // not have it.
        String column = MediaStore.MediaColumns.DATA;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, args, null)) {
            // Only the first row is read; no row, no such column or a null cursor give null.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // the provider has no such column
        }
        return null;
    }

    private static String copyContentToCache(Context context, Uri uri) {
        String name = null;
        // The display name keeps the original file name and suffix, so isImageFile and isPdf can
        // judge the copy by its name.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            // no display name
        }
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.isEmpty()) {
            // A random name is the last resort, for Uris with neither a display name nor a path
            // segment.
            name = getUUID32();
        }
        // Replaces the characters a file name may not hold; a copy with the same name replaces the
        // earlier one in the cache folder.
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        File dst = new File(getContentCachePath(context), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // A null stream returns before dst is opened, so no empty file is left behind.
            if (in == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return dst.getAbsolutePath();
        } catch (Exception e) {
            Log.w(TAG, "copy " + uri + ": " + e);
            // Removes any partial copy before giving up.
            dst.delete();
            return null;
        }
    }

    /**
     * Tells the media store that the file was added, changed or removed.
     */
    public static void updateMediaContents(Context context, String path) {
        if (context == null || path == null) {
            return;
        }
        // The application context keeps a pending scan from holding an Activity; null mime types
        // leave the type to the scanner, and no callback is asked for.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    // ---------------------------------------------------------------------------------------------
    // Gson
    // ---------------------------------------------------------------------------------------------

    private static final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    public static String gsonToString(Object object) {
        // The shared Gson writes NaN and infinite floats as such instead of throwing, and by
        // default leaves out null fields.
        return gson.toJson(object);
    }

    /**
     * The object the JSON describes, or null for null, empty or malformed JSON.
     */
    public static <T> T stringToGson(String json, Class<T> type) {
        // Whitespace-only text counts as empty.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (RuntimeException e) {
            // JsonSyntaxException and Gson's other errors are runtime exceptions, so all malformed
            // input lands here and is only logged.
            Log.w(TAG, "bad json for " + type.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Binary values of the note files (big-endian)
    // ---------------------------------------------------------------------------------------------

    /** Longest string a note file may hold; a longer count means a broken file. */
    private static final int MAX_STRING_BYTES = 256 * 1024 * 1024;

    public static byte[] intToByteArray(int value) {
        // The >>> shifts and the byte cast keep the low eight bits of each step: 0x01020304 gives
        // {1, 2, 3, 4}.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static int byteArrayToInt(byte[] b) {
        // & 0xff stops each byte from sign-extending, and only the first four bytes are read:
        // {0xFF, 0, 0, 1} gives 0xFF000001, which is -16,777,215.
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    public static byte[] floatToByte(float value) {
        // The raw IEEE 754 bits: 1.0f has bits 0x3F800000 and gives {0x3F, 0x80, 0, 0};
        // floatToIntBits writes every NaN as the one canonical NaN.
        return intToByteArray(Float.floatToIntBits(value));
    }

    public static byte[] longToByteArray(long value) {
        byte[] b = new byte[8];
        // Fills from the last byte back, shifting eight bits each step: 0x0102 gives {0, 0, 0, 0,
        // 0, 0, 1, 2}.
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) value;
            value >>>= 8;
        }
        return b;
    }

    /**
     * The same four bytes as the OutputStream overloads below, written to the other sink type.
     */
    public static void writeToStream(int value, OutputSink out) throws IOException {
        out.write(intToByteArray(value));
    }

    public static void writeToStream(float value, OutputSink out) throws IOException {
        out.write(floatToByte(value));
    }

    public static void writeToStream(int value, OutputStream out) throws IOException {
        out.write(intToByteArray(value));
    }

    public static void writeToStream(float value, OutputStream out) throws IOException {
        out.write(floatToByte(value));
    }

    /**
     * The byte count, then the UTF-8 bytes; null is written as "".
     */
    public static void writeOutputStreamString(OutputSink out, String text) throws IOException {
        // The count is in bytes, not characters: é is two UTF-8 bytes, so the count written is 2.
        // null and empty text both write a count of 0 and read back as an empty string.
        byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        out.write(intToByteArray(bytes.length));
        out.write(bytes);
    }

    public static void writeRect(Rect rect, OutputSink out) throws IOException {
        // Edges go left, top, right, bottom; readRect reads them back in that same order.
        writeToStream(rect.left, out);
        writeToStream(rect.top, out);
        writeToStream(rect.right, out);
        writeToStream(rect.bottom, out);
    }

    private static void readFully(DataReader in, byte[] buf, int len) throws IOException {
        int done = 0;
        // A single read may return fewer bytes than asked, so this loops until len bytes are in; a
        // read giving zero or fewer counts as the end and throws an EOFException that says how far
        // it got.
        while (done < len) {
            int n = in.read(buf, done, len - done);
            if (n <= 0) {
                throw new EOFException("end of data after " + done + " of " + len + " bytes");
            }
            done += n;
        }
    }

    private static void readFully(InputStream in, byte[] buf, int len) throws IOException {
        int done = 0;
        while (done < len) {
            // The same loop for InputStreams, where read returns -1 at the end.
            int n = in.read(buf, done, len - done);
            if (n <= 0) {
                throw new EOFException("end of data after " + done + " of " + len + " bytes");
            }
            done += n;
        }
    }

    private static byte[] scratch(byte[] buffer) {
        // Lets callers pass one buffer for many reads and avoid an allocation per value; null or
        // shorter arrays are replaced by a new one.
        return buffer != null && buffer.length >= 4 ? buffer : new byte[4];
    }

    /**
     * buffer: a scratch array of at least 4 bytes (a smaller one is replaced).
     */
    public static int readInputStreamInt(DataReader in, byte[] buffer) throws IOException {
        byte[] b = scratch(buffer);
        // Only the first four bytes of the scratch array are used and overwritten.
        readFully(in, b, 4);
        return byteArrayToInt(b);
    }

    public static int readInputStreamInt(InputStream in, byte[] buffer) throws IOException {
        byte[] b = scratch(buffer);
        readFully(in, b, 4);
        return byteArrayToInt(b);
    }

    public static float readInputStreamFloat(DataReader in, byte[] buffer) throws IOException {
        // The inverse of floatToByte: the four bytes are read as int bits and turned back into the
        // float.
        return Float.intBitsToFloat(readInputStreamInt(in, buffer));
    }

    public static long readInputStreamLong(DataReader in) throws IOException {
        byte[] b = new byte[8];
        readFully(in, b, 8);
        long value = 0;
        // Shifts in one byte at a time, the reverse of longToByteArray; it allocates its own 8
        // bytes instead of taking a scratch array.
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (b[i] & 0xff);
        }
        return value;
    }

    public static String readInputStreamString(DataReader in) throws IOException {
        // A fresh 4-byte scratch array is made on each call.
        return readInputStreamString(in, new byte[4]);
    }

    public static String readInputStreamString(DataReader in, byte[] buffer) throws IOException {
        int len = readInputStreamInt(in, buffer);
        // Zero or a negative count gives an empty string and reads nothing past the four count
        // bytes.
        if (len <= 0) {
            return "";
        }
        // Checked before allocating, so a corrupt count cannot ask for a huge array; a count of 5
        // reads exactly 5 more bytes.
        if (len > MAX_STRING_BYTES) {
            throw new IOException("bad string length " + len);
        }
        byte[] bytes = new byte[len];
        readFully(in, bytes, len);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static String readInputStreamString(InputStream in) throws IOException {
        // The same layout and checks for a plain InputStream.
        int len = readInputStreamInt(in, new byte[4]);
        if (len <= 0) {
            return "";
        }
        if (len > MAX_STRING_BYTES) {
            throw new IOException("bad string length " + len);
        }
        byte[] bytes = new byte[len];
        readFully(in, bytes, len);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void readRect(Rect rect, DataReader in) throws IOException {
        // One scratch array serves all four reads, taken in writeRect's order.
        byte[] b = new byte[4];
        int left = readInputStreamInt(in, b);
        int top = readInputStreamInt(in, b);
        int right = readInputStreamInt(in, b);
        int bottom = readInputStreamInt(in, b);
        rect.set(left, top, right, bottom);
    }

    // ---------------------------------------------------------------------------------------------
    // MD5, UUID
    // ---------------------------------------------------------------------------------------------

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // forDigit gives lower-case digits, and shifting before masking with 0xf copes with
            // negative bytes: 0xAB gives ab.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * MD5 of the UTF-8 text as 32 lower-case hex digits.
     */
    public static String getMD5(String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // null hashes as the empty string.
        return hex(md.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * MD5 of the file's bytes as 32 lower-case hex digits, or "" when it cannot be read.
     */
    public static String getFileMD5(File file) {
        // Missing paths and directories give an empty string without an attempt to open them.
        if (file == null || !file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[64 * 1024];
            int n;
            // The file is hashed in 64 KiB pieces, so a large file is never loaded whole.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return hex(md.digest());
        } catch (Exception e) {
            // Any read or digest error is logged and turned into an empty string, the same answer
            // as for a missing file.
            Log.w(TAG, "md5 of " + file + ": " + e);
            return "";
        }
    }

    /**
     * A random UUID as 32 hex digits without dashes.
     */
    public static String getUUID32() {
        // UUID.toString gives lower-case hex with four dashes; removing them leaves 32 digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getUUID6() {
        // Six hex digits are 24 random bits, about 16.8 million values, so duplicates come far
        // sooner than with getUUID32.
        return getUUID(6);
    }

    /**
     * The first length hex digits of a random UUID (at most 32).
     */
    public static String getUUID(int length) {
        String id = getUUID32();
        // The length is clamped to 0..32: a negative length gives an empty string, and 40 gives
        // all 32 digits.
        return id.substring(0, Math.max(0, Math.min(length, id.length())));
    }

    // ---------------------------------------------------------------------------------------------
    // Text checks
    // ---------------------------------------------------------------------------------------------

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    /** Mainland China mobile numbers. */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * Separators may be colons or dashes and may be mixed, as in AA:BB-CC:DD:EE:FF.
     */
    private static final Pattern MAC = Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}$");

    public static boolean isEmailFormat(String text) {
        // Surrounding spaces are trimmed before matching.
        return text != null && EMAIL.matcher(text.trim()).matches();
    }

    public static boolean isPhoneNumber(String text) {
        // Eleven digits in all: a 1, then 3 to 9, then nine more digits, with no country code or
        // separators.
        return text != null && PHONE.matcher(text.trim()).matches();
    }

    /**
     * Six hex pairs, not all zero and not Android's 02:00:00:00:00:00 placeholder.
     */
    public static boolean isValidMac(String mac) {
        if (mac == null || !MAC.matcher(mac.trim()).matches()) {
            return false;
        }
        // Separators are removed, so either spelling of the all-zero and placeholder addresses is
        // refused.
        String plain = mac.trim().replace(":", "").replace("-", "");
        return !plain.equals("000000000000") && !plain.equalsIgnoreCase("020000000000");
    }

    public static boolean isZh(Context context) {
        Locale locale;
        if (context != null) {
            // Reads the first locale of the given context's configuration; with no context it
            // falls back to the JVM default.
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = Locale.getDefault();
        }
        // Only the language is compared, so every Chinese region and script counts.
        return locale != null && "zh".equals(locale.getLanguage());
    }

    /**
     * A path segment for a URL: percent-encoded UTF-8 with spaces as %20.
     */
    public static String encodeURL(String text) {
        try {
            // URLEncoder produces form encoding with + for spaces, and a literal + is already
            // encoded as %2B, so replacing + only touches spaces: a b+c becomes a%20b%2Bc.
            return URLEncoder.encode(text == null ? "" : text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Numbers and geometry
    // ---------------------------------------------------------------------------------------------

    public static float dpiTopixel(Context context, float dp) {
        // Without a context, the system resources give the screen density; at density 2.0, 8 dp is
        // 16 px.
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return dp * res.getDisplayMetrics().density;
    }

    /**
     * Whole dp give whole pixels (rounded).
     */
    public static int dpiTopixel(Context context, int dp) {
        // Math.round rounds halves up: at density 1.5, 3 dp is 4.5 px and gives 5.
        return Math.round(dpiTopixel(context, (float) dp));
    }

    public static boolean isFloatEqual(float a, float b) {
        // A fixed absolute tolerance with a strict test: a difference of exactly 1e-5 is not
        // equal, and for large values this is close to exact equality.
        return Math.abs(a - b) < 1e-5f;
    }

    public static boolean isNearFloatEqual(float a, float b, float tolerance) {
        // Inclusive, unlike isFloatEqual: a difference equal to the tolerance counts as equal.
        return Math.abs(a - b) <= tolerance;
    }

    public static float getBigger(float a, float b) {
        return Math.max(a, b);
    }

    public static float getLesser(float a, float b) {
        return Math.min(a, b);
    }

    public static double pointDistance(float x1, float y1, float x2, float y2) {
        // Math.hypot avoids overflow and underflow in the squares.
        return Math.hypot(x2 - x1, y2 - y1);
    }

    public static double pointDistance(PointF a, PointF b) {
        return pointDistance(a.x, a.y, b.x, b.y);
    }

    public static double pointDistanceC(StrokeState a, StrokeState b) {
        // Uses only the x and y fields of the two states.
        return pointDistance(a.x, a.y, b.x, b.y);
    }

    /**
     * A copy of rect with every edge multiplied by scale.
     */
    public static Rect scaleRect(Rect rect, float scale) {
        // Each edge is rounded on its own, so sizes can change unevenly: (1, 1, 3, 3) at 0.5 gives
        // (1, 1, 2, 2).
        return new Rect(Math.round(rect.left * scale), Math.round(rect.top * scale),
                Math.round(rect.right * scale), Math.round(rect.bottom * scale));
    }

    /**
     * The points sorted clockwise on screen (y down) around their centre, starting from the left.
     */
    public static PointF[] clockwiseSortPoints(List<PointF> points) {
        // Works on a new array and leaves the list untouched; with fewer than two points there is
        // nothing to order.
        PointF[] result = points.toArray(new PointF[0]);
        if (result.length < 2) {
            return result;
        }
        float cx = 0, cy = 0;
        for (PointF p : result) {
            cx += p.x;
            cy += p.y;
        }
        // The centre is the plain average of the points.
        final float mx = cx / result.length;
        final float my = cy / result.length;
        // Arrays.sort on objects is stable, so points at the same angle keep their list order; a
        // point equal to the centre sorts as if it lay to the right.
        Arrays.sort(result, Comparator.comparingDouble(p -> clockwiseAngle(p.x - mx, p.y - my)));
        return result;
    }

    public static Vector2[] clockwiseSortIntPoints(List<Vector2> points) {
        Vector2[] result = points.toArray(new Vector2[0]);
        if (result.length < 2) {
            return result;
        }
        float cx = 0, cy = 0;
        for (Vector2 p : result) {
            cx += p.offsetX;
            cy += p.offsetY;
        }
        final float mx = cx / result.length;
        final float my = cy / result.length;
        // The same ordering on the offsetX and offsetY fields, summed in float.
        Arrays.sort(result, Comparator.comparingDouble(p -> clockwiseAngle(p.offsetX - mx, p.offsetY - my)));
        return result;
    }

    /** 0 pointing left, growing clockwise on a y-down screen. */
    private static double clockwiseAngle(float dx, float dy) {
        // Subtracting π shifts atan2's range to -2π..0, and the loop lifts it into 0..2π. On a
        // y-down screen, left gives 0, up π/2, right π and down 3π/2, which is clockwise as seen.
        double a = Math.atan2(dy, dx) - Math.PI;
        while (a < 0) {
            a += 2 * Math.PI;
        }
        return a;
    }

    // ---------------------------------------------------------------------------------------------
    // Colours
    // ---------------------------------------------------------------------------------------------

    private static double luminance(int color) {
        // Weighted brightness with the BT.601 luma weights, scaled to 0..1: white gives 1.0 and
        // pure red 0.299; alpha is ignored.
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0;
    }

    private static int blend(int color, int toward, float amount) {
        // Moves each RGB channel amount of the way toward the target and keeps the source alpha: a
        // red of 200 moved toward black at 0.3 gives 140.
        int r = Math.round(Color.red(color) + (Color.red(toward) - Color.red(color)) * amount);
        int g = Math.round(Color.green(color) + (Color.green(toward) - Color.green(color)) * amount);
        int b = Math.round(Color.blue(color) + (Color.blue(toward) - Color.blue(color)) * amount);
        return Color.argb(Color.alpha(color), r, g, b);
    }

    /**
     * An opaque colour for lines on the given background: darker on light backgrounds, lighter on
     * dark ones.
     */
    public static int getComparisonColor(int background) {
        // Forcing alpha to 0xFF makes the result opaque even for a transparent background. White
        // has luminance 1.0 and moves 30% toward black, giving 179 per channel; black moves 30%
        // toward white, giving 77. A luminance of exactly 0.5 takes the lighter branch.
        int opaque = background | 0xff000000;
        return luminance(opaque) > 0.5 ? blend(opaque, Color.BLACK, 0.3f) : blend(opaque, Color.WHITE, 0.3f);
    }

    /**
     * The grid colour for a page background.
     */
    public static int calculateContrastingColor(int background) {
        return getComparisonColor(background);
    }

    /**
     * The RGB inverse, alpha kept.
     */
    public static int getInverseColor(int color) {
        // ~ flips every bit, and the masks keep the flipped RGB with the original alpha:
        // 0xFF336699 gives 0xFFCC9966.
        return (color & 0xff000000) | (~color & 0x00ffffff);
    }

    /**
     * A lighter shade of the colour (half way to white), alpha kept.
     */
    public static int getLColor(int color) {
        // Black gives 127.5 per channel, rounded to 128, with the alpha unchanged.
        return blend(color, Color.WHITE, 0.5f);
    }

    /**
     * HSV comparison of colours.
     */
    public static class HSV {
        /**
         * True when the two colours look alike: both nearly black, both grey of similar
         * brightness, or hue, saturation and brightness all close.
         */
        public static boolean nearColor(int color1, int color2) {
            float[] a = new float[3];
            float[] b = new float[3];
            // colorToHSV gives hue in degrees 0..360 and saturation and value in 0..1; alpha is
            // ignored.
            Color.colorToHSV(color1, a);
            Color.colorToHSV(color2, b);
            // Very dark colours match whatever their hue.
            if (a[2] < 0.15f && b[2] < 0.15f) {
                return true;
            }
            boolean greyA = a[1] < 0.15f;
            boolean greyB = b[1] < 0.15f;
            // A grey never matches a coloured colour; two greys match when their brightness
            // differs by less than 0.2.
            if (greyA || greyB) {
                return greyA && greyB && Math.abs(a[2] - b[2]) < 0.2f;
            }
            float dh = Math.abs(a[0] - b[0]);
            // Hue wraps around: 350 and 10 differ by 340 one way and 20 the other, so the smaller
            // 20 is used and passes the limit of 30.
            dh = Math.min(dh, 360 - dh);
            return dh < 30 && Math.abs(a[1] - b[1]) < 0.3f && Math.abs(a[2] - b[2]) < 0.3f;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Bitmaps
    // ---------------------------------------------------------------------------------------------

    /**
     * The drawable resource as a bitmap (vector drawables are drawn at their own size), or null.
     */
    public static Bitmap getBitmapFromDrawable(Context context, int resId) {
        Drawable drawable;
        try {
            drawable = context.getResources().getDrawable(resId, context.getTheme());
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "no drawable " + resId);
            return null;
        }
        // A bitmap drawable hands back the bitmap it already holds; only other drawables are drawn
        // into a new one.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, such as plain colours, report -1; the minimum of 1
        // keeps createBitmap from failing and gives a 1x1 bitmap.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A QR code of the text. characterSet and errorCorrection (L, M, Q, H) may be null for the
     * defaults (UTF-8, M); margin is the quiet zone in modules ("1"), null or blank for the default.
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, String characterSet,
                                            String errorCorrection, String margin, int colorBlack, int colorWhite) {
        if (content == null || content.isEmpty() || width <= 0 || height <= 0) {
            return null;
        }
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, characterSet != null && !characterSet.isEmpty() ? characterSet : "UTF-8");
            if (errorCorrection != null && !errorCorrection.isEmpty()) {
                hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
            }
            if (margin != null && !margin.trim().isEmpty()) {
                hints.put(EncodeHintType.MARGIN, margin.trim());
            }
            // Any encoding failure, such as text too long for a QR code or an unknown error
            // correction name, ends in the catch below and gives null.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major order: pixel (x, y) sits at y * width + x, the layout setPixels
                    // reads with a stride of width.
                    pixels[y * width + x] = matrix.get(x, y) ? colorBlack : colorWhite;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            Log.w(TAG, "qr code: " + e);
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Network, device
    // ---------------------------------------------------------------------------------------------

    public static boolean isNetworkAvailed(ConnectivityManager cm) {
        if (cm == null) {
            return false;
        }
        // Only the currently active network is checked; with none active there is no connection.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        // getSystemService may answer null, which isNetworkAvailed treats as no network.
        return isNetworkAvailed((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * The hardware address of the named interface as upper-case hex pairs joined by colons; "" when
     * no interface of that name has one.
     */
    public static String getMacAdress(Context context, String iface) throws SocketException {
        Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
        if (all == null) {
            return "";
        }
        // Collections.list copies the enumeration so a for-each can walk it. The first interface
        // with exactly that name and a hardware address wins; interfaces without one, such as
        // loopback, are skipped.
        for (NetworkInterface ni : Collections.list(all)) {
            if (!ni.getName().equals(iface)) {
                continue;
            }
            byte[] bytes = ni.getHardwareAddress();
            if (bytes == null || bytes.length == 0) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // %02X formats a byte as its unsigned value: 0x0A gives 0A and -1 gives FF.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * The NoteWareFileInfo of the given path in the list, or null.
     */
    public static NoteWareFileInfo findNoteWareFileInfo(String path, List<NoteWareFileInfo> files) {
        if (path == null || files == null) {
            return null;
        }
        for (NoteWareFileInfo info : files) {
            // An exact, case-sensitive path match; null entries are skipped and the first match
            // wins.
            if (info != null && path.equals(info.path)) {
                return info;
            }
        }
        return null;
    }

    private static Class<?> systemProperties() throws ClassNotFoundException {
        // A hidden platform class, outside the public SDK, so it is reached by reflection.
        return Class.forName("android.os.SystemProperties");
    }

    /**
     * An Android system property (android.os.SystemProperties), or def when it is unset or cannot
     * be read.
     */
    public static String getSystemProperty(String key, String def) {
        try {
            Method get = systemProperties().getMethod("get", String.class, String.class);
            // A static method, so the receiver is null; SystemProperties.get itself returns def
            // for an unset key.
            Object value = get.invoke(null, key, def);
            return value instanceof String ? (String) value : def;
        } catch (Throwable e) {
            // Catching Throwable covers missing classes or methods, refused access and errors
            // thrown inside the call.
            Log.w(TAG, "get property " + key + ": " + e);
            return def;
        }
    }

    /**
     * Sets an Android system property; only system apps may, so a refusal is logged and ignored.
     */
    public static void setSystemProperty(String key, String value) {
        try {
            Method set = systemProperties().getMethod("set", String.class, String.class);
            // Errors thrown by set arrive wrapped in an InvocationTargetException and are logged
            // below.
            set.invoke(null, key, value);
        } catch (Throwable e) {
            Log.w(TAG, "set property " + key + ": " + e);
        }
    }
}
