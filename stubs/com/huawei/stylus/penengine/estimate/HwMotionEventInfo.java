// Stand-in for the Huawei pen kit's event record (com.huawei.stylus.penengine.estimate): one pen
// sample, position, pressure, tilt and event time.
package com.huawei.stylus.penengine.estimate;

public class HwMotionEventInfo {

    private final float x;
    private final float y;
    private final float pressure;
    private final float tilt;
    private final long eventTime;

    public HwMotionEventInfo(float x, float y, float pressure, float tilt, long eventTime) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
        this.tilt = tilt;
        this.eventTime = eventTime;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public long getEventTime() {
        return eventTime;
    }
}
