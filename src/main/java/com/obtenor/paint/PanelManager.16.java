package com.obtenor.paint;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Toast;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.EraseMaterialAction;
import com.obtenor.paint.action.MoveAndZoomAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteWareInfo;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.gson.SizePenInfo;
import com.obtenor.paint.gson.user.PasterMaterialsInfo;
import com.obtenor.paint.bitmapcache.StrokeBeautifier;
import com.obtenor.paint.bitmapcache.NoteFileUtils;
import com.obtenor.paint.bitmapcache.PdfOcrIndexer;
import com.obtenor.paint.bitmapcache.PageEventReporter;
import com.obtenor.paint.bitmapcache.PdfPageCache;
import com.obtenor.paint.stream.BufferedFileOutputStream;
import com.obtenor.paint.stream.FileSource;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import app.cloud.NetStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.caldavan.paint.drawable.OfficeMaterial;
import org.opencv.core.Point;

public class PanelManager {
    public static final int CURRENT_NOTE_VERSION;
    public static final String PASTER_MATERIALS_TEMP_FILE_PATH;
    static List<PanelManager> instances;
    private static NoteCloudSync cloudNoteManager;
    private static NetStorage netSyncManager;
    private static OnCopyListener copyListener;
    Boolean animating;
    private static float[][] defaultEraseSizes;
    private EraseMaterialAction eraseMaterialAction;
    private VelocityTracker velocityTracker;
    private int minFlingVelocity;
    // 背景默认颜色
    private int backgroundColor = -13419714;
    private int defaultBackgroundInterval = 35;
    private boolean drawEnabled2 = true;
    private boolean mark = false;
    private boolean normalPen = false;
    List<Point> touchPoints = new ArrayList<>();

    private HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;

    private boolean autoShape = false;
    private float lastScale = -1;
    private int status = 5;
    private float offsetXAtStart = 0;
    private List<OnStatusChangedListener> statusListeners = new ArrayList<>();
    private OnPageChangedListener pageChangedListener = null;
    private boolean hasClearFile = false;
    private String currentNotePath = null;
    private Canvas tempCanvas = new Canvas();
    private Canvas backgroundCanvas = null;

    private int penColor = -1;
    private int mode = 0;
    private boolean syncVertical = false;
    private boolean offsetSynced = false;
    int viewWidth = 1920;
    StrokeBeautifier inputHandler = null;
    PageEventReporter drawHandler = new PageEventReporter(this);
    private boolean sendPageSwitch = false;
    private boolean sendNoteSwitch = false;
    private Context context = null;
    private int canvasWidth = 0;
    private int canvasHeight = 0;
    PdfPageCache renderHelper = new PdfPageCache(this);
    private EraseAction eraseAction = null;
    private float offsetX = 0;
    private List<OnDrawEventListener> drawEventListeners = new ArrayList<>();
    boolean eraseFlag = false;
    private SizePenInfo littlePenInfo = new SizePenInfo();
    private float littlePenMaxSize = 0.00037f;
    private boolean drawing = false;
    private boolean erasing2 = false;
    private int longPressCounter = 0;
    private int pageEndIndex = 0;
    private MotionEvent lastEvent = null;
    private float firstTapY = -1;
    int currentPageIndex = -1;
    boolean pageFlag = false;
    private boolean isReleasedFromBusy = false;
    private boolean autoFit2 = true;
    private boolean onceDrawShape = true;
    int defaultPageLimit = 50;
    private boolean bitmapBusy;
    private List<Integer> pageIndexList;
    private List<OfficeMaterial> officeMaterials;
    PageMatrix currentPage;
    Matrix screenMatrix;
    PaintFlagsDrawFilter drawFilter;
    float canvasWidth2;
    int maxStepCount;
    private long lastActionTime;
    private int pendingPageIndex;
    private ActionStack continuousHistory;
    private DocumentInfo noteState;
    PanelHandler handler;

    public int getBackgroundGridColor(NotePage page) {
        if (page == null) {
            return calculateGridColor(backgroundColor);
        }
        return page.getBackgroundGridColor();
    }

    public int getBackgroundGridInterval(NotePage page) {
        if (page == null) {
            return defaultBackgroundInterval;
        }
        return page.getBackgroundGridInterval();
    }

    public EraseAction getEraseAction(boolean create) {
        if (create) {
            // The action is created only on request, so with create false this can return null.
            if (eraseAction == null) {
                eraseAction = new EraseAction();
            }
        }
        return eraseAction;
    }

    public float getFixedPageHeight(PdfRenderer pdf, NotePage np, int pageIndex) {
        // The page index is not used. Height depends only on the renderer and the page.
        return getFixedPageHeight(pdf, np);
    }

    public float getFixedPageWidth(PdfRenderer pdf, NotePage np, int pageIndex) {
        return getFixedPageWidth(pdf, np);
    }

    public NoteInfo getNoteInfo(String file) {
        return NoteFileUtils.getNoteInfo(file);
    }

    public NoteInfo.PageOrientation getPageOrientation(NotePage page) {
        if (page == null) {
            return NoteInfo.PageOrientation.portrait;
        }
        return page.pageInfo.orientation;
    }

    public Bitmap getPagePreview(NotePage notePage, int i, Bitmap iconBitmap, int expectedFadeWidth, int expectedFadeHeight) {
        PageInfo pi = notePage.pageInfo;
        // The preview covers the whole page, from 0,0 to the page's width and height.
        return getPagePreview(notePage, i, iconBitmap, expectedFadeWidth, expectedFadeHeight, 0, 0, (int) pi.width, (int) pi.height);
    }

    public Rect getPageRect(int pageIndex, boolean coordInScreen) {
        return PanelPageOpsKt.getPageRect(this, pageIndex, coordInScreen);
    }

    public Bitmap getSuitBitmap(int pageIndex, int expectedFadeWidth, int expectedFadeHeight, boolean create, boolean preload) {
        return getSuitBitmap(pageIndex, null, expectedFadeWidth, expectedFadeHeight, create, preload);
    }

    public PageMatrix getSuitFixedPageMatrix(PdfRenderer pdf, NotePage np, int pageIndex) {
        return getSuitFixedPageMatrix(pdf, np, pageIndex, this.canvasWidth, this.canvasHeight);
    }

    public Image insertImage(Bitmap bitmap, boolean linkToImage, float offsetX, float offsetY) {
        return insertImage(bitmap, linkToImage, offsetX, offsetY, null);
    }

    public boolean isBackgroundMovable(NotePage page) {
        if (page == null) {
            return isDefaultBackgroundMovable();
        }
        return page.isBackgroundGridMovable();
    }

    public boolean isDocumentNote() {
        return isDocumentNote(noteState.noteInfo);
    }

    public boolean isFixedPageMode() {
        return isFixedPageMode(noteState.noteInfo);
    }

    public boolean isPdfPageMode(NotePage page) {
        if (null == page) {
            return false;
        }
        // A page counts as PDF when its type is document or it has a document index.
        return (NoteInfo.PageType.document == page.pageInfo.type) || (page.getPageInfo().docIndex != null);
    }

    public boolean jumpToMaterial(String pageResId, String materialId, int delay, boolean linkToImage) {
        return PanelManagerExtensionsKt.jumpToMaterial(this, pageResId, materialId, delay, linkToImage);
    }

    public void moveAnimtion(float startOffsetX, float startOffsetY, float targetOffsetX, float targetOffsetY, float startScale, float targetScale, boolean keepFullView, long duration, boolean shouldFixPosition, Interpolator fixX) {
        // 目标偏移接近起始偏移时，直接回到起始偏移
        if (keepFullView && toScreenWidth(Math.abs(this.offsetXAtStart - targetOffsetX)) < lastScale * 2) {
            targetOffsetX = this.offsetXAtStart;
        }
        float deltaOffsetX = targetOffsetX - startOffsetX, deltaOffsetY = targetOffsetY - startOffsetY, deltaScale = targetScale - startScale;
        boolean needScale = !Utils.isFloatEqual(0f, deltaScale);
        if (isSelected()) {
            // The selection is cleared on the UI thread 100 ms later, not while the animation is
            // being set up.
            Utils.runInUIThread(100, (absObject) -> {
                onSelectCleared(absObject);
            });
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(0.1f, 1);
        if (fixX == null) {
            animator.setInterpolator(new DecelerateInterpolator(1.8f));
        } else {
            animator.setInterpolator(fixX);
        }
        if (duration <= 0) {
            // With no duration given, it grows with the vertical distance, e.g. deltaOffsetY of
            // 1000 gives 300 + 500 = 800 ms.
            animator.setDuration((long) (300 + Math.abs(deltaOffsetY) / 2f));
        } else {
            animator.setDuration(duration);
        }
        resetRedrawState();
        isReleasedFromBusy = false;
        renderBoard();
        animating = true;
        // The page at the start is captured so the end handler redraws only if the page did not
        // change, or in continuous fixed-page mode.
        final NotePage pageAtStart = getCurrentPage();
        animator.addUpdateListener(
                animation -> onAnimationUpdate(shouldFixPosition, animator, pageAtStart, startOffsetX, deltaOffsetX, startOffsetY, deltaOffsetY, needScale, startScale, deltaScale, animation)
        );
        animator.addListener(new AnimatorListenerAdapter() {
            private void hideContainer(Object absObject) throws Exception {
                reDrawBackground();
                clearRedrawPending();
                drawScreen();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // restoreNote sets isReleasedFromBusy to true, so if a note was opened while this
                // animation ran, the end-of-animation page fixing and redraw are skipped.
                if (isReleasedFromBusy) {
                    return;
                }
                getAdjustPage();
                checkAndSuitFixedPage(getCurrentPageIndex());
                // The background is redrawn and the screen drawn on a new thread, off the
                // animation callback.
                Utils.runInNewThread((absObject) -> {
                    hideContainer(absObject);
                });
                animating = false;
                animator.cancel();
                if (isSelected()) {
                    handleSelecteRelease(getSelectedRect());
                }
                if (getCurrentPage() == pageAtStart || isContinuousFixedPages()) {
                    reDraw();
                }
            }
        });
        animator.start();
    }

    public boolean movePageIndex(int pageIndex, int fixIndex, boolean redraw) {
        return PanelPageOpsKt.movePageIndex(this, pageIndex, fixIndex, redraw);
    }

    public void newSelectedCopy(List<Material> copyedMaterials) {
        try {
            File tempFile = new File(PASTER_MATERIALS_TEMP_FILE_PATH);
            // An existing copy from an earlier selection is deleted before the stream writes the
            // new one. Otherwise the parent folders are created first so the file can be made.
            if (tempFile.exists()) {
                tempFile.delete();
            } else {
                tempFile.getParentFile().mkdirs();
                tempFile.createNewFile();
            }
            OutputSink out = new BufferedFileOutputStream(PASTER_MATERIALS_TEMP_FILE_PATH);
            // The selection is copied into a new list, so saveMaterials works on its own list and
            // not on the caller's.
            PasterMaterialsInfo data = NoteFileUtils.saveMaterials(out, new ArrayList<>(copyedMaterials));
            data.setOffsetX(getOffsetX());
            data.setOffsetY(getOffsetY());
            data.setScale(getScale());
            Rect rect = new Rect();
            // The selection rect is stored in screen coordinates, together with the offset and
            // scale in effect at copy time.
            rect.set(getSelectedRect());
            rectToScreenPos(rect);
            data.setRect(rect);
            NotePage p = getCurrentPage();
            if (p != null) {
                data.setResPath(p.getResPath());
            }
            // The offset is taken before the JSON is written, so it marks where the
            // PasterMaterialsInfo JSON starts. The file then holds the materials, the info JSON,
            // and this offset as its final value.
            int offset = out.size();
            Utils.writeOutputStreamString(out,
                    Utils.gsonToString(data));
            XLog.dbg("save offset: " + offset);
            // The offset goes after the JSON so it sits at a fixed place at the end of the file,
            // whatever size the material data has.
            Utils.writeToStream(offset, out);// 写入offset
            out.close();
            Utils.runInUIThread((absObject) -> {
                PanelManager.copyListener.onCopyListener(true);
            });
        } catch (Exception e) {
            XLog.error("newSelectedCopy", e);
        }
    }

    public void reDraw(Rect invalidRect, boolean forcePageRender) {
        drawContent(forcePageRender, true, invalidRect);
    }

    public void resetBoard(boolean shouldPrepareCache) {
        PanelManagerExtensionsKt.resetBoard(this, shouldPrepareCache);
    }

    public boolean restoreNote(String newNoteFile, boolean allowMutiOpen) {
        try {
            if (isInRoom() && !getPanelNetManager().isRoomOwner()) {
                // 除房主之外其他成员不能打开笔记
                showTostOnUi(StringRes.only_room_owner_can_open_note);
                return false;
            }
            // Busy is set here and cleared in the finally block, so every return, including
            // failures, releases it.
            setBusy(true);
            XLog.dbg("restoreNote: " + newNoteFile);
            File file = new File(newNoteFile);
            if (!file.exists()) {
                return false;
            }
            String lastNoteFile = null;

            // Unless multiple opens are allowed, a file already open in another PanelManager is
            // rejected. The paths are compared as absolute paths.
            if (!allowMutiOpen) {
                // 判断要打开的笔记是否已经打开了
                for (PanelManager pm : PanelManager.instances) {
                    if (pm != this) {
                        if (new File(pm.getNotePath()).getAbsolutePath().equals(file.getAbsolutePath())) {
                            XLog.error("already open: " + newNoteFile);
                            return false;
                        }
                    }
                }
            }

            lastNoteFile = getNotePath();
            // The save, the background task and the upload only happen when switching to a
            // different file. Reopening the same path skips them.
            if (lastNoteFile != null && !lastNoteFile.equals(file.getAbsolutePath())) {
                if (isDirty()) {
                    saveNote();
                }
                final String removedNote = lastNoteFile;
                if (getNoteInfo().getUsn() - getNote().lastAccessTime > 2) {
                    Utils.runInNewThread(100, (absObject) -> {
                        openNoteAsync(removedNote, absObject);
                    });
                }
                final NoteInfo ninfo = getNoteInfo();
                // An upload starts only when the note has changes not yet synced, meaning its last
                // synced USN differs from the current USN.
                if (ninfo.getLastSyncUSN() != ninfo.getUsn()) {
                    Utils.runInNewThread((absObject) -> {
                        uploadNote(removedNote, absObject);
                    });
                }
            }
            NoteInfo pi = getNoteInfo(newNoteFile);// 获取笔记信息
            if (pi != null) {
                // A cloud note must be downloaded before it is opened. Without a connection, or if
                // the download fails, the call returns false and the current note stays open.
                if (pi.isCloudFile()) {
                    if (!isNetSyncConnected(getContext())) {
                        return false;
                    }
                    cloudNoteManager.setNoteManager(this);
                    if (!cloudNoteManager.downloadNote(getNetSyncManager(), removeNoteDir(newNoteFile), newNoteFile, NoteCloudSync.SyncMode.download)) {
                        XLog.dbg("download note error");
                        return false;
                    }
                }
            }
            setDirty2(true);
            pendingPageIndex = -1;
            isReleasedFromBusy = true;
            // The renderer is taken before noteState is replaced, so refreshAfterRender below
            // receives the renderer that was current before the switch.
            final PdfRenderer pdfRenderer = getPdfRenderer();
            DocumentInfo ds = NoteFileUtils.openNote(this, newNoteFile);
            // If opening fails, the previous pages are not freed yet and noteState still refers to
            // the old note.
            if (null == ds) {
                return false;
            }
            // The old pages are freed only after the new note opened successfully.
            freePages(noteState.pages);
            noteState = ds;
            noteState.lastAccessTime = noteState.noteInfo.getUsn();
            changeNotePath(newNoteFile);
            setVersion(noteState, CURRENT_NOTE_VERSION);
            PdfOcrIndexer.init();

            Image.clearBitmapCache();
            adjustZoom(1);
            renderHelper.releasePages();
            if (isContinuousFixedPages()) {
                continuousHistory.clear();
            }
            int pageIndex = noteState.noteInfo.pageIndex;
            // The index is reset to -1 so setPage starts from no current page, even when the new
            // note's saved index equals the old note's index.
            setCurrentPageIndex(-1);
            notifyPageChanged2(true);
            setPage(pageIndex, false, false, false);
            setDirty(false);
            selectPage(pageIndex);
            if (isPdfPageMode()) {
                // The load range covers only the current page.
                PanelManager.PageRange2 range = new PanelManager.PageRange2();
                range.firstIndex = getCurrentPageIndex();
                range.lastIndex = getCurrentPageIndex();
                loadPageInBackground(range, autoFit2);
            }
            canvasWidth2 = 0;
            maxStepCount = 0;
            Utils.runInNewThread(8, (absObject) -> {
                refreshAfterRender(pdfRenderer, absObject);
            });
            // This value is the snap threshold base used in moveAnimtion: 80 dp in continuous
            // fixed-page mode, 40 dp otherwise.
            lastScale = Utils.dpiTopixel(context, isContinuousFixedPages() ? 80 : 40);
            if (isPdfPageMode()) {
                Utils.runInNewThread((absObject) -> {
                    loadPdfCatalog(absObject);
                });
            }
            PanelUtils.dumpBriefMemory(context);
            pageIndexList.clear();
            notifyPageChanged(false);
            setNotePath(getTryPassword());
            loadNoteAsync(lastNoteFile);
            notifyScroll();
            drawHandler.reportOpenNote();
            if (isInRoom()) {
                // 切换笔记之后，当前笔记发送到网络上
                Utils.runInNewThread((absObject) -> {
                    sendNoteToNet(absObject);
                });
            }
        } catch (Exception e) {
            XLog.error("loadNote", e);
            return false;
        } finally {
            setBusy(false);
        }
        return true;
    }

    public void resumeClipCanvas(Canvas canvas) {
        if (!isFixedPageMode()) {
            canvas.restore();
            return;
        }
        // In fixed-page mode the canvas is restored only when a current page exists.
        NotePage cp = getCurrentPage();
        if (cp == null) {
            return;
        }
        canvas.restore();
    }

    public int scale(float scale, boolean force) {
        if (!force) {
            // Outside the min/max scale the call returns -1 and changes nothing, unless force is
            // set.
            if (scale < getMinScale() || scale > getMaxScale()) {
                return -1;
            }
        }
        getShapeMatrix().scaleX = scale;
        getShapeMatrix().scaleY = scale;

        if (!isFixedPageMode()) {
            // When the page is locked to the top left and its origin would land more than 1 pixel
            // inside the screen, the offset is set back to 0.
            if (isPageLockedLeftTop()) {
                if (toScreenPosX(0) > 1) {
                    getShapeMatrix().offsetX = 0 * scale;
                }
                if (toScreenPosY(0) > 1) {
                    getShapeMatrix().offsetY = 0 * scale;
                }
            }
        }
        if (!isFixedPageMode()) {
            NotePage currentPage = getCurrentPage();
            if (currentPage == null) {
                return 0;
            }
            // Unless the note is dirty and the page is dirty with its USN enabled, a zoom marks
            // the note dirty only, and marks the page dirty with its USN disabled.
            if (isDirty() && (currentPage.isDirty() && currentPage.isUsnEnabled())) {
                setDirty(true);
            } else {
                setNoteDiryOnly(true);
                if (currentPage != null) {
                    currentPage.setDirty(true);
                    currentPage.setUsnEnabled(false);
                }
            }
        }
        //缩放完成
        handleOnScaleChanged();
        return 0;
    }

    public int setBoardBackgroundColor(int color, boolean triggerPageChanged, boolean animated) {
        NotePage page = getCurrentPage();
        if (page == null) {
            return -1;
        }
        getBackgroundColor(page);
        // A color with zero alpha, e.g. 0x00FFFFFF, is replaced by the page's background color.
        if ((0xff000000 & color) == 0) {// 没有Alpha值
            color = getBackgroundColor(page);
        }
        page.getBackgroundMode();
        // The stored color and the screen change only when a background canvas exists. The note is
        // marked dirty either way.
        if (backgroundCanvas != null) {
            setBackgroundColor(color);
            drawScreen();//强制重绘
        }
        setDirty(true);
        if (triggerPageChanged) {
            try {
                final JSONObject obj = new JSONObject();
                obj.put("color", color);
                obj.put("cell", isDrawCellBackground());
                obj.put("new", true);
                obj.put("index", getCurrentPageIndex());
                obj.put("page", getCurrentPage().pageInfo.toString());
                // Event 11 carries the color, the cell flag, the page index and the page info as
                // JSON. Errors while building it are dropped.
                handleEventListener(11, null, obj.toString());
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    public boolean setMode(int mode, boolean invokedByOuter, boolean notify) {
        // Asking for the current mode succeeds before the range check is made.
        if (this.mode == mode) {
            return true;
        }
        // Valid modes are 0 to 6.
        if (mode < 0 || mode >= 7) {
            return false;
        }
        if (isOperating()) {
            return false;
        }
        // Leaving selection mode 3 releases the selection and redraws before the new mode is
        // stored.
        if (this.mode == 3 && mode != 3) {//选择模式切走
            handleSelecteRelease(null);
            MoveAndZoomAction.prepareCache();
            unselectAllAndMaterial();
            reDraw();
        }
        this.mode = mode;
        if (mode == 3) {//切换到选择模式下
            handleSelecteDown();
        }
        // Entering mode 1 resets the eraser size to the first default entry.
        if (this.mode == 1) {
            EraseAction.width = (int) defaultEraseSizes[0][0];
            EraseAction.height = (int) defaultEraseSizes[0][1];
        }
        if (invokedByOuter) {
            // Event 14 carries the new mode and is sent only when the change comes from outside.
            handleEventListener(14, null, this.mode);
        }
        if (notify) {
            notifyModeChanged();
        }
        return true;
    }

    public boolean setNoteName(String notePath, String name) {
        boolean inMemory = false;
        NoteInfo pi = null;
        if (notePath.equals(getNotePath())) {
            pi = getNoteInfo();
            inMemory = true;
        } else {
            pi = getNoteInfo(notePath);
        }
        if (pi == null) {
            return false;
        }
        pi.name = name;
        // Raising the USN makes the rename count as a change for sync. It is then written to the
        // note file at once.
        pi.setUsn(pi.getUsn() + 1);
        boolean ret = updateNoteInfo(pi, notePath);// 及时存储该信息
        NoteHelper.instance.updateNote(pi);
        Utils.runInNewThread((absObject) -> {
            syncPasteNote(notePath, absObject);
        });
        // Listeners are notified only when the renamed note is the one open in this panel.
        if (inMemory) {
            notifyPageInfoChanged();
        }
        return ret;
    }

    public int setPage(int pageIndex, boolean fastTurning, boolean animated) {
        return setPage(pageIndex, fastTurning, animated, true);
    }

    public boolean setPageBackgroundTemplate(NotePage page, String overridePage) {
        if (page == null) {
            XLog.error("setPageBackgroundTemplate: page is null");
            return false;
        }
        if (!new File(overridePage).exists()) {
            XLog.error("setPageBackgroundTemplate: template file not exist");
            return false;
        }
        try {
            FileSource source = new FileSource(overridePage);
            ArrayList<NotePage> customBacks = new ArrayList<NotePage>();
            // Only the first page read from the template becomes the custom background.
            NoteInfo templateInfo = NoteFileUtils.readNotePages(this, source, customBacks, 0, false);
            if (templateInfo == null || customBacks.size() < 1) {
                XLog.error("setPageBackgroundTemplate: read note failed");
                return false;
            }
            templateInfo.setNotePath(overridePage);
            page.getResPath();
            page.pageInfo.backgroundMode = BackgroundType.custom.ordinal();
            page.customBack = customBacks.get(0);
            page.setDirty(true);
            page.customBack.setDirty(true);
            page.pageInfo.customBackgroundId = page.customBack.getId();
            // The template page's own custom background is cleared, so the chain is only one level
            // deep.
            page.customBack.customBack = null;
            return true;
        } catch (Exception e) {
            XLog.error("NO", e);
        }
        return false;
    }

    public boolean setStatus(int status, boolean invokedByOuter) {
        // Internal calls are ignored when the status is unchanged or an operation is running.
        // Calls from outside always get past this check.
        if (invokedByOuter == false && (status == this.status || isOperating())) {
            return false;
        }
        // Leaving status 7 removes the eraser material from the page's materials.
        if (this.status == 7 && eraseMaterialAction != null) {// 在切出时回收eraser
            getMaterials().remove(eraseMaterialAction.getEraser());
        }
        if (status == 4) {
            // The horizontal offset at entry to status 4 is kept as offsetXAtStart, the snap
            // target in moveAnimtion.
            offsetXAtStart = getOffsetX();
        }
        if (this.status == 2) {
            eraseFlag = true;
            if (eraseAction != null) {
                eraseAction.clearStatus();
            }
        }
        int prevStatus = this.status;
        // An outside call with the current status still runs the leave steps above before
        // returning true.
        if (status == prevStatus) {
            return true;
        }
        if (isEditingMode(status)) {
            setDirty2(true);
        }
        final PenAction activeAction = selectPenAction();
        if (invokedByOuter) {
            this.status = status;
        }
        if (status != 0 && activeAction != null) {
            activeAction.clearStatus();
        }
        if (isContinuousFixedPages()
                && (status == 6 || status == 2 || status == 7)) {
            setPageAndDirty(currentPageIndex);
        }
        if (!invokedByOuter) {
            if (status == 3 || status == 4) {
                releaseWorkingCanvas();//释放
                notifyActionRemoved();
            } else if (status == 5) {
                setDrawSelector(true);
            }
            // this.status still holds the old value here, so the board is rendered only when
            // entering 3 or 4 from a different status.
            if (status == 3 && this.status != 3 || status == 4 && this.status != 4) {
                renderBoard();
            }
            this.status = status;
            notifyStatusChanged();
        }
        return true;
    }

    public void showTost(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public void showTostOnUi(String msg) {
        Utils.runInUIThread((absObject) -> {
            showToast(msg, absObject);
        });
    }

    public boolean syncNote(SyncNoteConflictHandle handle, String noteName, NoteCloudSync.SyncMode mode)   {
        cloudNoteManager.setNoteManager(this);
        return cloudNoteManager.syncNote(netSyncManager, handle, noteName, mode);
    }

    public float toImagePosX(float screenX, PageMatrix shapeMatrix) {
        // This is the inverse of toScreenPosX. With scale 2 and offset 100, image x 300 maps to
        // screen 500, and (100 + 500) / 2 gives 300 back.
        return (shapeMatrix.offsetX + screenX) / shapeMatrix.scaleX;
    }

    public float toImagePosY(float screenY, PageMatrix pm) {
        return (pm.offsetY + screenY) / pm.scaleY;
    }

    public float toImageWidth(float screenWidth, PageMatrix shapeMatrix) {
        return screenWidth / shapeMatrix.scaleX;
    }

    public float toScreenPosX(float imageX, PageMatrix shapeMatrix) {
        // A null matrix leaves the coordinate unchanged.
        if (shapeMatrix == null) {
            return imageX;
        }
        return imageX * shapeMatrix.scaleX - shapeMatrix.offsetX;
    }

    public float toScreenPosY(float imageY, PageMatrix shapeMatrix) {
        if (shapeMatrix == null) {
            return imageY;
        }
        return imageY * shapeMatrix.scaleY - shapeMatrix.offsetY;
    }

    public float toScreenWidth(float imageWidth, PageMatrix shapeMatrix) {
        return imageWidth * shapeMatrix.scaleX;

    }

    public void triggerPageChangeEvent(boolean enableMarker) {
        if (pageChangedListener != null) {
            pageChangedListener.onPageChanged(this, getCurrentPageIndex());
        }
        PenAction.clearCache();
        List<Material> oms = getMaterials();
        // The materials are copied before scanning, so the loop does not iterate the live list.
        oms = new ArrayList<Material>(oms);
        officeMaterials.clear();
        for (Material m : oms) {
            if (m instanceof OfficeMaterial) {
                officeMaterials.add((OfficeMaterial) m);
            }
        }
        // 翻页时取消选择
        if (isSelected()) {
            unselectAllAndMaterial();
        }
        notifyScroll();
        // Pending message 15 is removed before sending a new one 100 ms later, so quick page
        // changes produce a single message.
        handler.removeMessages(15);
        handler.sendEmptyMessageDelayed(15, 100);
        if (enableMarker) {
            notifyPageChangedDefault();
        }
    }

    public boolean updateNoteInfo(NoteInfo pi, String notePath) {
        return NoteFileUtils.updateNoteInfo(pi, notePath, this);
    }

    public void drawBackground(Canvas canvas) {
        drawBackground(canvas, null);
    }

    public interface OnPageChangedListener {
        void onPageChanged(PanelManager panelManager, int page);
    }

    class PageRange2 {
        /**
         * The start values describe an empty range, with first greater than last.
         */
        int firstIndex = Integer.MAX_VALUE;
        int lastIndex = -1;
    }

    public interface SyncNoteConflictHandle {
        void onSyncStart();
        void onSyncEnd(boolean result);
         SyncNoteSelection onNoteConflict(NoteInfo localNote, NoteInfo srcNote);
        /**
         * relation note ware
         * @param localWare ware in local
         * @param srcWare   ware to sync
         */
         SyncNoteWareSelection onNoteWareConflict(NoteWareInfo localWare, NoteWareInfo srcWare);

        /**
         * it is called when note delete conflict
         */
        SyncNoteDeleteSelection onNoteDeleteConflict(NoteInfo srcNote) ;

    }


}
