/*
 * Tracks a selection on the drawing panel and draws it. Touch samples build a lasso: the PathHelp
 * stroke becomes touchPath, and clickPath and regionPath are drawn alongside it. selectMaterials
 * turns the closed region into a Region and collects the unselected materials inside it, and
 * findMaterialAt picks one material under the first touch point. addMaterial adds chosen materials
 * and unions their rects into bounds. draw shows either the dashed lasso or, in box mode, a dashed
 * frame with handles (plus an icon toolbar in old-select mode), and hitTest maps screen taps back
 * onto that toolbar, the handles or the frame edges. bounds and boxMode are persisted after the
 * base Material data, and the icon bitmaps are static, so all instances share them.
 */
package com.obtenor.paint.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;

import com.obtenor.paint.DimenRes;
import com.obtenor.paint.DrawableResources;
import com.obtenor.paint.NotePage;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.PaintView;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.PathHelp;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择器, 管理所有选择的Material
 */
public class Selector extends Material {
    /**
     * Gates the icon toolbar that draw paints under the frame in the old-select box branch.
     */
    private boolean iconsVisible = true;
    /**
     * Union of the selected materials' rects in the coordinates that draw and hitTest map to the
     * screen; empty after reset.
     */
    private Rect bounds = new Rect();
    /**
     * False while a lasso is being drawn; true makes draw show the frame and handles instead of
     * the path.
     */
    private boolean boxMode = false;
    /**
     * Display density, taken from resources in both the manager constructor and setPanelManager;
     * handle radii are 6 times it.
     */
    private float density = 1;
    /**
     * Page that was current when materials were last added or selected; reset sets it back to
     * null.
     */
    private NotePage page = null;

    public void setBoxMode(boolean b) {
        boxMode = b;
    }

    /**
     * addMaterial keeps this free of duplicates, and bounds covers every entry added through it.
     */
    private ArrayList<Material> materials = new ArrayList<>(); // 所有选中的笔迹
    /**
     * Replaced by the PathHelp path on every touch sample; draw and findMaterialAt read it.
     */
    private transient Path touchPath = new Path(); // 选择框路径
    /**
     * isClick measures this path to tell a tap from a drag.
     */
    private transient Path clickPath = new Path(); // 点击路径
    /**
     * selectMaterials closes a copy of this path and uses it as the lasso region.
     */
    private transient Path regionPath = new Path();// 选择区域的路径
    private PathHelp pathHelp = new PathHelp(1);
    /**
     * Raw screen points of the current gesture, used as thresholds: fewer than 1 draws nothing,
     * exactly 1 draws a dot, fewer than 5 selects nothing.
     */
    private transient List<Point> points = new ArrayList<>();
    /**
     * Shared by all instances and null until a constructor or setPanelManager loads them.
     */
    private static Bitmap topIcon = null, bottomIcon = null, deleteIcon = null, pasteIcon = null;

    /**
     * Static, so a color set through setStrokePaintColor or setSelectPaintColor applies to every
     * Selector.
     */
    private static Paint strokePaint = new Paint();
    private static Paint selectPaint = null;

    public static void setStrokePaintColor(int color) {
        strokePaint.setColor(color);
    }

    public static void setSelectPaintColor(int color) {
        Selector.selectPaint.setColor(color);
    }

    /**
     * Grows by each screen area drawTouch repaints; only reset empties it.
     */
    private Rect dirtyRect = new Rect();
    /**
     * draw fills this and hitTest reads it, so handle hits use the positions from the most recent
     * draw; it is null before the first draw.
     */
    private int[][] handles = null; // 8个控制点的屏幕位置, x为-1时不显示
    /**
     * draw sets this to 6 * density (18 px at density 3), and hitTest widens it slightly for
     * touch.
     */
    private float handleRadius = 1;

    static {
        // Thin, round-capped, anti-aliased stroke paint for the lasso and for drawing icons.
        strokePaint.setColor(Color.rgb(64, 196, 255));
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setSubpixelText(true);
        strokePaint.setStrokeWidth(2);
        strokePaint.setStyle(Paint.Style.STROKE);

        // Starts as a copy of strokePaint, so the frame shares its width and cap but uses a
        // translucent version of the same blue.
        selectPaint = new Paint(strokePaint);
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setColor(Color.argb(112, 64, 196, 255));
    }

    /**
     * Declared after the static block, so strokeWidth is already 2 here; the dashes are 2 px on
     * and 3 px off, with phase 1.
     */
    private static DashPathEffect dashEffect =
            new DashPathEffect(new float[]{strokePaint.getStrokeWidth(), strokePaint.getStrokeWidth() * 1.5f, strokePaint.getStrokeWidth(), strokePaint.getStrokeWidth() * 1.5f}, 1.0f);

    /**
     * Each sample goes into points and pathHelp and is mirrored into clickPath and regionPath:
     * DOWN starts a subpath, MOVE and pointer events extend it, and UP adds the last point and
     * closes it. Without a DOWN first, the lines would start from the path's origin.
     */
    public void onTouch(float x, float y, MotionEvent event) {
        int action = event.getAction();
        points.add(new Point((int) x, (int) y));

        if (points.isEmpty())
            touchPath.rewind();

        pathHelp.onTouch(x, y, action);

        touchPath = pathHelp.getPath();
        touchPath = pathHelp.getPath();

        PanelManager manager = getPanelManager();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                clickPath.moveTo(x, y);
                regionPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                clickPath.lineTo(x, y);
                clickPath.close();
                regionPath.lineTo(x, y);
                regionPath.close();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                clickPath.lineTo(x, y);
                regionPath.lineTo(x, y);
                break;
        }
    }

    /**
     * Rect.union ignores an empty argument and copies the argument when bounds is empty, so the
     * first material's rect becomes the starting box.
     */
    protected void unionBounds(Rect rect) {
        bounds.union(rect);
    }

    /**
     * A material already in the list is skipped, so bounds does not change, but the current page
     * is still recorded.
     */
    public void addMaterial(Material material) {
        if (!materials.contains(material)) {
            materials.add(material);
            unionBounds(material.rect());

        }

        PanelManager manager = getPanelManager();
        if (manager != null)
            this.page = manager.getCurrentPage();
    }

    public void addMaterials(List<Material> materials) {
        for (Material material : materials)
            addMaterial(material);
    }

    /**
     * When a manager exists and it is not in old-select mode, only the box frame and handles are
     * drawn (and only in box mode with materials present), and the method then returns. Otherwise
     * it draws the dashed lasso outside box mode, or in box mode the frame, eight dots and the
     * icon row.
     */
    @Override
    public void draw(Canvas canvas, TransformMatrix matrix) {
        PanelManager manager = getPanelManager();
        if (manager != null && !manager.isOldSelect()) {
            if (boxMode && !this.materials.isEmpty()) {
                // Maps bounds to screen space: preScale then translate gives screen = scale * p -
                // offset. For example, scale 2, offset 100 and left 80 give 60.
                Rect rect = new Rect(bounds);
                Matrix mat = new Matrix();
                mat.setTranslate(-matrix.offsetX, -matrix.offsetY);
                mat.preScale(matrix.scaleX, matrix.scaleY);

                float[] pos = new float[2];
                pos[0] = rect.left;
                pos[1] = rect.top;

                mat.mapPoints(pos);
                rect.left = (int) pos[0];
                rect.top = (int) pos[1];

                pos[0] = rect.right;
                pos[1] = rect.bottom;
                mat.mapPoints(pos);
                rect.right = (int) pos[0];
                rect.bottom = (int) pos[1];

                // 画边框
                selectPaint.setPathEffect(dashEffect);

                List<Material> materials = manager.getSelectedMaterials();
                // A single rotated Image gets its rotated outline from its corner points; every
                // other selection gets the axis-aligned box, drawn one pixel outside the mapped
                // bounds.
                if (materials.size() == 1 && materials.get(0) instanceof Image) {
                    Image image = (Image) materials.get(0);
                    if (image.getAngle() == 0) {
                        canvas.drawRect(rect.left - 1, rect.top - 1, rect.right + 1, rect.bottom + 1, selectPaint);
                    } else {
                        List<PointF> points = image.getCornerPoints(matrix);
                        Path p = new Path();

                        p.moveTo(points.get(0).x, points.get(0).y);
                        p.lineTo(points.get(1).x, points.get(1).y);
                        p.lineTo(points.get(2).x, points.get(2).y);
                        p.lineTo(points.get(3).x, points.get(3).y);
                        p.close();

                        canvas.drawPath(p, selectPaint);
                    }
                } else {
                    canvas.drawRect(rect.left - 1, rect.top - 1, rect.right + 1, rect.bottom + 1, selectPaint);
                }

                // 画8个控制点
                Paint p = new Paint();
                p.setAntiAlias(true);

                // Half sizes that locate the edge midpoints of the frame.
                int w = rect.width() / 2;
                int h = rect.height() / 2;

                materials = manager.getSelectedMaterials();
                if (materials.isEmpty())
                    return;

                handleRadius = 6 * density;
                // Every selection except a lone MultiText gets eight handles, indexed clockwise
                // from the top-left.
                if (materials.size() != 1 || !(materials.get(0) instanceof MultiText)) {

                    // 0显示:左上, 2显示:右上, 4显示:右下, 6显示左下
                    handles = new int[][]{{rect.left, rect.top},
                            {rect.left + w, rect.top},
                            {rect.right, rect.top},
                            {rect.right, rect.top + h},
                            {rect.right, rect.bottom},
                            {rect.left + w, rect.bottom},
                            {rect.left, rect.bottom},
                            {rect.left, rect.top + h},
                    };
                    // Midpoint handles are hidden when the half size is under three radii. At
                    // density 2 the radius is 12, so a frame 60 px wide (w = 30) loses its top and
                    // bottom midpoints.
                    if (w < 3f * handleRadius) {
                        handles[1][0] = -1;
                        handles[5][0] = -1; // 不显示
                    }

                    if (h < 3f * handleRadius) {
                        handles[7][0] = -1;
                        handles[3][0] = -1;
                    }

                    for (int i = 0; i < handles.length; i++) {
                        // An x of -1 marks a hidden handle, and hitTest skips it in the same way.
                        if (handles[i][0] < 0)
                            continue;

                        p.setColor(0xfffafafa);
                        p.setShadowLayer(2, 2, 2, 0xff212121);
                        p.setStyle(Paint.Style.FILL_AND_STROKE);
                        canvas.drawCircle(handles[i][0], handles[i][1], handleRadius, p);
                    }
                } else {
                    // A lone MultiText keeps only index 2 (top-right, drawn as an arrow) and index
                    // 4 (bottom-right circle), so hitTest can return only 0x300 or 0x600 from the
                    // handles.
                    handles = new int[][]{{-1, -1},
                            {-1, -1},
                            {rect.right, rect.top},
                            {-1, -1},
                            {rect.right, rect.bottom},
                            {-1, -1},
                            {-1, -1},
                            {-1, -1},
                    };

                    p.setColor(0xfffafafa);
                    p.setShadowLayer(2, 2, 2, 0xff212121);
                    p.setStyle(Paint.Style.FILL_AND_STROKE);
                    p.setStrokeWidth(2);

                    // The arrow spans 2r/3 on each side of the top-right corner; with r = 12 that
                    // is from right - 8 to right + 8.
                    int offset = (int) ((2 * handleRadius) / 3);
                    drawArrow(canvas, rect.right - offset, rect.top, rect.right + offset, rect.top, p, matrix, handleRadius);

                    p.setColor(0xfffafafa);
                    p.setShadowLayer(2, 2, 2, 0xff212121);
                    p.setStyle(Paint.Style.FILL_AND_STROKE);

                    canvas.drawCircle(rect.right, rect.bottom, handleRadius, p);
                }
            }
            // Returning here keeps the old-style drawing below from running on top of the new
            // frame.
            return;
        }

        if (!boxMode) {
            // 画选择路径
            if (points.size() < 1)
                return;

            // A copy of the paint gets the dash, so the shared strokePaint stays solid for the dot
            // in drawTouch and for the icons.
            Paint paint = new Paint(strokePaint);
            paint.setPathEffect(dashEffect);

            canvas.drawPath(touchPath, paint);
        } else {
            // Same image-to-screen mapping of bounds as in the branch above.
            Rect rect = new Rect(bounds);
            Matrix mat = new Matrix();
            mat.setTranslate(-matrix.offsetX, -matrix.offsetY);
            mat.preScale(matrix.scaleX, matrix.scaleY);

            float[] pos = new float[2];
            pos[0] = rect.left;
            pos[1] = rect.top;

            mat.mapPoints(pos);
            rect.left = (int) pos[0];
            rect.top = (int) pos[1];

            pos[0] = rect.right;
            pos[1] = rect.bottom;
            mat.mapPoints(pos);
            rect.right = (int) pos[0];
            rect.bottom = (int) pos[1];

            // 画边框
            selectPaint.setPathEffect(dashEffect);
            canvas.drawRect(rect.left - 1, rect.top - 1, rect.right + 1, rect.bottom + 1, selectPaint);

            // 画8个控制点
            Paint p = new Paint();
            p.setAntiAlias(true);

            int w = rect.width() / 2;
            int h = rect.height() / 2;

            // 0显示:左上, 2显示:右上, 4显示:右下, 6显示左下
            int[][] pt = {{rect.left, rect.top},
                    {rect.left + w, rect.top},
                    {rect.right, rect.top},
                    {rect.right, rect.top + h},
                    {rect.right, rect.bottom},
                    {w + rect.left, rect.bottom},
                    {rect.left, rect.bottom},
                    {rect.left, rect.top + h},
            };

            // This branch always draws all eight dots at 6 * density and leaves handles as the
            // last new-style draw set it.
            for (int i = 0; i < pt.length; i++) {
                p.setColor(0xfffafafa);
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(pt[i][0], pt[i][1], 6 * density, p);
            }

            // The icons sit in one row 10 px below the frame, in the order top, bottom, paste,
            // delete. Each x adds the widths of earlier icons plus 10 px gaps, and hitTest assumes
            // this layout using bottomIcon's width for every slot.
            if (iconsVisible) {
                if (topIcon != null) {
                    canvas.drawBitmap(topIcon, rect.left, rect.bottom + 10, strokePaint);
                }
                if (bottomIcon != null) {
                    canvas.drawBitmap(bottomIcon, rect.left + topIcon.getWidth() + 10, rect.bottom + 10, strokePaint);
                }
                if (pasteIcon != null) {
                    canvas.drawBitmap(pasteIcon, rect.left + topIcon.getWidth() + deleteIcon.getWidth() + 10 + 10, rect.bottom + 10, strokePaint);
                }
                if (deleteIcon != null) {
                    canvas.drawBitmap(deleteIcon, rect.left + pasteIcon.getWidth() + topIcon.getWidth() + deleteIcon.getWidth() + 10 + 10 + 10, rect.bottom + 10, strokePaint);
                }
            }

        }
    }

    /**
     * Rebuilds the box from the current list alone, starting from an empty Rect so that the first
     * rect seeds it, then stores it through setRect.
     */
    public void updateBounds() {
        Rect bounds = new Rect();
        for (Material material : getMaterials())
            bounds.union(material.rect());

        setRect(bounds);
    }

    /**
     * Only the list is emptied; bounds and page keep their values, while reset clears everything.
     */
    public void clearMaterials() {
        materials.clear();
    }

    /**
     * Checks the old-select toolbar first (codes 1, 2, 4 and 3 by slot), then the handles, then
     * the frame edges. Edge flags are 0x80 left, 0x100 top, 0x200 right and 0x400 bottom, and a
     * corner combines two of them. Returns -1 when there is no manager or nothing is hit.
     */
    public int hitTest(float fx, float fy) {
        int x = (int) fx;
        int y = (int) fy;
        int mask = 0;
        Rect rect = new Rect();
        PanelManager manager = getPanelManager();
        if (manager == null)
            return -1;

        int minX = (int) manager.toScreenPosX(bounds.left);
        int maxX = (int) manager.toScreenPosX(bounds.right);
        int minY = (int) manager.toScreenPosY(bounds.top);
        int maxY = (int) manager.toScreenPosY(bounds.bottom);
        int offset = 10;
        // The toolbar starts 10 px below the bottom edge on screen, matching the rect.bottom + 10
        // that draw uses.
        int top = maxY + offset; // toolbar顶部

        if (manager.isOldSelect()) {
            // 判断是否点击了toolbar
            int iconWidth = bottomIcon.getWidth();
            int bottom = bottomIcon.getHeight() + top;
            int left = minX;
            rect.set(left, top, left + iconWidth, bottom);
            if (rect.contains(x, y))
                return 1;

            // Each slot moves right by one icon width plus the 10 px gap.
            left += iconWidth + offset;
            rect.set(left, top, left + iconWidth, bottom);
            if (rect.contains(x, y))
                return 2;
            left += iconWidth + offset;
            rect.set(left, top, left + iconWidth, bottom);
            if (rect.contains(x, y))
                return 4;
            left += iconWidth + offset;
            rect.set(left, top, left + iconWidth, bottom);
            if (rect.contains(x, y))
                return 3;
        }

        // 判断点是否在矩形边
        int diff = 13 + Utils.dpiTopixel(manager.getContext(), 13);
        if (PaintView.isPad()) {
            diff = 1;
        }

        // 边的标志: 0x80 左, 0x100 上, 0x200 右, 0x400 下
        if (handles != null) {
            int x1;
            int y1;
            for (int i = 0; i < handles.length; i++) {
                if (handles[i][0] < 0)
                    continue;

                x1 = handles[i][0];
                y1 = handles[i][1];
                // Each handle is tested as a square of half-side r around its center, not as a
                // circle.
                float r = handleRadius + Utils.dpiTopixel(manager.getContext(), 1);
                if (Math.abs(x - x1) < r && Math.abs(y - y1) < r) {
                    // A corner's code ORs its two edges; for example, top-left is 0x80 | 0x100 =
                    // 0x180 and bottom-right is 0x200 | 0x400 = 0x600.
                    switch (i) {
                        case 0:
                            return 0x180;
                        case 1:
                            return 0x100;
                        case 2:
                            return 0x300;
                        case 3:
                            return 0x200;
                        case 4:
                            return 0x600;
                        case 5:
                            return 0x400;
                        case 6:
                            return 0x480;
                        case 7:
                            return 0x80;
                    }
                }
            }
        }

        // Only the distance to each edge's line is measured, so flags can combine: a point near
        // both the left and top lines yields 0x180, like the top-left handle.
        if (Math.abs(x - minX) < diff)
            mask |= 0x80;
        if (Math.abs(x - maxX) < diff)
            mask |= 0x200;
        if (Math.abs(y - minY) < diff)
            mask |= 0x100;
        if (Math.abs(y - maxY) < diff)
            mask |= 0x400;

        return mask == 0 ? -1 : mask;
    }

    /**
     * Paints the lasso straight onto the manager's canvas and pushes only the changed area to the
     * screen. The first point becomes a dot with a rect of plus or minus the stroke width (2 px);
     * later points redraw the whole dashed PathHelp path over the rect that pathHelp reports.
     */
    public void drawTouch(PanelManager manager, float x, float y) {
        if (points.size() < 1)
            return;

        Rect rect = new Rect();
        if (points.size() == 1) {
            manager.getCanvas().drawPoint(x, y, strokePaint);
            int size = (int) strokePaint.getStrokeWidth();
            rect.set((int) x - size, (int) y - size, (int) x + size, (int) y + size);
            manager.drawScreen(rect);
            dirtyRect.union(rect);
            return;
        }

        Paint paint = new Paint(strokePaint);
        paint.setPathEffect(dashEffect);

        Path path = new Path();
        pathHelp.addToPath(path);
        manager.getCanvas().drawPath(path, paint);
        pathHelp.pointsToRect(rect, 3);

        dirtyRect.union(rect);
        manager.drawScreen(rect);
    }

    /**
     * Uses only the first touch point, converted to image coordinates, and scans from the last
     * material in the list to the first, skipping selected ones. A non-Pen hit returns at once;
     * Pen hits are remembered, so the earliest-listed Pen wins if no other type is hit. For [Image
     * A, Pen B, Pen C], all under the point, C and then B are remembered before A is returned.
     */
    public Material findMaterialAt(PanelManager manager) {
        RectF rect = new RectF();
        Region region = new Region();
        touchPath.computeBounds(rect, true);
        Rect bounds = new Rect();
        PanelUtils.rectFtoRect(rect, bounds, 0);
        region.setPath(touchPath, new Region(bounds));

        XLog.error("find bound " + bounds.toShortString());

        if (points.size() < 1)
            return null;

        int count = manager.getMaterials().size();
        Material material = null;

        List<Material> materials = manager.getMaterials();
        float[] pos = new float[2];
        Point point = points.get(0);
        pos[0] = manager.toImagePosX(point.x);
        pos[1] = manager.toImagePosY(point.y);

        for (int i = count - 1; i >= 0; --i) {
            Material ref = materials.get(i);
            if (ref.isSelected())
                continue;

            if (ref.inMaterial(pos[0], pos[1])) {
                if (!(ref instanceof Pen))
                    return ref;

                material = ref;
            }
        }

        return material;
    }

    /**
     * Non-zero only in old-select mode, where it is the select_icon_width dimension in pixels.
     */
    public int getIconWidth() {
        PanelManager manager = getPanelManager();
        if (manager == null)
            return 0;

        if (manager != null && manager.isOldSelect()) {
            return manager.getContext().getResources().getDimensionPixelSize(DimenRes.select_icon_width);
        } else {
            return 0;
        }
    }

    /**
     * One toolbar slot: bottomIcon's width plus the 10 px gap that hitTest and draw place between
     * icons.
     */
    public int getIconSpace() {
        PanelManager manager = getPanelManager();
        if (manager != null && manager.isOldSelect()) {
            return bottomIcon.getWidth() + 10;
        } else {
            return 0;
        }
    }

    public NotePage getPage() {
        return page;
    }

    /**
     * Returns the live list, so changes made through it skip the duplicate check and bounds update
     * in addMaterial.
     */
    public List<Material> getMaterials() {
        return materials;
    }

    /** Something is selected. */
    public boolean isActive() {
        return !materials.isEmpty();
    }

    /**
     * Works on a copy, so closing it leaves clickPath unchanged. The gesture counts as a tap when
     * both sides of its bounds are smaller than Utils.dpiTopixel of 2.
     */
    public boolean isClick(PanelManager manager) {
        RectF rect = new RectF();
        Region region = new Region();
        Path path = new Path(clickPath);

        path.close();
        path.computeBounds(rect, true);
        Rect bounds = new Rect();
        PanelUtils.rectFtoRect(rect, bounds, 0);
        region.setPath(path, new Region(bounds));

        XLog.error("select bound " + bounds.toShortString());

        float size = Utils.dpiTopixel(manager.getContext(), 2);

        return bounds.width() < size && bounds.height() < size;
    }

    /**
     * Returns to lasso state: points, all three paths, the list, bounds, page and dirtyRect are
     * cleared, and boxMode is switched off.
     */
    public void reset() {
        dirtyRect.setEmpty();
        points.clear();
        boxMode = false;
        page = null;
        bounds.setEmpty();
        touchPath.rewind();
        clickPath.rewind();
        regionPath.rewind();
        materials.clear();
    }

    /**
     * Rotates the vector (offsetX, offsetY) by angel radians. When scare is true it rescales the
     * result to length len; when false both entries stay 0, and a zero vector with scare true
     * divides by zero.
     */
    public double[] rotatePoint(int offsetX, int offsetY, double angel, boolean scare, double len) {
        double[] temp = new double[2];
        double scaleX = Math.cos(angel) * offsetX - Math.sin(angel) * offsetY;
        double scaleY = offsetX * Math.sin(angel) + offsetY * Math.cos(angel);
        if (scare) {
            double mold = Math.sqrt(scaleX * scaleX + scaleY * scaleY);
            temp[0] = scaleX / mold * len;
            temp[1] = scaleY / mold * len;
        }
        return temp;
    }

    /**
     * Draws a double-headed arrow: a filled triangular head at each end, joined by a thicker
     * shaft. With L = r and H = r / 2, each head edge is turned atan(2) (about 63.4 degrees) from
     * the shaft and is r * sqrt(5) / 2 long, about 13.4 px for r = 12. On return, p's stroke width
     * is left at 1.
     */
    public void drawArrow(Canvas canvas, int startX, int startY, int endX, int endY, Paint p, TransformMatrix matrix, float handleRadius) {
        float oldW = 4;
        double H = handleRadius / 2;
        double L = handleRadius;
        PanelManager manager = getPanelManager();
        if (manager != null) {
            // The shaft width is Utils.dpiTopixel of 4 when a manager exists, and a plain 4
            // otherwise.
            oldW = Utils.dpiTopixel(manager.getContext(), 4);
        }
        double angel = Math.atan(L / H);// 箭头角度
        double arrowLength = Math.sqrt(L * L + H * H);// 箭头的长度
        double[] arrXY_1 = rotatePoint(endX - startX, endY - startY, angel, true, arrowLength);
        double[] arrXY_2 = rotatePoint(endX - startX, endY - startY, -angel, true, arrowLength);
        // Each head corner is the tip minus the shaft direction rotated by plus or minus the head
        // angle and scaled to the head length.
        double x_4 = endX - arrXY_2[0];
        double y_4 = endY - arrXY_2[1];

        Double X3 = new Double(endX - arrXY_1[0]);// (x3,y3)是第一端点
        // intValue truncates toward zero, so corners snap to whole pixels.
        int x3 = X3.intValue();
        Double Y3 = new Double(endY - arrXY_1[1]);
        int y3 = Y3.intValue();

        Double X4 = new Double(x_4);
        int x4 = X4.intValue();
        Double Y4 = new Double(y_4);
        int y4 = Y4.intValue();

        Path path1 = new Path();
        path1.moveTo(endX, endY);
        path1.lineTo(x3, y3);
        path1.lineTo(x4, y4);
        // Midpoint of the head's base, where the shaft meets it; the int sum is halved with
        // integer division before widening to float.
        float startPX = (x3 + x4) / 2;
        float startPY = (y3 + y4) / 2;
        path1.close();

        Path HHpath = new Path(path1);

        // 画箭头尾部
        double angel2 = Math.atan(L / H);// 箭头角度
        double arrowLength2 = Math.sqrt(L * L + H * H);// 箭头的长度
        // Same construction with the direction reversed, giving the head at the start point.
        double[] arrXY_12 = rotatePoint(startX - endX, startY - endY, angel2, true, arrowLength2);
        double[] arrXY_22 = rotatePoint(startX - endX, startY - endY, -angel2, true, arrowLength2);
        double x_32 = startX - arrXY_12[0];// (x3,y3)是第一端点
        double y_32 = startY - arrXY_12[1];
        double x_42 = startX - arrXY_22[0];
        double y_42 = startY - arrXY_22[1];

        Double X32 = new Double(x_32);
        int x32 = X32.intValue();
        Double Y32 = new Double(y_32);
        int y32 = Y32.intValue();

        Double X42 = new Double(x_42);
        int x42 = X42.intValue();
        Double Y42 = new Double(y_42);
        int y42 = Y42.intValue();

        Path path12 = new Path();
        path12.moveTo(startX, startY);
        path12.lineTo(x32, y32);
        path12.lineTo(x42, y42);
        float startPX2 = (x32 + x42) / 2;
        float startPY2 = (y32 + y42) / 2;
        path12.close();

        // Heads are drawn with width 1 and the shaft with oldW, in this order, so the end head is
        // painted last.
        p.setStrokeWidth(1);
        canvas.drawPath(path12, p);

        p.setStrokeWidth(oldW);
        canvas.drawLine(startPX2, startPY2, startPX, startPY, p);

        p.setStrokeWidth(1);
        canvas.drawPath(HHpath, p);
    }

    @Override
    public boolean canDrawForScreenShot() {
        return false;
    }

    /**
     * Reads fields in the same order that writeObject writes them, after the base fields: one byte
     * for boxMode (only 1 means true), then left, top, right and bottom as four-byte ints. Only
     * the flag byte and the last int have their counts checked, and a failure returns false with
     * the earlier fields already changed.
     */
    @Override
    public boolean readObject(DataReader reader) throws IOException {
        if (!super.readObject(reader))
            return false;

        byte[] data = new byte[1];
        int count = reader.read(data);
        if (count != 1) {
            XLog.error("Selector: read boolean failed");
            return false;
        }

        boxMode = data[0] == 1;

        data = new byte[4];
        reader.read(data);
        bounds.left = Utils.byteArrayToInt(data);
        reader.read(data);
        bounds.top = Utils.byteArrayToInt(data);
        reader.read(data);
        bounds.right = Utils.byteArrayToInt(data);
        count = reader.read(data);
        if (count != 4) {
            XLog.error("Selector: read rect failed");
            return false;
        }
        bounds.bottom = Utils.byteArrayToInt(data);

        return true;
    }

    @Override
    public boolean writeObject(OutputSink stream) throws IOException {
        if (!super.writeObject(stream))
            return false;

        // The flag is written before the four bounds ints, which is the layout readObject expects.
        stream.write(boxMode ? 1 : 0);
        stream.write(Utils.intToByteArray(bounds.left));
        stream.write(Utils.intToByteArray(bounds.top));
        stream.write(Utils.intToByteArray(bounds.right));
        stream.write(Utils.intToByteArray(bounds.bottom));
        return true;
    }

    /**
     * All transform methods do nothing; the frame follows bounds, which is changed through
     * setRect, updateBounds and addMaterial instead.
     */
    @Override
    public void transform(Matrix matrix) {

    }

    @Override
    public void transform(TransformMatrix matrix) {

    }

    @Override
    public void undoTransform(TransformMatrix matrix) {

    }

    @Override
    public void doTransform(TransformMatrix matrix) {

    }

    /**
     * Returns a copy of bounds through getRect, so callers cannot move the selection box through
     * the returned Rect.
     */
    @Override
    public Rect rect() {
        int extraHeight = 0;
        PanelManager manager = getPanelManager();
        if (manager != null && manager.isOldSelect()) {
            extraHeight = (int) (bottomIcon.getHeight() * manager.getScale() + Utils.dpiTopixel(manager.getContext(), 10));
        }

        return new Rect(getRect());
    }

    public boolean isBoxMode() {
        return boxMode;
    }

    /**
     * Returns the unselected materials that fall inside the closed lasso without adding them;
     * addMaterials does that. Fewer than 5 points, or bounds smaller than Utils.dpiTopixel of 2 on
     * both sides, yields an empty list.
     */
    public List<Material> selectMaterials(final PanelManager manager) {
        final List<Material> materialList = new ArrayList<>();
        RectF rect = new RectF();
        Rect bounds;
        if (points.size() < 5) {
            return materialList;
        }

        Region region = new Region();
        Path path = new Path(regionPath);
        path.close();
        path.computeBounds(rect, true);
        bounds = new Rect();
        PanelUtils.rectFtoRect(rect, bounds, 0);
        // The clip Region is the path's own bounds, so the region matches the lasso's filled area.
        region.setPath(path, new Region(bounds));

        XLog.error("select bound " + bounds.toShortString());

        float size = Utils.dpiTopixel(manager.getContext(), 2);

        if (bounds.width() < size && bounds.height() < size)
            return materialList;

        final Region selectRegion = region;

        // On a single page the manager's materials are tested directly; with continuous fixed
        // pages, the materials of each page that the manager iterates are tested.
        if (!manager.isContinuousFixedPages()) {
            for (Material material : manager.getMaterials()) {
                if (material.isSelected())
                    continue;

                if (material.isInRegion(manager, region))
                    materialList.add(material);
            }
        } else {
            manager.iterateContinuousPages(manager.getCurrentPageIndex(), true, true, false, new PanelManager.ContinuousPageRunner() {
                @Override
                public boolean run(NotePage page, TransformMatrix matrix, int index) {
                    for (Material material : page.getMaterials()) {
                        if (material.isSelected())
                            continue;

                        // The shape matrix is switched to the page's matrix so that isInRegion
                        // measures the material where that page is placed, then restored after
                        // each material.
                        TransformMatrix oldMatrix = new TransformMatrix(manager.getShapeMatrix());
                        manager.getShapeMatrix().copyFrom(matrix);

                        if (material.isInRegion(manager, selectRegion)) {
                            materialList.add(material);
                        }

                        manager.getShapeMatrix().copyFrom(oldMatrix);
                    }
                    return false;
                }
            });
        }

        // Records the page that was current at selection time, as addMaterial does.
        if (manager != null)
            this.page = manager.getCurrentPage();

        return materialList;
    }

    /**
     * Holds the manager only weakly and loads the shared icons if none are loaded yet. Each
     * decoded bitmap is recycled only when its scaled copy differs from it in width or height. The
     * density is refreshed on every call.
     */
    @Override
    public void setPanelManager(PanelManager manager) {
        mManager = new WeakReference<>(manager);
        Resources resources = manager.getContext().getResources();

        if (topIcon == null) {
            int width = resources.getDimensionPixelSize(DimenRes.select_icon_width);

            Bitmap bmp = BitmapFactory.decodeResource(resources, DrawableResources.selected_to_top);
            topIcon = BitmapUtils.scaleWithWidth(bmp, width);
            if (topIcon.getWidth() != bmp.getWidth() ||
                    topIcon.getHeight() != bmp.getHeight())
                bmp.recycle();

            bmp = BitmapFactory.decodeResource(resources, DrawableResources.selected_to_bottom);
            bottomIcon = BitmapUtils.scaleWithWidth(bmp, width);
            if (bottomIcon.getWidth() != bmp.getWidth() ||
                    bottomIcon.getHeight() != bmp.getHeight())
                bmp.recycle();

            bmp = BitmapFactory.decodeResource(resources, DrawableResources.selected_delete);
            deleteIcon = BitmapUtils.scaleWithWidth(bmp, width);
            if (deleteIcon.getWidth() != bmp.getWidth() ||
                    deleteIcon.getHeight() != bmp.getHeight())
                bmp.recycle();

            bmp = BitmapFactory.decodeResource(resources, DrawableResources.selected_paste_normal);
            pasteIcon = BitmapUtils.scaleWithWidth(bmp, width);
            if (pasteIcon.getWidth() != bmp.getWidth() ||
                    pasteIcon.getHeight() != bmp.getHeight())
                bmp.recycle();
        }
        density = manager.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Returns a copy of bounds.
     */
    public Rect getRect() {
        return new Rect(bounds);
    }

    /**
     * Copies the values, so the caller's Rect stays independent of bounds.
     */
    public void setRect(Rect bounds) {
        this.bounds.set(bounds);
    }

    /**
     * Creates a selector with no manager: density stays 1 and no icons are loaded until
     * setPanelManager runs.
     */
    public Selector() {
        super();
    }

    /**
     * Loads the "_normal" icon variants, and only in old-select mode. Because the icons are static
     * and loaded only while topIcon is null, whichever of this constructor and setPanelManager
     * loads first decides the icon set.
     */
    public Selector(PanelManager manager) {
        super(manager);
        Resources resources = manager.getContext().getResources();
        mManager = new WeakReference<>(manager);

        if (topIcon == null) {
            if (manager.isOldSelect()) {
                int width = resources.getDimensionPixelSize(DimenRes.select_icon_width);

                topIcon = BitmapUtils.scaleWithWidth(BitmapFactory.decodeResource(resources, DrawableResources.selected_to_top_normal), width);
                bottomIcon = BitmapUtils.scaleWithWidth(BitmapFactory.decodeResource(resources, DrawableResources.selected_to_bottom_normal), width);
                deleteIcon = BitmapUtils.scaleWithWidth(BitmapFactory.decodeResource(resources, DrawableResources.selected_delete_normal), width);
                pasteIcon = BitmapUtils.scaleWithWidth(BitmapFactory.decodeResource(resources, DrawableResources.selected_paste_normal), width);
            }
        }
        density = manager.getContext().getResources().getDisplayMetrics().density;
    }
}
