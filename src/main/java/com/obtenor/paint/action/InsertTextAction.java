/*
 * Makes inserting one Text into the panel's target material list undoable. Undo records the text's
 * current index before removing it, so a later redo restores it at that position, clamped to the
 * list bounds. writeObject places the text in materials before the base class serializes. After
 * reading, linkMaterial finds the text again by matching the single stored id.
 */
package com.obtenor.paint.action;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.utils.XLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InsertTextAction extends Action
{
    private Text text = null;
    /**
     * Position used by redo; set by undo from indexOf.
     */
    private int insertIndex = 0;

    public InsertTextAction()
    {
    }


    public InsertTextAction(Text obj)
    {
        this.text = obj;
    }


    @Override
    public void free()
    {
        this.text = null;
        super.free();
    }


    @Override
    public List<Material> getAllMaterials()
    {
        List list = new ArrayList();
        list.add(this.text);
        return list;
    }


    /**
     * Needs exactly one stored id; the first material with that id becomes the text, a failed cast
     * is logged, and no match leaves the field unchanged.
     */
    @Override
    public void linkMaterial(List<Material> list)
    {
        if (this.mMaterialIdList.size() == 1)
        {
            try
            {
                int id = this.mMaterialIdList.get(0).intValue();
                for (Material pen : list)
                {
                    if (id == pen.getId()) {
                        this.text = ((Text) pen);
                        break;
                    }
                }
            } catch (ClassCastException e) {
                XLog.error("InsertImageAction: not Image");
            }
        } else {
            XLog.error("InsertImageAction: list not 1, is " + this.mMaterialIdList.size());
        }
    }


    @Override
    public boolean readObject(DataReader reader) throws IOException {
        return super.readObject(reader);
    }


    @Override
    public Rect redo(PanelManager mgr) {
        if (this.text == null)
        {
            return null;
        }
        List list = getTargeMaterials(mgr);
        int size = list.size();
        // For example, an index of 5 on a list of 3 becomes 3, which appends, and a negative index
        // becomes 0.
        if (this.insertIndex > size) {
            this.insertIndex = size;
        }
        if (this.insertIndex < 0) {
            this.insertIndex = 0;
        }
        Rect rect = new Rect();
        list.add(this.insertIndex, this.text);
        rect.union(this.text.rect());

        return rect;
    }


    @Override
    public Rect undo(PanelManager mgr) {
        if (this.text == null)
        {
            return null;
        }
        Rect rect = new Rect();
        List list = getTargeMaterials(mgr);
        this.insertIndex = list.indexOf(this.text);
        list.remove(this.insertIndex);
        rect.union(this.text.rect());

        return rect;
    }





    @Override
    public boolean writeObject(OutputSink writer) throws IOException
    {
        // The text is put into materials first so the base writer records it.
        this.materials.clear();
        this.materials.add(this.text);
        return super.writeObject(writer);
    }


    @Override
    public void doAction(PanelManager mgr, Material page)
    {

    }


    /**
     * Returns false: this action does not handle touch.
     */
    @Override
    public boolean onTouch(PanelManager pmanager, MotionEvent e)
    {
        return false;
    }
}
