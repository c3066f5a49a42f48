package com.obtenor.paint;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import com.obtenor.paint.action.EraseMaterialAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.action.PolygonAction;
import com.obtenor.paint.cache.PageBitmapCache;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import app.cloud.NetStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.opencv.core.Point;

/**
 * 笔记面板管理者，实现笔记的绘制、加载、存储
 */
public class PanelManager {
    private static boolean officeEnabled;

    public static final String NOTE_FILE_DIR;

    public static final String BACKUP_NOTE_DIR;

    public static final String RECYCLED_NOTE_DIR;

    public static final String NOTE_WARE_INFO_FILE_PATH;

    public static final String NOTE_WARE_INFO_FILE_BACKUP_PATH;

    public static final String NET_SYNC_TEMP_FILE_PATH;

    public static final String NOTE_DATA_INFO_FILE_PATH;

    public static final String NOTE_ACTION_RECORDER_FILE_PATH;

    static List<OnNoteChangedListener> noteChangedListeners;

    // 客户标识
    private static String channelId;

    private static int multiPageCacheMode;

    private static int singlePageCacheMode;

    private static boolean outOfMemory;

    private static NoteCloudSync cloudNoteManager;

    private static NetStorage netSyncManager;

    private static boolean netSyncConnected;

    static List<PanelManager> instances;

    private EraseMaterialAction eraseMaterialAction;

    private float lastX;

    private int currentScrollRange;

    private int targetScrollRange;

    private float scaleStep = 0.1f;

    List<Point> points = new ArrayList<>();

    private int penCurveLevel = NoteConstants2.defaultMode;

    private HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;

    private boolean actionDone = false;

    private boolean dirtyFlag = false;

    private OnBusyListener busyListener = null;

    private OnDoubleClickListener onDoubleClickListener = null;

    // 当前工作模式
    private int status = 5;

    private OnActionChangedListener actionChangedListener = null;

    private OnPageChangedListener pageChangedListener = null;

    private Canvas bufferCanvas = null;

    private int drawFrameCount = 0;

    private int savedPageIndex = -1;

    private boolean drawEnabled = true;

    ViewGroup container = null;

    private RenderState renderState = new RenderState();

    /**
     * No initial permits, so an acquire waits until a release.
     */
    private Semaphore loadSemaphore = new Semaphore(0);

    private List<PanelNetManager.NetPenActionData> netPenActions = new ArrayList<>();

    private List<PendingPage> pendingPages = new ArrayList<>();

    private Context context = null;

    private PolygonAction polygonAction = null;

    PageBitmapCache pageCache = new PageBitmapCache(this);

    private float lastOffsetX = 0.0F;

    private float lastOffsetY = 0.0F;

    private List<OnDrawEventListener> drawEventListeners = new ArrayList<>();

    private OnTouchListener onTouchListener = null;

    boolean pageLoading = false;

    private boolean scrollLocked = false;

    private boolean zoomLocked = false;

    private boolean drawLocked = false;

    /**
     * -1 marks that no first tap of a double tap is pending.
     */
    private float firstTapX = -1.0F;

    private float firstTapY = -1.0F;

    private int maxPointerCount2 = 0;

    /**
     * The large start value makes the first tap count as a long gap (over 400 ms).
     */
    private long intervalMs = 100000L;

    int currentPageIndex = -1;

    private int previousPageIndex = -1;

    private boolean autoFit2 = true;

    private int visiblePageIndex = 0;

    private boolean cancelScroll2 = false;

    private float doubleTapSlop = 20;

    private boolean initialized = true;

    private boolean moving = false;

    boolean resized = false;

    private boolean shadowEnabled = true;

    private EraseListener eraseListener = null;

    GestureState gestureState = new GestureState();

    PaintFlagsDrawFilter drawFilter;

    private ValueAnimator animator;

    private int scrollState;

    private int cacheMode;

    PanelHandler handler;

    private OnUpgradeProListener upgradeProListener;

    private int lastMode;

    /**
     * 记录绘制过的页码范围
     */
    class PageRange {
        /**
         * The start begins above and the end below any page index, so the first recorded page
         * replaces both.
         */
        int start = Integer.MAX_VALUE;
        int end = -1;
    }

    public static class OnNoteChangedListener {
        public void onCloudSyncEnd(boolean changed, boolean autoSync) {}

        public void onCloudSyncLogin() {}

        public void onCloudSyncLogout() {}

        public void onCloudSyncStart() {}

        public void onNoteContentChanged(PanelManager manager) {}

        public void onNotePageInfoChanged(PanelManager manager, NotePage page, int index) {}

        public void onNotePathChanged(PanelManager manager, String path) {}

        public void onPageDeleted(PanelManager manager, int index, NotePage page) {}

        public void onShapeMatrixMoved(PanelManager manager) {}

        public void onSizedChanged(PanelManager manager) {}

        public void onTempPageChanged(int index) {}

        public void onWorkModeChanged(PanelManager manager, WorkMode mode) {}
    }

    public interface OnDoubleClickListener {
        boolean onDoubleClick(float x, float y);
    }

    public static boolean deleteNoteOnly(String path) {
        File file = new File(path);
        // The note root directory itself is never deleted.
        if (file.getAbsolutePath().equals(new File(NOTE_FILE_DIR).getAbsolutePath())) {
            return false;
        }
        if (!file.exists()) {
            return false;
        }
        try {
            new File(RECYCLED_NOTE_DIR).mkdirs();
            // A note file takes its same-named PDF, that PDF's .ocr file and its resource
            // directory with it. Other files are deleted alone, and directories recursively.
            if (file.isFile()) {
                if (isNoteFile(file)) {
                    FileUtils.deleteFile(file);
                    String fileNameWithoutSuffix = FileUtils.getFileNameWithoutSuffix(path);
                    String parentPath = FileUtils.getParentPath(path);
                    File pdfFile = new File(parentPath + "/" + fileNameWithoutSuffix + ".pdf");
                    FileUtils.deleteFile(pdfFile);
                    FileUtils.deleteFile(new File(pdfFile.getAbsoluteFile() + ".ocr"));
                    String resDir = NoteInfo.getResDir(path);
                    FileUtils.deleteDirectory(new File(resDir));
                } else {
                    file.delete();
                }
            } else {
                FileUtils.deleteDirectory(file);
            }
            // True once no IOException was thrown, whatever the individual deletes returned.
            return true;
        } catch (IOException e) {
            XLog.error("delete: " + path, e);
            return false;
        }
    }

    public static void enableOffice(boolean enabled) {
        PanelManager.officeEnabled = enabled;
    }

    private boolean drawPageRegion(
            PdfRenderer pdfRenderer,
            NotePage notePage,
            TransformMatrix offset,
            int i) {
        this.updateMaxPageHeight(pdfRenderer, notePage, i, offset);
        return false;
    }

    public static void freePages(List<NotePage> pages) {
        // Each page releases its action history before its own resources. The list must be mutable
        // because it is emptied afterwards.
        for (NotePage page : pages) {
            page.actionManager.release();
            page.recycle();
        }
        pages.clear();
    }

    private void onActionRecorded(final ActionStack actionStack, Object result)
            throws Exception {

        // 更新actionManager总数
        this.actionChangedListener.onActionChanged(
                this,
                actionStack.getIndex(),
                actionStack.size());
    }

    public static String getCustomer() {
        return PanelManager.channelId;
    }

    public static long getLastSyncTime() {
        // Zero stands for "never synced" when no cloud manager is set.
        return cloudNoteManager == null ? 0 : cloudNoteManager.getLastSyncTime();
    }

    public static NetStorage getNetSyncManager()
    {
        return netSyncManager;
    }

    public static String getNetSyncTempFilePath() {
        return PanelManager.NET_SYNC_TEMP_FILE_PATH;
    }

    public static String getNoteActionRecorderFilePath() {
        return PanelManager.NOTE_ACTION_RECORDER_FILE_PATH;
    }

    public static String getNoteDataInfoFilePath() {
        return PanelManager.NOTE_DATA_INFO_FILE_PATH;
    }

    public static NoteCloudSync getNoteNetManager() {
        return cloudNoteManager;
    }

    public static String getNoteWareInfoFileBackupPath() {
        return PanelManager.NOTE_WARE_INFO_FILE_BACKUP_PATH;
    }

    public static String getNoteWareInfoFilePath() {
        return PanelManager.NOTE_WARE_INFO_FILE_PATH;
    }


    public static String getResPagePath(NoteInfo noteInfo, NotePage notePage) {
        return noteInfo.getResWithDir() + "/"
                + notePage.pageInfo.id + NotePage.fileExtension;
    }

    /**
     * 检查是否有选中的材料
     *
     * @param x
     * @param y
     * @return
     */
    private boolean handleTouchBounds(final float x, final float y) {
        return checkWithinBounds(x, y, null, null);
    }

    private boolean fillClipRect(RectF finalClipRect, int pageWidth,
                                 NotePage notePage, TransformMatrix offset, int i) {
        RectF clipRect = this.getClipRect(notePage, offset);

        if (clipRect != null) {
            // Index 0 gives the top edge and index pageWidth the bottom edge. Together they span
            // the clip from the first page to that one.
            if (i == 0) {
                finalClipRect.left = clipRect.left;
                finalClipRect.top = clipRect.top;
                finalClipRect.right = clipRect.right;
            }

            if (i == pageWidth) {
                finalClipRect.left = clipRect.left;
                finalClipRect.bottom = clipRect.bottom;
                finalClipRect.right = clipRect.right;
            }
        }
        return false;
    }

    public static void handleCloudSyncLogin() {
        for (OnNoteChangedListener onNoteChangedListener : noteChangedListeners) {
            onNoteChangedListener.onCloudSyncLogin();
        }
    }

    public static void handleCloudSyncLogout() {
        for (OnNoteChangedListener onNoteChangedListener : noteChangedListeners) {
            onNoteChangedListener.onCloudSyncLogout();
        }
    }

    public static boolean hasNetSyncUser()
    {
        return netSyncManager != null;
    }

    private boolean checkWithinBounds(Float x, Float y, Float x2, Float y2) {
        return PanelManagerHelper.checkWithinBounds(this, x, y, x2, y2);
    }

    /**
     * 绘制可见范围内的一页，并记录已绘制的页码范围
     */
    private boolean drawVisiblePage(PdfRenderer pdfRenderer, PageRange range, Canvas canvas, Paint paint,
                                    float viewHeight, NoteInfo noteInfo, int currentIndex, NotePage notePage,
                                    TransformMatrix offset, int pageIndex) {
        this.updateMaxPageHeight(pdfRenderer, notePage, pageIndex, offset);
        // The drawn range grows to include the neighbours of every drawn page, so drawing page 5
        // alone gives 4 to 6.
        int start = range.start;
        int prev = pageIndex - 1;
        if (start > prev) {
            range.start = prev;
        }
        int end = range.end;
        int next = pageIndex + 1;
        if (end < next) {
            range.end = next;
        }
        // With autoFit2 the last drawn page becomes the visible one. Without it the index is taken
        // only while it is still unset (negative).
        if (this.visiblePageIndex < 0 && !autoFit2) {
            this.visiblePageIndex = pageIndex;
        } else if (autoFit2) {
            this.visiblePageIndex = pageIndex;
        }
        canvas.save();
        RectF clipRect = this.getClipRect(notePage, offset);
        if (clipRect != null) {
            canvas.drawRect(clipRect, paint);
            canvas.clipRect(clipRect);
            // 屏幕内可见的页数
            int visibleCount = (int) Math.ceil(viewHeight
                    / toScreenWidth(getFixedPageHeight(pdfRenderer, notePage), offset));
            // Three or more visible pages switch to the multi-page cache mode, sized 4 beyond the
            // visible count (4 becomes 8). Otherwise the single-page mode keeps 5 pages.
            if (visibleCount >= 3) {
                cacheMode = multiPageCacheMode;
                visibleCount += 4;
                pageCache.setCacheSize(visibleCount);
            } else {
                cacheMode = singlePageCacheMode;
                pageCache.setCacheSize(5);
            }
        }
        if (notePage.isShapePage()) {
            drawShapePage(canvas, offset, pageIndex, false);
            drawPageHighLight(pdfRenderer, canvas, noteInfo, notePage, null, offset);
        } else if (notePage.isImagePage()) {
            drawImagePage(notePage, canvas, offset);
            drawPageHighLight(pdfRenderer, canvas, noteInfo, notePage, null, offset);
        } else {
            drawBackgroud(pdfRenderer, noteInfo, canvas, notePage, null, offset, false, true);
        }
        // Pages other than the current one have their bitmap cache brought in line with this
        // offset.
        if (pageIndex != currentIndex) {
            notePage.getBitmapCache().update(offset);
        }
        canvas.restore();
        return false;
    }

    public static boolean inBackup(String file) {
        // Matching is a string prefix test on the absolute path, so relative paths are first
        // resolved against the working directory.
        file = new File(file).getAbsolutePath();
        return file.startsWith(PanelManager.BACKUP_NOTE_DIR);
    }

    public static boolean inNoteDir(String file) {
        file = new File(file).getAbsolutePath();
        return file.startsWith(PanelManager.NOTE_FILE_DIR);
    }

    public static boolean inRecycled(String file) {
        file = new File(file).getAbsolutePath();
        return file.startsWith(PanelManager.RECYCLED_NOTE_DIR);
    }

    public static boolean isCloudSynchronizing()
    {
        return cloudNoteManager.isSyncing();
    }

    /**
     * 是否分页模式
     *
     * @return
     */
    public static boolean isFixedPageMode(NoteInfo noteInfo) {
        // A null note is never treated as fixed-page. Only limited and document notes are.
        if (noteInfo == null) {
            return false;
        }

        if (noteInfo.type == NoteInfo.NoteType.limited || noteInfo.type == NoteInfo.NoteType.document) {
            return true;
        }
        return false;
    }

    public static boolean isInNoteDir(String file) {
        file = new File(file).getAbsolutePath();

        if (file.startsWith(NOTE_FILE_DIR)) {
            return true;
        }

        return false;
    }

    public static boolean isNetSyncConnected(final Context context)
    {
        if (netSyncManager == null) {
            return false;
        }

        if (!Utils.isNetworkConnected(context)) {
            return false;
        }

        netSyncManager.setContext(context);

        // Off the main thread the blocking check is called directly.
        if (!Utils.isMainThread()) {
            if (!netSyncManager.isConnected(context)) {
                return false;
            }

            return true;
        }

        // 主线程中在新线程里检查连接，最多等待1秒
        final Semaphore semaphore = new Semaphore(0);
        netSyncConnected = false;

        Utils.runInNewThread((arg) ->
        {
            netSyncConnected = netSyncManager.isConnected(context);
            semaphore.release();
        });

        try {
            semaphore.tryAcquire(1L, TimeUnit.SECONDS);
        } catch (Exception e) {
            return false;
        }

        return netSyncConnected;
    }

    public static boolean isNoteFile(File file) {
        String name = file.getName();

        return (name.endsWith(".ncc"));
    }

    public static boolean isNotePackage(String file) {
        if (file == null) {
            return false;
        }

        return file.endsWith(".np");
    }

    public static boolean isNotePath(String file) {
        if (file == null) {
            return false;
        }

        return file.endsWith(".ncc");
    }

    public static boolean isStylus(MotionEvent event) {
        // Only the first pointer's tool type is checked.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            return true;
        }

        return false;
    }

    public static final boolean isStylusEvent(MotionEvent event) {
        return event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
    }

    private boolean isInTapRange(float x, float y) {
        return PanelManagerHelper.handleClickOnLink(this, x, y);
    }

    private void onPageCommit(Object result) throws Exception {
        this.initialize();
    }

    static void notifyCloudSyncEnd(boolean changed)
    {
        dispatchCloudSyncEnd(changed, false);
    }

    private boolean addClipPath(Path path, NotePage notePage,
                                TransformMatrix offset, int i) {
        RectF clipRect = this.getClipRect(notePage, offset);
        if (clipRect != null) {
            path.addRect(clipRect, Path.Direction.CW);
        }

        return false;
    }

    static void dispatchCloudSyncEnd(boolean changed, boolean autoSync)
    {
        cloudNoteManager.syncing.set(false);
        for (OnNoteChangedListener onNoteChangedListener : noteChangedListeners)
        {
            onNoteChangedListener.onCloudSyncEnd(changed, autoSync);
        }
    }

    static void dispatchCloudSyncStart()
    {
        cloudNoteManager.syncing.set(true);
        for (OnNoteChangedListener onNoteChangedListener : noteChangedListeners)
        {
            onNoteChangedListener.onCloudSyncStart();
        }
    }

    private boolean drawPageContent(Canvas canvas, NotePage notePage,
                                    TransformMatrix offset, int currentPageIndex2) {
        this.clipAssistCover(canvas, notePage, offset);
        return false;
    }

    private void registerPanel(PanelManager pel) {
        // A panel is registered at most once.
        if (!instances.contains(pel)) {
            instances.add(pel);
        }
    }

    /****
     * 处理双击事件
     *
     * @param event
     */
    private void handleDoubleTap(MotionEvent event) {

        boolean enableCloudText = this.isSingleVersion() && this.isInRoom();
        boolean isLinkClicked = false;

        // 按下时间过长则不作为双击处理
        if (event.getEventTime() - event.getDownTime() > 350) {
            firstTapX = -1;
            firstTapY = -1;
            handler.cancelPendingClick();
            return;
        }

        float x = event.getX();
        float y = event.getY();

        // 第一次点击，记录位置
        if (firstTapX < 0 || firstTapY < 0) {
            firstTapX = x;
            firstTapY = y;

            // A single-finger tap in pen mode after a gap over 400 ms is scheduled as a single
            // click, which the second tap cancels if it arrives.
            if (intervalMs > 400 && this.isPenModeAndFingerTouch(event) && maxPointerCount2 == 1) {
                handler.scheduleSingleClick(x, y);
            }
            return;
        }

        handler.cancelPendingClick();
        double distance = Utils.pointDistance(firstTapX, firstTapY, x, y);

        if (distance < doubleTapSlop) {

            if (enableCloudText) {
                isLinkClicked = this.isInTapRange(x, y);
            }

            if (enableCloudText && !isLinkClicked) {
                // 笔快速双击同一位置时撤销
                float undoThreshold = Utils.dpiTopixel(context, 4);
                // A stylus double tap within 4 dp and under 400 ms counts as undo. The two quick
                // strokes the taps drew are undone first, then the saved state is restored if
                // present, and the third undo reverts the action the user meant.
                if (initialized && this.isDoubleClickForUndo() && distance < undoThreshold
                        && intervalMs < 400 && isStylusEvent(event) && this.canUndo()) {
                    // 先撤销双击产生的两笔，再撤销之前的动作
                    ActionStack actionStack = this.getActionHistory("");

                    this.undo(true);
                    this.undo(true);
                    if (actionStack.hasSaved()) {
                        actionStack.restoreSaved();
                    }
                    this.undo(true);

                    firstTapX = -1;
                    firstTapY = -1;
                    return;
                }
            }

            // 点击了链接时，移除双击产生的短笔迹
            if (enableCloudText && isLinkClicked) {
                // A tap on a link leaves up to two short strokes behind. Only the last two
                // materials are checked, and a Pen is removed only when it has fewer than 10
                // points.
                List<Material> materials = this.getMaterials();
                int size = materials.size();
                if (size >= 2) {
                    int index = size - 2;
                    Material p = materials.get(index);
                    Rect rect = new Rect();

                    if (p instanceof Pen) {
                        Pen pen = (Pen) p;
                        if (pen.getPointCount() < 10) {
                            rect.union(pen.rect());
                            materials.remove(index);
                        }
                    }
                    index = materials.size() - 1;
                    p = materials.get(index);

                    if (p instanceof Pen) {
                        Pen pen = (Pen) p;
                        if (pen.getPointCount() < 10) {
                            rect.union(pen.rect());
                            materials.remove(index);
                        }
                    }

                    // When no stroke was removed, a 10 by 10 area in image units around the tap is
                    // redrawn instead, so the link feedback still repaints.
                    if (rect.isEmpty()) {
                        float x2 = toImagePosX(x);
                        float y2 = toImagePosY(y);
                        rect = PanelUtils.buildRect(x2 - 5, y2 - 5, x2 + 5, y2 + 5);
                    }

                    this.reDrawWidthPadding(rect);
                    this.drawScreen();
                }
            }

            if (!isLinkClicked && this.isEnableScale() && this.isEnableDoubleClickZoom() &&
                    !this.isEnableFingerPen() && !isStylusEvent(event)) {
                setDirty2(true);
                if (this.isContinuousFixedPages()) {
                    this.setPageAndDirty(this.currentPageIndex);
                }
                NotePage currentPage = this.getCurrentPage();
                if (currentPage != null) {
                    int currentPageIndex = getCurrentPageIndex();
                    int width = getWidth();
                    int height = getHeight();
                    float fixedPageWidth = getFixedPageWidth(currentPage, currentPageIndex);
                    float fixedPageHeight = getFixedPageHeight(currentPage, currentPageIndex);
                    float viewWidth = width;
                    // Fit-width zoom, for example a 1080 px view over a 720 unit page gives 1.5.
                    float zoom = viewWidth / fixedPageWidth;
                    float viewHeight = height;

                    float sx = this.getScale();
                    float sy = this.getScale();
                    float ox = this.getOffsetX();
                    float oy = this.getOffsetY();
                    this.getScale();
                    this.getOffsetX();
                    this.getOffsetY();
                    float halfWidth = width / 2;
                    float mx = toImagePosX(halfWidth);
                    float halfHeight = height / 2;
                    float my = toImagePosY(halfHeight);

                    float offsetX, offsetY;
                    if (this.isFixedPageMode()) {
                        // Scale within 0.02 of fit-width with an almost zero horizontal offset
                        // means the page is already fit to width, so this double tap switches back
                        // to the page's suit matrix.
                        if (Math.abs(sx - zoom) < 0.02 && Math.abs(ox) < 4) {
                            TransformMatrix materialOffset = this.getSuitFixedPageMatrix(this.getPdfRenderer(), currentPage, currentPageIndex);
                            zoom = materialOffset.scaleX;
                            offsetX = materialOffset.offsetX;
                            offsetY = materialOffset.offsetY;
                        } else {
                            // The vertical offset keeps the image point at the screen centre in
                            // the same place after scaling to the new zoom.
                            float centerOffsetY = my * zoom - halfHeight;

                            // 针对宽高比较大的检查边缘
                            TransformMatrix newMaterialOffset = this.getSuitScaleShapeMatrix(currentPage, zoom);

                            TransformMatrix pageMatrix = new TransformMatrix();
                            pageMatrix.offsetY = centerOffsetY;
                            pageMatrix.scaleY = zoom;
                            pageMatrix.scaleX = zoom;

                            float destY = this.toScreenPosY(fixedPageHeight, pageMatrix);
                            float finalY = this.toScreenPosY(0, pageMatrix);
                            float scaleFinalY = this.toScreenWidth(fixedPageHeight, pageMatrix);

                            TransformMatrix fixedPageOffset = this.getSuitFixedPageMatrix(this.getPdfRenderer(), this.getCurrentPage(), this.getCurrentPageIndex());
                            float destY2 = this.toScreenPosY(0, fixedPageOffset);
                            float finalY2 = this.toScreenPosY(fixedPageHeight, fixedPageOffset);

                            // If the scaled page is shorter than the view, or its edges fall
                            // outside the suit-matrix bounds, the page is centred vertically
                            // instead of keeping the centre point.
                            if (scaleFinalY < viewHeight || finalY > destY2 || destY < finalY2) {
                                offsetY = this.getOffsetYForScreen(pageMatrix, (viewHeight - scaleFinalY) / 2);
                            } else {
                                offsetY = centerOffsetY;
                            }

                            float totalWidth = fixedPageWidth * zoom;
                            // A page narrower than the view keeps the horizontal centre. A wider
                            // one takes the horizontal offset from the shape-fit matrix for that
                            // zoom.
                            if (totalWidth < viewWidth) {
                                offsetX = mx * zoom - halfWidth;
                            } else {
                                offsetX = newMaterialOffset.offsetX;
                            }
                        }
                    } else {
                        // Outside fixed-page mode the double tap resets the scale to 1, centring
                        // on the tapped image point.
                        float tx = toImagePosX(event.getX());
                        offsetY = toImagePosY(event.getY()) * 1 - halfHeight;
                        offsetX = tx * 1 - halfWidth;
                        zoom = 1;
                    }

                    this.moveAnimtion(ox, oy, offsetX, offsetY, sy, zoom, false, 300L, false, new OvershootInterpolator(1f));
                    // Setting this flag after starting the zoom keeps the double-click listener
                    // below from also firing.
                    isLinkClicked = true;
                }
            }

            if (!isLinkClicked) {
                OnDoubleClickListener listener = this.onDoubleClickListener;
                if (listener != null) {
                    listener.onDoubleClick(x, y);
                }
            }
        }

        // Every path that reaches here ends the pair, so the next tap starts a new double tap.
        firstTapX = -1;
        firstTapY = -1;
    }

    /**
     * 选择操作
     *
     * @param what
     * @return
     */
    private boolean handleSelectionAction(int what) {
        // 1 moves the selection up, 2 down, 3 deletes it and 4 copies it. Other codes do nothing,
        // and the result is always false.
        switch (what) {
            case 1:
                selectedUp(true);

                break;
            case 2:
                selectedDown(true);

                break;
            case 3:
                this.selectedDelete(true);

                break;

            case 4:
                this.selectedCopy(true);
                break;
        }

        return false;
    }

    private void handleShapeTouch(MotionEvent event) {
        final int action = event.getActionMasked();

        if (isDrawShapeMode()) {
            // A fresh polygon action begins on each down event, so sides from a previous gesture
            // don't carry over.
            if (polygonAction == null || isDownEvent(action)) {
                polygonAction = new PolygonAction();
            }

            polygonAction.setSides(this.getSubMode());
        }

        // Touches reach the polygon action only in work mode 10.
        if (status == 10) {
            polygonAction.onTouch(this, event);
        }
    }

    public static boolean oom() {
        return outOfMemory;
    }

    private void processNotePath(String path) {
        PanelManagerHelper.processNotePath(this, path);
    }

    private boolean handleEraseTouch(MotionEvent event) {

        final int action = event.getActionMasked();

        // Each down event starts a new erase action, and a missing one is created mid-gesture.
        if (eraseMaterialAction == null || action == MotionEvent.ACTION_DOWN) {
            eraseMaterialAction = new EraseMaterialAction();
        }

        // A gesture held over 300 ms is marked as an ongoing operation until the up event.
        if (event.getEventTime() - event.getDownTime() > 300) {
            this.setOperating(true);
        }

        this.eraseMaterialAction.onTouch(this, event);

        // A transparent background has no cached backdrop, so every move redraws.
        if (this.isTransparentBackground()) {
            this.reDraw();
        }

        // On release the operation ends, the pen cache is cleared and the erase action is dropped,
        // so the next gesture starts clean.
        if (isUpEvent(action)) {
            this.setOperating(false);
            PaintView.doTouch(0.0F, 0.0F, 1, 0);
            this.reDraw();
            PenAction.clearCache();
            eraseMaterialAction = null;
        }

        return false;
    }

    private boolean addClipPathShifted(Path path, NotePage notePage,
                                       TransformMatrix offset, int i) {
        TransformMatrix transformMatrix = new TransformMatrix(offset);

        // Dividing by the scale and multiplying back cancels out, so the clip shifts by a sixth of
        // the view size in screen units. A 1200 px wide view shifts by 200.
        transformMatrix.offsetX -= this.getWidth() / 6.0f
                / transformMatrix.scaleX * transformMatrix.scaleX;
        transformMatrix.offsetY -= this.getHeight() / 6.0f
                / transformMatrix.scaleY * transformMatrix.scaleY;
        RectF clipRect = this.getClipRect(notePage, transformMatrix);
        if (clipRect != null) {
            path.addRect(clipRect, Path.Direction.CW);
        }

        return false;
    }

    private void selectPage(int index) {
        this.loadPdfPage(index, true);
    }

    private void loadNoteAsync(String file) {
        final File realFile = new File(file);
        // Nothing happens for a file that doesn't exist.
        if (!realFile.exists()) {
            return;
        }

        Utils.runInNewThread(3000, (arg) -> this.clearNotePdfCache(file, realFile, arg));
    }
}
