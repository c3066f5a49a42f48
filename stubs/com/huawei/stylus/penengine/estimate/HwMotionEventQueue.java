// Stand-in for the Huawei pen kit's event queue (com.huawei.stylus.penengine.estimate): the recent
// pen events of a stroke, handed to HwStrokeEstimate.getEstimateEvent.
package com.huawei.stylus.penengine.estimate;

import java.util.ArrayList;
import java.util.List;

public class HwMotionEventQueue {

    private final List<HwMotionEventInfo> queue = new ArrayList<>();

    public HwMotionEventQueue() {
    }

    /** Appends the events, oldest first. */
    public void fill(List<HwMotionEventInfo> events) {
        queue.addAll(events);
    }

    public void clear() {
        queue.clear();
    }

    public List<HwMotionEventInfo> getQueue() {
        return queue;
    }
}
