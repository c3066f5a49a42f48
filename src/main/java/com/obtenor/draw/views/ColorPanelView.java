/*
 * Picks a color by touch from a gradient bitmap that is rebuilt whenever the view's size changes.
 * The top half sweeps hue across x, with saturation rising down y at full brightness. Below that,
 * down to grayLine, saturation is full and brightness falls. A strip about 10 dp tall at the
 * bottom is a gray ramp. Each touch stores the position, redraws a ring marker there and reports
 * getColor(x, y). getColor recomputes the color from the same formulas and does not read the
 * bitmap.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obtenor.draw.R;
import com.obtenor.paint.utils.Utils;

public class ColorPanelView extends View {
    private Bitmap bitmap;
    int[] mArrayColor;
    private int width = -1;
    private int height = -1;
    /**
     * Used only to color the marker ring, which is drawn in its inverse. Touches do not update it;
     * callers set it.
     */
    private int currentColor = 0xFFF;
    /**
     * -1 in either coordinate means no marker is drawn; setEmpty restores this state.
     */
    private int currentX = -1;
    private int currentY = -1;
    /**
     * Fraction of the height where the gray strip begins; onLayout replaces this default.
     */
    private float grayLine = 0.9f;
    private OnColorChangedListener onColorChangedListener = null;

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public ColorPanelView(Context context) {
        super(context);
    }

    public ColorPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does nothing until layout has given a positive size; fills one ARGB pixel per view pixel.
     */
    private void init() {
        if (width > 0 && height > 0) {
            mArrayColor = new int[width * height];
            float[] hsv = new float[3];
            for (int y = 0; y < height / 2; y++) {
                for (int x = 0; x < width; x++) {
                    hsv[0] = (float) (x * 360) / width;
                    // Saturation grows linearly from 0 at the top toward 1 at mid-height; with
                    // height 200, row 50 gets 0.5.
                    hsv[1] = 1.f / (height / 2) * y;
                    hsv[2] = 1;
                    mArrayColor[y * width + x] = Color.HSVToColor(hsv);
                }
            }
            int line = (int) (height * grayLine);
            for (int y = height / 2; y < line; y++) {
                for (int x = 0; x < width; x++) {
                    hsv[0] = (float) (x * 360) / width;
                    hsv[1] = 1;
                    // Brightness is (height - y) / (height / 2): 1 at mid-height, falling toward
                    // the gray line; with height 200 and the gray line at 180, row 179 gets 0.21.
                    hsv[2] = 1.f / (height / 2) * (height - y);
                    mArrayColor[y * width + x] = Color.HSVToColor(hsv);
                }
            }
            line = (int) (height * grayLine);
            for (int y = line; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Gray level runs from 0 at the left toward 255 at the right; x = width / 2
                    // gives 127.
                    int l = (x * 255) / width;
                    mArrayColor[y * width + x] = Color.rgb(l, l, l);
                }
            }
            bitmap = Bitmap.createBitmap(mArrayColor, width, height, Bitmap.Config.ARGB_8888);
        }
    }

    public int getColor() {
        return getColor(currentX, currentY);
    }

    public int getCurrentColor() {
        return currentColor;
    }

    public int getCurrentX() {
        return currentX;
    }

    public int getCurrentY() {
        return currentY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                Path path = new Path();
                // Clips to a rectangle with 3 dp rounded corners so the bitmap's corners are cut
                // off.
                float r = Utils.dpiTopixel(getContext(), 3);
                path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, Path.Direction.CW);
                canvas.clipPath(path);
                canvas.drawBitmap(bitmap, 0, 0, null);
                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2);
                p.setColor(Utils.getInverseColor(currentColor));
                // Clamps the stored touch point into the view and writes it back, so getCurrentX
                // and getCurrentY return the clamped values after a draw.
                if (currentX != -1 && currentY != -1) {
                    if (currentX < 0) {
                        currentX = 0;
                    }
                    if (currentX > width) {
                        currentX = width;
                    }
                    if (currentY < 0) {
                        currentY = 0;
                    }
                    if (currentY > height) {
                        currentY = height;
                    }
                    canvas.drawCircle(currentX, currentY, getResources().getDimension(R.dimen.default_padding_x2), p);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (width != getWidth() || height != getHeight()) {
            width = getWidth();
            height = getHeight();
            // Sizes the gray strip to 10 dp: for a height of 400 px and 30 px per 10 dp, grayLine
            // is 0.925 and the strip starts at row 370.
            grayLine = 1f - (float) Utils.dpiTopixel(getContext(), 10) / (float) height;
            init();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Stops parents, such as scroll containers, from taking the drag; down, move and up all
        // update the pick.
        getParent().requestDisallowInterceptTouchEvent(true);
        currentX = (int) event.getX();
        currentY = (int) event.getY();
        postInvalidate();
        if (onColorChangedListener != null) {
            onColorChangedListener.onColorChanged(getColor());
        }
        // Consumes every event, so child or click handling never sees touches.
        return true;
    }

    public void setCurrentColor(int currentColor) {
        this.currentColor = currentColor;
    }

    public void setCurrentX(int currentX) {
        this.currentX = currentX;
    }

    public void setCurrentY(int currentY) {
        this.currentY = currentY;
    }

    public void setEmpty() {
        currentX = -1;
        currentY = -1;
        postInvalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener onColorChangedListener) {
        this.onColorChangedListener = onColorChangedListener;
    }

    /**
     * Reads the live view size instead of the cached fields. Only the gray band clamps its result;
     * the color bands use x and y as given.
     */
    public int getColor(int x, int y) {
        int width = getWidth();
        int height = getHeight();
        float[] hsv = new float[3];
        if (y < height / 2) {
            hsv[0] = (float) (x * 360) / width;
            hsv[1] = (float) (1.f / (height / 2) * y);
            hsv[2] = 1;
            return Color.HSVToColor(hsv);
        } else if (y < height * grayLine) {
            hsv[0] = (float) (x * 360) / width;
            hsv[1] = 1;
            hsv[2] = (float) (1.f / (height / 2) * (height - y));
            return Color.HSVToColor(hsv);
        } else {
            int l = Math.max(0, Math.min(255, (x * 255) / width));
            return Color.rgb(l, l, l);
        }
    }
}
