package com.obtenor.paint;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;
import com.google.gson.annotations.SerializedName;
import com.huawei.stylus.penengine.estimate.HwStrokeEstimate;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.BackgroundAssist;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.SizePenInfo;
import com.obtenor.paint.stream.SourceReader;
import com.obtenor.paint.utils.PathPrediction;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.PanelGlView;
import app.cloud.NetStorage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.caldavan.paint.drawable.OfficeMaterial;

public class PanelManager {


    public interface OnScrollListener {

        void onScrolling(PanelManager pm, RectF bounds);

        void onScrollEnd(PanelManager pm, ScrollEndState endForX);

        void onScrollStateChanged(PanelManager pm, ScrollState state);
    }

    public interface JumpLinkerListener {
        void onJumpOther(float x, float y, LinkInfo link);
    }

    public interface OnUpgradeProListener{
        void onUpgradePro();
    }

    public interface OnSaveRestoreProgressListener {
        void onSaveRestoreProgress(int percents);
    }

    public enum HandWriteMode {
        RIGHT_HAND,
        LEFT_HAND
    }

    public interface EraseListener {
        void onErase(float x1, float y1, float x2, float y2);

        void onEnd();
    }

    /**
     * The serialized names "0", "1" and "2" match toValue and get, so JSON and int forms agree.
     */
    public enum PenType {
        @SerializedName("0") TYPE_STEEL_PEN,
        @SerializedName("1") TYPE_NITE_WRITER,
        @SerializedName("2") TYPE_BRUSH;

        /**
         * Any value outside 0..2 falls through to TYPE_STEEL_PEN, so get(5).toValue() is 0 and the
         * round trip is not an identity for unknown input.
         */
        public static PenType get(int value) {
            switch (value) {
                default:
                case 0:
                    return PenType.TYPE_STEEL_PEN;
                case 1:
                    return PenType.TYPE_NITE_WRITER;
                case 2:
                    return PenType.TYPE_BRUSH;
            }
        }

        public int toValue() {
            if (this == TYPE_BRUSH)
                return 2;
            else if (this == TYPE_NITE_WRITER)
                return 1;
            else
                return 0;
        }
    }

    public interface OnPageChangedListener {
        void onPageChanged(PanelManager pm, int index);
    }

    public interface OnModeChangedListener {
        void onModeChanged(int mode);
    }

    public interface OnActionChangedListener {
        void onActionChanged(PanelManager pm, int oldAction, int newAction);
    }

    public interface OnSelectMoveListener {
        void onSelectDown();

        void onSelectRelease(Rect bounds);

        void onSelectMove(Rect bounds);
    }

    public interface OnBusyListener {
        void onBusyListener(boolean b);
    }

    public interface OnScaleChangedListener {
        void onScaleChangedListener(float step);
    }

    public interface OnDoubleClickListener {
        boolean onDoubleClick(float posX, float posY);
    }

    public interface OnLongPressedListener {
        boolean onLongPressed(MotionEvent e);
    }

    public interface OnEventListener {
        void onEvent(int eventType, List<? extends SourceReader> data, Object moreInfo);
    }

    public interface OnStatusChangedListener {
        void onStatusChangedListener(int status);
    }

    public interface OnTouchListener {
        void onTouchListener(PanelManager panelManager, MotionEvent event);
    }

    public interface OnDrawEventListener {
        void onDrawEventListener(Rect bounds);
    }

    /**
     * Atomic so the operating flag can be set and read from different threads.
     */
    private AtomicBoolean operating = new AtomicBoolean(false);
    private boolean forceBetterSteel = false;
    private boolean mark = false;
    private boolean normalPen = false;
    private float pressureFactor = 2;
    private float pressureOffset = 5;
    private float scaleStep = 0.1f;
    private int penCurveLevel = PanelConfig.defaultMode;
    private HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;
    private int maxStep = 50;
    private boolean enabled = true;        //是否能实时拖动
    private OnBusyListener busyListener = null;
    private OnDoubleClickListener doubleClickListener = null;
    private OnLongPressedListener longPressedListener = null;
    private OnSelectMoveListener selectMoveListener = null;
    private OnScaleChangedListener onScaleChangedListener = null;
    private OnSaveRestoreProgressListener saveRestoreProgressListener;
    public float MIN_SCALE_SIZE = 0.33f;
    public float MAX_SCALE_SIZE = 3f;
    private OnStatusChangedListener statusListener = null;
    private OnActionChangedListener actionChangedListener = null;
    private List<OnModeChangedListener> modeListeners = new ArrayList<>();
    private OnPageChangedListener pageChangedListener = null;
    private int penColor = Color.WHITE;
    private static float[][] defaultEraseSizes;
    private boolean pageRecycle = true;
    PanelNetManager netManager = null;
    private boolean longSelectedFillable = true;
    private OnEventListener eventListener = null;
    private PenType penType = PenType.TYPE_STEEL_PEN;
    private OnDrawEventListener drawEventListener = null;
    private OnTouchListener touchListener = null;
    private boolean fingerErase = false;
    private SizePenInfo littlePenInfo = new SizePenInfo();
    private float littlePenMaxSize = 0.00037f;
    private float fingerMaxSize = 0.002105f;
    private boolean handlingRotationImage = false;

    private float pressureEraserThreshold = 0.45f;
    private SmartMode penPressureMode = SmartMode.size;
    private SmartMode penButtonMode = SmartMode.size;

    private boolean hasPointUp = false;
    boolean autoSave = false;

    private OnUpgradeProListener upgradeProListener;

    private boolean isReleasedFromBusy = false;
    private boolean onceDrawShape = true;

    private EraseListener eraseListener = null;

    FingerMotion gestureHelper= new FingerMotion();
    private JumpLinkerListener jumpLinkerListener;

    /**
     * Holds the last finger event passed to setFingerMotion and whether it was already handled.
     */
    class FingerMotion{
        MotionEvent event;
        boolean handled;
    }

    public void setOnUpgradeProListener(OnUpgradeProListener listener) {
        this.upgradeProListener = listener;
    }

    public void setEraseListener(EraseListener listener) {
        this.eraseListener = listener;
    }

    public void setEraseRealtime(boolean eraseRealtime) {
        this.eraseRealtime = eraseRealtime;
    }

    /**
     * The sizes are held in a static field, so every PanelManager shares the last value set.
     */
    public void setEraseSize(float[][] sizes) {
        defaultEraseSizes = sizes;
    }

    public void setFingerErase(Boolean erase) {
        this.fingerErase = erase;
    }

    public void setFingerMaxSize(float fingerMaxSize) {
        this.fingerMaxSize = fingerMaxSize;
    }

    /**
     * The handled flag is always updated, but a null event keeps the previously stored event.
     */
    public void setFingerMotion(boolean fingerHandled, MotionEvent me) {
        this.gestureHelper.handled = fingerHandled;
        if (me != null) {
            this.gestureHelper.event = me;
        }
    }

    public void setFirstPenColor(int color) {
        this.firstPenColor = color;
    }

    public void setForceBetterSteel(boolean forceBetterSteel) {
        this.forceBetterSteel = forceBetterSteel;
    }

    public void setForegroundBitmap(Bitmap bm, Rect location) {
        PenAction.setOverlay(bm, location);
    }

    public void setHandWriteMode(HandWriteMode mode) {
        handWriteMode = mode;
    }

    public void setHandlingRotationImage(boolean handling) {
        this.handlingRotationImage = handling;
    }

    public void setHasPointUp(boolean hasPointUp) {
        this.hasPointUp = hasPointUp;
    }

    public void setInNetPaint(boolean inNetPaint) {
        this.inNetPaint = inNetPaint;
    }

    public void setJumpLinkerListener(JumpLinkerListener listener) {
        this.jumpLinkerListener = listener;
    }

    public void setLittlePenInfo(SizePenInfo littlePenInfo) {
        this.littlePenInfo = littlePenInfo;
    }

    public void setLittlePenMaxSize(float littlePenMaxSize) {
        this.littlePenMaxSize = littlePenMaxSize;
    }

    public void setLongPressedDistance(int longPressedDistance) {
        this.longPressedDistance = longPressedDistance;
    }

    public void setLongPressedTime(int longPressDelay) {
        this.longPressDelay = longPressDelay;
    }

    public void setLongSelectedFillable(boolean longSelectedFillable) {
        this.longSelectedFillable = longSelectedFillable;
    }

    public void setMainPenType(PenType mainPenType) {
        this.penType = mainPenType;
    }

    public void setMark(boolean mark) {
        this.mark = mark;
    }

    /**
     * Only the larger side is kept, e.g. 1920 x 1080 gives 1920. The value is static and applies
     * to every Image.
     */
    public void setMaxImage(int width, int height) {
        Image.maxImageSize = width > height ? width : height;
    }

    public void setMaxPen(int maxPen) {
        this.maxPen = maxPen;
    }

    public void setMaxScale(float maxSize) {
        MAX_SCALE_SIZE = maxSize;
    }

    public void setMaxStep(int max) {
        maxStep = max;
    }

    public void setMinScale(float minSize) {
        MIN_SCALE_SIZE = minSize;
    }

    public boolean setMode(int mode) {
        return setMode(mode, true, true);
    }

    public void setMotionEvent(MotionEvent me) {
        MotionEvent.obtain(me);
    }

    public void setMoveAnyWhere(boolean autoFit) {
        this.autoFit = autoFit;
    }

    public void setMoveLoadPart(boolean moveLoadPart) {
        this.moveLoadPart = moveLoadPart;
    }

    public void setMoveRealtime(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNormalPen(boolean normalPen) {
        this.normalPen = normalPen;
    }

    /**
     * When the note was clean, autoSave is cleared first. This happens on any call while clean,
     * including one that passes false.
     */
    public void setNoteDiryOnly(boolean modified) {
        if (!documentInfo.modified) {
            documentInfo.autoSave = false;
        }
        documentInfo.modified = modified;
    }

    public void setNoteInfo(NoteInfo ni) {
        documentInfo.noteInfo = ni;
    }

    public boolean setNoteName(String newName) {
        return this.setNoteName(getNotePath(), newName);
    }

    public void setOldPen(boolean value) {
        this.oldPen = value;
    }

    public void setOldSelect(boolean value) {
        this.oldSelect = value;
    }

    public void setOnActionChangedListener(OnActionChangedListener listener) {
        actionChangedListener = listener;
    }

    public void setOnBusyListener(OnBusyListener listener) {
        this.busyListener = listener;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        this.doubleClickListener = listener;
    }

    public void setOnDrawEevntListener(OnDrawEventListener listener) {
        this.drawEventListener = listener;
    }

    public void setOnEventListener(OnEventListener listener) {
        eventListener = listener;
    }

    public void setOnLongPressedListener(OnLongPressedListener listener) {
        this.longPressedListener = listener;
    }

    /**
     * Listeners are appended, not replaced. Registering the same one twice makes it fire twice,
     * and nothing shown here removes one.
     */
    public void setOnModeChangedListener(OnModeChangedListener listener) {
        modeListeners.add(listener);
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        pageChangedListener = listener;
    }

    public void setOnSaveRestoreProgressListener(OnSaveRestoreProgressListener oSaveRestoreProgressListener) {
        this.saveRestoreProgressListener = oSaveRestoreProgressListener;
    }

    public void setOnScaleChangedListener(OnScaleChangedListener listener) {
        onScaleChangedListener = listener;
    }

    public void setOnScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setOnSelectMoveListener(OnSelectMoveListener listener) {
        selectMoveListener = listener;
    }

    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        statusListener = listener;
    }

    public void setOnTouchListener(OnTouchListener listener) {
        this.touchListener = listener;
    }

    public void setOnceDrawShape(boolean onceDrawShape) {
        this.onceDrawShape = onceDrawShape;
    }

    public void setOperating(boolean operating) {
        this.operating.set(operating);
    }

    public int setPage(int currentPageIndex) {
        return setPage(currentPageIndex, true, true);
    }

    /**
     * Out-of-range indexes and the current index are ignored, so the note is only dirtied on a
     * real page change.
     */
    public void setPageAndDirty(int newPageIndex) {
        if (newPageIndex >= 0 && newPageIndex< pageCount() && newPageIndex != getCurrentPageIndex()) {
            updatePageIndex(newPageIndex);
            runInBackground(newPageIndex);
            setNoteDiryOnly(true);
        }
    }

    /**
     * In unique mode every current page gets the color and the method returns before
     * resetAfterUpdate; only the single-page path calls it here.
     */
    public void setPageBackgroundColorValue(int color) {
        if (isPageUniqueMode()) {
            for (NotePage page : getCurrentPages()) {
                page.setBackgroundColor(color);
            }
            return;
        }

        // No current page leaves everything unchanged.
        NotePage page = getCurrentPage();
        if (page == null) {
            return;
        }
        page.setBackgroundColor(color);
        resetAfterUpdate();
    }

    public boolean setPageBackgroundTemplate(String templateName) {
        return setPageBackgroundTemplate(getCurrentPage(), templateName);
    }

    /**
     * Marks the manager as released from busy, then loads the target page and its two neighbours
     * before the page index changes, so the page-change event fires only once the backgrounds are
     * queued.
     */
    public void setPageIndexOnly(int index) {
        isReleasedFromBusy = true;
        int oldIndex = getCurrentPageIndex();

        float scale = getScale();
        PageMatrix pageMatrix = getShapeMatrix();

        NotePage page = getPage(index);

        if (index != -1) {
            if (isFixedPageMode()) {
                PageMatrix oldMatrix = getSuitFixedPageMatrix(getPdfRenderer(), getCurrentPage(), oldIndex);
                // Fixed-page mode only: the offset carries over only when the view still sits
                // exactly at the old page's fitted matrix. If the user has scrolled or zoomed away
                // from it, the current matrix is kept as is.
                if (oldMatrix.isNearlyEqualTo(pageMatrix)) {
                    // 如果仍然贴着边，换页延续向下的偏移量
                    final PageMatrix newMatrix = getSuitFixedPageMatrix(getPdfRenderer(), page, index);
                    pageMatrix.copyFrom(newMatrix);
                }
            }
        }

        setNoteDiryOnly(true);

        // The target page loads with the true flag; neighbours use false. Index -1 skips the
        // fixed-page fit but still reaches this call.
        loadPageBackground(page, pageMatrix, true);

        // The previous page is guarded by the bounds check. The next page relies on getPage
        // returning null past the end.
        int nextIndex = index - 1;
        if (nextIndex >= 0) {
            page = getPage(nextIndex);
            if (page != null) {
                loadPageBackground(page, pageMatrix, false);
            }
        }
        nextIndex = index + 1;
        page = getPage(nextIndex);
        if (page != null) {
            loadPageBackground(page, pageMatrix, false);
        }

        // The index is set after the backgrounds are loaded and before the event, so listeners see
        // the new index.
        setCurrentPageIndex(index);
        triggerPageChangeEvent(false);
    }

    /**
     * Does nothing when there is no current page.
     */
    public void setPageLockedLeftTop(boolean value) {
        NotePage page = getCurrentPage();
        if (page != null) {
            page.getPageInfo().setLockedLeftTop(value);
        }
    }

    /**
     * After the orientation changes, the current page is fitted again to its fixed-page position.
     */
    public void setPageOrientation(NoteInfo.PageOrientation orientation) {
        setPageOrientation2(getCurrentPage(), orientation);
        suitFixedPage(this.getCurrentPageIndex());
    }

    public void setPageRecycle(boolean pageRecycle) {
        this.pageRecycle = pageRecycle;
    }

    public void setPageUniqueMode(boolean value) {
        pageUniqueMode = value;
    }

    public void setPanelNetManager(PanelNetManager manager) {
        netManager = manager;
    }

    public void setPenButtonMode(SmartMode m) {
        this.penButtonMode = m;
    }

    /**
     * With needSet false only the field changes, and none of the work done by setPenColor(int)
     * runs.
     */
    public void setPenColor(int color, boolean needSet) {
        if (needSet) {
            setPenColor(color);
        } else {

            penColor = color;
        }
    }

    public void setPenCurveLevel(int level) {
        this.penCurveLevel = level;
    }

    public void setPenPressureMode(SmartMode mode) {
        penPressureMode = mode;
    }

    public void setPenWidth(float penWidth) {
        this.penWidth = penWidth;
    }

    public void setPressureEraserThreshold(float pressureEraserThreshold) {
        this.pressureEraserThreshold = pressureEraserThreshold;
    }

    public void setPressureFactor(float pressureFactor) {
        this.pressureFactor = pressureFactor;
    }

    public void setPressureOffset(float pressureOffset) {
        this.pressureOffset = pressureOffset;
    }

    public void setPressureYstart(float pressureYstart) {
        this.scaleStep = pressureYstart;
    }

    public void setRemoveAfterUp(boolean removeAfterUp) {
        this.removeAfterUp = removeAfterUp;
    }

    /**
     * Recognized regions on the current pages are cleared on every call, even when the pattern is
     * unchanged.
     */
    public void setSearchPattern(String pattern) {
        this.searchPattern = pattern;
        for (NotePage page : getCurrentPages()) {
            page.clearRecognizedRegions();
        }
    }

    public void setSecondPenColor(int penColor) {
        this.defaultPenColor = penColor;
    }

    public void setSelectedEdgeColor(int color) {
        this.backgroundColor2 = color;
        Image.reserved(color);
    }

    /**
     * All existing selections are cleared before the new ones are flagged, so nothing selected
     * earlier stays highlighted. The selector is marked dirty to force a redraw.
     */
    public void setSelectedMaterials(List<Material> materials, boolean sw) {
        selectAction.reset();
        unselectAllAndMaterial();
        for (Material material : materials) {
            material.setSelected(true);
        }
        selectAction.addMaterials(materials);
        selector.setDirty(true);
        // Switches to mode 3 with both flags false instead of the defaults setMode(int) uses.
        if (sw) {
            setMode(3, false, false);
        }
    }

    public void setShapeSticky(boolean sticky) {
        this.inkVisible = sticky;
    }

    public PanelManager setShowFullOffice(boolean showFullOffice) {
        this.drawEnabled2 = showFullOffice;
        return this;
    }

    public void setShowRoomInfo(boolean showRoomInfo) {
        this.showRoomInfo = showRoomInfo;
    }

    public void setShowSearchHint(boolean value) {
        this.readOnly = value;
    }

    public PanelManager setSignelVersion(boolean signelVersion) {
        this.signelVersion = signelVersion;
        return this;
    }

    public void setSizePenChangedListener(SizePenChangedListener listener) {
        this.sizePenChangedListener = listener;
    }

    public void setSpecialPen(Boolean specialPen) {
        this.specialPen = specialPen;
    }

    public boolean setStatus(int status) {
        return this.setStatus(status, false);
    }

    public void setStdEraseSize(float[][] sizes) {
        eraseStdSizes = sizes;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public void setStopAcc(boolean stopAcc) {
        this.stopAcc = stopAcc;
    }

    public void setSubMode(int mode) {
        mySubMode = mode;
    }

    public void setSupportEraseDraw(boolean value) {
        supportEraseDraw = value;
    }

    public void setSupportLongPressedSelected(boolean value) {
        drawEnabled = value;
    }

    public void setSupportMultiFingerMoveImage(boolean supportMultiFingerMoveImage) {
        this.enableTouch = supportMultiFingerMoveImage;
    }

    public void setSupportMutltiPen(boolean supportMutltiPen) {
        this.cropping = supportMutltiPen;
    }

    public void setSupportSizeErase(boolean supportSizeErase) {
        this.dirtyFlag = supportSizeErase;
    }

    public void setSupportSizePen(Boolean v) {
        supportSizePen = v;
    }

    public void setSupportStopShape(boolean supportStopShape) {
        this.isDisabled = supportStopShape;
    }

    public void setSwipeOrientation(SwipeOrientation orientation) {
        swipeOrientation = orientation;
    }

    /**
     * A null id or a missing note info returns false without changes.
     */
    public boolean setTemplateName(String noteOrTemplateId, String newName) {
        if (noteOrTemplateId == null) {
            return false;
        }

        NoteInfo ni;
        // While the template itself is being edited, the in-memory info is renamed so it stays
        // consistent with what is open; otherwise the info is looked up by id.
        if (getWorkMode() == WorkMode.templateEditing && noteOrTemplateId.equals(getTemplateFile())) {
            ni = getNoteInfo();
        } else {
            ni = getNoteInfo(noteOrTemplateId);
        }

        if (ni == null) {
            return false;
        }

        ni.name = newName;
        return this.updateNoteInfo(ni, noteOrTemplateId);
    }

    public boolean setTextBold(boolean bold) {
        return setTextsBold(bold, getSelectedMaterials());
    }

    public boolean setTextItalic(boolean italic) {
        return setTextsItalic(italic, getSelectedMaterials());
    }

    /**
     * netManager starts as null and is used without a check, so setPanelNetManager must have
     * supplied one first.
     */
    public void setTextModify(Text text) {
        netManager.sendTextModify(text);
    }

    public void setTextSticky(boolean sticky) {
        this.shapeSelecting = sticky;
    }

    public boolean setTextUnderline(boolean underline) {
        return applyTextUnderline(underline, getSelectedMaterials());
    }

    public void setTextWriting(boolean writing) {
        this.pageDirty = writing;
    }

    public void setTouchOffsetX(int offset) {
        this.horizontalOffset = offset;
    }

    public void setTouchOffsetY(int i) {
        this.drawFrameCount = i;
    }

    /**
     * An existing background canvas is wiped to transparent with CLEAR. When none exists yet, only
     * the flag is stored.
     */
    public void setTransparentBackground(boolean value) {
        this.needsRedraw = value;

        if (value && backgroundCanvas != null) {
            getBackgroundCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }

    public void setTripleFlash(boolean flag) {
        dirty2 = flag;
    }

    public void setTryPassword(String tryPassword) {
        currentNotePath = tryPassword;
    }

    public void setUserId(String userId) {
        this.currentPageText = userId;
    }

    public void setVersion(DocumentInfo documentInfo, int version) {
        documentInfo.currentPageIndex = version;
        for (NotePage page : documentInfo.pages) {
            page.setNoteVersion(version);
        }
    }

    /**
     * Passing the view already set returns before the refresh rate is read, so the rate is only
     * refreshed on a real change. A null view is accepted and skips the invalidate.
     */
    public void setView(PanelGlView view) {
        if (glView == view) {
            return;
        }
        glView = view;
        if (glView != null) {
            glView.postInvalidate();
        }

        // The refresh rate is read only when the context is an Activity. The same value is stored
        // in eraseSizeLimit, given to PathPrediction, and given to HwStrokeEstimate only when that
        // feature is enabled.
        if (context != null && context instanceof Activity) {
            Activity activity = (Activity) context;
            WindowManager windowManager = activity.getWindowManager();
            Display display =  windowManager.getDefaultDisplay();
            PathPrediction.setRefreshRate(eraseSizeLimit = display.getRefreshRate());
            if (HwStrokeEstimate.isFeatureEnable()) {
                HwStrokeEstimate.setRefreshRate(eraseSizeLimit);
            }
        }
    }

    Paint bitmapPaint;
    boolean inNetPaint;

    private boolean moveLoadPart;
    private int firstPenColor;
    private float penWidth;
    private boolean autoFit;
    private boolean pageUniqueMode;
    private DocumentInfo documentInfo;
    private boolean eraseRealtime;
    private int maxPen;
    private boolean removeAfterUp;
    private int longPressDelay;
    private int longPressedDistance;
    private boolean oldSelect;
    private boolean oldPen;
    private String searchPattern;
    private OnScrollListener scrollListener;

    /**
     * The current matrix is saved into lastPage and the move/scale state into cacheValid before
     * either is overwritten. Swapping these steps would lose the state needed to leave office
     * mode.
     */
    public void showOfficeMode(OfficeMaterial officeMaterial, boolean isHost) {
        XLog.dbg("show office mode");
        this.officeMaterial = officeMaterial;
        lastPage.copyFrom(getShapeMatrix());
        getShapeMatrix().copyFrom(officeMaterial.getFullScreenShapeMatrix());
        cacheValid = isEnableMoveAndScale();

        //进入office之后关闭拖动和缩放
        enableMoveAndScale(false);
        reDraw();

        for (OnOfficeModeListener l : officeModeListeners) {
            l.showOfficeMode();
        }

        // Only the host broadcasts, and only while in a room; guests just switch locally.
        if (isHost && isInRoom()) {
            netManager.sendOfficeShowMode(officeMaterial);
        }
    }

    public void showTost(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Toast needs a thread with a Looper; showTost must run on the UI thread, while this variant
     * posts there itself.
     */
    public void showTostOnUi(final int resId) {
        Utils.runInUIThread((v) ->  PanelManager.this.showToastId(resId, v));
    }

    /**
     * Sets erasing and drops any queued handler message with what 10 before it runs.
     */
    public void stopReDrawBitmap() {
        this.erasing = true;
        handler.removeMessages(10);
    }

    /**
     * The offset is copied before it is overwritten, so the return value tells whether fitting
     * moved the page. A null page returns false and changes nothing.
     */
    public boolean suitFixedPage(NotePage page, int oldIndex) {
        if (page == null) {
            return false;
        }
        PageMatrix pm = new PageMatrix(page.offset);
        PageMatrix result = getSuitFixedPageMatrix(peekPdfRenderer(), page, oldIndex);
        page.offset.copyFrom(result);
        return !pm.isEqualTo(result);
    }

    public boolean suitLeftBottomPage(int index, PageMatrix pm) {
        return PanelDispatcher.fitPageToBottomLeft(this, index, pm);
    }

    public boolean suitLeftPage(int index, PageMatrix pm) {
        return PanelDispatcher.fitPageToLeft(this, index, pm);
    }


    public boolean suitLeftTopPage(int index, PageMatrix pm) {
        return PanelDispatcher.fitPageToTopLeft(this, index, pm);
    }

    public boolean suitRightPage(int index, PageMatrix pm) {
        return PanelDispatcher.fitPageToRight(this, index, pm);
    }


    /**
     * Returns false without syncing when no sync manager is set.
     */
    public boolean syncAllNotes(SyncNoteConflictHandle conflict, boolean ignoreCard) {
        if (netSyncManager == null) {
            return false;
        }
        return syncAllNotes(netSyncManager, conflict, ignoreCard);
    }

    /**
     * Sends event type 10 with an empty list and the live shape matrix as extra info, not a copy.
     */
    public void syncLocationForNet() {
        handleEventListener(10, new ArrayList<>(), getShapeMatrix());
    }

    public boolean syncNote(SyncNoteConflictHandle conflict, NoteCloudSync.SyncMode mode) {
        return syncNote(conflict, getNotePath(), mode);
    }

    public void syncPdfDir(NetStorage storage) {
        storage.listChildren(removeNoteDir(PDF_DOC_DIR));
    }

    /**
     * Synchronized on this manager, so concurrent callers redraw one at a time.
     */
    public synchronized void syncReDraw() {
        this.reDraw(true);
    }

    /**
     * Callers must handle three results: an empty RectF when the assist cover is disabled, null
     * when the page's assist is not cornell, and the page bounds otherwise.
     */
    RectF clipAssistCover(Canvas canvas, NotePage page, PageMatrix pageMatrix) {
        if (!isEnableAssistCover()) {
            return new RectF();
        }

        RectF bounds = getPageBounds(page, pageMatrix);
        if (page.pageInfo.backgroundAssist != BackgroundAssist.cornell) {
            bounds = null;
        }

        if (bounds != null) {
            // Canvas.clipOutRect exists only from API 26. On older devices the bounds are still
            // returned but nothing is clipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canvas.clipOutRect(bounds);
            }
        }

        return bounds;
    }

    /**
     * Converts a view x into image space, e.g. x = 100, offsetX = 50, scale = 2 gives 75. Scale
     * must not be zero.
     */
    public float toImagePosX(float x) {
        return (x + getShapeMatrix().offsetX) / getScale();
    }

    /**
     * Same conversion as toImagePosX for y, using offsetY.
     */
    public float toImagePosY(float y) {
        return (y + getShapeMatrix().offsetY) / getScale();
    }

}
