/*
 * QNTrackInfo subclass whose private create copies a track's id, user id, master and muted flags,
 * tag and kind into a new instance. Both the constructor and create are private, so instances can
 * be made only inside this class.
 */
package com.obtenor.paint.webrtc;

import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.QNTrackKind;

public class TrackInfo extends QNTrackInfo {

    private TrackInfo() {
    }

    private static TrackInfo create(QNTrackInfo  trackInfo) {
        TrackInfo info = new TrackInfo();
        info.setTrackInfo(trackInfo.getTrackId(), trackInfo.getUserId(), trackInfo.isMaster(), trackInfo.isMuted(), trackInfo.getTag(), trackInfo.getTrackKind());
        return info;
    }

    private void setTrackInfo(String trackId, String userId, boolean isMaster, boolean isMuted, String tag, QNTrackKind kind) {
        mTrackId = trackId;
        mUserId = userId;
        setMaster(isMaster);
        setMuted(isMuted);
        setTag(tag);
        mTrackKind = kind;
    }
}
