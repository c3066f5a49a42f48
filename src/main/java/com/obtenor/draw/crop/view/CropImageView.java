/*
 * Shows a drawable with FIT_CENTER and keeps a crop rectangle in view coordinates, which touches
 * resize or move through hit and drag, or else a freehand path. The window is laid out lazily:
 * windowSet goes false when the image or the view size changes, and the next onDraw or
 * getCroppedImage calls initCropWindow. Every change to the rectangle is copied into Edge's static
 * coordinates. getCroppedImage inverts the image matrix to carry the window into bitmap pixels,
 * then copies that area or masks it with the shape.
 */
package com.obtenor.draw.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.obtenor.draw.crop.edge.Edge;

/**
 * An image with a crop window over it. The window is a rectangle whose edges and corners are
 * dragged (dragging inside it moves it), or, in clip-path mode, the outline the finger draws.
 * getCroppedImage cuts the window out of the image at the image's own resolution, with rounded
 * corners when asked. The action layout (insert / cancel buttons) is shown while an image is.
 */
public class CropImageView extends AppCompatImageView {

    /**
     * These are bit flags: a touch near a corner ORs two edges, so LEFT|TOP is 3. MOVE is only
     * ever set alone.
     */
    private static final int NONE = 0, LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

    /**
     * The window in view coordinates. drag keeps it inside the image and keeps a moved edge at
     * least minSize from the opposite edge; where the two limits clash, the image bound wins.
     */
    private final RectF cropRect = new RectF();
    /**
     * Freehand window in view coordinates. It is reset on each new stroke, by setClipPath and by
     * initCropWindow.
     */
    private final Path clipPathShape = new Path();
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Converted from dp once, at construction: the grab distance around an edge, the corner
     * rounding, and the smallest size an edge drag leaves.
     */
    private final float touchSlop;
    private final float cornerRadius;
    private final float minSize;

    private View actionLayout;
    /**
     * True by default, so replacing the image recycles the old bitmap; a caller still using that
     * bitmap elsewhere must turn this off first.
     */
    private boolean recycleBitmap = true;
    private boolean fullscreen;
    private boolean roundCorner;
    private boolean clipPath;
    /**
     * False until initCropWindow lays out the window for the current image and view size.
     */
    private boolean windowSet;
    private boolean clear;
    /**
     * Set by hit on ACTION_DOWN. It stays NONE when the touch misses the window, and it returns to
     * NONE when the gesture ends.
     */
    private int dragging = NONE;
    /**
     * The last clamped touch point; drag applies only the step since the previous event.
     */
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = dp(24);
        cornerRadius = dp(16);
        minSize = dp(32);
        dimPaint.setColor(Color.argb(128, 0, 0, 0));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(dp(2));
        setScaleType(ScaleType.FIT_CENTER);
    }

    private float dp(float v) {
        // Scales by the display density: 24 dp is 72 px at density 3.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    public void setActionLayout(View actionLayout) {
        this.actionLayout = actionLayout;
        // Called at once so the layout's visibility matches the image already set.
        updateActionLayout();
    }

    /** Whether the bitmap shown before is recycled when another image replaces it. */
    public void setRecycleBitmap(boolean recycleBitmap) {
        this.recycleBitmap = recycleBitmap;
    }

    /** With fullscreen, initCropWindow makes the window the whole image. */
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public boolean isRoundCorner() {
        return roundCorner;
    }

    public void setRoundCorner(boolean roundCorner) {
        this.roundCorner = roundCorner;
        invalidate();
    }

    public boolean isClipPath() {
        return clipPath;
    }

    /** With clear, the image is shown without the crop window over it. */
    public void setClear(boolean clear) {
        this.clear = clear;
        invalidate();
    }

    /** Switches between the rectangle window and a window the finger draws. */
    public void setClipPath(boolean clipPath) {
        this.clipPath = clipPath;
        // Any drawn outline is dropped in both directions, so a mode switch starts with no
        // freehand window.
        clipPathShape.reset();
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Must run before super replaces the drawable, because recycleOld finds the old bitmap
        // through getDrawable.
        recycleOld(bm);
        super.setImageBitmap(bm);
        // The new image may have other bounds, so the window is laid out again on the next draw.
        windowSet = false;
        updateActionLayout();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // A drawable that is not a BitmapDrawable passes null, so any old bitmap is recycled.
        recycleOld(drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null);
        super.setImageDrawable(drawable);
        windowSet = false;
        updateActionLayout();
    }

    private void recycleOld(Bitmap next) {
        Drawable old = getDrawable();
        if (recycleBitmap && old instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) old).getBitmap();
            // Skips the bitmap that is being set again, so setting the same image does not destroy
            // it, and skips one already recycled.
            if (bitmap != null && bitmap != next && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    private void updateActionLayout() {
        if (actionLayout != null) {
            actionLayout.setVisibility(getDrawable() != null ? VISIBLE : GONE);
        }
    }

    /** Puts the window over the whole image (fullscreen) or over its middle, 10% in from each side. */
    public void initCropWindow() {
        RectF image = imageBounds();
        // With no drawable or no intrinsic size the window stays unset, so the next onDraw or
        // getCroppedImage tries again.
        if (image.isEmpty()) {
            windowSet = false;
            return;
        }
        cropRect.set(image);
        if (!fullscreen) {
            // Insets each side by a tenth of the image size: a 1000×600 image gets an 800×480
            // window with margins of 100 and 60 px.
            cropRect.inset(image.width() / 10, image.height() / 10);
        }
        // An outline drawn before would not match the new window.
        clipPathShape.reset();
        windowSet = true;
        publishEdges();
        invalidate();
    }

    /** The window's edges, for those who read them through Edge. */
    private void publishEdges() {
        Edge.LEFT.setCoordinate(cropRect.left);
        Edge.TOP.setCoordinate(cropRect.top);
        Edge.RIGHT.setCoordinate(cropRect.right);
        Edge.BOTTOM.setCoordinate(cropRect.bottom);
    }

    /** Where the image is drawn, in view coordinates. */
    private RectF imageBounds() {
        Drawable d = getDrawable();
        RectF r = new RectF();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return r;
        }
        r.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // The image matrix holds the FIT_CENTER scale and centring but not the padding, which is
        // added afterwards.
        getImageMatrix().mapRect(r);
        r.offset(getPaddingLeft(), getPaddingTop());
        return r;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size moves the FIT_CENTER placement, so the window is rebuilt on the next draw and
        // any adjustment the user made is lost.
        windowSet = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null || clear) {
            return;
        }
        if (!windowSet) {
            initCropWindow();
        }
        // With EVEN_ODD fill, the whole view plus the window as a second contour fills everything
        // except the window, which dims only the outside.
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (clipPath) {
            // Before any stroke, the whole view is dimmed and no border is drawn.
            if (!clipPathShape.isEmpty()) {
                outside.addPath(clipPathShape);
                canvas.drawPath(outside, dimPaint);
                canvas.drawPath(clipPathShape, borderPaint);
            } else {
                canvas.drawPath(outside, dimPaint);
            }
            return;
        }
        float radius = roundCorner ? cornerRadius : 0;
        outside.addRoundRect(cropRect, radius, radius, Path.Direction.CW);
        canvas.drawPath(outside, dimPaint);
        canvas.drawRoundRect(cropRect, radius, radius, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        RectF image = imageBounds();
        // Clamping to the image keeps strokes and dragged edges inside the picture: a touch 50 px
        // left of the image counts as one on its left side.
        x = Math.max(image.left, Math.min(image.right, x));
        y = Math.max(image.top, Math.min(image.bottom, y));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (clipPath) {
                    clipPathShape.reset();
                    clipPathShape.moveTo(x, y);
                } else {
                    // A down that misses the window and its slop band gives NONE, so the moves
                    // that follow change nothing.
                    dragging = hit(x, y);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (clipPath) {
                    clipPathShape.lineTo(x, y);
                } else {
                    drag(x - lastX, y - lastY, image);
                    // Updated on every step, so readers of Edge see the live window.
                    publishEdges();
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (clipPath) {
                    // Closing joins the last point to the first, so the outline encloses an area
                    // even when the finger stops short.
                    clipPathShape.close();
                }
                dragging = NONE;
                invalidate();
                return true;
            default:
                // Other actions, such as a second pointer going down, fall through to ImageView's
                // handling.
                return super.onTouchEvent(event);
        }
    }

    /**
     * Returns the edges within touchSlop of the point, counting only inside the window's span
     * widened by touchSlop. Near a corner, two edges match: with a slop of 72 and left and top at
     * 100, a touch at (120, 90) gives LEFT|TOP. MOVE is returned only when no edge matches and the
     * point lies inside the window.
     */
    private int hit(float x, float y) {
        int edges = NONE;
        boolean inY = y > cropRect.top - touchSlop && y < cropRect.bottom + touchSlop;
        boolean inX = x > cropRect.left - touchSlop && x < cropRect.right + touchSlop;
        if (inY && Math.abs(x - cropRect.left) < touchSlop) edges |= LEFT;
        if (inY && Math.abs(x - cropRect.right) < touchSlop) edges |= RIGHT;
        if (inX && Math.abs(y - cropRect.top) < touchSlop) edges |= TOP;
        if (inX && Math.abs(y - cropRect.bottom) < touchSlop) edges |= BOTTOM;
        if (edges == NONE && cropRect.contains(x, y)) {
            edges = MOVE;
        }
        return edges;
    }

    private void drag(float dx, float dy, RectF image) {
        if (dragging == MOVE) {
            // The step is clamped so the whole window stays inside the image: with left 10 px
            // inside image.left, a dx of -30 becomes -10.
            dx = Math.max(image.left - cropRect.left, Math.min(image.right - cropRect.right, dx));
            dy = Math.max(image.top - cropRect.top, Math.min(image.bottom - cropRect.bottom, dy));
            cropRect.offset(dx, dy);
            return;
        }
        // Each moved edge is clamped to the image and to minSize from its opposite edge: with
        // right at 500 and minSize 96, left cannot pass 404.
        if ((dragging & LEFT) != 0) cropRect.left = Math.max(image.left, Math.min(cropRect.right - minSize, cropRect.left + dx));
        if ((dragging & RIGHT) != 0) cropRect.right = Math.min(image.right, Math.max(cropRect.left + minSize, cropRect.right + dx));
        if ((dragging & TOP) != 0) cropRect.top = Math.max(image.top, Math.min(cropRect.bottom - minSize, cropRect.top + dy));
        if ((dragging & BOTTOM) != 0) cropRect.bottom = Math.min(image.bottom, Math.max(cropRect.top + minSize, cropRect.bottom + dy));
    }

    /** The window cut out of the image, at the image's resolution; null without an image. */
    public Bitmap getCroppedImage() {
        Drawable d = getDrawable();
        // Only a BitmapDrawable has pixels to cut from.
        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
            return null;
        }
        Bitmap source = ((BitmapDrawable) d).getBitmap();
        // Lays the window out first, so a crop taken before any draw still has a window.
        if (!windowSet) {
            initCropWindow();
        }
        // view coordinates back to the bitmap's
        Matrix toBitmap = new Matrix();
        Matrix m = new Matrix(getImageMatrix());
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        // The view-to-drawable transform is the image matrix followed by the padding shift; its
        // inverse carries view points back to drawable units.
        m.invert(toBitmap);
        float sx = (float) source.getWidth() / d.getIntrinsicWidth();
        float sy = (float) source.getHeight() / d.getIntrinsicHeight();
        // A drawable's intrinsic size can differ from its bitmap's pixel size through density
        // scaling. A 500-px bitmap reported as 250 wide gives sx 2.
        toBitmap.postScale(sx, sy);

        Path shape = new Path();
        // The freehand outline is used only once one has been drawn; otherwise the rectangle is
        // used, rounded when roundCorner is set.
        if (clipPath && !clipPathShape.isEmpty()) {
            shape.addPath(clipPathShape);
        } else {
            float radius = roundCorner ? cornerRadius : 0;
            shape.addRoundRect(cropRect, radius, radius, Path.Direction.CW);
        }
        shape.transform(toBitmap);
        RectF bounds = new RectF();
        shape.computeBounds(bounds, true);
        Rect area = new Rect();
        // Rounding outward keeps every pixel the shape partly covers.
        bounds.roundOut(area);
        // intersect clips the area to the bitmap and returns false when they don't overlap, which
        // yields null.
        if (!area.intersect(0, 0, source.getWidth(), source.getHeight())) {
            return null;
        }
        boolean plain = !roundCorner && !(clipPath && !clipPathShape.isEmpty());
        if (plain) {
            // A plain rectangle needs no mask, so the area is copied straight from the source.
            return Bitmap.createBitmap(source, area.left, area.top, area.width(), area.height());
        }
        // The shape is drawn opaque on a transparent bitmap, then the source is drawn with SRC_IN,
        // which keeps source pixels only where the shape is. Everything outside the outline stays
        // transparent.
        Bitmap out = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // The shape and the source are both shifted by the area's origin, so that bitmap pixel
        // lands at (0, 0).
        shape.offset(-area.left, -area.top);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawPath(shape, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, -area.left, -area.top, paint);
        return out;
    }
}
