/*
 * Renders a note page through a shared PanelManager and turns touch input into drawing, panning
 * and pinch-zoom calls on that manager. onDraw either lets the manager paint the screen, when this
 * view shows the manager's current page, or paints a background colour plus a cached preview
 * bitmap of another page. onTouch passes each event to the listeners, the scale detector and the
 * manager, and on a lift it releases the status, redraws and schedules delayed handler messages.
 * The companion keeps a list of rendered page bitmaps shared by all instances; they are rendered
 * off the drawing path and also written to cache files. Until init(context, width, height,
 * panelManager) supplies a manager, most methods return early or fail on the non-null assertions.
 */
package com.obtenor.paint.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import com.obtenor.paint.NotePage
import com.obtenor.paint.PaintView
import com.obtenor.paint.NoteConstants2
import com.obtenor.paint.PanelManager
import com.obtenor.paint.PanelNetManager
import com.obtenor.paint.R
import com.obtenor.paint.TransformMatrix
import com.obtenor.paint.centerFixedPage
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp
import java.lang.ref.WeakReference
import kotlin.math.abs

class PanelGlView : View, View.OnTouchListener {
    private val DEBUG = true
    private var mContext: Context? = null
    /**
     * Defaults that the four-argument init replaces with the caller's size.
     */
    private var mWidth = 1920
    private var mHeight = 1080
    var mPanelManager: PanelManager? = null
    var mPanelNetManager: PanelNetManager? = null
    private var mOnInitDone: OnInitDone? = null
    /**
     * Set by setPageIndex when the index really changes; onDraw consumes it to rebuild background
     * and content once before painting.
     */
    var changed = false
    private var mTouchListener: TouchListener? = null
    private var mOnTouchListener: OnTouchListener? = null
    private var mChangeListener: OnChangeListener? = null
    private var mCreateListener: OnCreateListener? = null
    private var mEraseListener: PanelManager.EraseListener? = null
    /**
     * Becomes true when an event arrives while the manager is in status 3 or 4; on lift it
     * triggers releaseStatus and a redraw, then resets.
     */
    private var drawFinger = false
    private var mMoveAndScale = true
    private var enableScale = true
    private val mTimeInterval: Long = 1000

    /**
     * Largest pointer count seen in the current gesture, reset to 0 on each lift.
     */
    private var maxFinger = 0
    private var annotation = false
    /**
     * Page index assigned to this view, -1 until setPageIndex is called; getPageIndex uses it only
     * in single fixed-page mode.
     */
    private var _pageIndex = -1

    /**
     * Keeps drawPreview from asking for another render while one is pending; the render callback
     * or a successful file restore clears it.
     */
    private var loading = false
    private var mLastDrawTime: Long = 0
    /**
     * startTime and flagTime log only while this is true.
     */
    private var SHOW_COMSUME = false
    private var isShowing = false

    /**
     * Records the start of a measured span; a later flagTime logs the milliseconds elapsed since
     * this call.
     */
    private fun startTime(text: String) {
        if (SHOW_COMSUME) {
            startTime = System.currentTimeMillis()
            XLog.info("$text start time: $startTime")
        }
    }


    private fun flagTime(s: String) {
        if (SHOW_COMSUME) {
            XLog.info("consume  $s: " + (System.currentTimeMillis() - startTime))
        }
    }

    private var startTime:Long = 0


    fun isSigned(): Int {
        return PaintView.isSigned()
    }

    fun getScale(): Float {
        return mPanelManager!!.getScale()
    }

    /**
     * Always null; the view paints through onDraw.
     */
    val surfaceHolder: SurfaceHolder? get() = null


    fun setOnInitDone(onInitDone: OnInitDone) {
        mOnInitDone = onInitDone
    }

    /**
     * Repeating the same index leaves changed alone, so it does not force a full redraw.
     */
    fun setPageIndex(pageIndex: Int) {
        if (_pageIndex != pageIndex) {
            changed = true
        }
        _pageIndex = pageIndex
    }

    /**
     * In continuous fixed-page mode, or when fixed-page mode is off, the manager's current page
     * wins; otherwise the assigned index is returned, which is -1 if it was never set.
     */
    fun getPageIndex(): Int {
        mPanelManager?.let { panel ->
            if (panel.isContinuousFixedPages() || !panel.isFixedPageMode()) {
                return panel.getCurrentPageIndex()
            }
        }
        return _pageIndex
    }

    /**
     * While this view is the manager's active view, any request other than VISIBLE is dropped.
     * Other views change visibility normally, and a call with the current value does nothing.
     */
    override fun setVisibility(visibility: Int) {
        if (getVisibility() != visibility) {
            mPanelManager?.let {
                if (it.getView() === this && visibility != View.VISIBLE) {
                    return
                }
            }
            super.setVisibility(visibility)
        }
    }

    fun setShowing(show: Boolean) {
        isShowing = show
    }

    /**
     * On a cache miss, getBitmapCacheOrAdd starts a render and returns null; its callback clears
     * loading and posts an invalidate so a later onDraw finds the entry. On a hit the bitmap is
     * reloaded from its cache file, drawn at the origin and then recycled, so every preview draw
     * reads the file again.
     */
    private fun drawPreview(manager: PanelManager, canvas: Canvas) {
        val page = manager.getPage(getPageIndex())
        if (page != null) {
            // Set before the lookup so a miss leaves loading true until the render callback runs.
            loading = true
            val bitmapCache = getBitmapCacheOrAdd(manager, page, getPageIndex()) {
                loading = false
                this@PanelGlView.postInvalidate()
            }
            // restoreBitmap replaces bitmapCache.bitmap with the copy read from file; a null
            // result draws nothing this frame.
            if (bitmapCache != null && bitmapCache.restoreBitmap() != null) {
                loading = false
                canvas.drawBitmap(bitmapCache.bitmap!!, 0f, 0f, null)
                bitmapCache.bitmap!!.recycle()
            }
        }
    }

    /**
     * There are three cases. In single fixed-page mode, when this view holds the manager's current
     * page, the manager binds to it and paints via updateScreen. For any other page it paints the
     * background colour plus a preview. In all other modes the manager paints only if this view is
     * already its view.
     */
    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            return
        }
        mPanelManager?.let { panel ->
            if (panel.isFixedPageMode() && !panel.isContinuousFixedPages()) {
                if (panel.getCurrentPageIndex() == getPageIndex()) {
                    // Binding here makes later touch handling and screen updates target this view.
                    panel.setView(this)
                    // A page switch since the last draw needs background and content rebuilt
                    // before updateScreen paints.
                    if (changed) {
                        panel.reDrawBackground()
                        panel.reDraw(false)
                        changed = false
                        panel.updateScreen(canvas, null)
                    } else {
                        panel.updateScreen(canvas, null)
                    }
                } else {
                    // Cleared while another page is current, so an index change made then does not
                    // force a rebuild later.
                    changed = false
                    val color = panel.getContext().resources.getColor(R.color.page_background)
                    Utils.currentTime()
                    canvas.drawColor(color)
                    // While a render is pending, only the background colour is shown.
                    if (!loading) {
                        drawPreview(panel, canvas)
                    }
                }
            } else {
                if (panel.getView() == this) {
                    panel.updateScreen(canvas, null)
                }
            }
        }
    }

    /**
     * Masked action of the event in progress; onScale refuses to scale on pointer down and pointer
     * up frames.
     */
    private var mTouchAction = 0
    private var mScaleGestureDetector: ScaleGestureDetector? = null
    private val scaleGestureListener = ScaleGestureListener()
    /**
     * Last event given to onTouch; the scale listener reads its pointer count, pointer spread and
     * action.
     */
    private var handlingEvent: MotionEvent? = null
    private val MSG_RESET_OPERATING = 1
    private val MSG_SET_TOUCH_UP = 2
    private val mHandler = ManagerHandler()
    /**
     * Event time of the last lift; the detector is not fed for 200 ms after it.
     */
    private var lastUpTime = 0L
    private var downEvent: MotionEvent? = null
    /**
     * Milliseconds after the gesture's down time before moves may scale, unless finger pen is
     * enabled.
     */
    private val scaleTime = 100
    private var eventIntervalTime = 0L
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // A cancel is rebuilt as a single-pointer ACTION_UP, so the lift handling below also
        // finalises cancelled gestures.
        var event = event
        if (mPanelManager == null) return false
        if (mPanelManager!!.getView() != this) {
            mPanelManager!!.setView(this)
        }

        if (event.action == MotionEvent.ACTION_CANCEL) {
            event = MotionEvent.obtain(event.downTime, event.eventTime, MotionEvent.ACTION_UP,
                    event.x, event.y, event.metaState)
        }
        // Any new event drops a pending delayed touch-up, so the ACTION_UP sent to PaintView only
        // goes out after 30 ms with no further event.
        mHandler.removeMessages(MSG_SET_TOUCH_UP)
        if (mTouchListener != null) {
            mTouchListener!!.onTouch(event)
        }
        handleTouchCallBack(event)
        val action = event.actionMasked
        val touchUp = action == MotionEvent.ACTION_UP
        // For example, a move 80 ms after down gives 80, which is not above 100, so enableScale is
        // false unless finger pen is on, and onScaleBegin then calls handleOnScaleChanged and
        // refuses.
        eventIntervalTime= event.eventTime - event.downTime
        enableScale = mPanelManager!!.isEnableFingerPen() || eventIntervalTime>scaleTime

        // The manager gets a copy of every non-up event as the current finger motion, and null on
        // lift.
        mPanelManager!!.setFingerMotion(!touchUp, if (touchUp) null else MotionEvent.obtain(event))

        if(event.isDown())
            downEvent = MotionEvent.obtain(event)

        mTouchAction = action
        handlingEvent = event
        // The first group admits only down, move and up, so pointer down never reaches the
        // detector. The second group lets down and up through, but a move only after 100 ms or
        // with finger pen. All of them also need more than 200 ms since the last lift.
        if (mPanelManager!!.isEnableScale() &&
                (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                        || action == MotionEvent.ACTION_UP)
                && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                        || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                        || eventIntervalTime>scaleTime || mPanelManager!!.isEnableFingerPen())
                && event.eventTime - lastUpTime > 200
        ) {
            // Only the tool type of pointer 0 is checked; stylus events skip the detector.
            if (event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS)
                mScaleGestureDetector!!.onTouchEvent(event)
            // If the scale did not end before this lift, onScaleEnd is replayed with the detector
            // stored by an earlier end call, so the page fit still runs.
            if (action == MotionEvent.ACTION_UP && !scaleGestureListener.done) {
                if (scaleGestureListener.endDetector != null) {
                    scaleGestureListener.onScaleEnd(scaleGestureListener.endDetector!!)
                }
            }
        }
        // In status 3 or 4 the manager also receives the raw event, and the gesture is flagged for
        // cleanup on lift.
        if (mPanelManager!!.getStatus() == 4 ||
                mPanelManager!!.getStatus() == 3) {
            mPanelManager!!.setMotionEvent(event)
            drawFinger = true
        }
        // Read before manager.onTouch, which may change the status.
        val oldStatus = mPanelManager!!.getStatus()
        // With scaling off, a lift that ends a two-finger gesture held over 500 ms, or one that
        // passed through status 3 or 4, reports handleOnScaleChanged.
        if ((!mPanelManager!!.isEnableScale()) && touchUp && maxFinger == 2 && (event.eventTime - event.downTime > 500 || drawFinger)) {
            if (mPanelManager != null) {
                mPanelManager!!.handleOnScaleChanged()
            }
        }
        mPanelManager!!.onTouch(event)
        if (event.pointerCount > maxFinger) {
            maxFinger = event.pointerCount
        }
        // Each event restarts a 550 ms timer; if it expires, the handler calls
        // setOperating(false).
        mHandler.removeMessages(MSG_RESET_OPERATING)
        mHandler.sendEmptyMessageDelayed(MSG_RESET_OPERATING, 550)
        // On lift, the time is stored for the 200 ms cooldown, and an active selection has its
        // bounds refreshed and its rect passed to handleSelecteRelease.
        if (event.isUp()) {
            lastUpTime = event.eventTime
            if (mPanelManager!!.isSelected()) {
                val selector = mPanelManager!!.getSelector()
                selector?.updateBounds()
                mPanelManager!!.handleSelecteRelease(mPanelManager!!.getSelectedRect())
            }
            if (drawFinger || mPanelManager!!.getStatus() == 3) {
                if (oldStatus != 3 && (maxFinger==1)) {
                    if(downEvent!=null) {
                        val distance = Utils.pointDistance(downEvent!!.x, downEvent!!.y, event.x, event.y)
                        val width= Utils.dpiTopixel(mContext,40).toDouble()
                        // the result of this comparison is not used
                        distance.compareTo(width)
                    }
                }
                // After releaseStatus, the background and content are redrawn unless a move
                // animation is running.
                mPanelManager!!.releaseStatus()

                if (!mPanelManager!!.isInMoveAnimation()) {
                    mPanelManager!!.drawBackground()
                    mPanelManager!!.postReDraw(false)
                }
            }
            // Status 5 is set on every lift whatever the status was before; then the touch-up is
            // scheduled for 30 ms later and the gesture counters are reset.
            mPanelManager!!.setStatus(5)
            drawFinger = false
            mHandler.sendEmptyMessageDelayed(MSG_SET_TOUCH_UP, 30)
            maxFinger = 0
        }
        // Every event is consumed once a manager exists.
        return true
    }


    fun destory(){
    }


    /**
     * Turns detector callbacks into manager.scale and offset calls anchored at the focus point
     * captured in image coordinates. It shares done and endDetector with onTouch, which may call
     * onScaleEnd itself.
     */
    inner class ScaleGestureListener : ScaleGestureDetector.OnScaleGestureListener {
        /**
         * Manager scale captured in onScaleBegin; each onScale step multiplies this base, not the
         * previous result.
         */
        private var scale = 1f
        private var px = 0f
        private var py = 0f
        /**
         * Focus point in image coordinates; each step offsets the page so this image point stays
         * under the current screen focus.
         */
        private var fx = 0f
        private var fy = 0f
        /**
         * Once a step changes the scale by at least 0.01, every later step applies the scale, even
         * a tiny change.
         */
        private var doScale = false
        /**
         * Offset applied by the previous step, reset to -1 in onScaleBegin.
         */
        private var lastX = -1f
        private var lastY = -1f
        private var reDraw = false
        var done = false
        private var last = false
        private var working = false
        private var runing = false
        var endDetector: ScaleGestureDetector? = null
        /**
         * Page that was current when scaling began; if it differs later, the step is abandoned in
         * single fixed-page mode.
         */
        private var workingPage: NotePage? = null


        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val panelManager = mPanelManager ?: return false
            if (!panelManager.isEnableMoveAndScale() || panelManager.isWorking()) {
                return false
            } else if (panelManager.isActionDone()) {
                return false
            } else if (mTouchAction == MotionEvent.ACTION_POINTER_DOWN || mTouchAction == MotionEvent.ACTION_POINTER_UP) {
                return false
            }else if (eventIntervalTime<scaleTime && !panelManager.isEnableFingerPen()) {
                return false
            }

            var reSize = 1f
            var skipCheck = false
            // Continuous mode adopts the new page and recaptures the focus point but skips the
            // offset for this step; a matching page keeps the captured focus and applies the
            // offset.
            if (workingPage != panelManager.getCurrentPage()) {
                if (!panelManager.isContinuousFixedPages()) {
                    return false
                }
                workingPage = panelManager.getCurrentPage()
            } else {
                skipCheck = true
            }
            if (!skipCheck) {
                px = panelManager.getOffsetX()
                py = panelManager.getOffsetY()

                fx = panelManager.toImagePosX(detector.focusX)
                fy = panelManager.toImagePosY(detector.focusY)
            }
            reSize = detector.scaleFactor * 1f
            // Halves the detector's change, so a factor of 1.2 becomes 1.1 and 0.8 becomes 0.9.
            reSize = (reSize - 1f) / 2f + 1f
            var scale = this.scale * reSize

            // Continuous pages may shrink to half the minimum, so a minimum of 0.5 allows 0.25;
            // other modes stop at the minimum, and every mode is capped at the maximum.
            if (scale < panelManager.getMinScale()) {
                if (panelManager.isContinuousFixedPages()) {
                    if (scale < panelManager.getMinScale() / 2) {
                        scale = panelManager.getMinScale() / 2
                    }
                } else {
                    scale = panelManager.getMinScale()
                }
            } else if (scale > panelManager.getMaxScale()) {
                scale = panelManager.getMaxScale()
            }
            val firstFocusX = detector.focusX
            val firstFocusY = detector.focusY
            if (doScale || abs(scale - this.scale) >= 0.01f) {
                panelManager.scale(scale, true)
                doScale = true
            }

            var mx = 0f
            var my = 0f
            // Offset that puts image point fx under the focus at the new scale: fx 100, scale 2
            // and focus 150 give mx 50.
            mx = fx * panelManager.getScale() - firstFocusX
            my = fy * panelManager.getScale() - firstFocusY

            if (skipCheck) {
                panelManager.offset(mx, my)
            }

            reDraw = true
            // Redraws only if the offset moved more than 1 px; since the last values start at -1,
            // the first step redraws unless its offset lies within 1 px of (-1, -1).
            if (Math.hypot((mx - lastX).toDouble(), (my - lastY).toDouble()) > 1) {
                panelManager.postReDraw(true)
            }
            lastX = mx
            lastY = my
            return false
        }

        /**
         * Refuses when the gesture is too early, when there is no current event, or when scaling
         * is disabled or the manager is working. On a pad it also refuses unless exactly two
         * pointers are at least NoteConstants2.defaultZoom dp apart.
         */
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            if (!enableScale) {
                mPanelManager?.handleOnScaleChanged()
                return false
            }

            if (handlingEvent == null) {
                return false
            }
            // On a pad, scaling needs exactly two pointers at least NoteConstants2.defaultZoom dp
            // apart.
            if (PaintView.isPad()) {
                val handlingEvent = handlingEvent
                if (handlingEvent != null) {
                    if (handlingEvent.pointerCount != 2) {
                        return false
                    }
                    if (Utils.pointDistance(handlingEvent.getX(0), handlingEvent.getY(0), handlingEvent.getX(1),
                                    handlingEvent.getY(1)) < Utils.dpiTopixel(context, NoteConstants2.defaultZoom)) {
                        return false
                    }
                }
            }
            if (mPanelManager!!.isEnableMoveAndScale() && !mPanelManager!!.isWorking()) {
                // An ACTION_UP goes to PaintView and status 3 is set before scaling takes over the
                // gesture.
                PaintView.doTouch(0F, 0F, MotionEvent.ACTION_UP, 0)
                workingPage = mPanelManager!!.getCurrentPage()
                doScale = false
                lastX = -1f
                lastY = -1f
                mPanelManager!!.setStatus(3)


                // Snapshots the starting scale and the focus in image coordinates for the onScale
                // steps.
                scale = mPanelManager!!.getScale()
                px = mPanelManager!!.getOffsetX()
                py = mPanelManager!!.getOffsetY()
                fx = mPanelManager!!.toImagePosX(detector.getFocusX())
                fy = mPanelManager!!.toImagePosY(detector.getFocusY())
                val current = mPanelManager!!.getScale()
                done = false
                reDraw = false
                last = false
                // working stays true after the end; onScaleEnd does nothing until onScaleBegin has
                // set it.
                working = true
                return true
            }
            return false
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // Stored before any early return, so onTouch can replay this end on a later lift.
            endDetector = detector

            // Proceeds only when the last handled event is ACTION_UP, or when none has been
            // handled.
            if ((handlingEvent!=null && handlingEvent!!.actionMasked != MotionEvent.ACTION_UP) || !working) {
                return
            }
            val manager = mPanelManager ?: return

            val page = manager.getCurrentPage()
            var success = false
            // If the page changed in single fixed-page mode, it returns without releasing the
            // status, and done stays false.
            if (workingPage != page && !manager.isContinuousFixedPages()) {
                return
            } else {
                // Listeners get code 10 with the current shape matrix, and the manager stays busy
                // until the fit and redraw finish.
                manager.handleEventListener(10,null,manager.getShapeMatrix())
                manager.setBusy(true)
            }
            // Outside fixed-page mode success stays false, so all three redraw steps below run.
            if (manager.isFixedPageMode()) {
                if (manager.isContinuousFixedPages()) {
                    success = centerFixedPage(manager, getPageIndex(), true)
                } else {
                    success = manager.checkAndSuitFixedPage(getPageIndex(), false)
                }
            }
            manager.releaseStatus()
            if (!success) {
                mPanelManager!!.postReDraw(false)
            }
            if (mPanelManager!!.isInNetPaint() && !success) {
                mPanelManager!!.drawScreen(null, true)
            }
            if(!success) {
                mPanelManager!!.stopReDrawBitmap()
            }
            mPanelManager!!.setBusy(false)

            reDraw = false
            last = true
            done = true
        }
    }

    /**
     * Needs the manager already set by init.
     */
    fun setEraseListener(eraseListener: PanelManager.EraseListener) {
        mEraseListener = eraseListener
        mPanelManager!!.setEraseListener(eraseListener)
    }

    fun setTouchListener(listener: TouchListener) {
        mTouchListener = listener
    }
    private fun handleTouchCallBack(event: MotionEvent){
        if(mOnTouchListener!=null){
            mOnTouchListener!!.onTouchListener(event)
        }
    }
    fun setOnTouchListener(listener: OnTouchListener) {
        mOnTouchListener = listener
    }

    fun setOnChangeListener(listener: OnChangeListener) {
        mChangeListener = listener
    }

    fun setOnCreateListener(listener: OnCreateListener) {
        mCreateListener = listener
    }

    fun setAnnotatoin(isAnnotation: Boolean) {
        annotation = isAnnotation
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init(context)
    }



    private fun init(context: Context) {
        var zTim=System.currentTimeMillis()

        mContext = context

        // Registers this view as its own View.OnTouchListener, so onTouch receives every touch
        // event.
        setOnTouchListener(this)
        mScaleGestureDetector = ScaleGestureDetector(context, scaleGestureListener)
        mScaleGestureDetector!!.isStylusScaleEnabled = false
        mScaleGestureDetector!!.isQuickScaleEnabled = false
        mScaleGestureDetector!!.setMinSpan(1)
    }


    /**
     * Must run before touch, scaling or page drawing do any work; it also gives the handler its
     * weak manager reference.
     */
    fun init(context: Context, width: Int, height: Int, panelManager: PanelManager) {
        mContext = context
        mWidth = width
        mHeight = height
        mPanelManager = panelManager
        mPanelNetManager = panelManager.getPanelNetManager()
        mHandler.setManager(panelManager)
    }

    /**
     * Built with Handler() on the constructing thread's looper; it holds the manager weakly, so
     * queued messages do nothing once the manager has been collected.
     */
    private inner class ManagerHandler : Handler() {

        private var managerRef: WeakReference<PanelManager> = WeakReference(null)

        fun setManager(mPanelManager: PanelManager) {
            managerRef = WeakReference(mPanelManager)
        }

        override fun handleMessage(msg: Message) {
            val mPanelManager = managerRef.get() ?: return
            when (msg.what) {
                MSG_RESET_OPERATING -> mPanelManager.setOperating(false)
                MSG_SET_TOUCH_UP -> {
                    if (!mPanelManager.isInNetPaint()) {
                        // The delayed touch-up reaches PaintView only outside net paint.
                        PaintView.doTouch(0F, 0F, MotionEvent.ACTION_UP, 0)
                    }
                }
            }
            super.handleMessage(msg)
        }
    }

    interface OnChangeListener {
        fun OnChangeListener(cur: Int, last: Int)
    }

    interface OnCreateListener {
        fun onCreateListener()
    }


    interface TouchListener {
        fun onTouch(event: MotionEvent)
    }

    interface OnInitDone {
        fun onInitDone()
    }

    interface OnTouchListener {
        fun onTouchListener(event: MotionEvent)
    }

    companion object {
        val pageBitmaps: MutableList<BitmapCache> = mutableListOf()
        /**
         * Eviction starts when the list holds more than 6 entries and removes one oldest entry per
         * add, so the list settles at 7.
         */
        val maxBitmapCache = 6

        /**
         * Reuses the evicted oldest bitmap when its size matches the manager's; otherwise it
         * recycles that bitmap and allocates an ARGB_8888 one. It then clears and clips the
         * canvas, draws the page with the given matrix, appends the entry and writes it to its
         * cache file.
         */
        fun addBitmapCache(manager: PanelManager, page: NotePage, pageIndex: Int, shapeMatrix: TransformMatrix): BitmapCache {

            val mWidth = manager.getWidth()
            val mHeight = manager.getHeight()
            var bitmap: Bitmap? = null
            synchronized(pageBitmaps) {
                if (pageBitmaps.size > maxBitmapCache) {
                    if (pageBitmaps[0] != null) {
                        bitmap = pageBitmaps[0].bitmap
                    }
                    pageBitmaps.removeAt(0)
                }
            }
            val bitmapCache = BitmapCache()
            bitmapCache.page = page
            bitmapCache.bitmap = bitmap
            bitmapCache.shapeMatrix.copyFrom(shapeMatrix)
            if (bitmapCache.bitmap != null && (bitmapCache.bitmap!!.width != mWidth || bitmapCache.bitmap!!.height != mHeight)) {
                bitmapCache.bitmap!!.recycle()
                bitmapCache.bitmap = null

            }
            if (bitmapCache.bitmap != null && !bitmapCache.bitmap!!.isRecycled) {
            } else {
                bitmapCache.bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888)
            }
            val canvas = Canvas()
            canvas.setBitmap(bitmapCache.bitmap)
            canvas.save()
            PanelUtils.cleanCanvas(canvas)
            manager.clipCanvas(canvas)

            // The drawn content comes from pageIndex; page only serves as the cache key.
            manager.drawPageToCanvas(manager.getPage(pageIndex), canvas, shapeMatrix)
            canvas.restore()
            synchronized(pageBitmaps) {
                pageBitmaps.add(bitmapCache)
                bitmapCache.saveBitmap()
            }

            return bitmapCache
        }

        /**
         * Recycles every live bitmap and empties the shared list.
         */
        fun clearBitmapCache() {
            for (item in pageBitmaps) {
                if (item.bitmap != null && !item.bitmap!!.isRecycled) {
                    item.bitmap!!.recycle()
                }
            }
            pageBitmaps.clear()
        }

        /**
         * Iterates over a copy so the list can be changed in the loop, and removes only the first
         * entry for the page.
         */
        fun clearPageCache(page: NotePage) {
            for (bitmapCache in ArrayList(pageBitmaps)) {
                if (bitmapCache != null) {
                    if (bitmapCache.page == page) {
                        if (bitmapCache.bitmap != null && !bitmapCache.bitmap!!.isRecycled) {
                            bitmapCache.bitmap!!.recycle()
                        }
                        pageBitmaps.remove(bitmapCache)
                        break
                    }
                }
            }

        }

        /**
         * Builds the matrix at which page would appear beside the current page and returns a
         * cached entry with the same page and a nearly equal matrix. Otherwise it starts a render
         * through Utils.runInNewThread, hands the result to callBack, and returns null.
         */
        fun getBitmapCacheOrAdd(manager: PanelManager, page: NotePage, pageIndex: Int, callBack: (BitmapCache) -> Unit): BitmapCache? {
            val bitmaps = pageBitmaps.map { it }
            val shapeMatrix = TransformMatrix(manager.getShapeMatrix())
            // When the current page sits at its fit matrix, the target page simply uses its own
            // fit matrix.
            if(manager.getSuitFixedPageMatrix(manager.getPdfRenderer(),manager.getCurrentPage(),manager.getCurrentPageIndex()).isNearlyEqualTo(shapeMatrix)){
                shapeMatrix.copyFrom(manager.getSuitFixedPageMatrix(manager.getPdfRenderer(),page, pageIndex))
            }else {
                // Otherwise the current zoom is kept. A following page starts at its leading edge
                // (offset 0) and an earlier page aligns its trailing edge, or either is centred
                // when it fits: a screen height of 1080 and a page height of 800 give a 140 px
                // gap.
                if (manager.getSwipeOrientation() != PanelManager.SwipeOrientation.HORIZONTAL) {
                    val scaleHeight = manager.getFixedPageHeight(manager.getPdfRenderer(), page, pageIndex)
                    val scaleWidth = manager.toScreenWidth(scaleHeight, shapeMatrix)

                    if (pageIndex > manager.getCurrentPageIndex()) {
                        if (scaleWidth > manager.getHeight()) {
                            shapeMatrix.offsetY = 0f
                        }else {
                            shapeMatrix.offsetY = manager.getOffsetYForScreen(shapeMatrix, (manager.getHeight() - scaleWidth) / 2)
                        }
                    } else {
                        if (scaleWidth > manager.getWidth()) {
                            shapeMatrix.offsetY = manager.getOffsetYForEnd(shapeMatrix, scaleHeight)
                        }else {
                            shapeMatrix.offsetY = manager.getOffsetYForScreen(shapeMatrix, (manager.getHeight() - scaleWidth) / 2)
                        }
                    }
                } else {
                    val scaleWidth = manager.toScreenWidth(manager.getFixedPageWidth(manager.getPdfRenderer(), page, pageIndex),shapeMatrix)
                    if (pageIndex > manager.getCurrentPageIndex()) {
                        if (scaleWidth > manager.getWidth()) {
                            shapeMatrix.offsetX = 0f
                        }else {
                            shapeMatrix.offsetX = manager.getOffsetXForScreen(shapeMatrix, (manager.getWidth() - scaleWidth) / 2)
                        }
                    } else {
                        val scaleHeight = manager.getFixedPageWidth(manager.getPdfRenderer(), page, pageIndex)
                        if (scaleWidth > manager.getWidth()) {
                            shapeMatrix.offsetX = manager.getOffsetXForEnd(shapeMatrix, scaleHeight)
                        }else {
                            shapeMatrix.offsetX = manager.getOffsetXForScreen(shapeMatrix, (manager.getWidth() - scaleWidth) / 2)
                        }
                    }
                }
            }
            for (bitmap in bitmaps) {
                if (bitmap != null && bitmap.page == page && bitmap.shapeMatrix.isNearlyEqualTo(shapeMatrix)) {
                    return bitmap
                }
            }
            Utils.runInNewThread {
                callBack(addBitmapCache(manager, page, pageIndex, shapeMatrix))
            }
            return null
        }

    }

    /**
     * Pairs a page with the matrix it was rendered at. The file path depends only on the MD5 of
     * page.toString(), so every save for the same page writes the same path.
     */
    class BitmapCache {
        var page: NotePage? = null
        var bitmap: Bitmap? = null
        val shapeMatrix= TransformMatrix()
        var path: String = ""
        /**
         * On success, the loaded bitmap replaces bitmap; if loading throws, bitmap stays unchanged
         * and null is returned.
         */
        fun restoreBitmap(): Bitmap? {
            var restored: Bitmap? = null
            if (path != null) {
                try {
                    bitmap = BitmapUtils.restoreBitmapFromCache(path)
                    restored = bitmap
                } catch (e: OutOfMemoryError) {
                }catch (e :Exception){

                }
            }
            return restored
        }

        /**
         * Recycled bitmaps are skipped, and write errors are logged rather than thrown.
         */
        fun saveBitmap() {
            try {
                if (bitmap != null) {
                    if(bitmap!!.isRecycled) return
                    path = "${PanelManager.PDF_CACHE_DIR}/${Utils.getMD5(page.toString())}"
                    BitmapUtils.saveBitmapToCache(bitmap!!, path)
                }
            } catch (e: Exception) {
                XLog.error("panel cache", e)
            }
        }

    }
}
