/*
 * Hosts a translucent SurfaceView that forwards touch input to a PanelManager, which holds the
 * drawing state, scale and offsets. Each touch goes to the two optional listeners, then to a pinch
 * detector when the manager is not working, then to the manager. A nested listener turns pinches
 * into zoom and pan around the fingers' focus point. A Handler clears the manager's operating flag
 * 550 ms after the last touch and sends a final touch call 30 ms after a lift unless another touch
 * arrives first. Surface callbacks initialise the manager once and trigger redraws.
 */
package com.obtenor.paint;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.ScaleGestureDetector;

public class PanelView extends SurfaceView implements SurfaceHolder.Callback,View.OnTouchListener {
    public static final String TAG = "draw_paint";
    private static final boolean DEBUG = true;
    private static final boolean SHOW_COMSUME = false;

    /**
     * 是否更改为批注模式
     */
    private static boolean annotation;

    private SurfaceHolder holder = null;
    private boolean isShowing = false;
    private ScaleGestureDetector mScaleGestureDetector = null;
    private OnCreateListener mCreateListener = null;
    private PanelManager.EraseListener mEraseListener = null;
    private TouchListener mTouchListener = null;
    private boolean mMoveAndScale = true;
    private OnInitDone mOnInitDone = null;
    private OnTouchListener mOnTouchListener = null;
    private int mWidth = 1920;
    private int mHeight = 1080;

    private Context mContext = null;

    private PointF mOffset = new PointF(0.f,0.f);

    public PanelManager mPanelManager = null;

    public PanelNetManager mPanelNetManager = null;

    public Surface mSurface;

    private boolean drawFinger = false;

    private static final int MSG_RESET_OPERATING = 1;     //恢复绘制操作标记
    private static final int MSG_SET_TOUCH_UP = 2; //清理触摸操作状态

    /**
     * The no-argument Handler binds to the creating thread's Looper; each message is removed
     * before being re-sent, so only the latest pending copy fires.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESET_OPERATING:
                    // Fires only after 550 ms with no touch event, because onTouch removes and
                    // re-posts it on every event.
                    mPanelManager.setOperating(false);
                    break;
                case MSG_SET_TOUCH_UP:
                    // Sent 30 ms after ACTION_UP and removed by the next onTouch, so it runs only
                    // when no touch follows the lift within that time; it is the same call
                    // onScaleBegin makes before a pinch.
                    PaintView.doTouch(0, 0, 1, 0);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private long startTime = 0L;

    public PanelView(Context context) {
        super(context);
        init(context);
    }

    public PanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * textureEnable is passed to the newly built PanelManager; the stored width and height are not
     * what surfaceCreated uses, which passes the view's laid-out size.
     */
    public PanelView(Context context , int width , int height, boolean textureEnable) {
        super(context);
        mWidth = width;
        mHeight = height;
        init(context, textureEnable, null);
    }

    public PanelView(Context context , int width , int height) {
        super(context);
        mWidth = width;
        mHeight = height;
        init(context);
    }

    /**
     * Reuses the given manager and takes its net manager instead of building a new one.
     */
    public PanelView(Context context, PanelManager manager) {
        super(context);
        init(context, true, manager);
    }

    public PanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private static void dbg(String masg) {
        XLog.dbg(masg);
    }

    private static void info(String masg) {
        XLog.info(masg);
    }

    private void init(Context context) {
        init(context, true, null);
    }

    /**
     * Reads the static annotation flag, so setAnnotatoin must be called before a view is
     * constructed for that view to use it.
     */
    private void init(Context context, boolean textureEnable, PanelManager manager) {
        long start = System.currentTimeMillis();
        mContext = context;

        holder = getHolder();
        holder.addCallback(this);

        // Annotation mode keeps the default z-order and clears the local move-and-scale flag;
        // otherwise the surface is placed on top of the window. Both branches use a translucent
        // format so unpainted areas show what lies beneath.
        if(annotation) {
            mMoveAndScale = false;
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        } else {

            setZOrderOnTop(true);
            setZOrderMediaOverlay(false);
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        // this is a View.OnTouchListener, so the call resolves to View's method and not to the
        // same-named overload below that stores the nested OnTouchListener.
        setOnTouchListener(this);
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
        mScaleGestureDetector.setStylusScaleEnabled(false);
        mScaleGestureDetector.setQuickScaleEnabled(false);
        mScaleGestureDetector.setMinSpan(1);
        if (manager != null) {
            mPanelManager = manager;
            mPanelNetManager = mPanelManager.getPanelNetManager();
        } else {
            mPanelManager = new PanelManager(context, textureEnable);
            mPanelNetManager = mPanelManager.getPanelNetManager();
        }

        if (mOnInitDone != null) {
            mOnInitDone.onInitDone();
        }

        dbg("PanelView: " + (System.currentTimeMillis() - start));
    }

    /**
     * 设置成批注模式
     */
    public static void setAnnotatoin(boolean anno) {
        // Static, so it affects every PanelView constructed afterwards but not views already
        // built.
        PanelView.annotation = anno;
    }

    /*
     * 双指拖动
     */
    public class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Base scale and offsets captured at gesture start; onScale always multiplies from this
         * base rather than from the last applied scale.
         */
        private float scale = 1.0f;
        private float px = 0;
        private float py = 0;
        private float fx = 0;
        private float fy = 0;
        /**
         * The -1 start makes the first offset of a gesture almost always differ by more than 1
         * pixel, which forces a redraw.
         */
        private float lastX = -1;
        private float lastY = -1;
        private boolean reDraw = false;
        private boolean last = false;
        private boolean done = false;
        private boolean runing = false;
        private boolean doScale = false;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Declines the gesture when move-and-scale is disabled or the manager is
            // mid-operation. Status 3 set below is what onTouch checks to route raw events to the
            // manager.
            if(!mPanelManager.isEnableMoveAndScale()) {
                return false;
            }

            if (mPanelManager.isWorking()) {
                return false;
            }

            PaintView.doTouch(0,0, 1, 0);
            doScale = false;
            lastX = lastY = -1;
            mPanelManager.setStatus(3);
            scale = mPanelManager.getScale();
            px = mPanelManager.getOffsetX();
            py = mPanelManager.getOffsetY();
            // The focus is converted to image coordinates so the same image point can be kept
            // under the fingers as the scale changes.
            fx = mPanelManager.toImagePosX(detector.getFocusX());
            fy = mPanelManager.toImagePosY(detector.getFocusY());
            float s = mPanelManager.getScale();

            // Unselects everything when the select action reports a change, before the view starts
            // moving.
            if (mPanelManager.getSelectAction().isChanged()) {
                mPanelManager.unselectAllAndMaterial();
            }

            done = false;
            reDraw = false;
            last = false;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if(mPanelManager.isEnableMoveAndScale()
                    && !mPanelManager.isWorking()) {
                // Halves the detector's change to damp zoom speed: a factor of 1.2 gives f = 1.1,
                // so from a base of 1.0 the target scale is 1.1 before clamping to the manager's
                // limits.
                float f = (detector.getScaleFactor() * 1.0f - 1.0f) / 2.f + 1.0f;
                float s = scale * f;
                if (s < mPanelManager.getMinScale()) {
                    s = mPanelManager.getMinScale();
                } else if (s > mPanelManager.getMaxScale()) {
                    s = mPanelManager.getMaxScale();
                }
                float posX = detector.getFocusX();
                float posY = detector.getFocusY();

                // Dead zone: zoom starts only once the target differs from the base by 0.03. For
                // example, base 1.0 and factor 1.04 give 1.02, so there is no zoom. After zoom
                // starts, doScale stays true for the rest of the gesture, so small changes are
                // applied.
                if (doScale || Math.abs(s - scale) >= 0.03f) {
                    mPanelManager.scale(s);
                    doScale = true;
                }

                // Offset that puts image point (fx, fy) at the current focus: with fx = 100, scale
                // 2 and focus x 150, offsetX is 50, so a pinch both zooms around and pans with the
                // fingers.
                float offsetX = fx * mPanelManager.getScale() - posX;
                float offsetY = fy * mPanelManager.getScale() - posY;

                mPanelManager.offset(offsetX, offsetY);

                reDraw = true;

                // Redraws only when the offset moved more than 1 pixel since the previous event,
                // which skips frames that would look the same.
                if (Math.hypot(offsetX - lastX, offsetY - lastY) > 1) {
                    mPanelManager.postReDraw(true);
                }

                lastX = offsetX;
                lastY = offsetY;
            }
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Final redraw once the pinch ends, with the same false argument the lift path in
            // onTouch uses.
            mPanelManager.postReDraw(false);
            reDraw = false;
            last = true;
            done = true;
        }
    }

    /**
     * 获取当前画布缩放比例
     */
    public final float getScale() {
        return mPanelManager.getScale();
    }

    private void handleTouchCallBack(MotionEvent event) {
        if (mOnTouchListener != null) {
            mOnTouchListener.onTouchListener(event);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Cancels a pending lift call so that a quick new touch does not receive it.
        mHandler.removeMessages(MSG_SET_TOUCH_UP);

        if (mTouchListener != null) {
            mTouchListener.onTouch(event);
        }

        handleTouchCallBack(event);

        boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;

        boolean finger = !up;
        // A copy is handed over for non-up events because the framework may recycle the original
        // after dispatch; on ACTION_UP null is passed with finger false.
        MotionEvent ev = finger ? MotionEvent.obtain(event) : null;

        mPanelManager.setFingerMotion(finger, ev);

        // Pinch detection is skipped while the manager is working, so an ongoing operation cannot
        // turn into a zoom.
        if (!mPanelManager.isWorking()) {
            mScaleGestureDetector.onTouchEvent(event);
        }

        // While status is 3 (set in onScaleBegin) or 4, the manager also receives raw events, and
        // drawFinger records that a final redraw is due on lift.
        if (mPanelManager.getStatus() == 4
                || mPanelManager.getStatus() == 3) {
            mPanelManager.setMotionEvent(event);
            drawFinger = true;
        }

        mPanelManager.onTouch(event);


        mHandler.removeMessages(MSG_RESET_OPERATING);
        mHandler.sendEmptyMessageDelayed(MSG_RESET_OPERATING, 550);

        if (up) {
            // A lift sets status 5, which stops the routing above until status 3 or 4 is set
            // again.
            mPanelManager.setStatus(5);

            if (drawFinger) {
                mPanelManager.postReDraw(false);
            }

            drawFinger = false;

            mHandler.sendEmptyMessageDelayed(MSG_SET_TOUCH_UP, 30);
        }

        // Consumes every event so the view keeps receiving the rest of each gesture.
        return true;
    }

    /**
     * 设置橡皮监听器
     */
    public void setEraseListener(PanelManager.EraseListener listener) {
        mEraseListener = listener;
        mPanelManager.setEraseListener(listener);
    }

    /**
     * 设置创建监听器
     */
    public void setOnCreateListener(OnCreateListener listener) {
        mCreateListener = listener;
    }

    /**
     * Fires at once when a manager exists, which holds after any constructor, so a listener set
     * after construction still gets the callback.
     */
    public void setOnInitDone(OnInitDone listener) {
        this.mOnInitDone = listener;
        if (mOnInitDone != null && mPanelManager != null) {
            mOnInitDone.onInitDone();
        }
    }

    public void setOnTouchListener(OnTouchListener listener) {
        mOnTouchListener = listener;
    }

    public void setShowing(boolean show) {
        isShowing = show;
    }

    /**
     * 触摸监听
     */
    public void setTouchListener(TouchListener listener) {
        this.mTouchListener = listener;
    }

    public static int isSigned() {
        return PaintView.isSigned();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        this.holder = holder;
        info(String.format("surfaceChanged, %d, %d", width, height));
        // Redraws on every size or format change and marks the view as showing.
        mPanelManager.reDraw();
        isShowing = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        info("surfaceCreated.");
        this.holder = holder;
        mSurface = holder.getSurface();

        isSigned();

        // The manager is initialised only once, with the view's laid-out size, so a recreated
        // surface does not run init again.
        if (!mPanelManager.isReady()) {
        mPanelManager.init(this.holder, getWidth(), getHeight());
        }

        // The listener runs after the manager has been initialised.
        if (mCreateListener != null) {
            mCreateListener.onCreateListener();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        dbg("surfaceDestroyed");
        // Only the flag changes here; the manager is left as it is for a later surfaceCreated.
        isShowing = false;
    }

    /**
     * Must be the last call on this view. Later touches or surface callbacks dereference
     * mPanelManager.
     */
    public void destory() {
        // A pending reset message would call into the manager, so it is removed before the manager
        // is released and set to null.
        mHandler.removeMessages(MSG_RESET_OPERATING);
        mPanelManager.destory();
        mPanelManager = null;
    }

    private void startTime(String id) {
    }

    private void flagTime(String id) {
    }

    /**
     * 画布创建监听
     */
    public  interface OnCreateListener {
        void onCreateListener();
    }

    /**
     * Receives each raw event first, before the nested OnTouchListener and before any other
     * processing.
     */
    public interface TouchListener {
        void onTouch(MotionEvent event);
    }

    /**
     * 初始化完成接口
     */
    public interface OnInitDone {
        void onInitDone();
    }

    /**
     * 触摸监听接口
     */
    public interface OnTouchListener {
        void onTouchListener(MotionEvent event);
    }
}
