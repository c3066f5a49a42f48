/*
 * Runs deferred panel work on the main thread. Callers post command codes, some delayed or
 * replacing a queued copy, and handleMessage applies each one to the PanelManager. The manager is
 * held weakly, so once it has been collected every message is dropped. Several commands first
 * check whether the user is touching, working or selecting, and then skip, repost themselves or
 * defer. The five scratch fields serve only cmdUpdateScaleDelay.
 */
package com.obtenor.paint;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.bitmapcache.StrokeBeautifier;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;

import java.lang.ref.WeakReference;

public class PanelHandler extends Handler {
    /**
     * Codes carried in Message.what; the schedule methods below post them, handleMessage switches
     * on them, and cmdSetBoardColorEx reposts its own code with the same arguments.
     */
    private static final int cmdOpenAutosave = 1;
    private static final int cmdCloseAutosave = 2;
    private static final int cmdForceRelease = 3;
    private static final int cmdSetNetStatus = 4;
    private static final int cmdDetectLongPress = 6;
    private static final int cmdAsyncClosePage = 7;
    private static final int cmdAutoSaveQuit = 8;
    private static final int cmdScrollBoardUpdate = 10;
    private static final int cmdSetBoardColorEx = 11;
    private static final int cmdClearPens = 12;
    private static final int cmdToStraight = 13;
    private static final int cmdResume = 14;
    private static final int cmdUpdateScaleDelay = 15;
    private static final int cmdFreeTmp = 16;
    private static final int cmdClickEvent = 17;
    private static final int cmdUpdateMatrix = 18;
    private static final int cmdEnableScaleHint = 19;
    private static final int cmdRemoveSavedActions = 20;
    private static final int cmdRestoreSavedActions = 21;

    /**
     * Held weakly so queued or delayed messages do not keep the manager reachable; handleMessage
     * reads it once per message.
     */
    private WeakReference<PanelManager> managerRef = null;
    /**
     * Scratch values for cmdUpdateScaleDelay, in screen pixels; pageTop and pageBottom are reset
     * to -1 before each run, meaning no edge was recorded.
     */
    private float pageTop;
    private float pageBottom;
    private float quarterHeight;
    private float threeQuarterHeight;
    /**
     * Set before iterating and cleared on the runner's first call, so only the first page visited
     * may record pageTop; if it stays true, the runner was never called.
     */
    private boolean continuousPending;

    public PanelHandler(PanelManager manager) {
        // Uses the main looper, so every command runs on the UI thread whichever thread posts it.
        super(Looper.getMainLooper(), null);
        managerRef = new WeakReference<>(manager);
    }

    public void cancelPendingClick() {
        this.removeMessages(cmdClickEvent);
    }

    public void scheduleClear() {
        // Debounce: removing the queued clear first means repeated calls keep pushing it 2000 ms
        // past the latest call.
        this.removeMessages(cmdClearPens);
        this.sendEmptyMessageDelayed(cmdClearPens, 2000);
    }

    public void clearNow() {
        this.removeMessages(cmdClearPens);
        this.sendEmptyMessage(cmdClearPens);
    }

    @Override
    public void handleMessage(Message msg) {
        PanelManager manager = managerRef.get();
        if (manager == null) {
            return;
        }

        switch (msg.what) {
            case cmdOpenAutosave: {
                manager.setOperating(false);
                // Sets status 5 through the two-argument overload and raises defaultPageLimit to
                // 50; cmdCloseAutosave undoes only the status and the operating flag.
                manager.setStatus(5, true);
                manager.defaultPageLimit = 50;
                break;
            }
            case cmdCloseAutosave: {
                // Resets only if the status is still 5, so a status set since cmdOpenAutosave is
                // not overwritten; defaultPageLimit stays at 50.
                if (manager.getStatus() == 5) {
                    manager.setStatus(0);
                    manager.setOperating(true);
                }
                break;
            }
            case cmdForceRelease: {
                manager.eraseFlag = false;
                break;
            }
            case cmdSetNetStatus: {
                // Returns while the user touches or has a selection; the message is not reposted,
                // so the reset below does not happen for it.
                if (manager.isTouching() || manager.isSelected()) {
                    return;
                }

                manager.inNetPaint = false;

                PanelNetManager netManager = manager.netManager;
                if (netManager != null) {

                    // redraw the area the net manager still has pending.
                    Rect rect = netManager.getDelayUpdateScreenRect();
                    if (!rect.isEmpty()) {
                        manager.reDraw(rect);
                    }
                    rect.setEmpty();
                }

                FunPenAction.setReserved(false);
                PaintView.touchUp();
                manager.gestureHandler.dismiss();
                break;
            }
            case cmdDetectLongPress: {
                manager.handleLongPress(manager.getLastMotionEvent());
                break;
            }
            case cmdAsyncClosePage: {
                // apply the pending shape matrix only while the panel is idle.
                if (manager.isTouching() || manager.isWorking() || manager.isSelected()) {
                    // While touching, working or selecting, nextPage is handed to
                    // scheduleShapeUpdate instead of being applied now.
                    manager.scheduleShapeUpdate(manager.nextPage);
                    break;
                }

                // Applies nextPage's two offsets and only its scaleX as the scale, then calls
                // freeAwayPages before redrawing.
                TransformMatrix matrix = manager.nextPage;
                manager.offset(matrix.offsetX, matrix.offsetY);
                manager.scale(manager.nextPage.scaleX);
                manager.freeAwayPages();

                // request draw update.
                manager.reDraw();
                break;
            }
            case cmdAutoSaveQuit: {
                manager.gestureHandler.flash(null);
                break;
            }
            case cmdScrollBoardUpdate: {
                // Draws the cached bitmap under the current view only while caching is on and a
                // touch is in progress; otherwise this message does nothing.
                if (manager.useCacheBitmap && manager.isTouching()) {
                    TransformMatrix shapeMatrix = new TransformMatrix(manager.getShapeMatrix());
                    float scaleX = shapeMatrix.scaleX;
                    float scaleY = shapeMatrix.scaleY;

                    Matrix temp = new Matrix();
                    Matrix matrix = new Matrix();

                    Canvas canvas = manager.getCanvas();
                    if (canvas != null) {
                        canvas.save();
                        manager.clipCanvas(canvas);

                        if (manager.isPdfPageMode()) {
                            manager.drawPage(canvas, new TransformMatrix(manager.getShapeMatrix()), manager.getCurrentPageIndex());
                        }

                        canvas.setDrawFilter(manager.drawFilter);

                        // Holds the cacheBitmap lock while reading cachedShapeMatrix and drawing,
                        // so code synchronizing on the same bitmap cannot interleave.
                        synchronized (manager.cacheBitmap) {
                            temp.reset();
                            TransformMatrix cache = manager.cachedShapeMatrix;
                            // Maps a bitmap pixel p back to page space as (p + cachedOffset) /
                            // cachedScale; the second matrix below maps that to the screen as p *
                            // scale - offset.
                            temp.setTranslate(cache.offsetX, cache.offsetY);
                            TransformMatrix ctm = manager.cachedShapeMatrix;
                            temp.postScale(1.0f / ctm.scaleX, 1.0f / ctm.scaleY);
                            matrix.set(temp);

                            temp.reset();
                            temp.setTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY);
                            temp.preScale(scaleX, scaleY);
                            // postConcat applies the screen mapping after the cache mapping; e.g.
                            // with cached scale 2 and offset 10, and current scale 1 and offset 0,
                            // bitmap x 30 becomes (30 + 10) / 2 = 20 on screen.
                            matrix.postConcat(temp);

                            if (!manager.erasing) {
                                canvas.drawBitmap(manager.cacheBitmap, matrix, manager.bitmapPaint);
                            }
                        }

                        canvas.restore();
                    }
                }
                break;
            }
            case cmdSetBoardColorEx: {
                if (manager.isTouching()) {
                    // While touching, the same color and page are reposted with a 1000 ms delay,
                    // repeating until the touch ends.
                    Message message = manager.handler.obtainMessage(cmdSetBoardColorEx, msg.arg1, msg.arg2);
                    manager.handler.sendMessageDelayed(message, 1000);
                } else {
                    manager.gestureHandler.dismiss();

                    int color = msg.arg1;
                    int page = msg.arg2;

                    // A positive page only redraws the background, and only when it is the current
                    // page; page 0 or below changes the board color and redraws everything.
                    if (page > 0) {
                        if (page == manager.getCurrentPageIndex()) {
                            manager.drawBackground();
                        }
                    } else {
                        manager.setBoardBackgroundColor(color, false, false);

                        manager.reDraw(null);
                    }
                }
                break;
            }
            case cmdClearPens: {
                manager.funPens.clear();
                manager.pens.clear();
                break;
            }
            case cmdToStraight: {
                // Runs only mid-touch, so a message that arrives after the touch ends is ignored;
                // the status must also be 0 or 5.
                if (!manager.isTouching()) {
                    break;
                }

                if (manager.getStatus() != 0 && manager.getStatus() != 5) {
                    break;
                }

                Material material = manager.inputHandler.recognizeStroke(manager.touchPoints);
                if (material != null) {
                    Rect rect = StrokeBeautifier.boundingRect(manager.touchPoints);
                    // The margin is pen width times scale plus four times the pixel size of 4 dp;
                    // e.g. pen 3, scale 2 and 4 dp = 8 px give 6 + 32 = 38.
                    PanelUtils.rectAddWidth(rect, (int) (manager.getPenWidth() * manager.getScale()) + Utils.dpiTopixel(manager.getContext(), 4) * 4);

                    // Takes the first action the material already holds and links the action back
                    // to the material.
                    Action action = material.actions().get(0);

                    action.materials.add(material);

                    Rect rectReDraw = material.rect();
                    manager.rectToScreenPos(rect);
                    rect.union(rectReDraw);
                    PanelUtils.rectAddWidth(rect, (int) (2 * manager.getPenWidth() / manager.getScale()));

                    Rect backup = new Rect();
                    // backup is passed to addActionAndMaterial; when that returns false, only
                    // backup, moved to the screen and grown by 3 dp, is redrawn instead of rect.
                    boolean invalidate = manager.addActionAndMaterial(action, material, true, backup);
                    manager.selectPenAction().clearStatus();

                    PaintView.touchUp();

                    if (invalidate) {
                        manager.reDraw(rect);
                    } else {
                        manager.rectToScreenPos(backup);
                        PanelUtils.rectAddWidth(backup, Utils.dpiTopixel(manager.getContext(), 3));
                        manager.reDraw(backup); // re-drawing the backup rectangle instead the whole screen.
                    }

                    manager.setActionDone();

                    manager.getWorkingCanvas();
                    manager.releaseWorkingCanvas();
                }
                break;
            }
            case cmdResume: {
                // Refreshes on a new thread, where an OutOfMemoryError is swallowed and leaves the
                // view unrefreshed; the idle timer resets at once on this thread.
                Utils.runInNewThread((p) -> {
                    try {
                        manager.refreshView(manager.getCurrentPageIndex(), false);
                    } catch (OutOfMemoryError ignored) {
                    }
                });
                manager.resetIdleTimer();
                break;
            }
            case cmdUpdateScaleDelay: {
                // Snaps continuous fixed pages back into view; any other layout, or no current
                // page, only notifies the listeners.
                if (manager.getCurrentPage() != null && manager.isContinuousFixedPages()) {
                    pageTop = -1;
                    float height = manager.getHeight();
                    quarterHeight = height / 4f;
                    threeQuarterHeight = height * 3 / 4;
                    pageBottom = -1;
                    continuousPending = true;

                    final TransformMatrix topShapeMatrix = new TransformMatrix();
                    TransformMatrix bottomShapeMatrix = new TransformMatrix();

                    final int currentIndex = manager.getCurrentPageIndex();
                    manager.findSuitPage(currentIndex, manager.getWidth() / 2, 0);
                    TransformMatrix shapeMatrix = manager.getShapeMatrix();
                    // Direction comes from the sign of the shape matrix offsetY after
                    // findSuitPage; a negative offsetY counts as backward.
                    final boolean backward = shapeMatrix.offsetY < 0;

                    final int lastPageIndex = manager.pageCount() - 1;
                    // Anonymous class, so it writes pageTop, pageBottom and continuousPending as
                    // fields, while topShapeMatrix and bottomShapeMatrix are effectively final
                    // locals filled by copyFrom.
                    PanelManager.ContinuousPageRunner runner = new PanelManager.ContinuousPageRunner() {
                        @Override
                        public boolean run(NotePage notePage, TransformMatrix shapeMatrix, int i) {
                            float pageHeight = manager.getFixedPageHeight(manager.getPdfRenderer(), notePage);

                            float pageTopY = manager.toScreenPosY(0, shapeMatrix);
                            float pageBottomY = manager.toScreenPosY(pageHeight, shapeMatrix);

                            if (continuousPending) {
                                continuousPending = false;
                                // pageTop is recorded only if the first page visited is page 0 and
                                // its top is below the screen's top edge (y > 0).
                                if (i == 0) {
                                    if (pageTopY > 0) {
                                        pageTop = pageTopY;
                                        topShapeMatrix.copyFrom(shapeMatrix);
                                    }
                                }
                            }

                            if (i == lastPageIndex) {
                                if (pageBottomY >= 0) {
                                    pageBottom = pageBottomY;
                                    bottomShapeMatrix.copyFrom(shapeMatrix);
                                }
                            }

                            return false;
                        }
                    };

                    manager.iterateContinuousPages(currentIndex, true, true, false, runner);

                    int pageCount = manager.pageCount();
                    boolean move = false;

                    // Besides the edge checks, more than three pages always allows a snap; so does
                    // moving forward with pageTop still -1, or moving backward with the runner
                    // never called.
                    if (pageTop <= -4 || pageBottom >= height + 4 || pageCount > 3) {
                        move = true;
                    } else if (!backward && Utils.isFloatEqual(pageTop, -1)) {
                        move = true;
                    } else if (backward && continuousPending) {
                        move = true;
                    }

                    if (move) {
                        float scale = manager.getScale();
                        if (backward) {
                            // Backward: with height 800, quarterHeight is 200; a top at 300, or no
                            // visited page, makes page 0 current and animates toward the offset
                            // for screen y 200 over 100 ms.
                            if (continuousPending || pageTop > quarterHeight) {
                                if (currentIndex != 0) {
                                    manager.setPageAndDirty(0);
                                }

                                float offsetY = manager.getOffsetYForScreen(topShapeMatrix, quarterHeight);
                                manager.moveAnimtion(manager.getOffsetX(), manager.getOffsetY(), manager.getOffsetX(), offsetY,
                                        scale, scale, false,
                                        100, false);
                                return;
                            } else if (pageTop > 0 && pageTop < quarterHeight) {
                                if (manager.getCurrentPageIndex() != 0) {
                                    manager.setPageAndDirty(0);
                                }

                                float offsetY = manager.getOffsetYForScreen(topShapeMatrix, 0);
                                manager.moveAnimtion(manager.getOffsetX(), manager.getOffsetY(), manager.getOffsetX(), offsetY,
                                        scale, scale, false,
                                        100, false);

                                return;
                            }
                        }

                        // Forward: the last page is made current and the target is screen y
                        // threeQuarterHeight minus the page's on-screen height, e.g. 600 minus
                        // that height for a screen height of 800.
                        if (!backward && (continuousPending || (pageBottom > 0 && pageBottom < threeQuarterHeight))) {
                            manager.setPageAndDirty(manager.pageCount() - 1);

                            shapeMatrix = manager.getShapeMatrix();

                            float offsetY = manager.getOffsetYForScreen(shapeMatrix, threeQuarterHeight
                                    - manager.toScreenWidth(manager.getFixedPageHeight(manager.getPdfRenderer(), manager.getCurrentPage())));

                            manager.moveAnimtion(manager.getOffsetX(), manager.getOffsetY(), manager.getOffsetX(), offsetY,
                                    -1, -1, false,
                                    200, false);
                            return;
                        } else if (!backward && pageBottom > threeQuarterHeight && pageBottom < height) {
                            manager.setPageAndDirty(manager.pageCount() - 1);

                            float offsetY = manager.getOffsetYForScreen(manager.getShapeMatrix(), height
                                    - manager.toScreenWidth(manager.getFixedPageHeight(manager.getPdfRenderer(), manager.getCurrentPage())));

                            manager.moveAnimtion(manager.getOffsetX(), manager.getOffsetY(), manager.getOffsetX(), offsetY,
                                    -1, -1, false,
                                    200, false);

                            return;
                        }
                    }
                }

                // Listeners are told only when no snap animation started, since each animated
                // branch returns before this.
                for (PanelManager.OnNoteChangedListener listener : PanelManager.noteChangedListeners) {
                    listener.onShapeMatrixMoved(manager);
                }
                break;
            }
            case cmdFreeTmp: {
                manager.freeTmpPage();
                break;
            }
            case cmdClickEvent: {
                // Dividing by 10 undoes scheduleSingleClick's packing and keeps one decimal of
                // each coordinate.
                manager.handleSingleClick(msg.arg1 / 10f, msg.arg2 / 10f);
                break;
            }
            case cmdUpdateMatrix: {
                // Does nothing while autoSave is set; an arg1 of 1 restores the shape matrix from
                // savedShapeMatrix before both redraws.
                if (manager.autoSave) {
                    return;
                }
                if (msg.arg1 == 1) {
                    manager.getShapeMatrix().copyFrom(manager.savedShapeMatrix);
                }
                manager.reDrawBackground();
                manager.reDraw();
                break;
            }
            case cmdEnableScaleHint: {
                manager.disableScaleHintCount = 0;
                break;
            }
            case cmdRemoveSavedActions: {
                // Drops the saved snapshot of the stack that getActionHistory returns for an empty
                // key; the actions and index stay as they are.
                ActionStack stack = manager.getActionHistory("");
                stack.discardSaved();
                break;
            }
            case cmdRestoreSavedActions: {
                // Turns off useCacheBitmap, which also stops cmdScrollBoardUpdate from drawing the
                // cache, before redrawing the background and content.
                manager.setStatus(5);
                manager.useCacheBitmap = false;
                manager.reDrawBackground();
                manager.reDraw();
                break;
            }
            default:
                break;
        }

        super.handleMessage(msg);
    }

    public void scheduleFreeTmp() {
        removeMessages(cmdFreeTmp);
        sendEmptyMessageDelayed(cmdFreeTmp, 10000);
    }

    /**
     * send a single click event to handler after a short delay, replacing a pending one.
     */
    public void scheduleSingleClick(float x, float y) {
        removeMessages(cmdClickEvent);
        Message message = obtainMessage(cmdClickEvent);
        // Packs each coordinate times 10 into an int argument, truncating toward zero; e.g. x
        // 123.47 becomes 1234 and is read back as 123.4.
        message.arg1 = (int) (x * 10f);
        message.arg2 = (int) (y * 10f);
        sendMessageDelayed(message, 300);
    }
}
