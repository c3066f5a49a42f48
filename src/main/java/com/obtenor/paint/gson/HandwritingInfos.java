/*
 * Carries a batch of HandwritingResult entries together with a long date and an int width and
 * height, all behind plain getters and setters.
 */
package com.obtenor.paint.gson;

import java.util.ArrayList;
import java.util.List;

public class HandwritingInfos {
    private long date;
    private int height;
    /**
     * Starts as an empty list rather than null, though setResults can replace it with anything,
     * including null.
     */
    private List<HandwritingResult> results = new ArrayList<>();
    private int width;

    public long getDate() {
        return date;
    }

    public int getHeight() {
        return height;
    }

    public List<HandwritingResult> getResults() {
        return results;
    }

    public int getWidth() {
        return width;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setResults(List<HandwritingResult> results) {
        this.results = results;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
