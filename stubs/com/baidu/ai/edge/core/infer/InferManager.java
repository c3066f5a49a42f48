/*
 * Stand-in for the Baidu EasyEdge SDK (com.baidu.ai.edge.core.infer.InferManager), not served by any
 * registry: the SDK runs its OCR model on the device; this stand-in hands the work to the tesseract
 * command (Debian packages tesseract-ocr, tesseract-ocr-eng, tesseract-ocr-chi-sim; the command is
 * the system property "easyedge.tesseract", default "tesseract" on the PATH).
 * ocr(bitmap, threshold) writes the bitmap to a temporary PNG, runs
 * "tesseract <png> stdout -l <langs> tsv" (langs: chi_sim+eng, or those of the two installed) and
 * turns each text line of the TSV into an OcrResultModel: label = the line's words (joined by a
 * space, except next to Chinese/Japanese/Korean characters), confidence = the mean word confidence
 * / 100, points = the corners of the line's box. Lines under threshold are left out.
 * The config (an InferConfig) is kept; the serial number (EasyEdge activation) is
 * kept and not used: tesseract needs none.
 * Errors (BaseException): 6001 used after destroy, 6002 the image cannot be written, 6003 tesseract
 * cannot be run or fails, 6004 no tesseract language is installed.
 */
package com.baidu.ai.edge.core.infer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.baidu.ai.edge.core.base.BaseConfig;
import com.baidu.ai.edge.core.base.BaseException;
import com.baidu.ai.edge.core.ocr.OcrResultModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class InferManager {
    public static final int ERROR_DESTROYED = 6001;
    public static final int ERROR_WRITE_IMAGE = 6002;
    public static final int ERROR_TESSERACT = 6003;
    public static final int ERROR_NO_LANGUAGE = 6004;

    private static final long TIMEOUT_SECONDS = 120;
    private static String languages;

    private final Context context;
    private final BaseConfig config;
    private final String serialNum;
    private boolean destroyed;

    public InferManager(Context context, BaseConfig config, String serialNum) throws BaseException {
        this.context = context;
        this.config = config;
        this.serialNum = serialNum;
    }

    public synchronized List<OcrResultModel> ocr(Bitmap bitmap, float threshold) throws BaseException {
        if (destroyed) {
            throw new BaseException(ERROR_DESTROYED, "InferManager destroyed");
        }
        File png;
        try {
            png = File.createTempFile("easyedge-ocr", ".png");
        } catch (IOException e) {
            throw new BaseException(ERROR_WRITE_IMAGE, "cannot write image", e);
        }
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new BaseException(ERROR_WRITE_IMAGE, "cannot encode image");
                }
            } catch (IOException e) {
                throw new BaseException(ERROR_WRITE_IMAGE, "cannot write image", e);
            }
            String tsv = run(tesseract(), png.getAbsolutePath(), "stdout", "-l", languages(), "tsv");
            return toResults(tsv, threshold);
        } finally {
            png.delete();
        }
    }

    public synchronized void destroy() throws BaseException {
        destroyed = true;
    }

    private static String tesseract() {
        return System.getProperty("easyedge.tesseract", "tesseract");
    }

    /** chi_sim+eng, or those of the two that are installed; asked of tesseract once. */
    private static synchronized String languages() throws BaseException {
        if (languages == null) {
            String list = run(tesseract(), "--list-langs");
            List<String> installed = new ArrayList<>();
            for (String line : list.split("\n")) {
                installed.add(line.trim());
            }
            StringBuilder sb = new StringBuilder();
            for (String lang : new String[]{"chi_sim", "eng"}) {
                if (installed.contains(lang)) {
                    sb.append(sb.length() == 0 ? "" : "+").append(lang);
                }
            }
            if (sb.length() == 0) {
                throw new BaseException(ERROR_NO_LANGUAGE, "tesseract has neither chi_sim nor eng");
            }
            languages = sb.toString();
        }
        return languages;
    }

    private static String run(String... command) throws BaseException {
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        pb.environment().put("OMP_THREAD_LIMIT", "1");
        try {
            Process p = pb.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            if (!p.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new BaseException(ERROR_TESSERACT, "tesseract timed out");
            }
            if (p.exitValue() != 0) {
                throw new BaseException(ERROR_TESSERACT, "tesseract exit " + p.exitValue());
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new BaseException(ERROR_TESSERACT, "cannot run tesseract", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BaseException(ERROR_TESSERACT, "interrupted", e);
        }
    }

    private static class Line {
        final StringBuilder text = new StringBuilder();
        float confidenceSum;
        int words;
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right, bottom;
    }

    /**
     * TSV columns: level page_num block_num par_num line_num word_num left top width height conf
     * text; level 5 rows are words.
     */
    private static List<OcrResultModel> toResults(String tsv, float threshold) {
        Map<String, Line> lines = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t", -1);
            if (f.length < 12 || !"5".equals(f[0])) {
                continue;
            }
            String word = f[11].trim();
            float conf;
            int left, top, width, height;
            try {
                conf = Float.parseFloat(f[10]);
                left = Integer.parseInt(f[6]);
                top = Integer.parseInt(f[7]);
                width = Integer.parseInt(f[8]);
                height = Integer.parseInt(f[9]);
            } catch (NumberFormatException e) {
                continue;
            }
            if (word.isEmpty() || conf < 0) {
                continue;
            }
            String key = f[1] + "/" + f[2] + "/" + f[3] + "/" + f[4];
            Line line = lines.get(key);
            if (line == null) {
                line = new Line();
                lines.put(key, line);
            }
            if (line.text.length() > 0 && !isCjk(line.text.codePointBefore(line.text.length()))
                    && !isCjk(word.codePointAt(0))) {
                line.text.append(' ');
            }
            line.text.append(word);
            line.confidenceSum += conf;
            line.words++;
            line.left = Math.min(line.left, left);
            line.top = Math.min(line.top, top);
            line.right = Math.max(line.right, left + width);
            line.bottom = Math.max(line.bottom, top + height);
        }
        List<OcrResultModel> results = new ArrayList<>();
        for (Line line : lines.values()) {
            float confidence = line.confidenceSum / line.words / 100f;
            if (confidence < threshold) {
                continue;
            }
            List<Point> points = new ArrayList<>();
            points.add(new Point(line.left, line.top));
            points.add(new Point(line.right, line.top));
            points.add(new Point(line.right, line.bottom));
            points.add(new Point(line.left, line.bottom));
            results.add(new OcrResultModel(line.text.toString(), confidence, points));
        }
        return results;
    }

    private static boolean isCjk(int codePoint) {
        Character.UnicodeScript s = Character.UnicodeScript.of(codePoint);
        if (s == Character.UnicodeScript.HAN || s == Character.UnicodeScript.HIRAGANA
                || s == Character.UnicodeScript.KATAKANA || s == Character.UnicodeScript.HANGUL) {
            return true;
        }
        Character.UnicodeBlock b = Character.UnicodeBlock.of(codePoint);
        return b == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || b == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }
}
