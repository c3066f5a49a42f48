/*
 * Implements a paged document placed on the drawing panel, with a separate list of pens for each
 * page. Page changes, whether from click actions or from touches on navigation icons, call the
 * subclass's setPageIndex on a new thread and then redraw. drawIcons records where each icon was
 * drawn and sets mIconsShowed, and onClick only hit-tests after that, pairing a down event on an
 * icon with the matching up event. Erasing works on the current page's pens: initErase snapshots
 * all pages, erase replaces erased pens with their split pieces, and getEraseInfos reports the
 * before and after lists. Transforms reach every pen on every page, and serialization appends the
 * shape matrices after the base data.
 */
package org.caldavan.paint.drawable;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.obtenor.paint.DrawableResources;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.pen.FunStroke;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class OfficeMaterial extends Material {
    /**
     * Action codes handled by click; any other value makes click return false.
     */
    public static final int ACTION_NEXT = 1;
    public static final int ACTION_PREVIOUS = 2;
    public static final int ACTION_SHRINK = 3;
    /**
     * Icon ids kept in mClickedIcon so that an up event acts only on the icon pressed at the
     * matching down event; ICON_NC means no icon is pressed.
     */
    static final int ICON_NEXT = 0;
    static final int ICON_PRVIOURS = 1;
    static final int ICON_SHOW = 2;
    static final int ICON_EXPORT_IMAGE = 3;
    static final int ICON_NC = -1;
    /**
     * Scratch directory under PanelManager.SD_DIR; the static block below empties it when the
     * class is loaded.
     */
    static final String tmpDir = PanelManager.SD_DIR + "/note/tmpoffice/";
    /**
     * Placeholder bitmap shared by all instances, decoded by the first constructor; getActualRectF
     * uses its size while a page has no bitmap.
     */
    protected static Bitmap tmpBitmap = null;
    /**
     * Set true only when all five icon bitmaps below loaded; while false, loadIconBitmap reloads
     * all of them on each call.
     */
    static boolean mIconsDone = false;
    static Bitmap mToPreviousBitmap = null;
    static Bitmap mToNextBitmap = null;
    static Bitmap mFullScreenBitmap = null;
    static Bitmap mShrinkBitmap = null;
    static Bitmap mExportImageBitmap = null;

    static {
        // Deletes only the direct children of tmpDir; File.delete fails on a directory that still
        // has entries, so such subdirectories stay.
        File file = new File(tmpDir);
        if (file.canRead() && file.canWrite() && file.exists())
            for (File child : file.listFiles())
                child.delete();
    }

    int DEFAULT_WIDTH = 1920;
    int DEFAULT_HEIGHT = 1080;
    int width;
    int height;
    String mFilePath;
    protected Bitmap bitmap = null;
    protected boolean initDone = false;
    public boolean loadOffice = true;
    /**
     * One inner list per page, with the outer index equal to the page index; addPen(int, Pen),
     * removePen and initErase check only getPageCount, so they rely on this list having at least
     * that many entries.
     */
    List<List<com.obtenor.paint.drawable.Pen>> mPens = new ArrayList<>();
    Activity mActivity;
    /**
     * Far off-screen start values keep the hit rectangles in onClick away from any touch until
     * drawIcons stores real positions.
     */
    Float mPreX = -200000f;
    Float mPreY = -200000f;
    Float mNextX = -200000f;
    Float mNextY = -200000f;
    Float mShowX = -200000f;
    Float mShowY = -200000f;
    /**
     * Start null, but onClick reads them only after drawIcons has assigned them and set
     * mIconsShowed.
     */
    Float mExportImageX = null;
    Float mExportImageY = null;
    int mClickedIcon = ICON_NC;
    boolean mIconsShowed = false;
    /**
     * Snapshot made by initErase: each inner list is a copy, but the pens inside are the same
     * objects as in mPens.
     */
    List<List<com.obtenor.paint.drawable.Pen>> mBeforePens = new ArrayList<>();
    boolean mHasErased = false;

    /**
     * The placeholder is decoded only when no earlier instance loaded it; mActivity stays null
     * when the context is not an Activity.
     */
    public OfficeMaterial(PanelManager panelManager) {
        super(panelManager);
        if (tmpBitmap == null)
            tmpBitmap = BitmapFactory.decodeResource(panelManager.getContext().getResources(), DrawableResources.office_loading);
        if (panelManager.getContext() instanceof Activity)
            mActivity = (Activity) panelManager.getContext();
    }

    /**
     * Runs on the worker thread started by nextPage, using the page index read before that thread
     * began, so the target is that index plus one.
     */
    private void moveToNextPage(final int index, final PanelManager finalMgr, Object o) {
        setPageIndex(index + 1);
        finalMgr.reDraw(rect());

    }

    private void moveToPreviousPage(final PanelManager finalMgr, Object o) {
        setPageIndex(getPageIndex() - 1);
        finalMgr.reDraw(rect());
    }

    /**
     * Returns at once after a full load; if any of the five bitmaps comes back null, mIconsDone
     * stays false and the next call tries all five again.
     */
    static void loadIconBitmap(Context context) {
        if (mIconsDone) return;
        mToPreviousBitmap = Utils.getBitmapFromDrawable(context, DrawableResources.ic_page_previous);
        mToNextBitmap = Utils.getBitmapFromDrawable(context, DrawableResources.ic_page_next);
        mFullScreenBitmap = Utils.getBitmapFromDrawable(context, DrawableResources.ic_page_full_screen);
        mShrinkBitmap = Utils.getBitmapFromDrawable(context, DrawableResources.ic_page_shrink);
        mExportImageBitmap = Utils.getBitmapFromDrawable(context, DrawableResources.ic_export_image);

        if (mToPreviousBitmap == null || mToNextBitmap == null ||
                mFullScreenBitmap == null || mShrinkBitmap == null || mExportImageBitmap == null)
            mIconsDone = false;
        else
            mIconsDone = true;
    }

    public abstract int getPageIndex();

    public abstract int getPageCount();

    /**
     * Defaults to the asynchronous path, with doAsync set to true.
     */
    public void setPageIndex(final int index) {
        setPageIndex(index, true);
    }

    public abstract void setPageIndex(final int index, boolean doAsync);

    public abstract void addPen(Pen pen);

    public abstract void drawWithoutPens(Canvas canvas, TransformMatrix matrix);

    @Override
    public boolean isColorable() {
        return false;
    }

    /**
     * Returns false, and starts no thread, on the last page; with a count of 5 and index 4, 4 + 1
     * >= 5 stops it. A true result means the change was scheduled, not that it is finished.
     */
    private boolean nextPage() {
        final PanelManager panelManager = getPanelManager();
        if (panelManager == null) return false;
        final int pageIndex = getPageIndex();
        if (pageIndex + 1 >= getPageCount()) return false;
        Utils.runInNewThread(o -> {
            moveToNextPage(pageIndex, panelManager, o);
        });

        return true;
    }

    /**
     * Returns false on page 0; otherwise the step back runs on a new thread, so the index changes
     * after this returns.
     */
    private boolean previousPage() {
        final PanelManager panelManager = getPanelManager();
        if (panelManager == null) return false;
        if (getPageIndex() <= 0) return false;
        Utils.runInNewThread(o -> {
            moveToPreviousPage(panelManager, o);
        });

        return true;
    }

    /**
     * Out-of-range page indices are ignored without any error.
     */
    public void addPen(int index, Pen pen) {
        if (index < 0 || index >= getPageCount()) return;
        mPens.get(index).add(pen);
    }

    public boolean click(int action) {
        final PanelManager panelManager = getPanelManager();
        if (panelManager == null) return false;

        switch (action) {
            case ACTION_NEXT:
                return nextPage();
            case ACTION_PREVIOUS:
                return previousPage();
            case ACTION_SHRINK:
                panelManager.exitOfficeMode(true);
                return true;
        }

        return false;
    }

    @Override
    public void doTransform(TransformMatrix matrix) {
        super.doTransform(matrix);
        for (List<com.obtenor.paint.drawable.Pen> pens : mPens)
            for (Pen pen : pens)
                pen.doTransform(matrix);
    }

    @Override
    public boolean intersectRegion(Region region) {
        return false;
    }

    public void loadInBackground() {
    }

    /**
     * Lays the icons out in a row from right to left, starting at the bottom-right corner of rect
     * and clamped to the screen, with 3 px gaps. For example, with 48x48 icons, a rect right of
     * 1000 and bottom of 800, and a 1280x720 screen: y = 720-48-3 = 669, show = 949, next = 898,
     * previous = 847, export = 796. All sizes come from mShrinkBitmap, so the icons must already
     * be loaded.
     */
    void drawIcons(Canvas canvas, RectF rect, Paint paint) {
        final PanelManager panelManager = getPanelManager();
        if (panelManager == null) return;
        int width = mShrinkBitmap.getWidth();
        int height = mShrinkBitmap.getHeight();

        float screenHeight = panelManager.getHeight();
        float screenWidth = panelManager.getWidth();

        float y = rect.bottom - height - 3;
        // Clamps the row so it stays visible when the page extends past the bottom or right edge
        // of the screen.
        if (rect.bottom > screenHeight)
            y = screenHeight - height - 3;

        float showX = rect.right - width - 3;
        if (rect.right > screenWidth)
            showX = screenWidth - width - 3;
        mShowX = showX;
        mShowY = y;
        // The position of the show icon is stored even when it is not drawn; onClick checks
        // isShowFullOffice again before it acts on a touch there.
        if (panelManager.isShowFullOffice()) {
            if (panelManager.isInOfficeMode())
                canvas.drawBitmap(mShrinkBitmap, showX, y, paint);
            else
                canvas.drawBitmap(mFullScreenBitmap, showX, y, paint);
        }

        float nextX = (showX - width - 3);
        mNextX = nextX;
        mNextY = y;
        int pageIndex = getPageIndex();
        // Greys the next icon on the last page: the LightingColorFilter multiplies each channel by
        // 0xBB. The caller's paint is changed, and it keeps whatever filter was set last here.
        if (pageIndex + 1 >= getPageCount())
            paint.setColorFilter(new LightingColorFilter(0xBBBBBB, 0));
        canvas.drawBitmap(mToNextBitmap, nextX, y, paint);

        float previousX = (nextX - width - 3);
        mPreX = previousX;
        mPreY = y;
        if (pageIndex == 0)
            paint.setColorFilter(new LightingColorFilter(0xBBBBBB, 0));
        else
            paint.setColorFilter(null);
        canvas.drawBitmap(mToPreviousBitmap, previousX, y, paint);

        float exportX = previousX - width - 3;
        mExportImageX = exportX;
        mExportImageY = y;
        // The export icon is drawn, and is clickable in onClick, only outside office mode, though
        // its position is always stored.
        if (!panelManager.isInOfficeMode()) {
            paint.setColorFilter(null);
            canvas.drawBitmap(mExportImageBitmap, exportX, y, paint);
        }
        // Only after this does onClick start hit-testing the stored positions.
        mIconsShowed = true;
    }

    /**
     * Erases only pens on the current page. The current and previous eraser rectangles are mapped
     * to image coordinates, and their union is tested against each pen. A pen whose containsRect
     * accepts the union is dropped whole. A pen that intersects it is split, and on success is
     * replaced by the pieces. Returns true if any pen was split.
     */
    public boolean erase(Rect mScreenEraseRect, Rect mScreenLastEraseRect) {
        final PanelManager panelManager = getPanelManager();
        if (panelManager == null) return false;
        if (mScreenEraseRect == null || mScreenEraseRect.isEmpty())
            return false;
        if (mScreenLastEraseRect == null || mScreenLastEraseRect.isEmpty())
            return false;

        Rect rect0 = panelManager.rectToImagePos(mScreenEraseRect);
        Rect rect1 = panelManager.rectToImagePos(mScreenLastEraseRect);
        Rect changeRect = new Rect(rect0);
        changeRect.union(rect1);

        Rect mEraseRect = new Rect(rect0);
        Rect mLastEraseRect = new Rect(rect1);
        // The region is built from adjusted copies, so rect0 and rect1 reach the split calls
        // unchanged.
        PanelUtils.rectAddWidth(mEraseRect, 1);
        PanelUtils.rectAddWidth(mLastEraseRect, 1);
        Rect rect = new Rect();

        rect.union(rect0);
        rect.union(rect1);
        Region eraseRegion = PanelUtils.rectToRegion(mEraseRect, mLastEraseRect);
        List<com.obtenor.paint.drawable.Pen> remove = new ArrayList<>();
        List<com.obtenor.paint.drawable.Pen> add = new ArrayList<>();
        ArrayList<Action> eraseActions = new ArrayList<>();
        Rect mPenRect = new Rect();
        boolean isAnyPenErased = false;
        int pageIndex = getPageIndex();
        // Returns false when the current page has no pen list.
        if (mPens.size() <= pageIndex) return false;
        int index = getPageIndex();
        if (index < 0 || index >= mPens.size()) return false;
        List<com.obtenor.paint.drawable.Pen> pens = mPens.get(index);
        for (com.obtenor.paint.drawable.Pen pen : pens) {
            mPenRect.set(pen.rect());
            //full contain the pen
            if (pen.containsRect(changeRect)) {
                remove.add(pen);
                continue;
            }

            //has intersection
            if (pen.intersect(changeRect)) {
                if (pen instanceof FunPen) {
                    ArrayList<com.obtenor.paint.drawable.Pen> mCreated = new ArrayList<>();
                    //erase on a funpen is done by its stroke
                    FunStroke stroke = (FunStroke) ((FunPen) pen).getRenderer();
                    // False means the stroke was not changed, so the pen is kept as it is.
                    if (!stroke.splitStroke(rect0, rect1, eraseRegion, mCreated, eraseActions, false, 0, 0))
                        continue;
                    else
                        mHasErased = true;
                    remove.add(pen);
                    add.addAll(mCreated);
                    isAnyPenErased = true;
                } else {
                    ArrayList<com.obtenor.paint.drawable.Pen> mCreated = new ArrayList<Pen>();
                    try {
                        // An exception here is treated the same as no split: the pen stays and the
                        // loop moves on.
                        if (!pen.splitByRegion(rect0, rect1, mCreated))
                            continue;
                        else
                            mHasErased = true;
                    } catch (Exception e) {
                        continue;
                    }
                    try {
                        remove.add(pen);
                        add.addAll(mCreated);
                    } catch (Exception e) {

                    }
                    isAnyPenErased = true;
                }
            }
        }
        // Removal and insertion wait until the loop has finished, because changing pens while
        // iterating over it would throw ConcurrentModificationException.
        pens.removeAll(remove);
        pens.addAll(add);


        return isAnyPenErased;
    }

    @Override
    public boolean isImageType() {
        return true;
    }

    /**
     * Copies the page bitmap and draws the pens of page index onto the copy through the inverse of
     * the page's screen matrix, so pen coordinates become bitmap pixels. The result is inserted as
     * a new image at the page's right edge, 1 dp below its top, using the page's x scale for both
     * axes. The room message carries getPageIndex(), not index.
     */
    public void exportImage(final int index, boolean bSendRoom) {
        final PanelManager panelManager = getPanelManager();
        Bitmap mBitmap = getBitmap();
        if (panelManager == null || mBitmap == null) {
            XLog.dbg("export image, bitmap is null");
            return;
        }

        // A mutable ARGB_8888 copy is needed because a Canvas can only draw into a mutable bitmap,
        // and the copy leaves the page bitmap untouched.
        Bitmap bitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Rect rect = rect();
        TransformMatrix matrix = new TransformMatrix();

        Matrix tmpMatrix = getMatrix(new TransformMatrix());

        float[] values = new float[9];
        tmpMatrix.getValues(values);
        matrix.scaleX = values[Matrix.MSCALE_X];
        matrix.scaleY = values[Matrix.MSCALE_X];
        float x1 = rect.right;
        float y1 = rect.top;

        x1 = x1 + 0;
        y1 = y1 + Utils.dpiTopixel(panelManager.getContext(), 1);
        matrix.offsetX = x1;
        matrix.offsetY = y1;

        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        // index is not range-checked, so it must be a valid page for mPens.
        List<Pen> pens = mPens.get(index);
        Matrix invertMatrix = new Matrix();
        TransformMatrix paintMatrix = new TransformMatrix();
        // When the matrix cannot be inverted, invert returns false and leaves the new Matrix as
        // identity, so the pens are drawn untransformed.
        boolean invert = tmpMatrix.invert(invertMatrix);
        XLog.dbg("invert: " + invert);
        canvas.setMatrix(invertMatrix);
        for (Pen pen : pens)
            pen.draw(canvas, paintMatrix);

        panelManager.insertImage(bitmap, false, 0, 0, matrix, false);
        if (bSendRoom && panelManager.isInRoom()) {
            panelManager.sendOfficeExportImage(this, getPageIndex());
        }
    }

    public Rect getActualRect() {
        Rect rect = new Rect();
        return PanelUtils.rectFtoRect(getActualRectF(), rect, 2);
    }

    /**
     * Maps the bitmap bounds first through mMoveMatrix and then through the shape's scale and
     * translation. For example, with a 1920x1080 bitmap, an identity move matrix, shape offset
     * (100, 50) and scale 0.5, the result is (100, 50, 1060, 590).
     */
    public RectF getActualRectF() {
        RectF rect = new RectF();

        Bitmap mBitmap = getBitmap();
        if (mBitmap == null)
            mBitmap = tmpBitmap;

        Matrix localMatrix = new Matrix();
        Matrix mLocalRestoreMatrix = new Matrix();

        localMatrix.postConcat(mMoveMatrix);
        mLocalRestoreMatrix.reset();
        mLocalRestoreMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
        mLocalRestoreMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
        localMatrix.postConcat(mLocalRestoreMatrix);
        Rect rect0 = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        PanelUtils.rectToRectF(rect0, rect, 0);
        localMatrix.mapRect(rect);
        return rect;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    Context getContext() {
        PanelManager panelManager = getPanelManager();
        if (panelManager == null) return null;
        return panelManager.getContext();
    }

    /**
     * Appends the inner lists themselves: afterPens receives the live page lists of mPens, while
     * beforePens receives the copies made by initErase. The return value reports mHasErased.
     */
    public boolean getEraseInfos(List<List<com.obtenor.paint.drawable.Pen>> beforePens, List<List<com.obtenor.paint.drawable.Pen>> afterPens) {
        beforePens.addAll(mBeforePens);
        afterPens.addAll(mPens);
        return mHasErased;
    }

    /** 图片全屏
     */
    public TransformMatrix getFullScreenShapeMatrix() {
        // Fits rect to the panel while keeping its aspect ratio, then centers it on the axis that
        // has room left. For example, with a 1000x800 panel and a 1920x600 rect, the x scale is
        // 0.5208 and the y scale is 1.333. The code picks 0.5208, which gives a scaled size of
        // 1000x312.5 and a vertical margin of 243.75.
        TransformMatrix pageMatrix = new TransformMatrix();
        PanelManager panelManager = getPanelManager();
        if (panelManager == null) {
            return pageMatrix;
        }
        // 屏幕
        int panelWidth = panelManager.getWidth();
        int panelHeight = panelManager.getHeight();

        // 当前矩形宽高
        Rect rect = rect();
        int defaultWidth = rect.width();
        int defaultHeight = rect.height();

        float scale_x = panelWidth /(float)defaultWidth ;
        float scale_y = panelHeight / (float)defaultHeight ;

        float scale = 1;
        // When the rect is larger in at least one dimension, the compound test chooses the y
        // scale, for example when both scales are equal, as with a 1280x720 panel and a 1920x1080
        // rect, giving 0.667. Otherwise it chooses the x scale.
        if (panelWidth < defaultWidth || panelHeight< defaultHeight){
            if ((panelWidth > defaultWidth || panelHeight <= defaultHeight)
                    && (panelHeight <= defaultHeight && panelWidth > defaultWidth || !(scale_x > scale_y))){
                scale = scale_y ;
            }else {
                scale = scale_x ;
            }

            pageMatrix.scaleY = scale;
            pageMatrix.scaleX = scale;
        }else {
            // When the panel is at least as large in both dimensions, the smaller scale is used,
            // which enlarges the rect: with a 1280x720 panel and a 640x480 rect, 1.5 is chosen,
            // giving 960x720 with a 160 px horizontal margin.
            if (scale_x < scale_y){
                scale = scale_x ;
            }else {
                scale = scale_y ;
            }
            pageMatrix.scaleY = scale;
            pageMatrix.scaleX = scale;
        }
        float translate_x = 0 ;
        float translate_y = 0 ;
        // 屏幕宽高
        float screen_width = (float) (panelWidth);
        float screen_height = (float) panelHeight;
        // 缩放后的 图片宽高
        float scale_width = defaultWidth * scale;
        float scale_height = defaultHeight * scale;

        if ( scale_width < screen_width){
            translate_x = (screen_width-scale_width)/2 ;
        }

        if (scale_height < screen_height ){
            translate_y = (screen_height-scale_height)/2 ;
        }

        // Each offset holds the scaled left or top minus the margin, so a mapping of scale*p -
        // offset, as getMatrix builds, places rect.left exactly at the margin.
        pageMatrix.offsetX = scale*rect.left  - translate_x ;
        pageMatrix.offsetY = scale*rect.top  - translate_y ;

        return pageMatrix;
    }

    /**
     * Builds the mapping as mMoveMatrix first, then this page's shape scale and offset, then the
     * given shapeMatrix's scale followed by subtracting its offset. postConcat puts each later
     * matrix after the earlier ones, so that order matters.
     */
    Matrix getMatrix(TransformMatrix shapeMatrix) {
        float sx = shapeMatrix.scaleX;
        float sy = shapeMatrix.scaleY;
        Matrix mLocalRestoreMatrix = new Matrix();
        Matrix localMatrix = new Matrix();
        localMatrix.postConcat(this.mMoveMatrix);
        mLocalRestoreMatrix.reset();
        mLocalRestoreMatrix.setTranslate(this.mShapeMatrix.offsetX, this.mShapeMatrix.offsetY);
        mLocalRestoreMatrix.preScale(this.mShapeMatrix.scaleX, this.mShapeMatrix.scaleY);
        localMatrix.postConcat(mLocalRestoreMatrix);
        mLocalRestoreMatrix.reset();
        mLocalRestoreMatrix.setTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY);
        mLocalRestoreMatrix.preScale(sx, sy);
        localMatrix.postConcat(mLocalRestoreMatrix);
        return localMatrix;
    }

    /**
     * Takes a per-page snapshot of the pen lists before erasing, for getEraseInfos to report
     * later; the pens themselves are shared with mPens, not copied.
     */
    public void initErase() {
        mBeforePens.clear();

        int pageCount = getPageCount();
        for (int i = 0; i < pageCount; i++) {
            mBeforePens.add(new ArrayList<>(mPens.get(i)));
        }
    }

    @Override
    public boolean intersect(Rect rect) {
        return PanelUtils.isRectImpact(rect, getActualRect());
    }

    @Override
    public boolean isCross(float startX, float startY, float endX, float endY) {
        RectF rect = getActualRectF();
        boolean acrossed;
        acrossed = PanelUtils.isIntersectLine(startX, startY, endX, endY, rect.left, rect.top, rect.left, rect.bottom);
        if (acrossed) return acrossed;
        acrossed = PanelUtils.isIntersectLine(startX, startY, endX, endY, rect.left, rect.top, rect.right, rect.top);
        if (acrossed) return acrossed;
        acrossed = PanelUtils.isIntersectLine(startX, startY, endX, endY, rect.right, rect.top, rect.right, rect.bottom);
        if (acrossed) return acrossed;
        acrossed = PanelUtils.isIntersectLine(startX, startY, endX, endY, rect.left, rect.bottom, rect.right, rect.bottom);
        return acrossed;
    }

    @Override
    public boolean isInRegion(PanelManager panelManager, Region region) {
        Rect actualRect = getActualRect();
        panelManager.rectToScreenPos(actualRect);
        return PanelUtils.regionContainsRect(region, actualRect);
    }

    /**
     * Down events clear mClickedIcon, and a down on an icon draws it greyed on the panel canvas,
     * refreshes the screen and records the icon. An up event acts only when it lands on the same
     * icon. The hit boxes are tested in order previous, next, show, export, each sized like the
     * next icon, and the first match wins.
     */
    public boolean onClick(float x, float y, int action) {
        PanelManager panelManager = getPanelManager();
        if (panelManager == null) return false;
        if (!mIconsShowed) return false;
        // Loads the icons lazily; if any is missing, the touch is ignored.
        loadIconBitmap(getContext());
        if (PanelManager.isDownEvent(action))
            mClickedIcon = ICON_NC;
        if (!mIconsDone) return false;
        int width = mToNextBitmap.getWidth();
        int height = mToNextBitmap.getHeight();

        boolean contains = new RectF(mPreX, mPreY, mPreX + width, mPreY + height).contains(x, y);
        if (contains) {
            if (PanelManager.isUpEvent(action) && mClickedIcon == ICON_PRVIOURS) {
                return previousPage();
            } else if (PanelManager.isDownEvent(action)) {
                Paint paint = new Paint();
                paint.setColorFilter(new LightingColorFilter(0xBBBBBB, 0));
                panelManager.getCanvas().drawBitmap(mToPreviousBitmap, mPreX, mPreY, paint);
                // During drawScreen, mClickedIcon briefly holds ICON_NEXT; it is then set to
                // ICON_PRVIOURS, so the matching up event calls previousPage.
                mClickedIcon = ICON_NEXT;
                panelManager.drawScreen(panelManager.rectToScreenPos(rect()));
                mClickedIcon = ICON_PRVIOURS;
            }
            return true;
        }
        contains = new RectF(mNextX, mNextY, mNextX + width, mNextY + height).contains(x, y);
        if (contains) {
            if (PanelManager.isUpEvent(action) && mClickedIcon == ICON_NEXT) {
                return nextPage();
            } else if (PanelManager.isDownEvent(action)) {
                Paint paint = new Paint();
                paint.setColorFilter(new LightingColorFilter(0xBBBBBB, 0));
                panelManager.getCanvas().drawBitmap(mToNextBitmap, mNextX, mNextY, paint);
                mClickedIcon = ICON_NEXT;
                panelManager.drawScreen(panelManager.rectToScreenPos(rect()));
            }
            return true;
        }
        contains = new RectF(mShowX, mShowY, mShowX + width, mShowY + height).contains(x, y);
        if (panelManager.isShowFullOffice() && contains) {
            if (PanelManager.isUpEvent(action) && mClickedIcon == ICON_SHOW) {
                if (panelManager.isInOfficeMode())
                    panelManager.exitOfficeMode(true);
                else
                    panelManager.showOfficeMode(this, true);
            } else if (PanelManager.isDownEvent(action)) {
                Paint paint = new Paint();
                paint.setColorFilter(new LightingColorFilter(0xBBBBBB, 0));
                if (panelManager.isInOfficeMode())
                    panelManager.getCanvas().drawBitmap(mShrinkBitmap, mShowX, mShowY, paint);
                else
                    panelManager.getCanvas().drawBitmap(mFullScreenBitmap, mShowX, mShowY, paint);
                panelManager.drawScreen(panelManager.rectToScreenPos(rect()));
                mClickedIcon = ICON_SHOW;
            }
            return true;
        }
        if (!panelManager.isInOfficeMode()) {
            contains = new RectF(mExportImageX, mExportImageY, mExportImageX + width, mExportImageY + height).contains(x, y);
            if (contains) {
                // An up event here exports the page and then falls through to the redraw below,
                // returning false.
                if (PanelManager.isUpEvent(action) && mClickedIcon == ICON_EXPORT_IMAGE) {
                    exportImage(getPageIndex(), true);

                } else if (PanelManager.isDownEvent(action)) {
                    Paint paint = new Paint();
                    paint.setColorFilter(new LightingColorFilter(0xBBBBBB, 0));
                    panelManager.getCanvas().drawBitmap(mExportImageBitmap, mExportImageX, mExportImageY, paint);
                    panelManager.drawScreen(panelManager.rectToScreenPos(rect()));
                    mClickedIcon = ICON_EXPORT_IMAGE;
                    return true;
                }
            }
        }
        // An up event that started on an icon but triggered nothing redraws the page to remove the
        // grey highlight; mClickedIcon is cleared only on the next down event.
        if (mClickedIcon != ICON_NC && PanelManager.isUpEvent(action)) {
            panelManager.reDraw(rect());
        }
        return false;
    }

    /**
     * Checks only the pen's first point, truncated to int; a pen with no first point counts as
     * outside.
     */
    public boolean paintIn(Pen pen) {
        PointF point = pen.getPoint(0);

        if (point == null) return false;
        return rect().contains((int) point.x, (int) point.y);
    }

    /**
     * Format after the base data: a 4-byte count, then that many TransformMatrix records. This must
     * stay the mirror image of writeObject. The move matrix is rebuilt from the loaded state.
     */
    @Override
    public boolean readObject(DataReader reader) throws IOException {
        // Scratch buffer for reading the 4-byte count.
        byte[] buf = new byte[4];
        super.readObject(reader);
        int count = Utils.readInputStreamInt(reader, buf);
        for (int i = 0; i < count; i++) {
            TransformMatrix shapeMatrix = new TransformMatrix();
            shapeMatrix.readObject(reader);
            mShapeMatrixs.add(shapeMatrix);
        }
        // Rebuilds the move matrix only after every shape matrix has been loaded.
        resetMoveMatrix();
        return true;
    }

    @Override
    public Rect rect() {
        return getActualRect();
    }

    /**
     * Removes only the first pen with penId; an unknown id or an out-of-range page leaves the
     * lists unchanged. The removal by index happens after the loop, so the list is not changed
     * while it is being iterated.
     */
    public void removePen(int pageIndex, int penId) {
        if (pageIndex < 0 || pageIndex >= getPageCount()) return;

        List<com.obtenor.paint.drawable.Pen> pens = mPens.get(pageIndex);
        int i = -1;
        boolean find = false;
        for (com.obtenor.paint.drawable.Pen pen : pens) {
            ++i;
            if (pen.getId() == penId) {
                find = true;
                break;
            }
        }
        if (find) pens.remove(i);
    }

    @Override
    public void transform(Matrix matrix) {
        for (List<com.obtenor.paint.drawable.Pen> pens : mPens)
            for (Pen pen : pens)
                pen.transform(matrix);
    }

    @Override
    public void transform(TransformMatrix matrix) {
        // Stores the new shape before moving the pens of every page, so getActualRectF reflects
        // the new placement.
        mShapeMatrix.copyFrom(matrix);
        for (List<com.obtenor.paint.drawable.Pen> pens : mPens)
            for (Pen pen : pens)
                pen.transform(matrix);
    }

    @Override
    public void undoTransform(TransformMatrix matrix) {
        super.undoTransform(matrix);
        for (List<com.obtenor.paint.drawable.Pen> pens : mPens)
            for (Pen pen : pens)
                pen.undoTransform(matrix);
    }

    @Override
    public boolean writeObject(OutputSink writer) throws IOException {
        // The count goes out as 4 bytes from intToByteArray, followed by each matrix, matching the
        // order in which readObject reads them.
        super.writeObject(writer);
        int shapeMatrixCount = mShapeMatrixs.size();
        writer.write(Utils.intToByteArray(shapeMatrixCount));
        for (int i = 0; i < shapeMatrixCount; i++)
            mShapeMatrixs.get(i).writeTo(writer);
        return true;
    }
}
