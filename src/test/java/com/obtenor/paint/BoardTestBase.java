/*
 * Before each test, builds a plain activity hosting an 800 by 600 PanelView wired to a
 * PanelManager, and applies pen and eraser settings. It then creates an infinite note and restores
 * it, so the board has a current page. Subclasses drive the board with synthetic MotionEvents
 * dispatched to the view and read back the materials list or a rendered page bitmap. The board
 * posts work to the main looper and to its own threads, so every input helper ends with idle() and
 * await polls a condition the same way. tearDownBoard frees the manager after each test.
 */
package com.obtenor.paint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.gson.NoteInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * A board as the drawing screen sets one up: a PanelManager made the way the app makes it, its
 * PanelView hosted in an activity (in place of the drawing screen's PadWhiteBoard), and a new note
 * opened on it. Touches go through the view, as a pen on the screen would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public abstract class BoardTestBase {
    /**
     * The view's layout size in pixels, and also the size passed to pm.init.
     */
    protected static final int W = 800;
    protected static final int H = 600;

    protected Activity activity;
    protected PanelManager pm;
    protected PanelView view;
    protected String notePath;
    /**
     * Set at ACTION_DOWN by stroke and twoFingers, so every event of one gesture carries the same
     * down time.
     */
    private long downTime;

    @Before
    public void setUpBoard() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PanelManager.setCustomer("pad");
        PanelManager.setOnCopyListener(hasCopy -> { });
        pm = new PanelManager()
                .setDefaultBackgroundColor(Color.WHITE)
                .setDefaultBackgroundMovable(true)
                .setPhone(true)
                .setSignelVersion(false)
                .setShowFullOffice(false)
                .setEnableOffice(false)
                .create(activity, true);
        view = new PanelView(activity, pm);
        FrameLayout host = new FrameLayout(activity);
        host.addView(view, new FrameLayout.LayoutParams(W, H));
        activity.setContentView(host);
        pm.setContext(activity);
        pm.setBoard(view);
        // init receives the view's surface holder and the same W by H as the layout params.
        pm.init(view.getHolder(), W, H);
        // the engine settings the drawing screen gives a new board (initPanelManager)
        float density = activity.getResources().getDisplayMetrics().density;
        // Scaled by density; with Robolectric's default mdpi density of 1 the pen is 3 pixels
        // wide.
        pm.setPenWidth(3 * density);
        pm.setPenColor(Color.BLACK);
        pm.setSupportSizeErase(false);
        float[][] erase = {{.5f, 40f * density, 40f * density}};
        // The same one-entry array serves as both the standard and the current erase size.
        pm.setStdEraseSize(erase);
        pm.setEraseSize(erase);
        pm.setEraseRealtime(true);
        DocumentInfo doc = pm.newNote(NoteInfo.NoteType.infinite, PanelManager.NOTE_FILE_DIR, null, true);
        notePath = doc.filePath;
        // The new note's path is kept in notePath. restoreNote opens it on the board, and idle
        // lets the loading finish before the test body runs.
        pm.restoreNote(notePath);
        idle();
    }

    @After
    public void tearDownBoard() {
        // pm is null when setup failed before create, leaving nothing to free.
        if (pm == null) return;
        pm.free();
        idle();
    }

    /** Runs what the board posted to the main thread, and gives its worker threads time to finish. */
    protected void idle() {
        // Three rounds of draining the main looper. SystemClock.sleep advances Robolectric's clock
        // by 1 ms for delayed posts, and Thread.sleep gives real worker threads 30 ms. A final
        // drain runs whatever those threads posted last.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(1);
            try {
                Thread.sleep(30);
            } catch (InterruptedException ignored) {
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (running the main thread's work) until the check holds, at most three seconds. */
    protected boolean await(java.util.function.BooleanSupplier check) {
        // 100 rounds of about 90 ms of real sleep each give the three-second limit. The check is
        // evaluated once more after the loop, so the return value reflects its final state.
        for (int i = 0; i < 100 && !check.getAsBoolean(); i++) {
            idle();
        }
        return check.getAsBoolean();
    }

    /** A stylus (or, with finger, a finger) drawn through the points (x0, y0, x1, y1, ...). */
    protected void stroke(boolean finger, float... xy) {
        // xy needs at least one pair; a single pair gives a tap, DOWN then UP at the same point.
        // An empty array throws ArrayIndexOutOfBoundsException.
        downTime = SystemClock.uptimeMillis();
        int tool = finger ? MotionEvent.TOOL_TYPE_FINGER : MotionEvent.TOOL_TYPE_STYLUS;
        touch(MotionEvent.ACTION_DOWN, tool, xy[0], xy[1]);
        // Every pair after the first becomes a MOVE, and UP repeats the last point.
        for (int i = 2; i < xy.length; i += 2) {
            touch(MotionEvent.ACTION_MOVE, tool, xy[i], xy[i + 1]);
        }
        touch(MotionEvent.ACTION_UP, tool, xy[xy.length - 2], xy[xy.length - 1]);
        idle();
    }

    protected void stroke(float... xy) {
        stroke(false, xy);
    }

    private void touch(int action, int tool, float x, float y) {
        touch(action, tool, new float[]{x, y});
    }

    /** One event with a pointer at each (x, y) pair of xy. */
    protected void touch(int action, int tool, float[] xy) {
        // Advances the clock 20 ms per event, so each event time differs from the previous one and
        // from downTime.
        SystemClock.sleep(20);
        // An odd trailing value in xy is ignored by the integer division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids are the pair positions, so the first pair is always id 0 and ids stay
            // stable across a gesture.
            props[i].id = i;
            props[i].toolType = tool;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 0.6f;
            coords[i].size = 0.05f;
        }
        // The source argument differs for stylus and finger, following the tool type. Meta,
        // button, edge and flag arguments are zero, and the precision is 1.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords,
                0, 0, 1f, 1f, 0, 0, tool == MotionEvent.TOOL_TYPE_STYLUS ? 0x4002 : 0x1002, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers put down at (x0, y0) and (x1, y1), moved through the later pairs, then lifted. */
    protected void twoFingers(float[]... positions) {
        downTime = SystemClock.uptimeMillis();
        int finger = MotionEvent.TOOL_TYPE_FINGER;
        float[] first = positions[0];
        touch(MotionEvent.ACTION_DOWN, finger, new float[]{first[0], first[1]});
        // The index shifted into the action marks pointer index 1 going down. This event carries
        // both pairs, while the DOWN before it carried only the first.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), finger, first);
        for (int i = 1; i < positions.length; i++) {
            touch(MotionEvent.ACTION_MOVE, finger, positions[i]);
        }
        float[] last = positions[positions.length - 1];
        // Pointer 1 goes up with both positions of the last pair, then UP ends the gesture with
        // pointer 0 alone.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), finger, last);
        touch(MotionEvent.ACTION_UP, finger, new float[]{last[0], last[1]});
        idle();
    }

    protected List<Material> materials() {
        // A fresh list, so materials added later do not change a list a test already holds.
        return new ArrayList<>(pm.getMaterials());
    }

    /** The current page as a picture, its origin at the screen's top left (scale 1). */
    protected Bitmap pageBitmap() {
        return pm.getSuitBitmap(pm.getCurrentPageIndex(), false, null, null);
    }

    protected static void save(Bitmap bitmap, String name) {
        try {
            // The path is relative to the working directory, under target/board with .png
            // appended. An IOException is rethrown unchecked.
            java.io.File out = new java.io.File("target/board/" + name + ".png");
            out.getParentFile().mkdirs();
            try (java.io.FileOutputStream os = new java.io.FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** How many pixels of the bitmap inside the box are near black (the pen's colour, not the grid's). */
    protected static int inkPixels(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        // The box is clamped to the bitmap with right and bottom exclusive, so a box partly
        // outside counts only the part inside.
        for (int y = Math.max(0, top); y < Math.min(bitmap.getHeight(), bottom); y++) {
            for (int x = Math.max(0, left); x < Math.min(bitmap.getWidth(), right); x++) {
                int c = bitmap.getPixel(x, y);
                // Counts pixels with alpha over 128 and a channel sum under 240 of 765. Pure black
                // counts; a grey of 80 per channel sums to exactly 240 and does not.
                if (Color.alpha(c) > 128 && Color.red(c) + Color.green(c) + Color.blue(c) < 240) {
                    count++;
                }
            }
        }
        return count;
    }
}
