/*
 * Records one eraser stroke as an undoable action that swaps the target material list between
 * snapshots taken before and after the stroke. onTouch runs the stroke: the first event snapshots
 * the materials, each move tests the segment from the previous point against every material and
 * erases or marks the ones it crosses, and the up event finishes removal, registers the action
 * with the manager and reports the erased ids. undo and redo replace the list with the before or
 * after snapshot and return the area that changed. EventData is a separate fixed-order record of a
 * single eraser event for streams.
 */
package com.obtenor.paint.action;

import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.drawable.EraseMaterial;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.stream.PageStateHolder;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class EraseMaterialAction extends EraseAction {

    private EraseMaterial eraser = null;
    private Rect cachedRect = new Rect();
    private boolean erased = false;
    /**
     * Non-null only during a stroke; onTouch treats null as the start of a new stroke, so it is
     * reset to null after an up that erased something.
     */
    private List<Material> erasedMaterials;
    /**
     * Last point in image coordinates, the start of the segment tested on the next event.
     */
    private float lastX;
    private float lastY;

    public EraseMaterial getEraser() {
        return eraser;
    }

    public void setAfterMaterials2(List<Material> list) {
        // Stores a copy, so later changes to the caller's list do not alter the snapshot.
        mAfterMaterials = new ArrayList<>(list);
    }
    @Override
    public void doAction(PanelManager manage, Material target) {
        // Applies the after snapshot to the manager's list directly, ignoring page, unlike redo
        // which goes through getTargeMaterials.
        List<Material> mats = manage.getMaterials();
        mats.clear();
        mats.addAll(mAfterMaterials);
    }

    public void setBeforeMaterials2(List<Material> list) {
        mBeforeMaterials = new ArrayList<>(list);
    }
    @Override
    public boolean onTouch(PanelManager manage, MotionEvent event) {
        List<Material> mats = manage.getMaterials();
        int action = event.getActionMasked();
        // Secondary pointers going down or up are ignored; only the first pointer's coordinates
        // drive the eraser.
        if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_POINTER_DOWN)
            return true;
        float x = event.getX(0);
        float y = event.getY(0);
        float ix = manage.toImagePosX(x);
        float iy = manage.toImagePosY(y);

        if (eraser == null) {
            eraser = new EraseMaterial(manage);
        }
        // Also taken when no stroke is open, so a move arriving without a preceding down still
        // opens a stroke and snapshots the materials.
        if (action == MotionEvent.ACTION_DOWN || erasedMaterials == null) {
            lastX = ix;
            lastY = iy;
            if (mBeforeMaterials != null) {
                mBeforeMaterials.addAll(manage.getMaterials());
            }
            eraser.handleTouch(x, y, MotionEvent.ACTION_DOWN);
            erasedMaterials = new ArrayList<Material>();
            return true;
        }
        // Moves shorter than one image unit return early without updating the last point, so tiny
        // moves add up until the segment reaches one unit.
        if (action == MotionEvent.ACTION_MOVE && Utils.pointDistance(lastX, lastY, ix, iy) < 1) {
            return true;
        }
        eraser.handleTouch(x, y, action);
        eraser.drawPreview(manage, x, y);

        Path tpath = new Path();
        Rect r1 = new Rect();
        // 2.1 查看笔触和各个对象的相交状态
        int num = mats.size();
        // Bounding box of the segment, used as a cheap pre-test for pens before the exact isCross
        // check.
        Rect rect = PanelUtils.buildRect((int) lastX, (int) lastY, (int) ix, (int) iy);
        // Walks from the last index down; if removeMaterial drops the element from this list, the
        // indexes still to visit do not shift.
        for (int mi = num - 1; mi >= 0; mi--) {
            Material m = mats.get(mi);
            if (!m.isValid()) {
                continue;
            }
            if (m instanceof EraseMaterial) {
                continue;
            }
            if (m instanceof Pen && !m.intersect(rect)) {
                continue;
            }
            // 2.2 收集受笔触影响的对象
            if (!m.isCross(lastX, lastY, ix, iy)) {
                continue;
            }
            // In remove-after-up mode hits are only collected and marked selected; otherwise each
            // hit is removed at once and the canvas redrawn.
            if (manage.isRemoveAfterUp()) {
                if (materials != null) {
                    materials.add(m);
                }
                m.setSelected(true);
                eraser.draw(manage.getCanvas(), manage.getShapeMatrix());
            } else {
                manage.removeMaterial(m);
                if (erasedMaterials != null) {
                    erasedMaterials.add(m);
                }
                manage.reDraw();
            }
            erased = true;
        }
        // On release the collected hits are removed, then the eraser's own erased materials are
        // added, so erasedMaterials lists everything gone in this stroke.
        if (action == MotionEvent.ACTION_UP) {
            if (manage.isRemoveAfterUp()) {
                for (Material m : materials) {
                    manage.removeMaterial(m);
                    erased = true;
                    if (erasedMaterials != null) {
                        erasedMaterials.add(m);
                    }
                    m.setSelected(false);
                }
            }
            List<Material> list = new ArrayList<>();
            list = eraser.eraseMaterials(manage);
            if (list.size() > 0) {
                erased = true;
                if (erasedMaterials != null) {
                    erasedMaterials.addAll(list);
                }
            }
            // 橡皮檫事件，记录事件
            if (erased) {
                // Only a stroke that erased something becomes an undo entry; its after snapshot is
                // taken here, after all removals, and event 25 carries the erased ids as a JSON
                // array.
                manage.addAction(manage.getCurrentPage(), this);
                //擦除后的元素
                if (mAfterMaterials != null) {
                    mAfterMaterials.addAll(manage.getMaterials());
                }
                JSONArray arr = new JSONArray();
                if (erasedMaterials != null) {
                    for (Material m1 : erasedMaterials) {
                        arr.put(m1.getId());
                    }
                }
                manage.handleEventListener(25, null, arr);
                if (erasedMaterials != null) {
                    erasedMaterials.clear();
                    erasedMaterials = null;
                }
            }else if(manage.isEraseBack()){
                // A stroke that erased nothing switches back to paint mode when the manager asks
                // for that.
                manage.setMode(PanelManager.MODE_PAINT, false, true);
            }
        }
        lastX = ix;
        lastY = iy;
        return true;
    }
    /**
     * Marks the dirty area as the union of rects of materials found in only one snapshot; for
     * example, before {A, B, C} and after {A, C} yields B's rect. The result is cached, but an
     * empty union is recomputed on each call.
     */
    @Override
    public Rect redo(PanelManager manage) {
        Rect r = new Rect();
        if (cachedRect.isEmpty()) {
            for (Material m : mBeforeMaterials) {
                if (mAfterMaterials.contains(m)) {
                    continue;
                }
                r.union(m.rect());
            }
            for (Material m : mAfterMaterials) {
                if (mBeforeMaterials.contains(m)) {
                    continue;
                }
                r.union(m.rect());
            }
            cachedRect.set(r);
        } else {
            r.set(cachedRect);
        }
        List<Material> mats = getTargeMaterials(manage);
        mats.clear();
        mats.addAll(mAfterMaterials);
        return r;
    }

    @Override
    public Rect undo(PanelManager manage) {
        // Computes the same changed area as redo, sharing its cache, then restores the before
        // snapshot.
        Rect r = new Rect();
        if (cachedRect.isEmpty()) {
            for (Material m : mBeforeMaterials) {
                if (mAfterMaterials.contains(m)) {
                    continue;
                }
                r.union(m.rect());
            }
            for (Material m : mAfterMaterials) {
                if (mBeforeMaterials.contains(m)) {
                    continue;
                }
                r.union(m.rect());
            }
            cachedRect.set(r);
        } else {
            r.set(cachedRect);
        }
        List<Material> mats = getTargeMaterials(manage);
        mats.clear();
        mats.addAll(mBeforeMaterials);
        return r;
    }

    /**
     * 橡皮擦事件
     */
    public static class EventData implements PageStateHolder {
        public int id;
        public int action;
        public long time;
        public float x, y;
        public float pressure;
        public float size;
        public float tiltX;
        public float tiltY;
        public long writeTime;

        /**
         * Writes a reserved zero int, then id, action, time, the six float samples and a fresh
         * write time; readObject must read the fields in this exact order.
         */
        public boolean writeObject(OutputSink output) throws IOException {
            output.write(Utils.intToByteArray(0)); //reserved
            output.write(Utils.intToByteArray(id));
            output.write(Utils.intToByteArray(action));
            output.write(Utils.longToByteArray(time));
            output.write(Utils.floatToByte(x));
            output.write(Utils.floatToByte(y));
            output.write(Utils.floatToByte(pressure));
            output.write(Utils.floatToByte(size));
            output.write(Utils.floatToByte(tiltX));
            output.write(Utils.floatToByte(tiltY));
            // Stamped at serialization, so it records when the event was written, not when it
            // happened.
            writeTime = System.currentTimeMillis();
            output.write(Utils.longToByteArray(writeTime));
            return true;
        }

        @Override
        public boolean readObject(DataReader input) throws IOException {
            byte[] data2 = new byte[4];
            // Reads past the reserved int written first without using it.
            input.read(data2);
            id = Utils.readInputStreamInt(input, data2);
            action = Utils.readInputStreamInt(input, data2);
            time = Utils.readInputStreamLong(input);
            x = Utils.readInputStreamFloat(input, data2);
            y = Utils.readInputStreamFloat(input, data2);
            pressure = Utils.readInputStreamFloat(input, data2);
            size = Utils.readInputStreamFloat(input, data2);
            tiltX = Utils.readInputStreamFloat(input, data2);
            tiltY = Utils.readInputStreamFloat(input, data2);
            writeTime =  Utils.readInputStreamLong(input);
            return false;
        }

        @Override
        public String toString() {
            return "time=" + time + ",id=" + id + ",action=" + action + ",x" + x + ",y=" + y + ",pressure=" + pressure + ",size=" + size;
        }
    }
}
