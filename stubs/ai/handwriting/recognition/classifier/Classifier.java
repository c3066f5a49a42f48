/*
 * Stand-in for the on-device handwriting classifier (ai.handwriting.recognition.classifier, a
 * TF-Lite image classifier with its model; no registry serves it): it has no model and recognises no
 * real character. What recognizeImage computes from the image of one character:
 *  - ink: the pixels whose grey value (composited on white) differs by more than 64 from that of the
 *    top-left pixel (the background);
 *  - no ink (a blank image): no recognitions;
 *  - otherwise one Recognition: the ink's bounding box is cut into 3 x 3 cells, and the cells that
 *    hold ink make a 9-bit mask (bit 0 top-left, row by row); title = the character U+E000 + mask
 *    (Unicode private use area, so it never equals text a user types), confidence = inked cells / 9.
 * The same image always gives the same result. create never fails (there is no model file to load)
 * but keeps the IOException of its signature; recognizeImage after close throws
 * IllegalStateException.
 */
package ai.handwriting.recognition.classifier;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Classifier {

    public enum Device {
        CPU,
        GPU
    }

    public enum Model {
        FLOAT,
        QUANTIZED
    }

    /** One result: id, title (the character), confidence and where it is in the image. */
    public static class Recognition {
        private final String id;
        private final String title;
        private final Float confidence;
        private final RectF location;

        public Recognition(String id, String title, Float confidence, RectF location) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            return location;
        }

        @Override
        public String toString() {
            return "[" + id + "] " + title + " (" + confidence + ")";
        }
    }

    private static final int INK_DIFFERENCE = 64;

    private final Model model;
    private final Device device;
    private final int numThreads;
    private boolean closed;

    private Classifier(Model model, Device device, int numThreads) {
        this.model = model;
        this.device = device;
        this.numThreads = numThreads;
    }

    /** Nothing to prepare: there is no label file or model to load. */
    public static void init(Activity activity) {
    }

    public static Classifier create(Activity activity, Model model, Device device, int numThreads) throws IOException {
        return new Classifier(model, device, numThreads);
    }

    public List<Recognition> recognizeImage(Bitmap bitmap, int sensorOrientation) {
        if (closed) {
            throw new IllegalStateException("classifier closed");
        }
        List<Recognition> results = new ArrayList<>();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= 0 || h <= 0) {
            return results;
        }
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int background = grey(px[0]);
        boolean[] ink = new boolean[w * h];
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (Math.abs(grey(px[y * w + x]) - background) > INK_DIFFERENCE) {
                    ink[y * w + x] = true;
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return results;
        }
        int bw = right - left + 1;
        int bh = bottom - top + 1;
        int mask = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                if (ink[y * w + x]) {
                    int cx = (x - left) * 3 / bw;
                    int cy = (y - top) * 3 / bh;
                    mask |= 1 << (cy * 3 + cx);
                }
            }
        }
        float confidence = Integer.bitCount(mask) / 9f;
        String title = String.valueOf((char) (0xE000 + mask));
        results.add(new Recognition(String.valueOf(mask), title, confidence,
                new RectF(left, top, right + 1, bottom + 1)));
        return results;
    }

    public void close() {
        closed = true;
    }

    /** Grey value of a pixel drawn on white. */
    private static int grey(int argb) {
        int a = Color.alpha(argb);
        int g = (Color.red(argb) * 299 + Color.green(argb) * 587 + Color.blue(argb) * 114) / 1000;
        return 255 - a * (255 - g) / 255;
    }
}
