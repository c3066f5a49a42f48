/*
 * Moves, zooms and rotates the selected materials in response to touch, and stores the resulting
 * transform as an undoable, serializable action. On a down event prepareMove renders the selection
 * into a screen-sized bitmap and records the selection rectangle. Each later event goes through
 * applyTransform, which stretches that bitmap over the transformed rectangle on the working
 * canvas. On up or cancel, applyTransform applies the transform to every moving material and can
 * move materials to another page. A nested scale listener updates the same transform during
 * pinches. The static fields are shared by all instances, and prepareMove must run before
 * applyTransform has a snapshot to draw.
 */
package com.obtenor.paint.action;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.view.MotionEvent;

import com.obtenor.paint.NotePage;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.ScaleGestureDetector;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 *        操作中的canvas执行平移，缩放并且draw的时候不会完全按照Material.draw();
 *        这个Action是为了Move & Zoom专门设计的Action
 */
public class MoveAndZoomAction extends Action {
    private static List<CombPath> combPaths = new ArrayList<>();
    /**
     * Cleared on each down event and set by onScaleBegin; once it is true, onTouch stops
     * overwriting the transform's offset with the finger delta and keeps the offset the scale
     * listener computed.
     */
    private boolean moved = false;
    /**
     * Last finger-drag offset in image coordinates, read by onScaleBegin as the offset the pinch
     * starts from.
     */
    private float deltaX = 0.0f, deltaY = 0.0f;
    private float downX, downY;
    private ScaleGestureDetector scaleDetector = null;
    /**
     * Offset and scale of the gesture in image coordinates, written by onTouch and the scale
     * listener, then reused by undo, redo and serialization.
     */
    private TransformMatrix transform = new TransformMatrix();
    /**
     * Gates the redraw in onTouch once a pinch has started; the scale listener callbacks are the
     * only places that change it.
     */
    private boolean needsRedraw = true;
    // 按下时选择框的矩形
    private Rect startRect = new Rect();

    /**
     * Screen area painted in the previous frame; the next frame unions it into its redraw region
     * so stale pixels get covered.
     */
    private static Rect dirtyRect = new Rect();
    /**
     * Selection rectangle in image coordinates captured by prepareMove; applyTransform maps it
     * through the transform on every frame.
     */
    private static Rect selectionRect = new Rect();
    /**
     * Screen-resolution snapshot of the selected materials, drawn stretched while the gesture runs
     * instead of redrawing each material.
     */
    private static Bitmap cacheBitmap = null;
    /**
     * Display density written by the two-argument constructor; it is static, so it applies to
     * every instance's halo computation.
     */
    private static float density = 1.0f;
    /**
     * Materials selected at the down event; applyTransform transforms exactly these on up or
     * cancel.
     */
    private static List<Material> movingMaterials = new ArrayList<>();
    private static TransformMatrix tempMatrix = new TransformMatrix();

    private static Rect clipRect = new Rect();

    /**
     * Registered once by prepareMove and removed on up when no material changed page, so repeated
     * gestures do not stack listeners.
     */
    private static MaterialList.OnElementChangedListener materialChangedListener = null;

    /**
     * Copied from the panel in prepareMove; when true, the final commit runs on a new thread and
     * the panel is held busy while the snapshot is built.
     */
    private static boolean slowDraw = false;


    /**
     * Angle in degrees between the two pointers at the second pointer's down, truncated to an int.
     */
    private float startAngle = 0;

    /**
     * The image's angle when rotation began; new angles are this plus the change in pointer angle.
     */
    private float initialRotation = 0;
    /**
     * Once set, two-pointer events rotate the image instead of testing whether rotation should
     * start; it is reset on each down event.
     */
    private boolean rotating = false;
    public static class CombPath {
        public Path path = new Path();
        public Path padPath = new Path();
        public Path pathWoHalo = new Path();
        public Path selectorPath = new Path();
    }

    public static void prepareCache() {

    }

    public MoveAndZoomAction() {

    }

    public MoveAndZoomAction(PanelManager pm) {
        setPanelManager(pm);
        density = pm.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Returns the direction of the line from pointer 1 to pointer 0 in degrees, in the range -180
     * to 180; pointer 0 at (100,100) and pointer 1 at (0,0) give 45.
     */
    private float angleBetween(MotionEvent m) {
        float dx = m.getX(0) - m.getX(1);
        float dy = m.getY(0) - m.getY(1);
        float angle = (float)Math.toDegrees(Math.atan2(dy, dx));
        return angle;
    }

    /**
     * On move events it redraws the preview from the cached snapshot; on up or cancel it commits
     * the transform to the materials, records the action and redraws the affected area.
     */
    public static void applyTransform(
                        PanelManager pm,
                        Rect lastSelectorRect,
                        int status,
                        Action action,
                        TransformMatrix transform) {

        boolean isUpOrCancel = (status == MotionEvent.ACTION_UP || status == MotionEvent.ACTION_CANCEL);

        final long startTime = System.currentTimeMillis();

        tempMatrix.copyFrom(transform);

        final Selector selector = pm.getSelector();
        final Rect startSelectorRect = new Rect();
        final Rect newSelectorRect = new Rect();
        final Matrix newSelectionMatrix = new Matrix();
        if (selector == null) {
            return;
        }

        // Scale is applied about the origin and then the offset is added, so a selection
        // (10,10,110,60) with scale 2 and offset (5,0) maps to (25,20,225,120); the scale
        // listener's offset formula compensates for scaling about the origin.
        final TransformMatrix transformCopy = new TransformMatrix(transform);
        newSelectionMatrix.postScale(transformCopy.scaleX, transformCopy.scaleY);
        newSelectionMatrix.postTranslate(transformCopy.offsetX, transformCopy.offsetY);

        RectF temp = new RectF();
        RectF temp2 = new RectF();
        startSelectorRect.set(selectionRect);

        PanelUtils.rectToRectF(startSelectorRect, temp, 0);

        newSelectionMatrix.mapRect(temp2, temp);

        PanelUtils.rectFtoRect(temp2, startSelectorRect, 0);
        newSelectorRect.set(startSelectorRect);


        // A negative inset grows the rectangle: at density 2 the halo is -36 px, and at a panel
        // scale of 0.5 it doubles to -72 so the margin keeps its size on screen.
        int halo = (int) (density * -6 * 3);

        if (pm.getScale() < 1) {
            halo /= pm.getScale();
        }

        clipRect.set(selectionRect);
        clipRect.inset(halo, halo);


        final Paint p = new Paint();
        p.setAntiAlias(true);

        final Rect startRect = new Rect(newSelectorRect);
        final Rect currentSelectionRect = pm.rectToScreenPos(newSelectorRect);
        final int iconWidth = selector.getIconWidth();

        // Extends the bottom by one and a half icon widths, for example 60 px for a 40 px icon, so
        // the selector's icons below the box are included in the redraw.
        currentSelectionRect.bottom = (int) (currentSelectionRect.bottom + iconWidth * 1.5f);

        // Redraw region is the previous frame's area plus the current screen rectangle, grown by
        // the halo, so both the old and the new position get repainted.
        final Rect redrawRect = new Rect(dirtyRect);
        redrawRect.union(currentSelectionRect);
        redrawRect.inset(halo, halo);

        if (isUpOrCancel) {

            for (Material material : movingMaterials) {
                material.valid();
            }

            pm.setHandlingRotationImage(false);
            pm.releaseWorkingCanvas();


            pm.setBusy(true);
            final Rect redrawRectWithHalo = new Rect(currentSelectionRect);
            Observable.just(1);

            // Applies the transform to each moving material; in continuous fixed-page mode it also
            // moves any material that now fits another page into that page's coordinates.
            final Consumer curr = new Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    final int currentPageIndex = pm.getCurrentPageIndex();
                    boolean needToRemoveMaterialsOnTop = false;
                    boolean hasChangedMaterialPage = false;

                    for (Material m : movingMaterials) {
                        m.doTransform(transform);
                        if (!pm.isContinuousFixedPages()) {
                            continue;
                        }

                        int p = pm.findSuitPage(currentPageIndex, m);

                        if (p != currentPageIndex) {
                            final NotePage rp = pm.getPage(currentPageIndex);
                            if (rp != null) {
                                rp.getMaterials().remove(m);
                                rp.setDirty(true);
                            }
                            // Gap of 2.5 dp converted with Utils.dpiTopixel and divided by the
                            // panel scale; it is added once per page crossed.
                            int randHeight = (int) (Utils.dpiTopixel(pm.getContext(),
                                    2.5f)/pm.getScale());
                            float deltaPageY = 0;
                            final NotePage rp1 = pm.getPage(p);
                            if (rp1 != null) {
                                final NotePage currentPage = pm.getCurrentPage();
                                pm.getFixedPageHeight(currentPage, currentPageIndex);

                                final TransformMatrix m2 = new TransformMatrix(pm.getShapeMatrix());

                                final PdfRenderer renderer = pm.getPdfRenderer();
                                // Target page is above the current page: the loop adds the heights
                                // of the pages from the target up to the one before the current
                                // page, plus one gap each, so the material's y grows into the
                                // target page's coordinates.
                                if (p < currentPageIndex) {
                                    // 堆叠在上面
                                    while (p < currentPageIndex) {
                                        final NotePage tempPage = pm.getPage(p++);
                                        if (tempPage == null) {
                                            continue;
                                        }
                                        deltaPageY += pm.getFixedPageHeight(renderer, tempPage, p) + randHeight;
                                    }
                                } else {
                                    // 堆叠在下面
                                    while (p > currentPageIndex) {
                                        final NotePage tempPage = pm.getPage(--p);
                                        if (tempPage == null) {
                                            continue;
                                        }
                                        deltaPageY -= pm.getFixedPageHeight(renderer, tempPage, p) + randHeight;
                                    }

                                }
                                // Resetting first makes m2 a pure vertical shift by deltaPageY, so
                                // only the page change is applied on top of the gesture transform.
                                m2.reset();
                                m2.offsetY = deltaPageY;
                                m.doTransform(m2);

                                // The target page's contents are loaded before the material is
                                // added. On an IOException the current page is reset and the
                                // material goes back to the current page instead.
                                boolean targetLoaded = true;
                                if (!rp1.isContentLoaded()) {
                                    try {
                                        rp1.loadContent(rp1.getFilePath());
                                    } catch (IOException e) {
                                        XLog.error("set page temp", e);
                                        pm.setPageAndDirty(currentPageIndex);
                                        targetLoaded = false;
                                    }
                                }
                                if (targetLoaded) {
                                    rp1.setDirty(true);

                                    rp1.getMaterials().add(m);
                                } else {
                                    // Reverses only the vertical page shift, leaving the gesture
                                    // transform in current-page coordinates.
                                    m.undoTransform(m2);
                                    if (rp != null) {
                                        rp.getMaterials().add(m);
                                    }
                                }
                            }

                            needToRemoveMaterialsOnTop = true;
                            hasChangedMaterialPage = true;
                        }
                    }

                    // The action is recorded for undo only when every material stayed on its page.
                    if (action != null && !needToRemoveMaterialsOnTop) {
                        pm.addAction(pm.getCurrentPage(), action);
                    }

                    // Same-page commit: listeners get event 23 with the transform, the change
                    // listener is removed, the selector bounds are recomputed and the area is
                    // redrawn, and the new area is kept as dirtyRect.
                    if (!hasChangedMaterialPage) {

                        // 更新redrawRect
                        PanelUtils.rectAddWidth(redrawRectWithHalo, 5);
                        pm.handleEventListener(23,
                                movingMaterials,
                                transform);

                        pm.removeMaterialChangedListener(materialChangedListener);
                        materialChangedListener = null;


                        selector.updateBounds();
                        redrawRect.union(selector.rect());
                        pm.reDrawWidthPadding(redrawRect);

                        pm.setBusy(false);

                        dirtyRect.set(redrawRectWithHalo);
                    } else {
                        // When any material changed page, the selection is cleared and the whole
                        // panel is redrawn.
                        pm.unselectAllAndMaterial();
                        pm.reDraw();
                        pm.setBusy(false);
                    }
                }
            };

            // With slowDraw the commit runs on a new thread; otherwise it runs synchronously, and
            // any exception it throws is caught and ignored.
            if (slowDraw) {
                Utils.runInNewThread(curr);
            } else {
                try {
                    curr.accept(0);
                } catch (Exception ex) {

                }
            }
        } else {
            // Preview frame: the working canvas is cleared to transparent and redrawn from scratch
            // each event.
            final Canvas canvas = pm.getWorkingCanvas();
            // Recorded before the null checks so that the next frame repaints this area even if
            // nothing is drawn now.
            dirtyRect.set(currentSelectionRect);

            if (canvas == null) {
                return;
            }
            canvas.save();
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // Without a snapshot, for example after an empty selection or an OutOfMemoryError in
            // prepareMove, nothing is drawn.
            if (cacheBitmap == null) {
                return;
            }
            // Rotation mode is only entered when exactly one Image is selected, so the image is
            // transformed and drawn directly instead of using the snapshot.
            if (pm.isHandlingRotationImage()) {
                final Image image = (Image) movingMaterials.get(0);
                image.transform(transform);
                image.draw(canvas, pm.getShapeMatrix());
            } else {
                int width = cacheBitmap.getWidth();
                int height = cacheBitmap.getHeight();


                // startRect here is the transformed selection in image coordinates; it is
                // converted to screen space as the bitmap's destination rectangle.
                startSelectorRect.set(startRect);
                pm.rectToScreenPos(startSelectorRect);


                // The filter sets anti-alias and bitmap-filter flags so the stretched snapshot is
                // smoothed while zooming.
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                if (!cacheBitmap.isRecycled()) {
                    canvas.drawBitmap(cacheBitmap, new Rect(0, 0, width, height), startSelectorRect, p);
                }

                // Moving the selector to the transformed rectangle makes its frame and handles
                // follow the preview.
                selector.setRect(startRect);

                selector.draw(canvas, pm.getShapeMatrix());

            }
            canvas.restore();

            pm.drawScreen();
        }
    }

    /**
     * Builds the pinch detector with raw mode, stylus scaling and quick scaling off and a minimum
     * span of 1; setPanelManager calls it on the UI thread.
     */
    private void initScaleDetector(PanelManager pm, Object o) throws Exception {
        scaleDetector = new ScaleGestureDetector(pm.getContext(), new ScaleGestureListener());
        scaleDetector.setRaw(false);
        scaleDetector.setStylusScaleEnabled(false);
        scaleDetector.setQuickScaleEnabled(false);
        scaleDetector.setMinSpan(1);
    }

    /**
     * Builds the snapshot for a new gesture: it records the selection, redraws the area beneath
     * it, draws the selected materials into cacheBitmap and paints that bitmap onto the working
     * canvas.
     */
    public static void prepareMove(PanelManager pm, int status) {
        slowDraw = pm.isSlowDraw();
        if (slowDraw) {
            pm.setBusy(true);
        }

        if (materialChangedListener == null) {
            final MaterialList.OnElementChangedListener listener = new MaterialList.OnElementChangedListener() {

                @Override
                public void onElementAdded(Object o) {
                    onChanged();
                }

                @Override
                public void onElementRemoved(Object o) {
                    onChanged();
                }

                @Override
                public void onElementsAdded(Collection collection) {
                    onChanged();
                }

                @Override
                public void onElementsRemoved(Collection collection) {
                    onChanged();
                }

                public void onChanged() {

                }
            };
            pm.addMaterialChangedLisntener(listener);
            materialChangedListener = listener;
        }

        combPaths.clear();


        // The selected materials are marked with unvalid for the region redraw below and restored
        // with valid right after it.
        movingMaterials.clear();
        final List<Material> selectedMaterials = pm.getSelectedMaterials();
        pm.setStatus(9);
        for (Material m : selectedMaterials) {
            movingMaterials.add(m);
            m.unvalid();
        }

        // The selector is hidden for that redraw and then restored; the region is the selection
        // widened with PanelUtils.rectAddWidth by twice a 6 dp halo converted to image width.
        Selector tempSelector = pm.getSelector();
        selectionRect = tempSelector.getRect();
        boolean selectorVisible = pm.isDrawSelector();
        pm.setDrawSelector(false);
        Rect redrawRect = new Rect(selectionRect);
        int haloWidth = (int) pm.toImageWidth(Utils.dpiTopixel(pm.getContext(), 6));
        PanelUtils.rectAddWidth(redrawRect, haloWidth * 2);
        pm.reDraw(redrawRect, false);

        pm.setDrawSelector(selectorVisible);

        for (Material m : movingMaterials) {
            m.valid();
        }

        dirtyRect.setEmpty();
        Canvas cc = new Canvas();
        pm.clipCanvas(cc);

        // The previous snapshot is recycled; if the new selection is empty the recycled bitmap
        // stays referenced, and applyTransform's isRecycled check skips drawing it.
        if (cacheBitmap != null) {
            cacheBitmap.recycle();
        }

        Rect selectRect = new Rect(selectionRect);
        pm.rectToScreenPos(selectRect);

        if (selectRect.width() > 0 && selectRect.height() > 0) {
            try {
                cacheBitmap =  Bitmap.createBitmap(selectRect.width(),
                        selectRect.height(),
                        Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                return;
            }
            cc.setBitmap(cacheBitmap);

            // The shape matrix with its offsets shifted by the selection's screen left and top is
            // used to draw into the bitmap.
            TransformMatrix pm3 = new TransformMatrix(pm.getShapeMatrix());
            pm3.offsetX += selectRect.left;
            pm3.offsetY += selectRect.top;
            // Iterates over a copy of the material list and draws only selected materials that are
            // not the Selector.
            final List<Material> ms = new ArrayList<>(pm.getMaterials());
            for (Material m : ms) {
                if (m instanceof Selector) {
                    continue;
                }
                if (!m.isSelected()) {
                    continue;
                }
                m.draw(cc, pm3);
            }

            // Initial dirty area is the selector bounds grown by the same density- and
            // scale-dependent halo used in applyTransform.
            tempSelector.updateBounds();
            dirtyRect.set(tempSelector.rect());
            int haloWidthWithRatio = (int) (density * -6 * 3);
            if (pm.getScale() < 1) {
                haloWidthWithRatio /= pm.getScale();
            }
            dirtyRect.inset(haloWidthWithRatio, haloWidthWithRatio);
            // Paints the snapshot at its screen position so the first frame shows the selection
            // before any move.
            pm.getWorkingCanvas().drawBitmap(cacheBitmap,
                    new Rect(0, 0, selectRect.width(), selectRect.height()),
                    selectRect,
                    null);
            pm.drawScreen();

            pm.handleEventListener(23, movingMaterials, null);

            if (slowDraw) {
                pm.setBusy(false);
            }
        } else {
            pm.setBusy(false);
        }
    }

    @Override
    public void doAction(PanelManager pm, Material m) {
    }

    /**
     * Returns the union of each material's bounds before and after reversing the transform, so the
     * caller can redraw both the old and the new position.
     */
    @Override
    public Rect undo(PanelManager manager) {
        final Rect rect = new Rect();
        for (Material m : materials) {
            rect.union(m.rect());
            m.undoTransform(transform);
            rect.union(m.rect());
        }
        return rect;
    }

    /**
     * Same bounds union as undo, but it reapplies the transform.
     */
    @Override
    public Rect redo(PanelManager manager) {
        final Rect rect = new Rect();
        for (Material m : materials) {
            rect.union(m.rect());
            m.doTransform(transform);
            rect.union(m.rect());
        }
        return rect;
    }

    /**
     * Reads the base fields and then the transform, the same order writeObject uses.
     */
    @Override
    public boolean readObject(DataReader dr) throws IOException {
        super.readObject(dr);
        transform.readObject(dr);
        return true;
    }

    @Override
    public boolean writeObject(OutputSink o) throws IOException {
        super.writeObject(o);
        transform.writeTo(o);
        return true;
    }

    /**
     * The panel is held through a WeakReference; the detector is created later on the UI thread,
     * and onTouch creates one itself if a touch arrives first.
     */
    @Override
    public void setPanelManager(PanelManager pm) {
        mManager = new WeakReference<>(pm);
        Utils.runInUIThread(o -> initScaleDetector(pm, o));
    }

    public void replaceMaterials(List<Material> materials) {
        this.materials.clear();
        this.materials.addAll(materials);
    }

    public void setTransform(TransformMatrix pm) {
        transform.copyFrom(pm);
    }

    /**
     * Feeds every event to the pinch detector, handles down, two-finger rotation and its end, then
     * sets the drag offset and calls applyTransform.
     */
    @Override
    public boolean onTouch(PanelManager pm, MotionEvent motionEvent) {
        pm.getMaterials();
        final int status = motionEvent.getActionMasked();
        final long eventTime = System.currentTimeMillis();

        float x = motionEvent.getX(),  y = motionEvent.getY();
        float dx = 0, dy = 0;
        float posX = pm.toImagePosX(x);
        float posY = pm.toImagePosY(y);


        // 初始化ScaleGestureDetector
        if (scaleDetector == null) {
            scaleDetector = new ScaleGestureDetector(pm.getContext(), new ScaleGestureListener());
            scaleDetector.setRaw(false);
            scaleDetector.setStylusScaleEnabled(false);
            scaleDetector.setQuickScaleEnabled(false);
            scaleDetector.setMinSpan(1);
        }
        // Fed before the branches so that scale callbacks update the transform before
        // applyTransform reads it.
        scaleDetector.onTouchEvent(motionEvent);

        // Down starts a gesture: it resets state, builds the snapshot, captures the selector
        // rectangle and returns without drawing.
        if (status == MotionEvent.ACTION_DOWN) {
            moved = false;
            this.downX = posX;
            this.downY = posY;
            prepareMove(pm, status);



            if (pm.getSelector() != null) {
                startRect.set(pm.getSelector().getRect());
            }

            rotating = false;
            pm.setHandlingRotationImage(false);
            startAngle = 0;
            return true;
        } else if (!rotating && motionEvent.getPointerCount() == 2){
            if (pm.isSelected()) {
                final List<Material> selectedMaterials = pm.getSelectedMaterials();
                if (selectedMaterials.size() == 1) {
                    Material m = selectedMaterials.get(0);

                    if (m instanceof Image) {
                        float tAngle = angleBetween(motionEvent);
                        if (status == MotionEvent.ACTION_POINTER_DOWN) {
                            startAngle = (int) tAngle;
                        } else if (Math.abs(startAngle - tAngle) > 8) {
                            // 开始旋转
                            pm.setHandlingRotationImage(true);
                            rotating = true;
                            initialRotation = ((Image) m).getAngle();
                        }
                    }
                }
            }
        } else if (rotating && motionEvent.getPointerCount() == 2) {
            final List<Material> selectedMaterials = pm.getSelectedMaterials();
            if (selectedMaterials.size() == 1) {
                Material m = selectedMaterials.get(0);
                if (m instanceof Image) {
                    float tAngle = angleBetween(motionEvent);

                    Image t = (Image) m;
                    // Java's % keeps the sign: initialRotation 10, startAngle 30 and a current
                    // angle of 50 give 30.
                    float angle = (initialRotation + (tAngle - startAngle)) % 360;


                    // Snaps to 0, -90, -180 or -270 within 4 degrees: -88 becomes -90 because
                    // (-88+90)%360 is 2, and 272 also becomes -90.
                    if (Math.abs(angle) < 4) {
                        angle = 0;
                    } else if (Math.abs((angle + 90) % 360) < 4) {
                        angle = -90;
                    } else if (Math.abs((angle + 180) % 360) < 4) {
                        angle = -180;
                    } else if (Math.abs((angle + 270) % 360) < 4) {
                        angle = -270;
                    }
                    t.setAngle(angle);
                    // Lifting a pointer ends the rotation and records a RotateAction with the
                    // angles before and after.
                    if (status == MotionEvent.ACTION_POINTER_UP) {
                        // 结束旋转事件
                        final RotateAction action = new RotateAction(pm);
                        action.setBeforeAngle(initialRotation);
                        action.setAfterAngle(t.getAngle());
                        action.materials.add(t);
                        pm.addAction(pm.getCurrentPage(), action);
                    }
                }
            }
        }


        // Before any pinch, the offset is the finger delta in image coordinates: down at (100,200)
        // and a finger at (130,180) give (30,-20), and the delta is saved for onScaleBegin.
        if (!moved) {
            dx = posX - downX;
            dy = posY - downY;


            transform.offsetX = dx;
            transform.offsetY = dy;

            deltaX = dx;
            deltaY = dy;

            applyTransform(pm, startRect, motionEvent.getActionMasked(), this, transform);
        } else {

            if (needsRedraw) {

                applyTransform(pm, startRect, motionEvent.getActionMasked(), this, transform);
            }
        }

        return true;
    }

    /**
     * Keeps the gesture transform's offset so that the content under the pinch focus stays under
     * it while scaling.
     */
    public class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        private float startMatrixX = 0.0f;
        private float startMatrixY = 0.0f;
        private float startFocusX = 0.0f;
        private float startFocusY = 0.0f;
        private float startScaleX = 1.0f;
        private float startScaleY = 1.0f;
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            final float scale = scaleGestureDetector.getScaleFactor();
            PanelManager pm = getPanelManager();
            if (pm == null) {
                return false;
            }
            // The offset simplifies to focus - scale*startFocus + scale*startMatrix. With
            // startFocus 100, startMatrix 20 and scale 2 at the same focus, the offset is -60, and
            // point 80 maps to 80*2-60 = 100.
            final float newMatrixScaleX = startScaleX * scale;
            final float newMatrixScaleY = startScaleY * scale;
            final float newMatrixX = pm.toImagePosX(scaleGestureDetector.getFocusX()) - startFocusX * newMatrixScaleX;
            final float newMatrixY = pm.toImagePosY(scaleGestureDetector.getFocusY()) - startFocusY * newMatrixScaleY;

            needsRedraw = true;

            transform.offsetX = newMatrixX + startMatrixX + startMatrixX * (newMatrixScaleX - 1);
            transform.offsetY = newMatrixY + startMatrixY + startMatrixY * (newMatrixScaleY - 1);
            transform.scaleX = newMatrixScaleX;
            transform.scaleY = newMatrixScaleY;

            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            PanelManager pm = getPanelManager();
            if (pm == null) {
                return false;
            }
            startMatrixX = deltaX;
            startMatrixY = deltaY;
            startScaleX = transform.scaleX;
            startScaleY = transform.scaleY;
            needsRedraw = true;

            startFocusX = pm.toImagePosX(scaleGestureDetector.getFocusX());
            startFocusY = pm.toImagePosY(scaleGestureDetector.getFocusY());

            moved = true;
            pm.setStatus(9);

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            needsRedraw = true;
        }
    }
}
