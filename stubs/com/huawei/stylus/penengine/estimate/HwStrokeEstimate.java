// Stand-in for the Huawei pen kit's stroke estimation (com.huawei.stylus.penengine.estimate): the
// platform estimator exists only on Huawei devices with the pen engine, so the feature is not
// available here and no event is ever estimated.
package com.huawei.stylus.penengine.estimate;

import java.util.List;

public final class HwStrokeEstimate {

    /** Status returned when no estimate could be made. */
    private static final int NOT_AVAILABLE = -1;

    private HwStrokeEstimate() {
    }

    public static boolean isFeatureEnable() {
        return false;
    }

    /** Tells the estimator the screen refresh rate (Hz); nothing to tell here. */
    public static void setRefreshRate(float rate) {
    }

    /**
     * Estimates the next events of the stroke in queue into out; returns 0 on success. Without
     * the platform estimator it fails and leaves out unchanged.
     */
    public static int getEstimateEvent(List<HwMotionEventInfo> queue, List<HwMotionEventInfo> out) {
        return NOT_AVAILABLE;
    }
}
