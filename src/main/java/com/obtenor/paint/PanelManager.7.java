package com.obtenor.paint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.view.MotionEvent;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.SelectAction;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteWareInfo;
import com.obtenor.paint.gson.SizePenInfo;
import com.obtenor.paint.bitmapcache.BitmapCache;
import com.obtenor.paint.bitmapcache.NoteFileUtils;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import app.cloud.NetStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.caldavan.paint.drawable.OfficeMaterial;
import org.opencv.core.Point;

public class PanelManager {
    public static final String TEMP_DIR;
    private static boolean commonTemplate = false;
    private static boolean proFeatureLocked = false;
    private static CloudNoteManager cloudNoteManager;
    private static NetStorage netSyncManager;
    static List<OnNoteChangedListener> noteChangedListeners;

    public interface OnNotePageChanged {
        void onChanged(boolean fileChanged);
        void onReset();
    }

    public interface JumpLinkerListener {

        void onJumpOther(float x, float y, LinkInfo item);
    }

    public interface OnPenColorChangedListener {
        void onPenColorChanged(int color);
    }

    public interface OnTouchListener {
        /**
         * touch事件
         *
         * @param event
         */
        void onTouchListener(PanelManager panelManager, MotionEvent event);
    }

    public interface OnDrawEventListener {
        void onDrawEventListener(Rect modifyRect);
    }

    public interface OnModeChangedListener {
        void onModeChanged(int mode);
    }

    public interface OnOfficeModeListener {
        void showOfficeMode();

        void exitOfficeMode();
    }

    public interface OnStatusChangedListener {
        void onStatusChangedListener(int newStatus);
    }


    public static class OnNoteChangedListener {

        public void onNotePathChanged(PanelManager panelManager, String notePath) {}

        public void onSizedChanged(PanelManager panelManager) {}

        public void onWorkModeChanged(PanelManager panelManager, WorkMode workMode) {}

        public void onNotePageInfoChanged(PanelManager panelManager, NotePage page, int pageIndex) {}

        public void onNoteContentChanged(PanelManager panelManager) {}

        public void onPageDeleted(PanelManager panelManager, int pageIndex, NotePage page) {}

        public void onShapeMatrixMoved(PanelManager panelManager) {}

        public void onCloudSyncStart() {}

        public void onCloudSyncEnd(boolean haveUpdate, boolean success) {}

        public void onCloudSyncLogin() {}

        public void onCloudSyncLogout() {}

        public void onTempPageChanged(int pageIndex) {}

    }

    /**
     * Renders the board bitmap once and marks it ready. Every later call returns at once until
     * boardReady is cleared again. boardReady is a Boolean object, so it must be set before the
     * first call or unboxing throws.
     */
    void renderBoard() {
        if(boardReady) {
            return;
        }
        setDirty2(true);
        System.currentTimeMillis();
        if(boardReady) {
            return;
        }
        boardDrawn = false;
        // Any active selection is released before the board is redrawn.
        if (isSelected()) {
            handleSelecteRelease(null);
        }

        if (boardCanvas != null) {
            boardCanvas.setBitmap(boardBitmap);
            // Clears the reused board bitmap to transparent so that nothing from the previous
            // render shows through.
            boardCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            // Paired with restore() below. The clipPath applied in continuous mode must not stay
            // on the canvas for the next render.
            boardCanvas.save();

            if (isPdfPageMode()) {
                // Only the current page is loaded here. The range starts empty and both ends are
                // set to the same index.
                PageRange2 visablePages = new PageRange2();
                visablePages.firstIndex = getCurrentPageIndex();
                visablePages.lastIndex = getCurrentPageIndex();
                loadPageInBackground(visablePages, autoFit2);
            }

            if (!isContinuousFixedPages()) {
                TransformMatrix boardRenderMatrix = new TransformMatrix(getShapeMatrix());
                // The board has a margin of a sixth of the view on each side. The scale divides
                // out, so the shift is width/6 in screen pixels. For example, a 1200 px wide view
                // moves the origin left by 200.
                boardRenderMatrix.offsetX = boardRenderMatrix.offsetX - getWidth() / 6.0f / boardRenderMatrix.scaleX * boardRenderMatrix.scaleX;
                boardRenderMatrix.offsetY = boardRenderMatrix.offsetY - getHeight() / 6.0f / boardRenderMatrix.scaleY * boardRenderMatrix.scaleY;
                clipAssistCover(boardCanvas, getCurrentPage(), boardRenderMatrix);
            }
            else {
                // Unless drawing beyond the paper is allowed, everything is clipped to the union
                // of the page outlines.
                if (!isBeyondPaper()) {
                    Path clipPath = new Path();
                    iterateContinuousPages(getCurrentPageIndex(), true, true, false, (page, matrix, pageIndex) -> addClipPathShifted(clipPath, page, matrix, pageIndex));
                    boardCanvas.clipPath(clipPath);
                }
                //绘制缓存内容
                iterateContinuousPages(getCurrentPageIndex(), true, true, false, (page, matrix, pageIndex) -> drawPageShifted(page, matrix, pageIndex));
            }

            Paint paint = new Paint();
            paint.setAntiAlias(true);

            // The background and current bitmaps are placed at the same one-sixth margin used for
            // the render matrix above, so all layers line up.
            float offX = getWidth()/6.0f;
            float offY = getHeight()/6.0f;
            boardCanvas.drawBitmap(getBackgroundBitmap(), offX, offY, paint);
            boardCanvas.drawBitmap(getCurrentBitmap(), offX, offY, paint);

            boardCanvas.restore();
            boardDrawn = true;
        }
        // Records the matrix the board was rendered with, so later frames can compare it against
        // the live matrix.
        cachedShapeMatrix.copyFrom(getShapeMatrix());
        if(boardReady) {
            return;
        }
        // Set before the redraw thread starts. A re-entry while it runs then returns early.
        boardReady = true;
        if (isPdfPageMode()) {
            Utils.runInNewThread(this::onDelayedRedraw);
        }
    }



    boolean isPdfModeEnabled() {
        return isTwoFingerZoom;
    }

    void setErasing(boolean v) {
        erasing2 = v;
    }

    void drawPageBitmap(NotePage page, Canvas canvas, TransformMatrix matrix) {
        // A null bitmap means the page has no rendered background, and nothing is drawn.
        Bitmap loadedBitmap = drawCache.renderBackground(this, getNoteInfo(), page);
        //存在背景则直接先绘制并覆盖其他图形
        if (loadedBitmap != null) {
            TransformMatrix localShape = new TransformMatrix(matrix);
            // 位移和缩放绘制
            Matrix desticalMatrix = new Matrix();
            Matrix srcMatrix = new Matrix();
            desticalMatrix.reset();

            // Maps a bitmap point p to scale*p - offset. For example, with scale 2 and offsetX
            // 100, bitmap x=50 lands at screen x=0. srcMatrix starts as identity, so after
            // postConcat it equals desticalMatrix.
            desticalMatrix.setTranslate(-localShape.offsetX, -localShape.offsetY);
            desticalMatrix.preScale(localShape.scaleX, localShape.scaleY);
            srcMatrix.postConcat(desticalMatrix);

            canvas.drawBitmap(loadedBitmap, srcMatrix, null);
        }
    }


    void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    void changeNotePath(String filePath){
        File file = new File(filePath);
        // The session path is only replaced when the file exists. Listeners are notified either
        // way, with whatever noteState.filePath currently holds.
        if(file.exists()){
            setSessionPath(file.getAbsolutePath());
        }
        for(OnNoteChangedListener l : noteChangedListeners){
            l.onNotePathChanged(this, noteState.filePath);
        }
    }

    boolean isDirty2() {
        return dirty;
    }

    void drawBackgroundPattern(Canvas canvas, NotePage page, int backgroundColor, int width, int height) {
        BackgroundType mode = BackgroundType.get(page.getBackgroundMode());
        if(mode == BackgroundType.empty){
            return;
        }

        page.isBackgroundGridMovable();
        // The interval is used as a divisor of the longer side, not as a pixel spacing. For
        // example, a 1200x1600 page with interval 40 gets a 40 px cell (1600/40).
        float grad = page.getBackgroundGridInterval();
        float gridWidth = width/grad;
        if (width < height) {
            gridWidth = height/grad;
        }

        float scale = 1f;
        // scale only affects the lattice dot size. It is 1 or 2 (4k) when accelerated, otherwise
        // the display density.
        if(PaintView.isAccelerate()){
            if(PaintView.is4k){
                scale = 2;
            }
        }else{
            scale = context.getResources().getDisplayMetrics().density;
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(backgroundColor);
        if (mode == BackgroundType.lattice) {
            // 绘制点形阵列
            paint.setStrokeWidth(1.6f * scale);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setAntiAlias(true);
        } else {
            paint.setStrokeWidth(1.0f);
        }

        // drawLines reads this list four floats at a time (x0, y0, x1, y1) per segment.
        List<Float> linePiontImpl = new ArrayList<>();
        // Vertical lines are drawn only for grid. The line mode gets horizontal lines alone.
        if (mode == BackgroundType.grid) {
            // 垂直线阵
            for (float i = 0; i <= width; i += gridWidth) {
                linePiontImpl.add(i);
                linePiontImpl.add(0f);
                linePiontImpl.add(i);
                linePiontImpl.add((float) height);
            }
        }

        if (mode == BackgroundType.grid ||
                mode == BackgroundType.line) {
            // 水平线阵
            for (float j = 0; j <= height; j += gridWidth) {
                linePiontImpl.add(0f);
                linePiontImpl.add(j);
                linePiontImpl.add((float) width);
                linePiontImpl.add(j);
            }
        }

        if (linePiontImpl.size() > 0) {
            float[] lineImpl = new float[linePiontImpl.size()];
            int i  = 0;
            for (Float x: linePiontImpl) {
                lineImpl[i++] = x;
            }
            canvas.drawLines(lineImpl, paint);
        }

        // lattice: Draw point(x,y) array
        if (mode == BackgroundType.lattice) {
            // Dots are centred in each cell, starting half a cell in. The list is still empty here
            // because lattice adds no lines, so drawPoints gets only x,y pairs.
            float start = gridWidth/2;
            for (float i = start; i <= width; i += gridWidth) {
                for (float j = start; j <= height; j += gridWidth) {
                    linePiontImpl.add(i);
                    linePiontImpl.add(j);
                }
            }
            float[] pointsImpl = new float[linePiontImpl.size()];
            int i = 0;
            for (Float x: linePiontImpl) {
                pointsImpl[i++] = x;
            }
            canvas.drawPoints(pointsImpl, paint);
        }
    }

    void updatePageIndex(int index){
        // Stores the index in the note info before selecting, so selectPage sees the new value.
        noteState.noteInfo.pageIndex = index;
        selectPage(index);
    }

    void drawMaterials(Canvas canvas, TransformMatrix matrix, List<Material> partSelectedEles, Rect clipRect) {
        drawMaterialsFiltered(canvas, matrix, partSelectedEles, clipRect, false);
    }

    void drawMaterialsFiltered(Canvas canvas, TransformMatrix matrix, List<Material> partSelectedEles, Rect clipRect, boolean noClip) {
        // A null clip rect means every material is drawn.
        if(clipRect == null){
            noClip = true;
        }

        for (Material ele: partSelectedEles) {
            Rect partRect = ele.rect();
            // A material is drawn only if its bounds overlap or contain the clip rect, or are
            // contained by it.
            boolean intersect = !noClip ? (partRect.intersect(clipRect) || clipRect.contains(partRect) || partRect.contains(clipRect)) : true;
            if(intersect) {
                if(ele instanceof OfficeMaterial){
                    OfficeMaterial oe = (OfficeMaterial) ele;
                    // loadOffice is saved and restored so that drawing here leaves it unchanged.
                    boolean needReload = oe.loadOffice;
                    oe.draw(canvas, matrix);
                    oe.loadOffice = needReload;
                }else{
                    // Forces immediate drawing for this pass only, then puts back the material's
                    // own setting.
                    boolean beforeFlag = ele.isDrawImmediate();
                    ele.setDrawImmediate(true);
                    ele.draw(canvas, matrix);
                    ele.setDrawImmediate(beforeFlag);
                }
            }
        }
    }

    void drawPdfPage(PdfRenderer breForImg, final NoteInfo noteInfo, Canvas canvas, NotePage page, Rect dstRect, int pageIndex, int offset, TransformMatrix noteMatrix, boolean drawLocalBg, boolean drawOtherMore) {
        PanelManagerHelper.drawMovablePageBackground(this, breForImg, noteInfo, canvas, page, dstRect, pageIndex, offset, noteMatrix, drawLocalBg, drawOtherMore);
    }

    void drawPage(Canvas targetCanvas, TransformMatrix renderMatrix, int pageIndex) {
        drawPageContent(targetCanvas, renderMatrix, pageIndex, true);
    }

    void drawPageContent(Canvas targetCanvas, TransformMatrix renderMatrix, int pageIndex, boolean forceReload) {
        PanelManagerHelper.drawPageContent(this, targetCanvas, renderMatrix, pageIndex, forceReload);
    }

    void setDirty2(boolean dirty) {
        this.dirty = dirty;
    }

    float getSlopPixels() {
        return Utils.dpiTopixel(context, 3);
    }


    Bitmap peekBackgroundBitmap() {
        return backgroundBitmap3;
    }


    List<PointF> getPageCornerPoints(NotePage page, TransformMatrix localShapeMatrix) {
        return PanelManagerHelper.getCornellLinePoints(this, page, localShapeMatrix);
    }

    ActionStack getActionHistory(String pagePath) {
        // Continuous fixed pages share one history. Otherwise each page has its own, and the
        // result is null when there is no current page.
        return isContinuousFixedPages() ? continuousHistory : (getCurrentPage() == null ? null : getCurrentPage().actionManager.getActionStack());
    }

    protected void resetAfterUpdate() {
        notifyPageChanged(true);
    }

    MotionEvent getLastMotionEvent() {
        return lastDownEvent;
    }

    PdfRenderer peekPdfRenderer() {
        return noteState.renderer;
    }

    boolean canEditPdf() {
        return PanelManagerHelper.undoLastAction(this);
    }

    JumpLinkerListener getJumpLinkerListener() {
        return jumpLinkerListener;
    }

    int getScreenRotation() {
        return maxPointerCount2;
    }

    OfficeMaterial getOfficeMaterial(int id) {
        // Returns the first material with a matching id, or null if none matches.
        for (OfficeMaterial material : officeMaterials) {
            if (material.getId() == id) {
                return material;
            }
        }
        return null;
    }


    class PageRange2 {
        int firstIndex;
        int lastIndex;

        PageRange2() {
            // The range starts empty. Any real index lowers firstIndex or raises lastIndex.
            firstIndex = Integer.MAX_VALUE;
            lastIndex = -1;
        }
    }

    List<Point> touchPoints = new ArrayList<>();

    private boolean dirtyFlag = false;

    private int status = 5;

    private List<OnStatusChangedListener> statusListeners = new ArrayList<>();

    private int currentMode = 0;

    private boolean eraseBack = false;

    private OnActionChangedListener actionChangedListener = null;

    private List<OnModeChangedListener> modeListeners = new ArrayList<>();


    private OnPageChangedListener pageChangedListener = null;




    private boolean drawing2 = false;

    private boolean dirty = false;

    PanelNetManager netManager = null;

    private boolean syncing = false;

    private boolean reloading = false;


    private Context context = null;

    private List<Material> cachedMaterials = new ArrayList<>();

    BitmapCache drawCache = new BitmapCache();

    private EraseAction eraseAction = null;

    private float offsetX = 0;


    private float offsetY = 0;


    private boolean drawing3 = false;

    private OnDrawEventListener drawEventListener = null;

    private List<OnDrawEventListener> drawEventListeners = new ArrayList<>();

    private List<OnTouchListener> touchListeners = new ArrayList<>();

    private boolean touchConsumed = false;

    private boolean elePenMove = false;

    private boolean fingerErase = false;


    private SizePenInfo bigPenInfo = new SizePenInfo();

    private MotionEvent lastDownEvent = null;

    private boolean erasing2 = false;

    private boolean isTwoFingerZoom = false;

    private int maxPointerCount2 = 0;

    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    boolean autoSave = false;

    private boolean autoFit2 = true;

    int defaultPageLimit = 50;

    private EraseListener eraseListener = null;



    TransformMatrix cachedShapeMatrix = new TransformMatrix();


    Bitmap boardBitmap;

    private Canvas boardCanvas;

    private Bitmap backgroundBitmap2;

    private Bitmap backgroundBitmap3;

    private float lastX;

    private int lastPageIndex;

    private int backgroundColor = 0xFF333B3E;

    private float scaleStep = 0.1f;

    Boolean boardReady, boardDrawn;

    private SelectAction selectAction;

    private MoveShape moveShape;

    private Boolean isMoveLoaded;

    private boolean bitmapBusy;

    private boolean moveLoadPart;

    PaintFlagsDrawFilter drawFilter;

    private Canvas tempCanvas2 = null;

    private Bitmap tempBitmap = null;

    private Canvas tempCanvas = new Canvas();

    float canvasWidth2;

    private float adjustScale;

    boolean inNetPaint;

    private long lastActionTime;

    private ActionStack continuousHistory;

    private boolean continuousFixed;

    private DocumentInfo noteState;

    private List<OfficeMaterial> officeMaterials;

    private List<OnOfficeModeListener> officeModeListeners;

    private int drawFrameCount;

    private ArrayList<MaterialList.OnElementChangedListener> elementChangedListeners;

    private int firstPenColor;

    private JumpLinkerListener jumpLinkerListener;

    private List<OnPenColorChangedListener> penColorListeners;

    private List<OnNotePageChanged> notePageListeners;

    public interface SyncNoteCheckHandle{
        SyncNoteCheckSelection hasUpdate(String noteId);
        void onEnd(String noteId);
    }

    public void addAction(NotePage page, Action action) {
        addAction(page, action, getUserId());
    }

    public boolean addActionAndMaterial(Action mAuto, Material mLabel, boolean dirty, Rect clipRect) {
        return PanelManagerHelper.addActionAndMaterial(this, mAuto, mLabel, dirty, clipRect);
    }


    /**
     * Returns null when the material is already on the page. In continuous mode the page is the
     * one findSuitPage picks, falling back to the current page's materials.
     */
    public NotePage addMarkPen(Material ele) {
       List<Material> pageEles = null;

        if (isContinuousFixedPages()) {
            NotePage tempPage = getPage(findSuitPage(getCurrentPageIndex(), ele));
            if (tempPage != null) {
                pageEles = tempPage.getMaterials();
            }
        }
        if(pageEles == null) {
            pageEles = getMaterials();
        }
        if(!pageEles.contains(ele)) {
            Rect rect = ele.rect();
            // 从索引n-1到0遍历元素
            // 如果画笔或多文本与画笔相交，则更新索引
            // 如果图像与画笔相交，则更新索引并退出
            int index = pageEles.size();
            // Scans from the topmost material down. Overlapping pens and texts push the insert
            // point below them. The first overlapping image stops the scan and places the mark
            // just above it. For example, with [Image A, Pen B, Pen C] all overlapping, the result
            // is [A, mark, B, C].
            for (int i = pageEles.size() - 1; i >= 0; i--) {
                Material element = pageEles.get(i);
                if((element instanceof Pen || element instanceof MultiText) && element.rect().intersect(rect)) {
                    index = i;
                }
                if(element instanceof Image && element.rect().intersect(rect)) {
                    index = i + 1;
                    break;
                }
            }
            // No overlap found, so the mark is appended on top.
            if (index == pageEles.size()) {
                return addMaterial(-1, ele);
            }
            return addMaterial(index, ele);
        }
        return null;
    }

    public NotePage addMaterial(int index, Material ele) {
        int currentPageIndex = getCurrentPageIndex();
        int pageIndex = currentPageIndex;
        if(isContinuousFixedPages()) {
            pageIndex = findSuitPage(currentPageIndex, ele);
        }
        // The gap between stacked pages is 2.5dp, converted to page units and truncated. For
        // example, density 2 at scale 2 gives 2.
        int pading = (int) (Utils.dpiTopixel(context, 2.5f) / getScale());
        // Out-of-range targets and the current page itself take the material directly, with no
        // coordinate shift.
        if ((pageIndex < 0) || (pageIndex == currentPageIndex) || pageIndex >= pageCount()) {
            List<Material> pageEles = getMaterials();
            if(!pageEles.contains(ele)) {
                if (index >= 0) {
                    pageEles.add(index , ele);
                }
                else {
                    pageEles.add(ele);
                }
            }
            return getCurrentPage();
        }

        int holdIndex = pageIndex;
        float hideOffY = 0f;
        getFixedPageHeight(getCurrentPage(), currentPageIndex);

        TransformMatrix sourceM = new TransformMatrix(getShapeMatrix());
        PdfRenderer breForImg = getPdfRenderer();
        // The element's y is relative to the current page. Summing heights plus gaps of the pages
        // in between gives the vertical distance to the target page: positive when the target lies
        // above, negative when it lies below.
        if (holdIndex < currentPageIndex) {
            for (int i = holdIndex; i < currentPageIndex; i++) {
                NotePage currentshape = getPage(i);
                if (currentshape == null) {
                    continue;
                }
                int offY = i + 1;
                hideOffY += getFixedPageHeight(breForImg, currentshape, offY) + pading;
            }
        }
        else  {
            for (int i = holdIndex; i > currentPageIndex; i--) {
                int offY = i - 1;
                NotePage currentshape = getPage(offY);
                if (currentshape == null) {
                    continue;
                }
                int padding = pading;
                hideOffY -= getFixedPageHeight(breForImg, currentshape, offY) + padding;
            }
        }
        NotePage page = getPage(holdIndex);
        // Only the vertical page offset is applied. Scale and x shift from the shape matrix are
        // dropped.
        sourceM.reset();
        sourceM.offsetY = hideOffY;
        ele.doTransform(sourceM);
        // The target page may not be in memory yet. Its content must be loaded before its material
        // list is changed.
        if (!page.isContentLoaded()) {
            try {
                page.loadContent(page.getFilePath());
            } catch (IOException e) {
                XLog.error("set page temp", e);
                setPageAndDirty(currentPageIndex);
            }
        }

        List<Material> pageElements = page.getMaterials();
        // Duplicates are never added. index >= 0 inserts at that position, and anything negative
        // appends.
        if (!pageElements.contains(ele)) {
            if (index >= 0) {
                pageElements.add(index , ele);
            }
            else {
                pageElements.add(ele);
            }
        }
        return page;
    }

    public void addMaterialChangedLisntener(MaterialList.OnElementChangedListener listener) {
        elementChangedListeners.add(listener);
    }

    public void addOnDrawEventListener(OnDrawEventListener listener) {
        this.drawEventListeners.add(listener);
    }

    public void addOnModeChangedListener(OnModeChangedListener listener) {
        this.modeListeners.add(listener);
    }

    public void addOnNoteChangedListener(OnNoteChangedListener listener){
        noteChangedListeners.add(listener);
    }

    public void addOnNotePageChanged(OnNotePageChanged onNotePageChanged) {
        notePageListeners.add(onNotePageChanged);
    }

    public void addOnOfficeModeListener(OnOfficeModeListener onOfficeModeListener) {
        officeModeListeners.add(onOfficeModeListener);
    }


    public void addOnPenColorChangedListener(OnPenColorChangedListener l) {
        penColorListeners.add(l);
    }

    public void addOnStatusChangedListener(OnStatusChangedListener listener) {
        this.statusListeners.add(listener);
    }

    public void addOnTouchListener(OnTouchListener listener) {
        this.touchListeners.add(listener);
    }

    public boolean addPage(NotePage page, int index) {
        return PanelPageHelper.addPage(this, page, index);
    }



    public boolean addPdfBackgroundPage(int index, int renderPage, boolean force) {
        return PanelManagerHelper.addPdfBackgroundPage(this, index, renderPage, force);
    }

    public void addSelectedMaterial(Material ele) {
        selectAction.selectMaterial(ele);
    }

    /**
     * 该函数判断是否可以编辑或查看
     */
    public boolean canOperate(){
        // Operation is blocked only when in a locked room and this user is not the one holding the
        // lock.
        if(netManager == null){
            return true;
        }
        if(!netManager.isInRoom()){
            return true;
        }
        if(!netManager.isRoomLocked()){ //房间非锁定状态
            return true;
        }
        if(netManager.isLocker()){//开锁人
            return true;
        }
        return false;
    }

    public boolean canRedo(){
        // Undo and redo are always off while in a shared room.
        if(isInRoom()){
            return false;
        }
        if(isContinuousFixedPages()){
            return continuousHistory.canRedo();
        }
        NotePage page = getCurrentPage();
        if(page == null){
            return false;
        }
        ActionStack actionManager = page.actionManager.getActionStack();
        // Actions below index can be undone, and those at index or above can be redone.
        return actionManager.index < actionManager.actions.size();
    }

    public int canSwitchWithDrag(boolean isRecover){
        return PanelManagerHelper.getDragSwitchDirection(this, isRecover);
    }


    public boolean canUndo(){
        if(isInRoom()){
            return false;
        }
        if(isContinuousFixedPages()){
            return continuousHistory.canUndo();
        }
        NotePage page = getCurrentPage();
        if(page == null){
            return false;
        }

        ActionStack actionManager = page.actionManager.getActionStack();
        return actionManager.index > 0;
    }

    public boolean canUseProFeature() {
        // VIP users always qualify, whatever the lock flag says.
        if(isVipUser()){
            return true;
        }
        // commonTemplate is consumed on the first check. In continuous mode the page index is
        // cleared and set back to the same page, so the page is selected anew.
        if(commonTemplate) {
            if (continuousFixed) {
                int currentPageIndex = getCurrentPageIndex();
                updatePageIndex(-1);
                setPage(currentPageIndex);
            }
            commonTemplate = false;
        }
        return !proFeatureLocked;
    }

    public boolean checkAndSuitFixedPage(int toPage) {
        return checkAndSuitFixedPage(toPage, true);
    }

    public void checkAndUpdateLocalNoteToNet() throws Exception {
        // Does nothing when net sync is not connected.
        if(!isNetSyncConnected(context))
            return;

        // The temp file name is the current time, so repeated checks do not reuse a file.
        File gson = new File(TEMP_DIR + Utils.currentTime() + ".json");
        gson.getParentFile().mkdirs();
        gson.createNewFile();
        boolean downloadSuccess = netSyncManager.download(getNoteWareInfoFileRelativePath(), gson);
        if (downloadSuccess) {
            NoteWareInfo netInfo = NoteFileUtils.getNoteWareInfoFromFile(gson.getAbsolutePath());
            gson.delete();
            if(netInfo != null) {
                Utils.findNoteWareFileInfo(NoteFileUtils.getNoteWareFileInfo(getNotePath()).path, netInfo.files);
            }
        }
    }

    public boolean checkCloudNote(String noteId, SyncNoteCheckHandle syncListener) {
        // The shared static manager is pointed at this panel before each check.
        cloudNoteManager.setNoteManager(this);
        return cloudNoteManager.checkNoteUpdate(netSyncManager, syncListener, noteId);
    }

    public void cleanActions() {
        if (getCurrentPage() == null) {
            return;
        }
        getCurrentPage().actionManager.clear();
    }

    public void cleanBoard() {
        Canvas c = getCanvas();
        if (c == null) {
            return;
        }
        c.drawColor(0, PorterDuff.Mode.CLEAR);
        drawScreen();
    }

    public void cleanBoardAction(boolean netValid) {
        cleanBoardAction(netValid, getUserId());
    }

    public void clearEraseAction() {
        // Both the shared static eraser and this panel's erase action are cleared.
        EraseAction.mEraser = null;
        eraseAction = null;
    }

    public void clipCanvas(Canvas canvas, NotePage page, int index, TransformMatrix shapeMatrix){
        float fLeft = toScreenPosX(0, shapeMatrix);
        float fRight = toScreenPosX(getFixedPageWidth(peekPdfRenderer(), page), shapeMatrix);
        float fTop = toScreenPosY(0, shapeMatrix);
        float fBottom = toScreenPosY(getFixedPageHeight(peekPdfRenderer(), page), shapeMatrix);
        // Fills the whole canvas before clipping. Everything outside the page stays black and
        // later drawing is confined to the page.
        canvas.drawColor(0xff000000); //fill with black
        canvas.clipRect(fLeft, fTop, fRight, fBottom);
    }

    public String copyNotes(String sourcePath, String targetPath) throws IOException {
        return copyNotes(sourcePath, targetPath, true);
    }


}
