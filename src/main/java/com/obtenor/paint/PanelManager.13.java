package com.obtenor.paint;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.BackgroundAssist;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.SizePenInfo;
import com.obtenor.paint.bitmapcache.NoteFileUtils;
import com.obtenor.paint.bitmapcache.PdfPageCache;
import com.obtenor.paint.stream.FileSource;
import com.obtenor.paint.stream.MemoryOutputStream;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.caldavan.paint.drawable.OfficeMaterial;
import org.caldavan.paint.drawable.PPTMaterial;
import org.caldavan.paint.drawable.PdfMaterial;
import org.caldavan.paint.drawable.WordMaterial;
import org.opencv.core.Point;

public class PanelManager {
    /**
     * Static, so setEnableOffice on one instance changes it for all.
     */
    private static boolean officeEnabled;
    /**
     * Static, so it is shared by all PanelManager instances.
     */
    static List<OnNoteChangedListener> noteChangedListeners;
    private Bitmap backBitmap;
    private Canvas boardCanvas;
    private Bitmap backgroundBitmap;
    private Bitmap backgroundBitmap2;
    private Bitmap backgroundBitmap3;
    Bitmap workingBitmap;
    private int backgroundColor = -13419714;
    private int backgroundMode = BackgroundType.grid.ordinal();
    private int defaultBackgroundInterval = 35;
    List<Point> touchPoints = new ArrayList<>();
    private boolean actionDone = false;
    private boolean autoShape = false;
    private boolean busy = false;
    private View board = null;
    private OnBusyListener busyListener = null;
    private OnLongPressedListener longPressedListener = null;
    private OnSelectMoveListener selectMoveListener = null;
    private boolean completedDraw = false;
    private Selector selector = null;
    private float lastScale = -1.0f;
    private int status = 5;
    private List<OnStatusChangedListener> statusListeners = new ArrayList<>();
    private boolean eraseBack = false;
    private List<OnModeChangedListener> modeListeners = new ArrayList<>();
    private Canvas tempCanvas = new Canvas();
    private Canvas tempCanvas2 = null;
    private boolean drawing2 = false;
    private Canvas backgroundCanvas = null;
    private int penColor = -1;
    private List<NotePage> pages = new ArrayList<>();
    private int mode = 0;
    private float scaleStep = 60.0f;
    PanelNetManager netManager = null;
    private boolean initialized = false;
    private boolean longPressHandled = false;
    private boolean longPressBlocked = false;
    private Context context = null;
    private int canvasWidth = 0;
    private int canvasHeight = 0;
    PdfPageCache renderHelper = new PdfPageCache(this);
    private List<OnDrawEventListener> drawEventListeners = new ArrayList<>();
    private List<OnTouchListener> touchListeners = new ArrayList<>();
    private boolean badTouch = true;
    private boolean elePenMove = false;
    private SizePenInfo bigPenInfo = new SizePenInfo();
    private float littlePenMaxSize = 3.7E-4f;
    private float bigPenMaxSize = 0.001205f;
    private boolean pressureEraser = true;
    private boolean isDownPending = false;
    private boolean drawing = false;
    private boolean dragging = false;
    private SmartMode penButtonMode = penPressureMode = SmartMode.size;
    private boolean hasPointUp = false;
    private boolean bitmapReady = false;
    private boolean clickLinkJump = false;
    private boolean doubleClickUndo = false;
    boolean autoSave = false;
    private boolean flipping = false;
    private boolean onceDrawShape = true;
    Boolean renderPending;
    private boolean moveLoadPart;
    Matrix screenMatrix;
    private boolean drawSelector;
    private long lastActionTime;
    private boolean drawCellBackground;
    private boolean assistCover;
    private ValueAnimator animator;
    private ValueAnimator backgroundSwitchAnimator;
    private List<OnPenColorChangedListener> penColorListeners;
    private int firstPenColor;
    private boolean beyondPaper;
    private boolean continuousFixed;
    private ArrayList<MaterialList.OnElementChangedListener> elementChangedListeners;
    private boolean backgroundMovable;
    private boolean scaleEnabled;
    private boolean doubleClickZoom;
    private boolean drawEnabled3;
    private boolean pathPrediction;
    // 文档信息
    private DocumentInfo noteState;
    private NotePage tmpPage;
    private int deletedPageIndex;
    private int defaultStickyColor;
    TouchRecognizer handler;
    private List<OnOfficeModeListener> officeModeListeners;
    private List<OnNotePageChanged> notePageListeners;

    public interface OnSearchPageListener {
        boolean onFound(NotePage page);

        void onEnd(List<Integer> pageIndexes);

        boolean onNext(int index);

        boolean clearPage(NotePage page);
    }

    public interface OnSearchNoteListener {
        boolean onNext(NoteInfo info);

        boolean onFound(NoteInfo info);

        void onEnd(List<String> paths);
    }

    /**
     * A class with empty bodies rather than an interface, so listeners override only the callbacks
     * they need.
     */
    public static class OnNoteChangedListener {
        public void onNotePathChanged(PanelManager manager, String path) {
        }

        public void onWorkModeChanged(PanelManager manager, WorkMode mode) {
        }

        public void onSizedChanged(PanelManager manager) {
        }

        public void onCloudSyncLogin() {
        }

        public void onCloudSyncLogout() {
        }

        public void onCloudSyncStart() {
        }

        public void onCloudSyncEnd(boolean success, boolean changed) {
        }

        public void onNoteContentChanged(PanelManager manager) {
        }

        public void onPageDeleted(PanelManager manager, int index, NotePage page) {
        }

        public void onNotePageInfoChanged(PanelManager manager, NotePage page, int index) {
        }

        public void onShapeMatrixMoved(PanelManager manager) {
        }

        public void onTempPageChanged(int index) {
        }
    }

    public interface OnNotePageChanged {
        void onReset();

        void onChanged(boolean newPg);
    }

    public interface OnOfficeModeListener {
        void showOfficeMode();

        void exitOfficeMode();
    }

    public interface OnPenColorChangedListener {
        void onPenColorChanged(int color);
    }

    public interface OnTouchListener {
        void onTouchListener(PanelManager manager, MotionEvent event);
    }

    public interface OnDrawEventListener {
        void onDrawEventListener(Rect rect);
    }

    public interface OnModeChangedListener {
        void onModeChanged(int mode);
    }

    public interface OnStatusChangedListener {
        void onStatusChangedListener(int status);
    }

    public void reSize(int newWidth, int newHeight) {
        if (isStop()) {
            return;
        }

        if (!initialized) {
            init(null, newWidth, newHeight);
            return;
        }

        // Non-positive sizes fall back to 1920x1080. The uninitialized path above passes the raw
        // values to init instead.
        if (newWidth <= 0) {
            newWidth = 1920;
        }
        if (newHeight <= 0) {
            newHeight = 1080;
        }

        // Night mode is checked again on every resize.
        NoteHelper.NoteHelperUtil helper = NoteHelper.companion;
        boolean nightMode = helper.isNightMode(context);
        helper.setEnabled(nightMode);

        canvasWidth = newWidth;
        canvasHeight = newHeight;

        // Runs after canvasWidth and canvasHeight hold the new size.
        adjustZoom(1.0f);

        // 工作画布比屏幕多出三分之一
        int extendedWidth = newWidth + (int) (newWidth / 3.0f);
        // The widened size comes from the screen size, truncated. For example, 1920x1080 becomes
        // 2560x1440 (1920 + 640 and 1080 + 360). workingBitmap and backBitmap use this size, while
        // the three background bitmaps keep the plain screen size.
        int extendedHeight = newHeight + (int) (newHeight / 3.0f);

        // The replacement is allocated before the old bitmap is recycled, so workingBitmap never
        // points at a recycled bitmap while the new one is being created.
        var newWorkingBitmap = Bitmap.createBitmap(extendedWidth, extendedHeight, Bitmap.Config.ARGB_8888);
        if ((workingBitmap != null) && (!workingBitmap.isRecycled())) {
            workingBitmap.recycle();
        }
        workingBitmap = newWorkingBitmap;
        if (boardCanvas == null) {
            boardCanvas = new Canvas();
        }
        // Rebinding must follow the swap, or boardCanvas would keep drawing into the bitmap that
        // was just recycled.
        boardCanvas.setBitmap(workingBitmap);

        // Unlike the working bitmap, the old back bitmap is recycled before its replacement is
        // allocated.
        if ((backBitmap != null) && (!backBitmap.isRecycled())) {
            backBitmap.recycle();
        }
        var newBackBitmap = Bitmap.createBitmap(extendedWidth, extendedHeight, Bitmap.Config.ARGB_8888);
        backBitmap = newBackBitmap;

        var newBackgroundBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        if ((backgroundBitmap != null) && (!backgroundBitmap.isRecycled())) {
            backgroundBitmap.recycle();
        }
        backgroundBitmap = newBackgroundBitmap;
        tempCanvas.setBitmap(newBackgroundBitmap);

        var newBackgroundBitmap0 = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        if ((backgroundBitmap2 != null) && (!backgroundBitmap2.isRecycled())) {
            backgroundBitmap2.recycle();
        }
        backgroundBitmap2 = newBackgroundBitmap0;
        // backgroundCanvas is used without a null check, so it must already exist whenever an
        // initialized manager is resized.
        backgroundCanvas.setBitmap(newBackgroundBitmap0);

        var newBackgroundBitmap1 = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        backgroundBitmap3 = newBackgroundBitmap1;

        // The new background bitmaps start blank, so the page colour has to be painted again after
        // every resize.
        int defaultBgColor = getBackgroundColor(getCurrentPage());
        setBoardBackgroundColor(defaultBgColor, false, false);

        // The clear runs after the colour fill so that a transparent background stays transparent.
        if (isTransparentBackground()) {
            backgroundCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }

        // Image limits and the pen cache are sized from the screen size, not the widened working
        // size.
        setMaxImage(canvasWidth, canvasHeight);

        PenAction.setCacheSize(canvasWidth, canvasHeight);

        suitFixedPage(getCurrentPageIndex());

        reDraw();

        // Listeners are told last, once every bitmap has been replaced and redrawn.
        Iterator<OnNoteChangedListener> iterator = noteChangedListeners.iterator();
        while (iterator.hasNext()) {
            OnNoteChangedListener listener = iterator.next();
            listener.onSizedChanged(this);
        }
    }

    public NoteInfo readNote(FileSource source, List<NotePage> pages) throws Exception {
        return NoteFileUtils.readNote(this, source, pages, -1, false);
    }

    /**
     * 生成屏幕内容
     */
    public Bitmap rebuildScreenBitmap(int pageNum, boolean isImage, PageMatrix pageMatrix, Bitmap bitmap) {
        return PanelPageOpsKt.buildScreenBitmap(this, pageNum, isImage, pageMatrix, bitmap);
    }

    /**
     * Converts the given rect in place, truncating each edge to an int, and returns the same
     * object.
     */
    public Rect rectToImagePos(Rect r) {
        r.set((int) toImagePosX(r.left), (int) toImagePosY(r.top), (int) toImagePosX(r.right), (int) toImagePosY(r.bottom));
        return r;
    }

    public Rect rectToScreenPos(Rect r) {
        r.set((int) toScreenPosX(r.left), (int) toScreenPosY(r.top), (int) toScreenPosX(r.right), (int) toScreenPosY(r.bottom));
        return r;
    }

    public boolean redo(boolean record) {
        return PanelDispatcher.redo(this, record);
    }

    public boolean releaseStatus() {
        // Status 0 is the only state that reports removed touches before the reset. Status 5 is
        // the idle value this method ends in, matching the field's initial value.
        if (status == 0) {
            notifyActionRemoved();
        }
        // Message 6 is the same pending message that removeLongMessage cancels.
        handler.removeMessages(6);
        resetActionDone();
        drawing = false;
        isDownPending = false;
        // With auto save on, a pending render is left in place.
        if (!autoSave) {
            renderPending = Boolean.FALSE;
        }
        PenAction selected = selectPenAction();
        if (selected != null) {
            selected.clearPointStates(this, true);
        }
        status = 5;
        return true;
    }

    public void releaseWorkingCanvas() {
        if (hasNetPens()) {
            return;
        }
        drawing2 = false;
        if (tempCanvas2 != null) {
            tempCanvas2.drawColor(0, PorterDuff.Mode.CLEAR);
        }
    }

    /**
     * officeModeListeners and notePageListeners are not cleared here. noteChangedListeners is
     * static, so clearing it removes listeners registered through every PanelManager.
     */
    public void removeAllListeners() {
        touchListeners.clear();
        modeListeners.clear();
        drawEventListeners.clear();
        penColorListeners.clear();
        elementChangedListeners.clear();
        statusListeners.clear();
        noteChangedListeners.clear();
    }

    public void removeLastAction() {
        undo(false);
    }

    public void removeLongMessage() {
        handler.removeMessages(6);
    }

    public void removeMaterial(Material material) {
        getMaterials().remove(material);
        // Removing a Selector also ends the current selection.
        if (material instanceof Selector) {
            handleSelecteRelease(null);
        }
    }

    public void removeMaterialChangedListener(MaterialList.OnElementChangedListener listener) {
        elementChangedListeners.remove(listener);
    }

    public void removeOnDrawEventListener(OnDrawEventListener listener) {
        drawEventListeners.remove(listener);
    }

    public void removeOnModeChangedListener(OnModeChangedListener listener) {
        modeListeners.remove(listener);
    }

    public void removeOnNoteChangedListener(OnNoteChangedListener listener) {
        noteChangedListeners.remove(listener);
    }

    public void removeOnNotePageChanged(OnNotePageChanged listener) {
        notePageListeners.remove(listener);
    }

    public void removeOnOfficeModeListener(OnOfficeModeListener listener) {
        officeModeListeners.remove(listener);
    }

    public void removeOnPenColorChangedListener(OnPenColorChangedListener listener) {
        penColorListeners.remove(listener);
    }

    public void removeOnStatusChangedListener(OnStatusChangedListener listener) {
        statusListeners.remove(listener);
    }

    public void removeOnTouchListener(OnTouchListener listener) {
        touchListeners.remove(listener);
    }

    public boolean renameNoteDir(String oldName, String newName) {
        return PanelDispatcher.renameNoteDir(this, oldName, newName);
    }

    public void reset() {
        cleanActions();
        resetBoard();
    }

    public void resetActionDone() {
        actionDone = false;
    }

    public void resetBoard() {
        resetBoard(false);
    }

    public boolean restoreNote(String path) {
        return restoreNote(path, false);
    }

    public int restorePage(boolean anim, boolean stopLongRun) {
        // This local list shadows the pages field.
        List<NotePage> pages = getCurrentPages();
        NotePage oldPage = tmpPage;
        tmpPage = null;
        if (oldPage != null) {
            NotePage oldCurrentPage = getCurrentPage();
            if (isPageRecycle()) {
                this.pages.remove(tmpPage);
            }
            // The deleted index is clamped to the current list before insertion. With 3 pages and
            // an index of 5, it becomes 2, so the restored page goes in as the third of four. With
            // an empty list, size() - 1 is -1, which the second check turns into 0.
            if (deletedPageIndex < 0) {
                deletedPageIndex = 0;
            } else if (deletedPageIndex >= pages.size()) {
                deletedPageIndex = pages.size() - 1;
            }
            if (deletedPageIndex < 0) {
                deletedPageIndex = 0;
            }
            pages.add(deletedPageIndex, oldPage);
            // Inserting shifts every later page by one, so the previously current page is looked
            // up again to keep it selected.
            int indexOf = pages.indexOf(oldCurrentPage);
            setCurrentPageIndex(indexOf);
            XLog.dbg("restorePage: " + deletedPageIndex);
            setPage(deletedPageIndex, anim, stopLongRun);
            if (anim) {
                handleEventListener(20, null, null);
            }
            // Returns the restored page's new index, or -1 when no deleted page was held.
            return pages.indexOf(oldPage);
        }
        return -1;
    }

    public void resumeClipCanvas(Canvas canvas, NotePage page) {
        canvas.restore();
    }

    void notifyActionRemoved() {
        Rect rect = new Rect();
        PenAction penAction = selectPenAction();
        if (penAction == null) {
            return;
        }
        // getTouchedIds fills rect as a side effect. Event 33 is sent only when that rect is
        // non-empty.
        List<Integer> ids = penAction.getTouchedIds(rect);
        if (!rect.isEmpty()) {
            JSONObject extras = new JSONObject();
            try {
                extras.put("left", rect.left);
                extras.put("right", rect.right);
                extras.put("top", rect.top);
                extras.put("bottom", rect.bottom);
                JSONArray jsonArray = new JSONArray();
                Iterator<Integer> it = ids.iterator();
                while (it.hasNext()) {
                    jsonArray.put(it.next().intValue());
                }
                extras.put("ids", jsonArray);
                handleEventListener(33, null, extras);
            } catch (JSONException e) {
            }
        }
        scheduleBackgroundRedraw();
    }

    // 长按事件
    void handleLongPress(MotionEvent e) {
        // Message 13 is removed even when the long press is then ignored.
        handler.removeMessages(13);
        // Long press does nothing when unsupported, when blocked, or in mode 4.
        if (!isSupportLongPressedSelected() || longPressBlocked || mode == 4) {
            return;
        }
        getStatus();
        if (handleTouchBounds(e.getX(), e.getY()) || longPressedListener == null) {
            return;
        }
        boolean currentOperating = isOperating();
        // The operating flag is turned off while the listener runs. It is restored only when the
        // listener does not handle the press.
        setOperating(false);

        boolean handled = longPressedListener.onLongPressed(e);
        if (handled) {
            PaintView.touchUp();
            // Setting longPressHandled marks this gesture as consumed by the long press.
            longPressHandled = true;

            PenAction penAction = selectPenAction();
            if (penAction != null) {
                penAction.onRefresh(this, false);
            }
            if (PaintView.isAccelerate()) {
                int radius = (int) getPenWidth();
                int x = (int) e.getX();
                int y = (int) e.getY();
                new Rect(x - radius, y - radius, x + radius, y + radius);
            }
        } else {
            setOperating(currentOperating);
        }
    }

    // 为 true 时重绘画板，否则清除待渲染标记
    void finishStroke(boolean accelerate) {
        if (accelerate) {
            renderBoard();
        } else {
            renderPending = Boolean.FALSE;
        }
    }

    /**
     * Compares the freshly written status with expected byte by byte. expected must be non-null,
     * and a different length alone means a mismatch.
     */
    public boolean sameStatus(byte[] expected) throws IOException {
        MemoryOutputStream outputStream = new MemoryOutputStream();
        writeStatus(outputStream);
        byte[] current = outputStream.toByteArray();
        if (expected.length != current.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if (expected[i] != current[i]) {
                return false;
            }
        }
        return true;
    }

    public boolean saveAllPageAsPdf(String path, List<Integer> pageList) throws Exception {
        return this.renderHelper.savePagesAsPdf(path, pageList);
    }

    /**
     * Synchronized so that two saves on the same manager cannot interleave. The dirty flag from
     * before the save is put back unless keepDirty is true.
     */
    public synchronized boolean saveNote(DocumentInfo documentInfo, String aName, boolean keepDirty) throws Exception {
        boolean dirty = isDirty();
        boolean saved = NoteFileUtils.saveNote(this, documentInfo, aName, "");
        if (!keepDirty) {
            setDirty(dirty);
        }
        return saved;
    }

    // 缩放
    public int scale(float z) {
        return scale(z, false);
    }

    public void scrollToLeftTop(int orientation) {
        PanelDispatcher.scrollToLeftTop(this, orientation);
    }

    public void scrollToRightBottom(int orientation) {
        PanelDispatcher.scrollToRightBottom(this, orientation);
    }

    /**
     * onEnd is called once with the complete result, and only when a callback is given. The list
     * is returned in either case.
     */
    public List<String> searchNoteFiles(String path, String filter, OnSearchNoteListener callback) {
        List<String> paths = NoteFileUtils.searchNoteFiles(this, path, filter, callback);
        if (callback != null) {
            callback.onEnd(paths);
        }
        return paths;
    }

    /**
     * Same contract as searchNoteFiles, reporting page indexes instead of paths.
     */
    public List<Integer> searchPageInNote(DocumentInfo docInfo, String filter, OnSearchPageListener callback) {
        List<Integer> results = NoteFileUtils.searchNotePageIndexes(this, docInfo, filter, callback);
        if (callback != null) {
            callback.onEnd(results);
        }
        return results;
    }

    public boolean selectedCopy(boolean offset) {
        List<Material> mtrs = getSelectedMaterials();
        return copySelected(offset, mtrs, null);
    }

    public boolean selectedDelete(boolean fromSave) {
        return PanelDispatcher.selectedDelete(this, fromSave);
    }

    public boolean selectedDown(boolean fromSave) {
        List<Material> mtrs = getSelectedMaterials();
        return selectMaterials(fromSave, mtrs);
    }

    public boolean selectedSetFillColor(boolean fromSave, int color) {
        List<Material> mtrs = getSelectedMaterials();
        return setMaterialsFillColor(fromSave, color, mtrs);
    }

    public boolean selectedSetPaintColor(boolean fromSave, int color) {
        List<Material> mtrs = getSelectedMaterials();
        return setMaterialsColor(fromSave, color, mtrs);
    }

    public boolean selectedUp(boolean fromSave) {
        List<Material> mtrs = getSelectedMaterials();
        return deleteSelected(fromSave, mtrs);
    }

    public void sendInsertImageEvent(Image image) {
        if (!isInRoom()) {
            return;
        }

        // A room lock is requested before image event 8 is sent. Its callback applies the lock
        // type and state it reports. Outside a room nothing is sent.
        netManager.lockEvent(true, (type, locked) -> {
            setRoomLock(type, locked);
        });
        handleEventListener(8, null, image);
    }

    /**
     * The other insert events go out without taking a room lock.
     */
    public void sendInsertPPTEvent(PPTMaterial pPTMaterial) {
        if (!isInRoom()) {
            return;
        }

        handleEventListener(39, null, pPTMaterial);
    }

    public void sendInsertPdfEvent(PdfMaterial plugin) {
        if (!isInRoom()) {
            return;
        }
        handleEventListener(40, null, plugin);
    }

    public void sendInsertTextEvent(Text text) {
        if (!isInRoom()) {
            return;
        }
        handleEventListener(43, null, text);
    }

    public void sendInsertWordEvent(WordMaterial wordMaterial) {
        if (!isInRoom()) {
            return;
        }
        handleEventListener(41, null, wordMaterial);
    }

    public void sendOfficeExportImage(OfficeMaterial material, int pageIndex) {
        netManager.sendOfficeExportImage(material, pageIndex);
    }

    public void sendOfficeSetPage(OfficeMaterial material, int pageIndex) {
        netManager.sendOfficeSetPage(material, pageIndex);
    }

    public void setActionDone() {
        actionDone = true;
    }

    public void setAutoShape(boolean enabled) {
        autoShape = enabled;
    }

    public void setBackgroundAssist(BackgroundAssist backgroundAssist) {
        NotePage currentPage = getCurrentPage();
        if (currentPage != null) {
            currentPage.pageInfo.backgroundAssist = backgroundAssist;
            setDirty(true);
        }
        // Marks the note dirty even when there is no current page.
        setDirty(true);
    }

    public void setBackgroundColor(int color) {
        setPageBackgroundColorValue(color);
        // Running colour animations are cancelled before painting, so they cannot draw over the
        // new colour afterwards.
        if (backgroundSwitchAnimator != null && backgroundSwitchAnimator.isRunning()) {
            backgroundSwitchAnimator.cancel();
        }
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        drawBackgroundColor(getBackgroundCanvas(), color);
        setDirty(true);
    }

    public void setBackgroundGridLineColorAlpha(int i) {
        NotePage currentPage = getCurrentPage();
        if (currentPage == null) {
            return;
        }
        currentPage.setBackgroundAlpha(i);
        drawBackground();
        drawScreen();
        setDirty(true);
    }

    public void setBadTouch(boolean bad) {
        badTouch = bad;
    }

    public void setBeyondPaper(boolean enabled) {
        beyondPaper = enabled;
    }

    public void setBigPenInfo(SizePenInfo sizePenInfo) {
        bigPenInfo = sizePenInfo;
    }

    public void setBigPenMaxSize(float size) {
        bigPenMaxSize = size;
    }

    /**
     * Drawn at the origin without scaling. Nothing is drawn while no background canvas exists.
     */
    public void setBoarBackgroundBitmap(Bitmap bitmap) {
        if (backgroundCanvas != null) {
            getBackgroundCanvas().drawBitmap(bitmap, 0.0f, 0.0f, new Paint());
        }
    }

    public void setBoard(View view) {
        board = view;
    }

    public int setBoardBackgroundColor(int color) {
        return setBoardBackgroundColor(color, false, true);
    }

    public void setBusy(boolean busy) {
        // Leaving the busy state also resets actionDone. The listener is always notified on the UI
        // thread.
        if (!busy) {
            resetActionDone();
        }
        this.busy = busy;
        if (busyListener != null) {
            Utils.runInUIThread((value) -> {
                notifyBusyListener(value);
            });
        }
    }

    public void setClickLinkJump(boolean enabled) {
        clickLinkJump = enabled;
    }

    public void setCompletedDraw(boolean completed) {
        completedDraw = completed;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setContinuousPages(boolean enabled) {
        continuousFixed = enabled;
    }

    public void setCurrentPageIndex(int index) {
        // Out-of-range indexes are ignored without any notice.
        if (index < 0 || index >= pageCount()) {
            return;
        }
        updatePageIndex(index);
        runInBackground(index);
    }

    /**
     * These setters return this so that defaults can be chained.
     */
    public PanelManager setDefaultBackgroudInterval(int interval) {
        defaultBackgroundInterval = interval;
        return this;
    }

    public PanelManager setDefaultBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public PanelManager setDefaultBackgroundMode(int mode) {
        backgroundMode = mode;
        return this;
    }

    public PanelManager setDefaultBackgroundMovable(boolean movable) {
        backgroundMovable = movable;
        return this;
    }

    public void setDefaultStickyColor(int color) {
        defaultStickyColor = color;
    }

    /**
     * noteState must be non-null. Every call sets autoSave, even when clearing the flag.
     */
    public void setDirty(boolean dirty) {
        DocumentInfo documentInfo = noteState;
        boolean oldDirty = documentInfo.modified;
        documentInfo.modified = dirty;
        documentInfo.autoSave = true;
        NotePage curPage = getCurrentPage();
        // The page flag is only ever raised here, never cleared.
        if (curPage != null && dirty) {
            curPage.setDirty(dirty);
            if (dirty) {
                curPage.setUsnEnabled(true);
            }
        }
        // Listeners hear only the clean-to-dirty transition, not repeated dirty calls or clearing.
        if (!oldDirty && dirty) {
            notifyPageChanged(false);
        }
    }

    public void setDoubleClickForUndo(boolean enabled) {
        doubleClickUndo = enabled;
    }

    public void setDraging(boolean dragging1) {
        // Starting or stopping a drag cancels any pending long press.
        removeLongMessage();
        dragging = dragging1;
    }

    public void setDrawCellBackground(boolean enabled) {
        drawCellBackground = enabled;
    }

    public void setDrawSelector(boolean draw) {
        drawSelector = draw;
    }

    public void setElePenMove(boolean enabled) {
        elePenMove = enabled;
    }

    public void setEnableAssistCover(boolean enabled) {
        assistCover = enabled;
        drawScreen();
    }

    public void setEnableDoubleClickZoom(boolean enabled) {
        doubleClickZoom = enabled;
    }

    public void setEnableFingerPen(boolean enabled) {
        drawEnabled3 = enabled;
    }

    public PanelManager setEnableOffice(boolean enabled) {
        officeEnabled = enabled;
        return this;
    }

    public void setEnablePathPrediction(boolean enabled) {
        pathPrediction = enabled;
    }

    public void setEnablePressureEraser(boolean enabled) {
        pressureEraser = enabled;
    }

    public void setEnableScale(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setEraseBack(boolean eraseBack1) {
        eraseBack = eraseBack1;
    }
}
