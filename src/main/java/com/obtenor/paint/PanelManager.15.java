package com.obtenor.paint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.CleanAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.bitmapcache.BitmapCache;
import com.obtenor.paint.bitmapcache.NoteFileUtils;
import com.obtenor.paint.bitmapcache.PageEventReporter;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import app.cloud.NetItem;
import app.cloud.NetStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.caldavan.paint.drawable.OfficeMaterial;
import org.opencv.core.Point;

public class PanelManager {

    public interface OnNotePageChanged{
        void onChanged(boolean isTempPage);
        void onReset();
    }

    private int backgroundColor = -13419714;
    private float scaleStep = 0.1f;

    List<Point> touchPoints = new ArrayList<Point>();

    private boolean dirtyFlag = false;

    private Selector selector = null;
    private boolean busy = false;

    private int status = 5;

    private float offsetXAtStart = 0;

    private OnStatusChangedListener statusListener = null;
    private OnActionChangedListener actionChangedListener = null;
    private List<OnModeChangedListener> modeListeners = new ArrayList<OnModeChangedListener>();
    private Canvas tempCanvas = new Canvas();
    private Bitmap tempBitmap = null;
    private Canvas tempCanvas2 = null;
    private boolean drawing2 = false;
    private SurfaceHolder surfaceHolder = null;

    private Bitmap backgroundBitmap;
    private Bitmap backgroundBitmap2;
    private float cachedHeight;

    private CoverLayoutReceiver coverLayoutReceiver;
    
    private List<NotePage> pages = new ArrayList<NotePage>();

    PageEventReporter drawHandler = new PageEventReporter(this);

    private Context context = null;
    private int canvasWidth = 0;
    private int canvasHeight = 0;
    BitmapCache drawCache = new BitmapCache();
    private PenAction funPenAction2 = new FunPenAction(null);

    private boolean drawing3 = false;

    private OnDrawEventListener drawEventListener = null;
    private List<OnDrawEventListener> drawEventListeners = new ArrayList<OnDrawEventListener>();
    private List<OnTouchListener> touchListeners = new ArrayList<OnTouchListener>();

    public static final String NOTE_FILE_DIR;
    public static final String RECYCLED_NOTE_DIR;
    private int touchCount = 0;
    private boolean penDown = false;

    static List<OnNoteChangedListener> noteChangedListeners;

    private OfficeMaterial officeMaterial;

    private boolean elePenMove = false;
	private boolean fingerErase = false;

    private long lastEventTime = 0;

    Bitmap cacheBitmap;
    private MotionEvent downEvent = null;

    private boolean initialized = true;
    private boolean scrolling = false;
    boolean autoSave = false;
    private boolean isReleasedFromBusy = false;
    private boolean autoFit2 = true;
    private boolean zooming = false;
    private boolean drawEnabled = true;
    private EraseListener eraseListener = null;
    private boolean erasing = false;
    TransformMatrix cachedShapeMatrix = new TransformMatrix();
    Boolean useCacheBitmap;
    Paint cachePaint;
    TransformMatrix lastShapeMatrix;
    Matrix screenMatrix;
    Matrix drawMatrix;
    int stepCount;
    boolean updated;
    private long lastActionTime;
    private float adjustScale;
    private TransformMatrix backgroundMatrixHolder;
    private SwipeOrientation swipeOrientation;
    private boolean swiping;
    private int swipeCount;
    private boolean swipeEnabled;
    PanelHandler handler;
    private OnUpgradeProListener upgradeProListener;
    private int lastPageCount;
    private List<OnNotePageChanged> notePageListeners;

    public static class OnNoteChangedListener{

        public void onPageDeleted(PanelManager noteManager, int page, NotePage notePageInfo) {}

        public void onNotePageInfoChanged(PanelManager noteManager, NotePage notePageInfo, int pageIndex) {}

        public void onShapeMatrixMoved(PanelManager panelManager) {}

        public void onCloudSyncStart() {}

        public void onCloudSyncEnd(boolean success, boolean saveCurrent) {}

        public void onCloudSyncLogin() {}

        public void onCloudSyncLogout() {}

        public void onNotePathChanged(PanelManager paintManager, String oldPath) {}

        public void onSizedChanged(PanelManager paintManager) {}

        public void onWorkModeChanged(PanelManager paintManager, WorkMode mode) {}

        public void onNoteContentChanged(PanelManager paintManager) {}

        public void onTempPageChanged(int pageIndex) {}

    }

    private int deletedPageIndex;

    /**
     * This is the inverse of toScreenWidth. Offsets do not apply to widths.
     */
    public float toImageWidth(float width){
        return width / getScale();
    }

    /**
     * Screen coordinates are image * scale - offset. For example, with scale 2 and offset 50,
     * image x 100 becomes screen x 150.
     */
    public float toScreenPosX(float imageX){
        return imageX * getScale() - getShapeMatrix().offsetX;
    }

    public float toScreenPosY(float imageY){
        return imageY * getScale() - getShapeMatrix().offsetY;
    }

    public float toScreenWidth(float w){
        return w * getScale();
    }

    /**
     * This alternates between the two pen action types. The new action is always initialized
     * before use.
     */
    public void togglePen(){
        if(funPenAction2 instanceof FunPenAction){
            funPenAction2 = new PenAction();
        }else{
            funPenAction2 = new FunPenAction(null);
        }
        funPenAction2.init();
    }


    public void triggerPageChangeEvent() {
        triggerPageChangeEvent(true);
    }

    public void triggerTempPageChangeEvent(int index){
        for(PanelManager.OnNoteChangedListener l : PanelManager.noteChangedListeners){
            l.onTempPageChanged(index);
        }
    }

    public boolean undo(boolean undo){
        return PanelManagerExtensionsKt.undo(this, undo);
    }

    private boolean beyondPaper = false;
    private DocumentInfo noteState;
    private NotePage tmpPage;

    private boolean destroyed;


    /**
     * Unregistering a receiver that is not registered throws on Android. Such errors are swallowed
     * here.
     */
    public void unregisterReciever() {
        if(coverLayoutReceiver != null) {
            try {
                context.unregisterReceiver(coverLayoutReceiver);
            }catch (Exception ex){
                
            }
        }
    }

    private class CoverLayoutReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XLog.dbg("panel event: "+action);
            if("action.panel.set.cover_layout".equals(action)){
                // Cover-layout broadcasts are ignored while in mark mode.
                if(isMark()){
                    return;
                }
                String color = intent.getStringExtra("cover_layout:color");
                boolean enable = intent.getBooleanExtra("cover_layout:enable", false);
                // A missing or malformed color makes parseColor throw. The error is logged and the
                // tint is left unchanged.
                try {
                    int c = Color.parseColor(color);
                    XLog.dbg("set cover #%x "+enable, c);
                    PenAction.setTint(enable, c);
                    reDraw();
                }catch (Exception ex){
                    XLog.error("cover layout", ex);
                }
            }
        }
    }

    public void unselectAll(){
        for(Material effect : getMaterials()){
            effect.setSelected(false);
        }
        handleSelecteRelease(null);
    }

    public void unselectAllAndMaterial(){
        List<Material> effects = getSelectedMaterials();
        for(int i= effects.size() -1; i>=0; i--){
            effects.get(i).setSelected(false);
        }
        selector.reset();
        getSelectAction().reset();
    }

    public void updateCurrentNoteContent(){

        noteState.noteInfo = getNoteInfo(getNotePath());

        for(PanelManager.OnNoteChangedListener l : PanelManager.noteChangedListeners){
            l.onNoteContentChanged(this);
        }
    }

    public void updateNote(){
        for(OnNotePageChanged l : notePageListeners){
            l.onReset();
        }
    }

    public boolean updateNoteInfo(NoteInfo noteInfo){
        return updateNoteInfo(noteInfo, getNotePath());
    }

    public void updateScreen(Canvas canvas, Rect rect){
        // After destroy, the screen is painted plain white and no page state is touched.
        if(destroyed){
            canvas.drawColor(Color.WHITE);
            return;
        }

        NotePage currentPage = getCurrentPage();
        if(currentPage == null){
            return;
        }

        canvas.save();
        lastActionTime = System.currentTimeMillis();
        int pageBackground = context.getResources().getColor(AppResourceIds.page_background);
        if(!isFixedPageMode()){
            clipCanvas(canvas);
        }

        final int currentPageIndex = getCurrentPageIndex();
        PdfRenderer pdfRenderer = getPdfRenderer();
        final PageRange2 pageRange = new PageRange2();

        // The cached-bitmap path is used only when caching is on and the view is auto-saving or in
        // an editing status. Otherwise the cache is cleared and layers are drawn directly.
        if(useCacheBitmap && (autoSave || isEditingMode(status)  )){
            if(isFixedPageMode()){
                pendingPageIndex=-1;
                adjustScale = -1;

                if(isContinuousFixedPages()){

                    final NoteInfo noteInfo = getNoteInfo();
                    pendingPageIndex2 = -1;
                    float actualHeight = getHeight();
                    Paint boundsPaint = new Paint();
                    boundsPaint.setAntiAlias(false);
                    boundsPaint.setColor(pageBackground);
                    boundsPaint.setStyle(Paint.Style.STROKE);
                    boundsPaint.setStrokeWidth(0);
                    boundsPaint.setShadowLayer(1, 0.5f, 0.5f, Color.GRAY);

                    iterateContinuousPages(currentPageIndex, true, true, false,
                            (page, matrix, pageIndex)->{
                                return drawPageInRange(pdfRenderer, pageRange, canvas, boundsPaint,
                                        actualHeight, noteInfo, currentPageIndex, page, matrix, pageIndex );
                            });
                }else {
                    final NotePage page = getCurrentPage();
                    canvas.save();
                    RectF rect2 = getClipRect(page);
                    if(rect2!= null){
                        canvas.clipRect(rect2);
                    }
                    final TransformMatrix matrix = getShapeMatrix();
                    if(page.isDocument()){
                        drawPage(canvas, matrix, currentPageIndex);
                        drawPageHighLight(pdfRenderer, canvas, getNoteInfo(), page, null, matrix);
                    }else if(page.hasCustomBackground()){
                        drawPageBitmap(page, canvas, matrix);
                        drawPageHighLight(pdfRenderer, canvas, getNoteInfo(), page, null, matrix);
                    }else{
                        drawBackground(canvas);
                    }
                    canvas.restore();
                }
            }else if(!isBackgroundMovable()) {
                if(backgroundBitmap2 != null && !backgroundBitmap2.isRecycled()) {
                    canvas.drawBitmap(backgroundBitmap2, 0, 0, null);
                }
            }else {
                drawBackground(canvas);
            }

            // map the cached bitmap from the cached shape matrix to the current one
            TransformMatrix matrix1 = lastShapeMatrix;
            float scx = matrix1.scaleX;
            float scy = matrix1.scaleY;

            Paint paint = new Paint();
            paint.setAntiAlias(false);
            paint.setDither(false);
            paint.setFilterBitmap(true);

            // The cached bitmap was drawn under cachedShapeMatrix, so it is mapped back to page
            // coordinates as (p + cachedOffset) / cachedScale. For example, a cached offset of 50
            // and scale 2 take cache point 150 to page point 100.
            screenMatrix.reset();
            screenMatrix.setTranslate(cachedShapeMatrix.offsetX, cachedShapeMatrix.offsetY );
            screenMatrix.postScale(1f/ cachedShapeMatrix.scaleX, 1f/ cachedShapeMatrix.scaleY);

            drawMatrix.set(screenMatrix);

            // This rebuilds screenMatrix as page to screen under lastShapeMatrix: p * scale -
            // offset. Concatenated last, it places the cache at the current zoom and scroll
            // without redrawing strokes.
            screenMatrix.reset();
            screenMatrix.setTranslate(-lastShapeMatrix.offsetX,-lastShapeMatrix.offsetY);
            screenMatrix.preScale(scx, scy);

            // The cache bitmap starts a sixth of the view width and height before the screen
            // origin. This shift subtracts that margin in page units, so it is divided by the
            // cached scale. The order matters: it must come after the 1/scale step and before the
            // concat. For example, with width 600 and cached scale 1, cache pixel 100 maps to page
            // x 0.
            drawMatrix.postTranslate(-getWidth()/6.0f/ cachedShapeMatrix.scaleX, -getHeight()/6.0f/ cachedShapeMatrix.scaleY);
            drawMatrix.postConcat(screenMatrix);

            canvas.drawBitmap(cacheBitmap, drawMatrix, paint);
            drawCanvasContent(canvas);

        }else {
            drawCache.clear();
            if(isTransparentBackground()) {
                // This returns early for an accelerated view in status 2 with a transparent
                // background. The outer save is restored first so the canvas stays balanced.
                if(PaintView.isAccelerate() && status==2){
                    canvas.restore();
                    return;
                }
            }else if(backgroundBitmap2 != null && !backgroundBitmap2.isRecycled()){
                canvas.drawBitmap(backgroundBitmap2, 0, 0, null);
            }

            boolean flag = false;
            if(isFixedPageMode()){
                flag = true;
                if(!isContinuousFixedPages()){
                    canvas.save();
                    clipCanvas(canvas);
                    clipAssistCover(canvas, currentPage, getShapeMatrix());
                }else {
                    canvas.save();
                    if(!isBeyondPaper()) {
                        final Path path = new Path();
                        iterateContinuousPages(currentPageIndex, true, true, false, (page2, matrix2, index)->{
                            return addClipPath(path, page2, matrix2, index );
                        });
                        canvas.clipPath(path);
                    }
                    iterateContinuousPages(currentPageIndex, true, true, false,
                            (page2, matrix2, index)->{
                        return drawPageContent(canvas, page2, matrix2, index);
                    });
                }
            }
            if(backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
                canvas.drawBitmap(backgroundBitmap, 0, 0, null);
            }
            if(drawing2 && tempCanvas2 !=null && tempBitmap!= null && !tempBitmap.isRecycled()){
                canvas.drawBitmap(tempBitmap, 0, 0, null);
            }
            if(flag){
                canvas.restore();
            }
        }
        
        if(isContinuousFixedPages()) {
            // In continuous mode, scrolling can make another page the pending one. While drawing,
            // auto-saving or selecting, it is loaded in the background so the active page is not
            // switched mid-edit.
            final int pendingIndex = pendingPageIndex;
            if(pendingIndex>=0 && pendingIndex!= currentPageIndex) {
                if(autoSave || isDrawingMode(status) || isSelected()){
                    loadPageInBackground(pageRange, autoFit2);
                    runInBackground(pendingIndex);
                    triggerTempPageChangeEvent(pendingIndex);
                }else{
                    // Otherwise the switch happens here, under the cacheBitmap lock. The pending
                    // page's own matrix becomes cachedShapeMatrix. If no iterated page matches,
                    // the copy of backgroundMatrixHolder is used.
                    synchronized (cacheBitmap){
                        final TransformMatrix matrix = new TransformMatrix(backgroundMatrixHolder);
                        iterateContinuousPages(currentPageIndex, true,true, false, (page,pageMatrix, index) -> {
                            if(index == pendingIndex){
                                matrix.copyFrom( pageMatrix );
                                return true;
                            }
                            return false;
                        });
                        setPageAndDirty(pendingIndex);
                        cachedShapeMatrix.copyFrom(matrix);
                        pendingPageIndex=-1;
                        reDrawBackground();
                    }
                    triggerPageChangeEvent(false);
                }
            }
        }

        canvas.restore();

        drawPadCursor(canvas);

        // Frames taking more than 10 ms are logged with the range of pages drawn.
        if(Utils.currentTime() - lastActionTime > 10){
            XLog.dbg("cost: "+(Utils.currentTime() - lastActionTime) + ", " + (Utils.currentTime() - lastEventTime)
                            + " , "+autoSave + "[%d - %d]", pageRange.firstIndex, pageRange.lastIndex);
        }
    }



    public void drawScreen(Rect rect){
        redrawArea(rect, false);
    }

    public int updateSurface() {
        reDraw();
        return 0;
    }

    public void updateSurfaceHolder(SurfaceHolder surfaceHolder2){
        surfaceHolder = surfaceHolder2;
    }



    @Deprecated
    public void upgradeToPro(){
        if(upgradeProListener != null && isVipUser()){
            upgradedToPro = true;
            writeLoginTime();
            upgradeProListener.onUpgradePro();
        }
    }

    
    private static boolean upgradedToPro;

    private static NoteCloudSync cloudNoteManager;



    public NoteInfo uploadNoteToNet(NetStorage netStorage, String path, List<NetItem> resourceList){
        cloudNoteManager.setNoteManager(this);
        NoteInfo noteInfo = cloudNoteManager.uploadNoteWithResources(netStorage, path, resourceList, NoteCloudSync.SyncMode.auto);
        return noteInfo;
    }

    /**
     * The layout is the page count, then the current page index, each as bytes from
     * Utils.intToByteArray, then one summary per page in list order.
     */
    public boolean writeStatus(OutputSink outputStream) throws IOException {

        List<NotePage> pages = getCurrentPages();
        byte[] data = Utils.intToByteArray(pages.size());
        outputStream.write(data);
        data = Utils.intToByteArray(getCurrentPageIndex());
        outputStream.write(data);
        for(NotePage notePage : pages){
            notePage.writeSummary(outputStream);
        }

        return true;
    }

    void cancelDelayedRedraw() {
        handler.removeMessages(4);
    }


    public static boolean deleteNote(String path, PanelManager panelManager){
        XLog.dbg("deleteNote:"+path);
        File file = new File(path);
        String itemPath = file.getAbsolutePath();
        String baseNotePath = new File(NOTE_FILE_DIR).getAbsolutePath();

        // The notes root directory itself is never deleted.
        if(itemPath.equals(baseNotePath)){
            return false;
        }
        // Whether the path is a directory is read before the move, because the path no longer
        // exists afterwards.
        boolean isDirectory = file.isDirectory();
        if(!file.exists()){
            return false;
        }

        try{
            // Notes already in backup or in the recycled folder are deleted for good. Anything
            // else is moved into the recycled folder.
            if(inBackup(itemPath)){
                return deleteNoteOnly(itemPath);
            }

            if(inRecycled(itemPath)){
                return deleteNoteOnly(itemPath);
            }

            new File(RECYCLED_NOTE_DIR).mkdirs();
            if(file.isFile()){
                NoteFileUtils.moveNoteFile(panelManager, file.getAbsolutePath(), RECYCLED_NOTE_DIR);
            }else{
                try {
                    FileUtils.moveDirectory(file, new File(RECYCLED_NOTE_DIR + "/" + file.getName()));
                }catch (Exception ex){
                    FileUtils.deleteDirectory(file);
                }
            }

        }catch (IOException ex){
            XLog.error("delete: "+itemPath, ex);
            return false;
        }

        // If the open note was deleted, the session path is cleared so the manager no longer
        // points at it.
        if(panelManager != null){
            if(itemPath.equals(panelManager.getNotePath())){
                XLog.dbg("delete current");
                panelManager.setSessionPath("");
            }
        }
        
        NoteFileUtils.removeFileFromNode(itemPath);
        // Directory paths are passed to the cloud side with a trailing slash.
        if(isDirectory && !itemPath.endsWith("/")){
            itemPath += "/";
        }

        cloudNoteManager.setNoteManager(panelManager);
        cloudNoteManager.deleteNote(itemPath);
        return true;
    }

    public void addAction(NotePage notePage, Action action, String opMark){
        if(notePage == null){
            return;
        }
        ActionStack undoStack = getActions();
        List<Action> actions = new ArrayList<Action>(undoStack.actions);

        action.page = notePage;
        notePage.setDirty(true);

        boolean append = false;

        // Grouping is considered only while a down event is stored and the pen action holds
        // exactly one material.
        if(downEvent != null && action instanceof PenAction && (((PenAction) action).materials.size() == 1)){
            long delay = downEvent.getEventTime() - downEvent.getDownTime();

            Material m = ((PenAction) action).materials.get(0);
            // a short stroke whose points all stay close together counts as a click
            boolean clickOrPen = false;
            if(m instanceof Pen){
                Pen pen = (Pen)m;
                if(pen.getPointCount() <= 40){
                    clickOrPen = true;
                    float d = Utils.dpiTopixel(context,2);
                    for(int i=1; i<pen.getPointCount(); i++){
                        if(Utils.pointDistance(pen.getPoint(i-1), pen.getPoint(i)) > d ){
                            clickOrPen = false;
                            break;
                        }
                    }
                }
            }
            if(clickOrPen){
                // Clicks under 220 ms share one saved undo state, because saveState runs only when
                // none is saved yet. Message 20 is removed and re-sent each time, so it fires 500
                // ms after the last such click.
                if(delay < 220 ){
                    if(!undoStack.hasSaved()){
                        undoStack.saveState();
                    }
                    handler.removeMessages(20);
                    handler.sendEmptyMessageDelayed(20, 500);
                    append = true;
                }
            }
        }

        // Any action that is not a quick click drops the saved state, which ends the grouping of
        // clicks.
        if(!append){
            undoStack.discardSaved();
        }

        undoStack.add(action);

        trimActions(getMaxStep(), actions);
        resetAfterUpdate();
    }

    int defaultPageLimit = 50;

    public boolean addPage(int index, boolean sendEvent, boolean updateSize){

        if(isSelected()){
            unselectAllAndMaterial();
            getSelector().reset();
            handleSelecteRelease(null);
        }
        NotePage page1 = getCurrentPage();
        NotePage notePage = new NotePage(this);
        int pageCount = getCurrentPages().size();
        // An index past the end is clamped to an append. Negative indexes are not clamped.
        if(index > pageCount){
            index = pageCount;
        }
        notePage.setName("");
        notePage.setContentLoaded(true);
        notePage.setDirty(true);

        // A page added after a document page takes that page's fixed width and height. After a
        // paper page, it takes that page's orientation instead.
        if(page1 != null && page1.isDocument()){
            float h2 = getFixedPageHeight(getPdfRenderer(), page1);
            float w = getFixedPageWidth(getPdfRenderer(), page1);
            notePage.pageInfo.width = w;
            notePage.pageInfo.height = h2;
        }
        notePage.pageInfo.type = NoteInfo.PageType.paper;

        if(page1 != null && !page1.isDocument()){
            setPageOrientation2(notePage, page1.pageInfo.orientation);
        }

        insertPage(notePage, index, noteState);

        if(sendEvent) {
            handleEventListener(18, null, null);
        }

        // The temporary page is freed only when it is held in the recycle list.
        if(pages.contains(tmpPage)){
            freeTmpPage();
        }

        drawHandler.reportAddPage();


        // Inserting at the current index pushes the current page one slot later, so the index
        // follows it.
        if(index == getCurrentPageIndex()){
            setCurrentPageIndex(index + 1);
        }

        if(updateSize){
            setPage(index, sendEvent, true);
        }else {
            isReleasedFromBusy = true;
            reDrawBackground();
            reDraw();
        }

        triggerPageChangeEvent();

        return true;
    }

    private int pendingPageIndex=0;
    private int pendingPageIndex2=0;

    public boolean checkAndSuitFixedPage(int index, boolean b2) {
        return PanelManagerExtensionsKt.fitFixedPageIfNeeded(this, index, b2);
    }

    public void cleanBoardAction(boolean sendEvent, String userId) {
        cleanBoard();
        CleanAction cleanAction = new CleanAction(this);
        // The board is cleared before the CleanAction is recorded, so the action is added to the
        // current page's undo stack after its effect.
        cleanAction.doAction(this, null  );
        addAction(getCurrentPage(), cleanAction, userId);
        PenAction.clearCache();
        if(isContinuousFixedPages()){
            reDraw();
        }
        if (sendEvent) {
            handleEventListener(3, null, null);
        }
    }

    public String copyNotes(String noteDir, String newName, boolean atTop) throws IOException {
        return PanelManagerExtensionsKt.copyNotes(this, noteDir, newName, atTop);
    }

    public NotePage deletePage(int index, boolean sendEvent){
        final List<NotePage> pages = getCurrentPages();

        int oldPageIndex ;
        // Selection is cleared even when the index turns out to be out of range and nothing is
        // deleted.
        unselectAllAndMaterial();
        if (index >= pages.size() || index < 0) {
            return null;
        }

        oldPageIndex = getCurrentPageIndex();
        getPage(oldPageIndex);
        deletedPageIndex = index;

        // The previous tmpPage is freed before being overwritten, unless it is held in the recycle
        // list this.pages.
        if(!this.pages.contains(tmpPage)){
            freeTmpPage();
        }
        // The local pages list hides the field of the same name. Here the page is removed from the
        // current note's pages, not from the recycle list.
        tmpPage = pages.remove(index);


        // With recycling on, the removed page stays in this.pages. Without it, the page is
        // released later by scheduleFreeTmp.
        if(isPageRecycle()){
            this.pages.add(tmpPage);
        }

        if(!isPageRecycle()){
            handler.scheduleFreeTmp();
        }

        XLog.dbg("Delete: %d, %d", oldPageIndex, index);

        int oldIndex = index;
        int eventIndex = index;

        // If a page before the current one is removed, the current page keeps its content but its
        // index moves down by one.
        if (oldPageIndex > index) {
            index = oldPageIndex - 1;
            if(index <0){
                index = 0;
            }
            setCurrentPageIndex(index);
            suitFixedPage(index);
        } else if (oldPageIndex == index) {
            // If the current page itself is removed, the current index is first set to a neighbour
            // other than oldIndex2, and then setPage(oldIndex2) is called. With 3 pages, deleting
            // 0 gives current 1 then page 0. Deleting 1 gives 0 then 1. Deleting 2 gives 2 then 1.
            // When no pages remain, the index is left unchanged.
            if (pages.size() != 0) {
                int pageIndex = index == 0 ? 1 : (index == pages.size() ? index : index - 1);
                int oldIndex2= index == pages.size() ? index - 1 : index;
                setCurrentPageIndex(pageIndex);
                setPage(oldIndex2);
                eventIndex = oldIndex2;
            }
        }
        setDirty(true);


        drawBackground();

        if (sendEvent) {
            handleEventListener(19, null, eventIndex);
        }

        for(OnNoteChangedListener l : noteChangedListeners){
            l.onPageDeleted(this, oldIndex, tmpPage);
        }

        triggerPageChangeEvent();
        drawHandler.reportDeletePage();
        return tmpPage;
    }

    public boolean drawPageToCanvas(NotePage notePage, Canvas canvas, int w2, int h2) {
        return PanelManagerExtensionsKt.renderPageToCanvasFit(this, notePage, canvas, w2, h2);
    }

    /**
     * 页面区间
     */
    class PageRange2{

        int firstIndex = Integer.MAX_VALUE;
        int lastIndex = -1;
    }

    public int findSuitPage(int i, Material effect) {
        return PanelManagerExtensionsKt.findSuitPageForMaterial(this, i, effect);
    }

    public int getBackgroundColor(NotePage notePage) {
        // A null page falls back to the manager's default background color.
        if(notePage == null){
            return backgroundColor;
        }
        return notePage.getBackgroundColor();
    }

}
