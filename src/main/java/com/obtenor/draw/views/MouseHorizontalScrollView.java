/*
 * Horizontal scroll view that does not take over a gesture when its first pointer comes from a
 * mouse, so mouse input goes on to its children; other tools use the normal scroll interception.
 */
package com.obtenor.draw.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class MouseHorizontalScrollView extends HorizontalScrollView {
    public MouseHorizontalScrollView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves a mouse drag with the child under the pointer instead of turning
        // it into a scroll.
        if(ev.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public MouseHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MouseHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MouseHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
