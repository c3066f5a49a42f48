/*
 * Stand-in for the Baidu EasyEdge SDK (com.baidu.ai.edge.core.detect), not served by any registry:
 * one detected object: label, confidence and bounds.
 */
package com.baidu.ai.edge.core.detect;

import android.graphics.Rect;

public class DetectionResultModel {
    private String label;
    private float confidence;
    private Rect bounds;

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

    public Rect getBounds() {
        return bounds;
    }

    public void setBounds(Rect bounds) {
        this.bounds = bounds;
    }
}
