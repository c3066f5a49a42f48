package com.obtenor.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.pdf.PdfRenderer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.MoveAndZoomAction;
import com.obtenor.paint.action.PasteAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.action.PolygonAction;
import com.obtenor.paint.action.SelectAction;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.gson.PdfCatalog;
import com.obtenor.paint.bitmapcache.FlashIndicator;
import com.obtenor.paint.bitmapcache.PdfPageCache;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.PanelGlView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Point;

public class PanelManager {

    public static final String NOTE_FILE_DIR;
    public static final String PDF_CACHE_DIR;
    static List<OnNoteChangedListener> noteChangedListeners;
    private static boolean commonTemplate;
    public static final String LOGIN_FILE;
    private static OnCopyListener copyListener;
    private static boolean proMember;
    private static boolean vipMember;
    private static boolean vipValid;
    private static NoteCloudSync cloudNoteManager;
    static List<PanelManager> instances;
    private Bitmap backBitmap;
    private Bitmap bufferBitmap;
    private SelectAction selectAction;
    private float lastPressure;
    private float lastX;
    private float lastY;
    Bitmap frontBitmap;
    private int backgroundColor = -13419714;
    List<Point> pointList = new ArrayList<>();
    private int paintType = PaintConfig.DEFAULT_TYPE;
    private boolean busy = false;
    private OnBusyListener busyListener = null;
    private Selector selector = null;
    private boolean hasSelection = false;
    private int status = 5;
    private float rotateAngle = 0.0F;
    private OnStatusChangedListener statusChangedListener = null;
    private int currentMode = 0;
    private OnActionChangedListener actionChangedListener = null;
    private List<OnModeChangedListener> modeListeners = new ArrayList<>();
    private boolean readOnly = false;
    private String tempPath = null;
    private Bitmap layerBitmap = null;
    private Canvas layerCanvas = null;
    private Canvas tempCanvas = null;
    PanelNetManager netManager = null;
    private Context context = null;
    private PolygonAction polygonAction = null;
    FlashIndicator flashIndicator = new FlashIndicator(this);
    PdfPageCache renderHelper = new PdfPageCache(this);
    private EraseAction eraseAction = null;
    PenAction penAction = new PenAction(this);
    private PenAction funPenAction = new FunPenAction(null);
    private float penScale = 0.0F;
    private boolean moving = false;
    private List<OnDrawEventListener> drawEventListeners = new ArrayList<>();
    private List<OnTouchListener> touchListeners = new ArrayList<>();
    private int touchCount = 0;
    private boolean drawGrid = true;
    private boolean zooming = false;
    private float pressureFactor = 0.45F;
    private float lastDistance = 0.0F;
    private boolean multiTouch = false;
    private boolean longPressed = false;
    private int downX = 0;
    private int downY = 0;
    private MotionEvent lastEvent = null;
    private SmartMode smartMode = defaultSmartMode = SmartMode.size;
    private boolean smartEnabled = false;
    private float lastSpeed = -1.0F;
    private int pointerCount = 0;
    private MotionEvent downEvent = null;
    PageMatrix tempMatrix = new PageMatrix();
    private int strokeEditingColor = -1;
    private boolean autoScroll = true;
    private boolean scrolling = false;
    boolean autoSave = false;
    private boolean showCursor = true;
    private boolean penOnly = false;
    int startX = 0;
    private EraseListener eraseListener = null;
    private boolean isPenEraseActive = false;
    PageMatrix cachedShapeMatrix = new PageMatrix();
    Boolean screenUpdated;
    boolean suitBitmapPending;
    private Bitmap suitBitmap;
    private MoveShape moveShape;
    private Boolean suitBitmapBuilding;
    private boolean bitmapBusy;
    private AtomicInteger busyCounter;
    Paint selectPaint;
    PageMatrix pendingShapeMatrix;
    Matrix drawMatrix;
    Matrix inverseMatrix;
    private boolean swiping;
    float canvasWidth2;
    int swipeDistance;
    private boolean pageTurning;
    private Paint borderPaint;
    private long lastTouchTime;
    private int clickCount;
    private PageMatrix swipeMatrix;
    private SwipeOrientation swipeOrientation;
    private int swipeOffset;
    private DocumentInfo documentInfo;
    boolean erasing;
    private Boolean fileLock;
    PanelHandler handler;
    private boolean dirtyScreen;
    private boolean offsetWindow;
    private boolean templateLocked;
    private WorkMode workMode;

    public enum WorkMode {
        normal,
        templateEditing,
        reading
    }

    public interface OnModeChangedListener {
        void onModeChanged(int mode);
    }

    public static class OnNoteChangedListener {
        public void onCloudSyncEnd(boolean success, boolean updated) {}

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

    /**
     * In page-unique mode the background is applied to every current page; otherwise it goes only
     * to the current page, which is then marked dirty. A null current page changes nothing.
     */
    private void applyPageOffsets(int nBgMode, int trailingIntValue) {

        if (isPageUniqueMode()) {
            List<NotePage> pages = getCurrentPages();
            for (NotePage page : pages) {
                page.setBackgroundMode(nBgMode);
                page.setBackgroundGridInterval(trailingIntValue);
            }
        } else {
            NotePage page = getCurrentPage();
            if (page == null)
                return;
            page.setBackgroundGridInterval(trailingIntValue);

            page.setBackgroundMode(nBgMode);
            setDirty(true);
        }
    }

    /**
     * Sets underline on the Text materials only, reporting each change when in a room. It returns
     * true even if an exception was caught, and redraws only for a non-null list.
     */
    private boolean applyTextUnderline(boolean bEnabled, List<Material> list) {
        try {
            if (null != list) {
                for (Material m : list) {
                    if (m instanceof Text) {
                        ((Text) m).setTextUnderline(bEnabled);
                        if (isInRoom()) {
                            setTextModify((Text) m);
                        }
                    }
                }

                reDraw();
            }
        } catch (Exception e) {
            XLog.error("set text underline fail");
        }
        return true;
    }

    // Renders the given page into the cache, then the next (go == true) or previous one.
    private void preloadAdjacentPage(final NotePage page, final String notePath, final PdfRenderer rr, final boolean go, final Object arg) throws Exception {
        if (!page.isInfoLoaded())
            page.loadInfo();
        int index = pageIndexOf(page);
        if (!getPdfPathOrEmpty().equals(notePath))
            return;

        if (!renderHelper.hasCachedBitmap(notePath, index))
            renderHelper.fetchPageBitmap(rr, notePath, page, false, false, true);

        index += go ? 1 : -1;
        if (renderHelper.hasCachedBitmap(notePath, index))
            return;

        final NotePage nextPage = getPage(index);
        if (nextPage == null)
            return;

        if (!nextPage.isInfoLoaded())
            nextPage.loadInfo();

        if (!getPdfPathOrEmpty().equals(notePath))
            return;

        renderHelper.fetchPageBitmap(rr, notePath, nextPage, false, true, true);
    }

    private void drawCanvasContent(Canvas canvas) {
        PanelHelper.drawFingerTouchIndicator(this, canvas);
    }

    private void openNoteAsync(String notePath, Object arg) throws Exception {
        refreshNotePath(notePath);
    }

    private void drawPadCursor(Canvas canvas) {
        // Drawn only while erasing with the pen on a pad, after a down event. It is a radial
        // gradient of radius 8 dp at the last touch point, derived from the grid color.
        if (isPenEraseActive && PaintView.isPad()) {
            if (downEvent != null) {

                float x = lastX;
                float y = lastY;
                Paint paint = new Paint();
                paint.setColor(0xffff0000);
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                int defaultEraserThreshold = Utils.dpiTopixel(context, 8);
                int editingColor = getBackgroundGridColor();
                Shader shader = new RadialGradient(x, y, defaultEraserThreshold, (editingColor & 0x12ffffff), (editingColor & 0xf6ffffff), Shader.TileMode.CLAMP);
                paint.setShader(shader);
                canvas.drawCircle(x, y, defaultEraserThreshold, paint);
            }
        }
    }

    private void setPageTransition(boolean pageTransitionState) {

        offsetWindow = pageTransitionState;
    }

    // Removes the cached PDF page bitmaps of a note unless the note is still open in some panel.
    private void clearNotePdfCache(final String notePath, final File noteFile, Object arg) throws Exception {

        synchronized (fileLock) {

            XLog.dbg("CLEAR >>>>>>>>>>>>>>>>>>>>: " + notePath);

            for (PanelManager manager : instances) {
                XLog.dbg("open: " + manager.getNotePath());
                if (new File(manager.getNotePath()).getAbsolutePath().equals(noteFile.getAbsolutePath())) {
                    return;
                }
            }

            NoteInfo noteInfo = getNoteInfo(notePath);
            File pdfFile = new File(noteInfo.getPdfPath());
            if (pdfFile.exists()) {

                // Cache files for one PDF all begin with the hash of its file name, so a prefix
                // match finds every cached page.
                String hashStr = PdfPageCache.pathHash(pdfFile.getName());
                File cacheDir = new File(PDF_CACHE_DIR);

                for (File file : cacheDir.listFiles()) {
                    // While a touch is in progress, deletion pauses 1.5 s before each file.
                    if (isTouching()) {
                        Thread.sleep(1500);
                    }

                    if (file.getName().startsWith(hashStr)) {
                        XLog.dbg("delete: " + file.getAbsolutePath());
                        file.delete();
                    }
                }
            }
        }
    }

    private void uploadNote(final String path, Object arg) throws Exception {

        // Uploads only when a sync manager exists and the network sync is connected.
        if (getNetSyncManager() != null && isNetSyncConnected(context)) {
            uploadNoteToNet(getNetSyncManager(), path, null);
        }
    }

    private void setPageOrientation2(final NotePage page, NoteInfo.PageOrientation pageOrientation) {
        if (page == null)
            return;

        PageInfo pageInfo = page.pageInfo;
        if (pageInfo.type != NoteInfo.PageType.paper)
            return;

        // A missing or non-positive size is first filled from the fixed page size, so the swap
        // below has real sides to work with.
        if (pageInfo.width <= 0.0F || pageInfo.height <= 0.0F) {
            pageInfo.width = getFixedPageWidth(page, 0);
            page.pageInfo.height = getFixedPageHeight(page, 0);
        }

        // Keeps the page's area and swaps its sides to match the orientation. A 210 x 297 page set
        // to landscape becomes 297 x 210. Pages that are not paper are left unchanged.
        PageInfo orientedInfo = page.pageInfo;
        orientedInfo.orientation = pageOrientation;

        float max = Utils.getBigger(orientedInfo.width, orientedInfo.height);
        PageInfo sizeInfo = page.pageInfo;
        float min = Utils.getLesser(sizeInfo.width, sizeInfo.height);

        if (pageOrientation == NoteInfo.PageOrientation.landscape) {
            PageInfo targetInfo = page.pageInfo;
            targetInfo.width = max;
            targetInfo.height = min;
        } else {
            PageInfo targetInfo = page.pageInfo;
            targetInfo.width = min;
            targetInfo.height = max;
        }
    }

    private void setBusyIfPending(Object arg) throws Exception {
        if (dirtyScreen) {

            setBusy(true);

        }
    }

    /**
     * The renderer is closed only after the redraw, and close errors are ignored. The current page
     * is refreshed again 300 ms later on a new thread.
     */
    private void refreshAfterRender(final PdfRenderer rr, Object arg) throws Exception {
        if (isFixedPageMode(documentInfo.noteInfo)) {
            suitFixedPage(getCurrentPageIndex());
        }

        getShapeMatrix().onUpdate();
        drawBackground();
        reDraw(false);
        drawScreen();

        if (rr != null) {
            try {
                rr.close();
            } catch (Exception e) {
            }
        }

        Utils.runInNewThread(300, arg1 -> refreshCurrentPage(arg1));
    }

    private void setNotePath(String notePath) {
        documentInfo.fileName = notePath;
    }

    private void adjustZoom(float b) {
        int width = getWidth();
        int height = getHeight();

        isContinuousFixedPages();

        // The render size is 80% of the longer view side times b. For a 1920 x 1080 view with b =
        // 1.5, that is 1536 x 1.5 = 2304.
        if (width > height) {
            int max1 = (int) (width * 0.8f);
            int size = width >= max1 ? max1 : width;

            renderHelper.setRenderSize((int) (size * b));
        } else {
            int max1 = (int) (height * 0.8f);
            int size = height >= max1 ? max1 : height;

            renderHelper.setRenderSize((int) (size * b));
        }
    }

    // Reads the PDF catalog from its cache file, or builds it from the PDF and caches it.
    private void loadPdfCatalog(Object arg) throws Exception {
        String pdfPath3 = documentInfo.noteInfo.getPdfCatalog();
        PdfCatalog pdfCatalog = null;

        try {
            pdfCatalog = (PdfCatalog) Utils.stringToGson(Utils.readFromFile(pdfPath3), PdfCatalog.class);
        } catch (Exception e) {
        }

        if (null == pdfCatalog) {
            pdfCatalog = PdfPageCache.readCatalog(documentInfo.noteInfo.getPdfPath());

            try {
                Utils.writeToFile(pdfPath3, Utils.gsonToString(pdfCatalog));
            } catch (Exception e) {
            }
        }

        documentInfo.catalog = pdfCatalog;
    }

    private void handleTouch3(MotionEvent motionEvent) {

        PanelHelper.updateStatusForEvent(this, motionEvent);
    }

    private void finishCopy(Object arg) throws Exception {

        setBusy(false);
        copyListener.onCopyListener(false);
    }

    private void enableAutoSave() {
        autoSave = true;
    }

    private void sendNoteToNet(Object arg) throws Exception {
        netManager.sendNote(null);
    }

    private void setWorkMode(WorkMode mode) {
        workMode = mode;

        for (OnNoteChangedListener l : noteChangedListeners) {
            l.onWorkModeChanged(this, getWorkMode());
        }
    }

    private void disableAutoSave() {
        autoSave = false;
    }

    private void finishPaste(Object ignored) throws Exception {

        setBusy(false);
        copyListener.onCopyListener(false);
    }

    private void setRoomLock(int mode, boolean lock) {

        // The locker ends up true only for mode 0, because any other mode resets it to false right
        // after.
        netManager.setRoomLocked(lock);
        netManager.setLocker(true);
        if (mode != 0) {
            netManager.setLocker(false);
        }
    }

    private void trimActions(int keepCount, List<Action> actions) {

        // Trims only when the list holds more than twice keepCount. With keepCount 10, a size of
        // 20 is left alone, while a size of 25 removes 25 - 10 = 15 entries.
        if (keepCount >= actions.size() - keepCount) {
            return;
        }

        int count = actions.size() - keepCount;

        for (int i = 0; i < count; i++) {
            removeOldestAction(actions);
        }

        // Counts trims; every trim after the fourth also schedules a page refresh on a new thread.
        currentMode = currentMode + 1;
        if (currentMode > 4)
            Utils.runInNewThread(arg -> refreshPageAsync(arg));
    }

    private RectF getPageBounds(NotePage page, PageMatrix shapeMatrix) {
        List<PointF> pageCornerPoints = getPageCornerPoints(page, shapeMatrix);
        RectF rectF = new RectF();

        // Left comes from corner 3, top from corner 2, and right and bottom from corner 1 of the
        // page corner list.
        rectF.set(pageCornerPoints.get(3).x, pageCornerPoints.get(2).y, pageCornerPoints.get(1).x, pageCornerPoints.get(1).y);
        return rectF;
    }

    // Rebuilds the back screen bitmap and swaps it in when the current page did not change meanwhile.
    private void rebuildScreen(Object arg) throws Exception {
        int value = busyCounter.get();
        // More than one pending request means a newer rebuild is queued, so this one is skipped.
        // The counter is reset to 0 once the render is done.
        if (value > 1)
            return;

        PageMatrix shapeMatrix = new PageMatrix(getShapeMatrix());
        int currentPageIndex = getCurrentPageIndex();
        Utils.currentTime();
        boolean shouldClip = false;
        // Clipping is considered only for PDF pages on a canvas narrower than 1300, and never with
        // autoSave on. It is chosen when the page's longer on-screen side exceeds 80% of the
        // matching view side; for example, a 900 px tall page in a 1000 px tall view clips,
        // because 900 > 800.
        if (!autoSave && isPdfPageMode() && canvasWidth2 < 1300) {
            PdfRenderer rr1 = getPdfRenderer();
            NotePage page = getCurrentPage();
            float pdfHeight = getFixedPageHeight(rr1, page);
            float pdfWidth = getFixedPageWidth(rr1, page);

            float pdfHeight2 = toScreenWidth(pdfHeight);
            float pdfWidth2 = toScreenWidth(pdfWidth);

            if (pdfHeight2 > pdfWidth2) {
                shouldClip = (getHeight() * 0.8 < pdfHeight2);
            } else {
                shouldClip = (getWidth() * 0.8 < pdfWidth2);
            }
        }

        rebuildScreenBitmap(currentPageIndex, shouldClip, shapeMatrix, backBitmap);

        busyCounter.set(0);
        bitmapBusy = false;
        if (!erasing) {

            // With erasing off, the result is shown only in autoSave or status 3 or 4. Otherwise
            // the rendered back bitmap is kept but not swapped in.
            if (!autoSave && status != 3 && status != 4) {
                return;
            }

            // The page changed while rendering, so the bitmap belongs to the old page. It is not
            // swapped in; the newer matrix is kept as pending instead.
            if (currentPageIndex != getCurrentPageIndex()) {
                shapeMatrix.copyFrom(getShapeMatrix());
                pendingShapeMatrix.copyFrom(shapeMatrix);
                screenUpdated = Boolean.TRUE;
                return;
            }

            Bitmap bitmapTmp = frontBitmap;
            frontBitmap = backBitmap;
            backBitmap = bitmapTmp;

            // Records the matrix the front bitmap was drawn with, so later drawing can offset it
            // against the live matrix.
            cachedShapeMatrix.copyFrom(shapeMatrix);
            bitmapBusy = false;
            screenUpdated = Boolean.TRUE;

            drawScreen();

            if (PaintView.isAccelerate()) {
                handler.sendEmptyMessageDelayed(10, PaintView.isAccelerate() ? 300L : 10L);
            }
        }
    }

    /**
     * Drops the oldest entry of the current page's action stack and lowers the stack index by one,
     * so the index still points at the same action. The list argument must be non-empty, because
     * its first element is read before the emptiness check. Nothing is removed or freed when the
     * stack is empty.
     */
    private void removeOldestAction(List<Action> actions) {
        Action action = actions.get(0);
        if (getCurrentPage().actionManager.getActionStack().actions.size() <= 0) {
            return;
        }
        getCurrentPage().actionManager.getActionStack().actions.remove(0);
        getCurrentPage().actionManager.getActionStack().index--;
        action.free();
    }

    private void notifyBusyListener(Object recycler) throws Exception {

        busyListener.onBusyListener(busy);
    }

    /**
     * Marks a build in progress. While the shape is scaled below 0.99 and the user was idle under
     * 10 s, the result is dropped, the flag stays TRUE and the build is left pending.
     */
    private void buildSuitBitmap(Object arg) throws Exception {
        synchronized (suitBitmapBuilding) {
            suitBitmapBuilding = Boolean.TRUE;
        }
        try {
            Bitmap bitmap = getSuitBitmap(getCurrentPageIndex(), false, null, moveShape);
            if (moveShape.scale < 0.99F && getIdleTime() < 10000) {
                suitBitmapPending = true;
                return;
            }
            synchronized (suitBitmapBuilding) {
                suitBitmapBuilding = Boolean.FALSE;
            }
            // The bitmap is stored only in status 3 or 4. Running out of memory leaves the
            // previous one in place.
            if (getStatus() == 4 || getStatus() == 3) {
                suitBitmap = bitmap;
            }
        } catch (OutOfMemoryError e) {
        }
    }

    private void syncWithCloud(String path, Object arg) throws Exception {
        cloudNoteManager.setPanelManager(this);
        cloudNoteManager.syncNote(path);
    }

    /**
     * A null action history skips the listener callback, which is posted to the UI thread.
     */
    private void notifyPageChanged(boolean isDirty) {

        if (isDirty)
            setDirty(true);

        NotePage notePage = getCurrentPage();

        if (null != notePage) {
            if (isDirty) {
                notePage.setDirty(true);
            }
        }

        if (actionChangedListener != null && null != notePage) {

            // Clears the GL cache for the page so the changed content is re-rendered.
            PanelGlView.Companion.clearPageCache(notePage);
            final ActionStack history = getActionHistory(getUserId());

            if (null == history) {
                return;
            }

            Utils.runInUIThread(arg -> onActionRecorded(history, arg));
        }
    }

    /**
     * Returns "" when no note is open, so path comparisons never see null.
     */
    private String getPdfPathOrEmpty() {
        if (getNoteInfo() == null)
            return "";
        return getNoteInfo().getPdfPath();
    }

    /**
     * Loads the page content on first use; a load failure is logged, and whatever materials exist
     * are drawn. Always returns false.
     */
    private boolean drawPageMaterials(int pageIndex, Canvas canvas, NotePage page, PageMatrix shapeMatrix, int drawIndex) {

        if (!page.isContentLoaded()) {
            try {
                page.loadContent(page.getFilePath());
            } catch (IOException e) {
                XLog.error("load page");
            }
        }

        // Iterates over a copy of the list, so materials added or removed during drawing don't
        // affect this loop.
        List<Material> materials = new ArrayList<>(page.materials);

        Rect bounds = new Rect(0, 0, getWidth(), getHeight());

        if (drawIndex != pageIndex) {
            page.getOffset().copyFrom(shapeMatrix);
        }

        // The view rectangle is mapped into image coordinates, so only materials overlapping the
        // visible area are drawn.
        rectToImagePos(bounds, shapeMatrix);
        boolean saved = false;

        // Unless drawing beyond the paper is allowed, materials are clipped to the page's paper
        // rectangle. The canvas is restored only when it was saved.
        if (!isBeyondPaper()) {
            RectF paperRect = getClipRect(page, shapeMatrix);
            if (paperRect != null) {
                canvas.save();
                canvas.clipRect(paperRect);
                saved = true;
            }
        }

        for (Material m : materials) {
            if (m != null && m.isValid()) {
                if (PanelUtils.isRectImpact(m.rect(), bounds)) {
                    m.draw(canvas, shapeMatrix);
                }
            }
        }

        if (saved)
            canvas.restore();

        // The selector is drawn only on the page it belongs to.
        if (isSelected() && isDrawSelector()) {
            if (page == selector.getPage()) {
                selector.draw(canvas, shapeMatrix);
            }
        }

        return false;
    }

    private void notifyModeChanged() {

        for (OnModeChangedListener listener : modeListeners) {
            listener.onModeChanged(getMode());
        }
    }

    private void showToastId(int res, Object arg) throws Exception {
        if (null != getContext())
            Toast.makeText(getContext(), res, Toast.LENGTH_SHORT).show();
    }

    private void setSessionPath(String sessionPath) {
        documentInfo.filePath = sessionPath;
    }

    // Pastes a copy of the materials and gives the pasted ones the ids received from the room.
    private void pasteAndSync(List materialsList, JSONArray materialIdsArray, boolean notifyChange, Object arg) throws Exception {
        JSONObject payload = new JSONObject();

        try {
            newSelectedCopy(materialsList);
            doPaste(false, false);

            ActionStack history = getActions();
            Action action = history.getAction(history.size() - 1);
            XLog.dbg("#action: " + action + ", " + getActions().size());

            if (action instanceof PasteAction) {
                PasteAction pasteAction = (PasteAction) action;

                XLog.dbg("PASTE: " + pasteAction.getPastedMaterials().size());
                List pastedMaterials = pasteAction.getPastedMaterials();

                if (materialIdsArray != null) {
                    int size321 = materialIdsArray.length();
                    int size322 = pastedMaterials.size();
                    // Ids are assigned pairwise up to the shorter of the two lists: 3 ids for 5
                    // pasted materials set only the first 3.
                    int minTime = (size322 <= size321) ? size322 : size321;
                    for (int i = 0; i < minTime; i++) {
                        ((Material) pastedMaterials.get(i)).setId(materialIdsArray.getInt(i));
                        XLog.dbg("# " + ((Material) pastedMaterials.get(i)).getId() + ", " + materialIdsArray.getInt(i));
                    }
                }
            }

            MoveAndZoomAction.prepareCache();
            reDraw();
        } catch (OutOfMemoryError err) {
            XLog.error("paster error of OME");
        } catch (JSONException err2) {
            XLog.error("paster error : " + Utils.getStackTrace(err2));
        }

        // Runs after out-of-memory and JSON failures too, so the busy state is always cleared.
        setBusy(false);

        if (notifyChange) {
            handleEventListener(21, null, payload);
        }
    }

    /**
     * On the main thread the view is invalidated directly; from other threads the request is
     * posted.
     */
    private void invalidateView(Rect rect) {
        View v = getView();
        if (null == v)
            return;

        if (Utils.isMainThread()) {
            v.invalidate();
        } else {
            v.postInvalidate();
        }
    }

    /**
     * Resolves path under NOTE_FILE_DIR into an absolute path.
     */
    public static String addNoteDir(String path) {
        return new File(NOTE_FILE_DIR + "/" + path).getAbsolutePath();
    }

    public static boolean again(Context context, String timestampString) {

        try {

            // The timestamp string is in seconds; "5" becomes 5000 ms. commonTemplate is set to
            // true only when the VIP validity flips. Returns false on success and true when
            // parsing or the check throws.
            long timestamp = Long.parseLong(timestampString) * 1000L;
            boolean oldVipValid = vipValid;
            vipValid = NoteHelper.Companion.checkVip(context, timestamp);
            commonTemplate = oldVipValid != vipValid;

            return false;

        } catch (Exception e) {
            return true;
        }
    }

    private void showToast(String message, Object arg) throws Exception {
        if (null != getContext())
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    static void writeLoginTime() {

        try {
            Utils.writeToFile(LOGIN_FILE, "" + Utils.currentTime());
        } catch (IOException e) {
        }
    }

    private void drawScreenAsync(Object arg) throws Exception {

        drawScreen(null);
    }

    public static int calculateGridColor(int i) {
        return Utils.calculateContrastingColor(i);
    }

    public static void clearProLog(PanelManager panelManager) {
        try {

            File file = new File(LOGIN_FILE);
            if (file.exists())
                file.delete();
        } catch (Exception e) {
        }
    }

    public static void clearVip() {
        vipMember = false;
        proMember = false;
    }

    private void refreshPageAsync(Object arg) throws Exception {
        try {
            refreshView(getCurrentPageIndex(), false);
        } catch (OutOfMemoryError e) {
        }
    }

}
