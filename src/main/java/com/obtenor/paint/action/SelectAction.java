/*
 * Drives the selection tool: it picks materials by sweeping or tapping, drags the selection,
 * forwards the selector's buttons and resizes through edge handles. A press first hit-tests the
 * shared Selector. Button hits go to the listener, and handle hits set up either a scale or, for a
 * lone MultiText, a width drag. A press inside the selection box hands the gesture to a
 * MoveAndZoomAction. Any other press clears the selection and starts a sweep whose path selects
 * crossed materials, and release adds what the selector's region or a tap picks. Resizes and width
 * changes push their own undo actions, while this action's undo and redo do nothing.
 */
package com.obtenor.paint.action;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectAction extends Action {
  public interface OnButtonClickListener {
    boolean onButtonClick(int id);
  }

  /**
   * Taken from the panel manager; its rectangle is compared with image-space points.
   */
  private Selector selector;
  private MoveAndZoomAction moveZoomAction = null;
  /**
   * Set once anything is selected; a release with it still false leaves selection mode.
   */
  private boolean hasSelection = false;
  private boolean dragging = false;
  /**
   * Hit-test result of the press, or -1 when idle. Bits 0x80 and 0x100 shrink width or height as
   * the pointer moves right or down, while 0x200 and 0x400 grow them.
   */
  private int handle = -1;
  private OnButtonClickListener buttonClickListener = null;
  /**
   * The previous pointer position in image space; each move tests the segment from here to the
   * current point.
   */
  private float lastX;
  private float lastY;
  /**
   * The selector rectangle captured at the press; resize scales are measured against its size.
   */
  private Rect baseRect = new Rect();
  /**
   * The last accepted resize transform, reset on press; an axis whose new scale is rejected keeps
   * these values.
   */
  private TransformMatrix startTransform = new TransformMatrix();
  private TransformMatrix currentTransform = new TransformMatrix();
  private Rect selectorBounds = new Rect();

  /**
   * The press position in image space, which is the origin of every resize and width drag.
   */
  private float downX, downY;
  /**
   * Set when this gesture selected something, which triggers a full redraw on release.
   */
  private boolean selectedInTouch = false;
  /**
   * An undo record opened on a lone-text handle press and completed when the width drag ends.
   */
  private MultiTextWidthAction widthAction = null;

  public int getHandle() {
    return handle;
  }

  public List<Material> getMaterials() {
    return materials;
  }

  public boolean isChanged() {
    return hasSelection;
  }

  public void setButtonClickListener(OnButtonClickListener l) {
    buttonClickListener = l;
  }

  public SelectAction(PanelManager panelManager) {
    mManager = new WeakReference<>(panelManager);
    selector = panelManager.getSelector();
  }

  /**
   * Replaces the whole selection with the given list and refreshes the selector bounds.
   */
  public void selectMaterials(List<Material> materials) {
    selector.clearMaterials();
    selector.setSelected(true);
    selector.addMaterials(materials);
    this.materials.clear();
    this.materials.addAll(materials);
    selector.updateBounds();
    hasSelection = true;
  }

  /**
   * Adds one material without duplicating it in the list; refreshing the selector bounds is left
   * to the caller.
   */
  public void selectMaterial(Material m) {
    selector.addMaterial(m);
    m.setSelected(true);
    if (!materials.contains(m)) {
      materials.add(m);
    }
    hasSelection = true;
  }

  @Override
  public boolean onTouch(PanelManager panelManager, MotionEvent event) {
    // Here materials holds every panel material, while this.materials is the current selection.
    List<Material> materials = panelManager.getMaterials();
    int action = event.getActionMasked();
    float x = event.getX();
    float y = event.getY();

    float x2 = panelManager.toImagePosX(x);
    float y2 = panelManager.toImagePosY(y);

    if (action == MotionEvent.ACTION_DOWN) {
      resetState();
    }

    // A press on a selector button is fully handled in handleDown; a handle press falls through
    // with handle set.
    if (event.getSource() != -1 &&
            action == MotionEvent.ACTION_DOWN &&
            selector != null &&
            selector.isActive() &&
            handleDown(x, y, x2, y2)) {
      return true;
    }

    if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
      // A handle in this range is a resize: a lone MultiText takes the width path, and anything
      // else is scaled.
      if (handle > 0x7f && handle < 0x800) {
        // resize
        if (resizeTextWidth(panelManager, action, x2, y2)) {
          return true;
        }
        resize(panelManager, action, x2, y2);
      }
    }

    if (handle != -1) {
      lastX = x2;
      lastY = y2;

      if (action == MotionEvent.ACTION_UP) {
        handle = -1;
      } else if (action == MotionEvent.ACTION_DOWN) {
        // Pressing a handle of a lone MultiText, unless both 0x200 and 0x400 are set, starts a
        // width drag. unvalid() is called on the text and selector, both are drawn alone on the
        // working canvas, and the starting width is stored for undo.
        if (isSingleTextSelected(panelManager) &&
                ((handle & 0x200) == 0 || (handle & 0x400) == 0)) {
          panelManager.handleSelecteRelease(null);
          MultiText text = (MultiText)panelManager.getSelectedMaterials().get(0);
          if (text != null) {
            text.unvalid();
          }
          selector.unvalid();
          Canvas canvas = panelManager.getWorkingCanvas();
          PanelUtils.cleanCanvas(canvas);
          TransformMatrix matrix = panelManager.getShapeMatrix();
          text.draw(canvas, matrix);
          selector.draw(canvas, matrix);
          widthAction = new MultiTextWidthAction();
          widthAction.setBeforeWidth(text.getTextWidth());
          panelManager.setDrawSelector(false);
          panelManager.reDrawWidthPadding(text.rect());
          return true;
        }

        MoveAndZoomAction.prepareMove(panelManager, action);
      }
      return true;
    }

    // Presses inside the selection box, and every later event of that drag, go to a
    // MoveAndZoomAction built fresh on each press around the current selection.
    if (selector != null && selector.isActive() && (dragging ||
            selector.getRect().contains((int)x2, (int)y2))) {
      dragging = true;
      panelManager.setStatus(9);
      if (moveZoomAction == null || action == MotionEvent.ACTION_DOWN) {
        moveZoomAction = new MoveAndZoomAction(panelManager);
        moveZoomAction.replaceMaterials(this.materials);
      }
      moveZoomAction.onTouch(panelManager, event);
      if (action == MotionEvent.ACTION_UP) {
        dragging = false;
        panelManager.handleSelecteRelease(selector.getRect());
      } else {
        panelManager.handleSelecteMove(selector.getRect());
      }
      return true;
    }

    if (action == MotionEvent.ACTION_DOWN) {
      this.materials.clear();
      if (selector != null && panelManager.isSelected()) {
        panelManager.unselectAll();
        Rect rect = new Rect(selector.getRect());
        // The repaint area is widened to at least four icon spaces so the selector's button row is
        // erased too. For example, an icon space of 40 and a width of 100 give right = left + 160.
        if (rect.width() < selector.getIconSpace() * 4) {
          rect.right = rect.left + selector.getIconSpace() * 4;
        }
        this.selector.clearMaterials();
        panelManager.reDrawWidthPadding(rect);
      }
      selector.reset();
      hasSelection = false;
      selectedInTouch = false;
      panelManager.unselectAll();
    }

    // The selector receives screen coordinates and tracks the sweep itself.
    selector.onTouch(x, y, event);

    if (action == MotionEvent.ACTION_DOWN) {
      lastX = x2;
      lastY = y2;
      return true;
    }

    int count = materials.size();
    Rect rect = PanelUtils.buildRect((int) lastX, (int) lastY, (int) x2, (int) y2);
    // The scan runs from last to first. A Pen is tested only when the move segment's bounding box
    // meets it, while other materials go straight to the crossing test.
    for (int i = count - 1; i >= 0; i--) {
      Material m = materials.get(i);
      if (m.isValid() && !m.isSelected() &&
          (!(m instanceof Pen) || m.intersect(rect))) {
        if (m.isCross(lastX, lastY, x2, y2)) {
          selectMaterial(m);
          Rect rc = m.rect();
          rc.left = (int)panelManager.toScreenPosX(rc.left);
          rc.top = (int)panelManager.toScreenPosY(rc.top);
          rc.right = (int)panelManager.toScreenPosX(rc.right);
          rc.bottom = (int)panelManager.toScreenPosY(rc.bottom);
          hasSelection = true;
          selectedInTouch = true;
        }
      }
    }
    if (action == MotionEvent.ACTION_UP) {
      MoveAndZoomAction.prepareCache();
      List<Material> touchMaterials = new ArrayList<>();
      boolean isClick = false;
      // A sweep selects what the selector's region covers. A tap, or a release with nothing
      // picked, looks up the material under the point, and a tap replaces any earlier selection
      // with it.
      if (!selector.isClick(panelManager)) {
        touchMaterials = selector.selectMaterials(panelManager);
      } else {
        isClick = true;
      }
      if (touchMaterials.size() > 0) {
        for (Material m : touchMaterials) {
          selectMaterial(m);
        }
        selector.updateBounds();
        hasSelection = true;
        selectedInTouch = true;
      }
      if (!hasSelection || isClick) {
        Material m = selector.findMaterialAt(panelManager);
        if (m != null && !(m instanceof Selector)) {
          if (isClick) {
            for (Material cm : getMaterials()) {
              cm.setSelected(false);
            }
            m.setSelected(true);
            selectMaterials(Collections.singletonList(m));
          }
          hasSelection = true;
          selectedInTouch = true;
          selectMaterial(m);
          selector.updateBounds();
        }
      }
      selector.setBoxMode(true);
      if (selectedInTouch) {
        // Slow-drawing panels redraw on a new thread, marked busy while it runs.
        if (panelManager.isSlowDraw()) {
          Utils.runInNewThread(s -> {
            panelManager.setBusy(true);
            panelManager.reDraw();
            panelManager.setBusy(false);
          });
        } else {
          panelManager.reDraw();
        }
      }
      // An empty result leaves selection mode and returns the panel to painting.
      if (!hasSelection) {
        panelManager.setOperating(false);
        panelManager.setMode(PanelManager.MODE_PAINT, false, true);
      } else {
        panelManager.handleSelecteRelease(selector.getRect());
        selector.updateBounds();
      }
    } else {
      selector.drawTouch(panelManager, x, y);
    }
    lastX = x2;
    lastY = y2;
    return true;
  }

  private boolean handleDown(float x, float y, float x2, float y2) {
    // The hit test uses screen coordinates, unlike the image coordinates stored for the drag.
    handle = selector.hitTest(x, y);
    XLog.dbg("click: " + handle + " , " + selector.getRect());
    // values below 99 are buttons of the selector
    if (handle < 99 && handle != -1) {
      if (buttonClickListener != null) {
        buttonClickListener.onButtonClick(handle);
        return true;
      }
    }

    // A non-button press records the starting box, transform and position, then returns false so
    // onTouch continues.
    baseRect.set(selector.getRect());
    startTransform.reset();
    downX = x2;
    downY = y2;
    return false;
  }

  private void resize(PanelManager panelManager, int action, float x2, float y2) {
    TransformMatrix matrix = new TransformMatrix();
    // Scales are absolute from the press, not incremental. Example: base width 200 and the pointer
    // 50 right of the press with bit 0x200 give sw = 250 / 200 = 1.25. Then offsetX = x2 - downX *
    // sw maps the pressed point onto the pointer.
    float ax = x2 - downX;
    float ay = y2 - downY;
    boolean sx = false;
    boolean sy = false;
    float sw = 1.0f;
    float sh = 1.0f;

    if ((handle & 0x80) != 0) {
      sw = (baseRect.width() - ax) / baseRect.width();
      // A scale at or below 0.1 is rejected for that axis, which then keeps the previous
      // transform.
      if (sw <= 0.1f) {
        sx = false;
      } else {
        matrix.scaleX = sw;
        matrix.offsetX = x2 - downX * sw;
        sx = true;
      }
    }
    if ((handle & 0x100) != 0) {
      sh = (baseRect.height() - ay) / baseRect.height();
      if (sh <= 0.1f) {
        sy = false;
      } else {
        matrix.scaleY = sh;
        matrix.offsetY = y2 - downY * sh;
        sy = true;
      }
    }
    if ((handle & 0x200) != 0) {
      sw = (baseRect.width() + ax) / baseRect.width();
      if (sw <= 0.1f) {
        sx = false;
      } else {
        matrix.scaleX = sw;
        matrix.offsetX = x2 - downX * sw;
        sx = true;
      }
    }
    if ((handle & 0x400) != 0) {
      sh = (baseRect.height() + ay) / baseRect.height();
      if (sh <= 0.1f) {
        sy = false;
      } else {
        matrix.scaleY = sh;
        matrix.offsetY = y2 - downY * sh;
        sy = true;
      }
    }
    // When both axes scale, the smaller factor is applied to both. The axis it came from follows
    // the pointer, and the other offset is derived from the base size and which edge bit is set.
    if (sx && sy) {
      // keep the aspect ratio by using the smaller scale
      boolean mh = false;
      if (sw < sh) {
        mh = true;
      }
      if (!mh) {
        sw = sh;
      }
      matrix.scaleX = sw;
      matrix.scaleY = sw;
      if (mh) {
        matrix.offsetY = ((handle & 0x400) == 0) ?
            (baseRect.height() - sw * baseRect.height()) + downY - downY * matrix.scaleY :
            (sw * baseRect.height() - baseRect.height()) + downY - downY * matrix.scaleY;
        matrix.offsetX = x2 - downX * matrix.scaleX;
      } else {
        matrix.offsetX = ((handle & 0x200) == 0) ?
                (baseRect.width() - sw * baseRect.width()) + downX - downX * matrix.scaleX :
                (sw * baseRect.width() - baseRect.width()) + downX - downX * matrix.scaleX;
        matrix.offsetY = y2 - downY * matrix.scaleY;
      }
    }
    if (!sx) {
      matrix.offsetX = startTransform.offsetX;
      matrix.scaleX = startTransform.scaleX;
    }
    if (!sy) {
      matrix.offsetY = startTransform.offsetY;
      matrix.scaleY = startTransform.scaleY;
    }
    // Stored so the next move can fall back on it for an axis whose new scale is rejected.
    currentTransform.copyFrom(matrix);
    startTransform.copyFrom(matrix);
    // The transform is applied only when some axis changed or on release.
    if (sx || sy || action == MotionEvent.ACTION_UP) {
      MoveAndZoomAction.applyTransform(panelManager, selectorBounds, action, null, matrix);
      if (action != MotionEvent.ACTION_UP) {
        panelManager.handleSelecteMove(selector.getRect());
      } else {
        panelManager.handleSelecteRelease(selector.getRect());
      }
    }
    // Release pushes a MoveAndZoomAction holding the final transform and the selection onto the
    // current page's undo history.
    if (action == MotionEvent.ACTION_UP) {
      MoveAndZoomAction action2 = new MoveAndZoomAction(panelManager);
      action2.setTransform(startTransform);
      action2.materials.addAll(getMaterials());
      panelManager.addAction(panelManager.getCurrentPage(), action2);
    }
  }

  public void reset() {
    materials.clear();
    hasSelection = false;
  }

  private void resetState() {
    handle = -1;
    if (selector != null) {
      selectorBounds.set(selector.getRect());
    } else {
      selectorBounds.setEmpty();
    }
  }

  /**
   * Selection itself is not undoable; resize and width drags push separate actions.
   */
  @Override
  public Rect redo(PanelManager panelManager) {
    return null;
  }

  @Override
  public Rect undo(PanelManager panelManager) {
    return null;
  }

  @Override
  public void doAction(PanelManager panelManager, Material pixels) {

  }

  private boolean resizeTextWidth(PanelManager panelManager, int action, float x2, float y2) {
    List<Material> materials = panelManager.getSelectedMaterials();
    if (materials.size() != 1) {
      return false;
    }
    Material m = materials.get(0);
    if (!(m instanceof MultiText)) {
      return false;
    }
    MultiText text = (MultiText)m;
    // The same handle test as the press branch: it declines only when both 0x200 and 0x400 are
    // set.
    if (!((handle & 0x200) == 0 || (handle & 0x400) == 0)) {
      return false;
    }
    // The new width is base width plus horizontal drag, at least 10, divided by the text scale.
    // Example: base 200, drag +30 and scale 2 give 230 / 2 = 115.
    float ax = x2 - downX + baseRect.width();
    if (ax < 10.0f) {
      ax = 10.0f;
    }
    text.setTextWidth(ax/text.getScale());
    selector.setRect(text.rect());

    Canvas canvas = panelManager.getWorkingCanvas();
    PanelUtils.cleanCanvas(canvas);
    TransformMatrix matrix = panelManager.getShapeMatrix();
    text.draw(canvas, matrix);
    selector.draw(canvas, matrix);

    // Ending the drag pushes the width undo record, calls valid() again and redraws the final
    // area; intermediate moves only refresh the screen.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      //action done
      if (widthAction != null) {
        widthAction.setAfterWidth(text.getTextWidth());
        widthAction.setText(text);
        panelManager.addAction(panelManager.getCurrentPage(), widthAction);
        widthAction = null;
      }
      text.valid();
      selector.valid();
      panelManager.setDrawSelector(true);

      panelManager.reDraw(selector.getRect());
    } else {
      panelManager.drawScreen();
    }
    // Returning true stops onTouch from also running resize on the text.
    return true;
  }

  private boolean isSingleTextSelected(PanelManager panelManager) {
    List<Material> materials = panelManager.getSelectedMaterials();
    if (materials.size() != 1) {
      return false;
    }
    Material m = materials.get(0);
    return (m instanceof MultiText);
  }
}
