package com.obtenor.paint;


import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PasteAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.action.SelectAction;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.SizePenInfo;
import com.obtenor.paint.bitmapcache.StrokeBeautifier;
import com.obtenor.paint.bitmapcache.PageEventReporter;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.PanelGlView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.caldavan.kit.LibreOfficeKit;
import org.caldavan.paint.action.InsertOfficeAction;
import org.caldavan.paint.drawable.PPTMaterial;
import org.caldavan.paint.drawable.PdfMaterial;
import org.caldavan.paint.drawable.WordMaterial;
import org.opencv.core.Point;

public class PanelManager {

    private static boolean officeEnabled;

    public static final String PDF_DOC_DIR;
    public static final String TEMP_DIR;
    public static final String BACKUP_NOTE_DIR;
    public static final String RECYCLED_NOTE_DIR;

    private static boolean showPromptToday;
    private Bitmap backBitmap;
    private Bitmap backgroundBitmap;
    private Canvas tempCanvas = new Canvas();
    private Canvas boardCanvas;
    Bitmap boardBitmap;
    private Bitmap backgroundBitmap2;
    private Bitmap backgroundBitmap3;
    private Canvas backgroundCanvas = null;
    private SelectAction selectAction;

    private float downX;
    private float downY;

    private float lastX, lastY;
    private float scaleStep = 0.1f;
    private HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;  //写字习惯是左手还是右手
    private boolean actionDone = false;
    private boolean autoShape = false;

    private boolean busy = false;
    private OnBusyListener busyListener = null;

    private boolean completedDraw = false;

    private float lastScale = -1;

    private boolean restoreModeOnUp = false;
    /**
     * 保存笔记本面板当前的状态。
     */
    private int status = 5;

    private boolean eraseBack = false;

    private int backgroundColor = 0xff333b3e;

    private int penColor = Color.WHITE;

    private SurfaceHolder surfaceHolder = null;

    List<Point> touchPoints = new ArrayList<>();

    private int mode = 0;
    private List<PanelNetManager.NetPenActionData> netPenActions = new ArrayList<>();
    private List<PendingEvent> pendingEvents = new ArrayList<>();

    private boolean canvasReady = false;
    private PanelGlView glView = null;
    PanelNetManager netManager = null;
    PanelUserManager userManager = null;
    private boolean initialized = false;
    int viewWidth = 1920;
    int screenHeight = 1080;
    private int zoomLevel = 1;
    StrokeBeautifier inputHandler = null;
    PageEventReporter drawHandler = new PageEventReporter(this);
    private boolean ignoreTouch = false;

    private boolean drawEnabled = true;
    private Context context = null;
    private int canvasWidth = 0;
    private int canvasHeight = 0;

    private List<Material> cachedMaterials = new ArrayList<>();

    private boolean badTouch = true;
    private PenAction funPenAction2 = new FunPenAction(null);
    private float offsetY = 0.f;
    private boolean drawing = false;
    boolean eraseFlag = false;
    private int eraseWidth = 0;
    private int eraseHeight = 0;
    private long lastSyncTime;
    private List<Material> netEraseMaterials = new ArrayList<>();
    private boolean elePenMove = false;

    private float littlePenMaxSize = 0.00037f;
    private float bigPenMaxSize = 0.001205f;
    private SizePenChangedListener sizePenChangedListener = null;
    private boolean pressureEraser = true;
    private MotionEvent lastDownEvent = null;
    private boolean dragging = false;
    private boolean hasPointUp = false;
    private boolean bitmapReady = false;
    private float doubleTapSlop = 20.f;
    private boolean clickLinkJump = false;
    private boolean doubleClickUndo = false;
    int disableScaleHintCount = 0;
    int defaultPageLimit = 50;
    private EraseListener eraseListener = null;

    FingerMotion gestureHelper = new FingerMotion();
    Boolean moveStarted;
    boolean bitmapDeferred;
    private Bitmap moveBitmap;
    private Boolean isMoveLoaded;
    Matrix screenMatrix;
    Matrix drawMatrix;
    PaintFlagsDrawFilter drawFilter;
    private boolean bitmapScreen;
    private boolean drawSelector;
    private boolean drawCellBackground;
    private boolean assistCover;
    private int firstPenColor;
    private float penWidth;
    private boolean beyondPaper;
    private boolean continuousFixed;
    private boolean backgroundMovable;
    private boolean scaleEnabled;
    private boolean moveAndScale;
    private boolean doubleClickZoom;
    private boolean fingerPenEnabled;
    private boolean pathPrediction;
    private DocumentInfo documentInfo;
    FunPenAction funPenAction;
    List<FunPen> funPens;
    List<Pen> pens;
    private boolean eraseRealtime;
    TouchRecognizer handler;
    private boolean destroyed;
    private int drawFrameCount;

    public interface SizePenChangedListener {
        void penChanged(SizePen sizePen);
    }

    public enum SizePen {
        Little,
        Big
    }

    public enum HandWriteMode {
        RIGHT_HAND,
        LEFT_HAND
    }

    public boolean handleTouch(final MotionEvent event) {
        if (ignoreTouch) {
            return true;
        }
        int actionMasked = event.getActionMasked();
        // 取消事件：结束当前笔迹后直接返回
        if ((status == 5 || status == 0) && event.getDevice() != null && actionMasked == MotionEvent.ACTION_CANCEL) {
            if (selectPenAction() != null) {
                selectPenAction().finish(this, true);
            }
            PaintView.isAccelerate();
            return true;
        }
        // Any stroke still open is finished before a new down, so the new contact never extends
        // the previous stroke.
        if (isDownEvent(actionMasked) && selectPenAction() != null) {
            selectPenAction().finish(this, true);
        }
        if (isDownEvent(actionMasked)) {
            bitmapDeferred = false;
            // A down that comes within 250 ms of the previous event and lands more than 600 px
            // from it forces status 0. This check is skipped on pads. It must run before
            // lastSyncTime and lastX/lastY are overwritten below, because it compares against the
            // previous event.
            if (!PaintView.isPad() && event.getEventTime() - lastSyncTime < 250.0f) {
                float x = event.getX();
                float y = event.getY();
                if (Math.hypot(x - lastX, y - lastY) > 600.0d) {
                    setStatus(0, true);
                }
            }
        }
        lastSyncTime = event.getEventTime();
        lastX = event.getX();
        lastY = event.getY();
        // Every down starts a new move, so the previous move bitmap is recycled here rather than
        // reused.
        if (isDownEvent(actionMasked)) {
            moveStarted = false;
            if (moveBitmap != null) {
                moveBitmap.recycle();
                moveBitmap = null;
            }
            isMoveLoaded = false;
            ignoreTouch = false;
            if (eraseFlag) {
                handler.removeMessages(3);
            }
        } else if (isUpEvent(actionMasked)) {
            moveStarted = false;
        }
        if (ignoreTouch) {
            return true;
        }
        if (isDownEvent(actionMasked)) {
            ignoreTouch = false;
            handler.removeMessages(2);
        }
        notifyTouchListener(event);
        PanelNetManager netManager = this.netManager;
        // In a locked room only the locker may draw. For everyone else the event is reported as
        // not handled and nothing else runs.
        if (netManager != null && netManager.isInRoom()) {
            if (this.netManager.isRoomLocked() && !this.netManager.isLocker()) {
                return false;
            }
            lockOnTouchDown(event);
        }
        // Erase by flag starts only on a down when nothing is being worked on. EraseAction.width
        // and height are static and shared. They are overwritten only when both stored sizes are
        // positive; otherwise the previous sizes stay.
        if (eraseFlag && isDownEvent(actionMasked) && !isWorking() && isSupportSizeErase()) {
            setStatus(2);
            if (eraseWidth > 0 && eraseHeight > 0) {
                EraseAction.width = eraseWidth;
                EraseAction.height = eraseHeight;
            }
        }
        int i2 = status;
        // Statuses 0, 2, 3 and 4 skip pre-handling; all others go through it.
        if (i2 != 0 && i2 != 4 && i2 != 3 && 2 != i2) {
            preHandleTouch(event);
        }
        event.getPointerCount();
        if (isDownEvent(actionMasked)) {
            downX = event.getX();
            downY = event.getY();
            cachedMaterials.clear();
            // In mode 1 the current materials are appended on each down. The list is not cleared
            // at this point.
            if (getMode() == 1) {
                netEraseMaterials.addAll(getMaterials());
            }
        } else {
            isUpEvent(actionMasked);
        }
        // Palm detection can run from two branches for the same down. The first covers a plain
        // down outside erasing. The second covers any down or pointer down within 120 ms of the
        // gesture start while in status 5 or 4.
        if (isSupportSizeErase() && !isWorking() && !isForceErase() && getStatus() != 2 && isDownEvent(actionMasked)) {
            detectPalmTouch(event);
        }
        if (isSupportSizeErase() && (actionMasked == MotionEvent.ACTION_POINTER_DOWN || actionMasked == MotionEvent.ACTION_DOWN)
                && event.getEventTime() - event.getDownTime() < 120) {
            if (status == 5 || status == 4) {
                detectPalmTouch(event);
            }
        }
        // Move and scale handling wins. When it consumes the event, no pen, erase or selection
        // handler sees it.
        if (handleMoveTouch(event)) {
            return true;
        }

        // In status 5 the contact size of pointer 0 picks the tool. A little size loads the
        // little-pen settings and a big size loads the big-pen settings, and both switch to status
        // 0. A finger may switch to erasing. Any other size loads the big-pen settings but keeps
        // status 5 and does not mark a special pen.
        if (isDownEvent(actionMasked) &&
                (status == 5 && isSupportSizePen())) {
            if (isLittlePen(event, 0)) {
                if (null != sizePenChangedListener) {
                    sizePenChangedListener.penChanged(SizePen.Little);
                }
                SizePenInfo pen = getListtlePenInfo();
                setMainPenType(pen.type);
                setPenColor(pen.color, false);
                setPenWidth(pen.width);
                setSpecialPen(true);
                setStatus(0, true);
            } else if (isBigPen(event, 0)) {
                if (null != sizePenChangedListener) {
                    sizePenChangedListener.penChanged(SizePen.Big);
                }
                SizePenInfo pen = getBigPenInfo();
                setMainPenType(pen.type);
                setPenColor(pen.color, false);
                setPenWidth(pen.width);
                setSpecialPen(true);
                setStatus(0, true);
            } else if (isFingerErase() && isFinger(event, 0)) {
                setStatus(2);
                EraseAction.resetSize();
            } else {
                SizePenInfo pen = getBigPenInfo();
                setMainPenType(pen.type);
                setPenColor(pen.color, false);
                setPenWidth(pen.width);
            }
        }
        switch (status) {
            case 0:
                if (dispatchTouchEvent(event)) {
                    return true;
                }
                break;
            case 2:
                handleEraseTouch(event);
                break;
            case 5:
                if (isDownEvent(actionMasked)) {
                    if (isStylusEvent(event) && isEnableFingerPen()) {
                        setEnableFingerPen(false);
                    }
                }
                if (handleTouchEvent(event)) {
                    return true;
                }
                break;
            case 6:
                dispatchSelectTouch(event);
                // Status 6 restores mode 0 on the first up only, because the flag is cleared
                // afterwards.
                if (isUpEvent(actionMasked) && this.restoreModeOnUp) {
                    setMode(0, false, true);
                    setDrawSelector(true);
                    this.restoreModeOnUp = false;
                }
                break;
            case 7:
                handleMultiTouch(event);
                break;
            default:
                handleShapeTouch(event);
                break;
        }
        // The listener gets a box centred on the touch, sized by the shared EraseAction
        // dimensions. Halves use integer division, so a width of 41 gives a half of 20, and the
        // reported box is 40 px wide.
        if (eraseListener != null && getStatus() == 2) {
            if (isUpEvent(actionMasked)) {
                eraseListener.onEnd();
            } else {
                int x = (int) event.getX();
                int y = (int) event.getY();
                int halfWidth = EraseAction.width / 2;
                int halfHeight = EraseAction.height / 2;
                eraseListener.onErase(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
            }
        }
        // This is true only for an up event. After it the panel always ends in status 5, and any
        // status-specific work has to happen before that reset.
        if (!(!isUpEvent(actionMasked))) {
            if (!isEnableMoveAndScale() && event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
                float threshold = Utils.dpiTopixel(context, 150);
                float distance = (float) Utils.pointDistance(lastDownEvent.getX(),
                        lastDownEvent.getY(), event.getX(), event.getY());
                // The hint shows only while the counter is exactly 1, so a finger lift after one
                // earlier lift must have travelled more than 150 dp from the last down. The
                // counter keeps growing, and message 19 is re-armed for 1000 ms on every finger
                // up.
                if (distance > threshold && disableScaleHintCount == 1) {
                    showTost(R.string.disable_scale_hint);
                }
                disableScaleHintCount++;
                handler.removeMessages(19);
                handler.sendEmptyMessageDelayed(19, 1000);
            }
            releaseWorkingCanvas();
            drawing = false;
            // Leaving status 0 schedules message 1 after defaultPageLimit milliseconds, which is
            // 50 by default. Any pending message 1 or 2 is cancelled first so that only one is
            // queued.
            if (status == 0) {
                setStatus(5, true);
                handler.removeMessages(1);
                handler.removeMessages(2);
                handler.sendEmptyMessageDelayed(1, defaultPageLimit);
            } else {
                setOperating(false);
            }
            // This check must come before the unconditional setStatus(5) below, otherwise status 4
            // could never be seen here.
            if (status == 4) {
                handler.removeMessages(18);
                Message message = handler.obtainMessage(18, 0);
                handler.sendMessageDelayed(message, 100);
            }
            setStatus(5);
            if (isDrawShapeMode() && isOnceDrawShape()) {
                setMode(0, true, true);
            }

        }
        return true;
    }

    /**
     * Only the distance to each material's top-left corner is measured, within 10 dp, and empty
     * rects are ignored. A copy of the list is iterated, so changes to the materials list during
     * the loop are not seen.
     */
    public boolean hasMaterialIn(int x, int y) {
        List<Material> materials = new ArrayList(getMaterials());
        int validDpi = Utils.dpiTopixel(getContext(), 10);
        for (Material material : materials) {
            Rect materialRect = material.rect();
            if (materialRect.isEmpty()) continue;
            int dx = materialRect.left - x;
            int dy = materialRect.top - y;
            double distance = Math.sqrt(dx * dx + dy * dy);
            if (distance < validDpi) return true;
        }
        return false;
    }

    public boolean hasNetErase() {
        PanelNetManager netManager = this.netManager;
        return netManager != null && !netManager.getNetEraseRects().isEmpty();
    }

    public boolean hasNetPens() {
        return !funPens.isEmpty() || !pens.isEmpty();
    }

    /**
     * Either a valid plug file or a built-in one is enough.
     */
    public boolean hasOfficePlug() {
        if (LibreOfficeKit.isPlugFileOk(this.context)) {
            return true;
        }
        if (LibreOfficeKit.hasBuiltinPlugFile(this.context)) {
            return true;
        }
        return false;
    }

    /**
     * A null or empty password counts as no password.
     */
    public boolean hasPassword() {
        return this.documentInfo.password != null && !this.documentInfo.password.isEmpty();
    }

    public boolean hasPastePage() {
        return PanelManagerPageExtend.hasPastePage();
    }

    public boolean hasPointUp() {
        return hasPointUp;
    }

    public String importPdf(String str, String str2, boolean z) {
        return NoteHelper.Companion.importPdf(this, str, str2, z);
    }

    /**
     * Returns -1 when the page is not in the current pages.
     */
    public int indexOfPages(NotePage notePage) {
        return getCurrentPages().indexOf(notePage);
    }

    public void init(SurfaceHolder surfaceHolder, int width, int height) {
        this.surfaceHolder = surfaceHolder;
        if (this.inputHandler == null) {
            this.inputHandler = new StrokeBeautifier(this);
        }
        // A second init only re-registers the receiver and resizes. Bitmaps and canvases are
        // created once per instance.
        if (this.initialized) {
            registerCoverReceiver();
            reSize(width, height);
            return;
        }
        this.initialized = true;
        registerPanel(this);
        long currentTimeMillis = System.currentTimeMillis();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
        this.viewWidth = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;
        // A zero or negative size falls back to the real display size, not the size of the view.
        if (width <= 0) {
            width = this.viewWidth;
        }
        if (height <= 0) {
            height = this.screenHeight;
        }
        XLog.dbg("PanelManager init 1.0.1, 2021-08-04-09:09:57");
        // 画板位图比画布宽高各大三分之一
        int boardWidth = (int) (width / 3.0f) + width;
        int boardHeight = (int) (height / 3.0f) + height;
        this.boardBitmap = Bitmap.createBitmap(boardWidth, boardHeight, Bitmap.Config.ARGB_8888);
        this.backBitmap = Bitmap.createBitmap(boardWidth, boardHeight, Bitmap.Config.ARGB_8888);
        this.boardCanvas = new Canvas();
        this.boardCanvas.setBitmap(this.boardBitmap);
        this.tempCanvas = new Canvas();
        this.tempCanvas.setDrawFilter(this.drawFilter);
        this.canvasWidth = width;
        this.canvasHeight = height;
        this.backgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.tempCanvas.setBitmap(this.backgroundBitmap);
        this.funPenAction.init();
        this.funPenAction2.init();
        this.funPenAction2.setColor(this.penColor);
        this.funPenAction2.setWidth(this.penWidth);
        EraseAction.init();
        this.backgroundCanvas = new Canvas();
        this.backgroundBitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.backgroundCanvas.setBitmap(this.backgroundBitmap2);
        this.backgroundBitmap3 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (!isDefaultBackgroundMovable()) {
            setBoardBackgroundColor(this.backgroundColor, false, false);
        }
        if (isTransparentBackground()) {
            this.backgroundCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        // This is set before setMaxImage and the cache sizing below, which run against the new
        // canvas size.
        this.canvasReady = true;
        setMaxImage(this.canvasWidth, this.canvasHeight);
        PenAction.setCacheSize(this.canvasWidth, this.canvasHeight);
        PasteAction.reset();
        registerCoverReceiver();
        // A transparent background initializes on this thread. Otherwise the page commit runs on a
        // new thread, so drawing below may happen before it.
        if (isTransparentBackground()) {
            initialize();
        } else {
            Utils.runInNewThread(100, (obj) -> {
                onPageCommit(obj);
            });
        }
        if (getCurrentPage() != null) {
            drawBackground();
        }
        drawScreen();
        SurfaceHolder surfaceHolder2 = this.surfaceHolder;
        if (surfaceHolder2 != null) {
            // This keeps the surface buffer at the canvas size rather than the view size.
            surfaceHolder2.setFixedSize(this.canvasWidth, this.canvasHeight);
        }
        XLog.dbg("PanelManager: " + (System.currentTimeMillis() - currentTimeMillis));
        // The .nomedia markers keep Android media scanning out of these directories. They are
        // created off the calling thread.
        Utils.runInNewThread(obj -> {
            FileUtils.createNewFile(PDF_DOC_DIR + "/.nomedia");
            FileUtils.createNewFile(BACKUP_NOTE_DIR + "/.nomedia");
            FileUtils.createNewFile(RECYCLED_NOTE_DIR + "/.nomedia");
        });
        // Temporary files from earlier runs are discarded on every first init. A failed delete
        // does not stop init.
        try {
            File f = new File(TEMP_DIR);
            if(f.exists()){
                FileUtils.deleteDirectory(f);
            }
        }catch (Exception ex){
        }

        // This replaces the 20 px field default with a density-scaled 40 dp.
        doubleTapSlop = Utils.dpiTopixel(context, 40);
        lastScale = Utils.dpiTopixel(context, 40);

        showPromptToday = PanelDispatcher.shouldShowPromptToday(this);
        adjustZoom(1.0f);
    }

    public boolean insertImage(String str, boolean bb, float f, float f2) {
        return PanelDispatcher.insertImageFromPath(this, str, bb, f, f2);
    }

    public Image insertImageWithBitmap(Bitmap bitmap, boolean z, float x, float y) {
        return insertImage(bitmap, z, x, y, null);
    }

    public MultiText insertLink(LinkInfo linkInfo, float x, float y, boolean z) {
        return PanelDispatcher.insertLinkText(this, linkInfo, x, y, z);
    }

    public void insertPPT(Activity activity, String str, boolean z) {
        PPTMaterial pPTMaterial = new PPTMaterial(activity, this, str);
        addAction(addMaterial(pPTMaterial), new InsertOfficeAction(pPTMaterial));
        reDraw();
        if (z) {
            sendInsertPPTEvent(pPTMaterial);
        }
    }

    public void insertPdf(Activity activity, String str, boolean z) {
        PdfMaterial pdfMaterial = new PdfMaterial(activity, this, str);
        addAction(addMaterial(pdfMaterial), new InsertOfficeAction(pdfMaterial));
        reDraw();
        if (z) {
            sendInsertPdfEvent(pdfMaterial);
        }
    }

    public boolean insertText(String str, float x, float y, float width, boolean cursor, boolean z) {
        return PanelDispatcher.insertTextMaterial(this, str, x, y, width, cursor, z);
    }

    public void insertWord(Activity activity, String str, boolean z) {
        WordMaterial wordMaterial = new WordMaterial(activity, this, str);
        addAction(addMaterial(wordMaterial), new InsertOfficeAction(wordMaterial));
        reDraw();
        if (z) {
            sendInsertWordEvent(wordMaterial);
        }
    }

    public boolean isActionDone() {
        return this.actionDone;
    }

    public boolean isAutoShape() {
        return this.autoShape;
    }

    public boolean isBackgroundMovable() {
        return isBackgroundMovable(getCurrentPage());
    }

    public boolean isBadTouch() {
        return badTouch;
    }

    /**
     * The range is the little maximum plus or minus half of it, exclusive: (0.000185, 0.000555)
     * with the default of 0.00037.
     */
    public boolean isBetweenLittleAndBig(float f) {
        float lps = littlePenMaxSize / 2;
        return f > (littlePenMaxSize -lps) && f < (littlePenMaxSize +lps);
    }

    public boolean isBeyondPaper() {
        return this.beyondPaper;
    }

    /**
     * Big means a contact size from littlePenMaxSize inclusive up to bigPenMaxSize exclusive,
     * which is [0.00037, 0.001205) by default.
     */
    public boolean isBigPen(MotionEvent motionEvent, int toolIndex) {
        float f = motionEvent.getSize(toolIndex);
        return f >= littlePenMaxSize && f < bigPenMaxSize;
    }

    public boolean isBitmapScreen() {
        return this.bitmapScreen;
    }

    public boolean isBusy() {
        return this.busy;
    }

    /**
     * An empty page list also counts as clear.
     */
    public boolean isClear() {
        for (NotePage notePage : getCurrentPages()) {
            if (!(notePage.actionManager.isEmpty())) {
                return false;
            }
        }
        return true;
    }

    public boolean isClickLinkJump() {
        return this.clickLinkJump;
    }

    public boolean isCompletedDraw() {
        return this.completedDraw;
    }

    /**
     * All three conditions are required; the flag alone does nothing.
     */
    public boolean isContinuousFixedPages() {
        return canUseProFeature() && isFixedPageMode() && this.continuousFixed;
    }

    /**
     * On a 1920x1080 panel, left-hand mode uses x 0 to 384 and y 756 to 1080; otherwise x 1536 to
     * 1920 with the same rows. RectF.contains excludes the right and bottom edges.
     */
    public boolean isCorner(float f, float f2) {
        float width = (float) getWidth();
        float height = (float) getHeight();
        return (this.handWriteMode == HandWriteMode.LEFT_HAND ?
                new RectF(0.0f, height * 0.7f, 0.2f * width, height) : new RectF(width * 0.8f, height * 0.7f, width, height)).contains(f, f2);
    }

    public boolean isDefaultBackgroundMovable() {
        return this.backgroundMovable;
    }

    public boolean isDestroy() {
        return this.destroyed;
    }

    public boolean isDirty() {
        return this.documentInfo.modified;
    }

    public boolean isDocumentNote(NoteInfo noteInfo) {
        return noteInfo != null && noteInfo.type == NoteInfo.NoteType.document;
    }

    public boolean isDoubleClickForUndo() {
        return this.doubleClickUndo;
    }

    public boolean isDraging() {
        return this.dragging;
    }

    public boolean isDrawCellBackground() {
        return this.drawCellBackground;
    }

    public boolean isDrawSelector() {
        return this.drawSelector;
    }

    public boolean isDrawShapeMode() {
        return this.mode == 5;
    }

    /**
     * A text is returned only when shapes are sticky and exactly one selected material is a Text
     * or a MultiText. Otherwise the result is null.
     */
    public Text isEditable() {
        if (this.selectAction == null) {
            return null;
        }
        List<Material> materials = this.selectAction.getMaterials();
        int size = materials.size();
        if (isShapeSticky() && size == 1) {
            Iterator it = materials.iterator();
            while (it.hasNext()) {
                Material material = (Material) it.next();
                if ((material instanceof Text) || (material instanceof MultiText)) {
                    return (Text) material;
                }
            }
        }
        return null;
    }

    /**
     * Pads never count. The named input device always counts. Any other device needs a stylus as
     * pointer 0 with pressure above zero.
     */
    public boolean isElePen(MotionEvent motionEvent) {
        if (PaintView.isPad()) {
            return false;
        }
        InputDevice device = motionEvent.getDevice();
        if (device != null && "KJD emp input for uart".equals(device.getName())) {
            return true;
        }
        return device != null && motionEvent.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS && motionEvent.getPressure(0) > 0.0f;
    }

    public boolean isElePenMove() {
        return this.elePenMove;
    }

    public boolean isEnableAssistCover() {
        return this.assistCover;
    }

    public boolean isEnableDoubleClickZoom() {
        return this.doubleClickZoom;
    }

    public boolean isEnableFingerPen() {
        return this.fingerPenEnabled;
    }

    public boolean isEnableMoveAndScale() {
        return this.moveAndScale;
    }

    public boolean isEnableOffice() {
        return officeEnabled;
    }

    public boolean isEnablePathPrediction() {
        return this.pathPrediction;
    }

    public boolean isEnablePressureEraser() {
        return this.pressureEraser;
    }

    /**
     * Scaling also requires move-and-scale to be enabled.
     */
    public boolean isEnableScale() {
        return this.scaleEnabled && isEnableMoveAndScale();
    }

    public boolean isEraseBack() {
        return this.eraseBack;
    }

    public boolean isEraseRealtime() {
        return this.eraseRealtime;
    }

}
