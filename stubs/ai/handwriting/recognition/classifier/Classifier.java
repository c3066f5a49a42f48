/*
 * Stand-in for the handwriting classifier module (ai.handwriting.recognition.classifier), not in
 * this project nor served by any registry. The module runs a TensorFlow Lite model of handwritten
 * characters, bundled as an asset with its labels; there is no TensorFlow Lite runtime here, so a
 * classifier cannot be created: create reports it as the module does when its model cannot be
 * loaded (IOException), and the caller goes on without recognition.
 */
package ai.handwriting.recognition.classifier;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Classifier {

    public enum Model { FLOAT, QUANTIZED }

    public enum Device { CPU, GPU }

    public static final String MODEL_FLOAT = "handwriting_float.tflite";
    public static final String MODEL_QUANTIZED = "handwriting_quant.tflite";
    public static final String LABELS = "handwriting_labels.txt";

    private static List<String> labels = Collections.emptyList();

    /** One candidate character and how sure the model is of it (0 to 1). */
    public static class Recognition {
        private final String id;
        private final String title;
        private final Float confidence;

        public Recognition(String id, String title, Float confidence) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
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
    }

    /** Reads the model's labels from the assets; without them every label list is empty. */
    public static synchronized void init(Activity activity) {
        List<String> read = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                activity.getAssets().open(LABELS), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                read.add(line);
            }
        } catch (IOException e) {
            read.clear();
        }
        labels = read;
    }

    public static List<String> getLabels() {
        return labels;
    }

    /** The classifier for the model on the device; fails when the model cannot be loaded and run. */
    public static Classifier create(Activity activity, Model model, Device device, int numThreads) throws IOException {
        String asset = model == Model.QUANTIZED ? MODEL_QUANTIZED : MODEL_FLOAT;
        try {
            activity.getAssets().open(asset).close();
        } catch (IOException e) {
            throw new IOException("handwriting model not found: " + asset, e);
        }
        throw new IOException("no TensorFlow Lite runtime to run " + asset + " on " + device);
    }

    /** The likeliest characters for the image, best first. */
    public abstract List<Recognition> recognizeImage(Bitmap bitmap, int sensorOrientation);

    public abstract void close();
}
