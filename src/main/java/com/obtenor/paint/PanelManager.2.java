package com.obtenor.paint;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.action.SelectAction;
import com.obtenor.paint.bitmapcache.DataVersion;
import com.obtenor.paint.bitmapcache.HandwritingRecognizer;
import com.obtenor.paint.bitmapcache.NoteFileUtils;
import com.obtenor.paint.bitmapcache.PageEventReporter;
import com.obtenor.paint.bitmapcache.PdfPageCache;
import com.obtenor.paint.bitmapcache.StrokeBeautifier;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.SizePenInfo;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import app.cloud.e_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.caldavan.kit.LibreOfficeKit;
import org.caldavan.paint.drawable.OfficeMaterial;
import org.opencv.core.Point;

/**
 * 画板管理接口
 */
public class PanelManager {

    static {
        // Runs once when the class loads, before any panel is created.
        ActionRegistry.registerAll();
        // remove the storage directory once it turns out to be empty
        Utils.runInNewThread(10000, o -> {
            String storageDir = addNoteDir("storage");
            // The storage directory is only removed when listing it returns nothing, so existing
            // files are never deleted.
            if (NoteFileUtils.listFiles(new File(storageDir)).isEmpty()) {
                FileUtils.deleteDirectory(new File(storageDir));
            }
        });
        new Rect();
    }

    private static boolean officeEnabled = false;

    /**
     * Read once at class load. Every path below is built on it and does not change afterwards.
     */
    public final static String SD_DIR = Environment.getExternalStorageDirectory().getPath();
    public final static String NOTE_DIR = SD_DIR + "/CloudBoard/";
    public final static String NOTE_FILE_DIR = SD_DIR + "/CloudBoard/note/";
    public final static String PDF_DOC_DIR = SD_DIR + "/CloudBoard/note/.pdf/";
    public final static String PDF_OCR_DOC_DIR = SD_DIR + "/CloudBoard/note/.pdf/ocr";
    public final static String TEMPLATE_DIR = SD_DIR + "/CloudBoard/template/";
    public final static String TEMP_DIR = SD_DIR + "/CloudBoard/temp/";
    public final static String PDF_CACHE_DIR = SD_DIR + "/CloudBoard/.pdfcache/";
    /**
     * These two directories have no trailing slash, unlike the ones above, so anything appended to
     * them must start with one.
     */
    public final static String BACKUP_NOTE_DIR = SD_DIR + "/CloudBoard/backup";    //备份目录
    public final static String RECYCLED_NOTE_DIR = SD_DIR + "/CloudBoard/recycled";    //回收站目录
    public final static String LOG_FILE = SD_DIR + "/examplecorp/log.txt";
    /**
     * NOTE_FILE_DIR already ends with "/", so this path holds a doubled separator, which
     * java.io.File treats as a single one.
     */
    public final static String NOTE_WARE_INFO_FILE_PATH = NOTE_FILE_DIR + "/note.flag";
    public final static String NOTE_WARE_INFO_FILE_BACKUP_PATH = NOTE_DIR + "/note.flag";
    public final static String NET_SYNC_TEMP_FILE_PATH = TEMP_DIR + "/net.temp";
    public final static String PASTER_MATERIALS_TEMP_FILE_PATH = TEMP_DIR + "/paster.temp";
    public final static String PASTER_PAGE_TEMP_FILE_PATH = TEMP_DIR + "/paster_page.temp";
    public final static String PASTER_PAGE_TEMP_FILE_DIR = TEMP_DIR + "/paster_page";
    public final static String NOTE_DATA_INFO_FILE_PATH = NOTE_FILE_DIR + "/note_data.json";
    public final static String NOTE_ACTION_RECORDER_FILE_PATH = NOTE_FILE_DIR + "/action_recorder.json";
    public final static int CURRENT_NOTE_VERSION = DataVersion.latest.getValue();

    static List<OnNoteChangedListener> noteChangedListeners = new ArrayList<OnNoteChangedListener>();
    public static float MAX_MOVE_DISTANCE = 200.0F;
    private static boolean simpleMode = false;
    private static String defaultStyle = "common";
    private static float[][] eraseSizeLevels = new float[][]{{24.0F, 150.0F, 100.0F}, {5.2F, 100.0F, 70.0F}, {3.5F, 50.0F, 35.0F}};
    private static float[][] eraseRadiusLevels = new float[][]{{0.06F, 150.0F, 100.0F}, {0.023F, 100.0F, 70.0F}, {0.018F, 50.0F, 35.0F}};
    public static int BASE_FILTER_TOUCH_EVENT_TIME = 500;
    public static int FILTER_TOUCH_EVENT_TIME = 500;
    private static float globalScale = 1.0F;
    public final static String LOGIN_FILE = NOTE_DIR + "/notel";
    private static int maxPreloadRange = 8;
    private static int defaultPreloadRange = 5;
    /**
     * 131072 is 2^17, a single bit, so it can be combined with other flags in eventFlags.
     */
    public static int EVENT_FLAG_NET = 131072;
    static int eventFlags = 0;
    private static OnCopyListener copyListener = null;
    static OnLinkListener linkListener = null;
    static LinkInfo linkInfo = null;
    private static boolean whitePenMode = false;
    private static boolean importantNote = false;
    private static boolean noCaochu = false;
    private static GlobalSettings globalSettings = new GlobalSettings();
    private static e_2 sharedHandle = null;
    private static boolean cloudBoardType4 = false;
    static List<PanelManager> instances = new ArrayList<>();

    private SelectAction selectAction;
    private float scaleThreshold = 0.1F;
    List<Point> touchPoints = new ArrayList<>();
    private OnStatusChangedListener statusListener = null;
    StrokeBeautifier strokeBeautifier = null;
    HandwritingRecognizer inputHandler = new HandwritingRecognizer(this);
    private boolean offsetWindow = false;
    private boolean inkVisible = true;
    private OnTouchListener touchListener = null;
    private boolean fingerErase = false;
    private SizePenInfo littlePenInfo = new SizePenInfo();
    private SizePenInfo bigPenInfo = new SizePenInfo();
    private float littlePenMaxSize = 0.00037F;

    public interface OnScrollListener {
        void onScrolling(PanelManager panel, RectF visibleRect);
        void onScrollStateChanged(PanelManager panel, ScrollState state);
        void onScrollEnd(PanelManager panel, ScrollEndState state);
    }

    public enum WorkMode {
        normal,
        templateEditing,
        reading
    }

    public interface OnNotePageChanged {
        void onChanged(boolean isAdd);
        void onReset();
    }

    public interface OnOfficeModeListener {
        void showOfficeMode();
        void exitOfficeMode();
    }

    public interface JumpLinkerListener {
        void onJumpOther(float x, float y, LinkInfo linkInfo);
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
                // Cover layout broadcasts are ignored entirely while isMark() is true.
                if (PanelManager.this.isMark()) {
                    return;
                }
                String colorText = intent.getStringExtra("cover_layout:color");
                boolean enable = intent.getBooleanExtra("cover_layout:enable", false);
                try {
                    // Color.parseColor throws on a missing or unrecognised color string, and that
                    // is caught below. A request carrying enable false still needs a parseable
                    // color, or the cover layout stays as it was.
                    int color = Color.parseColor(colorText);
                    XLog.dbg("set cover #%x " + enable, Integer.valueOf(color));
                    PenAction.setCoverLayout(enable, color);
                    PanelManager.this.reDraw();
                } catch (Exception e) {
                    XLog.error("cover layout", e);
                }
            }
        }
    }

    public static class MoveShape {
        public Rect rect = new Rect();
        public float scale = 0;

        @Override
        public String toString() {
            return "MoveShape: " + rect + ", scale: " + scale;
        }
    }

    public interface OnPenColorChangedListener {
        void onPenColorChanged(int color);
    }

    public enum SwipeOrientation {
        VERTICAL,
        HORIZONTAL,
        CONTINUOUS
    }

    class FingerMotion {
        MotionEvent event;
        boolean handled;
    }

    /**
     * 橡皮擦边线事件
     */
    public interface EraseListener {
        void onErase(float x, float y, float radius, float scale);
        void onEnd();
    }

    public enum SmartMode {
        auto, size, material, inverse, selection;

        /**
         * Maps stored integers 0 to 4 to the modes in declaration order. Any other value falls
         * back to size, not auto. This overload is separate from the enum's built-in
         * valueOf(String).
         */
        public static SmartMode valueOf(int value) {
            switch (value) {
            case 0:
                return auto;
            case 1:
                return size;
            case 2:
                return material;
            case 3:
                return inverse;
            case 4:
                return selection;
            default:
                return PanelManager.SmartMode.size;
            }
        }
    }

    private boolean bounceMode = false;
    private int pendingPageIndex2 = 0;
    private float pressureThreshold = 0.45F;
    private boolean smoothEnabled = true;
    private long lastDownTime = 0L;
    private boolean dragging = false;
    private boolean erasing = false;
    private float downX = 0.0F;
    private float downY = 0.0F;
    private int longPressCounter = 0;
    private boolean specialPen = false;
    private MotionEvent lastEvent = null;
    private boolean shapeSelecting = false;
    private boolean drawing = false;
    private int shapeSampleCount = 0;
    private float totalSize = -1.0F;
    private int pageEndIndex = 0;
    private MotionEvent pendingSizeEvent = null;
    private MotionEvent lastDownEvent = null;
    private SmartMode penButtonMode;
    /**
     * The chained assignment starts both the pen button mode and the pen pressure mode as size.
     */
    private SmartMode penPressureMode = penButtonMode = SmartMode.size;
    public int penButtonForAuto = 1;
    public int penPressureForAuto = 1;
    private long lastUpTime = 0L;
    private boolean isDownPending = false;
    private float lastX = -1.0F;
    private float lastY = -1.0F;
    private boolean isTwoFingerZoom = false;
    private int disableScaleHintCount = 0;
    private MotionEvent pendingUpEvent = null;
    private long penUpDelay = 100000L;
    private float shapeUnderThickness = 0.0F;
    PageMatrix cachedShapeMatrix = new PageMatrix();
    int pendingPageIndex = -1;
    private int activePointerId = -1;
    private boolean enableRender = true;
    private int deletedPageIndex = 0;
    private boolean flipping = false;
    private float minStrokeDistance = 20.0F;
    private boolean autoSave = false;
    private boolean drawCellBackground = true;
    private boolean backgroundMovable = false;
    boolean bitmapDeferred = false;
    private boolean pathPrediction = false;
    private boolean drawSelector = true;
    private boolean oldPen = false;
    int maxStepCount = 0;
    private boolean scaleEnabled = true;
    int moveThreshold = 50;
    private EraseListener eraseListener = null;
    FingerMotion fingerMotion = new FingerMotion();
    private boolean drawPending = false;
    PageMatrix nextPage = new PageMatrix();
    Boolean antiAliasing = Boolean.FALSE;
    Boolean filterBitmap = Boolean.FALSE;
    boolean sureUp = false;
    private Bitmap moveBitmap = null;
    private MoveShape moveShape = new MoveShape();
    private Boolean isMoveLoaded = Boolean.FALSE;
    private boolean bitmapBusy = false;
    private AtomicInteger busyCounter = new AtomicInteger();
    private boolean moveAndScale = true;
    Paint bitmapPaint = new Paint();//bitmap画笔
    PageMatrix currentPage = new PageMatrix();
    Matrix screenMatrix = new Matrix();
    Matrix drawMatrix = new Matrix();
    PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private boolean bitmapScreen = false;
    float canvasWidth = 0.0F;
    int drawFrameCount = 0;
    private boolean doubleClickZoom = true;
    private Paint debugPaint = new Paint();
    boolean drawDebug = false;
    private long lastSyncTime = 0L;
    private int scrollPageIndex = -1;
    private float scrollOffset = 0.0F;
    private PageMatrix scrollPage = new PageMatrix();
    private SwipeOrientation swipeOrientation = SwipeOrientation.VERTICAL;
    private int selectionColor = -12532481;
    private boolean autoFit = true;
    private boolean assistCover = false;
    private ValueAnimator backgroundSwitchAnimator = null;
    private ValueAnimator animator = null;
    private List<OnPenColorChangedListener> penColorListeners = new ArrayList<OnPenColorChangedListener>();
    private int highlightColor = -504764;
    private int defaultPenColor = -10896368;
    private float strokeWidth = 2.0F;
    private boolean removeAfterUp = true;
    private PenFilter penFilter = new PenFilter();
    private boolean oldSelect = true;
    private boolean moveAllowed = true;
    private String currentPageText = "0";
    private ArrayList<MaterialList.OnElementChangedListener> elementChangedListeners = new ArrayList<>();

    private MaterialList.OnElementChangedListener<Material> materialChangeListener = new MaterialList.OnElementChangedListener<Material>() {

        // Keeps officeMaterials in step with the material list so office items can be found
        // without scanning every material. Adds are not checked for duplicates, and each remove
        // drops only one occurrence.
        @Override
        public void onElementAdded(Material material) {
            if (material instanceof OfficeMaterial) {
                officeMaterials.add((OfficeMaterial) material);
            }
        }

        @Override
        public void onElementRemoved(Material material) {
            // The membership check makes removing an unknown material a no-op.
            if (material instanceof OfficeMaterial && officeMaterials.contains(material)) {
                officeMaterials.remove(material);
            }
        }

        @Override
        public void onElementsAdded(Collection collection) {
            // Only OfficeMaterial items from the batch are tracked. Other element types are
            // skipped.
            Iterator it = collection.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if(o instanceof OfficeMaterial) {
                    officeMaterials.add((OfficeMaterial) o);
                }
            }
        }

        @Override
        public void onElementsRemoved(Collection collection) {
            Iterator it = collection.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if(o instanceof OfficeMaterial) {
                    officeMaterials.remove(o);
                }
            }
        }
    };

    private boolean pageUniqueMode = false;//只保持一页
    private boolean exterFile = false;
    private boolean drawEnabled = true;
    private boolean beyondPaper = true;
    private boolean canDraw = true;
    private boolean moveLoadPart = true;
    private boolean readOnly = false;
    private DrawState drawState = new DrawState();
    private PdfPageCache.PageLinks noteTemplate = null;
    private BackupThread backupThread = new BackupThread();
    private NotePage editingPage = null;
    private int pageCellWidth = 0;
    boolean releasedFromBusy = false;
    private AtomicBoolean loadingNote = new AtomicBoolean(false);
    public boolean mErrorNote = false;
    private Boolean renderable = Boolean.TRUE;
    private AtomicInteger pdfLoadCounter = new AtomicInteger();
    private List<Integer> selectedPages = new ArrayList<>();
    /**
     * Each panel starts from the shared default range of 5 pages on each side of the current page.
     */
    private int preloadRange = defaultPreloadRange;
    FunPenAction funPenAction = new FunPenAction();
    List<FunPen> funPens = new ArrayList<>();
    List<Pen> pens = new ArrayList<>();
    private boolean scaling = false;
    private boolean moving = false;
    private int maxUndoCount = 100;
    private boolean showPageNumber = true;
    private boolean darkMode = false;
    private int cursorColor = -14654801;
    private boolean cursorVisible = true;
    private int longPressTimeout = 650;
    private int touchSlop = 5;
    private long lastClickTime = 0L;
    PageLoader pageLoader = new PageLoader(this);
    PageMatrix touchPage = new PageMatrix();
    private boolean officeMode = false;
    private boolean officeEditing = false;
    private boolean officeToolbarVisible = true;
    private boolean officeLoaded = false;
    private CoverLayoutReceiver coverLayoutReceiver = null;
    private OnUpgradeProListener upgradeProListener = null;
    private JumpLinkerListener jumpLinkerListener = null;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private boolean sizeChanged = false;
    private boolean layoutDone = false;
    private DisplayMetrics displayMetrics = null;
    private List<OnOfficeModeListener> officeModeListeners = new ArrayList<OnOfficeModeListener>();//办公插件列表
    private OfficeMaterial officeMaterial = null;
    private PageMatrix lastPage = new PageMatrix();
    private boolean cacheValid = true;
    /**
     * 当前编辑的办公插件
     */
    private OfficeMaterial activeMaterial = null;

    /**
     * 办公插件列表
     */
    private List<OfficeMaterial> officeMaterials = new ArrayList<OfficeMaterial>();

    private List<OnNotePageChanged> notePageListeners = new ArrayList<OnNotePageChanged>();
    private WorkMode workMode = WorkMode.normal;
    private String noteTitle = "";
    private String searchPattern = "";
    private boolean searching = false;
    private OnScrollListener scrollListener = null;

    /**
     * 画板接口
     *
     * @param context 可以是Application，也可以是Activity
     */
    public PanelManager(Context context) {
        // Takes either an Application or an Activity. Office plug-in startup and page event
        // reporting happen only for an Activity.
        new ArrayList<>();
        init2(context, false);
    }

    private void notifyScrolling() {
        if (!isContinuousFixedPages()) {
            OnScrollListener listener = this.scrollListener;
            if (listener != null) {
                // -1 marks an unknown visible range
                listener.onScrolling(this, new RectF(-1.0F, -1.0F, -1.0F, -1.0F));
            }
            return;
        }
        // Only the full width is known here. Top and bottom start at -1 and are filled in by
        // updateVisibleRect for each continuous page visited from the current page onward. With no
        // pages, lastPageIndex is -1.
        RectF visibleRect = new RectF(0.0F, -1.0F, getWidth(), -1.0F);
        int lastPageIndex = pageCount() - 1;
        iterateContinuousPages(getCurrentPageIndex(), true, true, false, (page, matrix, index) -> updateVisibleRect(visibleRect, lastPageIndex, page, matrix, index));
        OnScrollListener listener = this.scrollListener;
        if (listener != null) {
            listener.onScrolling(this, visibleRect);
        }
    }

    private boolean handleSelectTouch(MotionEvent event) {
        // Down events always reach the select action. Later events reach it only while its state
        // is -1 or above 99. The method returns false in every case, so it never reports the event
        // as consumed.
        if (isDownEvent(event.getActionMasked()) || selectAction.getState() == -1 || selectAction.getState() > 99) {
            selectAction.onTouch(this, event);
        }
        return false;
    }

    private void preloadCurrentPages(Object o) throws Exception {
        preloadPages(getCurrentPageIndex());
    }

    private void notifyStatusChanged() {
        // Every listener in the list is notified first, then the single listener. getStatus() is
        // called again for each one.
        for (OnStatusChangedListener listener : statusListeners) {
            listener.onStatusChangedListener(getStatus());
        }

        OnStatusChangedListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChangedListener(getStatus());
        }
    }

    private void notifyTouchListener(MotionEvent event) {
        OnTouchListener listener = touchListener;
        if (listener != null) listener.onTouchListener(this, event);
    }

    private void finishPendingDraw(Object o) throws Exception {
        // The flag is cleared before drawing, so anything that sets it again during drawScreen
        // stays set afterwards.
        drawPending = false;
        drawScreen();
    }

    private void notifyTouchListeners(MotionEvent event) {
        for (OnTouchListener listener : touchListeners) {
            listener.onTouchListener(this, event);
        }
    }

    private boolean setTextBold(boolean bold, List<Material> materials) {
        // Only Text items are changed. In a room, each change is also passed to setTextModify. The
        // redraw runs once after the loop, and a failure is logged without the exception. The
        // result is true even when materials is null or the change fails.
        if (materials != null) {
            try {
                for (Material material : materials) {
                    if (material instanceof Text) {
                        ((Text) material).setTextBold(bold);
                        if (isInRoom()) {
                            setTextModify((Text) material);
                        }
                    }
                }
                reDraw();
            } catch (Exception e) {
                XLog.error("set text bold fail");
            }
        }
        return true;
    }

    private void init2(Context context, boolean withNet) {
        XLog.dbg("enable office: " + officeEnabled);
        // The office kit is started on a separate thread, and only when the office feature is on
        // and the context is an Activity. With an Application context this step and the page event
        // reporter are both skipped.
        if (officeEnabled && context instanceof Activity) {
            Activity activity = (Activity) context;
            Utils.runInNewThread(30000, o -> {
                LibreOfficeKit.initLibreOfficeKit(activity);
                XLog.dbg("init office plug done");
            });
        }
        this.context = context;
        if (context instanceof Activity) {
            PageEventReporter.init((Activity) context);
        }
        setCurrentPageIndex(0);
        selector = new Selector(this);
        (selectAction = new SelectAction(this)).setOnSelectModeListener(mode -> checkSelectMode(mode));
        // The public constructor passes false here. The net manager, user manager and net worker
        // are therefore only set up through a call with withNet true.
        if (withNet) {
            (netManager = new PanelNetManager(this)).addOnWebRtcListener(webRtcListener);
            userManager = PanelUserManager.getInstance(this.context);
            netWorker.start();
        }
        panelHelper.init();
        // The customer name is lower-cased before comparison, so the match ignores case. For that
        // value the panel starts in page-unique mode.
        if ("northwind".equals(getCustomer().toLowerCase())) {
            setPageUniqueMode(true);
        }
    }

    private void loadPdfPages(int pageIndex, Object o) throws Exception {
        Utils.currentTime();
        pdfLoadCounter.incrementAndGet();
        try {
            String pdfPath = getNoteInfo().getPdfPath();
            new File(pdfPath);
            int range = preloadRange;
            // The window is the current page plus or minus the preload range, clamped to the page
            // list. For example, page 3 with range 5 and 6 pages gives start -2, clamped to 0, and
            // end 8, clamped to 6, so pages 0 to 5 are loaded. The end bound is exclusive.
            int start = pageIndex - range;
            if (start < 0) {
                start = 0;
            }
            int end = pageIndex + range;
            if (end > pageCount()) {
                end = pageCount();
            }
            for (; start < end; start++) {
                // The load stops before its next page as soon as another load is also counted as
                // running, so overlapping requests do not keep loading the same pages. The
                // decrement in the finally block keeps the count balanced on that early return and
                // on any exception.
                NotePage page = getPage(start);
                // a newer load has started, leave the rest to it
                if (pdfLoadCounter.get() > 1) {
                    return;
                }
                if (page != null) {
                    if (!page.isLoaded()) {
                        page.load();
                    }
                    if (isPdfPageMode(page)) {
                        pdfPageCache.loadPage(null, pdfPath, page);
                    }
                }
            }
        } finally {
            pdfLoadCounter.decrementAndGet();
        }
    }

    private boolean setTextItalic(boolean italic, List<Material> materials) {
        // Mirrors setTextBold: only Text items change, the redraw happens once, and the result is
        // always true.
        if (materials != null) {
            try {
                for (Material material : materials) {
                    if (material instanceof Text) {
                        ((Text) material).setTextItalic(italic);
                        if (isInRoom()) {
                            setTextModify((Text) material);
                        }
                    }
                }
                reDraw();
            } catch (Exception e) {
                XLog.error("set text italic fail");
            }
        }
        return true;
    }
}
