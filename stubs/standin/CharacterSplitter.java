// The work of the chai stand-in's split (stubs/native/chai.c hands its arguments here through JNI):
// cuts a page image into single characters by the gaps in the ink. The page is the caller's OpenCV Mat
// (CV_8UC4 RGBA, premultiplied, as HandwritingRecognizer makes it with bitmapToMat), read, never freed:
// its pen strokes drawn white on black (PanelManager.getPureBitmap). Ink: the pixels whose grey value
// (drawn on black) is more than 64. Rows without ink cut the page into lines, top to bottom; columns
// without ink (within a line) cut a line into characters, left to right, each trimmed to its ink. Each
// character gives five longs: the address of a new Mat holding its part of the page (a copy, CV_8UC4),
// then its left, top, right and bottom (right and bottom exclusive). The new Mat belongs to the caller,
// who wraps it with new Mat(addr) and releases it: no Java object here deletes it. The slice height the
// device cuts a long page into (split's page) is not needed: the whole page is read at once.
package standin;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

import java.util.ArrayList;
import java.util.List;

public final class CharacterSplitter {

    private static final int INK = 64;

    /** A Mat whose Java object never deletes its native object (Mat's finalize does): someone else owns it. */
    private static final class NotOwned extends Mat {
        NotOwned() {
            super();
        }

        NotOwned(long addr) {
            super(addr);
        }

        @Override
        protected void finalize() {
        }
    }

    public static long[] split(long srcAddr, int page) {
        Mat src = new NotOwned(srcAddr);
        int w = src.cols();
        int h = src.rows();
        byte[] px = new byte[w * h * 4];
        if (w * h > 0) {
            src.get(0, 0, px);
        }
        boolean[] ink = new boolean[w * h];
        for (int i = 0; i < w * h; i++) {
            ink[i] = grey(px, i) > INK;
        }
        List<Long> out = new ArrayList<>();
        for (int top = 0; top < h; ) {
            int bottom = top;
            while (bottom < h && inkIn(ink, w, 0, w, bottom, bottom + 1)) {
                bottom++;
            }
            for (int left = 0; bottom > top && left < w; ) {
                int right = left;
                while (right < w && inkIn(ink, w, right, right + 1, top, bottom)) {
                    right++;
                }
                if (right > left) {
                    int t = top, b = bottom;
                    while (!inkIn(ink, w, left, right, t, t + 1)) {
                        t++;
                    }
                    while (!inkIn(ink, w, left, right, b - 1, b)) {
                        b--;
                    }
                    Mat character = new NotOwned();
                    src.submat(new Rect(left, t, right - left, b - t)).copyTo(character);
                    out.add(character.getNativeObjAddr());
                    out.add((long) left);
                    out.add((long) t);
                    out.add((long) right);
                    out.add((long) b);
                }
                left = right + 1;
            }
            top = bottom + 1;
        }
        long[] result = new long[out.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = out.get(i);
        }
        return result;
    }

    private static boolean inkIn(boolean[] ink, int w, int left, int right, int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (ink[y * w + x]) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Grey value of pixel i (premultiplied RGBA) drawn on black. */
    private static int grey(byte[] px, int i) {
        return ((px[i * 4] & 0xff) * 299 + (px[i * 4 + 1] & 0xff) * 587 + (px[i * 4 + 2] & 0xff) * 114) / 1000;
    }
}
