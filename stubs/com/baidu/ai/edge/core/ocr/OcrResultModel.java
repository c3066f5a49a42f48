/*
 * Stand-in for the Baidu EasyEdge SDK (com.baidu.ai.edge.core.ocr), not served by any registry: one
 * recognised text line: its text (label), confidence (0..1) and the corners of its box (points:
 * top-left, top-right, bottom-right, bottom-left, in bitmap pixels).
 */
package com.baidu.ai.edge.core.ocr;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class OcrResultModel {
    private String label;
    private float confidence;
    private List<Point> points = new ArrayList<>();

    public OcrResultModel() {
    }

    public OcrResultModel(String label, float confidence, List<Point> points) {
        this.label = label;
        this.confidence = confidence;
        this.points = points;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public float getConfidence() {
        return confidence;
    }

    public void setConfidence(float confidence) {
        this.confidence = confidence;
    }

    public List<Point> getPoints() {
        return points;
    }

    public void setPoints(List<Point> points) {
        this.points = points;
    }
}
