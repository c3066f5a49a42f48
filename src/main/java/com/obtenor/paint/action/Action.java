/*
 * Serves as the base for undoable drawing actions on a note page: subclasses handle touch input,
 * apply the action with doAction, and reverse or repeat it with undo and redo. Each action keeps
 * the materials it touched, a numeric id, a user id and a time. It serializes only the material
 * ids, not the materials themselves. After readObject has filled the id list, linkMaterial must be
 * given the loaded materials to turn those ids back into objects. The panel manager is held only
 * weakly, so callers must set it and handle a null return.
 */
package com.obtenor.paint.action;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.NotePage;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.stream.PageStateHolder;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 绘制动作基类
 */

public abstract class Action implements Serializable, PageStateHolder {
    /**
     * Written as the leading version int by writeObject, and readObject compares the value it
     * reads against the same number.
     */
    protected long serialVersionUID = 20190430L;

    /**
     * Version read back by readObject; streams whose version is below 20190430 carry no user id.
     */
    protected int readVersionId = 20190430;
    private int mId = -1;
    int acti = 0;
    public NotePage page = null;
    private String mUserId = "0";

    public long time = 0;
    /**
     * Material ids loaded by readObject, waiting for linkMaterial to resolve them; free and
     * freeReadTemp empty only this list, not materials.
     */
    protected List<Integer> mMaterialIdList = new ArrayList<>();

    public ArrayList<Material> materials = new ArrayList<>();
    protected WeakReference<PanelManager> mManager = null;

    public Action() {
        // Masking with 0x7fffffff keeps the low 31 bits of the clock, so the id starts out
        // non-negative.
        int id = (int) (System.currentTimeMillis() & 0x7fffffff);
        PanelManager manager = getPanelManager();
        if (manager != null) {
            id += manager.getRoleIndex() * 0x1000000;
        }
        setId(id);
    }

    public static boolean onTouch(Action action, PanelManager manage, MotionEvent event) {
        return action.onTouch(manage, event);
    }

    abstract public boolean onTouch(PanelManager manage, MotionEvent event);

    abstract public Rect undo(PanelManager manage);

    abstract public Rect redo(PanelManager manage);

    abstract public void doAction(PanelManager manage, Material target);

    public void free() {
        mMaterialIdList.clear();
    }

    public void freeReadTemp() {
        mMaterialIdList.clear();
    }

    public List<Material> getAllMaterials() {
        return materials;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return getClass().getSimpleName();
    }



    public PanelManager getPanelManager() {
        if (mManager == null) {
            return null;
        }
        return mManager.get();
    }

    /**
     * Picks the page's list when the action is bound to a page, otherwise the manager's list.
     */
    public List<Material> getTargeMaterials(PanelManager pm) {
        return (page == null) ? pm.getMaterials() : page.getMaterials();
    }

    public long getTime() {
        return time;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Adds each material from list whose id was read into the id list, in list order; calling it
     * again appends the matches a second time.
     */
    public void linkMaterial(List<Material> list) {
        for (Material mat : list) {
            int id = mat.getId();
            if (mMaterialIdList.contains(id)) {
                materials.add(mat);
            }
        }
    }

    /**
     * 读取数据
     */
    @Override
    public boolean readObject(DataReader input) throws IOException {
        byte[] data2 = new byte[4];
        this.readVersionId = Utils.readInputStreamInt(input, data2);
        if (this.readVersionId >= 20190430) {
            String userID = Utils.readInputStreamString(input, data2);
            setUserId(userID);
        }
        // The remaining fields follow the order writeObject uses: id, material count, that many
        // material ids, then the time as a long.
        int id = Utils.readInputStreamInt(input, data2);
        setId(id);

        int count = Utils.readInputStreamInt(input, data2);
        for (int i = 0; i < count; i++) {
            int mateid = Utils.readInputStreamInt(input, data2);
            mMaterialIdList.add(mateid);
        }

        //参数属性
        this.time = Utils.readInputStreamLong(input);
        return true;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public void setPanelManager(PanelManager manage) {
        mManager = new WeakReference<>(manage);
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    @Override
    public String toString() {
        return super.toString() + ",id="+getId();
    }

    /**
     * 写入数据
     */
    public boolean writeObject(OutputSink output) throws IOException {
        output.write(Utils.intToByteArray((int) serialVersionUID));
        Utils.writeOutputStreamString(output, getUserId());
        output.write(Utils.intToByteArray(getId()));
        int mNum = materials.size();
        output.write(Utils.intToByteArray(mNum));
        for (int i = 0; i < mNum; i++) {
            Material mat = materials.get(i);
            if (mat == null)
                continue;
            output.write(Utils.intToByteArray(mat.getId()));

        }
        //参数属性
        output.write(Utils.longToByteArray(time));
        return true;
    }
}
