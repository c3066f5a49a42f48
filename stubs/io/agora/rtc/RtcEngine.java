/*
 * Stand-in for the Agora RTC SDK v3 (io.agora.rtc.RtcEngine), not served by any registry: no media
 * is captured, sent or played. It keeps what the callers set (channel, uid, mic, speaker and video
 * flags, the bound video canvases, the encoder configuration) and reports to its
 * IRtcEngineEventHandler as the SDK does, posted to the main thread:
 *  - joinChannel: onJoinChannelSuccess(channel, uid, elapsed); uid 0 gets a fresh uid here, as the
 *    SDK assigns one. Engines of this process in the same channel see each other as remote users
 *    (onUserJoined, then onFirstRemoteVideoDecoded when the other side has video on).
 *  - leaveChannel: onLeaveChannel(stats) here, onUserOffline(uid, USER_OFFLINE_QUIT) on the others.
 *  - muteLocalAudioStream: onUserMuteAudio(uid, muted) on the others.
 * Return codes as the SDK's: 0 ok, -2 invalid argument, -17 join rejected (already in a channel).
 * CreateRendererView gives a plain SurfaceView.
 */
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtcEngine {
    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_JOIN_CHANNEL_REJECTED = -17;

    /** Channel name to the engines of this process that are in it. Guarded by itself. */
    private static final Map<String, List<RtcEngine>> CHANNELS = new HashMap<>();
    private static final List<RtcEngine> ENGINES = new ArrayList<>();
    private static int nextUid = 10000;

    private final Context context;
    private final IRtcEngineEventHandler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String channel;
    private int uid;
    private long joinedAt;
    private boolean videoEnabled;
    private boolean localVideoEnabled = true;
    private boolean localAudioMuted;
    private boolean remoteAudioMuted;
    private boolean speakerphone;
    private VideoCanvas localCanvas;
    private final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();
    private VideoEncoderConfiguration encoderConfiguration = new VideoEncoderConfiguration();

    private RtcEngine(Context context, IRtcEngineEventHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * The SDK refuses a missing context or app id (ERR_INVALID_APP_ID); so does this one.
     */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new Exception("RtcEngine: invalid context or app id");
        }
        RtcEngine engine = new RtcEngine(context, handler);
        synchronized (CHANNELS) {
            ENGINES.add(engine);
        }
        return engine;
    }

    /** Leaves the channel of every engine created and forgets them. */
    public static synchronized void destroy() {
        List<RtcEngine> engines;
        synchronized (CHANNELS) {
            engines = new ArrayList<>(ENGINES);
            ENGINES.clear();
        }
        for (RtcEngine engine : engines) {
            engine.leaveChannel();
        }
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.isEmpty()) {
            return ERR_INVALID_ARGUMENT;
        }
        final List<RtcEngine> others;
        synchronized (CHANNELS) {
            if (channel != null) {
                return ERR_JOIN_CHANNEL_REJECTED;
            }
            channel = channelName;
            uid = optionalUid != 0 ? optionalUid : nextUid++;
            joinedAt = SystemClock.elapsedRealtime();
            List<RtcEngine> members = CHANNELS.get(channelName);
            if (members == null) {
                members = new ArrayList<>();
                CHANNELS.put(channelName, members);
            }
            others = new ArrayList<>(members);
            members.add(this);
        }
        final String joined = channelName;
        final int myUid = uid;
        // elapsed is always 0 here and in every other callback this stub posts, whereas the SDK
        // reports the milliseconds elapsed since the join began.
        post(() -> handler.onJoinChannelSuccess(joined, myUid, 0));
        for (RtcEngine other : others) {
            post(() -> handler.onUserJoined(other.uid, 0));
            if (other.isSendingVideo()) {
                VideoEncoderConfiguration.VideoDimensions d = other.encoderConfiguration.dimensions;
                post(() -> handler.onFirstRemoteVideoDecoded(other.uid, d.width, d.height, 0));
            }
            other.post(() -> other.handler.onUserJoined(myUid, 0));
            if (isSendingVideo()) {
                VideoEncoderConfiguration.VideoDimensions d = encoderConfiguration.dimensions;
                other.post(() -> other.handler.onFirstRemoteVideoDecoded(myUid, d.width, d.height, 0));
            }
        }
        return 0;
    }

    public int leaveChannel() {
        final List<RtcEngine> others;
        final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        final int myUid;
        synchronized (CHANNELS) {
            if (channel == null) {
                return 0;
            }
            List<RtcEngine> members = CHANNELS.get(channel);
            members.remove(this);
            others = new ArrayList<>(members);
            if (members.isEmpty()) {
                CHANNELS.remove(channel);
            }
            stats.users = others.size() + 1;
            stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
            myUid = uid;
            channel = null;
            remoteCanvases.clear();
        }
        post(() -> handler.onLeaveChannel(stats));
        for (RtcEngine other : others) {
            other.post(() -> other.handler.onUserOffline(myUid, IRtcEngineEventHandler.UserOfflineReason.USER_OFFLINE_QUIT));
        }
        return 0;
    }

    public int enableVideo() {
        videoEnabled = true;
        announceVideo();
        return 0;
    }

    public int disableVideo() {
        videoEnabled = false;
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        localVideoEnabled = enabled;
        announceVideo();
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        boolean changed = localAudioMuted != muted;
        localAudioMuted = muted;
        if (changed) {
            final int myUid = uid;
            for (RtcEngine other : channelMates()) {
                other.post(() -> other.handler.onUserMuteAudio(myUid, muted));
            }
        }
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        // The flag is only stored and nothing reads it, whereas the SDK stops receiving every
        // remote user's audio while it is set.
        remoteAudioMuted = muted;
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        speakerphone = defaultToSpeaker;
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        localCanvas = local;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        if (remote == null) {
            return ERR_INVALID_ARGUMENT;
        }
        if (remote.view == null) {
            remoteCanvases.remove(remote.uid);
        } else {
            remoteCanvases.put(remote.uid, remote);
        }
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        if (config == null || config.dimensions == null) {
            return ERR_INVALID_ARGUMENT;
        }
        encoderConfiguration = config;
        return 0;
    }

    private boolean isSendingVideo() {
        return videoEnabled && localVideoEnabled;
    }

    /** Tells the channel mates that this user's video now comes (the first decoded frame). */
    private void announceVideo() {
        if (!isSendingVideo()) {
            return;
        }
        final int myUid = uid;
        final VideoEncoderConfiguration.VideoDimensions d = encoderConfiguration.dimensions;
        for (RtcEngine other : channelMates()) {
            other.post(() -> other.handler.onFirstRemoteVideoDecoded(myUid, d.width, d.height, 0));
        }
    }

    private List<RtcEngine> channelMates() {
        synchronized (CHANNELS) {
            List<RtcEngine> list = new ArrayList<>();
            if (channel != null) {
                for (RtcEngine e : CHANNELS.get(channel)) {
                    if (e != this) {
                        list.add(e);
                    }
                }
            }
            return list;
        }
    }

    private void post(Runnable r) {
        if (handler != null) {
            mainHandler.post(r);
        }
    }
}
