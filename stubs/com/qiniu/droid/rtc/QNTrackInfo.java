/*
 * Stand-in for the Qiniu RTC SDK's track description (com.qiniu.droid.rtc), which no registry
 * serves: the fields, getters and setters its one subclass uses, as a plain holder.
 */
package com.qiniu.droid.rtc;

public class QNTrackInfo {
    protected String mTrackId;
    protected String mUserId;
    protected QNTrackKind mTrackKind;
    private boolean master;
    private boolean muted;
    private String tag;

    protected QNTrackInfo() {
    }

    public String getTrackId() {
        return mTrackId;
    }

    public String getUserId() {
        return mUserId;
    }

    public QNTrackKind getTrackKind() {
        return mTrackKind;
    }

    public boolean isMaster() {
        return master;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
