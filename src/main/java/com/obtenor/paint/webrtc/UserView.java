/*
 * Tile for one call participant that shows either an avatar or a live video surface, with mic,
 * speaker, camera, enlarge, shrink and kick-out buttons. init inflates the layout, creates the
 * renderer surface through RtcEngine and wires up the buttons. setUserInfo must come before any
 * toggle, tap or updateInfo, because those read the stored UserInfo and engine. Taps switch
 * between avatar and video, and drags move the tile inside its parent by changing its right and
 * top margins. The enlarge, shrink and kick-out actions go to the PanelNetManager, and the mic,
 * speaker and camera flags live in the UserInfo and are mirrored to the engine and the button
 * icons.
 */
package com.obtenor.paint.webrtc;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtenor.paint.DrawableResources;
import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PanelNetManager;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

/**
 * 自定义视频布局类
 */
public class UserView extends FrameLayout {
    /**
     * The longest press, in milliseconds, that dispatchTouchEvent still counts as a tap.
     */
    private static final long CLICK_INTERVAL = 200;

    public static final String TAG_CAMERA = "camera";
    public static final String TAG_SCREEN = "screen";

    private boolean inited = false;
    private RtcEngine mEngine = null;
    private SurfaceView mVideo = null;
    private ImageView mIvMic = null;
    private ImageView mIvVideo = null;
    private ImageView mIvSpeaker = null;
    private ImageView mIvMaxmize = null;
    private ImageView mIvReducing = null;
    private ImageView mIvKickout = null;
    private TextView mTvUserName = null;
    private View mAvatar = null;
    private OnVisibilityChanged mOnVisibilityChanged = null;
    private boolean mFull = false;
    /**
     * True when this tile shows the local user. reducing uses it to choose between the local and
     * remote video setup, and triggerVideo uses it to hide the kick-out button.
     */
    private boolean localTracker = false;
    private PanelNetManager mPanelNetManager = null;
    private LinearLayout mTools = null;
    private RelativeLayout mViewParent;
    private UserInfo mUserInfo;
    // 保存坐标
    private int lastX, lastY;
    // 手指按下的坐标
    private float mDownX, mDownY;
    // 手指按下的时间
    private long mDownTime = 0;
    private MarginLayoutParams mSaveLayoutParams = null;

    /**
     * Layout inflated by init. The two-argument constructor keeps this default.
     */
    private int layout = LayoutRes.user_tracks_view;

    /**
     * The layout is stored before init runs, so getLayout returns the caller's layout.
     */
    public UserView(PanelNetManager panelNetManager, Context context, int layout) {
        super(context);
        this.layout = layout;
        this.mPanelNetManager = panelNetManager;
        init();
    }

    public UserView(PanelNetManager panelNetManager, Context context) {
        super(context);
        this.mPanelNetManager = panelNetManager;
        init();
    }

    private void toggleMic(View view) {
        enableMic(!mUserInfo.isMic());
    }

    private void toggleVideo(View view) {
        enableVideo(!mUserInfo.isVideo());
    }

    private void toggleSpeaker(View view) {
        enableSpeaker(!mUserInfo.isSpeaker());
    }

    /**
     * Enlarging and shrinking are handed to the PanelNetManager, and both are skipped when no
     * manager is set.
     */
    private void maximizeUser(View view) {
        if (mPanelNetManager != null) {
            mPanelNetManager.showFullScreenUser(this);
        }
    }

    /**
     * Returns white until a UserInfo is attached.
     */
    public int getColor() {
        if (mUserInfo == null) {
            return Color.WHITE;
        }

        return mUserInfo.getColor();
    }

    private void reduceUser(View view) {
        if (mPanelNetManager != null) {
            mPanelNetManager.hideFullScreenUser(this);
        }
    }

    private void init() {
        if (inited) {
            return;
        }
        inited = true;

        LayoutInflater.from(getContext()).inflate(getLayout(), this, true);
        mAvatar = findViewById(ViewIds.item_avatar);
        // The renderer surface is created in code and starts hidden, and it is shown only when the
        // camera is turned on through enableVideo.
        mVideo = RtcEngine.CreateRendererView(getContext());
        mViewParent = findViewById(ViewIds.item_video_parent);
        mVideo.setVisibility(View.GONE);
        // SurfaceView z-order flags take effect only when they are set before the surface is
        // attached to the window. For that reason showVideo and showVideoDelay set them again
        // while the tile is detached.
        mVideo.setZOrderOnTop(true);
        mVideo.setZOrderMediaOverlay(true);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The surface is inserted first in the video container and fills it.
        mViewParent.addView(mVideo, 0, p);

        mTools = findViewById(ViewIds.tools);
        mIvMic = findViewById(ViewIds.iv_mic);
        mIvMic.setOnClickListener(this::toggleMic);

        mIvVideo = findViewById(ViewIds.iv_video);
        mIvVideo.setOnClickListener(this::toggleVideo);

        mIvSpeaker = findViewById(ViewIds.iv_speaker);
        mIvSpeaker.setOnClickListener(this::toggleSpeaker);

        mIvMaxmize = findViewById(ViewIds.iv_maximize);
        mIvMaxmize.setOnClickListener(this::maximizeUser);

        mIvReducing = findViewById(ViewIds.iv_reducing);
        mIvReducing.setOnClickListener(this::reduceUser);

        mIvKickout = findViewById(ViewIds.iv_kick_out);
        mIvKickout.setOnClickListener(this::kickOutUser);

        mTvUserName = findViewById(ViewIds.user_name);

        // The tile starts transparent, and setColor and triggerVideo switch it to the user's color
        // only while video shows.
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Asks the PanelNetManager to remove this user by id. triggerVideo shows this button only to
     * the room owner, and only on another user's tile.
     */
    private void kickOutUser(View view) {
        mPanelNetManager.kickout(mUserInfo.userId);
    }

    /**
     * Re-adds the tile to the parent saved by showVideoDelay and refreshes the button icons after
     * the delayed call.
     */
    private void attachToParent(ViewGroup parent, Object tag) throws Exception {
        parent.addView(UserView.this);
        updateInfo();
        checkVideo();
    }

    private void checkVideo() {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        int eventX = (int) event.getX();
        int eventY = (int) event.getY();

        mVideo.getHeight();

        // Child views get the event first, so a button that handles it stops the tile from
        // treating the touch as a tap or drag.
        if (super.dispatchTouchEvent(event)) {
            return true;
        }

        switch (event.getAction()) {
            //手指按下时
            case MotionEvent.ACTION_DOWN:
                isShow = false;
                // 记录手指按下的位置
                mDownX = eventX;
                mDownY = eventY;
                // 让Viwe从静止到开始拖拽
                lastX = eventX;
                lastY = eventY;
                // 手指拖动要获取按下的时间
                mDownTime = System.currentTimeMillis();
                // On press, a video tile that is not full screen and not its parent's last child
                // goes through showVideo(false). Re-adding it moves it to the end of the parent,
                // so it draws above its siblings.
                if (isVideoShowing() && !isFull()) {
                    ViewGroup parent = (ViewGroup) getParent();
                    if (parent.indexOfChild(UserView.this) + 1 != parent.getChildCount()) {
                        showVideo(false);
                    }
                }
                break;
            // If the finger moved under 5 px each way within CLICK_INTERVAL, the release is a tap
            // that toggles video. For example, a press at (40,40) released at (43,42) after 150 ms
            // is a tap, while the same release after 250 ms falls through to the drag code.
            case MotionEvent.ACTION_UP:
                {
                    long currentTime = System.currentTimeMillis();
                    int tx = (int) Math.abs(eventX - mDownX);
                    int ty = (int) Math.abs(eventY - mDownY);
                    boolean isDelayed = currentTime - mDownTime < CLICK_INTERVAL;
                    if (tx < 5 && ty < 5 && isDelayed) {
                        try {
                            triggerVideo();
                        } catch (Exception e) {
                        }

                        return true;
                    }
                }
                // 不是点击时按拖动处理
            case MotionEvent.ACTION_MOVE:
                // The same tap test keeps small, quick finger movements from shifting the tile
                // before the finger is lifted.
                long currentTime = System.currentTimeMillis();
                int tx = (int) Math.abs(eventX - mDownX);
                int ty = (int) Math.abs(eventY - mDownY);
                boolean isDelayed = currentTime - mDownTime < CLICK_INTERVAL;
                if (tx < 5 && ty < 5 && isDelayed) {
                        break;
                }

                // 计算偏移量，刷新视图
                int distanceX = (eventX - lastX);
                int distanceY = (eventY - lastY);

                // getX is measured in this view's own coordinates, and the view follows the
                // finger, so the distance is the finger's lead over the view since the last
                // layout. A press at x 50 with the finger now at x 58 moves the tile 8 px right.
                // The tile is anchored by its right and top margins, so a rightward move lowers
                // rightMargin and a downward move raises topMargin.
                ViewGroup.MarginLayoutParams myLayoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
                myLayoutParams.rightMargin -= distanceX;
                myLayoutParams.topMargin += distanceY;

                int w = getWidth();
                int h = getHeight();
                View parent = (View)getParent();
                int PW = parent.getWidth();
                int PH = parent.getHeight();

                // These clamps keep the tile inside its parent. For example, with a parent 1080
                // wide and a tile 300 wide, a rightMargin of 900 becomes 780.
                if (myLayoutParams.rightMargin < 0) {
                    myLayoutParams.rightMargin = 0;
                }

                if (myLayoutParams.topMargin < 0) {
                    myLayoutParams.topMargin = 0;
                }

                if (myLayoutParams.rightMargin + w > PW) {
                    myLayoutParams.rightMargin = PW - w;
                }

                if (myLayoutParams.topMargin + h > PH) {
                    myLayoutParams.topMargin = PH - h;
                }

                setLayoutParams(myLayoutParams);
                break;
        }
        // Every event that reaches this point is consumed, so touches on the tile do not pass to
        // views below it.
        return true;
    }

    /**
     * The flag is stored even when there is no engine. The engine mute and the icon change only
     * when an engine is set, and the return value tells which case happened. The mute applies to
     * the local audio stream.
     */
    public boolean enableMic(boolean e) {
        mUserInfo.setMic(e);

        if (mEngine != null) {
            if (!e) {
                mEngine.muteLocalAudioStream(true);
                mIvMic.setImageResource(DrawableResources.ic_close_mic);
            } else {
                mEngine.muteLocalAudioStream(false);
                mIvMic.setImageResource(DrawableResources.ic_open_mic);
            }

            return true;
        }

        return false;
    }

    /**
     * Speaker off mutes every remote audio stream. Local audio is then set again from the stored
     * mic flag, so it keeps matching that flag.
     */
    public boolean enableSpeaker(boolean e) {
        mUserInfo.setSpeaker(e);

        if (mEngine != null) {
            boolean enableMic = mUserInfo.isMic();

            mEngine.muteAllRemoteAudioStreams(!e);
            mEngine.muteLocalAudioStream(!enableMic);
            if (!e) {
                mIvSpeaker.setImageResource(DrawableResources.ic_close_speaker);
            } else {
                mIvSpeaker.setImageResource(DrawableResources.ic_open_speaker);
            }

            return true;
        }

        return false;
    }

    public boolean closeVideo() {
        return true;
    }

    /**
     * Camera off stops local video capture and hides the surface, and camera on reverses both. As
     * with the other toggles, the engine and icon change only when an engine is set.
     */
    public boolean enableVideo(boolean e) {
        mUserInfo.setVideo(e);

        if (mEngine != null) {
            if (!e) {
                mEngine.enableLocalVideo(false);
                mVideo.setVisibility(View.GONE);
                mIvVideo.setImageResource(DrawableResources.ic_close_camera);
            } else {
                mEngine.enableLocalVideo(true);
                mVideo.setVisibility(View.VISIBLE);
                mIvVideo.setImageResource(DrawableResources.ic_open_camera);
            }

            return true;
        }
        return false;
    }

    public boolean openVideo() {
        return true;
    }

    public void free() {
        mVideo.setVisibility(View.GONE);
    }

    public View getAvatarView() {
        return mAvatar;
    }

    protected int getLayout() {
        return layout;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public SurfaceView getVideoView() {
        return mVideo;
    }

    public void hideView() {
        mVideo.setVisibility(View.GONE);
        setVisibility(View.GONE);
    }

    public boolean isFull() {
        return mFull;
    }

    public boolean isLocalTracker() {
        return localTracker;
    }

    /**
     * Video state is read from the container's visibility, which triggerVideo flips. Drag
     * handling, the background color and full-screen checks all depend on it.
     */
    public boolean isVideoShowing() {
        return mViewParent.getVisibility() == View.VISIBLE;
    }

    /**
     * Binds the VideoCanvas stored as the UserInfo tag to the engine again before showing the
     * tile. It is bound as the local view for the local tile, as a remote view when rtcId is
     * positive, and not bound otherwise. The tag must be a VideoCanvas, and in those two cases an
     * engine must be set.
     */
    public void reducing() {
        if (isLocalTracker()) {
            XLog.dbg("reducing: setup local");
            mEngine.setupLocalVideo((VideoCanvas) mUserInfo.getTag());
        } else if (mUserInfo.rtcId > 0) {
            XLog.dbg("reducing: setup remote");
            mEngine.setupRemoteVideo((VideoCanvas) mUserInfo.getTag());
        }

        setVisibility(VISIBLE);
        showVideo();
    }

    /**
     * Takes effect only once both the avatar view and a UserInfo exist. The name color is derived
     * from the fill by Utils.getLColor.
     */
    public void setColor(int color) {
        if (mAvatar != null && getUserInfo() != null) {
            getUserInfo().setColor(color);
            int nameColor = Utils.getLColor(color);

            mTextColor = nameColor;

            // An avatar implementing UserTitleInterface gets the name color, the name and the
            // fill. Other avatar views are left as they are.
            if (mAvatar instanceof UserTitleInterface) {
                ((UserTitleInterface) mAvatar).setNameColor(nameColor);
                ((UserTitleInterface) mAvatar).setName(getUserInfo().getUserName());
                ((UserTitleInterface) mAvatar).setAvatarColor(color);
            }

            if (isVideoShowing()) {
                setBackgroundColor(color);
            } else {
                setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    public void setFull(boolean f) {
        this.mFull = f;
    }

    public void setLocalTracker(boolean localTracker) {
        this.localTracker = localTracker;
    }

    /**
     * Outside click listeners are dropped, because taps are handled in dispatchTouchEvent.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
    }

    public void setOnVisibilityChanged(OnVisibilityChanged l) {
        mOnVisibilityChanged = l;
    }

    public void setPanelNetManager(PanelNetManager panelNetManager) {
        this.mPanelNetManager = panelNetManager;
    }

    /**
     * Must be called before any toggle, tap or updateInfo. The name is pushed to the avatar here,
     * and the color is applied later through setColor.
     */
    public void setUserInfo(RtcEngine engine, UserInfo userInfo) {
        mUserInfo = userInfo;

        if (mAvatar instanceof UserTitleInterface) {
            ((UserTitleInterface) mAvatar).setName(getUserInfo().getUserName());
        }

        this.mEngine = engine;
    }

    /**
     * Removing and re-adding the tile moves it to the last index of the same parent, so it draws
     * above its siblings. The z-order flags are set in between, while the surface is detached. The
     * tile must already have a parent.
     */
    public void showVideo(boolean bringToFront) {
        ViewGroup parent = (ViewGroup) getParent();
        parent.removeView(UserView.this);

        mVideo.setZOrderOnTop(true);
        mVideo.setZOrderMediaOverlay(true);

        if (bringToFront) {
            checkVideo();
        }

        parent.addView(UserView.this);
        updateInfo();
    }

    /**
     * Detaches the tile like showVideo, but the re-add and icon refresh are passed to
     * Utils.runInUIThread instead of running at once.
     */
    public void showVideoDelay() {
        ViewGroup parent = (ViewGroup) getParent();
        parent.removeView(UserView.this);

        mVideo.setZOrderOnTop(true);
        mVideo.setZOrderMediaOverlay(true);

        Utils.runInUIThread(10, o -> {
            attachToParent(parent, o);
        });
    }

    private boolean isShow = false;

    /**
     * Switches the tile between avatar and video. The video container and tool row take the
     * opposite of their current visibility, and the avatar takes the current state. A full-screen
     * tile that already shows video is left as it is. The enlarge and camera buttons are hidden,
     * shrink shows only in full screen, and kick-out shows only for the room owner on another
     * user's tile.
     */
    public void triggerVideo() {
        mVideo.setZOrderOnTop(true);
        mVideo.setZOrderMediaOverlay(true);

        boolean isLocalFull = isVideoShowing() && isFull();

        if (isLocalFull) {
            return;
        }

        // This holds the state before the switch, so true means video is being hidden.
        boolean isShow = isVideoShowing();

        mViewParent.setVisibility(isShow ? View.GONE : View.VISIBLE);
        mIvMaxmize.setVisibility(View.GONE);
        mIvReducing.setVisibility(isFull() ? View.VISIBLE : View.GONE);
        mTools.setVisibility(isShow ? View.GONE : View.VISIBLE);
        mIvVideo.setVisibility(View.GONE);
        if (mPanelNetManager.isRoomOwner()) {
            if (isLocalTracker()) {
                mIvKickout.setVisibility(View.GONE);
            } else {
                mIvKickout.setVisibility(View.VISIBLE);
            }
        } else {
            mIvKickout.setVisibility(View.GONE);
        }

        mAvatar.setVisibility(isShow ? View.VISIBLE : View.GONE);
        if (!isShow) {
            openVideo();
            checkVideo();
            mTvUserName.setText(mUserInfo.getUserName());
        } else {
            closeVideo();
        }

        // The state is read again after the switch: the tile takes the user's color while video
        // shows and is transparent otherwise.
        if (isVideoShowing()) {
            setBackgroundColor(getColor());
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Sets each of the three icons from the stored flags without touching the engine.
     */
    public void updateInfo() {
        if (mUserInfo.isMic()) {
            mIvMic.setImageResource(DrawableResources.ic_open_mic);
        } else {
            mIvMic.setImageResource(DrawableResources.ic_close_mic);
        }

        if (mUserInfo.isVideo()) {
            mIvVideo.setImageResource(DrawableResources.ic_open_camera);
        } else {
            mIvVideo.setImageResource(DrawableResources.ic_close_camera);
        }

        if (mUserInfo.isSpeaker()) {
            mIvSpeaker.setImageResource(DrawableResources.ic_open_speaker);
        } else {
            mIvSpeaker.setImageResource(DrawableResources.ic_close_speaker);
        }
    }

    public void showVideo() {
        showVideo(true);
    }

    public interface OnVisibilityChanged {
        void onVisibilityChanged(int visibility);
    }

    private int mTextColor = Color.WHITE;
}
