/*
 * Avatar made from an inflated layout held in a LinearLayout, with a ColorView for the fill and a
 * TextView for the name. Each constructor calls initView, which inflates the layout, adds it as a
 * child and looks up the two child views. The setters then push values into those children and
 * request a redraw. The avatar color is used both as the fill and as the colour of the name text.
 */
package com.obtenor.paint.webrtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.views.ColorView;

public class GvAvatarView extends LinearLayout implements UserTitleInterface {

    private TextView mNameView = null;
    private ColorView mAvatarImage = null;

    private ViewGroup mRoot = null;

    private String name = "";
    private int nameColor = Color.BLACK;
    private int color = Color.WHITE;

    public GvAvatarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    public GvAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public GvAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GvAvatarView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent, so its root layout attributes are not applied,
        // and addView below gives it this LinearLayout's default layout parameters instead.
        mRoot = (ViewGroup) inflater.inflate(LayoutRes.gv_user_avatar_layout, null);

        addView(mRoot);

        // Both lookups search only inside the inflated root. If the layout lacks an id, that field
        // stays null, and the setters check for null before using it.
        mNameView = (TextView) mRoot.findViewById(ViewIds.gv_user_text);
        mAvatarImage = (ColorView) mRoot.findViewById(ViewIds.gv_avatar_image);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
    }

    public void setName(String name) {
        this.name = name;
        if (mNameView != null) {
            mNameView.setText(name);
        }
        invalidate();
    }

    @Override
    public void setNameColor(int color) {
    }

    /**
     * One color goes to both children, the ColorView fill and the name text, so the name always
     * shares the avatar's color.
     */
    public void setAvatarColor(int color) {
        this.color = color;
        if (mAvatarImage != null) {
            mAvatarImage.setColor(color);
        }
        if (mNameView != null) {
            mNameView.setTextColor(color);
        }
        invalidate();
    }
}
