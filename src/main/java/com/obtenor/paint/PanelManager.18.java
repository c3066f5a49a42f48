package com.obtenor.paint;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import com.google.gson.annotations.SerializedName;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteWareInfo;
import com.obtenor.paint.gson.SizePenInfo;
import com.obtenor.paint.bitmapcache.HandwritingRecognizer;
import com.obtenor.paint.bitmapcache.NoteFileUtils;
import com.obtenor.paint.bitmapcache.PdfPageCache;
import com.obtenor.paint.stream.SourceReader;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import app.cloud.NetStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.caldavan.paint.drawable.OfficeMaterial;
import org.opencv.core.Point;

/**
 * draw path ,page ,background etc
 *
 */
public class PanelManager {

    public static final String BACKUP_NOTE_DIR;
    private static int defaultScrollRange;
    private int backgroundColor = -13419714;
    private int defaultBackgroundInterval = 35;//mm;
    private boolean forceBetterSteel = false;
    List<Point> touchPoints = new ArrayList<>();
    private int penCurveLevel = PanelConfig.defaultMode;
    private boolean moveEraser = false;
    private View board = null;
    private boolean enabled = true;
    private int status = 5;
    private Canvas tempCanvas = new Canvas();
    private List<NotePage> pages = new ArrayList<NotePage>();
    /**
     * Starts with no permits, so the dispatch thread blocks until the first event is released.
     * Every entry added to pendingEvents should be paired with exactly one release.
     */
    private Semaphore eventSemaphore = new Semaphore(0);
    /**
     * Guarded by synchronizing on the list itself; any code touching it must hold that lock.
     */
    private List<PendingEvent> pendingEvents = new ArrayList<>();
    private int canvasWidth = 0;
    private int canvasHeight = 0;
    private OnEventListener eventListener = null;
    private float screenX = 0.0F;
    private float screenY = 0.0F;
    private boolean bIsLarger = false;
    private List<OnDrawEventListener> drawEventListeners = new ArrayList<>();
    private List<OnTouchListener> touchListeners = new ArrayList<>();
    //for mouse handle
    private boolean elePenMove = false;
    private boolean fingerErase = false;
    private SizePenInfo littlePenInfo = new SizePenInfo();
    private SizePenInfo bigPenInfo = new SizePenInfo();
    private float littlePenMaxSize = 0.00037F;
    boolean autoSave = false;
    Boolean drawPending;
    Boolean refreshPending;
    boolean bitmapDeferred;
    private Bitmap moveBitmap;
    private MoveShape moveShape;
    private Boolean isMoveLoaded;
    private boolean bitmapBusy;
    private AtomicInteger busyCounter;
    private boolean cacheValid;
    Paint bitmapPaint;
    TransformMatrix backgroundMatrixHolder;
    Matrix screenMatrix;
    Matrix drawMatrix;
    PaintFlagsDrawFilter drawFilter;
    private boolean bitmapScreen;
    float canvasWidth2;
    int bitmapCount;
    private boolean drawSelector;
    private Paint backgroundPaint;
    boolean inNetPaint;
    private long millionSecond;
    private int maxStepCount;
    private float lastTouchDistance;
    private TransformMatrix lastPage;
    private SwipeOrientation swipeOrientation;
    private int highlightColor;
    private boolean scrollEnabled;
    private boolean scrolling;
    private ValueAnimator scrollAnimator;
    private ValueAnimator scaleAnimator;
    private List<OnPenColorChangedListener> penColorChangedListeners;
    private int markColor;
    private int linkColor;
    private float lineWidth;
    private boolean autoFit;
    private ActionRecord continuousHistory;
    private boolean beyondPaper;
    private boolean continuousFixed;
    private String currentPageText;
    private ArrayList<MaterialList.OnElementChangedListener> elementChangedListeners;
    private MaterialList.OnElementChangedListener<Material> materialChangeListener;
    private boolean beginSelect;
    private boolean oldPen;
    // set true will invalids shape move
    private boolean inkVisible;
    private boolean selectEnabled;
    private boolean eraseEnabled;
    private boolean moveEnabled;
    private boolean phoneMode;
    private FingerErase fingerEraseTask;
    private PdfPageCache.PageLinks pageLinks;
    private BackupThread backupThread;
    private NotePage selectedPage;
    private int deletedPageIndex;
    boolean erasing;
    private AtomicBoolean savingCurrentNote;
    public boolean mErrorNote;
    private Boolean fileLock;
    private AtomicInteger loadingCount;
    private List<Integer> pageIndexList;
    private int currentScrollRange;
    FunPenAction funPenAction;
    List<FunPen> funPens;
    List<Pen> pens;
    private boolean pathPrediction;
    private boolean syncNoteDrawing;
    private int maxCacheSize;
    private boolean cacheEnabled;
    private boolean longPressed;
    private int selectorColor;
    private boolean longPressEnabled;
    private int longPressTimeout;
    private int touchSlop;
    private long lastSyncTime;
    PanelHandler mHandler;
    TransformMatrix tempMatrix;
    private boolean doubleClicked;
    private boolean multiTouch;
    private boolean touchEnabled;
    private boolean pageChanging;
    private CoverLayoutReceiver coverLayoutReceiver;
    private OnUpgradeProListener upgradeProListener;
    private JumpLinkerListener jumpLinkerListener;
    private int horizontalOffset;
    private int verticalOffset;
    private boolean offsetWindow;
    private boolean officeMode;
    private DisplayMetrics displayMetrics;
    private List<OnOfficeModeListener> officeModeListeners;
    private OfficeMaterial officeMaterial;
    private TransformMatrix officeMatrix;
    private boolean officeEditable;
    private OfficeMaterial editingOfficeMaterial;
    private List<OfficeMaterial> officeMaterials;
    private List<OnNotePageChanged> notePageListeners;
    private WorkMode workMode;
    private String noteTitle;
    private String searchPattern;
    private boolean readOnly;
    private OnScrollListener scrollListener;

    public PanelManager() {
        Boolean falseValue = Boolean.FALSE;
        drawPending = falseValue;
        refreshPending = falseValue;
        bitmapDeferred = false;
        moveBitmap = null;
        moveShape = new MoveShape();
        isMoveLoaded = falseValue;
        bitmapBusy = false;
        busyCounter = new AtomicInteger();
        cacheValid = true;
        bitmapPaint = new Paint();
        backgroundMatrixHolder = new TransformMatrix();
        screenMatrix = new Matrix();
        drawMatrix = new Matrix();
        // Clears no flags and adds anti-aliasing and bitmap filtering to every paint drawn through
        // a canvas that uses this filter.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        bitmapScreen = false;
        canvasWidth2 = 0.0F;
        bitmapCount = 0;
        drawSelector = true;
        backgroundPaint = new Paint();
        inNetPaint = false;
        millionSecond = 0L;
        maxStepCount = -1;
        lastTouchDistance = 0.0F;
        lastPage = new TransformMatrix();
        swipeOrientation = SwipeOrientation.VERTICAL;
        highlightColor = -12532481;
        scrollEnabled = true;
        scrolling = false;
        scrollAnimator = null;
        scaleAnimator = null;
        penColorChangedListeners = new ArrayList<>();
        markColor = -504764;
        linkColor = -10896368;
        lineWidth = 2.0F;
        autoFit = true;
        continuousHistory = new ActionRecord();
        beyondPaper = true;
        continuousFixed = true;
        currentPageText = "0";
        elementChangedListeners = new ArrayList<>();
        materialChangeListener = new MaterialList.OnElementChangedListener<Material>() {
            @Override
            public void onElementAdded(Material element) {
                // Keeps officeMaterials in step with the OfficeMaterial entries of the material
                // list it listens to. Other material types are ignored.
                if (element instanceof OfficeMaterial) {
                    officeMaterials.add((OfficeMaterial) element);
                }
            }

            @Override
            public void onElementRemoved(Material element) {
                if (element instanceof OfficeMaterial && officeMaterials.contains(element)) {
                    // List.remove drops only the first match. A material added twice stays listed
                    // once after one removal.
                    officeMaterials.remove(element);
                }
            }

            @Override
            public void onElementsAdded(Collection elements) {
                // The collection is raw, so each element is checked by type before it is cast.
                for (Object element : elements) {
                    if (element instanceof OfficeMaterial) {
                        officeMaterials.add((OfficeMaterial) element);
                    }
                }
            }

            @Override
            public void onElementsRemoved(Collection elements) {
                for (Object element : elements) {
                    if (element instanceof OfficeMaterial) {
                        // Removing an element that is not listed has no effect, so no contains
                        // check is needed here.
                        officeMaterials.remove(element);
                    }
                }
            }
        };
        beginSelect = false;
        oldPen = false;
        inkVisible = true;
        selectEnabled = true;
        eraseEnabled = true;
        moveEnabled = true;
        phoneMode = false;
        fingerEraseTask = new FingerErase();
        pageLinks = null;
        backupThread = new BackupThread();
        selectedPage = null;
        deletedPageIndex = 0;
        erasing = false;
        savingCurrentNote = new AtomicBoolean(false);
        mErrorNote = false;
        fileLock = Boolean.TRUE;
        loadingCount = new AtomicInteger();
        pageIndexList = new ArrayList<>();
        // Copied once at construction. Later changes to the static value do not reach an existing
        // instance.
        currentScrollRange = defaultScrollRange;
        funPenAction = new FunPenAction();
        funPens = new ArrayList<>();
        pens = new ArrayList<>();
        new ArrayList<>();
        pathPrediction = false;
        syncNoteDrawing = false;
        maxCacheSize = 100;
        cacheEnabled = true;
        longPressed = false;
        selectorColor = -14654801;
        longPressEnabled = true;
        longPressTimeout = 650;
        touchSlop = 5;
        lastSyncTime = 0L;
        mHandler = new PanelHandler(this);
        tempMatrix = new TransformMatrix();
        doubleClicked = false;
        multiTouch = false;
        touchEnabled = true;
        pageChanging = false;
        coverLayoutReceiver = null;
        upgradeProListener = null;
        jumpLinkerListener = null;
        horizontalOffset = 0;
        verticalOffset = 0;
        offsetWindow = false;
        officeMode = false;
        displayMetrics = null;
        officeModeListeners = new ArrayList<>();
        officeMaterial = null;
        officeMatrix = new TransformMatrix();
        officeEditable = true;
        editingOfficeMaterial = null;
        officeMaterials = new ArrayList<>();
        notePageListeners = new ArrayList<>();
        workMode = WorkMode.normal;
        noteTitle = "";
        searchPattern = "";
        readOnly = false;
        scrollListener = null;
    }

    // ACTION_CANCEL or ACTION_OUTSIDE
    private boolean isCancelOrOutsideEvent(int action) {
        return action == 3 || action == 4;
    }

    // cancel, outside, pointer up, hover move or move
    private boolean isMoveOrEndEvent(int action) {
        return action == 3 || action == 4 || action == 6 || action == 7 || action == 2;
    }

    private void handleTouchEvent(MotionEvent event) {}

    /**
     * The file name is relative to a note's directory.
     */
    public static String getNoteActionRecorderFileRelativePath() {
        return "action_recorder.json";
    }

    public static String getNoteDataInfoFileRelativePath() {
        return "note_data.json";
    }

    public static String getNoteWareInfoFileRelativePath() {
        return "note.flag";
    }

    public static long getSyncSafeIntervalTime() {
        // 5 * 60 * 1000 = 300000 ms, five minutes. This stays within int range before widening to
        // long.
        return 5 * 60 * 1000;
    }

    public static void initLibs(Context context) {
    }

    /**
     * Compares the whole action code; pass getActionMasked() so that pointer-index bits do not
     * hide the action.
     */
    public static final boolean isDownEvent(int event) {
        return event == MotionEvent.ACTION_DOWN;
    }

    public static final boolean isMoveEvent(int event) {
        return event == MotionEvent.ACTION_MOVE;
    }

    public static final boolean isUpEvent(int event) {
        return event == MotionEvent.ACTION_UP;
    }

    void updatePage(int pageIndex, boolean enable) {}

    public boolean deletePageFromRecyle(int pageIndex) {
        return false;
    }

    public void freeAwayPages() {}

    public float getOffsetXForScreen(TransformMatrix page, float drawPageOffsetX) {
        // The page is not consulted; the result is the negated offset, so 120 gives -120.
        return -drawPageOffsetX;
    }

    public float getOffsetYForScreen(TransformMatrix page, float drawPageOffsetY) {
        return -drawPageOffsetY;
    }

    public Bitmap getPagePartBimtap(NotePage page, Bitmap bitmap, int w, int h, Rect rect) {
        return null;
    }

    public Bitmap getPageRecycleBitmap(int pageIdx, Bitmap swapBmp, int w, int h) {
        return null;
    }

    public Bitmap getPageRecycleBitmap(NotePage page, Bitmap swapBmp, int w, int h, boolean z2, boolean z3) {
        return null;
    }

    public String getSerial() {
        return "";
    }

    public boolean isSlowDraw() {
        return false;
    }

    public boolean restorePageFromRecyle(int pageIndex) {
        return false;
    }

    public void setBitmapScreen(boolean screen) {
    }

    public void setMinAutoShapeDistance(int min) {
    }

    public PanelManager setPhone(boolean isPhone) {
        return this;
    }

    public boolean syncNote(NetStorage storage, String path, SyncNoteConflictHandle handle) {
        return true;
    }

    void refreshState() {}

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so any Throwable passes through unchanged. At a call site T is
        // inferred as RuntimeException, so checked exceptions need no throws clause. The return
        // type lets callers write "throw rethrow(e)" to end a branch.
        throw (T) thrown;
    }

    public interface OnScrollListener {
        void onScrollEnd(PanelManager panelManager, ScrollEndState scrollEndState);

        void onScrollStateChanged(PanelManager panelManager, ScrollState scrollState);

        void onScrolling(PanelManager panelManager, RectF previousVisiblePageRangeF);
    }

    public enum ScrollEndState {
        top, halfTop, bottom, halfBottom, middle
    }

    public enum ScrollState {
        idle, scrolling
    }

    public interface SyncNoteConflictHandle {
        SyncNoteSelection onNoteConflict(NoteInfo local, NoteInfo server);

        SyncNoteDeleteSelection onNoteDeleteConflict(NoteInfo info);

        SyncNoteWareSelection onNoteWareConflict(NoteWareInfo local, NoteWareInfo server);

        void onSyncEnd(boolean success);

        void onSyncStart();
    }

    public interface SyncNoteCheckHandle {
        SyncNoteCheckSelection hasUpdate(String file);

        void onEnd(String file);
    }

    public enum SyncNoteCheckSelection {
        update, keepAndDeleteCloud, nothing
    }

    public enum SyncNoteDeleteSelection {
        delete, upload
    }

    public enum SyncNoteWareSelection {
        merge, abort
    }

    public enum SyncNoteSelection {
        both, local, server
    }

    public interface OnSearchPageListener {
        boolean clearPage(NotePage pages);

        void onEnd(List<Integer> note);

        boolean onFound(NotePage pages);

        boolean onNext(int currentPage);
    }

    public interface OnSearchNoteListener {
        void onEnd(List<String> notes);

        boolean onFound(NoteInfo notes);

        boolean onNext(NoteInfo next);
    }

    public enum WorkMode {
        normal,
        templateEditing,
        reading
    }

    public interface OnNotePageChanged {
        void onChanged(boolean bLarger);

        void onReset();
    }

    public interface OnOfficeModeListener {
        void exitOfficeMode();

        void showOfficeMode();
    }

    public interface JumpLinkerListener {
        void onJumpOther(float mX, float mY, LinkInfo selectLink);
    }

    public interface OnUpgradeProListener {
        void onUpgradePro();
    }

    private class CoverLayoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XLog.dbg("panel event: " + action);
            if ("action.panel.set.cover_layout".equals(action)) {
                // Cover layout requests are ignored while isMark() is true.
                if (isMark()) {
                    return;
                }
                String colorText = intent.getStringExtra("cover_layout:color");
                // A missing extra means disable.
                boolean enable = intent.getBooleanExtra("cover_layout:enable", false);
                try {
                    // An absent or malformed color string makes Color.parseColor throw. The error
                    // is logged, and neither the cover layout nor the redraw happens.
                    int color = Color.parseColor(colorText);
                    XLog.dbg("set cover #%x " + enable, Integer.valueOf(color));
                    PenAction.setCoverLayout(enable, color);
                    reDraw();
                } catch (Exception e) {
                    XLog.error("cover layout", e);
                }
            }
        }
    }

    public interface OnLinkListener {
        void onLinkEvent(boolean link);
    }

    public interface OnCopyListener {
        void onCopyListener(boolean copied);
    }

    public static class SearchPageResult {
        public int index;
        public NotePage page;
    }

    public static class MoveShape {
        public float scale;
        public Rect rect = new Rect();

        @Override
        public String toString() {
            return "MoveShape: " + rect + ", scale: " + scale;
        }
    }

    private class BackupThread extends Thread {
        private void backupAll(Object o) throws Exception {
            HandwritingRecognizer.indexAllNotes(PanelManager.this);
        }

        @Override
        public void run() {
            XLog.dbg("run backup thread");
            File backupDir = new File(BACKUP_NOTE_DIR);
            if (backupDir.exists()) {
                try {
                    // At startup, every resource directory under the backup folder is a candidate
                    // for deletion. A candidate is struck off when some note still refers to it.
                    List<String> files = NoteFileUtils.syncNodeFiles(backupDir.getAbsolutePath());
                    List<String> backupResDirs = FileUtils.listDirs(backupDir);
                    for (String f : files) {
                        NoteInfo noteInfo = getNoteInfo(f);
                        if (noteInfo != null) {
                            File resDir = new File(noteInfo.getResWithDir());
                            if (resDir.exists()) {
                                // This removes only an entry whose string equals the absolute path
                                // exactly, so the listed directories must use the same absolute
                                // form.
                                backupResDirs.remove(resDir.getAbsolutePath());
                            }
                        }
                    }
                    for (String dir : backupResDirs) {
                        // Only leftovers that NoteInfo.isResDir accepts are deleted; any other
                        // directory in the backup folder is left in place.
                        if (NoteInfo.isResDir(dir)) {
                            XLog.dbg("delete unused: " + dir);
                            FileUtils.deleteDirectory(new File(dir));
                        }
                    }
                } catch (Exception e) {
                    XLog.error("delete unsed", e);
                }
            }
            int displayFlag = 0;
            // Wakes every 15 minutes (900000 ms) until isDestroy() is true. Errors, including an
            // interrupted sleep, are ignored and the loop carries on.
            while (!isDestroy()) {
                try {
                    Thread.sleep(15 * 60 * 1000);
                    XLog.dbg("backup....");
                    if (isInNoteDir(getNotePath())) {
                        refreshNotePath(getNotePath());
                    }
                    // displayFlag counts wake-ups, so indexing runs on every fourth one, about
                    // once an hour, and only when an index already exists. It runs on its own
                    // thread so the backup loop is not held up.
                    if (++displayFlag % 4 == 0 && HandwritingRecognizer.hasIndex()) {
                        Utils.runInNewThread(o -> backupAll(o));
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public interface OnSaveRestoreProgressListener {
        void onSaveRestoreProgress(int progress);
    }

    public interface ContinuousPageRunner {
        boolean run(NotePage targetPage, TransformMatrix targetMatrix, int offset);
    }

    public interface OnPenColorChangedListener {
        void onPenColorChanged(int penColor);
    }

    public enum SwipeOrientation {
        VERTICAL,
        HORIZONTAL,
        CONTINUOUS
    }

    class PageRange2 {
        /**
         * Starts inverted so the first index compared replaces both bounds. If no index is ever
         * recorded, firstIndex stays greater than lastIndex, which marks an empty range.
         */
        int firstIndex = Integer.MAX_VALUE;
        int lastIndex = -1;
    }

    class FingerMotion {
        MotionEvent event;
        boolean handled;
    }

    public interface EraseListener {
        void onEnd();

        void onErase(float x1, float y1, float x2, float y2);
    }

    public enum SmartMode {
        auto,
        size,
        material,
        inverse,
        selection;

        /**
         * This int overload sits beside the generated valueOf(String). Values 0 to 4 match the
         * declaration order, so 2 gives material and 4 gives selection. Value 1 and every
         * out-of-range value, such as -1 or 9, fall to size.
         */
        public static SmartMode valueOf(int value) {
            switch (value) {
                case 0:
                    return auto;
                case 2:
                    return material;
                case 3:
                    return inverse;
                case 4:
                    return selection;
                default:
                    return size;
            }
        }
    }

    public interface SizePenChangedListener {
        void penChanged(SizePen pen);
    }

    public enum SizePen {
        Little,
        Big
    }

    public interface OnTouchListener {
        void onTouchListener(PanelManager panelManager, MotionEvent event);
    }

    public interface OnDrawEventListener {
        void onDrawEventListener(Rect rect);
    }

    public enum PenType {
        /**
         * The serialized names match toValue(), so JSON holds the same numbers as the int form.
         * get(toValue()) returns the same constant.
         */
        @SerializedName("0") TYPE_STEEL_PEN,
        @SerializedName("1") TYPE_NITE_WRITER,
        @SerializedName("2") TYPE_BRUSH;

        public static PenType get(int value) {
            switch (value) {
                case 1:
                    return TYPE_NITE_WRITER;
                case 2:
                    return TYPE_BRUSH;
                // Unknown values, such as 5 or -1, read back as the steel pen rather than failing.
                default:
                    return TYPE_STEEL_PEN;
            }
        }

        public int toValue() {
            if (this == TYPE_BRUSH) {
                return 2;
            }
            if (this == TYPE_NITE_WRITER) {
                return 1;
            }
            return 0;
        }
    }

    public interface OnEventListener {
        void onEvent(int event, List<? extends SourceReader> addedPaths, Object data);
    }

    private class PendingEvent {
        int eventType;
        List<? extends SourceReader> eventData;
        Object data;

        public PendingEvent(int eventType, List<? extends SourceReader> addedPaths, Object data) {
            this.eventType = eventType;
            this.eventData = addedPaths;
            this.data = data;
        }
    }

    private class EventDispatchThread extends Thread {
        @Override
        public void run() {
            // An interrupt or a NoSuchElementException is swallowed and the outer loop starts
            // waiting again, so this thread keeps running once started.
            while (true) {
                try {
                    while (true) {
                        // Each permit released on eventSemaphore stands for one queued event. A
                        // wake-up that finds the queue empty goes back to waiting instead of
                        // failing, so a surplus permit is harmless.
                        eventSemaphore.acquire();
                        PendingEvent event;
                        synchronized (pendingEvents) {
                            if (pendingEvents.size() <= 0) {
                                continue;
                            }
                            // Events leave in the order they were queued. The listener runs
                            // outside the lock, so a slow listener never blocks code that adds to
                            // pendingEvents.
                            event = pendingEvents.remove(0);
                        }
                        // When no listener is set, the event has already been removed and is
                        // dropped rather than kept for a later listener.
                        if (event != null && eventListener != null) {
                            eventListener.onEvent(event.eventType, event.eventData, event.data);
                        }
                    }
                } catch (InterruptedException | NoSuchElementException e) {
                }
            }
        }
    }

    public interface OnPageChangedListener {
        void onPageChanged(PanelManager panel, int page);
    }

    public interface OnModeChangedListener {
        void onModeChanged(int mode);
    }

    public interface OnActionChangedListener {
        void onActionChanged(PanelManager panel, int actionId, int actionStatus);
    }

    public interface OnStatusChangedListener {
        void onStatusChangedListener(int penStatus);
    }

    public interface OnScaleChangedListener {
        void onScaleChangedListener(float newScale);
    }

    /**
     * A class with empty bodies rather than an interface, so a subclass overrides only the
     * callbacks it needs.
     */
    public static class OnNoteChangedListener {
        public void onCloudSyncEnd(boolean success, boolean changed) {
        }

        public void onCloudSyncLogin() {
        }

        public void onCloudSyncLogout() {
        }

        public void onCloudSyncStart() {
        }

        public void onNoteContentChanged(PanelManager pm) {
        }

        public void onNotePageInfoChanged(PanelManager pm, NotePage page, int pageIndex) {
        }

        public void onNotePathChanged(PanelManager pm, String path) {
        }

        public void onPageDeleted(PanelManager pm, int pageIndex, NotePage page) {
        }

        public void onShapeMatrixMoved(PanelManager pm) {
        }

        public void onSizedChanged(PanelManager pm) {
        }

        public void onTempPageChanged(int pageIndex) {
        }

        public void onWorkModeChanged(PanelManager pm, WorkMode workMode) {
        }
    }

    public interface OnSelectMoveListener {
        void onSelectDown();

        void onSelectMove(Rect rect);

        void onSelectRelease(Rect rect);
    }

    public interface OnDoubleClickListener {
        boolean onDoubleClick(float x, float y);
    }

    public interface OnLongPressedListener {
        boolean onLongPressed(MotionEvent e);
    }

    public interface OnBusyListener {
        void onBusyListener(boolean bBusy);
    }

    public enum HandWriteMode {
        RIGHT_HAND,
        LEFT_HAND
    }
}
