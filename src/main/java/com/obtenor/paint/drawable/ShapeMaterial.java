/*
 * Shapes that carry erase rectangles and an optional sticky fill. The base data is stored first,
 * then a count and each erase rectangle record, and reading follows the same order. The rectangles
 * are kept in page coordinates. doTransform and undoTransform move them together with the shape,
 * skipping disabled records. After loading, linkActions reconnects each record to its Action by
 * the stored id. Selecting a sticky shape also selects Pen strokes drawn after it whose bounds
 * contain it.
 */
package com.obtenor.paint.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.stream.PageStateHolder;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

//有形状的材料
public class ShapeMaterial extends Material {
    public ShapeMaterial(PanelManager manager) {
        super(manager);
    }
   	/**
   	 * Fill color; draw sets it once to the panel's default sticky color when the shape is sticky.
   	 */
   	protected int fillColor = 0;
   	/**
   	 * Erase records owned by this shape; they are serialized after the base data and moved by
   	 * every transform.
   	 */
   	protected List<EraseRectAction> eraseRectActions = new ArrayList<>();
   	// 为 true 时，选中图形会一并选中其上方被它包含的笔迹
   	protected boolean stickyEnabled = false;
   	// 是否已在绘制时检查过粘附颜色
   	protected boolean stickyChecked = false;
    public ShapeMaterial() {
        super();
    }
    
    @Override
    public Rect rect() {
       	return null;
   	}
    
    @Override
    public boolean readObject(DataReader in) throws IOException {
    	// Set before reading so a loaded shape keeps its saved fill and draw never replaces it
    	// with the default sticky color.
    	stickyChecked = true;
    	if (! super.readObject(in)) {
    		return false;
    	}
	   	byte[] buf = new byte[4];
	   	// Four-byte count of erase records; zero or a negative value reads none.
	   	int size = Utils.readInputStreamInt(in, buf);
	   	for (int i = 0; i < size; ++ i) {
	   		EraseRectAction eraseRectAction = new EraseRectAction();
	   		eraseRectAction.readObject(in);
	   		eraseRectActions.add(eraseRectAction);
	   	}
	    return true;
	}

    @Override
    public boolean writeObject(OutputSink out) throws IOException {
		if (! super.writeObject(out)) {
			return false;
		}
		out.write(Utils.intToByteArray(eraseRectActions.size()));
		for (EraseRectAction eraseRectAction: eraseRectActions) {
			// Each record refreshes its actionId from its linked Action before writing, so links
			// made at runtime are saved.
			eraseRectAction.writeAction(out);
		}
		return true;
    }

    
	@Override
	public void undoTransform(TransformMatrix matrix) {
		super.undoTransform(matrix);
		if (eraseRectActions.size() == 0) {
			return;
		}
		// Inverse of doTransform's mapping: scale by 1/scale after subtracting the offset. With
		// scale 2 and offset 10, a left edge at 20 maps back to (20-10)/2 = 5.
		Matrix resultMatrix = new Matrix();
		TransformMatrix m = new TransformMatrix(matrix);
		resultMatrix.setScale(1.0F / m.scaleX, 1.0F / m.scaleY);
		resultMatrix.preTranslate(-m.offsetX, -m.offsetY);
		
		for (EraseRectAction eraseRectAction : eraseRectActions) {
			if (!eraseRectAction.enabled)
				continue;
			List<Rect> rects = eraseRectAction.rects;
			for (Rect r : rects) {
				RectF rectF = PanelUtils.rect2RectF(r);
				resultMatrix.mapRect(rectF);
				PanelUtils.rectFtoRect(rectF, r, 0);
			}
		}
	}
    
	@Override
    public void transform(Matrix matrix) {
        
    }
	@Override
    public void transform(TransformMatrix matrix) {
        
    }
    
	@Override
	public void draw(Canvas canvas, TransformMatrix matrix) {
		PanelManager panelManager = getPanelManager();
		// Runs only on the first draw that has a manager; readObject sets the flag beforehand, so
		// loaded shapes skip this.
		if (panelManager != null && ! stickyChecked) {
			stickyChecked = true;
			if (stickyEnabled && panelManager.isShapeSticky()) {
				fillColor = panelManager.getDefaultStickyColor();
			}
		}
    }

    @Override
	public void doTransform(TransformMatrix matrix) {
		super.doTransform(matrix);
		if (eraseRectActions.size() == 0) {
			return;
		}
		Matrix resultMatrix = new Matrix();
		TransformMatrix m = new TransformMatrix(matrix);
		// Scale first, then translate: with scale 2 and offset 10, a left edge at 5 becomes 5*2+10
		// = 20.
		resultMatrix.setTranslate(m.offsetX, m.offsetY);
		resultMatrix.preScale(m.scaleX, m.scaleY);
		for (EraseRectAction eraseRectAction : eraseRectActions) {
			if (!eraseRectAction.enabled)
				continue;
			List<Rect> rects = eraseRectAction.rects;
			for (Rect r : rects) {
				RectF rectF = PanelUtils.rect2RectF(r);
				resultMatrix.mapRect(rectF);
				PanelUtils.rectFtoRect(rectF, r, 0);
			}
		}
	}
    /**
     * 根据保存的 id 把消除矩形连接到对应的 Action
     */
	@Override
	public void linkActions(List<Action> actions) {
		int size = actions.size();
		for (EraseRectAction eraseRectAction : eraseRectActions) {
			int actionId = eraseRectAction.actionId;
			// Ids outside 0..size-1 are skipped without searching; the first Action whose id
			// matches wins.
			if (actionId < 0 || actionId >= size) {
				continue;
			}
			for (Action action : actions) {
				if (action.getId() == eraseRectAction.actionId) {
					eraseRectAction.linkedAction = action;
					break;
				}
			}
		}
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (! stickyEnabled) {
			return;
		}
		PanelManager panelManager = getPanelManager();
		if (selected && panelManager != null && panelManager.isShapeSticky()) {
			List<Material> materials = panelManager.getMaterials();
			int index = materials.indexOf(this);
			int size = materials.size();
			Rect rect = rect();
			// Only materials after this one in the list are checked, so only strokes drawn above
			// the shape can join the selection.
			for (int i = index+1; i < size; ++ i) {
				Material material = materials.get(i);
				if (! (material instanceof Pen)) {
					continue;
				}
				Pen pen = (Pen)material;
				if (pen.containsRect(rect)) {
					material.setSelected(true);
					panelManager.addSelectedMaterial(material);
				}
			}
		}
	}
	
	/**
	 *
	 *消除矩形
	 *
	 */
	public static class EraseRectAction implements PageStateHolder {
		private int version = 20190108;
		/**
		 * Rectangles in page coordinates; readObject appends to this list without clearing it.
		 */
		public List<Rect> rects = new ArrayList<>();
		public Action linkedAction = null;
		/**
		 * Saved id of the linked Action; -1 means unlinked.
		 */
		public int actionId = -1;
		public boolean enabled = true;
		public EraseRectAction() {
			new Region();
		}
		
		/**
		 * Record layout, each field four bytes: version, actionId, enabled flag (1 or 0), rect
		 * count, then each rect. readObject must read in this same order.
		 */
		public boolean writeAction(OutputSink out) throws IOException {
			out.write(Utils.intToByteArray(version));
			if (linkedAction != null) {
				actionId = linkedAction.getId();
			}
			out.write(Utils.intToByteArray(actionId));
			out.write(Utils.intToByteArray(enabled ? 1 : 0));
			out.write(Utils.intToByteArray(rects.size()));
			for (Rect r : rects) {
				Utils.writeRect(r, out);
			}
			return true;
		}
		
		@Override
		public boolean readObject(DataReader in) throws IOException {
			byte[] buf = new byte[4];
			version = Utils.readInputStreamInt(in, buf);
			actionId = Utils.readInputStreamInt(in, buf);
			// Any value other than 1 loads the record as disabled.
			enabled = Utils.readInputStreamInt(in, buf) == 1;
			int size = Utils.readInputStreamInt(in, buf);
			for (int i = 0; i < size; ++ i) {
				Rect r = new Rect();
				Utils.readRect(r, in);
				rects.add(r);
			}
			return true;
		}
		
	}
}
