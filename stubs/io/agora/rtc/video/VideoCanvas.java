/*
 * Stand-in for the Agora RTC SDK v3 (io.agora.rtc.video), not served by any registry: the view a
 * local or remote video is bound to (RtcEngine.setupLocalVideo / setupRemoteVideo), with its render
 * mode and the user id it shows.
 */
package io.agora.rtc.video;

import android.view.View;

public class VideoCanvas {
    public static final int RENDER_MODE_HIDDEN = 1;
    public static final int RENDER_MODE_FIT = 2;

    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view) {
        this(view, RENDER_MODE_HIDDEN, 0);
    }

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
