package com.obtenor.paint;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.util.DisplayMetrics;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.bitmapcache.NoteFileUtils;
import com.obtenor.paint.bitmapcache.PageEventReporter;
import com.obtenor.paint.bitmapcache.PdfPageCache;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.gson.BackgroundAssist;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteWareInfo;
import com.obtenor.paint.gson.SizePenInfo;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import app.cloud.NetStorage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.caldavan.paint.drawable.OfficeMaterial;
import org.opencv.core.Point;

public class PanelManager {

    private static int defaultScrollRange;

    private float scaleStep = 0.1f;

    List<Point> touchPoints = new ArrayList<>();
    private boolean enabled = true;

    private static NoteCloudSync cloudNoteManager;

    private Bitmap screenBitmap;

    private OnBusyListener busyListener = null;
    private boolean drawing2 = false;


    private int penColor = -1;

    private List<NotePage> pages = new ArrayList<>();
    PanelNetManager netManager = null;
    PageEventReporter drawHandler = new PageEventReporter(this);

    private boolean longSelectedFillable = true;

    private int canvasWidth = 0;
    private int canvasHeight = 0;

    PdfPageCache renderHelper = new PdfPageCache(this);
    private List<OnDrawEventListener> drawEventListeners = new ArrayList<>();

    private boolean elePenMove = false;
    private boolean fingerErase = false;


    // large pen info
    private SizePenInfo bigPenInfo = new SizePenInfo();

    private float littlePenMaxSize = 0.00037f;

    private boolean isDownPending = false;

    boolean autoSave = false;
    private boolean isReleasedFromBusy = false;

    public interface SyncNoteConflictHandle{
        void onSyncStart();
        void onSyncEnd(boolean isSuccess);
        SyncNoteSelection onNoteConflict(NoteInfo local, NoteInfo remote);
        SyncNoteWareSelection onNoteWareConflict(NoteWareInfo local, NoteWareInfo remote);
        SyncNoteDeleteSelection onNoteDeleteConflict(NoteInfo noteInfo);
    }

    Boolean boolFlagA = false;
    Boolean boolFlagB = false;
    boolean bitmapDeferred = false;
    private Bitmap moveBitmap = null;

    /**
     * Holds the rect and scale that go with a page bitmap built by getSuitBitmap.
     */
    public static class MoveShape {
        public Rect rect = new Rect();
        public float scale;

        @Override
        public String toString() {
            return "MoveShape: " + rect + ", scale: " + scale;
        }
    }

    private MoveShape moveShape = new MoveShape();
    private Boolean isMoveLoaded = false;
    private boolean bitmapBusy = false;
    private AtomicInteger busyCounter = new AtomicInteger();
    private boolean moveLoadPart = true;


    Paint bitmapPaint = new Paint();

    PageMatrix currentPage = new PageMatrix();

    Matrix screenMatrix = new Matrix();
    Matrix drawMatrix = new Matrix();

    PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private boolean bitmapScreen = false;
    float canvasWidth2 = 0;
    int maxStepCount = 0;

    private boolean drawSelector = true;
    private Paint backgroundPaint = new Paint();

    boolean inNetPaint = false;

    private long lastActionTime = 0l;
    private int pendingPageIndex = -1;

    private float adjustScale = 0;

    private PageMatrix backgroundMatrixHolder = new PageMatrix();

    public enum SwipeOrientation {VERTICAL, HORIZONTAL, CONTINUOUS}

    private SwipeOrientation swipeOrientation = SwipeOrientation.VERTICAL;


    private int backgroundColor2 = -12532481;


    private boolean drawCellBackground = true;



    private boolean assistCover = false;
    private ValueAnimator animator = null;


    public enum WorkMode {
        normal, templateEditing, reading
    }

    public interface OnPenColorChangedListener {
        void onPenColorChanged(int color);
    }

    private List<OnPenColorChangedListener> penColorListeners = new ArrayList<>();

    private int firstPenColor = -504764;
    private int defaultPenColor = -10896368;
    private float penWidth = 2;

    private boolean autoFit = true;


    ActionStack continuousHistory = new ActionStack();


    private boolean beyondPaper = true;
    private boolean continuousFixed = true;

    private String currentPageText = "0";




    private ValueAnimator backgroundSwitchAnimator = null;

    private ArrayList<MaterialList.OnElementChangedListener> elementChangedListeners = new ArrayList<>();






    // keeps the list of office materials in step with the material list
    private MaterialList.OnElementChangedListener<Material> materialChangeListener = new MaterialList.OnElementChangedListener<Material>() {
        @Override
        public void onElementAdded(Material element) {
            // officeMaterials mirrors the OfficeMaterial entries of the material list. Adding does
            // not check for duplicates, so an element added twice is listed twice.
            if (element instanceof OfficeMaterial) {
                officeMaterials.add((OfficeMaterial) element);
            }
        }

        @Override
        public void onElementRemoved(Material element) {
            if (element instanceof OfficeMaterial) {
                if (officeMaterials.contains(element)) {
                    officeMaterials.remove(element);
                }
            }
        }

        @Override
        public void onElementsAdded(Collection elements) {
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
                    // List.remove drops a single occurrence and does nothing when the element is
                    // absent.
                    officeMaterials.remove(element);
                }
            }
        }
    };

    private boolean pageUniqueMode = false;

    private boolean backgroundMovable = false;

    private boolean scaleEnabled = true;
    private boolean moveAndScale = true;
    private boolean doubleClickZoom = true;

    private boolean drawEnabled3 = true;
    private boolean pathPrediction = false;

    private DocumentInfo noteState = new DocumentInfo();



    private PdfPageCache.PageLinks noteTemplate = null;

    private BackupThread backupThread = new BackupThread();

    private NotePage tmpPage = null;
    private int deletedPageIndex = 0;


    boolean erasing = false;

    private AtomicBoolean savingCurrentNote = new AtomicBoolean(false);


    public boolean mErrorNote = false;
    private Boolean fileLock = true;

    private AtomicInteger loadingCount = new AtomicInteger();
    private List<Integer> pageIndexList = new ArrayList<>();
    /**
     * The static default is copied when the instance is created. Later changes to
     * defaultScrollRange do not reach existing instances.
     */
    private int currentScrollRange = defaultScrollRange;


    FunPenAction funPenAction = new FunPenAction();

    List<FunPen> funPens = new ArrayList<>();

    List<Pen> pens = new ArrayList<>();

    private boolean eraseRealtime = false;



    private boolean cropping = false;


    private int maxPen = 100;

    private boolean inkVisible = true;
    private boolean shapeSelecting = false;

    private int defaultStickyColor = -14654801;

    private boolean removeAfterUp = true;
    private int longPressDelay = 650;

    private int longPressedDistance = 5;

    private long lastSyncTime = 0;

    PanelHandler handler = new PanelHandler(this);

    PageMatrix nextPage = new PageMatrix();



    private boolean dirtyScreen = false;

    private boolean pageDirty = false;
    private boolean oldSelect = true;

    private boolean destroyed = false;


    private CoverLayoutReceiver coverLayoutReceiver = null;

    private OnUpgradeProListener upgradeProListener = null;
    private JumpLinkerListener jumpLinkerListener = null;

    private int horizontalOffset = 0;

    private int drawFrameCount = 0;
    private boolean offsetWindow = false;

    private boolean oldPen = false;
    private DisplayMetrics displayMetrics = null;

    private List<OnOfficeModeListener> officeModeListeners = new ArrayList<>();
    private OfficeMaterial officeMaterial = null;
    private PageMatrix lastPage = new PageMatrix();
    private boolean cacheValid = true;
    private OfficeMaterial activeMaterial = null;
    private List<OfficeMaterial> officeMaterials = new ArrayList<>();

    private List<OnNotePageChanged> notePageListeners = new ArrayList<>();


    private WorkMode workMode = WorkMode.normal;


    private String noteTitle = "";


    private String searchPattern = "";

    private boolean readOnly = false;

    private OnScrollListener scrollListener = null;






    public void drawScreen(Rect rect, boolean clear) {
        redrawArea(rect, clear);
    }

    public BackgroundAssist getBackgroundAssist(DocumentInfo docInfo, NotePage page) {

        if (page != null) {
            // The cornell assist applies only to non-PDF pages in fixed page mode. Everywhere else
            // it is reported as nothing. docInfo is read only on this path.
            if (page.pageInfo.backgroundAssist == BackgroundAssist.cornell) {
                if (!isFixedPageMode(docInfo.noteInfo) || isPdfPageMode(page)) {
                    return BackgroundAssist.nothing;
                }
            }
            return page.pageInfo.backgroundAssist;
        } else {
            return BackgroundAssist.nothing;
        }
    }

    public float getFixedPageHeight(PdfRenderer pdfRenderer, NotePage page) {
        if (page != null && page.pageInfo != null) {
            if (page.pageInfo.height > 0) {
                float minImageHeight = NoteInfo.minPageWidth;
                // adjust the size of width/height less than minPageWidth by stretching
                if (page.pageInfo.width < minImageHeight || page.pageInfo.height < minImageHeight) {
                    // Here the height is the shorter side, so it becomes minPageWidth itself.
                    if (page.pageInfo.height < page.pageInfo.width) {
                        return minImageHeight;
                    } else {
                        return (minImageHeight / page.pageInfo.width) * page.pageInfo.height;
                    }
                } else {
                    return page.pageInfo.height;
                }
            }
        }

        // With no stored height, a document page takes its size from the renderer. Any other page
        // uses A4, and landscape swaps A4 width and height.
        if (page != null && page.isDocument()) {
            return renderHelper.getFixedPageHeight2(pdfRenderer, page);
        } else if (page.pageInfo == null)
            return NoteInfo.A4_Page.height;
        else if (page.pageInfo.orientation == NoteInfo.PageOrientation.landscape)
            return NoteInfo.A4_Page.width;
        else
            return NoteInfo.A4_Page.height;
    }

    public float getFixedPageWidth(PdfRenderer pdfRenderer, NotePage page) {
        if (page != null && page.pageInfo != null) {
            if (page.pageInfo.width > 0) {
                float minImageWidth = NoteInfo.minPageWidth;
                // adjust the size of width/height less than minPageWidth by stretching
                if (page.pageInfo.width < minImageWidth || page.pageInfo.height < minImageWidth) {
                    if (page.pageInfo.width < page.pageInfo.height) {
                        return minImageWidth;
                    } else {
                        return (minImageWidth / page.pageInfo.height) * page.pageInfo.width;
                    }
                } else {
                    return page.pageInfo.width;
                }
            }
        }
        // With no stored width, a document page asks the renderer. Any other page uses A4, where a
        // landscape page takes the A4 height as its width.
        if (page.isDocument()) {
            return renderHelper.getFixedPageWidth2(pdfRenderer, page);
        } else if (page.pageInfo == null)
            return NoteInfo.A4_Page.width;
        else if (page.pageInfo.orientation == NoteInfo.PageOrientation.landscape)
            return NoteInfo.A4_Page.height;
        else
            return NoteInfo.A4_Page.width;
    }

    public Bitmap getPagePreview(NotePage page, int getWidth,
                                 Bitmap retBitmap, int cutX, int cutY, int cutWidth, int cutHeight,
                                 int outWidth, int outHeight) {
        return getPagePreview(peekPdfRenderer(), getNoteInfo(), page, getWidth,
                null, retBitmap, cutX, cutY, cutWidth, cutHeight,
                outWidth, outHeight, null);
    }

    public Bitmap getSuitBitmap(int getPage) {
        return getSuitBitmap(getPage, true, null, null);
    }



    public Image insertImage(Bitmap image, boolean fitPage, float percentX, float percentY, PageMatrix page,
                             boolean takePictureMode) {
        return PanelDispatcher.insertBitmapImage(this, image, fitPage, percentX, percentY, page, takePictureMode);
    }

    public Image insertImage(Bitmap image, boolean fitPage, float percentX, float percentY, PageMatrix page) {
        return insertImage(image, fitPage, percentX, percentY, page, true);
    }

    public void reDraw(boolean updateAll) {
         redrawAll(updateAll);
    }

    public void reDraw() {
        reDraw(true);
    }

    public void reDrawWidthPadding(Rect rect) {
        // The redraw area is widened by the default padding, converted to image width. A null rect
        // is passed on as null.
        Rect redrawRect = (rect != null) ? PanelUtils.rectAddWidth(rect, (int) toImageWidth(defaultPadding())) : null;
        drawContent(true, true, redrawRect);
    }


    public int setPage(int pageNo, boolean notifyListeners, boolean drawBack, boolean redraw) {
        int oldPage = getCurrentPageIndex();

        // This flag is set before the range checks, so it is also set when the call changes
        // nothing.
        isReleasedFromBusy = true;

        // Returns -1 for an index out of range or a missing page, and 0 both when the page is
        // already current and after a successful switch.
        if (pageNo < 0 || pageNo >= pageCount()) {
            return -1;
        } else if (pageNo == oldPage) {
            return 0;
        }

        NotePage page = getPage(pageNo);
        if (page == null) {
            return -1;
        }

        PageMatrix pageMatrix = new PageMatrix(getShapeMatrix());

        if (pageNo != -1) {
            // The new page gets its own fitted matrix only while the view still equals the fitted
            // matrix of the old page. If the user has zoomed or panned, that matrix carries over
            // to the new page unchanged.
            if (isFixedPageMode() &&
                    getSuitFixedPageMatrix(getPdfRenderer(), getCurrentPage(), oldPage).isNearlyEqualTo(pageMatrix)) {
                // ensure page has its page info
                if (!page.isInfoLoaded()) {
                    page.loadInfo();
                }
                pageMatrix.copyFrom(getSuitFixedPageMatrix(getPdfRenderer(), page, pageNo));
            }
        }

        unselectAllAndMaterial();
        // Selection is cleared and the working canvas released before the new background loads, so
        // nothing from the old page is drawn onto the new one.
        if (drawing2) releaseWorkingCanvas();
        loadPageBackground(page, pageMatrix, true);

        if (isFixedPageMode() && pageNo != -1) {
            page.offset.copyFrom(pageMatrix);
        }

        // preload the neighbouring page in the direction of the switch
        if (pageNo > oldPage) {
            NotePage nextPage = getPage(pageNo + 1);
            if (nextPage != null) {
                loadPageBackground(nextPage, pageMatrix, false);
            }
        } else {
            NotePage nextPage = getPage(pageNo - 1);
            if (nextPage != null) {
                loadPageBackground(nextPage, pageMatrix, false);
            }
        }


        // The note is marked dirty only when a page was current before this switch.
        if (oldPage >= 0) {
            setNoteDiryOnly(true);
        }


        // separate fixed pages: switch directly without redraw or listener event
        if (isFixedPageMode() && !isContinuousFixedPages()) {
            if (isSelected()) {
                unselectAllAndMaterial();

                handleSelecteRelease(null);
            }

            setCurrentPageIndex(pageNo);

            if (pageNo == -1) {
                suitFixedPage(pageNo);
            } else if (isMoveAnywhere()) {
                suitLeftTopPage(pageNo, pageMatrix);
            }

            triggerPageChangeEvent();
            return 0;
        }

        if (pageNo != oldPage) {
            setCurrentPageIndex(pageNo);

            if (isFixedPageMode()) {
                if (pageNo == -1) {
                    suitFixedPage(pageNo);
                } else {
                    suitLeftTopPage(pageNo, pageMatrix);
                }

                pendingPageIndex = -1;
            }


            if (isSelected()) {
                unselectAllAndMaterial();

                handleSelecteRelease(null);
            }

            notifyPageChanged(false);
        }

        if (redraw) {
            drawBackground();
            reDraw(true);
        }

        if (notifyListeners)
            handleEventListener(17, null, pageNo);

        triggerPageChangeEvent();

        isDownPending = false;

        return 0;
    }

    public void setPenColor(final int color){
        // Setting the same colour again is a no-op, so listeners and the room only hear about real
        // changes.
        if (this.penColor == color)
            return;

        this.penColor = color;

        // The colour is sent to the network manager only while in a room.
        if (isInRoom() == true)
            netManager.setPenColor(this.penColor);
        for (OnPenColorChangedListener listener : penColorListeners) {
            listener.onPenColorChanged(color);
        }
    }

    public boolean syncAllNotes(NetStorage netStorage, SyncNoteConflictHandle conflictHandle) {
        return syncAllNotes(netStorage, conflictHandle, false);
    }

    public void drawBackground(Canvas cacheCanvas, NotePage page, Rect rect) {
        drawBackgroud(peekPdfRenderer(), getNoteInfo(), cacheCanvas, page, rect, page.offset, false, false);
    }

    public void drawScreen(Rect rect, boolean useCache, boolean onlyInk){
        drawRectArea(rect, useCache, onlyInk);
    }

    public boolean exitTemplateEditingMode(String notePath, boolean saveCurrentTemplate) throws Exception {
        XLog.dbg("exit template mode: " + notePath);
        // Returns false without saving or restoring when not in template editing mode.
        if (getWorkMode() != WorkMode.templateEditing)
            return false;

        // save current template
        if (saveCurrentTemplate) {
            saveNote(noteState, getTemplateFile());
        }

        // restore note info
        boolean result = restoreNote(notePath);
        // The note path changes only when the restore succeeds. The work mode goes back to normal
        // either way.
        if (result) {
            changeNotePath(notePath);
        }
        setWorkMode(WorkMode.normal);
        return result;
    }

    public Bitmap getPagePreview(PdfRenderer pdfRenderer, NoteInfo noteInfo, NotePage page, int getWidth, Canvas cacheCanvas,
                                 Bitmap outBitmap, int cutX, int cutY, int cutWidth, int cutHeight,
                                 int outWidth, int outHeight, PageMatrix offset) {
        return PanelDispatcher.getPagePreview(this, pdfRenderer, noteInfo, page, getWidth, cacheCanvas, outBitmap, cutX, cutY,
                cutWidth, cutHeight, outWidth, outHeight, offset);
    }

    public Bitmap getSuitBitmap(int getPage, boolean cut, Bitmap cacheBitmap, int maxW, int maxH, MoveShape ps) {
        return PanelDispatcher.getPageBitmap(this, getPage, cut, cacheBitmap, maxW, maxH, ps);
    }

    public boolean syncAllNotes(NetStorage storage, SyncNoteConflictHandle conflictHandle, boolean force) {
        // cloudNoteManager is static and shared by every instance, so it is pointed at this panel
        // before each sync.
        cloudNoteManager.setNoteManager(this);
        return cloudNoteManager.syncAll(storage, conflictHandle, force);
    }



    public void drawBackground(Canvas cacheCanvas, Rect rect) {
        drawBackgroud(peekPdfRenderer(), getNoteInfo(), cacheCanvas, getCurrentPage(), rect, getShapeMatrix(), false, false);
    }

    public Bitmap getSuitBitmap(int getPage, boolean cut, Bitmap cacheBitmap, MoveShape ps) {
        // The first attempt allows up to three times the canvas size, for example 3240x5760 on a
        // 1080x1920 canvas. Only if that returns null is the plain canvas size used.
        Bitmap result = getSuitBitmap(getPage, cut, cacheBitmap, (int) (canvasWidth * 3.0f), (int) (canvasHeight * 3.0f), ps);

        if (result == null) {
            result = getSuitBitmap(getPage, cut, cacheBitmap, canvasWidth, canvasHeight, ps);
        }
        return result;
    }

    public boolean insertImage(String filePath, boolean fitPage, boolean takePictureMode) {
        return insertImage(filePath, fitPage, takePictureMode, 0, 0);
    }

    public boolean insertImage(String filePath, boolean fitPage, boolean takePictureMode, float percentX, float percentY) {
        return PanelDispatcher.insertImageFitPage(this, filePath, fitPage, takePictureMode, percentX, percentY);
    }



    public boolean saveNote() throws Exception {
        // A save already in progress makes this return true at once, without writing anything.
        if (savingCurrentNote.get()) return true;
        String path = getNotePath();
        try {
            savingCurrentNote.set(true);
            Utils.currentTime();
            return NoteFileUtils.saveNote(this, this.noteState, path, "");
        } catch (Exception e) {
            throw e;
        } finally {
            savingCurrentNote.set(false);
        }
    }

    public boolean suitFixedPage(int pageIndex) {
        // Returns false for a missing page or outside fixed page mode.
        NotePage page = getPage(pageIndex);
        if (page == null) {
            return false;
        }

        if (!isFixedPageMode()) {
            return false;
        }

        return suitFixedPage(page, pageIndex);
    }


    public boolean setBackgroundColor(int color, int offsetX, int offsetY, boolean updateView, boolean straight, boolean updatePageInfo)
    {
        applyPageOffsets(offsetX, offsetY);
        // Running animators are cancelled before the new colour is applied, so neither of them
        // goes on updating afterwards. This method always returns true.
        if (backgroundSwitchAnimator != null && backgroundSwitchAnimator.isRunning()){
            backgroundSwitchAnimator.cancel();
        }
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        setBoardBackgroundColor(color, straight, updatePageInfo);
        setDirty(true);
        return true;
    }

    public RectF clipCanvas(Canvas canvas) {
        // Outside fixed page mode getClipRect returns null. The canvas is then clipped only to its
        // own bounds, and the full canvas rect is returned.
        if (!isFixedPageMode())
            canvas.clipRect(0, 0, canvasWidth, canvasHeight);

        RectF clipRect = getClipRect();
        if (clipRect == null) {
            clipRect = new RectF(0, 0, canvasWidth, canvasHeight);
        } else {
            canvas.clipRect(clipRect);
        }

        return clipRect;
    }

    public void insertPPT(Activity activity, String fileName) {
        insertPPT(activity, fileName, true);
    }

    public void insertPdf(Activity activity, String fileName){
        insertPdf(activity,fileName,true);
    }

    public void insertWord(Activity activity, String fileName){
        insertWord(activity,fileName, true);
    }

    public Rect rectToImagePos(Rect rect, PageMatrix pmPageMatrix) {
        // The given rect is changed in place and returned. Coordinates are truncated toward zero
        // by the int casts.
        rect.set((int) toImagePosX(rect.left, pmPageMatrix),
                (int) toImagePosY(rect.top, pmPageMatrix),
                (int) toImagePosX(rect.right, pmPageMatrix),
                (int) toImagePosY(rect.bottom, pmPageMatrix));
        return rect;
    }

    public Rect rectToScreenPos(Rect rect, PageMatrix pmPageMatrix) {
        // The given rect is changed in place and returned, with the same truncation as
        // rectToImagePos.
        rect.set((int) toScreenPosX(rect.left, pmPageMatrix),
                (int) toScreenPosY(rect.top, pmPageMatrix),
                (int) toScreenPosX(rect.right, pmPageMatrix),
                (int) toScreenPosY(rect.bottom, pmPageMatrix));
        return rect;
    }

    public RectF getClipRect(NotePage currentPage) {
        if (!isFixedPageMode())
            return null;

        if (currentPage == null)
            return null;

        getCurrentPageIndex();

        // The page corners (0,0) and (width,height) in image space are mapped to screen space to
        // give the visible page rectangle.
        float leftInCanvas = toScreenPosX(0);
        float rightInCanvas = toScreenPosX(getFixedPageWidth(peekPdfRenderer(), currentPage));

        float topInCanvas = toScreenPosY(0);
        float bottomInCanvas = toScreenPosY(getFixedPageHeight(peekPdfRenderer(), currentPage));
        RectF result = new RectF(leftInCanvas, topInCanvas, rightInCanvas, bottomInCanvas);
        return result;
    }

    public void setSelectedMaterials(List<Material> elements) {
        setSelectedMaterials(elements, true);
    }

    public DocumentInfo newNote(NoteInfo.NoteType noteType, String title, NoteInfo noteInfo, boolean isFixedPage) {
        return newNote(noteType, title, noteInfo, null, isFixedPage);
    }

    public DocumentInfo newNote(NoteInfo.NoteType noteType, String title, NoteInfo noteInfo, String folder, boolean isFixedPage){
        return PanelDispatcher.newNote(this, noteType, title, noteInfo, folder, isFixedPage);
    }

    public boolean saveNote(DocumentInfo docInfo, String filePath) throws Exception {
        boolean result = NoteFileUtils.saveNote(this, docInfo, filePath, "");
        return result;
    }

    public RectF getClipRect() {
        return getClipRect(getCurrentPage());
    }

    public NotePage addMaterial(Material element) {
        return addMaterial(-1, element);
    }

    public int addPage() {
        return addPage(true);
    }

    public int addPage(boolean change) {
        // Any selection is released before the page is inserted, so it does not stay attached to
        // the old page.
        if (isSelected()) {
            unselectAllAndMaterial();
            getSelector().reset();
            handleSelecteRelease(null);
        }

        NotePage page = new NotePage(this);

        insertPage(page, -1, noteState);
        if (change)
            handleEventListener(18, null, null);
        if (pages.contains(tmpPage)) {
            freeTmpPage();
        }

        drawHandler.reportAddPage();

        // The returned value is the index of the last page in getCurrentPages().
        return getCurrentPages().size() - 1;
    }


    public PanelManager(Context context, boolean isPrimary) {
        super();
        new ArrayList<>();
        init2(context, isPrimary);
    }
}
