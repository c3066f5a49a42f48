/*
 * Abstract base for objects drawn on a panel, holding an id, a selection flag, a validity status,
 * a list of actions and transform state, while subclasses supply drawing, bounds and transforms.
 * Geometric changes are kept as a history in mShapeMatrixs, and resetMoveMatrix rebuilds
 * mMoveMatrix from mBaseMatrix plus every recorded entry after each doTransform or undoTransform.
 * writeObject stores a version constant, the id and the angle, and readObject must read them back
 * in that same order. setMoveMatrix and saveMoveMatrix load and store the nine values of the move
 * matrix.
 */
package com.obtenor.paint.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Region;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.gson.MaterialStorageInfoShort;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.stream.SerializableMatrix;
import com.obtenor.paint.stream.PageStateHolder;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Stack;

/**
 * Subclasses must implement draw, rect and both transform methods; rect also drives the default
 * hit test and region test.
 */
public abstract class Material implements Serializable, PageStateHolder {
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_SELECTED = 1;
    public static final int STATUS_UNVALID = 2;

    public static final int TYPE_FILL = 0;
    public static final int TYPE_STROKE = 1;

    public static final int MODE_FILL = TYPE_FILL;
    public static final int MODE_STROKE = TYPE_STROKE;

    public static final float MAX_SCALE = 3F;

    private static final long serialVersionUID = 20181225L;
    /**
     * Set only by readObject from the stream; writeObject always writes the constant 20181225,
     * whatever this field holds.
     */
    int readVersionUID = 0;

    public int index = 0;// index of material in each material list

    // 矩阵信息
    protected SerializableMatrix mSelfMatrix = new SerializableMatrix();
    protected TransformMatrix mShapeMatrix = new TransformMatrix();
    private String resPath = "";// object resource dir

    /**
     * Identify the object, will been written to file, cant be transient!!
     */
    private int mId = -1;
    /**
     * isValid compares only against STATUS_UNVALID, so STATUS_NORMAL and STATUS_SELECTED both
     * count as valid.
     */
    protected int status = STATUS_NORMAL;
    private boolean mSelected = false;
    protected boolean isMulti = false;
    protected boolean fillable = false;
    protected boolean colorable = true;
    protected boolean rotatable = false;
    protected float angle = 0;// include shape trans
    protected ArrayList<Action> actions = new ArrayList<>();
    private boolean drawImmediate = false;// sometimes need draw object immediate;
    /**
     * Held weakly, so getPanelManager returns null both when no manager was ever set and after the
     * manager has been collected.
     */
    protected WeakReference<PanelManager> mManager = null;

    /**
     * Each unvalid call pushes the status it replaces, and each valid call pops one, so hide and
     * show calls unwind in reverse order.
     */
    private Stack<Integer> mHistoryStatus = new Stack<>();
    private boolean immediate = true; //  whether use simulation transformation

    // 画板内容无关的转换 用户的手指操作
    protected Matrix mMoveMatrix = new Matrix();// move、scale
    /**
     * Stays null until setMoveMatrix loads it or resetMoveMatrix creates an identity matrix.
     */
    protected Matrix mBaseMatrix = null;// base matrix last
    /**
     * Appended by doTransform and trimmed from the end by undoTransform; resetMoveMatrix replays
     * the entries in list order.
     */
    protected ArrayList<TransformMatrix> mShapeMatrixs = new ArrayList<>(); //rotation、inversion

    public Material() {
        int id = Material.generateId(null);
        setId(id);
    }

    public Material(PanelManager manager) {
        mManager = new WeakReference<>(manager);
        int id = Material.generateId(manager);
        setId(id);
    }

    public static int generateId(PanelManager manager) {
        // Shifting left by 12 clears the low 12 bits, and the int cast keeps only the low 32 bits
        // of the shifted time.
        int randomId = (int) (Utils.currentTime() << 12);
        // Masking with 0xFFF gives 0 to 4095, which fills the cleared low bits, so two ids made at
        // the same time value differ only there.
        return (randomId + (new Random().nextInt() & 0x00000FFF));
    }

    public List<Action> actions() {
        return actions;
    }

    public void addAction(Action action) {
        // Recreates the list when it has been set to null, so adding never fails on a missing
        // list.
        if (actions == null) {
            actions = new ArrayList<>();
        }
        actions.add(action);
    }

    public boolean canDrawForScreenShot() {
        return true;
    }

    /**
     * 对当前图形进行几何变换
     *
     * @param shapeMatrix TransformMatrix
     */
    public void doTransform(TransformMatrix shapeMatrix) {
        // The pending shape matrix is cleared, and the new transform is added to the history and
        // replayed through resetMoveMatrix.
        mShapeMatrix.reset();
        mShapeMatrixs.add(new TransformMatrix(shapeMatrix));
        resetMoveMatrix();
    }

    public abstract void draw(Canvas canvas, TransformMatrix matrix);

    public void free() {
    }

    public float getAndroidRotationAngle() {
        return this.angle;
    }

    public float getAngle() {
        return this.angle;
    }

    public int getColor() {
        return 0;
    }

    public int getFillColor() {
        return 0;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public PanelManager getPanelManager() {
        if (mManager == null) {
            return null;
        }
        return mManager.get();
    }

    public String getResPath() {
        return resPath;
    }

    public TransformMatrix getShapeMatrix() {
        return mShapeMatrix;
    }

    public boolean intersect(Rect rect) {
        return false;
    }

    public boolean intersectRegion(Region region) {
        return false;
    }

    public boolean inMaterial(float x, float y) {
        // Coordinates are truncated toward zero before the test, so a point at x 10.9 is checked
        // as x 10.
        return this.rect().contains((int) x, (int) y);
    }

    public boolean isColorable() {
        return colorable;
    }

    public boolean isCross(float x0, float y0, float x, float y) {
        return false;
    }

    public boolean isDrawImmediate() {
        return drawImmediate;
    }

    public boolean isFillable() {
        return fillable;
    }

    public boolean isImageType() {
        return false;
    }

    public boolean isImmediate() {
        return immediate;
    }

    public boolean isInRegion(PanelManager manager, Region region) {
        Rect rect = this.rect();
        return PanelUtils.regionContainsRect(region, rect);
    }

    public boolean isMulti() {
        return this.isMulti;
    }

    public boolean isRotatable() {
        return rotatable;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public boolean isValid() {
        return status != STATUS_UNVALID;
    }

    public void linkActions(List<Action> acs) {
        // sub class should overwrite this method
    }

    public Matrix matrix() {
        return mSelfMatrix;
    }

    public boolean moveResPath(String dir) {
        return true;
    }

    public abstract Rect rect();

    public boolean readContentV2(DataReader in, MaterialStorageInfoShort gallery) throws IOException {
        return this.readObject(in);
    }

    @Override
    public boolean readObject(DataReader in) throws IOException {
        byte[] buffer = new byte[4];
        // Fields must be read in the order writeObject wrote them: version, then id, then angle.
        this.readVersionUID = Utils.readInputStreamInt(in, buffer);

        int id = Utils.readInputStreamInt(in, buffer);
        this.setId(id);

        // 读取材料的角度信息
        if (this.readVersionUID > 20171226L) {
            // Only data whose version is above 20171226 carries an angle; older data leaves angle
            // at its current value. Data written by this class carries 20181225, so its angle is
            // read.
            angle = Utils.readInputStreamFloat(in, buffer);
        }
        return true;
    }

    protected void resetMoveMatrix() {
        // A single temporary matrix is reused for every history entry.
        Matrix tempMatrix = new Matrix();
        this.mMoveMatrix.reset();
        // With no loaded base, replay starts from identity.
        if (mBaseMatrix == null) {
            mBaseMatrix = new Matrix();
        }
        mMoveMatrix.postConcat(mBaseMatrix);
        for (TransformMatrix pageMatrix : mShapeMatrixs) {
            tempMatrix.reset();
            // setTranslate followed by preScale applies the scale first and then the offset. For
            // scaleX 2 and offsetX 10, the point x 5 becomes 10 and then 20.
            tempMatrix.setTranslate(pageMatrix.offsetX, pageMatrix.offsetY);
            tempMatrix.preScale(pageMatrix.scaleX, pageMatrix.scaleY);
            // postConcat applies each entry after the base and after all earlier entries, so the
            // list order sets the order of the transforms.
            mMoveMatrix.postConcat(tempMatrix);
        }
    }

    protected void saveMoveMatrix(OutputSink out) throws IOException {
        float[] values = new float[9];
        // getValues fills the nine entries in row-major order; setMoveMatrix reads them back in
        // the same order.
        mMoveMatrix.getValues(values);
        for (int i = 0; i < 9; i++) {
            Utils.writeToStream(values[i], out);
        }
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setColor(int color) {
        // nothing here
    }

    public void setColorable(boolean colorable) {
        this.colorable = colorable;
    }

    public void setDrawImmediate(boolean drawImmediate) {
        this.drawImmediate = drawImmediate;
    }

    public void setFillable(boolean fillable) {
        this.fillable = fillable;
    }

    public void setFillColor(int color) {
        // nothing here
    }

    public void setId(int id) {
        this.mId = id;
    }

    public void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }

    protected void setMoveMatrix(DataReader in) throws IOException {
        byte[] valueBuffer = new byte[4];
        float[] values = new float[9];
        for (int i = 0; i < 9; i++) {
            values[i] = Utils.readInputStreamFloat(in, valueBuffer);
        }
        // Both matrices take the loaded values, so a later resetMoveMatrix replays the history on
        // top of the loaded matrix instead of identity.
        if (mBaseMatrix == null) {
            mBaseMatrix = new Matrix();
        }
        mBaseMatrix.setValues(values);
        // move with matrix
        mMoveMatrix.setValues(values);
    }

    public void setMulti(boolean isMulti) {
        this.isMulti = isMulti;
    }

    public void setPanelManager(PanelManager manager) {
        mManager = new WeakReference<>(manager);
    }

    public void setResPath(String path) {
        this.resPath = path;
    }

    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

    public void setSelected(boolean mSelected) {
        this.mSelected = mSelected;
    }

    @Override
    public String toString() {
        return super.toString() + ",id=" + getId();
    }

    public abstract void transform(Matrix matrix);

    public abstract void transform(TransformMatrix matrix);

    /**
     * do not support shape redo
     *
     * @param shapeBaseMatrix TransformMatrix
     */
    public void undoTransform(TransformMatrix shapeBaseMatrix) {
        // With an empty history, the method returns and the matrices are left unchanged.
        if (this.mShapeMatrixs.size() < 1) {
            return;
        }
        // Only the newest transform is dropped, then the move matrix is rebuilt from what remains.
        this.mShapeMatrixs.remove(this.mShapeMatrixs.size() - 1);
        this.mShapeMatrix.reset();
        resetMoveMatrix();
    }

    /**
     * Example: a SELECTED material hidden twice pushes SELECTED and then UNVALID; the first valid
     * call restores UNVALID, and the second restores SELECTED.
     */
    public void unvalid() {
        // 隐藏当前功能时，保存之前的
        mHistoryStatus.push(status);
        status = STATUS_UNVALID;
    }

    public void valid() {
        // 显示当先功能时，直接显示之前的状态

        if (mHistoryStatus.size() > 0) {
            // Restores the status saved by the most recent unvalid call.
            status = mHistoryStatus.pop();
        } else {
            // 无论如何初始状态都是 basic
            status = STATUS_NORMAL;
        }
    }

    /**
     * Returns an empty string when writeObject reports success and null when it returns false.
     */
    public String writeContent(OutputSink out) throws IOException {
        if (this.writeObject(out)) {// save object self.
            return "";
        }
        return null;
    }

    public boolean writeObject(OutputSink out) throws IOException {
        // save object uid
        byte[] serialUIDBuffer = Utils.intToByteArray(20181225);
        // This literal equals serialVersionUID and is above 20171226, so readObject will expect an
        // angle after the id.
        out.write(serialUIDBuffer);

        // save object id
        byte[] buffer = Utils.intToByteArray(this.getId());
        out.write(buffer);

        // 保存材料的角度信息
        buffer = Utils.floatToByte(angle);
        // The angle goes last, matching the final, version-dependent read in readObject.
        out.write(buffer);
        return true;
    }
}
