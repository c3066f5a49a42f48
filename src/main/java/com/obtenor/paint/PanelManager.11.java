package com.obtenor.paint;

import android.content.Context;
import android.view.InputDevice;
import android.view.MotionEvent;
import com.obtenor.paint.action.SelectAction;
import com.obtenor.paint.bitmapcache.NoteFileUtils;
import com.obtenor.paint.bitmapcache.PageEventReporter;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.stream.FileSource;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.caldavan.paint.drawable.OfficeMaterial;
import org.opencv.core.Point;

public class PanelManager {

    public static float MAX_MOVE_DISTANCE;
    public static final String LOGIN_FILE;
    private static boolean vipUser;
    private static boolean vipChecked;
    private static NoteCloudSync cloudNoteManager;
    private SelectAction selectAction;
    private float lastScale;
    private int color = -13419714;
    private boolean drawEnabled2 = true;
    private boolean dirty2 = false;
    private boolean needsRedraw = false;
    private AtomicBoolean operating = new AtomicBoolean(false);
    private boolean forceBetterSteel = false;
    private boolean mark = false;
    private boolean normalPen = false;
    List<Point> points = new ArrayList<>();
    private boolean dirtyFlag = false;
    public boolean stopAcc = false;
    public boolean stop = false;
    private boolean enabled = true;
    private int status = 5;
    private boolean singleVersion = false;
    private boolean pageRecycle = true;
    private int mode = 0;
    private boolean ready = false;
    PanelNetManager netManager = null;
    PanelUserManager userManager = null;
    PageEventReporter pageEventReporter = null;
    private boolean drawEnabled = true;
    private boolean enableTouch = true;
    private boolean longSelectedFillable = true;
    private Context context = null;
    private float lastOffset = 0.0F;
    private List<OnDrawEventListener> drawEventListeners = new ArrayList<>();
    private List<OnTouchListener> touchListeners = new ArrayList<>();
    private int eventCount = 0;
    private boolean supportEraseDraw = false;
    private boolean supportSizePen = false;
    private boolean fingerErase = false;
    private float littlePenMaxSize = 0.00037F;
    private float bigPenMaxSize = 0.001205F;
    private float fingerMaxSize = 0.002105F;
    private boolean handlingRotationImage = false;
    private boolean specialPen = false;
    private boolean isDownPending = false;
    private boolean isDisabled = false;
    private boolean erasing2 = false;
    private boolean shapeEnabled = true;
    boolean autoSave = false;
    private boolean layoutChanged = false;
    private boolean onceDrawShape = true;
    private boolean moveLoadPart = false;
    boolean inNetPaint;
    private boolean penDown;
    private boolean autoFit;
    private boolean pageUniqueMode;
    private DocumentInfo noteState;
    private AtomicBoolean savingCurrentNote;
    private boolean cropping;
    private boolean inkVisible;
    private boolean shapeSelecting;
    private boolean removeAfterUp;
    PanelHandler handler;
    private boolean pageDirty;
    private boolean oldSelect;
    private PanelReceiver receiver;
    private JumpLinkerListener jumpLinkerListener;
    private boolean offsetWindow;
    private boolean oldPen;
    private OfficeMaterial officeMaterial;
    private boolean readOnly;

    public interface ContinuousPageRunner {
        boolean run(NotePage activePage, PageMatrix shapeMatrix, int screenPageIndex);
    }

    public boolean isFinger(MotionEvent event, int pointerIndex) {
        float size = event.getSize(pointerIndex);
        return size >= this.bigPenMaxSize && size < this.fingerMaxSize;
    }

    public boolean isFingerErase() {
        return this.fingerErase;
    }

    public boolean isFirstPen(MotionEvent event, int pointerIndex) {
        InputDevice device = event.getDevice();
        if (device != null && "KJD emp input for uart".equals(device.getName())) {
            if (event.getPointerCount() <= pointerIndex) {
                return false;
            }
            return event.getToolType(pointerIndex) == 1;
        }
        return false;
    }

    public boolean isForceBetterSteel() {
        return this.forceBetterSteel;
    }

    public boolean isForceErase() {
        return this.mode == 1;
    }

    public boolean isHandlingRotationImage() {
        return this.handlingRotationImage;
    }

    public boolean isIdle() {
        return getStatus() == 5;
    }

    public boolean isInMoveAnimation() {
        return this.autoSave;
    }

    public boolean isInNetPaint() {
        return this.inNetPaint;
    }

    public boolean isInOfficeMode() {
        return this.officeMaterial != null;
    }

    public boolean isInRoom() {
        PanelNetManager panelNetManager = this.netManager;
        return panelNetManager != null && panelNetManager.isInRoom();
    }

    public boolean isKeepMoveSelected() {
        return this.erasing2;
    }

    public boolean isLittlePen(MotionEvent event, int pointerIndex) {
        return event.getSize(pointerIndex) < this.littlePenMaxSize;
    }

    public boolean isLongSelectedFillable() {
        return this.longSelectedFillable;
    }

    public boolean isMark() {
        return this.mark;
    }

    public boolean isMoveAnywhere() {
        return this.autoFit;
    }

    public boolean isMoveLoadPart() {
        return this.moveLoadPart;
    }

    public boolean isMoveRealtime() {
        return this.enabled;
    }

    public boolean isNormalPen() {
        return this.normalPen;
    }

    public boolean isOffsetWindow() {
        return this.offsetWindow;
    }

    public boolean isOldPen() {
        return this.oldPen;
    }

    public boolean isOldSelect() {
        return this.oldSelect;
    }

    public boolean isOnceDrawShape() {
        return this.onceDrawShape;
    }

    public boolean isOperating() {
        return this.operating.get();
    }

    public boolean isPageLockedLeftTop() {
        NotePage currentPage = getCurrentPage();
        if (currentPage == null) {
            return false;
        }
        return currentPage.getPageInfo().isLockedLeftTop();
    }

    public boolean isPageRecycle() {
        return this.pageRecycle;
    }

    public boolean isPageUniqueMode() {
        return this.pageUniqueMode;
    }

    public boolean isPaperMode(NoteInfo noteInfo) {
        if (noteInfo == null) {
            return false;
        }
        return noteInfo.type == NoteInfo.NoteType.limited;
    }

    public boolean isPdfPageMode() {
        return isPdfPageMode(getCurrentPage());
    }

    public boolean isPenModeAndFingerTouch(MotionEvent event) {
        return !isEnableFingerPen() && event.getToolType(0) == 1;
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean isRemoveAfterUp() {
        return this.removeAfterUp;
    }

    public boolean isRoomLocked() {
        PanelNetManager panelNetManager = this.netManager;
        return panelNetManager != null && panelNetManager.isInRoom() && this.netManager.isRoomLocked();
    }

    public boolean isSavingCurrentNote() {
        return this.savingCurrentNote.get();
    }

    public boolean isSecondPen(MotionEvent event, int pointerIndex) {
        InputDevice device = event.getDevice();
        if (device != null && "KJD emp input for uart".equals(device.getName())) {
            if (event.getPointerCount() <= pointerIndex) {
                return false;
            }
            return event.getToolType(pointerIndex) == 2;
        }
        return false;
    }

    public boolean isSelected() {
        SelectAction selectAction = this.selectAction;
        if (selectAction == null) {
            return false;
        }
        return selectAction.isChanged();
    }

    public boolean isSelectedColorable() {
        SelectAction selectAction = this.selectAction;
        if (selectAction == null) {
            return false;
        }
        List<Material> materials = selectAction.getMaterials();
        int size = materials.size();
        if (isShapeSticky() && size >= 1) {
            Iterator<Material> it = materials.iterator();
            while (it.hasNext()) {
                if (it.next().isColorable()) {
                    return true;
                }
            }
        }
        if (size != 1) {
            return false;
        }
        return materials.get(0).isColorable();
    }

    public boolean isSelectedFillable() {
        SelectAction selectAction = this.selectAction;
        if (selectAction == null) {
            return false;
        }
        List<Material> materials = selectAction.getMaterials();
        int size = materials.size();
        if (isShapeSticky()) {
            Iterator<Material> it = materials.iterator();
            while (it.hasNext()) {
                if (it.next().isFillable()) {
                    return true;
                }
            }
        }
        if (size != 1) {
            return false;
        }
        return materials.get(0).isFillable();
    }

    public boolean isShapeSticky() {
        return this.inkVisible;
    }

    public boolean isShowFullOffice() {
        return this.drawEnabled2;
    }

    public boolean isShowSearchHint() {
        return this.readOnly;
    }

    public boolean isSingleVersion() {
        return this.singleVersion;
    }

    public boolean isSpecialPen() {
        return this.specialPen;
    }

    public boolean isStop() {
        return this.stop;
    }

    public boolean isStopAcc() {
        return this.stopAcc;
    }

    public boolean isSupportEraseDraw() {
        return this.supportEraseDraw;
    }

    public boolean isSupportLongPressedSelected() {
        return this.drawEnabled;
    }

    public boolean isSupportMultiFingerMoveImage() {
        return this.enableTouch;
    }

    public boolean isSupportMultiPen() {
        return this.cropping;
    }

    public boolean isSupportSizeErase() {
        return this.dirtyFlag;
    }

    public boolean isSupportSizePen() {
        return this.supportSizePen;
    }

    public boolean isSupportStopShape() {
        return this.isDisabled;
    }

    public boolean isText() {
        SelectAction selectAction = this.selectAction;
        if (selectAction == null) {
            return false;
        }
        List<Material> materials = selectAction.getMaterials();
        int size = materials.size();
        if (isShapeSticky() && size >= 1) {
            Iterator<Material> it = materials.iterator();
            while (it.hasNext()) {
                Material next = it.next();
                if ((next instanceof Text) || (next instanceof MultiText)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isTextBold() {
        List<Material> selectedMaterials = getSelectedMaterials();
        if (selectedMaterials == null) {
            return false;
        }
        try {
            Iterator<Material> it = selectedMaterials.iterator();
            while (it.hasNext()) {
                Material next = it.next();
                if (next instanceof Text) {
                    if (((Text) next).isTextBold()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            XLog.error("get text bold fail");
            return false;
        }
    }

    public boolean isTextItalic() {
        List<Material> selectedMaterials = getSelectedMaterials();
        if (selectedMaterials == null) {
            return false;
        }
        try {
            Iterator<Material> it = selectedMaterials.iterator();
            while (it.hasNext()) {
                Material next = it.next();
                if (next instanceof Text) {
                    if (((Text) next).isTextItalic()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            XLog.error("get text italic fail");
            return false;
        }
    }

    public boolean isTextSticky() {
        return this.shapeSelecting;
    }

    public boolean isTextUnderline() {
        List<Material> selectedMaterials = getSelectedMaterials();
        if (selectedMaterials == null) {
            return false;
        }
        try {
            Iterator<Material> it = selectedMaterials.iterator();
            while (it.hasNext()) {
                Material next = it.next();
                if (next instanceof Text) {
                    if (((Text) next).isTextUnderline()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            XLog.error("get text underline fail");
            return false;
        }
    }

    public boolean isTextWriting() {
        return this.pageDirty;
    }

    public boolean isTouching() {
        return this.isDownPending;
    }

    public boolean isTransparentBackground() {
        return this.needsRedraw;
    }

    public boolean isTripleFlash() {
        return this.dirty2;
    }

    public boolean isVipUser() {
        if (vipUser) {
            return true;
        }
        if (vipChecked) {
            return vipUser;
        }
        String path = LOGIN_FILE;
        File file = new File(path);
        if (file.exists()) {
            long lastModified = file.lastModified();
            try {
                String readFromFile = Utils.readFromFile(path);
                if (readFromFile != null) {
                    readFromFile = readFromFile.replaceAll("\n", "");
                }
                long parseLong = Long.parseLong(readFromFile);
                long currentTime = Utils.currentTime();
                // The stored time must match the file's modification time and be at most five days old
                if (Math.abs(parseLong - lastModified) >= 3600000 || Utils.afterDay(parseLong, currentTime, 5)) {
                    clearProLog(this);
                } else {
                    vipUser = true;
                    return true;
                }
            } catch (Exception e) {
                XLog.error("vip", e);
            }
        }
        boolean pro = false;
        PanelUserManager panelUserManager = this.userManager;
        if (panelUserManager != null) {
            if (panelUserManager.isLogin() && this.userManager.isPro()) {
                pro = true;
            }
            if (pro) {
                vipUser = true;
            }
            vipChecked = true;
        }
        return pro;
    }

    public boolean isWorking() {
        if (isOperating() || this.status == 0 || this.status == 2 || this.status == 9) {
            return true;
        }
        return false;
    }

    public void iterateContinuousPages(int startLogicalIndex, boolean lightweight, boolean skipPlaceholder, boolean stopEarly, ContinuousPageRunner continuousPageRunner) {
        PanelPageOpsKt.iterateContinuousPages(this, startLogicalIndex, lightweight, skipPlaceholder, stopEarly, continuousPageRunner);
    }

    public boolean jumpToMaterial(LinkInfo linkInfo, boolean animate) {
        return jumpToMaterial(linkInfo.noteId, linkInfo.pageId, linkInfo.materialId, animate);
    }

    public NoteInfo loadNote(String notePath, List<NotePage> pages) throws Exception {
        if (!new File(notePath).exists()) {
            XLog.error("note file not exists: " + notePath);
            return null;
        }
        FileSource fileSource = new FileSource(notePath);
        try {
            ArrayList<NotePage> loadedPages = new ArrayList<>();
            NoteInfo noteInfo = NoteFileUtils.readNote(this, fileSource, loadedPages, -2, false);
            if (pages != null) {
                pages.addAll(loadedPages);
            }
            if (noteInfo != null) {
                noteInfo.setNotePath(notePath);
            }
            return noteInfo;
        } finally {
            fileSource.close();
        }
    }

    public void loadPageBackground(NotePage notePage, PageMatrix pageMatrix, boolean isClear) {
        PanelManagerExtensionsKt.loadPageBackground(this, notePage, pageMatrix, isClear);
    }

    public void moveAnimtion(float left, float top, float newLeft, float newTop, float fromScale, float toScale, boolean animate, long duration, boolean instant) {
        moveAnimtion(left, top, newLeft, newTop, fromScale, toScale, animate, duration, instant, null);
    }

    public boolean moveNote(String srcPath, String dstPath) {
        return PanelManagerExtensionsKt.moveNote(this, srcPath, dstPath);
    }

    public boolean moveNoteDir(String srcPath, String dstPath) {
        return PanelManagerExtensionsKt.moveNoteDir(this, srcPath, dstPath);
    }

    public boolean movePageIndex(int newIndex, int index) {
        return movePageIndex(newIndex, index, true);
    }

    public boolean newDir(String dirPath) {
        XLog.dbg("newDir: " + dirPath);
        if (!new File(dirPath).mkdirs()) {
            return false;
        }
        NoteFileUtils.insertNoteFile(dirPath, 0);
        NoteFileUtils.createNodeFile(dirPath);
        cloudNoteManager.setNoteManager(this);
        cloudNoteManager.createNoteDir(dirPath);
        return true;
    }

    public DocumentInfo newNote(String notePath, String name, String extra) {
        File file = new File(notePath);
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
            NoteInfo noteInfo = new NoteInfo();
            noteInfo.type = NoteInfo.NoteType.document;
            noteInfo.name = name;
            return newNote(NoteInfo.NoteType.limited, notePath, noteInfo, extra, false);
        } catch (Exception e) {
            XLog.error("newNote", e);
            return null;
        }
    }

    public DocumentInfo newNoteTemp() {
        NotePage notePage = new NotePage(this);
        DocumentInfo documentInfo = new DocumentInfo();
        documentInfo.modified = true;
        documentInfo.filePath = "";
        documentInfo.noteInfo.version = NoteInfo.NoteVersion.base;
        documentInfo.pages.add(notePage);
        documentInfo.noteInfo.pageIndex = 0;
        this.noteState = documentInfo;
        reDrawBackground();
        reDraw();
        return documentInfo;
    }

    public void newSelectedCopy() {
        newSelectedCopy(getSelectedMaterials());
    }

    void insertPage(NotePage notePage, int index, DocumentInfo documentInfo) {
        if (index < 0) {
            documentInfo.pages.add(notePage);
        } else {
            documentInfo.pages.add(index, notePage);
        }
    }

    public void officeClick(int index) {
        this.officeMaterial.click(index);
    }

    public void offset(float x, float y) {
        if (isOperating()) {
            return;
        }
        if (Float.isNaN(x) || Float.isInfinite(x)) {
            x = 0.0f;
        }
        if (Float.isNaN(y) || Float.isInfinite(y)) {
            y = 0.0f;
        }
        getShapeMatrix().offsetX = x;
        getShapeMatrix().offsetY = y;
        if (!isFixedPageMode() && isPageLockedLeftTop()) {
            float toScreenPosX = toScreenPosX(0.0f);
            PageMatrix shapeMatrix = getShapeMatrix();
            float scale = getScale();
            if (toScreenPosX > 1.0f) {
                shapeMatrix.offsetX = scale * 0.0f;
            }
            if (toScreenPosY(0.0f) > 1.0f) {
                shapeMatrix.offsetY = scale * 0.0f;
            }
        }
        if (!isFixedPageMode()) {
            NotePage currentPage = getCurrentPage();
            if (currentPage == null) {
                return;
            }
            if (!isDirty() || !currentPage.isDirty() || !currentPage.isUsnEnabled()) {
                setNoteDiryOnly(true);
                if (currentPage != null) {
                    currentPage.setDirty(true);
                    currentPage.setUsnEnabled(false);
                }
            } else {
                setDirty(true);
            }
        }
        notifyScroll();
        this.handler.removeMessages(15);
        this.handler.sendEmptyMessageDelayed(15, 100);
    }

    public void offsetRelative(float dx, float dy) {
        if (isOperating()) {
            return;
        }
        if (this.context != null && (Math.abs(dx) > Utils.dpiTopixel(this.context, MAX_MOVE_DISTANCE) || Math.abs(dy) > Utils.dpiTopixel(this.context, MAX_MOVE_DISTANCE))) {
            return;
        }
        offset(getShapeMatrix().offsetX + dx, getShapeMatrix().offsetY + dy);
    }

}
