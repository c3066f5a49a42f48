/*
 * Draws a polygon with a single-pointer drag and records it as an undoable action. Each press
 * creates a fresh Polygon with the configured side count, anchored at the press point. Moves
 * redraw it on the temporary working canvas. Release or cancel draws it onto the main canvas, adds
 * it to the panel's materials and undo history, and notifies listeners. Redo and undo re-add or
 * remove the recorded polygons and return the area to repaint.
 */
package com.obtenor.paint.action;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Polygon;

import java.util.ArrayList;
import java.util.List;

public class PolygonAction extends Action {
  private Polygon polygon;//正在画的多边形
  private int sides = 0;//画多边形的边数
  /**
   * Only pointer id 0 drives the shape; it is set back to 0 on every initial press.
   */
  private int activePointerId = 0;

  private Polygon createPolygon(PanelManager panelManager) {
    return Polygon.createPolygon(panelManager, sides);
  }

  public void setSides(int sides) {
    this.sides = sides;
  }

  @Override
  public void doAction(PanelManager panelManager, Material pixels) {
    pixels.actions().add(this);
  }

  @Override
  public boolean onTouch(PanelManager panelManager, MotionEvent event) {
    int action = event.getActionMasked();
    int index = event.getActionIndex();
    int pointerId = event.getPointerId(index);

    if (panelManager.isPenModeAndFingerTouch(event)) {
      return false;
    }

    if (action == MotionEvent.ACTION_DOWN) {
      activePointerId = 0;
    } else if (pointerId != activePointerId && action != MotionEvent.ACTION_UP &&
        action != MotionEvent.ACTION_CANCEL) {
      // Moves and secondary presses from any other pointer are consumed without changing the
      // shape.
      return true;
    }

    float x = event.getX(index);
    float y = event.getY(index);
    int x2 = (int) panelManager.toImagePosX(x);
    int y2 = (int) panelManager.toImagePosY(y);

    Canvas tempDrawingCanvas = panelManager.getWorkingCanvas();

    // The null check covers a first event that is not a press, so a move still has a shape to
    // update.
    if (polygon == null || action == MotionEvent.ACTION_DOWN) {
      polygon = createPolygon(panelManager);
      polygon.setPanelManager(panelManager);
      polygon.setColor(panelManager.getPenColor());
      polygon.setStartPoint(x2, y2);
      polygon.setEndPoint(x2, y2);
      polygon.setLineWidth(panelManager.getPenWidth());
    }

    Rect rc = polygon.rect();
    // Bounds from before the end point changes, in screen space, so the later repaint also covers
    // the area the shape shrank away from.
    Rect clipRc = new Rect(rc);
    panelManager.rectToScreenPos(clipRc);
    polygon.setEndPoint(x2, y2);
    tempDrawingCanvas.save();
    tempDrawingCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    tempDrawingCanvas.clipRect(clipRc);
    tempDrawingCanvas.restore();
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      // Release or cancel commits the shape: it is drawn on the main canvas, recorded here and in
      // the panel's materials and undo history, then reported to listeners.
      polygon.setClosed(false);
      panelManager.handleSelecteRelease(polygon.rect());
      panelManager.releaseWorkingCanvas();
      Canvas canvas = panelManager.getCanvas();
      polygon.draw(canvas, panelManager.getShapeMatrix());
      materials.add(polygon);
      polygon.addAction(this);
      panelManager.addAction(panelManager.addMaterial(polygon), this);

      List target = new ArrayList<>();
      target.add(polygon);
      panelManager.handleEventListener(45, target, polygon.getName());
    } else {
      polygon.draw(tempDrawingCanvas, panelManager.getShapeMatrix());
    }

    rc = polygon.rect();
    panelManager.rectToScreenPos(rc);
    clipRc.union(rc);
    panelManager.drawScreen(clipRc);
    if (PanelManager.isUpEvent(action)) {
      panelManager.handleSelecteRelease(polygon.rect());

      List target = new ArrayList<>();
      target.add(polygon);
      target.add(this);

      panelManager.handleEventListener(24, null, target);
    }
    return true;
  }

  @Override
  public Rect redo(PanelManager panelManager) {
    // Puts the recorded polygons back into the panel's target list. It returns their combined
    // bounds; an empty Rect unioned with the first bound becomes that bound.
    List<Material> target = getTargeMaterials(panelManager);
    target.addAll(materials);
    Rect rect = new Rect();
    for (Material m : materials) {
      rect.union(m.rect());
    }
    return rect;
  }

  @Override
  public Rect undo(PanelManager panelManager) {
    // Mirrors redo: it removes the recorded polygons and returns the same combined bounds so the
    // vacated area is redrawn.
    List<Material> target = getTargeMaterials(panelManager);
    target.removeAll(materials);
    Rect rect = new Rect();
    for (Material m : materials) {
      rect.union(m.rect());
    }
    return rect;
  }
}
