package com.obtenor.paint;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import com.google.gson.annotations.SerializedName;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.MoveAndZoomAction;
import com.obtenor.paint.action.PasteAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.gson.BackgroundAssist;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.SizePenInfo;
import com.obtenor.paint.gson.user.PasterMaterialsInfo;
import com.obtenor.paint.bitmapcache.FlashIndicator;
import com.obtenor.paint.bitmapcache.NoteFileUtils;
import com.obtenor.paint.stream.FileSource;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.caldavan.paint.drawable.OfficeMaterial;
import org.opencv.core.Point;

public class PanelManager {

    /**
     * The serialized names "0"/"1"/"2" must stay in step with toValue() and get().
     */
    public enum PenType {
        @SerializedName("0")
        TYPE_STEEL_PEN,
        @SerializedName("1")
        TYPE_NITE_WRITER,
        @SerializedName("2")
        TYPE_BRUSH;

        public int toValue() {
            if (this == TYPE_BRUSH) return 2;
            if (this == TYPE_NITE_WRITER) return 1;
            return 0;
        }

        /**
         * Any value other than 1 or 2, negatives included, maps to TYPE_STEEL_PEN.
         */
        public static PenType get(int i) {
            switch (i) {
                case 1:
                    return TYPE_NITE_WRITER;
                case 2:
                    return TYPE_BRUSH;
            }
            return TYPE_STEEL_PEN;
        }
    }

    public enum WorkMode { normal, templateEditing, reading }

    private DocumentInfo noteState;

    public static final String TEMP_DIR;

    public static final String TEMPLATE_DIR;

    public static final String PASTER_MATERIALS_TEMP_FILE_PATH;

    private Bitmap backBitmap;

    private Bitmap backgroundBitmap;

    private float boardOffsetX;

    private Bitmap backgroundBitmap2;

    private float boardOffsetY;

    private Bitmap backgroundBitmap3;

    private float touchScale;

    private int backgroundColor = 0xFF333B3E;

    private int backgroundMode = BackgroundType.grid.ordinal();

    private int defaultBackgroundInterval = 35;

    private float scaleStep = 0.1f;

    List<Point> touchPoints = new ArrayList<>();

    private View board = null;

    private Selector selector = null;
    
    private int status = 5;

    private Canvas tempCanvas = new Canvas();

    private Canvas tempCanvas2 = null;

    private Canvas backgroundCanvas = null;

    private int penColor = 0xFFFFFFFF;

    private SurfaceHolder surfaceHolder = null;

    private boolean pageRecycle = true;
    
    private List<NotePage> pages = new ArrayList<NotePage>();
    
    PanelNetManager netManager = null;

    private boolean longSelectedFillable = true;

    private Context context = null;

    private int canvasWidth = 0;

    private int canvasHeight = 0;

    FlashIndicator gestureHandler = new FlashIndicator(this);

    private EraseAction eraseAction = null;

    PenAction penAction = new PenAction(this);

    private NotePage tmpPage;
    
    private PenAction brushPenAction = new PenAction(this);

    private PenAction funPenAction2 = new FunPenAction(null);

    private float offsetX = 0f;
    private float offsetY = 0f;

    private boolean drawing3 = false;

    private List<OnDrawEventListener> drawEventListeners = new ArrayList<OnDrawEventListener>();
    private List<OnTouchListener> touchListeners = new ArrayList<OnTouchListener>();

    private int defaultStickyColor;

    private boolean badTouch = true;

    private boolean fingerErase = false;

    private BackupThread backupThread;

    private SizePenInfo bigPenInfo = new SizePenInfo();

    private float littlePenMaxSize = 0.00037f;
    private float bigPenMaxSize = 0.001205f;

    private int activePointerId = -1;

    boolean autoSave = false;

    private boolean onceDrawShape = true;

    private EraseListener eraseListener = null;

    PageMatrix cachedShapeMatrix = new PageMatrix();

    private CoverLayoutReceiver coverLayoutReceiver;

    Bitmap cacheBitmap;

    private Bitmap moveBitmap;

    private boolean locked;

    private boolean resumed;

    private int pendingPageIndex;

    private PageMatrix backgroundMatrixHolder;

    private ValueAnimator pageAnimator;

    private int animationTarget;

    private boolean animating;

    private boolean dirtyScreen;

    private boolean destroyed;

    private String noteTitle;

    private boolean moveAndScale;

    private boolean cacheValid;

    private PageMatrix lastPage;

    private OfficeMaterial officeMaterial;

    private List<OnOfficeModeListener> officeModeListeners;

    private float adjustScale;

    public void copyPages(List<NotePage> pages) {
        PanelManagerPageExtend.copyPages(this, getNoteInfo(), pages);
    }

    public interface OnOfficeModeListener {
        void showOfficeMode();

        void exitOfficeMode();
    }

    private class CoverLayoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XLog.dbg("panel event: " + action);
            // The broadcast is ignored while isMark() is true. A missing or malformed colour
            // string throws inside the try and is only logged, leaving the tint as it was.
            if ("action.panel.set.cover_layout".equals(action)) {
                if (isMark()) return;

                String color = intent.getStringExtra("cover_layout:color");
                boolean enabled = intent.getBooleanExtra("cover_layout:enable", false);

                try {
                    int colorInt = Color.parseColor(color);
                    XLog.dbg("set cover #%x " + enabled, colorInt);
                    PenAction.setTint(enabled, colorInt);

                    reDraw();
                } catch (Exception e) {
                    XLog.error("cover layout", e);
                }
            }
        }
    }

    /**
     * isAlive() is also false for a thread that already ran to completion. Starting that thread
     * again throws, and the exception is swallowed, so a second create() does not restart the
     * backup.
     */
    public PanelManager create(Context contextIn, boolean realPen) {
        initPanel(contextIn, realPen);

        if (backupThread != null) {
            if (!backupThread.isAlive()) {
                try {
                    backupThread.start();
                } catch (Exception e) {
                }
            }
        }

        return this;
    }

    /**
     * Nite writer and brush share one PenAction instance; steel pen uses funPenAction2.
     */
    PenAction selectPenAction() {
        if (getPenType() == PenType.TYPE_NITE_WRITER ||
                getPenType() == PenType.TYPE_BRUSH) {
            return brushPenAction;
        }

        return funPenAction2;
    }

    public int defaultPadding() {
        return (int) Utils.dpiTopixel(context, 12.0f);
    }

    public boolean deleteNote(String fileName) {
        return deleteNote(fileName, this);
    }

    public NotePage deletePage(int index) {
        return deletePage(index, true);
    }

    public NotePage deletePageAndSet(int r, int set) {
        NotePage page = PanelPageOpsKt.deletePageAndSelect(this, r, set);
        return page;
    }

    /**
     * free() runs first, so bitmaps and pages are released before the network manager and receiver
     * are torn down. Unregistering a receiver that is not registered throws, and that exception is
     * ignored.
     */
    public void destory() {
        free();
        PenAction.recycleBitmaps();

        if (netManager != null) {
            netManager.destroy();
            netManager = null;
        }
        try {
            if (coverLayoutReceiver != null) {
                context.unregisterReceiver(coverLayoutReceiver);
                coverLayoutReceiver = null;
            }
        } catch (Exception e) {}

        FunPenAction.stopRedrawThread();

        if (netManager != null) netManager.destroy();
    }

    /**
     * dirtyScreen guards against reentry, so a second paste while one is running returns false at
     * once. False otherwise only means the paste info could not be parsed; exceptions caught below
     * are logged and still end with true.
     */
    public boolean doPaste(boolean notify, boolean keepSelect) {
        if (dirtyScreen) return false;

        dirtyScreen = true;

        Utils.runInNewThread(500, o -> setBusyIfPending(o));

        JSONObject json = new JSONObject();

        try {
            unselectAllAndMaterial();

            int oldPage = getCurrentPageIndex();
            // In continuous fixed-page mode, first move to the page waiting in pendingPageIndex.
            // This is skipped while auto-saving, drawing or holding a selection, or when that page
            // is already current.
            if (isContinuousFixedPages()) {
                int targetPage = pendingPageIndex;
                if (targetPage >= 0 && targetPage != oldPage
                        && !autoSave
                        && !isDrawingMode(status)
                        && !isSelected()) {
                    // cacheBitmap must be non-null here, since it is the lock shared with other
                    // users of the cache.
                    synchronized (cacheBitmap) {
                        // If the target page is never reached in the iteration, the matrix stays a
                        // copy of backgroundMatrixHolder.
                        PageMatrix tmpMatrix = new PageMatrix(backgroundMatrixHolder);

                        iterateContinuousPages(oldPage, true, true, false,
                                (page, matrix, index) -> {
                                    if (index == targetPage) {
                                        tmpMatrix.copyFrom(matrix);
                                        return true;
                                    }
                                    return false;
                                });

                        setPageAndDirty(targetPage);
                        cachedShapeMatrix.copyFrom(tmpMatrix);
                        pendingPageIndex = -1;

                        reDrawBackground();
                    }

                    triggerPageChangeEvent(false);
                }
            }

            // The paste file ends with a 4-byte int giving the offset where the JSON
            // PasterMaterialsInfo starts. For example, a 1000-byte file whose trailer reads 800 is
            // read by seeking to 996, reading 800, then seeking to 800.
            DataReader rs = new FileSource(PASTER_MATERIALS_TEMP_FILE_PATH);

            byte[] bytes = new byte[4];
            rs.seek(rs.length() - 4);
            int gps = Utils.readInputStreamInt(rs, bytes);
            rs.seek(gps);

            Object parsed = Utils.stringToGson(Utils.readInputStreamString(rs), PasterMaterialsInfo.class);
            // Info that fails to parse still notifies finishCopy and clears the reentry guard
            // before returning.
            if (!(parsed instanceof PasterMaterialsInfo)) {
                Utils.runInUIThread(o -> finishCopy(o));

                dirtyScreen = false;
                return false;
            }
            PasterMaterialsInfo pmi = (PasterMaterialsInfo) parsed;

            XLog.dbg("paster info: " + Utils.gsonToString(pmi));

            List<Material> newMaterials = NoteFileUtils.restoreMaterials(this, rs, pmi);

            if (notify && isInRoom()) {
                json.put("action", 4);
                JSONArray ids = new JSONArray();
                for (Material materia : newMaterials) {
                    ids.put(materia.getId());
                }
                json.put("ids", ids);
            }

            // This is integer division before widening: a width of 1081 gives 540, not 540.5.
            float x = canvasWidth / 2;
            float y = canvasHeight / 2;

            Rect rect = pmi.getRect();

            if (notify) {
                // This converts the screen centre to page space and subtracts the source rect's
                // centre in its own page space. For example, canvasWidth 1000 gives x 500; with
                // offsetX 0 and scale 2 that is 250. A source rect with left 100, width 200,
                // offset 0 and scale 1 has its centre at 200, so offsetX becomes 50.
                PasteAction.pasteOffset.offsetX = (x + getOffsetX()) / getScale() - (rect.left+pmi.getOffsetX() + (rect.width() / 2)) / pmi.getScale();
                PasteAction.pasteOffset.offsetY = (y + getOffsetY()) / getScale() - (rect.top+pmi.getOffsetY() + (rect.height() / 2)) / pmi.getScale();

                // When the computed shift is under 10 units on both axes, both axes get 50 more,
                // so the copy shows up visibly apart from its source.
                if (Math.abs(PasteAction.pasteOffset.offsetX) < 10 && Math.abs(PasteAction.pasteOffset.offsetY) < 10) {
                    PasteAction.pasteOffset.offsetX += 50;
                    PasteAction.pasteOffset.offsetY += 50;
                }
            }

            // pasteOffset is static, so with notify false the offset left by the previous paste is
            // reused unchanged.
            float ox = PasteAction.pasteOffset.offsetX;
            float oy = PasteAction.pasteOffset.offsetY;

            // Materials get new ids inside PasteAction, which is why room messages carry both
            // "ids" (source) and "newIds" (copies).
            PasteAction action = new PasteAction(this, new ArrayList(newMaterials), pmi.getResPath());
            List<Material> newIds = action.getNewMaterials();

            if (notify && isInRoom()) {
                JSONArray nids = new JSONArray();
                for (Material material : newIds) {
                    XLog.dbg("newIds: " + material.getId());
                    nids.put(material.getId());
                }
                json.put("newIds", nids);
                json.put("ox", ox);
                json.put("oy", oy);
            }

            addAction(getCurrentPage(), action);

            MoveAndZoomAction.prepareCache();

            if (keepSelect) {
                unselectAllAndMaterial();
                setSelectedMaterials(newIds, true);
            }

            reDraw();

            // selector must be non-null; the move and release are replayed on the selector's
            // current rect.
            handleSelecteMove(selector.getRect());
            handleSelecteRelease(selector.getRect());

            if (notify) {
                handleEventListener(21, null, json);
            }
        } catch (OutOfMemoryError e) {
            XLog.error("paster error of OME");
        } catch (Exception e) {
            XLog.error("paster error : " + Utils.getStackTrace(e));
        }

        // Every path out of the try reaches here, including caught errors, so the guard is always
        // released.
        dirtyScreen = false;

        Utils.runInUIThread(o -> finishPaste(o));

        return true;
    }

    public void drawBackgroud(PdfRenderer pdfRenderer, NoteInfo noteInfo, Canvas canvas, NotePage page, Rect srcRect,
                              PageMatrix matrix, boolean needHighLight, boolean applyClip) {

        PanelDispatcher.drawBackground(
                this,
                pdfRenderer,
                noteInfo,
                canvas,
                page,
                srcRect,
                matrix,
                needHighLight,
                applyClip);
    }

    public void drawBackground() {
        Utils.currentTime();

        PanelPageOpsKt.drawBackground(this);
    }

    public void drawBackgroundColor(Canvas canvas, int color) {
        NotePage page = getCurrentPage();
        if (page == null) return;

        if (isContinuousFixedPages()) {
            reDrawBackground();
        } else {
            canvas.drawColor(page.getBackgroundColor());
            drawBackground(canvas);
        }
    }

    public void drawBackgroundToCanvas(Canvas canvas, Rect clip) {
        // A null or recycled bitmap draws nothing.
        if (backgroundBitmap2 == null || backgroundBitmap2.isRecycled()) {
            return;
        }

        if (clip != null) {
            // The same rect is used as source and destination, so the bitmap's coordinates must
            // match the canvas's.
            canvas.drawBitmap(backgroundBitmap2, clip, clip, null);
        } else {
            canvas.drawBitmap(backgroundBitmap2, 0, 0, null);
        }
    }

    public void drawPageHighLight(PdfRenderer pdfRenderer, Canvas canvas,
            NoteInfo noteInfo, NotePage page, Rect srcRect, PageMatrix matrix) {

        PanelDispatcher.drawPageHighlights(
                this,
                pdfRenderer,
                canvas,
                noteInfo,
                page,
                srcRect,
                matrix);
    }

    public boolean drawPageToCanvas(NotePage page, Canvas canvas, PageMatrix matrix) {
        return PanelDispatcher.drawPageContent(this, page, canvas, matrix);
    }

    public void drawScreen() {
        drawScreen(null);
    }

    public void drawScreenDelay(int delay) {
        Utils.runInNewThread(delay, o -> drawScreenAsync(o) );
    }

    public void drawSelector() {
        getSelector().draw(getCanvas(), getShapeMatrix());
        drawScreen(getSelector().rect());
    }

    float getBoardOffsetX() {
        return boardOffsetX;
    }

    public void enableMoveAndScale(boolean moveAndScale) {
        this.moveAndScale = moveAndScale;
    }

    /**
     * An existing note that is dirty or has more than one page is saved first, and a failed save
     * aborts the switch. noteTitle keeps the previous note's absolute path.
     */
    public boolean enterTemplateEditingMode(boolean newMode, String fileName, String newNoteName) throws Exception {
        File file = new File(getNotePath());
        if (file.exists() && (isDirty() || getCurrentPages().size() > 1)) {
            if (!saveNote()) return false;
        }

        noteTitle = file.getAbsolutePath();

        if (newMode) {
            // A new template always goes to TEMPLATE_DIR, ignoring the fileName argument.
            fileName = TEMPLATE_DIR;
        }

        file = new File(fileName);
        if (!file.exists()) {
            file.getParentFile().mkdirs();

            try {
                file.createNewFile();
            } catch (IOException ignored) {
                XLog.error("create new template file");
            }
        }

        // createNewFile failures are only logged, so existence is checked again here.
        if (!file.exists()) {
            XLog.error("template file not exists");
            return false;
        }

        if (newMode) {
            DocumentInfo docInfo = newNote(NoteInfo.NoteType.limited, fileName, null, true);
            if (docInfo == null) return false;

            //保存文档到模板目录
            if (!saveNote(docInfo, docInfo.filePath)) {
                return false;
            }
            // After a 50 ms pause, the note is saved again if anything is still dirty, and then
            // reloaded from the saved path.
            Thread.sleep(50);
            if (isDirty()) {
                saveNote();
            }
            restoreNote(docInfo.filePath);

            if (newNoteName != null) {
                getNoteInfo().name = newNoteName;
            }
        } else {
            boolean restoreSuccess = restoreNote(fileName);
            // The note path is switched to fileName even when the restore fails.
            changeNotePath(fileName);

            if (!restoreSuccess) {
                XLog.error("load template falied");
                return false;
            }
        }

        setWorkMode(WorkMode.templateEditing);
        return true;
    }

    /**
     * A null officeMaterial makes repeated calls return early, so listeners run once per entry.
     * officeModeListeners must be non-null here.
     */
    public void exitOfficeMode(boolean isSend) {
        XLog.dbg("eixt show office mode");

        OfficeMaterial m = this.officeMaterial;

        if (m == null) return;

        officeMaterial = null;
        // This restores the matrix held in lastPage and re-enables move/scale from cacheValid.
        getShapeMatrix().copyFrom(lastPage);

        enableMoveAndScale(cacheValid);

        reDraw();

        for (OnOfficeModeListener officeModeListener : officeModeListeners) {
            officeModeListener.exitOfficeMode();
        }

        if (isSend && isInRoom()) {
            netManager.sendOfficeExitShowMode(m);
        }
    }

    /**
     * Returns false without saving unless template editing is active.
     */
    public boolean exitTemplateEditingMode(boolean save) throws Exception {
        if (getWorkMode() != WorkMode.templateEditing) return false;

        if (save) {
            saveNote(noteState, getTemplateFile());
        }

        setWorkMode(WorkMode.normal);

        return true;
    }

    float getBoardOffsetY() {
        return boardOffsetY;
    }

    /**
     * Returns the index of the page whose docIndex equals r. It checks page r itself first, then
     * the window r-5..r+5 clamped to the page range, then every page before r, then every page
     * after r. If no page matches, r is returned unchanged.
     */
    public int findPdfPage(int r) {
        int findPdfPage = r;
        PageMatrix shapeMatrix = getShapeMatrix();

        NotePage page = getPage(r);
        if (page != null) {
            try {
                boolean success = page.loadInfo();
                // When loadInfo fails, it is tried once more and the page offset is taken from the
                // current shape matrix.
                if (!success) {
                    page.loadInfo();

                    page.offset.copyFrom(shapeMatrix);
                }

                // docIndex is an Integer, so a null value throws on unboxing here. The catch below
                // swallows that, and the search continues.
                if (page.getPageInfoCopy().docIndex == r) {
                    return r;
                }
            } catch (Exception e) {
            }
        }

        // search the pages around the requested index first
        int min = findPdfPage - 5;
        int max = findPdfPage + 5;
        if (min < 0) min = 0;
        // With zero pages, max becomes -1 and the window loop runs no times.
        if (max >= pageCount()) max = pageCount() - 1;

        for (int i = min; i <= max; ++i) {
            NotePage p = getPage(i);
            if (p == null) continue;

            try {
                boolean succeess = p.loadInfo();
                if (!succeess) {
                    p.loadInfo();

                    p.offset.copyFrom(shapeMatrix);
                }
            } catch (Exception e) {
                continue;
            }

            Integer docIndex = p.getPageInfoCopy().docIndex;
            if (docIndex == null) continue;

            if (docIndex == findPdfPage) {
                return i;
            }
        }

        for (int i = 0; i < r; ++i) {
            NotePage p = getPage(i);
            if (p == null) continue;

            try {
                boolean success = p.loadInfo();
                if (!success) {
                    p.loadInfo();

                    p.offset.copyFrom(shapeMatrix);
                }
            } catch (Exception e) {
                continue;
            }

            Integer docIndex = p.getPageInfoCopy().docIndex;
            if (docIndex == null) continue;

            if (docIndex == findPdfPage) {
                return i;
            }
        }

        for (int i = r + 1, pageCount = pageCount(); i < pageCount; ++i) {
            NotePage p = getPage(i);
            if (p == null) continue;

            try {
                boolean success = p.loadInfo();
                if (!success) {
                    p.loadInfo();

                    p.offset.copyFrom(shapeMatrix);
                }
            } catch (Exception e) {
                continue;
            }

            Integer docIndex = p.getPageInfoCopy().docIndex;
            if (docIndex == null) continue;

            if (docIndex == findPdfPage) {
                return i;
            }
        }

        return findPdfPage;
    }

    public int findSuitPage(int pageIndex, float currentX, float currentY) {
        return PanelDispatcher.findSuitPageAtPoint(this, pageIndex, currentX, currentY);
    }

    /**
     * Every bitmap is recycled; recycling an already recycled Bitmap has no effect. Page materials
     * are freed later in the background, and the manager is marked destroyed and unregistered.
     */
    public void free() {
        if (backgroundBitmap2 != null) {
            backgroundBitmap2.recycle();
        }
        if (backgroundBitmap3 != null) {
            backgroundBitmap3.recycle();
        }
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
        }
        if (backBitmap != null) {
            backBitmap.recycle();
        }

        if (cacheBitmap != null) {
            cacheBitmap.recycle();
        }

        if (moveBitmap != null && !moveBitmap.isRecycled()) {
            moveBitmap.recycle();
        }
        
        for (NotePage p : getCurrentPages()) {
            for (Action action : p.getActions()) {
                action.free();
            }
            freePage(p);
        }
        getCurrentPages().clear();

        cleanActions();

        destroyed = true;

        unregisterManager(this);
    }

    /**
     * Materials are freed on another thread only after a 10000 ms delay, so they stay usable for a
     * while after the call.
     */
    public void freePage(final NotePage p) {
        Utils.runInNewThread(10000, o -> {
            for (Material material : p.getAllMaterials()) {
                if (material != null) {
                    material.free();
                }
            }
            p.getAllMaterials().clear();
            p.materials.clear();
        });
    }

    /**
     * A tmpPage still held in pages while recycling is on is kept and not freed. The return value
     * is always 0.
     */
    public int freeTmpPage() {
        if (tmpPage != null) {
            if (isPageRecycle() && pages.contains(tmpPage)) {
                return 0;
            }
            freePage(tmpPage);
        }
        tmpPage = null;
        return 0;
    }

    /**
     * The result has the form TEMP_DIR/n<32-char uuid>.ncc.
     */
    public String generateTempNotePath() {
        return TEMP_DIR + "/n" + Utils.getUUID32() + ".ncc";
    }

    public ActionRecord getActions() {
        return getActionHistory(getUserId());
    }

    /**
     * This clears pendingPageIndex in every mode. Only continuous fixed-page notes go on to walk
     * the pages from the current index.
     */
    public void getAdjustPage() {
        pendingPageIndex = -1;
        if (!isContinuousFixedPages()) {
            return;
        }

        int oldPage = getCurrentPageIndex();

        adjustScale = -1.0f;

        PdfRenderer pdfRenderer = getPdfRenderer();

        iterateContinuousPages(oldPage, true, true, false,
                (page, matrix, index) -> drawPageRegion(pdfRenderer, page, matrix, index));
    }

    public BackgroundAssist getBackgroundAssist() {
        NotePage notePage = getCurrentPage();
        return getBackgroundAssist(getNote(), notePage);
    }

    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap2;
    }

    public Canvas getBackgroundCanvas() {
        return backgroundCanvas;
    }

    public int getBackgroundColor() {
        return getBackgroundColor(getCurrentPage());
    }

    public int getBackgroundGridColor() {
        return getBackgroundGridColor(getCurrentPage());
    }

    public int getBackgroundGridInterval() {
        return getBackgroundGridInterval(getCurrentPage());
    }

    public int getBackgroundGridLineColorAlpha() {
        NotePage notePage = getCurrentPage();
        if (notePage != null) {
            return notePage.getBackgroundAlphaPercent();
        }
        return 100;
    }

    public int getBackgroundMode(NotePage notePage) {
        if (notePage == null) {
            return backgroundMode;
        }
        return notePage.getBackgroundMode();
    }

    public SizePenInfo getBigPenInfo() {
        return bigPenInfo;
    }

    public float getBigPenMaxSize() {
        return bigPenMaxSize;
    }

    public View getBoard() {
        return board;
    }

    public int getBoardBackgroundColor() {
        NotePage notePage = getCurrentPage();
        if (notePage == null) {
            return backgroundColor;
        }
        return notePage.getBackgroundColor();
    }

    public Canvas getCanvas() {
        return tempCanvas;
    }

    /**
     * Returns null outside fixed-page mode or for a null page. Otherwise it maps the page corners
     * (0,0) and (width,height) to screen coordinates with the given matrix.
     */
    public RectF getClipRect(NotePage p, PageMatrix matrix) {
        if (!isFixedPageMode()) return null;

        if (p == null) return null;

        getCurrentPageIndex();

        float fixLeft = toScreenPosX(0, matrix);
        float width = getFixedPageWidth(peekPdfRenderer(), p);
        float fixRight = toScreenPosX(width, matrix);

        float fixTop = toScreenPosY(0, matrix);
        float height = getFixedPageHeight(peekPdfRenderer(), p);
        float fixBottom = toScreenPosY(height, matrix);

        RectF rectF = new RectF(fixLeft, fixTop, fixRight, fixBottom);
        return rectF;
    }

    public Context getContext() {
        return context;
    }

    public Bitmap getCurrentBackgroundBitmap() {
        return backgroundBitmap2;
    }

    public Bitmap getCurrentBitmap() {
        return backgroundBitmap;
    }

    public NotePage getCurrentPage() {
        List<NotePage> list = getCurrentPages();
        int page = getCurrentPageIndex();
        // An out-of-range index gives null. The catch also covers the list shrinking between the
        // size check and get().
        if (list == null || page < 0 || list.size() <= page) return null;

        try {
            return list.get(page);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public int getCurrentPageIndex() {
        return noteState.noteInfo.pageIndex;
    }

    public List<NotePage> getCurrentPages() {
        return noteState.pages;
    }

    public List<String> getCustomBackgroundTemplate() {
        return NoteFileUtils.syncNodeFiles(TEMPLATE_DIR);
    }

    public int getDefaultStickyColor() {
        return defaultStickyColor;
    }

    private DisplayMetrics displayMetrics;

    /**
     * With acceleration, the result is 2 if either canvas side exceeds 3000, otherwise 1. Without
     * it, the result is the display density divided by 1.7; density 3.4 gives 2.0. The metrics are
     * read once and cached, and context must already be set.
     */
    public float getDensity() {
        if (PaintView.isAccelerate()) {
            if (canvasWidth > 3000 || canvasHeight > 3000) {
                return 2f;
            }
            return 1f;
        }

        if (displayMetrics == null) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            displayMetrics = dm;
        }

        return displayMetrics.density / 1.7f;
    }
}
