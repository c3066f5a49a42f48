/*
 * Stand-in for the on-device handwriting classifier (ai.handwriting.recognition.classifier, a
 * TF-Lite image classifier with its model; no registry serves it): recognizeImage hands the image of
 * one character to Debian's tesseract, called as the EasyEdge OCR stand-in (InferManager) calls it
 * (the command is the system property "easyedge.tesseract", default "tesseract" on the PATH):
 *  - the image is white ink on black, as HandwritingRecognizer cuts it from the page (pen strokes drawn
 *    white on black); ink: the pixels whose grey value (drawn on black) is more than 64;
 *  - no ink (a blank image): no recognitions;
 *  - otherwise the ink's bounding box, scaled so that its longer side is 28 pixels (the size at which
 *    tesseract reads a single character best), is drawn black on white with a margin of 14 and
 *    written to a temporary PNG; "tesseract <png> stdout --psm 10 -l chi_sim+eng tsv" reads it as one
 *    character; each character of what it reads is a Recognition (title = the character,
 *    confidence = tesseract's confidence / 100, location = the ink's box in the image).
 * create never fails (there is no model file to load) but keeps the IOException of its signature;
 * recognizeImage after close throws IllegalStateException, and when tesseract can't be run or fails,
 * UncheckedIOException.
 */
package ai.handwriting.recognition.classifier;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

    private static final int INK = 64;
    private static final int SIZE = 28;
    private static final int MARGIN = 14;
    private static final long TIMEOUT_SECONDS = 120;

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
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (grey(px[y * w + x]) > INK) {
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
        // each pixel of the scaled box is the mean grey of the pixels it covers, turned black on white
        int bw = right - left + 1, bh = bottom - top + 1;
        float scale = (float) SIZE / Math.max(bw, bh);
        int sw = Math.max(1, Math.round(bw * scale)), sh = Math.max(1, Math.round(bh * scale));
        Bitmap page = Bitmap.createBitmap(sw + 2 * MARGIN, sh + 2 * MARGIN, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        for (int dy = 0; dy < sh; dy++) {
            for (int dx = 0; dx < sw; dx++) {
                int x0 = left + dx * bw / sw, x1 = Math.max(x0 + 1, left + (dx + 1) * bw / sw);
                int y0 = top + dy * bh / sh, y1 = Math.max(y0 + 1, top + (dy + 1) * bh / sh);
                int sum = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        sum += grey(px[y * w + x]);
                    }
                }
                int g = 255 - sum / ((x1 - x0) * (y1 - y0));
                page.setPixel(MARGIN + dx, MARGIN + dy, Color.rgb(g, g, g));
            }
        }
        String tsv;
        try {
            File png = File.createTempFile("classifier", ".png");
            try {
                try (FileOutputStream out = new FileOutputStream(png)) {
                    page.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                tsv = tesseract(png);
            } finally {
                png.delete();
                page.recycle();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // TSV columns: level page_num block_num par_num line_num word_num left top width height conf
        // text; level 5 rows are words
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t", -1);
            if (f.length < 12 || !"5".equals(f[0]) || f[10].startsWith("-")) {
                continue;
            }
            String text = f[11].trim();
            for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
                String title = new String(Character.toChars(text.codePointAt(i)));
                results.add(new Recognition(String.valueOf(results.size()), title, Float.parseFloat(f[10]) / 100f,
                        new RectF(left, top, right + 1, bottom + 1)));
            }
        }
        return results;
    }

    /** Runs tesseract on the PNG, as one character, and gives its TSV. */
    private static String tesseract(File png) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("easyedge.tesseract", "tesseract"),
                png.getAbsolutePath(), "stdout", "--psm", "10", "-l", "chi_sim+eng", "tsv");
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        pb.environment().put("OMP_THREAD_LIMIT", "1");
        Process p = pb.start();
        byte[] out;
        try (InputStream in = p.getInputStream()) {
            out = in.readAllBytes();
        }
        try {
            if (!p.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("tesseract timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
        if (p.exitValue() != 0) {
            throw new IOException("tesseract exit " + p.exitValue());
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    public void close() {
        closed = true;
    }

    /** Grey value of a pixel drawn on black. */
    private static int grey(int argb) {
        int g = (Color.red(argb) * 299 + Color.green(argb) * 587 + Color.blue(argb) * 114) / 1000;
        return Color.alpha(argb) * g / 255;
    }
}
