/*
 * A RecyclerView that decides, for each touch, whether it scrolls the list or reaches the
 * PanelManager's drawing view. suppressLayout is switched on and off throughout, since while it is
 * on RecyclerView ignores scroll calls and touch scrolling. dispatchTouchEvent turns suppression
 * off on up or cancel and on for multi-touch. In fixed-page mode, onInterceptTouchEvent buffers
 * the first events of a gesture to decide whether scrolling may pass a page edge, and filters
 * pen-mode finger downs. It then tracks a down event against a direction bitmask to detect a
 * page-switch drag and otherwise forwards the event to manager.view. The gesture fields are reset
 * on each down and shared across the events of one gesture.
 */
package com.obtenor.paint.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp

class PanelRecycleView : RecyclerView {
    companion object {
        private const val DUMP_TOUCH_FLAG = 1 shl 16
    }

    /**
     * While this is null, or its view is null, interception falls back to RecyclerView's default.
     */
    var manager: PanelManager? = null
    /**
     * Copies of the first events of a gesture; one is added while size is at most 11, so the list
     * holds up to 12.
     */
    private val eventList = mutableListOf<MotionEvent>()
    /**
     * The eventTime of the last up or cancel, used to catch a pen-mode finger down that arrives
     * less than 50 later.
     */
    private var lastUpTime:Long = 0
    /**
     * Bitmask from canSwitchWithDrag, set on down; zero means no drag may switch the page.
     */
    private var direction: Int = 0
    /**
     * Copy of the down that may begin a page-switch drag; null when no drag is pending.
     */
    private var downEvent: MotionEvent? = null
    /**
     * Moves with zero delta along the swipe axis, buffered up to 10 before a direction is decided.
     */
    private val motionEvents = mutableListOf<MotionEvent>()
    var swipeOrientationVertial: Boolean = true
    /**
     * Once true, the rest of the gesture goes to RecyclerView's own interception.
     */
    private var drag = false

    /**
     * setFocusable(int) exists only from API 26, hence the version check.
     */
    constructor(context: Context, manager: PanelManager) : super(context) {
        this.manager = manager
        setScrollingTouchSlop(TOUCH_SLOP_PAGING)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            setFocusable(NOT_FOCUSABLE)
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private fun isCorner(event: MotionEvent): Boolean {
        if (manager?.isCorner(event.x, event.y) == true) {
            return true
        }
        return false;
    }

    /**
     * Both branches return super's result; with two or more pointers, layout is suppressed first
     * so a pinch does not scroll the list.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.actionMasked
        if (ev.isUp()) {
            suppressLayout(false)
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (manager != null) {
                manager!!.setDraging(false);
            }
        }
        var consume = false
        if (ev.pointerCount >= 2) {
            suppressLayout(true)
            consume = super.dispatchTouchEvent(ev)
        } else {
            consume = super.dispatchTouchEvent(ev)
        }
        return consume
    }
    /**
     * ACTION_SCROLL, such as a mouse wheel, goes to manager.onTouch instead of RecyclerView's
     * scrolling whenever a manager is set.
     */
    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        if (event != null && event.actionMasked == MotionEvent.ACTION_SCROLL) {
            if (manager != null) {
                return manager!!.onTouch(event);
            }
        }
        return super.onGenericMotionEvent(event)
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (manager == null || manager!!.view == null) {
            return super.onInterceptTouchEvent(e)
        }
        // Applies to fixed-page mode with a non-stylus first pointer; the else branch keeps layout
        // suppressed until up for every other case.
        if (manager!!.isFixedPageMode() && e.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
            val m = manager!!
            if (e.isDown()) {
                if (m.isMoveAnywhere) {
                    suppressLayout(true)
                }
                eventList.clear()
            }
            if (e.isUp()) {
                lastUpTime = e.eventTime
                suppressLayout(false)
                eventList.clear()
            }
            val edgeDistance = Utils.dpiTopixel(context, 20f)
            // Holds the pointer count, not an action index.
            val actionIndex = e.pointerCount;
            if (eventList.size <= 11) {
                eventList.add(MotionEvent.obtain(e))
            }
            // The edge check runs only for a single finger, after at least 10 buffered events,
            // with move-anywhere and finger-pen off and status 4.
            if (actionIndex == 1 && !m.isMoveAnywhere && !m.isEnableFingerPen
                && m.isFixedPageMode() && m.status == 4
                && eventList.size >= 10
            ) {
                if (swipeOrientationVertial) {
                    // Scrolling is handed back once the page top is more than edgeDistance above
                    // the view, or the page bottom ends more than edgeDistance above the view's
                    // bottom. For example, with edgeDistance 40 and offsetY -50 the list may
                    // scroll.
                    if (m.offsetY < -edgeDistance || m.height - m.pageScreenBottom > edgeDistance) {
                        suppressLayout(false)
                        return super.onInterceptTouchEvent(e)
                    }
                } else {
                    val pageWidth = m.toScreenWidth(m.getFixedPageWidth(
                        m.currentPage,
                        m.currentPageIndex
                    ))

                    var left = 0f
                    var right = 0f
                    // A page narrower than the view is centred, so left and right are the side
                    // margins: a view 1000 wide and a page 800 wide give 100 each.
                    if (pageWidth < m.width) {
                        left = (m.width - pageWidth) / 2
                        right = left
                    }

                    // Forward means the finger moved left between the first and last buffered
                    // events.
                    val forward = if (eventList[0].x > eventList.last().x) true else false
                    // With left 100 and edgeDistance 40, a forward swipe releases only once
                    // offsetX drops below -140.
                    if (forward && m.offsetX < -(left + edgeDistance) || !forward && (m.pageScreenRight - m.width < edgeDistance- right)) {
                        suppressLayout(false)
                        return super.onInterceptTouchEvent(e)
                    }
                }
            }

            // A pen-mode finger down within 50 of the last up is consumed entirely. A corner touch
            // raises the global filter time by 200 and keeps layout suppressed, while any other
            // touch restores the base filter time.
            val skipDispatchMotionEvent =
                if (e.isDown() && m.isPenModeAndFingerTouch(e)) {
                    if (e.eventTime - lastUpTime < 50) {
                        suppressLayout(true)
                        m.setActionDone()
                        return true
                    }
                    if (isCorner(e)) {
                        PanelManager.FILTER_TOUCH_EVENT_TIME =
                            PanelManager.BASE_FILTER_TOUCH_EVENT_TIME + 200
                        suppressLayout(true)
                        true
                    } else {
                        PanelManager.FILTER_TOUCH_EVENT_TIME =
                            PanelManager.BASE_FILTER_TOUCH_EVENT_TIME
                        suppressLayout(false)
                        false
                    }
                } else {
                    false
                }

            val canScroll = m!!.isFixedPageMode() && !m.isEnableFingerPen
            // setLayoutFrozen is the deprecated name for suppressLayout, so when scrolling is
            // allowed the calls below set the final state.
            setLayoutFrozen(!canScroll)
            if (canScroll) {
                if (actionIndex > 2) {
                    suppressLayout(true)
                } else {
                    suppressLayout(skipDispatchMotionEvent)
                }
                if (android.os.Build.MODEL == "" ||  android.os.Build.MODEL == "" || android.os.Build.MODEL == "") {
                    for (i in 0 until actionIndex) {
                        if (e.getToolType(i) == MotionEvent.TOOL_TYPE_FINGER && e.getPressure(i) > 0.5) {
                            suppressLayout(true)
                            break;
                        }
                    }
                }
            }

            // Returning false for multi-touch lets the children receive the event instead of
            // RecyclerView.
            if (actionIndex >= 2) {
                return false;
            }
            val action = e.actionMasked
            // A new gesture clears all drag-tracking state.
            if (action == MotionEvent.ACTION_DOWN) {
                m.setDraging(false);
                direction = 0
                downEvent = null
                drag = false
                motionEvents.clear()
            }
            if (e.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                return m.view.onTouchEvent(e)
            }
            if (drag) {
                return super.onInterceptTouchEvent(e)
            }
            // When a page switch is possible, the down is kept and passed to RecyclerView so that
            // it can begin a scroll.
            if (action == MotionEvent.ACTION_DOWN) {
                if (downEvent == null) {
                    direction = m.canSwitchWithDrag(swipeOrientationVertial)
                    if (direction != 0) {
                        downEvent = MotionEvent.obtain(e)
                        return super.onInterceptTouchEvent(e)
                    }
                }
            }
            // For vertical, direction 1 and dy -15, drag starts; with dy +15 and the same mask,
            // nothing matches, the pending down is dropped, and the event goes to the drawing
            // view.
            if (downEvent != null) {
                val dy = e.y - downEvent!!.y
                val dx = e.x - downEvent!!.x;
                if (actionIndex == 1) {
                    // direction bit 1: drag toward negative delta allowed, bit 2: toward positive delta
                    if (swipeOrientationVertial) {
                        if (Utils.isFloatEqual(dy, 0.0f) && motionEvents.size < 10) {
                            motionEvents.add(MotionEvent.obtain(e))
                            return super.onInterceptTouchEvent(e)
                        }
                        if (dy < 0 && (direction and 1) != 0) {
                            drag = true
                            return super.onInterceptTouchEvent(e)
                        }
                        if (dy > 0 && (direction and 2) != 0) {
                            drag = true
                            return super.onInterceptTouchEvent(e)
                        }
                    } else {
                        if (Utils.isFloatEqual(dx, 0.0f) && motionEvents.size < 10) {
                            motionEvents.add(MotionEvent.obtain(e))
                            return super.onInterceptTouchEvent(e)
                        }
                        if (dx < 0 && (direction and 1) != 0) {
                            drag = true
                            return super.onInterceptTouchEvent(e)
                        }
                        if (dx > 0 && (direction and 2) != 0) {
                            drag = true
                            return super.onInterceptTouchEvent(e)
                        }
                    }
                }
                motionEvents.clear()
                downEvent = null
            }
            // Events that do not start a drag are drawn by the manager's view. While status is 3,
            // layout stays suppressed until up, and false keeps RecyclerView from intercepting.
            if (m.view != null) {
                m.view.onTouchEvent(e)
                if (!e.isUp()) {
                    if (m.status == 3) {
                        suppressLayout(true)
                    }
                }
            }
            return false
        } else {
            suppressLayout(!e.isUp())
            return super.onInterceptTouchEvent(e)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        return super.onTouchEvent(e);
    }
}
