/*
 * RelativeLayout that fills itself from a layout resource when it is built. Each constructor calls
 * init, which inflates the resource returned by getLayout into this view. A subclass can override
 * getLayout to supply a different layout.
 */
package com.obtenor.paint.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.obtenor.paint.LayoutRes;

public class UserListView extends RelativeLayout {
    private boolean mInited = false;

    public UserListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public UserListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public UserListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserListView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // This guard inflates the layout at most once per instance.
        if (mInited) {
            return;
        }

        mInited = true;

        LayoutInflater.from(getContext()).inflate(getLayout(), this, true);
    }

    /**
     * This is called during the superclass constructor, so an override runs before the subclass's
     * own fields are set and should return a constant.
     */
    protected int getLayout() {
        return LayoutRes.user_list_layout;
    }
}
