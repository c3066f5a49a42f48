/*
 * Stand-in for the Agora RTC SDK v3 (io.agora.rtc), not served by any registry: the callbacks an
 * RtcEngine reports to its handler. Every method has an empty default, so a handler overrides only
 * what it needs. The stand-in engine (RtcEngine) calls them on the main thread.
 */
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    /** Statistics of the call that onLeaveChannel reports. */
    public static class RtcStats {
        /** Seconds in the channel. */
        public int totalDuration;
        /** Users in the channel when the statistics were taken, this one included. */
        public int users;
    }

    /** Reasons of onUserOffline. */
    public static class UserOfflineReason {
        public static final int USER_OFFLINE_QUIT = 0;
        public static final int USER_OFFLINE_DROPPED = 1;
    }

    public void onError(int err) {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }
}
