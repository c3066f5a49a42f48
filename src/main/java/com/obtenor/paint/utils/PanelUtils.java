/*
 * Mostly stateless helpers, with two kinds of shared state. The licence fields are written by
 * notacc and rechecked by valid under the class lock, while isValid reads the volatile flag
 * without locking. A per-thread start time is set by startTime and read by flagTime. The geometry
 * helpers work on Android Rect, RectF, Region and Path; rectToRegion builds a swept area by
 * joining the corners of two rects with a monotone-chain convex hull. The width helpers all derive
 * from getPenWidth, and the canvas, broadcast and log helpers wrap single platform calls with null
 * checks.
 */
package com.obtenor.paint.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.SystemClock;
import android.util.Log;

import com.obtenor.paint.pen.StrokeState;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Static helpers of the panel: geometry on Rect/RectF/Region, stroke width curves, timing logs,
 * and the device licence state.
 */
public class PanelUtils {

    private static final String TAG = "PanelUtils";

    /** Broadcast sent when the eraser starts; extra ERASE_MODE_EXTRA tells whether it is on. */
    public static final String ACTION_ERASE_MODE = "action.panel.erase_mode";
    public static final String ERASE_MODE_EXTRA = "erase_mode:enable";

    // ---------------------------------------------------------------------------------------------
    // Device licence. The sign file holds the device MAC encrypted with the maker's private key;
    // it is accepted only when RSA.decryptByPublic (the public key comes from the native library)
    // gives back this device's MAC. Without that key nothing is ever accepted.
    // ---------------------------------------------------------------------------------------------

    private static volatile boolean licenceValid = false;
    /**
     * Inputs of the last notacc call, kept so valid can run the check again without being passed
     * them; null until then and after init.
     */
    private static String lastSign = null;
    private static String lastMac = null;

    /**
     * Starts the licence state afresh: not valid until a sign is accepted.
     */
    public static synchronized void init() {
        licenceValid = false;
        lastSign = null;
        lastMac = null;
    }

    /**
     * Checks the sign against the MAC and keeps the outcome for isValid. Returns true when the sign
     * is NOT accepted (no sign, no MAC, no key, or a sign made for another device).
     */
    public static synchronized boolean notacc(String sign, String mac) {
        lastSign = sign;
        lastMac = mac;
        // The pair is stored even when it is rejected, so a later valid call rechecks that same
        // rejected pair.
        licenceValid = verify(sign, mac);
        return !licenceValid;
    }

    /**
     * Checks the last sign and MAC given to notacc again and returns the outcome, which isValid
     * then reports. With none given, the device is not valid.
     */
    public static synchronized boolean valid() {
        licenceValid = verify(lastSign, lastMac);
        return licenceValid;
    }

    public static boolean isValid() {
        // Reads the flag without taking the lock; volatile makes the latest result of notacc or
        // valid visible to any thread.
        return licenceValid;
    }

    private static boolean verify(String sign, String mac) {
        // Blank input is refused before any decryption is tried.
        if (sign == null || mac == null || sign.trim().isEmpty() || mac.trim().isEmpty()) {
            return false;
        }
        try {
            String plain = RSA.decryptByPublic(sign.trim());
            // Both sides are trimmed and compared ignoring case, so a MAC written in lower-case
            // hex matches the upper-case form getMac produces.
            return plain != null && plain.trim().equalsIgnoreCase(mac.trim());
        } catch (Exception e) {
            // Any exception from the decryption counts as not accepted; only its message is
            // logged.
            Log.w(TAG, "sign not accepted: " + e.getMessage());
            return false;
        }
    }

    /**
     * The hardware address of the named interface as upper-case hex pairs joined by colons, or ""
     * when there is no such interface or it has no address.
     */
    public static String getMac(String iface) {
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            if (all == null) {
                return "";
            }
            for (NetworkInterface ni : Collections.list(all)) {
                // Names must match exactly, case included.
                if (!ni.getName().equals(iface)) {
                    continue;
                }
                byte[] bytes = ni.getHardwareAddress();
                // An interface that matches by name but has no address ends the search with "",
                // without looking at the interfaces after it.
                if (bytes == null || bytes.length == 0) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // %02X prints a byte as unsigned, so -1 gives FF. Six bytes give 17
                    // characters: 12 hex digits and 5 colons.
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // A SocketException from the listing lands here and yields the same "" as a missing
            // interface.
            Log.w(TAG, "getMac " + iface + ": " + e);
        }
        return "";
    }

    // ---------------------------------------------------------------------------------------------
    // Rects and regions
    // ---------------------------------------------------------------------------------------------

    /**
     * The rect spanned by two corners given in any order.
     */
    public static Rect buildRect(int x1, int y1, int x2, int y2) {
        // Example: corners (10, 5) and (2, 8) give left 2, top 5, right 10, bottom 8.
        return new Rect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
    }

    public static Rect buildRect(float x1, float y1, float x2, float y2) {
        // Floor on the low corner and ceil on the high one, so the int rect always covers the
        // float span: (1.5, 2.2) and (3.1, 0.9) give left 1, top 0, right 4, bottom 3.
        return new Rect((int) Math.floor(Math.min(x1, x2)), (int) Math.floor(Math.min(y1, y2)),
                (int) Math.ceil(Math.max(x1, x2)), (int) Math.ceil(Math.max(y1, y2)));
    }

    /**
     * A square of half-size halfWidth (horizontal) and halfHeight (vertical) around x, y.
     */
    public static Rect newRect(int x, int y, int halfWidth, int halfHeight) {
        // Width comes out 2 * halfWidth and height 2 * halfHeight, centred on x, y.
        return new Rect(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
    }

    public static RectF rect2RectF(Rect rect) {
        return new RectF(rect);
    }

    /**
     * The smallest Rect holding the RectF.
     */
    public static Rect rectF2Rect(RectF rect) {
        Rect r = new Rect();
        // roundOut floors left and top and ceils right and bottom.
        rect.roundOut(r);
        return r;
    }

    /**
     * Sets dst to the smallest Rect holding src, grown by pad on every side, and returns dst.
     */
    public static Rect rectFtoRect(RectF src, Rect dst, int pad) {
        src.roundOut(dst);
        // A negative inset grows the rect: pad 2 turns (0, 0, 10, 10) into (-2, -2, 12, 12).
        dst.inset(-pad, -pad);
        return dst;
    }

    /**
     * Sets dst to src grown by pad on every side.
     */
    public static void rectToRectF(Rect src, RectF dst, float pad) {
        dst.set(src.left - pad, src.top - pad, src.right + pad, src.bottom + pad);
    }

    /**
     * Grows rect by width on every side (rounded up to whole pixels) and returns it.
     */
    public static Rect rectAddWidth(Rect rect, float width) {
        // Rounding up means a width of 0.3 still grows the rect by one whole pixel on each side.
        int w = (int) Math.ceil(width);
        rect.inset(-w, -w);
        return rect;
    }

    public static void rectFAddWidth(RectF rect, int width) {
        // The int width is widened to float; rect is changed in place and nothing is returned.
        rect.inset(-width, -width);
    }

    public static boolean isRectImpact(Rect a, Rect b) {
        // Rect.intersects uses strict comparisons, so rects that only share an edge do not count.
        return a != null && b != null && Rect.intersects(a, b);
    }

    public static boolean isRectFImpact(RectF a, RectF b) {
        return a != null && b != null && RectF.intersects(a, b);
    }

    public static boolean isRectIntersectRegion(Rect rect, Region region) {
        // An empty rect or region can share no pixel, so the answer is false before any region is
        // built.
        if (rect == null || region == null || rect.isEmpty() || region.isEmpty()) {
            return false;
        }
        Region r = new Region(rect);
        // op returns whether the result is non-empty, which is the answer. r is a scratch region,
        // so the caller's region is left unchanged.
        return r.op(region, Region.Op.INTERSECT);
    }

    /**
     * True when every pixel of rect lies inside region.
     */
    public static boolean regionContainsRect(Region region, Rect rect) {
        if (region == null || rect == null || rect.isEmpty() || region.isEmpty()) {
            return false;
        }
        Region r = new Region(rect);
        // Taking region away from the rect leaves only the rect pixels outside it; nothing left
        // means the rect is covered.
        r.op(region, Region.Op.DIFFERENCE);
        return r.isEmpty();
    }

    /**
     * The area swept by a rect moving from one position to another: the convex hull of both.
     */
    public static Region rectToRegion(Rect from, Rect to) {
        // bounds is also the clip for setPath, so the hull region never reaches past the area the
        // two rects span.
        Rect bounds = new Rect(from);
        bounds.union(to);
        Region region = new Region();
        // bounds is empty only when both rects are; then the empty region is returned before any
        // hull is built.
        if (bounds.isEmpty()) {
            return region;
        }
        List<PointF> corners = new ArrayList<>();
        // Eight corners, four per rect; for a straight move their hull is the outline of
        // everything the rect passes over.
        for (Rect r : new Rect[]{from, to}) {
            corners.add(new PointF(r.left, r.top));
            corners.add(new PointF(r.right, r.top));
            corners.add(new PointF(r.right, r.bottom));
            corners.add(new PointF(r.left, r.bottom));
        }
        List<PointF> hull = convexHull(corners);
        Path path = new Path();
        for (int i = 0; i < hull.size(); i++) {
            PointF p = hull.get(i);
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        path.close();
        if (!region.setPath(path, new Region(bounds))) {
            // a degenerate hull (both rects on one line): the bounds are the sweep
            region.set(bounds);
        }
        return region;
    }

    private static List<PointF> convexHull(List<PointF> points) {
        List<PointF> pts = new ArrayList<>(points);
        // The monotone chain needs the points sorted by x, then by y.
        Collections.sort(pts, (a, b) -> a.x != b.x ? Float.compare(a.x, b.x) : Float.compare(a.y, b.y));
        int n = pts.size();
        // 2n slots hold the lower and upper chains together.
        PointF[] hull = new PointF[2 * n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            // A cross product of 0 or less means the last two edges do not turn the required way
            // or lie in line, so the middle point is dropped. Points in line are therefore left
            // off the hull.
            while (k >= 2 && cross(hull[k - 2], hull[k - 1], pts.get(i)) <= 0) {
                k--;
            }
            hull[k++] = pts.get(i);
        }
        // The upper chain runs back from the second-to-last point; t keeps it from popping points
        // of the finished lower chain.
        for (int i = n - 2, t = k + 1; i >= 0; i--) {
            while (k >= t && cross(hull[k - 2], hull[k - 1], pts.get(i)) <= 0) {
                k--;
            }
            hull[k++] = pts.get(i);
        }
        // The last point added repeats the first, so k - 1 points are returned. Two 10-wide
        // squares, one moved 5 to the right, give the 4 corners of their joint rect.
        return new ArrayList<>(Arrays.asList(hull).subList(0, Math.max(0, k - 1)));
    }

    private static float cross(PointF o, PointF a, PointF b) {
        // Its sign gives the turn from o->a to o->b; zero means the three points lie on one line.
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }

    /**
     * The bounds of the points; an empty RectF for no points.
     */
    public static RectF pointsToRect(List<PointF> points) {
        RectF rect = new RectF();
        if (points == null || points.isEmpty()) {
            return rect;
        }
        PointF first = points.get(0);
        // Seeding with the first point matters because union(x, y) only widens the rect; starting
        // from a fresh RectF would drag the origin into the bounds.
        rect.set(first.x, first.y, first.x, first.y);
        for (PointF p : points) {
            rect.union(p.x, p.y);
        }
        return rect;
    }

    /**
     * Ray casting: true when the point lies inside the polygon given by its corners in order.
     */
    public static boolean isPointInPolygon(PointF point, List<PointF> polygon) {
        if (point == null || polygon == null || polygon.size() < 3) {
            return false;
        }
        boolean inside = false;
        int n = polygon.size();
        // j trails i by one and starts at the last corner, so the closing edge from last to first
        // is included.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            PointF a = polygon.get(i);
            PointF b = polygon.get(j);
            // An edge counts only when it straddles the horizontal line through the point, which
            // also keeps b.y - a.y from being zero in the division. Each such edge to the right of
            // the point flips inside.
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * True when segment (x1,y1)-(x2,y2) and segment (x3,y3)-(x4,y4) meet, touching included.
     */
    public static boolean isIntersectLine(float x1, float y1, float x2, float y2,
                                          float x3, float y3, float x4, float y4) {
        // d1 and d2 tell on which side of the second segment each end of the first lies; d3 and d4
        // do the same the other way round.
        float d1 = direction(x3, y3, x4, y4, x1, y1);
        float d2 = direction(x3, y3, x4, y4, x2, y2);
        float d3 = direction(x1, y1, x2, y2, x3, y3);
        float d4 = direction(x1, y1, x2, y2, x4, y4);
        // Strictly opposite signs on both pairs mean a proper crossing.
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
            return true;
        }
        // A zero means an end point lies on the other segment's line, and the box test decides
        // whether it lies on the segment itself. (0,0)-(2,0) and (2,0)-(2,5) meet at (2,0) through
        // d2 and return true.
        return (d1 == 0 && onSegment(x3, y3, x4, y4, x1, y1))
                || (d2 == 0 && onSegment(x3, y3, x4, y4, x2, y2))
                || (d3 == 0 && onSegment(x1, y1, x2, y2, x3, y3))
                || (d4 == 0 && onSegment(x1, y1, x2, y2, x4, y4));
    }

    private static float direction(float ax, float ay, float bx, float by, float px, float py) {
        return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
    }

    private static boolean onSegment(float ax, float ay, float bx, float by, float px, float py) {
        return Math.min(ax, bx) <= px && px <= Math.max(ax, bx)
                && Math.min(ay, by) <= py && py <= Math.max(ay, by);
    }

    /**
     * True when the segment between the two stroke points crosses or lies in the rect.
     */
    public static boolean isLineIntersectRect(StrokeState from, StrokeState to, Rect rect) {
        if (from == null || to == null || rect == null || rect.isEmpty()) {
            return false;
        }
        // The casts truncate toward zero, and Rect.contains excludes the right and bottom edges,
        // so an end point on those edges is left to the edge tests below.
        if (rect.contains((int) from.x, (int) from.y) || rect.contains((int) to.x, (int) to.y)) {
            return true;
        }
        float l = rect.left, t = rect.top, r = rect.right, b = rect.bottom;
        // A segment with both ends outside can still cross the rect, so it is tested against the
        // top, right, bottom and left edges in turn.
        return isIntersectLine(from.x, from.y, to.x, to.y, l, t, r, t)
                || isIntersectLine(from.x, from.y, to.x, to.y, r, t, r, b)
                || isIntersectLine(from.x, from.y, to.x, to.y, l, b, r, b)
                || isIntersectLine(from.x, from.y, to.x, to.y, l, t, l, b);
    }

    // ---------------------------------------------------------------------------------------------
    // Stroke width against speed
    // ---------------------------------------------------------------------------------------------

    /**
     * The pen's speed curve: slow strokes come out up to about 1.8 times the width, fast ones
     * thinner. maxDeviation is the speed (pixels per velocity unit) at which the width equals about
     * 0.89 times the input width; the same curve AbstractPen uses on pads.
     */
    public static float getPenWidth(float width, float speed, float maxDeviation) {
        // Zero or less would divide by zero below, so 12 is used instead.
        if (maxDeviation <= 0) {
            maxDeviation = 12f;
        }
        // With deviation 12, speed 0 gives exponent -4, e^-4 ≈ 0.018, w ≈ 4.02, about 2.02 times
        // width. Speed 12 gives e^-2 ≈ 0.135, w ≈ 2.89, about 0.89 times. Speed 24 gives w = 1.2 /
        // 1.28 ≈ 0.94, a negative result.
        double w = 1.2 / (Math.pow(Math.E, -2 * (1 + (maxDeviation - speed) / maxDeviation)) + 0.28);
        return (float) ((w - 2) * width);
    }

    /**
     * The pencil follows the pen curve with the usual deviation of 12.
     */
    public static float getPencilV(float width, float speed) {
        // Clamped at 0 because the pen curve drops below zero once speed passes about 1.43 times
        // the deviation, near 17.2 here.
        return Math.max(0, getPenWidth(width, speed, 12f));
    }

    /**
     * The brush follows the pen curve up to the given top speed and is scaled by 0.4; callers
     * multiply by 2.5, so a slow brush matches the pen.
     */
    public static float getBrushWidth(float width, float speed, int maxSpeed) {
        // Speeds above maxSpeed are capped, so the result never falls below the value at maxSpeed,
        // about 0.89 * 0.4 ≈ 0.36 times width. With maxSpeed 0 or less nothing is capped and the
        // deviation is 12.
        return getPenWidth(width, Math.min(speed, maxSpeed > 0 ? maxSpeed : speed), maxSpeed > 0 ? maxSpeed : 12f) * 0.4f;
    }

    // ---------------------------------------------------------------------------------------------
    // Canvas, bitmaps, screen
    // ---------------------------------------------------------------------------------------------

    public static void cleanCanvas(Canvas canvas) {
        if (canvas != null) {
            // CLEAR mode writes transparent pixels instead of blending, so everything drawn before
            // is removed.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }

    /**
     * Clears a bitmap to transparent so it can be drawn again; null or recycled bitmaps are left.
     */
    public static void cleanBitmap(Bitmap bitmap) {
        // Immutable bitmaps are skipped as well, because eraseColor throws on them.
        if (bitmap != null && !bitmap.isRecycled() && bitmap.isMutable()) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
    }

    /**
     * A capture of the screen, as far as the system lets this app take one (the hidden
     * SurfaceControl.screenshot of older system builds); otherwise a transparent bitmap of that
     * size, so what lies behind counts as empty.
     */
    public static Bitmap screenshot(int width, int height) {
        // Sizes below 1 are raised to 1, since createBitmap refuses a zero width or height.
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        try {
            Class<?> sc = Class.forName("android.view.SurfaceControl");
            // Looked up by reflection because the method is outside the public SDK; a missing
            // class or method, or refused access, falls through to the blank bitmap.
            Object shot = sc.getMethod("screenshot", int.class, int.class).invoke(null, w, h);
            if (shot instanceof Bitmap) {
                Bitmap bmp = (Bitmap) shot;
                // A mutable ARGB_8888 copy lets callers draw on the result; when copy returns
                // null, the capture itself is returned.
                Bitmap copy = bmp.copy(Bitmap.Config.ARGB_8888, true);
                return copy != null ? copy : bmp;
            }
        } catch (Throwable e) {
            // not available to this app
        }
        // A new ARGB_8888 bitmap starts fully transparent.
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Tells the rest of the device that the panel entered (or left) erase mode.
     */
    public static void sendInEraseMode(Context context, boolean inEraseMode) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(ACTION_ERASE_MODE);
        intent.putExtra(ERASE_MODE_EXTRA, inEraseMode);
        // No package or permission is set on the intent, so any receiver registered for
        // ACTION_ERASE_MODE can get it.
        context.sendBroadcast(intent);
    }

    public static boolean compareBytes(byte[] a, byte[] b) {
        // Arrays.equals gives true for two nulls, and false for one null or any difference in
        // length or bytes.
        return Arrays.equals(a, b);
    }

    // ---------------------------------------------------------------------------------------------
    // Logs
    // ---------------------------------------------------------------------------------------------

    private static final ThreadLocal<long[]> startTimes = new ThreadLocal<>();

    /**
     * Starts timing on this thread; flagTime logs the time since.
     */
    public static void startTime(String tag) {
        // One slot per thread; a second startTime on the same thread replaces the earlier start.
        startTimes.set(new long[]{SystemClock.elapsedRealtime()});
        Log.d(TAG, "start " + tag);
    }

    public static void flagTime(String tag) {
        long[] start = startTimes.get();
        // Without an earlier startTime on this thread, only the tag is logged.
        if (start == null) {
            Log.d(TAG, tag);
            return;
        }
        // elapsedRealtime keeps counting through deep sleep, so the gap includes any time the
        // device slept.
        Log.d(TAG, tag + ": " + (SystemClock.elapsedRealtime() - start[0]) + " ms");
    }

    public static void dumpBriefMemory(Context context) {
        Runtime rt = Runtime.getRuntime();
        StringBuilder sb = new StringBuilder();
        // Shifting by 20 divides bytes by 1048576 and drops the remainder, so every figure is
        // whole megabytes rounded down.
        sb.append("heap used ").append((rt.totalMemory() - rt.freeMemory()) >> 20).append(" MB of ")
                .append(rt.maxMemory() >> 20).append(" MB");
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(info);
                sb.append(", device available ").append(info.availMem >> 20).append(" MB of ")
                        .append(info.totalMem >> 20).append(" MB").append(info.lowMemory ? " (low)" : "");
                // getMemoryClass is the heap limit in megabytes the device suggests for each app.
                sb.append(", class ").append(am.getMemoryClass()).append(" MB");
            }
        }
        Log.i(TAG, sb.toString());
    }
}
