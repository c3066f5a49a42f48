/*
 * Stand-in for HappyBubble (com.xujiaji.happybubble), not served by any registry: a Dialog that
 * shows its content view inside a BubbleLayout next to the clicked view, on the side given by
 * setPosition or chosen by autoPosition, with the bubble's look pointing at the view. Written
 * from the callers. The setters return the dialog (BubbleDialog, not the library's generic T,
 * so that Kotlin callers can call them as statements and chain them).
 */
package com.xujiaji.happybubble;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

public class BubbleDialog extends Dialog {

    /** The side of the clicked view the bubble stands on. */
    public enum Position { LEFT, TOP, RIGHT, BOTTOM }

    private BubbleLayout mBubbleLayout;
    private View mAddView;
    private View mClickedView;
    private Position mPosition = Position.TOP;
    private Auto mAuto;
    private boolean mTransParentBackground;
    private int mWidth;
    private int mHeight;
    private int mMargin;

    private final View.OnLayoutChangeListener relayout =
            (v, l, t, r, b, ol, ot, or, ob) -> {
                if (r - l != or - ol || b - t != ob - ot) {
                    v.post(this::place);
                }
            };

    public BubbleDialog(Context context) {
        super(context, android.R.style.Theme_Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            // before the decor is made, so that the theme's framed background never comes in
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCanceledOnTouchOutside(true);
    }

    public BubbleDialog setBubbleContentView(View bubbleContentView) {
        mAddView = bubbleContentView;
        if (mBubbleLayout != null && created) {
            attachContent();
        }
        return this;
    }

    public BubbleDialog setBubbleLayout(BubbleLayout bubbleLayout) {
        mBubbleLayout = bubbleLayout;
        return this;
    }

    public BubbleDialog setClickedView(View view) {
        mClickedView = view;
        if (isShowing()) {
            place();
        }
        return this;
    }

    /** Puts the bubble on this side of the clicked view; overrides an earlier autoPosition. */
    public BubbleDialog setPosition(Position position) {
        mPosition = position == null ? Position.TOP : position;
        mAuto = null;
        if (isShowing()) {
            place();
        }
        return this;
    }

    /** Lets the dialog choose the side with the most room; overrides an earlier setPosition. */
    public BubbleDialog autoPosition(Auto auto) {
        mAuto = auto;
        if (isShowing()) {
            place();
        }
        return this;
    }

    /** No dimming behind the bubble. */
    public BubbleDialog setTransParentBackground() {
        mTransParentBackground = true;
        Window window = getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return this;
    }

    /**
     * Size of the bubble in pixels (0 or less: as large as its content) and the least distance
     * kept from the screen's edges (less than 0: none).
     */
    public BubbleDialog setLayout(int width, int height, int margin) {
        mWidth = width;
        mHeight = height;
        mMargin = Math.max(0, margin);
        return this;
    }

    private boolean created;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
        if (mBubbleLayout == null) {
            mBubbleLayout = new BubbleLayout(getContext());
        }
        attachContent();
        ViewParent parent = mBubbleLayout.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(mBubbleLayout);
        }
        setContentView(mBubbleLayout);
        Window window = getWindow();
        if (window != null) {
            if (mTransParentBackground) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0.3f);
            }
            window.setLayout(mWidth > 0 ? mWidth : ViewGroup.LayoutParams.WRAP_CONTENT,
                    mHeight > 0 ? mHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        mBubbleLayout.addOnLayoutChangeListener(relayout);
    }

    private void attachContent() {
        if (mAddView == null || mAddView.getParent() == mBubbleLayout) {
            return;
        }
        ViewParent parent = mAddView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(mAddView);
        }
        mBubbleLayout.removeAllViews();
        if (mAddView.getLayoutParams() == null) {
            mBubbleLayout.addView(mAddView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            mBubbleLayout.addView(mAddView);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        place();
    }

    /**
     * Measures the bubble, picks the side, and moves the window next to the clicked view (screen
     * coordinates), kept on the screen. Without a clicked view the window keeps its own gravity.
     */
    private void place() {
        Window window = getWindow();
        if (window == null || mBubbleLayout == null || mClickedView == null) {
            return;
        }
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;
        int[] loc = new int[2];
        mClickedView.getLocationOnScreen(loc);
        Rect anchor = new Rect(loc[0], loc[1], loc[0] + mClickedView.getWidth(),
                loc[1] + mClickedView.getHeight());

        Position side = mAuto == null ? mPosition : choose(anchor, screenW, screenH);
        mBubbleLayout.setLook(lookFor(side));
        int wSpec = mWidth > 0 ? View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(screenW - 2 * mMargin, View.MeasureSpec.AT_MOST);
        int hSpec = mHeight > 0 ? View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(screenH - 2 * mMargin, View.MeasureSpec.AT_MOST);
        mBubbleLayout.measure(wSpec, hSpec);
        int bw = mBubbleLayout.getMeasuredWidth();
        int bh = mBubbleLayout.getMeasuredHeight();

        int x;
        int y;
        switch (side) {
            case LEFT:
                x = anchor.left - bw;
                y = anchor.centerY() - bh / 2;
                break;
            case RIGHT:
                x = anchor.right;
                y = anchor.centerY() - bh / 2;
                break;
            case BOTTOM:
                x = anchor.centerX() - bw / 2;
                y = anchor.bottom;
                break;
            default:
                x = anchor.centerX() - bw / 2;
                y = anchor.top - bh;
                break;
        }
        x = Math.max(mMargin, Math.min(screenW - bw - mMargin, x));
        y = Math.max(mMargin, Math.min(screenH - bh - mMargin, y));
        // the look points at the middle of the clicked view, wherever the bubble ended up
        boolean horizontal = side == Position.TOP || side == Position.BOTTOM;
        mBubbleLayout.setLookPosition(horizontal ? anchor.centerX() - x : anchor.centerY() - y);

        WindowManager.LayoutParams lp = window.getAttributes();
        if (lp.gravity != (Gravity.TOP | Gravity.LEFT) || lp.x != x || lp.y != y) {
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.x = x;
            lp.y = y;
            lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            window.setAttributes(lp);
        }
    }

    private Position choose(Rect anchor, int screenW, int screenH) {
        int left = anchor.left;
        int top = anchor.top;
        int right = screenW - anchor.right;
        int bottom = screenH - anchor.bottom;
        switch (mAuto) {
            case UP_AND_DOWN:
                return top > bottom ? Position.TOP : Position.BOTTOM;
            case LEFT_AND_RIGHT:
                return left > right ? Position.LEFT : Position.RIGHT;
            default:
                int max = Math.max(Math.max(left, right), Math.max(top, bottom));
                if (max == bottom) return Position.BOTTOM;
                if (max == top) return Position.TOP;
                if (max == right) return Position.RIGHT;
                return Position.LEFT;
        }
    }

    /** The look stands on the bubble's side that faces the clicked view. */
    private static BubbleLayout.Look lookFor(Position side) {
        switch (side) {
            case LEFT: return BubbleLayout.Look.RIGHT;
            case RIGHT: return BubbleLayout.Look.LEFT;
            case BOTTOM: return BubbleLayout.Look.TOP;
            default: return BubbleLayout.Look.BOTTOM;
        }
    }
}
