/*
 * A horizontal scroll view with an elastic bounce at its ends. While the content is at the left or
 * right edge, dragging further shifts the single child by about half the finger distance through
 * direct layout calls. On release the child is laid back at the bounds saved in onLayout, a 300 ms
 * translate animation plays and the listener learns which edge bounced. The "top" and "bottom"
 * names refer to the left and right edges. The child is found only in onFinishInflate, so without
 * an inflated child the view scrolls normally with no bounce.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;

public class HorizontalReboundScrollView extends HorizontalScrollView {
    /**
     * 记录开始滑动时的x
     */
    private int lastX;
    /**
     * 子view
     */
    private View mContentView;
    /**
     * 记录onLayout执行时布局的值，用以弹动后恢复
     */
    private Rect mRect = new Rect();
    /**
     * 是否可弹动,默认可以
     */
    private boolean mEnableTopRebound = true;
    /**
     * Whether the right edge may bounce, the counterpart of mEnableTopRebound for the left edge.
     */
    private boolean mEnableBottomRebound = true;
    /**
     * 是否需要弹动
     */
    private boolean rebound = false;
    private OnReboundEndListener mOnReboundEndListener;
    /**
     * 大于0为左回弹
     * 小于0为右回弹
     * 0为不回弹
     */
    private int reboundDirection = 0;

    /**
     * 回弹监听器
     */
    public interface OnReboundEndListener {
        void onReboundTopComplete();

        void onReboundBottomComplete();
    }

    public HorizontalReboundScrollView(Context context) {
        super(context);
    }

    public HorizontalReboundScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalReboundScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 判断是否滚动到底部
     */
    private boolean isScrollToBottom() {
        // Also true when the content is narrower than the viewport, where both edge checks pass at
        // once.
        return (mContentView.getWidth() <= getWidth() + getScrollX());
    }

    /**
     * 判断是否滚动到顶部
     */
    private boolean isScrollToTop() {
        return (getScrollX() == 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContentView = getChildAt(0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mContentView == null) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // lastX is the drag anchor; moves away from an edge keep refreshing it, so the
                // pull at an edge is measured only from where the edge was reached.
                lastX = (int) ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                if (rebound) {
                    // Computed before the child is laid back, while its left still holds the
                    // dragged offset.
                    reboundDirection = mContentView.getLeft() - mRect.left;
                    // The child is restored to its rest bounds immediately; this animation only
                    // offsets its drawing, from the dragged left value to the rest left value.
                    TranslateAnimation animation = new TranslateAnimation(mContentView.getLeft(),
                            mRect.left, 0, 0);
                    animation.setDuration(300);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (mOnReboundEndListener != null) {
                                if (reboundDirection > 0) {
                                    mOnReboundEndListener.onReboundTopComplete();
                                }

                                if (reboundDirection < 0) {
                                    mOnReboundEndListener.onReboundBottomComplete();
                                }
                                reboundDirection = 0;
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mContentView.startAnimation(animation);
                    //还原
                    mContentView.layout(mRect.left, mRect.top, mRect.right, mRect.bottom);
                    rebound = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isScrollToTop() || isScrollToBottom()) {
                    int dx = (int) (ev.getX() - lastX);
                    // A disabled left bounce still allows leftward drags (dx <= 0), and a disabled
                    // right bounce still allows rightward drags.
                    if ((mEnableTopRebound || dx <= 0) && (mEnableBottomRebound || dx >= 0)) {
                        // The compound assignment truncates back to int: a 100 px drag shifts the
                        // child 48 px, and a 25 px drag shifts it 12 px.
                        dx *= 0.48;
                        mContentView.layout(mRect.left + dx, mRect.top, mRect.right + dx, mRect.bottom);
                        rebound = true;
                    }
                } else {
                    lastX = (int) ev.getX();
                }
                break;
        }
        // Every event still reaches the normal scroll handling.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mContentView == null) {
            return;
        }
        // The child.layout calls made during a drag do not run this method, so mRect keeps the
        // rest bounds for the release.
        mRect.set(mContentView.getLeft(), mContentView.getTop(), mContentView.getRight(), mContentView.getBottom());
    }


    @Override
    public void setFillViewport(boolean fillViewport) {
        // Ignores the argument and always fills the viewport, so the child is at least as wide as
        // the view.
        super.setFillViewport(true);
    }

    /**
     * Setters return this so calls can be chained.
     */
    public HorizontalReboundScrollView setEnableTopRebound(boolean enableRebound) {
        mEnableTopRebound = enableRebound;
        return this;
    }

    public HorizontalReboundScrollView setEnableBottomRebound(boolean enableRebound) {
        mEnableBottomRebound = enableRebound;
        return this;
    }


    public HorizontalReboundScrollView setOnReboundEndListener(OnReboundEndListener listener) {
        mOnReboundEndListener = listener;
        return this;
    }
}
