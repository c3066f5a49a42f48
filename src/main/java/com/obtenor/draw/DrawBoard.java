/*
 * Builds a drawing surface that stacks a PanelView canvas, a floating menu for the current
 * selection and a hidden eraser view, and adds a popup grid of colors. All the wiring happens in
 * init, which every constructor calls. The canvas's PanelManager reports when a selection moves or
 * is released, and those callbacks run on the UI thread to show, hide or place the menu just under
 * the selected rectangle. Menu buttons send delete, copy and layer up/down to the PanelManager.
 * The edge and fill buttons open one shared color popup, and mDrawType tells its click handler
 * which color to set.
 */
package com.obtenor.draw;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.colorpicker.adapter.ColorPickerAdapter;
import com.obtenor.draw.colorpicker.model.ColorItem;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelNetManager;
import com.obtenor.paint.PanelView;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.ArrayList;
import java.util.List;

public class DrawBoard extends RelativeLayout {

	PanelView mPanelView;

	private Context mContext;
	/**
	 * Decides what a picked color changes: 0 sets the selection's fill, anything else (1 from the
	 * edge button) sets its paint color.
	 */
	private int     mDrawType   = 1;
	private PopupWindow mColorsWindow;
	private RecyclerView mColorsView;
	private ViewGroup mSelectMenu = null;
	/**
	 * One params object is shared by both selection callbacks, which overwrite its margins and
	 * reapply it to move the menu.
	 */
	private LayoutParams mSelectMenuParams = null;
	private View mSelectedFill;
	private View mSelectedEdge;
	private View mEraser;

	public DrawBoard(Context context) {
		super(context);
		init();
	}

	public DrawBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DrawBoard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public DrawBoard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * Passes teardown on to the canvas; the view itself keeps no other resources to release.
	 */
	public void destroy() {
		mPanelView.destory();
	}

	public PanelManager getPanelManager() {
		return mPanelView.mPanelManager;
	}

	public PanelNetManager getPanelNetManager() {
		return mPanelView.mPanelNetManager;
	}

	/////////////////// private method //////////////////////////////////

	private void showEdgeColors(ColorPickerAdapter adapter, View anchor) {
		// Resetting the active position to -1 means no grid cell counts as already chosen, so the
		// first tap in the popup always applies its color.
		mDrawType = 1;
		adapter.setActivePosition(-1);
		adapter.notifyDataSetChanged();
		// The anchor's position is relative to the menu, so the menu's offset is added; the popup
		// opens 3 px below the anchor's bottom edge.
		mColorsWindow.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT,
				(int)(anchor.getX() + mSelectMenu.getX()),
				(int)(anchor.getY() + mSelectMenu.getY() + anchor.getHeight() + 3));
	}

	/**
	 * Same as showEdgeColors except that mode 0 routes picks to the fill color.
	 */
	private void showFillColors(ColorPickerAdapter adapter, View anchor) {
		mDrawType = 0;
		adapter.setActivePosition(-1);
		adapter.notifyDataSetChanged();

		mColorsWindow.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT,
				(int)(anchor.getX() + mSelectMenu.getX()),
				(int)(anchor.getY() + mSelectMenu.getY() + anchor.getHeight() + 3));
	}

	private void hideErase() {
		mEraser.setVisibility(View.GONE);
	}

	private void init() {

		// Start time for the debug log of how long init takes.
		long startTime = System.currentTimeMillis();

		mContext = getContext();
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// (1)初始化选中后菜单
		mSelectMenu = (ViewGroup) inflater.inflate(R.layout.select_menu, null);
		// Full-size params with left/top alignment let leftMargin and topMargin act as absolute
		// coordinates for the menu.
		mSelectMenuParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mSelectMenuParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mSelectMenuParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		// (2)初始化画布
		PanelView panelView   = new PanelView(mContext);
		PanelManager panelManager = panelView.mPanelManager;
		panelManager.setOldSelect(false); // 是否使用旧的选择功能

		panelManager.setOnSelectMoveListener(new PanelManager.OnSelectMoveListener() {
			@Override
			public void onSelectMove(Rect rect) {
				// Selection callbacks may arrive off the UI thread, so view changes are posted
				// there.
				Utils.runInUIThread((d) -> showSelectMenu(panelManager, rect, d));
			}

			private void showSelectMenu(PanelManager panelManager, Rect rect, Object d)
					throws Exception {
				mSelectMenu.setVisibility(View.VISIBLE);
				mSelectedFill.setVisibility(
						panelManager.isSelectedFillable() ? View.VISIBLE : View.GONE);
				mSelectedEdge.setVisibility(
						panelManager.isSelectedColorable() ? View.VISIBLE : View.GONE);

				// Places the menu at the selection's left edge and 10 px below its bottom edge,
				// after converting canvas coordinates to screen coordinates.
				mSelectMenuParams.leftMargin = (int) panelManager.toScreenPosX(rect.left);
				mSelectMenuParams.topMargin  = (int) panelManager.toScreenPosY(rect.bottom) + 10;
				mSelectMenu.setLayoutParams(mSelectMenuParams);
			}

			@Override
			public void onSelectRelease(Rect select) {
				Utils.runInUIThread((d) -> updateSelectMenu(panelManager, select, d));
			}

			@Override
			public void onSelectDown() {
			}

			private void updateSelectMenu(PanelManager panelManager, Rect select, Object d)
					throws Exception {
				// A release with no active selection, a null rectangle or an empty rectangle hides
				// the menu and closes any open color popup.
				boolean empty = false;
				if (!panelManager.isSelected()
						|| select == null
						|| select.isEmpty()) {
					empty = true;
				}
				if (empty) {
					mSelectMenu.setVisibility(View.GONE);
					mColorsWindow.dismiss();
				} else {
					mSelectMenu.setVisibility(View.VISIBLE);
					mSelectedFill.setVisibility(
							panelManager.isSelectedFillable() ? View.VISIBLE : View.GONE);
					mSelectedEdge.setVisibility(
							panelManager.isSelectedColorable() ? View.VISIBLE : View.GONE);

					mSelectMenuParams.leftMargin = (int) panelManager.toScreenPosX(select.left);
					mSelectMenuParams.topMargin  = (int) panelManager.toScreenPosY(select.bottom) + 10;
					mSelectMenu.setLayoutParams(mSelectMenuParams);
				}
			}
		});

		mPanelView   = panelView;
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		addView(panelView, params);
		addView(mSelectMenu, mSelectMenuParams);
		// The menu is added above the canvas but stays hidden until a selection is reported.
		mSelectMenu.setVisibility(GONE);

		// (3)选中后的操作：删除、移动/调整图层、复制
		PanelManager pm = mPanelView.mPanelManager;
		mSelectMenu.findViewById(R.id.selected_delete).setOnClickListener((view) -> pm.selectedDelete(true));
		mSelectMenu.findViewById(R.id.selected_copy).setOnClickListener(
				view -> pm.selectedCopy(true));
		mSelectMenu.findViewById(R.id.selected_up).setOnClickListener((view) -> pm.selectedUp(true));
		mSelectMenu.findViewById(R.id.selected_down)
				.setOnClickListener((view) -> pm.selectedDown(true));

		// Erase events are received but ignored here.
		panelView.setEraseListener(new PanelManager.EraseListener() {
			@Override
			public void onErase(float x0, float y0, float x1, float y1) {
			}

			@Override
			public void onEnd() {
			}
		});

		// The eraser overlay fills the board and starts out GONE; it is added after the menu, so
		// it draws above both.
		mEraser = new View(mContext);
		mEraser.setBackgroundResource(R.drawable.eraser);
		hideErase();
		addView(mEraser, params);

		// (4)添加颜色平台
		mColorsView = (RecyclerView) inflater.inflate(R.layout.material_colors_menu, null);
		// The popup wraps its grid of colors; outside touches are allowed, and a transparent
		// background is set so no frame is drawn.
		mColorsWindow = new PopupWindow(mColorsView, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, false);

		mColorsWindow.setOutsideTouchable(true);
		mColorsWindow.setFocusable(true);
		mColorsWindow.setTouchable(true);
		mColorsWindow.setBackgroundDrawable(new ColorDrawable(0));
		BaseActivity.setPopupWindowTouchModal(mColorsWindow, false);

		// Colors are shown four per row, in the order of the material_colors array; each becomes a
		// type 0 item.
		mColorsView.setLayoutManager(new GridLayoutManager(mContext, 4));
		int[] colors = getResources().getIntArray(R.array.material_colors);

		final List<ColorItem> colorItems = new ArrayList<>();
		for (int color : colors) {
			ColorItem clrItem = new ColorItem();
			clrItem.setType(0);
			clrItem.setColor(color);
			colorItems.add(clrItem);
		}
		final ColorPickerAdapter adapter = new ColorPickerAdapter(mContext,
				R.layout.material_color_item, colorItems);

		// 绑定adapter的item事件
		adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View view, RecyclerView.ViewHolder vh, int position) {

				// Tapping the color that is already active does nothing, so the same color is not
				// applied twice.
				if (position == adapter.getActivePosition()) {
					return;
				}

				ColorItem colorItem = colorItems.get(position);
				// Only type 0 items carry a color. For example, with mDrawType 0 and a tap on
				// position 2, selectedSetFillColor(true, colors[2]) runs and position 2 becomes
				// active.
				if (colorItem.getType() == 0) {
					int color = colorItem.getColor();
					if (mDrawType == 0) {
						pm.selectedSetFillColor(true, color);
					} else {
						pm.selectedSetPaintColor(true, color);
					}

					adapter.setCurrentColor(color);
				}

				// The active position is updated even for other item types, then the grid is
				// redrawn to show the highlight.
				adapter.setActivePosition(position);
				adapter.notifyDataSetChanged();
			}

			@Override
			public boolean onItemLongClick(View view, RecyclerView.ViewHolder vh, int position) {
				return false;
			}
		});

		mColorsView.setAdapter(adapter);

		// 绑定弹出面板的事件
		mSelectedEdge = mSelectMenu.findViewById(R.id.selected_edge);
		// These buttons sit inside the selection menu and share the one adapter, so switching
		// between edge and fill reuses the same grid.
		mSelectedEdge.setOnClickListener((view) -> showEdgeColors(adapter, view));
		mSelectedFill = mSelectMenu.findViewById(R.id.selected_fille);
		mSelectedFill.setOnClickListener((view) -> showFillColors(adapter, view));

		// Logs how many milliseconds init took.
		XLog.dbg("DrawBoard: " + (System.currentTimeMillis() - startTime));
	}//end init

}
