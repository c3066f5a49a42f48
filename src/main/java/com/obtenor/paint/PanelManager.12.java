package com.obtenor.paint;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import androidx.core.view.VelocityTrackerCompat;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.bitmapcache.RenderHelper;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import org.caldavan.paint.drawable.OfficeMaterial;
import org.opencv.core.Point;

/**
* PanelManager 管理笔记页面的绘制与触摸交互。
*/
public class PanelManager {

    private static float baseScale; // 笔画停顿检测的距离阈值
    static LinkInfo copiedLink; // 复制的链接

    private VelocityTracker velocityTracker; // 速度跟踪器
    private float cachedFloatValue;
    private int minFlingVelocity; // 最小滑动速度
    private int maxFlingVelocity; // 最大滑动速度

    private int backgroundColor = 0xFF333B3E; // 背景颜色
    private int defaultBackgroundInterval = 35; // 默认背景间隔
    private boolean mark = false; // 标记状态

    List<Point> touchPoints = new ArrayList<>(); // 触摸点列表

    private int penCurveLevel = PanelConfig.defaultMode; // 笔曲线等级
    private boolean actionDone = false; // 动作是否完成
    private OnBusyListener busyListener = null; // 忙碌监听器
    private boolean canFling = false; // 是否可以滑动
    private int status = 5; // 状态
    private OnPageChangedListener pageChangedListener = null; // 页面改变监听器
    private int mode = 0; // 当前模式
    private Semaphore eventSemaphore = new Semaphore(0); // 事件信号量
    private float eraseSizeLimit = 60.0F; // 擦除大小限制
    private boolean downFlagFirst = false; // 按下时重置的标志
    private boolean enableTouch = true; // 启用触摸
    private boolean downFlagSecond = false; // 按下时重置的标志
    private Context context = null; // 上下文
    private int canvasWidth = 0; // 画布宽度
    private PenAction funPenAction2 = new FunPenAction(null); // 功能笔动作
    private boolean drawing3 = false; // 绘制状态

    private List<OnTouchListener> touchListeners = new ArrayList<>();
    private int touchCount = 0;                // 触摸事件计数器

    private long lastUpTime = 0L;              // 最后一次触摸抬起的时间

    private boolean isDownPending = false;   // 是否处于按下状态等待中

    private float downX = 0.0F;                  // 按下位置的 X 坐标
    private float downY = 0.0F;                  // 按下位置的 Y 坐标

    private int shapeSampleCount = 0; // 用于运笔取样数
    private boolean drawing = false;  // 是否停止笔画停顿检测
    private MotionEvent lastDownEvent = null; // 上一个按下事件
    private int longPressCounter = 0; // 长按计数器

    private float totalSize = -1.0F;             // 累积的触控大小（用于计算平均值）
    private int pageEndIndex = 0;               // 触控大小的采样数

    private MotionEvent pendingSizeEvent = null; // 待处理的大小变化事件
    private MotionEvent lastEvent = null;     // 上一个事件
    private long lastEventTime = 0L;           // 上一个事件的时间
    private boolean hasPointUp = false; // 是否有抬起点
    private float firstTapX = -1.0F;       // 第一次点击的 X 坐标
    private float firstTapY = -1.0F;         // 第一次点击的 Y 坐标
    private boolean isTwoFingerZoom = false; // 是否缩放状态
    private int maxPointerCount2 = 0;                // 记录最大触点数
    private MotionEvent downEvent = null; // 最近处理的事件
    /**
     * The large start value makes the first down count as well apart from any earlier event.
     */
    private long intervalMs = 100000L; // 相邻事件之间的时间间隔

    private float maxPinchDistance = 0.0F;            // 最大缩放距离

    PageMatrix savedShapeMatrix = new PageMatrix();           // 原始矩阵
    int currentPageIndex = -1;              // 触摸所在页索引
    private int activePointerId = -1;       // 按下时的当前页索引
    private boolean canDraw = true; // 是否向下移动
    private boolean bitmapReady = false; // 位图是否准备好
    private boolean initialized = true; // 两次事件间隔是否超过 300 毫秒
    boolean autoSave = false;

    private boolean isReleasedFromBusy = false; // 是否从忙碌中释放
    private boolean autoFit2 = true; // 上次滑动的纵向速度是否为正
    private boolean flipping = false;
    PageStateHolder gestureHelper = new PageStateHolder(); // 页面状态持有者
    private boolean isPenEraseActive = false; // 是否处于压力擦除
    private boolean bitmapBusy;
    private AtomicInteger atomicCounter;
    PaintFlagsDrawFilter drawFilter;
    private int pendingPageIndex; // 待切换的页索引
    private ValueAnimator valueAnimator;
    private boolean optionFlag;
    private NoteState noteState;
    private RenderHelper.PageLinks noteTemplate;
    TouchRecognizer handler;            // 触控识别器
    boolean erasing;
    private int longPressDelay; // 长按延时
    private long lastSyncTime;
    private OnUpgradeProListener upgradeProListener;
    private OfficeMaterial activeMaterial; // 活动材料
    private List<OfficeMaterial> officeMaterials;

    public boolean onTouch(MotionEvent motionEvent) {
        // 处理鼠标滚轮事件
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            // One scroll unit moves the content 12 dp vertically. Message 21 is pushed back 50 ms
            // on each wheel event.
            final float distance = Utils.dpiTopixel(context, 12);

            handler.removeMessages(21);
            handler.sendEmptyMessageDelayed(21, 50);

            if (getStatus() != 4) {
                setStatus(4);
            }
            offsetRelative(
                    0 * distance,
                    distance * motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL)
            );

            reDraw();
            return true;
        }

        // 获取当前时间
        long currentTime = Utils.currentTime();
        int buttonState = motionEvent.getButtonState();

        // 将 211~213 的特殊事件转换为普通事件
        if (motionEvent.getActionMasked() >= 211 && motionEvent.getActionMasked() <= 213) {
            // Actions 211 to 213 become DOWN, UP and MOVE, taking only the first pointer and
            // setting metaState to 211.
            motionEvent = MotionEvent.obtain(
                    motionEvent.getDownTime(),
                    motionEvent.getEventTime(),
                    motionEvent.getActionMasked() - 211,
                    motionEvent.getX(),
                    motionEvent.getY(),
                    motionEvent.getPressure(),
                    motionEvent.getSize(),
                    211,
                    motionEvent.getXPrecision(),
                    motionEvent.getYPrecision(),
                    motionEvent.getDeviceId(),
                    motionEvent.getEdgeFlags());
        }

        // 记录滑动方向
        if (motionEvent.getActionMasked() != MotionEvent.ACTION_DOWN &&
            motionEvent.getActionMasked() != 211) {
            if (lastDownEvent != null) {
                canDraw = motionEvent.getY() - lastDownEvent.getY() > 0;
            }
        } else {
            // 处理按下事件
            if (isDownEvent(motionEvent.getActionMasked())) {
                if (buttonState == MotionEvent.BUTTON_STYLUS_PRIMARY) {
                    status = getPenButtonStatus(); // 更新状态
                    if (status == 6) {
                        mode = 3;
                        notifyModeChanged(); // 通知模式改变
                    }
                    EraseAction.resetSize(); // 重置橡皮擦大小
                }
            }
            maxPinchDistance = 0.0f; // 重置最大缩放距离
            savedShapeMatrix.copyFrom(getShapeMatrix()); // 复制当前矩阵
            canFling = false; // 禁用滑动
            maxPointerCount2 = 0; // 重置最大触点数
            activePointerId = getCurrentPageIndex();

            // 处理连续固定页面模式
            if (isContinuousFixedPages()) {
                final int pageIndex = getCurrentPageIndex();
                currentPageIndex = findSuitPage(pageIndex, motionEvent.getX(), motionEvent.getY());

                if (!isSelected()) {
                    getAdjustPage(); // 获取调整后的页面
                    final int pendingPage = pendingPageIndex;
                    // Before the gesture starts, the pending adjusted page becomes current unless
                    // selecting, editing, autosaving or in status 6. The touched page is then
                    // found again on it.
                    if (pendingPage >= 0 && pendingPage != pageIndex && !autoSave && status != 6
                        && !isSelected() && !isEditingMode(status)) {
                        setPageAndDirty(pendingPage);
                        currentPageIndex = findSuitPage(pendingPage, motionEvent.getX(), motionEvent.getY());
                        pendingPageIndex = -1;
                        triggerPageChangeEvent(false); // 触发页面改变事件
                    }
                }
            }
            isTwoFingerZoom = false; // 重置双指缩放标志
            // initialized is updated only when no first tap is waiting. Downs less than 40 ms
            // after the previous event mark the action done, so handleTouch is skipped.
            intervalMs = currentTime - lastEventTime; // 更新时间间隔

            if(firstTapY < 0 && firstTapX < 0) {
                initialized = intervalMs > 300;
            }

            // 取消待处理的点击
            handler.cancelPendingClick();

            if (intervalMs < 50) {
                firstTapX = -1;
                firstTapY = -1;
                if (intervalMs < 40) {
                    setActionDone(); // 设置动作完成
                }
            }
        }

        // 更新状态和事件
        int statusAtStart = getStatus(); // 获取当前状态
        downEvent = motionEvent;

        // 记录最大触点数
        if (motionEvent.getPointerCount() > maxPointerCount2) {
            maxPointerCount2 = motionEvent.getPointerCount();
        }
        if (motionEvent.getPointerCount() == 2) {
            final float dist = (float) Utils.pointDistance(
                    motionEvent.getX(0), motionEvent.getY(0),
                    motionEvent.getX(1), motionEvent.getY(1));
            if (dist > maxPinchDistance) {
                maxPinchDistance = dist; // 更新最大缩放距离
            }
        }

        lastEventTime = currentTime; // 更新上一个事件时间

        // 处理双指缩放
        if (lastDownEvent != null && status == 4 && motionEvent.getEventTime() - motionEvent.getDownTime() < 300) {
            if (maxPointerCount2 > 1) {
                isTwoFingerZoom = true; // 启用双指缩放
                // 检查页面变化
                if (isContinuousFixedPages() && activePointerId != getCurrentPageIndex()) {
                    getShapeMatrix().copyFrom(savedShapeMatrix); // 恢复矩阵
                }
                reDrawBackground(); // 重绘背景
                reDraw(); // 重绘
                setStatus(5, true); // 设置状态
            }
        }

        // 拖动中
        if (isDraging()) {
            if (isUpEvent(motionEvent.getActionMasked())) {
                lastUpTime = motionEvent.getEventTime(); // 更新抬起时间
                handleDoubleTap(motionEvent); // 处理双击事件
            }
            return false; // 拖动时返回 false
        }

        // 处理触摸事件
        int action = motionEvent.getActionMasked();
        // A down during autoSave forces status 4 and ends the running operation.
        if (action == MotionEvent.ACTION_DOWN && autoSave) {
            isReleasedFromBusy = true; // 标记从忙碌状态释放
            status = 4;
            setOperating(false); // 停止操作
        }

        // 处理笔事件
        final int edgeFlags = motionEvent.getEdgeFlags();
        boolean usePen = isSupportSizePen();

        // 0x8000 标记已按平均触控大小重放的按下事件
        if (usePen && (edgeFlags & 0x8000) == 0
                && mode == 0 && isDownEvent(action)) {

            motionEvent.getSize(); // 获取触控面积
            pendingSizeEvent = MotionEvent.obtain(motionEvent);
            isDownPending = true;
            return true;
        } else {
            // 处理延迟事件
            if (pendingSizeEvent != null) {
                // The first event after the held down is also copied and consumed. An up that
                // comes first skips this step and flushes the held down at once.
                if (lastEvent == null && !(isUpEvent(action))) {
                    lastEvent = MotionEvent.obtain(motionEvent);
                    return true;
                }

                // Example: held size 0.2, two history samples of 0.3 on lastEvent, one of 0.4 on
                // this event. The sum is 0.2 + 1.0 = 1.2, divided by 3 + 1 samples, giving 0.3.
                float avgSize = pendingSizeEvent.getSize(); // 初始面积
                int historySize = motionEvent.getHistorySize(); // 历史事件数量
                float historySizeSum = 0;

                for (int i = 0; i < historySize; ++i) {
                    historySizeSum += motionEvent.getHistoricalSize(i); // 累加历史面积
                }

                // 处理上一个事件
                if (lastEvent != null) {
                    int samples = lastEvent.getHistorySize();
                    for (int i = 0; i < samples; ++i) {
                        historySizeSum += lastEvent.getHistoricalSize(i);
                    }
                    historySize = samples + motionEvent.getHistorySize();
                }
                avgSize += historySizeSum; // 计算平均面积
                avgSize = avgSize / (historySize + 1);

                // 检查是否需要调整平均面积
                if (pageEndIndex > 0 && (pendingSizeEvent.getEventTime()
                        - lastSyncTime < 220)
                        && isBetweenLittleAndBig(avgSize)) {
                    avgSize = (avgSize + totalSize / pageEndIndex) / 2.0f; // 计算平均面积
                }

                // 创建新的事件
                MotionEvent replayEvent = MotionEvent.obtain(
                        pendingSizeEvent.getDownTime(),
                        pendingSizeEvent.getEventTime(),
                        MotionEvent.ACTION_DOWN,
                        1,
                        pendingSizeEvent.getX(),
                        pendingSizeEvent.getY(),
                        pendingSizeEvent.getPressure(),
                        avgSize, // 使用计算后的面积
                        pendingSizeEvent.getMetaState(),
                        pendingSizeEvent.getXPrecision(),
                        pendingSizeEvent.getYPrecision(),
                        pendingSizeEvent.getDeviceId(),
                        pendingSizeEvent.getEdgeFlags() | 0x8000
                );
                // Cleared before the recursive call so the replay does not enter this averaging
                // branch. The replay resets totalSize and pageEndIndex for the new gesture, and
                // after it the held move is replayed in order.
                pendingSizeEvent = null; // 清空待处理事件
                onTouch(replayEvent); // 处理重放事件

                // 处理上一个事件
                if (lastEvent != null) {
                    onTouch(lastEvent);
                }
                lastEvent = null; // 清空上一个事件
            }
        }

        // 处理速度跟踪
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain(); // 创建速度跟踪器
        }
        velocityTracker.addMovement(motionEvent); // 添加触摸事件

        // 处理按下事件
        if (isDownEvent(action)) {
            if (isStylus(motionEvent)) {
                resetActionDone(); // 重置动作状态
            }
            totalSize = 0; // 初始化累积面积
            pageEndIndex = 0; // 初始化采样数
            downX = motionEvent.getX();
            downY = motionEvent.getY();
            hasPointUp = false; // 重置抬起状态
            // A down more than 350 ms after the last up forgets the first tap, which closes the
            // double-tap window.
            if (motionEvent.getDownTime() - lastUpTime > 350) {
                firstTapX = -1;
                firstTapY = -1;
            }
        }
        if (motionEvent.getPointerCount() > 1) {
            firstTapX = -1;
            firstTapY = -1;
        }
        // 笔的压力擦除临时处理
        if (isEnablePressureEraser() && isStylusEvent(motionEvent)) {
            final float pressure = getPressureEraserThreshold();

            if (motionEvent.getPressure() > pressure) {
                removeLongMessage(); // 移除长按消息
            }
        }

        if (action == MotionEvent.ACTION_POINTER_UP) {
            hasPointUp = true; // 更新抬起状态
        }
        totalSize += motionEvent.getSize(); // 累加触控面积
        pageEndIndex++; // 增加采样数
        pendingSizeEvent = null; // 清空待处理事件

        // 处理滑动事件
        long actionDuring = motionEvent.getEventTime() - motionEvent.getDownTime(); // 计算按下持续时间
        float diffDistance = lastDownEvent != null ? (float) Math.hypot(
                lastDownEvent.getX() - motionEvent.getX(),
                lastDownEvent.getY() - motionEvent.getY()) : 0f;

        // hasMove is true while the pointer stays within the long-press distance of the last down.
        // Moving beyond it sets the counter to 200, which is above both limits below and so blocks
        // the pressure eraser for this gesture.
        final boolean hasMove = diffDistance < Utils.dpiTopixel(context, getLongPressedDistance());
        if (!hasMove) longPressCounter = 200;

        // The counter starts at 0 only for a stylus outside accelerate mode. Every other down
        // starts at 200, so the pressure eraser cannot trigger.
        if (isDownEvent(action)) {
            // 仅在非快速绘制模式下的手写笔生效
            if (!PaintView.isAccelerate() && motionEvent.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                longPressCounter = 0;
            } else {
                longPressCounter = 200;
            }
        }
        // The pressure eraser fires only while the press lasts 500 to 1200 ms and fewer than 50
        // events have passed since the down, or fewer than 100 when eraseSizeLimit is above 61.
        // The counter grows by one per event below.
        if (isEnablePressureEraser() && actionDuring > 500 && actionDuring < 1200 && longPressCounter < (eraseSizeLimit > 61 ? 100 : 50)
                && (status == 0 || status == 5)
        ) {
            if (!isUpEvent(action) && motionEvent.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                final float pressure = getPressureEraserThreshold();
                if (motionEvent.getPressure() > pressure && hasMove) {
                    // 设置擦除模式
                    EraseAction.resetSize(0.7f);
                    releaseWorkingCanvas(); // 释放画布

                    final int es = getPenPressureErase();

                    setStatus(getPenPressureErase(), true);

                    if (es == 7) {
                        isPenEraseActive = true;
                        drawScreen(); // 绘制屏幕
                        Utils.runInNewThread(100, o -> {
                            onDelayedDraw(o);
                        });
                    }

                    // The event is rewritten as a DOWN at the current point, so the erase status
                    // starts a new stroke here.
                    motionEvent = MotionEvent.obtain(System.currentTimeMillis(), motionEvent.getEventTime(),
                            MotionEvent.ACTION_DOWN, motionEvent.getX(), motionEvent.getY(), motionEvent.getPressure(),
                            motionEvent.getSize(), motionEvent.getMetaState(), motionEvent.getXPrecision(),
                            motionEvent.getYPrecision(), motionEvent.getDeviceId(), motionEvent.getEdgeFlags());
                    action = motionEvent.getActionMasked();
                    flipping = false;
                }
            }
        }

        longPressCounter++;

        // 处理点击事件
        if (activeMaterial != null) {
            if (isUpEvent(action)) {
                if (activeMaterial.onClick(motionEvent.getX(), motionEvent.getY(), action)) {
                    resetActionDone(); // 重置动作状态
                    activeMaterial = null; // 清空活动材料
                    return true;
                }
                if (isBusy())
                    setBusy(false); // 停止忙碌状态

                activeMaterial = null; // 清空活动材料
                resetActionDone(); // 重置动作状态
            }
            return true;
        }

        // 处理忙碌状态
        if (isBusy()) {
            if (isUpEvent(action)) {
                if (flipping) {
                    flipping = false;
                }
            }
            return false;
        }

        if (flipping && !isElePen(motionEvent)) return true;

        final int pointerCount = motionEvent.getPointerCount();
        final int currentStatus = getStatus();

        // 笔画停顿检测
        if (!drawing && isSupportStopShape() && !isInRoom() && !actionDone) {
            if (pointerCount == 1 && action == MotionEvent.ACTION_MOVE && (currentStatus == 5 || currentStatus == 0)) {
                final float x = motionEvent.getX(), y = motionEvent.getY();
                float strD = (x - downX) * (x - downX) + (y - downY) * (y - downY);
                // Each move past the threshold from the anchor records a point and restarts
                // message 13 at 400 ms, so the message fires only after the pen has stopped
                // travelling. More than 10 small steps in a row set the count back to 8.
                if (strD > (baseScale = Utils.dpiTopixel(context, getLongPressedDistance()))) {
                    if (shapeSampleCount > 10) {
                        shapeSampleCount = 8;
                    } else {
                        Point poi = new Point(x, y);
                        handler.removeMessages(13);
                        handler.sendEmptyMessageDelayed(13, 400);
                        touchPoints.add(poi);
                        shapeSampleCount = 0;
                    }
                } else {
                    shapeSampleCount++;
                }
                // The anchor follows the pen only just after a recorded point, so slow drift adds
                // up against a fixed anchor.
                if (shapeSampleCount <= 1) {
                    downX = x;
                    downY = y;
                }
                diffDistance = strD;
            } else {
                if (!isDownEvent(action))
                    drawing = true;
                handler.removeMessages(13);
                downX = -2;
                downY = -2;
            }
        }

        // 处理按下事件
        if (isDownEvent(action)) {
            setSpecialPen(false);
            if (isElePen(motionEvent)) {
                flipping = true;
            }
            activeMaterial = null; // 清空活动材料
            lastDownEvent = MotionEvent.obtain(motionEvent);

            if (mode != 6 && !isSelected() && !isMark()) {
                handler.removeMessages(6);
                // Example: with a longPressDelay of 500, a stylus, or a down less than 2 s after
                // the previous event, waits 900 ms before message 6.
                long dis = longPressDelay;
                if (intervalMs < 2000 || isStylusEvent(motionEvent)) {
                    dis += 400;
                }
                handler.sendEmptyMessageDelayed(6, dis);
            }

            if (officeMaterials.size() > 0) {
                final float x = motionEvent.getX(), y = motionEvent.getY();
                // Materials are tested from the end of the list, so the last one added wins a hit.
                // A hit cancels the long press and sets actionDone, which skips handleTouch until
                // the up.
                for (int i = officeMaterials.size() - 1; i >= 0; i--) {
                    OfficeMaterial mat = officeMaterials.get(i);
                    if (mat.onClick(x, y, action)) {
                        activeMaterial = mat;
                        handler.removeMessages(6);
                        actionDone = true;
                        return true;
                    }
                }
            }

            if (!isSupportStopShape() || isInRoom()) {
                drawing = true;
            }
            touchPoints.clear();

            erasing = false;
            bitmapBusy = false;
            downFlagFirst = false;
            isDownPending = true;
            downFlagSecond = false;

            if (isElePen(motionEvent)) {
                funPenAction2.setFingerPen(true);
            }

            // The gap between raw and view coordinates is kept, and any non-zero gap marks a page
            // transition.
            setTouchOffsetX((int) (motionEvent.getRawX() - motionEvent.getX()));
            setTouchOffsetY((int) (motionEvent.getRawY() - motionEvent.getY()));
            setPageTransition(getTouchOffsetX() != 0 || getTouchOffsetY() != 0);
        } else if (pointerCount > 1) {
            handler.removeMessages(6);
        } else {
            final float x = motionEvent.getX(), y = motionEvent.getY();
            if (lastDownEvent != null) {
                // Long-press cancel uses the sum of the x and y distances.
                diffDistance = Math.abs((x - lastDownEvent.getX())) + Math.abs((y - lastDownEvent.getY()));
                if (diffDistance > Utils.dpiTopixel(context, getLongPressedDistance())) {
                    handler.removeMessages(6);
                }
            }
        }

        final boolean drawMod = currentStatus == 3 || currentStatus == 4;

        // 处理抬起事件
        if (isUpEvent(action)) {

            final long during = motionEvent.getEventTime() - motionEvent.getDownTime();

            // A tap under 120 ms that began in status 4 on the same page posts message 18, with 1
            // as its object, after 300 ms.
            if (during < 120 && statusAtStart == 4) {
                if (activePointerId == getCurrentPageIndex()) {
                   handler.removeMessages(18);
                   Message message = handler.obtainMessage(18, 1);
                   handler.sendMessageDelayed(message, 300);
                }
            }

            // A status 3 gesture shorter than 350 ms, on the same page and with a small pinch,
            // puts back the matrix saved at the down.
            if (statusAtStart == 3 && (motionEvent.getEventTime() - motionEvent.getDownTime()) < 350) {
                if(activePointerId == getCurrentPageIndex() && maxPinchDistance < Utils.dpiTopixel(context, PanelConfig.defaultZoom + 10.0F)) {
                    getShapeMatrix().copyFrom(savedShapeMatrix);
                    reDrawBackground();
                    reDraw();
                }
            }

            if (isEnableMoveAndScale() && currentStatus == 4 && maxPointerCount2 == 1
                && (during > 100 || diffDistance > Utils.dpiTopixel(context,  50))) {
                final ViewConfiguration configuration = ViewConfiguration.get(context);
                getCurrentPage();

                minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
                maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                // Velocities are in pixels per second and negated because the offset moves against
                // the finger. Horizontal fling needs canFling. Values below the minimum become 0,
                // and the rest are clamped to the maximum.
                final float xv = -VelocityTrackerCompat.getXVelocity(velocityTracker, 0);
                final float x = (Math.abs(xv) < minFlingVelocity || !canFling) ? 0 : Math.max(-maxFlingVelocity, Math.min(xv, maxFlingVelocity)),

                            yv = -VelocityTrackerCompat.getYVelocity(velocityTracker, 0);
                autoFit2 = yv > 0;
                final float y = Math.abs(yv) < minFlingVelocity ? 0 : Math.max(-maxFlingVelocity, Math.min(yv, maxFlingVelocity));

                if (Math.abs(y) > 500 || Math.abs(x) > 500) {
                    setDirty2(true);
                    handler.removeMessages(6);
                    final float dx1 = getOffsetX(), dy1 = getOffsetY();

                    // The fling distance is the velocity divided by a divisor. Example: 3000 px/s
                    // with a divisor of 4 moves the page 750 px. Continuous fixed pages use 3, or
                    // 2 once the speed reaches the view height.
                    final float xDiv = isFixedPageMode() ? 10 : 4;
                    float yDiv = xDiv;
                    if (isContinuousFixedPages()) {
                        yDiv = Math.abs(y) < getHeight() ? 3 : 2;
                    }

                    moveAnimtion(dx1, dy1, dx1 + x / xDiv, dy1 + y / yDiv, -1, -1, false, -1, true);
                }
            }
            if (!autoSave && drawMod && isCompletedDraw()) {
                erasing = true;
            }
        }

        // 处理触摸事件
        boolean canCut = !autoSave && !actionDone;
        // With autoSave or actionDone set, handleTouch is skipped and the event reports as
        // handled.
        boolean flag2 = canCut ? handleTouch(motionEvent) : true;

        if (!autoSave && isUpEvent(action)) {

            downEvent = null;

            handler.removeMessages(6);
            resetActionDone();
            drawing = false;

            // 等待绘制完成，最多 200 毫秒
            if (drawMod && isCompletedDraw()) {
                long s = System.currentTimeMillis();
                while (isCompletedDraw() && System.currentTimeMillis() - s <= 200) continue;
            }

            lastUpTime = motionEvent.getEventTime();

            // The tap tolerance is 6 dp, widened to 10.8 dp when a first tap is waiting. Only
            // single-pointer gestures count.
            float dpi = Utils.dpiTopixel(context, 6);
            if (firstTapX >= 0 && firstTapY >= 0) {
                dpi = dpi * 1.8f;
            }

            if (diffDistance < dpi && maxPointerCount2 == 1) {
                handleDoubleTap(motionEvent); // 处理双击事件
            }
            isDownPending = false; // 清空待处理状态
            if (isElePen(motionEvent)) {
                funPenAction2.setFingerPen(false);
                flipping = false;
            }

        }

        notifyTouchListeners(motionEvent); // 通知触摸监听器
        return flag2; // 返回处理结果
    }


    public int pageCount() {
        return getCurrentPages().size();
    }

    public int pageIndexOf(NotePage page) {
        // null and pages not in the list both give -1.
        if (page == null)
            return -1;
        return getCurrentPages().indexOf(page);
    }

    public boolean pasteLink() {
        LinkInfo info = copiedLink;
        if (info == null) {
            return false;
        }
        // The copied link is placed at the centre of the view. It stays available for later
        // pastes.
        insertLink(info, getWidth() / 2, getHeight() / 2, true);
        return true;
    }

    public int pastePages(int index) {
        return PanelManagerPageExtend.pastePages(this, index);
    }

    public void postReDraw(boolean b) {
        reDraw();
    }

    void loadPdfPage(int page, boolean useThreads) {
        if (isPdfPageMode() && canUseProFeature()) {
            final io.reactivex.functions.Consumer task = new io.reactivex.functions.Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    // Page links are read under the noteState lock. A page with no docIndex gets
                    // no links. The reader takes docIndex + 1, while pageNumber stores the note
                    // page index.
                    synchronized (PanelManager.this.noteState) {
                        Utils.currentTime();
                        final Integer indexPdf = PanelManager.this.getPage(page).getPageInfo().docIndex;
                        if (indexPdf != null) {
                            PanelManager.this.noteTemplate = RenderHelper.readPageLinks(
                                    PanelManager.this.noteState.noteInfo.getPdfPath(), indexPdf.intValue() + 1);
                            if (PanelManager.this.noteTemplate != null) {
                                PanelManager.this.noteTemplate.pageNumber = page;
                            }
                        } else {
                            PanelManager.this.noteTemplate = null;
                        }
                    }
                }
            };

            if (useThreads) {
                Utils.runInNewThread(task);
            } else {
                // When run inline, exceptions from the task are dropped and noteTemplate keeps
                // whatever was set before the failure.
                try {
                    task.accept(0);
                } catch (Exception e) {

                }
            }
        } else {
            // Outside PDF page mode, or without the pro feature, links are cleared.
            noteTemplate = null;
        }
    }

    public void reDraw(Rect dirtyRect) {
        drawContent(true, true, dirtyRect);
    }

    public void reDrawBackground() {
        drawBackground();
    }

    /**
     * 在矩形四周加上默认内边距后重绘。
     */
    public void reDrawWidthPadding(Rect rect, boolean focus) {
        drawContent(focus, true, PanelUtils.rectAddWidth(rect, defaultPadding()));
    }

    public boolean reImportPdf(String uri, NoteInfo info) {
        return NoteHelper.Companion.reImportPdf(this, uri, info);
    }

}
