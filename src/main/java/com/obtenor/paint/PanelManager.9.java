package com.obtenor.paint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import com.google.gson.annotations.SerializedName;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PasteAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.action.SelectAction;
import com.obtenor.paint.bitmapcache.NoteFileUtils;
import com.obtenor.paint.bitmapcache.PdfPageCache;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.gson.SizePenInfo;
import com.obtenor.paint.stream.SourceReader;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.PanelGlView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import org.caldavan.paint.drawable.OfficeMaterial;

public class PanelManager {
    private static float[][] defaultEraseSizes;
    private SelectAction selectAction;
    private Bitmap backgroundBitmap2;
    private float pressureFactor = 2.0F;
    private float pressureOffset = 5.0F;
    private float pressureYStart = 0.1F;
    private int penCurveLevel = PenConfig.defaultCurveLevel;
    private HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;
    private int maxStep = 50;
    private OnSelectMoveListener selectMoveListener = null;
    private Selector selector = null;
    private OnScaleChangedListener onScaleChangedListener = null;
    public float MIN_SCALE_SIZE = 0.33F;
    public float MAX_SCALE_SIZE = 3.0F;
    private int status = 5;
    private String tryPassword = null;
    private Bitmap tempBitmap = null;
    private Canvas tempCanvas2 = null;
    private boolean drawing2 = false;
    private int penColor = -1;
    private List<NotePage> pages = new ArrayList<>();
    private int mode = 0;
    private int subMode = -1;
    private boolean showRoomInfo = true;
    /**
     * Starts with no permits, so the consumer blocks until the first event is queued.
     */
    private Semaphore eventSemaphore = new Semaphore(0);
    private List<PanelNetManager.NetPenActionData> netPenActions = new ArrayList<>();
    private List<PendingEvent> pendingEvents = new ArrayList<>();
    private PanelGlView glView = null;
    PanelNetManager netManager = null;
    PanelUserManager userManager = null;
    int viewWidth = 1920;
    int screenHeight = 1080;
    private Context context = null;
    private int canvasWidth = 0;
    private int canvasHeight = 0;
    PdfPageCache renderHelper = new PdfPageCache(this);
    PenAction penAction = new PenAction(this);
    private PenType penType = PenType.TYPE_STEEL_PEN;
    private OnDrawEventListener drawEventListener = null;
    private List<OnDrawEventListener> drawEventListeners = new ArrayList<>();
    private SizePenInfo littlePenInfo = new SizePenInfo();
    private SizePenInfo bigPenInfo = new SizePenInfo();
    private float littlePenMaxSize = 3.7E-4F;
    private float fingerMaxSize = 0.002105F;
    private float pressureEraserThreshold = 0.45F;
    private SmartMode penPressureMode;
    /**
     * The chained assignment starts both the button and the pressure mode at SmartMode.size.
     */
    private SmartMode penButtonMode = penPressureMode = SmartMode.size;
    public int penButtonForAuto = 1;
    public int penPressureForAuto = 1;
    int currentPageIndex = -1;
    private boolean bitmapReady = false;
    boolean autoSave = false;
    private EraseListener eraseListener = null;
    private SwipeOrientation swipeOrientation;
    private int selectedEdgeColor;
    private int firstPenColor;
    private int secondPenColor;
    private float penWidth;
    private String userId;
    private MaterialList.OnElementChangedListener<Material> materialChangeListener;
    private DocumentInfo noteState;
    private PdfPageCache.PageLinks pdfLinkerResult;
    FunPenAction funPenAction;
    List<FunPen> funPens;
    private int maxPen;
    private int longPressedDistance;
    PanelHandler handler;
    private int touchOffsetX;
    private int touchOffsetY;
    private OfficeMaterial officeMaterial;
    private List<OfficeMaterial> officeMaterials;
    private WorkMode workMode;
    private String lastNotePath;
    private String searchPattern;
    private OnScrollListener scrollListener;

    public HandWriteMode getHandWriteMode() {
        return handWriteMode;
    }

    /**
     * One queued network event. eventData or data may be null, depending on the type.
     */
    private class PendingEvent {
        int eventType;
        List<? extends SourceReader> eventData;
        Object data;

        public PendingEvent(int eventType, List<? extends SourceReader> eventData, Object data) {
            this.eventType = eventType;
            this.eventData = eventData;
            this.data = data;
        }
    }

    public enum ScrollEndState {
        top,
        halfTop,
        bottom,
        halfBottom,
        middle,
    }

    public enum SwipeOrientation {
        VERTICAL,
        HORIZONTAL,
        CONTINUOUS,
    }

    public interface OnDrawEventListener {
        void onDrawEventListener(Rect rect);
    }

    public interface OnScaleChangedListener {
        void onScaleChangedListener(float scale);
    }

    public interface OnScrollListener {
        void onScrolling(PanelManager manager, RectF rect);

        void onScrollEnd(PanelManager manager, PanelManager.ScrollEndState state);

        void onScrollStateChanged(PanelManager manager, ScrollState state);
    }

    public enum WorkMode {
        normal,
        templateEditing,
        reading,
    }

    public enum HandWriteMode {
        RIGHT_HAND,
        LEFT_HAND;

    }

    public enum PenType {
        @SerializedName("0")
        TYPE_STEEL_PEN,
        @SerializedName("1")
        TYPE_NITE_WRITER,
        @SerializedName("2")
        TYPE_BRUSH;

        public int toValue() {
            return this != TYPE_BRUSH ? (this == TYPE_NITE_WRITER ? 1 : 0) : 2;
        }

        /**
         * Out-of-range values fall back to the steel pen, so get(7) returns TYPE_STEEL_PEN.
         */
        public static PenType get(int type) {
            switch (type) {
                case 0:
                default:
                    return TYPE_STEEL_PEN;
                case 1:
                    return TYPE_NITE_WRITER;
                case 2:
                    return TYPE_BRUSH;
            }
        }
    }

    public PenType getPenType() {
        return this.penType;
    }

    public final float getScale() {
        return this.getShapeMatrix().scaleX;
    }

    public boolean getShowRoomInfo() {
        return this.showRoomInfo;
    }

    /**
     * An empty list when there is no network manager.
     */
    public List<PanelNetManager.NetEraseRect> getNetEraseRect() {
        return this.netManager == null ? new ArrayList<>() : this.netManager.getNetEraseRects();
    }

    public FunPenAction getNetPenAction() {
        return this.funPenAction;
    }

    /**
     * Returns a new list, so the caller can change it without touching funPens. An empty list is
     * returned when there are no pens.
     */
    public List<FunPen> getNetPaintingPens() {
        return this.funPens != null ? new ArrayList(this.funPens) : new ArrayList();
    }

    public int getMaxPen() {
        return this.maxPen;
    }

    public PanelHandler getMessageHandler() {
        return this.handler;
    }

    /**
     * Queues network pen events for a consumer that waits on eventSemaphore. Type 10 with no
     * payload is dropped, and nothing is queued outside a room. Each queued PendingEvent releases
     * exactly one permit, so permits and queue entries stay equal in number.
     */
    public void handleEventListener(int eventType, List<? extends SourceReader> eventData, Object data) {
        if(eventType == 10 && eventData == null) {
            return;
        }
        if(!this.isInRoom()) {
            return;
        }

        // Fade-line moves are sent in batches of two; up and down flush the batch at once.
        if(eventType == 27) {
            this.netPenActions.add(new PanelNetManager.NetPenActionData(27, data));
            if(this.netPenActions.size() >= 2) {
                synchronized(this.pendingEvents) {
                    // The batch is copied before clear() below empties the shared list. Two moves
                    // m1, m2 become one event 36 holding [m1, m2].
                    this.pendingEvents.add(new PendingEvent(36, null, new ArrayList<PanelNetManager.NetPenActionData>(this.netPenActions)));
                }

                this.eventSemaphore.release();
                this.netPenActions.clear();
            }
        } else if(eventType == 28 || eventType == 26) {
            this.netPenActions.add(new PanelNetManager.NetPenActionData(eventType, data));

            synchronized(this.pendingEvents) {
                // Whatever moves are pending go out with this event. m1 followed by a type 28
                // gives one event 36 holding [m1, 28].
                this.pendingEvents.add(new PendingEvent(36, null, new ArrayList<PanelNetManager.NetPenActionData>(this.netPenActions)));
            }

            this.eventSemaphore.release();
            this.netPenActions.clear();
        } else {
            synchronized(this.pendingEvents) {
                this.pendingEvents.add(new PendingEvent(eventType, eventData, data));
            }

            this.eventSemaphore.release();
        }
    }

    public DocumentInfo getNote() {
        return this.noteState;
    }

    public NoteInfo getNoteInfo() {
        return this.noteState.noteInfo;
    }

    /**
     * Refreshes the stored name from the current path before returning it, so this getter changes
     * noteInfo.
     */
    public String getNoteName() {
        NoteFileUtils.updateNoteName(this.noteState.noteInfo, this.getNotePath());
        return this.noteState.noteInfo.getName();
    }

    /**
     * An empty string means the note has no path yet. Otherwise the path is made absolute.
     */
    public String getNotePath() {
        if (this.noteState.path != null) {
            return new File(this.noteState.path).getAbsolutePath();
        }
        return "";
    }

    public String getLastNotePath() {
        return this.lastNotePath;
    }

    public int getWidth() {
        return this.canvasWidth;
    }

    public int getHeight() {
        return this.canvasHeight;
    }

    public int getFullScreenWidth() {
        return this.viewWidth;
    }

    public int getFullScreenHeight() {
        return this.screenHeight;
    }

    public int getMode() {
        return this.mode;
    }

    public int getSubMode() {
        return this.subMode;
    }

    public PdfPageCache.PageLinks getPdfLinkerResult() {
        return this.pdfLinkerResult;
    }

    public Bitmap getPdfPageBitmap(PdfRenderer renderer, String pdfFile, NotePage notePage, float zoom, float density, PageMatrix offset) {
        // Zoom and density are truncated to ints, so a zoom of 1.5 is passed as 1. Returns null
        // when there is no page cache.
        return this.renderHelper == null ? null : this.renderHelper.renderPageBitmap(renderer, pdfFile, notePage, (int) zoom, (int) density, offset);
    }

    public PdfRenderer getPdfRenderer() {
        return this.loadPdfRenderer();
    }

    /**
     * Counts the pages field directly, not the list from getCurrentPages().
     */
    public int getPageRecycleCount() {
        return this.pages.size();
    }

    public void handleNormalPaint(int source, int action, float x, float y, long downTime, int pressure, float size, int metaState, float orientation, int edgeFlags, int toolType, long x1, long y1) {
        if(this.penAction != null) {
            this.penAction.onPointEvent(this, source, action, x, y, downTime, pressure, size, metaState, orientation, edgeFlags, toolType, x1, y1, true, false);
        }
    }

    /**
     * The single listener runs first, then the registered listeners in order.
     */
    public void handleDrawEventListener(Rect rect) {
        if(this.drawEventListener != null) {
            this.drawEventListener.onDrawEventListener(rect);
        }

        for (OnDrawEventListener itemListener : this.drawEventListeners) {
            itemListener.onDrawEventListener(rect);
        }

    }

    public EraseAction getEraseAction() {
        return this.getEraseAction(true);
    }

    public SizePenInfo getListtlePenInfo() {
        return this.littlePenInfo;
    }

    public float getLittlePenMaxSize() {
        return this.littlePenMaxSize;
    }

    public float getFingerMaxSize() {
        return this.fingerMaxSize;
    }

    public float getPressureEraserThreshold() {
        return this.pressureEraserThreshold;
    }

    public float getPressureFactor() {
        return this.pressureFactor;
    }

    public float getPressureOffset() {
        return this.pressureOffset;
    }

    public float getPressureYstart() {
        return this.pressureYStart;
    }

    /**
     * Reads the first column of the last row, so defaultEraseSizes must be set and non-empty
     * before this is called.
     */
    public float getMinEraseSize() {
        float[][] sizes = defaultEraseSizes;
        return sizes[sizes.length - 1][0];
    }

    public SmartMode getPenButtonMode() {
        return this.penButtonMode;
    }

    public SmartMode getPenPressureMode() {
        return this.penPressureMode;
    }

    /**
     * Maps the pen-button mode to a status code. size gives 2, material 7 and selection 6. auto
     * gives 7 only when penButtonForAuto is 2, otherwise 2. Any other mode inverts this: 2 when
     * penButtonForAuto is 2, otherwise 7.
     */
    public int getPenButtonStatus() {
        SmartMode mode = this.penButtonMode;
        SmartMode size = SmartMode.size;
        int fallback = 2;
        if (mode == size) {
            return 2;
        } else if(this.penButtonMode == SmartMode.material) {
            return 7;
        } else if(this.penButtonMode == SmartMode.selection) {
            return 6;
        } else if(this.penButtonMode == SmartMode.auto) {
            return this.penButtonForAuto == 2 ? 7 : fallback;
        } else {
            return this.penButtonForAuto == 2 ? fallback : 7;
        }
    }

    /**
     * Like getPenButtonStatus, but selection has no branch of its own, so it takes the inverted
     * mapping in the last branch.
     */
    public int getPenPressureErase() {
        SmartMode mode = this.penPressureMode;
        SmartMode size = SmartMode.size;
        int fallback = 2;
        if (mode == size) {
            return 2;
        } else if(this.penPressureMode == SmartMode.material) {
            return 7;
        } else if(this.penPressureMode == SmartMode.auto) {
            return this.penPressureForAuto == 2 ? 7 : fallback;
        } else {
            return this.penPressureForAuto == 2 ? fallback : 7;
        }
    }

    public int getPenColor() {
        return this.penColor;
    }

    public int getFirstPenColor() {
        return this.firstPenColor;
    }

    public int getSecondPenColor() {
        return this.secondPenColor;
    }

    public float getPenWidth() {
        return this.penWidth;
    }

    public int getMaxStep() {
        return this.maxStep;
    }

    /**
     * Fixed-page mode allows one more step of zoom, so 3.0 becomes 4.0.
     */
    public float getMaxScale() {
        if (this.isFixedPageMode()) {
            return this.MAX_SCALE_SIZE + 1.0F;
        }
        return this.MAX_SCALE_SIZE;
    }

    public float getMinScale() {
        return this.MIN_SCALE_SIZE;
    }

    public Bitmap getPureBitmap(NoteInfo note, NotePage notePage, MoveShape move) {
        return PanelPageOpsKt.getPureBitmap(this, note, notePage, move);
    }

    public Bitmap getScreenBitmap(int pageIndex, Bitmap background, int width, int height) {
        return this.getPagePreview(this.getNoteInfo(), this.getPage(pageIndex), background, width, height, this.canvasWidth, this.canvasHeight);
    }

    public Bitmap getNotePreview(String notePath, Bitmap background, int width, int height, int maxWidth, int maxHeight) throws Exception {
        return PanelDispatcher.getNotePreview(this, notePath, background, width, height, maxWidth, maxHeight);
    }

    public Bitmap getPagePreview(NoteInfo info, NotePage is, Bitmap background, int width, int height, int maxWidth, int maxHeight) {
        return this.getPagePreview(this.loadPdfRenderer(), info, is, -1, null, background, width, height, 0, 0, maxWidth, maxHeight, null);
    }

    public Bitmap getPageBitmap(NotePage page, int index, Bitmap bitmap, int width, int height) {
        PdfRenderer renderer = this.loadPdfRenderer();
        NoteInfo noteInfo = this.getNoteInfo();
        PageInfo info = page.pageInfo;
        return this.getPagePreview(renderer, noteInfo, page, index, null, bitmap, width, height, 0, 0, (int) info.width, (int) info.height,
                page.offset);
    }

    public Bitmap getSuitBitmap(int pageIndex, Bitmap background, int width, int height, boolean newBitmap, boolean fix) {
        return PanelPageOpsKt.getSuitBitmap(this, pageIndex, background, width, height, newBitmap, fix);
    }

    public PageMatrix getSuitFixedPageMatrix(PdfRenderer renderer, NotePage page, int index, int width, int height) {
        return PanelDispatcher.getSuitFixedPageMatrix(this, renderer, page, index, width, height);
    }

    public PageMatrix getSuitScaleShapeMatrix(NotePage page, float scale) {
        return PanelDispatcher.getSuitScaleShapeMatrix(this, page, scale);
    }

    public Bitmap getPdfPagePreview(PdfRenderer renderer, NoteInfo info, NotePage is, int index, Canvas param, Bitmap background, int width, int height) {
        return  PanelDispatcher.getPdfPagePreview(this, renderer, info, is, index, param, background, width, height);
    }

    public int getPenCurveLevel() {
        return this.penCurveLevel;
    }

    public void handleOnScrollEnd(ScrollEndState scrollEndState) {
        if(this.scrollListener != null) {
            this.scrollListener.onScrollEnd(this, scrollEndState);
        }

    }

    public NoteInfo.PageOrientation getPageOrientation() {
        NotePage page = this.getCurrentPage();
        return this.getPageOrientation(page);
    }

    /**
     * Returns null rather than throwing for an index outside the current page list.
     */
    public NotePage getPage(int index) {
        List<NotePage> currentPages = this.getCurrentPages();
        if (index >= 0 && index < currentPages.size()) {
            return currentPages.get(index);
        }
        return null;
    }

    /**
     * Loads the page on first access. A load failure is only logged, and the page is still
     * returned unloaded. An out-of-range index gives null.
     */
    public NotePage getPageAndLoad(int index) {
        List<NotePage> currentPages = this.getCurrentPages();
        if (index >= 0 && index < currentPages.size()) {
            NotePage page = currentPages.get(index);
            if (page != null && !page.isLoaded()) {
                try {
                    page.load(getResPagePath(this.getNoteInfo(), page));
                } catch (Exception e) {
                    XLog.error("load page " + page.pageInfo.id, e);
                }
            }
            return page;
        }
        return null;
    }

    public Rect getPageRect(int index) {
        return this.getPageRect(index, true);
    }

    public float getFixedPageHeight(NotePage page, int index) {
        return this.getFixedPageHeight(this.loadPdfRenderer(), page);
    }

    public float getFixedPageWidth(NotePage page, int index) {
        return this.getFixedPageWidth(this.loadPdfRenderer(), page);
    }

    public float getPageScreenBottom() {
        return this.toScreenPosY(this.getFixedPageHeight(this.getCurrentPage(), this.getCurrentPageIndex()));
    }

    public float getPageScreenRight() {
        return this.toScreenPosX(this.getFixedPageWidth(this.getCurrentPage(), this.getCurrentPageIndex()));
    }

    /**
     * Returns the current page's own matrix object, so callers that change it move that page.
     * Infinite offsets are reset to 0 in place, while NaN passes through. With no current page, a
     * new matrix is returned and changes to it are not kept.
     */
    public PageMatrix getShapeMatrix() {
        if (this.getCurrentPage() == null) {
            return new PageMatrix();
        }
        PageMatrix matrix = this.getCurrentPage().offset;
        if (Float.isInfinite(matrix.offsetX)) {
            matrix.offsetX = 0.0F;
        }
        if (Float.isInfinite(matrix.offsetY)) {
            matrix.offsetY = 0.0F;
        }
        return matrix;
    }

    public float getOffsetX() {
        return this.getShapeMatrix().offsetX;
    }

    public float getOffsetY() {
        return this.getShapeMatrix().offsetY;
    }

    public float getOffsetXForEnd(PageMatrix matrix, float position) {
        return this.getOffsetXForWidth(matrix, position, this.getWidth());
    }

    public float getOffsetXForStart(PageMatrix matrix, float position) {
        return this.getOffsetXForWidth(matrix, position, 0.0F);
    }

    /**
     * position * scale - width. Position 500 at scale 2 with width 1920 gives 1000 - 1920 = -920.
     * A width of 0 gives 1000.
     */
    public float getOffsetXForWidth(PageMatrix matrix, float position, float width) {
        return position * matrix.scaleX - width;
    }

    public float getOffsetYForEnd(PageMatrix matrix, float position) {
        return this.getOffsetYForHeight(matrix, position, this.getHeight());
    }

    /**
     * Same formula on the Y axis. Position 300 at scale 1.5 with height 1080 gives 450 - 1080 =
     * -630.
     */
    public float getOffsetYForHeight(PageMatrix matrix, float position, float height) {
        return position * matrix.scaleY - height;
    }

    public float getOffsetYForStart(PageMatrix matrix, float position) {
        return this.getOffsetYForHeight(matrix, position, 0.0F);
    }

    public void handleSingleClick(float x, float y) {
        if(this.isClickLinkJump()) {
            this.isInTapRange(x, y);
        }

    }

    /**
     * In continuous fixed-page mode with an active selection, the current page is set again and
     * marked dirty before the listener is told.
     */
    public void handleSelecteRelease(Rect clipRect) {
        if(this.isContinuousFixedPages() && this.isSelected()) {
            this.setPageAndDirty(this.currentPageIndex);
        }

        if(this.selectMoveListener != null) {
            this.selectMoveListener.onSelectRelease(clipRect);
        }

    }

    /**
     * Any pending paste is cleared before the move is reported.
     */
    public void handleSelecteMove(Rect clipRect) {
        PasteAction.clearPaste();
        if(this.selectMoveListener != null) {
            this.selectMoveListener.onSelectMove(clipRect);
        }

    }

    public int getLongPressedDistance() {
        return this.longPressedDistance;
    }

    public void handleSelecteDown() {
        if(this.selectMoveListener != null) {
            this.selectMoveListener.onSelectDown();
        }

    }


    public void handleOnScaleChanged() {
        if(this.onScaleChangedListener != null) {
            this.onScaleChangedListener.onScaleChangedListener(this.getScale());
        }

    }

    public SelectAction getSelectAction() {
        return this.selectAction;
    }

    /**
     * Null both when nothing is selected and when the selection has not changed.
     */
    public List<Material> getSelectedMaterials() {
        return this.selectAction == null || !this.selectAction.isChanged() ? null : this.selectAction.getMaterials();
    }

    /**
     * An empty Rect stands for no selection, so callers need no null check.
     */
    public Rect getSelectedRect() {
        if (this.isSelected()) {
            return this.getSelector().rect();
        }
        return new Rect();
    }

    public Selector getSelector() {
        return this.selector;
    }

    public int getSelectedEdgeColor() {
        return this.selectedEdgeColor;
    }

    /**
     * The most recently appended material on the current page, or null when there is no page or
     * the page is empty.
     */
    public Material getLastMaterial() {
        NotePage currentPage = this.getCurrentPage();
        if (currentPage == null) {
            return null;
        }
        int size = currentPage.materials.size();
        if (size < 1) {
            return null;
        }
        return currentPage.materials.get(size - 1);
    }

    /**
     * Linear search over the current page. The first material with the id wins, and null means
     * none matched.
     */
    public Material getMaterial(int id) {
        List<Material> materials = this.getMaterials();
        int size = materials.size();
        for (int index = 0; index < size; index++) {
            Material material = materials.get(index);
            if (material.getId() == id) {
                return material;
            }
        }
        return null;
    }

    /**
     * The current page's live list, so changes affect the page. With no page, a throwaway empty
     * list is returned and additions to it are lost.
     */
    public List<Material> getMaterials() {
        NotePage currentPage = this.getCurrentPage();
        if (currentPage == null) {
            return new ArrayList<>();
        }
        return currentPage.materials;
    }

    public MaterialList.OnElementChangedListener<Material> getOnElementChangedListener() {
        return this.materialChangeListener;
    }

    public List<OfficeMaterial> getOffices() {
        return this.officeMaterials;
    }

    public OfficeMaterial getShowingOffice() {
        return this.officeMaterial;
    }

    public PanelNetManager getPanelNetManager() {
        return this.netManager;
    }

    public PanelUserManager getPanelUserManager() {
        return this.userManager;
    }

    /**
     * Role index 0 when there is no network manager.
     */
    public int getRoleIndex() {
        PanelNetManager manager = this.netManager;
        if (manager == null) {
            return 0;
        }
        return manager.getRoleIndex();
    }

    public String getPassword() {
        return this.noteState.password;
    }

    public String getTryPassword() {
        return this.tryPassword;
    }

    public int getVersion() {
        return this.noteState.version;
    }

    /**
     * Null if the package manager cannot find this app's own package.
     */
    public String getVersionName() {
        PackageManager packageManager = this.context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(this.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return packageInfo.versionName;
    }

    public String getSearchPattern() {
        return this.searchPattern;
    }

    public int getStatus() {
        return this.status;
    }

    public SwipeOrientation getSwipeOrientation() {
        return this.swipeOrientation;
    }

    public String getTemplateFile() {
        return this.getNotePath();
    }

    /**
     * Null when no note info can be read for the path.
     */
    public String getTemplateName(String path) {
        NoteInfo noteInfo = this.getNoteInfo(path);
        if (noteInfo == null) {
            return null;
        }
        return noteInfo.name;
    }

    public int getTouchOffsetX() {
        return this.touchOffsetX;
    }

    public int getTouchOffsetY() {
        return this.touchOffsetY;
    }

    public String getUserId() {
        return this.userId;
    }

    public PanelGlView getView() {
        return this.glView;
    }

    public WorkMode getWorkMode() {
        return this.workMode;
    }

    public Bitmap getWorkingBitmap() {
        return this.tempBitmap;
    }

    /**
     * Marks the working canvas as in use on every call, even when null is returned. Callers must
     * handle null, which comes back after an out-of-memory error. When the canvas size is not
     * positive, the canvas comes back with whatever bitmap it already had, or none.
     */
    public Canvas getWorkingCanvas() {
        this.drawing2 = true;
        if (this.tempCanvas2 == null) {
            this.tempCanvas2 = new Canvas();
        }
        if (this.canvasWidth > 0 && this.canvasHeight > 0) {
            try {
                // Reallocate the working bitmap when the panel size has changed.
                Bitmap bitmap = this.tempBitmap;
                if (bitmap == null || bitmap.getWidth() != this.canvasWidth || this.tempBitmap.getHeight() != this.canvasHeight) {
                    Bitmap oldBitmap = this.tempBitmap;
                    if (oldBitmap != null && !oldBitmap.isRecycled()) {
                        this.tempBitmap.recycle();
                    }
                    Bitmap newBitmap = this.tempBitmap = Bitmap.createBitmap(this.canvasWidth, this.canvasHeight, Bitmap.Config.ARGB_8888);
                    this.tempCanvas2.setBitmap(newBitmap);
                }
            } catch (OutOfMemoryError e) {
                // Dropping the canvas makes the next call create a fresh one and retry the
                // allocation.
                this.tempCanvas2 = null;
                return null;
            }
            return this.tempCanvas2;
        }
        return this.tempCanvas2;
    }

        public static enum SmartMode {
            auto,
            size,
            material,
            inverse,
            selection;

            /**
             * Overload taking the stored int. Unknown values fall back to size, so valueOf(9)
             * returns size.
             */
            public static SmartMode valueOf(int value) {
                switch(value) {
                    case 0:
                        return auto;
                    case 1:
                    default:
                        return size;
                    case 2:
                        return material;
                    case 3:
                        return inverse;
                    case 4:
                        return selection;
                }
            }

        }

        public static class MoveShape {
            public Rect rect = new Rect();
            public float scale;

            public MoveShape() {
            }

            @Override
            public String toString() {
                return "MoveShape: " + this.rect + ", scale: " + this.scale;
            }
        }
    }
