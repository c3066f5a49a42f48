/*
 * Stand-in for RichPath (com.richpath), not served by any registry: an ImageView showing a
 * RichPathDrawable, made from the <vector> resource named by its "vector" XML attribute or by
 * setVectorDrawable, scaled to the view; its named paths are found with findRichPathByName /
 * findAllRichPaths / findFirstRichPath. While pressed it darkens its paths unless
 * changedTouchColor is switched off.
 */
package com.richpath;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RichPathView extends ImageView {
    private RichPathDrawable richPathDrawable;
    private boolean changedTouchColor = true;

    public RichPathView(Context context) {
        this(context, null);
    }

    public RichPathView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RichPathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int vector = vectorAttribute(attrs);
        if (vector != 0) {
            setVectorDrawable(vector);
        }
    }

    /** The resource of the "vector" attribute (app namespace), 0 when there is none. */
    private static int vectorAttribute(AttributeSet attrs) {
        if (attrs == null) {
            return 0;
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("vector".equals(attrs.getAttributeName(i))) {
                return attrs.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }

    public void setVectorDrawable(int resId) {
        richPathDrawable = new RichPathDrawable(getContext(), resId);
        richPathDrawable.setPressed(changedTouchColor && isPressed());
        setImageDrawable(richPathDrawable);
        requestLayout();
        invalidate();
    }

    public RichPath findRichPathByName(String name) {
        return richPathDrawable == null ? null : richPathDrawable.findRichPathByName(name);
    }

    /** Every path, in the order of the XML; empty before a vector is set. */
    public RichPath[] findAllRichPaths() {
        return richPathDrawable == null ? new RichPath[0] : richPathDrawable.findAllRichPaths();
    }

    public RichPath findFirstRichPath() {
        return richPathDrawable == null ? null : richPathDrawable.findFirstRichPath();
    }

    public boolean getChangedTouchColor() {
        return changedTouchColor;
    }

    public void setChangedTouchColor(boolean changedTouchColor) {
        this.changedTouchColor = changedTouchColor;
        if (richPathDrawable != null) {
            richPathDrawable.setPressed(changedTouchColor && isPressed());
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (richPathDrawable != null) {
            richPathDrawable.setPressed(changedTouchColor && isPressed());
        }
    }
}
