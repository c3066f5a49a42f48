/*
 * Lays children out on three concentric rings, eight on the inner ring, twelve on the middle ring
 * and the rest on the outer ring, and routes touches to them itself. dispatchTouchEvent never
 * forwards the real event: getLocation turns the touch into a distance and angle from the pivot,
 * finds the child whose band and wedge contain it, and sends that child a synthetic event at (0,0)
 * with the same action. The child hit on DOWN is remembered. Later MOVE and UP events reach it as
 * themselves only while the finger stays over it, and otherwise as ACTION_CANCEL. The ring counts
 * that getLocation uses are set in onLayout.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.draw.R;

/**
 * 菜单
 */
public class MenuView extends ViewGroup {
    private int count;
    private Context context;
    // 内容区域左边界
    private int parentLeft;
    // 内容区域右边界
    private int parentRight;
    // 内容区域上边界
    private int parentTop;
    // 内容区域下边界
    private int parentBottom;
    /**
     * Inner ring radius in px, loaded only by the AttributeSet constructor; getLocation reassigns
     * it to the resource value plus 1 on its outer pass.
     */
    private float radius;
    // 环间距
    private int ring_spacing;
    private int width;
    private int height;
    /**
     * Attached to each child in doLayout, so a listener set later applies from the next layout.
     */
    private OnClickListener mItemClickListener = null;
    // 菜单的偏移角度
    private int offset;
    // 内环扇形菜单个数
    private int firstRingNum;
    // 中环扇形菜单个数
    private int secondRingNum;
    // 外环扇形菜单个数
    private int thirdRingNum;
    // 内环扇形菜单角度
    private double first_ring_degreeDelta;
    // 中环扇形菜单角度
    private double second_ring_degreeDelta;
    // 外环扇形菜单角度
    private double third_ring_degreeDelta;

    /**
     * Holds -1 when DOWN hit no item; the rest of that gesture is then swallowed.
     */
    private int downChildId = -1;
    private int moveChildId = -1;
    private MotionEvent motionEvent = null;

    public MenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MenuView(Context context) {
        super(context);
    }

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        radius = (int) getResources().getDimension(R.dimen.menuview_radius);
        ring_spacing = (int) getResources().getDimension(R.dimen.ring_spacing);
        Log.e("radius", radius + "--" + ring_spacing);
    }

    /**
     * Places children start..end-1, capped at count, centred on a circle of radius mRadius. The
     * angle i * degreeDelta + offset uses the absolute child index and turns counter-clockwise
     * from 12 o'clock, because left subtracts r·sin and top subtracts r·cos: 0 is straight above
     * the centre and -90 is to its right.
     */
    private void doLayout(float mRadius, double degreeDelta, int mStartIndex, int mEndIndex) {
        // 没有子视图时不布局
        if (count < 1) {
            return;
        }
        for (int i = mStartIndex; i < mEndIndex && i < count; i++) {
            View view = getChildAt(i);
            view.setOnClickListener(mItemClickListener);
            if (view.getVisibility() != View.GONE) {
                width = view.getMeasuredWidth();
                height = view.getMeasuredHeight();

                if (count == 1) {
                    int x = parentLeft + (parentRight - parentLeft - width) / 2;
                    int y = parentTop + (parentBottom - parentTop - height) / 2;
                    view.layout(x, y, x + width, y + height);
                } else {
                    double left = parentLeft + (parentRight - parentLeft - width) / 2
                            - mRadius
                            * Math.sin(((i * degreeDelta + offset)) * Math.PI / 180);
                    double top = parentTop + (parentBottom - parentTop - height) / 2
                            - mRadius
                            * Math.cos(((i * degreeDelta + offset)) * Math.PI / 180);
                    view.layout((int) left, (int) top, (int) left + width, (int) top + height);
                }
            }

        }
    }

    /**
     * Returns the index of the child under the touch, or -1, and as a side effect sends the
     * matching child a synthetic copy of the action; the pivot is by default the view's centre.
     */
    private int getLocation(MotionEvent event) {
        double degree;
        double parentCenterX = getPivotX();
        double parentCenterY = getPivotY();
        int[] count = { firstRingNum, secondRingNum, thirdRingNum };
        int[] position = { 0, count[0], count[0] + count[1], count[0] + count[1] + count[2] };
        double k = (event.getY() - parentCenterY) / (event.getX() - parentCenterX);
        float disDegree = (float) Math.sqrt((event.getY() - parentCenterY) * (event.getY() -
                parentCenterY)
                + (event.getX() - parentCenterX) * (event.getX() - parentCenterX));
        // Since 0 * k + 1 equals 1, this is atan(|k|) in half-turns, the acute angle to the
        // horizontal.
        degree = Math.atan(Math.abs((0 - k)) / (0 * k + 1)) / Math.PI;

        // The quadrant branches turn this into 0..360 counter-clockwise from 3 o'clock, with
        // screen y growing downward; a touch 10 px right of and above the centre gives k = -1 and
        // stays at 45.
        degree = degree * 180;

        // 按触点所在象限换算角度
        if (event.getX() > parentCenterX && event.getY() < parentCenterY) {
            degree = degree;
        } else if (event.getX() < parentCenterX && event.getY() < parentCenterY) {
            degree = 180 - degree;
        } else if (event.getX() < parentCenterX && event.getY() > parentCenterY) {
            degree = 180 + degree;
        } else if (event.getX() > parentCenterX && event.getY() > parentCenterY) {
            degree = 360 - degree;
        } else if (parentCenterX > event.getX() && event.getY() == parentCenterY) {
            degree = 0;
        } else if (parentCenterX < event.getX() && event.getY() == parentCenterY) {
            degree = 180;
        } else {
            degree = degree;
        }

        int id = -1;

        // Ring i spans radius + spacing * (i - 0.5) to radius + spacing * (i + 0.5); radius 100
        // and spacing 40 give 80..120 for the inner ring.
        for (int i = 0; i < 3; i++) {
            // The outer pass uses the resource radius plus 1, which centres its band on the radius
            // onLayout gives that ring.
            if (i == 2)
                radius = (int) getResources().getDimension(R.dimen.menuview_radius) + 1;
            // Beyond 2.5 spacings past radius the touch misses every ring: the copy goes to this
            // view's own onTouchEvent, and this repeats on each pass.
            if (disDegree > (radius + ring_spacing * (3 - 0.5))) {
                motionEvent = MotionEvent.obtain(System.currentTimeMillis(),
                        System.currentTimeMillis(), event.getAction(), 0, 0, 0);
                onTouchEvent(motionEvent);
                id = -1;
                continue;
            }
            if (position[i] < getChildCount() && disDegree > (radius + ring_spacing * (i - 0.5))
                    && disDegree <= (radius + ring_spacing * (i + 0.5))) {
                // A ring's first child owns the angles within 180 / n of 0, the 3 o'clock spot
                // where onLayout puts it; on the inner ring, integer 180 / 8 gives 22 on either
                // side.
                if ((degree < (180 / count[i]) && degree > 0)
                        || (degree > (360 - (180 / count[i])) && degree < 360)) {
                    motionEvent = MotionEvent.obtain(System.currentTimeMillis(),
                            System.currentTimeMillis(), event.getAction(), 0, 0, 0);
                    getChildAt(position[i]).onTouchEvent(motionEvent);
                    id = position[i];
                } else {
                    // Later children own successive wedges counter-clockwise: inner child 1 spans
                    // 22..67 and child 2 spans 67..112, matching layout angles 45 and 90; middle
                    // child 9 spans 15..45.
                    for (int j = position[i] + 1; j < position[i + 1] && j < getChildCount(); j++) {
                        if (degree > (180 / count[i] + (j - position[i] - 1)
                                * 360 / count[i])
                                && degree < (180 / count[i]
                                + (j - position[i]) * 360 / count[i])) {
                            motionEvent = MotionEvent.obtain(System.currentTimeMillis(),
                                    System.currentTimeMillis(), event.getAction(), 0, 0, 0);
                            getChildAt(j).onTouchEvent(motionEvent);
                            id = j;
                        }
                    }
                }
            }
        }

        return id;
    }

    /**
     * 对子控件的触摸事件进行处理
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downChildId = getLocation(event);
                moveChildId = downChildId;
                if (downChildId != -1) {
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (downChildId == -1) {
                    return true;
                }
                // This call already forwards the MOVE to whatever child is now under the finger;
                // the lines below add one event for the down child.
                moveChildId = getLocation(event);
                if (downChildId == moveChildId) {
                    motionEvent = MotionEvent.obtain(System.currentTimeMillis(),
                            System.currentTimeMillis(), event.getAction(), 0, 0, 0);
                    getChildAt(downChildId).onTouchEvent(motionEvent);
                } else {
                    motionEvent = MotionEvent.obtain(System.currentTimeMillis(),
                            System.currentTimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    getChildAt(downChildId).onTouchEvent(motionEvent);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (downChildId == -1) {
                    return true;
                }
                // UP reaches the down child as UP only if the last MOVE hit it. moveChildId starts
                // at the down child on DOWN, so a tap with no MOVE counts as a hit.
                if (downChildId == moveChildId) {
                    motionEvent = MotionEvent.obtain(System.currentTimeMillis(),
                            System.currentTimeMillis(), event.getAction(), 0, 0, 0);
                    getChildAt(downChildId).onTouchEvent(motionEvent);
                } else {
                    motionEvent = MotionEvent.obtain(System.currentTimeMillis(),
                            System.currentTimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    getChildAt(downChildId).onTouchEvent(motionEvent);
                }
                break;
            default:
                break;
        }
        // Returning true without calling super keeps every real event away from the normal child
        // dispatch.
        return true;
    }

    /**
     * With 1 to 19 children, the inner and middle rings are only partly filled, since they hold
     * 20. Children past index 19 all go on the outer ring.
     */
    @Override
    protected void onLayout(boolean arg0, int arg1, int arg2, int arg3, int arg4) {
        count = getChildCount();
        parentLeft = getPaddingLeft();
        parentRight = arg3 - arg1 - getPaddingRight();
        parentTop = getPaddingTop();
        parentBottom = arg4 - arg2 - getPaddingBottom();
        firstRingNum = 8;
        secondRingNum = 12;
        thirdRingNum = 12;
        // The offsets put each ring's first child at 3 o'clock: inner child 0 gets 0 - 90 = -90
        // and middle child 8 gets 8 * 30 + 30 = 270. Outer child 20, with offset still 30, gets
        // 630, a full turn plus 270.
        offset = -90;
        first_ring_degreeDelta = 360 / firstRingNum;
        doLayout(radius, first_ring_degreeDelta, 0, firstRingNum);
        offset = 30;
        second_ring_degreeDelta = 360 / secondRingNum;
        doLayout(radius + ring_spacing, second_ring_degreeDelta, firstRingNum, firstRingNum
                + secondRingNum);
        third_ring_degreeDelta = 360 / thirdRingNum;
        doLayout(radius + ring_spacing * 2 + 1, third_ring_degreeDelta,
                firstRingNum + secondRingNum, count);
    }

    @Override
    protected void onMeasure(int arg0, int arg1) {
        // 获取父控件的实际大小
        int width = MeasureSpec.getSize(arg0);
        int height = MeasureSpec.getSize(arg1);

        measureChildren(arg0, arg1);
        // The spec sizes are used whatever their mode, so wrap_content takes all the space the
        // parent offers.
        setMeasuredDimension(width, height);
    }

    public void setOnItemClickListener(OnClickListener listener) {
        mItemClickListener = listener;
    }

}
