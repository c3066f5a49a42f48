/*
 * Stand-in for HappyBubble (com.xujiaji.happybubble), not served by any registry: a FrameLayout
 * that draws a rounded bubble with a shadow and a pointed "look" on one side, and pads its
 * content inside it. Written from the callers: bubble colour, radius, padding, shadow colour,
 * radius and offset, and look length, as Java bean properties.
 */
package com.xujiaji.happybubble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {

    /** The side the look (the pointer) stands on. */
    public enum Look { LEFT, TOP, RIGHT, BOTTOM }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();

    private Look look = Look.BOTTOM;
    private int lookPosition = -1;
    private int lookWidth;
    private int lookLength;
    private int bubbleColor = Color.WHITE;
    private int bubbleRadius;
    private int bubblePadding;
    private int shadowColor = 0x66000000;
    private int shadowRadius;
    private int shadowX;
    private int shadowY;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * attrs goes only to FrameLayout, so no bubble settings come from XML in this stub, unlike
     * HappyBubble's BubbleLayout, which reads its look, look size, bubble colour, radius, padding
     * and shadow from layout attributes; here they are set only through the setters.
     */
    public BubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null); // the shadow layer of a path needs it
        lookWidth = dp(17);
        lookLength = dp(17);
        bubbleRadius = dp(7);
        bubblePadding = dp(8);
        shadowRadius = dp(3);
        shadowX = dp(1);
        shadowY = dp(1);
        applyPadding();
    }

    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    /** Content padding: bubble padding plus the shadow on each side plus the look on its side. */
    private void applyPadding() {
        int base = bubblePadding + shadowRadius;
        int left = base + Math.max(0, -shadowX);
        int top = base + Math.max(0, -shadowY);
        int right = base + Math.max(0, shadowX);
        int bottom = base + Math.max(0, shadowY);
        switch (look) {
            case LEFT: left += lookLength; break;
            case TOP: top += lookLength; break;
            case RIGHT: right += lookLength; break;
            default: bottom += lookLength; break;
        }
        setPadding(left, top, right, bottom);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float inset = shadowRadius;
        rect.set(inset + Math.max(0, -shadowX), inset + Math.max(0, -shadowY),
                w - inset - Math.max(0, shadowX), h - inset - Math.max(0, shadowY));
        switch (look) {
            case LEFT: rect.left += lookLength; break;
            case TOP: rect.top += lookLength; break;
            case RIGHT: rect.right -= lookLength; break;
            default: rect.bottom -= lookLength; break;
        }
        if (rect.width() <= 0 || rect.height() <= 0) {
            return;
        }
        float r = Math.min(bubbleRadius, Math.min(rect.width(), rect.height()) / 2f);
        path.reset();
        path.addRoundRect(rect, r, r, Path.Direction.CW);
        if (lookLength > 0 && lookWidth > 0) {
            addLook(r);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bubbleColor);
        if (shadowRadius > 0) {
            paint.setShadowLayer(shadowRadius, shadowX, shadowY, shadowColor);
        } else {
            paint.clearShadowLayer();
        }
        canvas.drawPath(path, paint);
    }

    /** A triangle on the look side, its tip at lookPosition (or the middle), kept off the corners. */
    private void addLook(float r) {
        Path tri = new Path();
        float half = lookWidth / 2f;
        boolean horizontal = look == Look.TOP || look == Look.BOTTOM;
        float from = horizontal ? rect.left : rect.top;
        float to = horizontal ? rect.right : rect.bottom;
        float tip = lookPosition >= 0 ? lookPosition : (from + to) / 2f;
        float min = from + r + half;
        float max = to - r - half;
        float base = min > max ? (from + to) / 2f : Math.max(min, Math.min(max, tip));
        switch (look) {
            case LEFT:
                tri.moveTo(rect.left + 1, base - half);
                tri.lineTo(rect.left - lookLength, clamp(tip, rect.top, rect.bottom));
                tri.lineTo(rect.left + 1, base + half);
                break;
            case TOP:
                tri.moveTo(base - half, rect.top + 1);
                tri.lineTo(clamp(tip, rect.left, rect.right), rect.top - lookLength);
                tri.lineTo(base + half, rect.top + 1);
                break;
            case RIGHT:
                tri.moveTo(rect.right - 1, base - half);
                tri.lineTo(rect.right + lookLength, clamp(tip, rect.top, rect.bottom));
                tri.lineTo(rect.right - 1, base + half);
                break;
            default:
                tri.moveTo(base - half, rect.bottom - 1);
                tri.lineTo(clamp(tip, rect.left, rect.right), rect.bottom + lookLength);
                tri.lineTo(base + half, rect.bottom - 1);
                break;
        }
        tri.close();
        path.op(tri, Path.Op.UNION);
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    public Look getLook() { return look; }

    public void setLook(Look look) {
        this.look = look == null ? Look.BOTTOM : look;
        applyPadding();
    }

    /** Where the look's tip points, in pixels from the left (TOP/BOTTOM) or top (LEFT/RIGHT); -1 for the middle. */
    public int getLookPosition() { return lookPosition; }

    public void setLookPosition(int lookPosition) {
        this.lookPosition = lookPosition;
        invalidate();
    }

    public int getLookWidth() { return lookWidth; }

    public void setLookWidth(int lookWidth) {
        this.lookWidth = lookWidth;
        invalidate();
    }

    public int getLookLength() { return lookLength; }

    public void setLookLength(int lookLength) {
        this.lookLength = Math.max(0, lookLength);
        applyPadding();
    }

    public int getBubbleColor() { return bubbleColor; }

    public void setBubbleColor(int bubbleColor) {
        this.bubbleColor = bubbleColor;
        invalidate();
    }

    public int getBubbleRadius() { return bubbleRadius; }

    public void setBubbleRadius(int bubbleRadius) {
        this.bubbleRadius = Math.max(0, bubbleRadius);
        invalidate();
    }

    public int getBubblePadding() { return bubblePadding; }

    public void setBubblePadding(int bubblePadding) {
        this.bubblePadding = Math.max(0, bubblePadding);
        applyPadding();
    }

    public int getShadowColor() { return shadowColor; }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        invalidate();
    }

    public int getShadowRadius() { return shadowRadius; }

    public void setShadowRadius(int shadowRadius) {
        this.shadowRadius = Math.max(0, shadowRadius);
        applyPadding();
    }

    public int getShadowX() { return shadowX; }

    public void setShadowX(int shadowX) {
        this.shadowX = shadowX;
        applyPadding();
    }

    public int getShadowY() { return shadowY; }

    public void setShadowY(int shadowY) {
        this.shadowY = shadowY;
        applyPadding();
    }
}
