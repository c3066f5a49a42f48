/*
 * Shows a vertically scrolling list of note pages, with a floating selection menu, an eraser
 * overlay and a color popup on top. init must be called first: it stores the PanelManager, builds
 * the snapping page list and listens for page changes so the list follows the manager's current
 * page. Half a second later a main-thread timer runs delayouInit, which builds the menu and popup.
 * Selection move and release events from the manager position or hide the menu, and its buttons
 * send delete, copy, up, down and color changes back to the manager. destroy cancels the pending
 * timer and tears the manager down.
 */
package com.obtenor.draw;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.obtenor.draw.adapter.PanelGalleryAdapter;
import com.obtenor.draw.colorpicker.adapter.ColorPickerAdapter;
import com.obtenor.draw.colorpicker.model.ColorItem;
import com.obtenor.draw.views.PanelPageLayout;
import com.obtenor.draw.views.adapter.WrapContentLinearLayoutManager;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.NotePage;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelNetManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.PanelGlView;
import com.obtenor.paint.views.PanelRecycleView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

public class WhiteBoard extends RelativeLayout {
	
	private View mSelectedFill;
	
	private View mSelectedEdge;
	
	private PopupWindow mColorsWindow;
	
	private RecyclerView mColorsView;
	
	/**
	 * Target of the color popup: 0 sends a picked color to the selection's fill, any other value
	 * to its paint color. It is set by showFillColorMenu or showEdgeColorMenu just before the
	 * popup opens.
	 */
	private int mDrawType = 1;
	
	private Context mContext;
	
	private View mEraser;
	
	/**
	 * Kept from init so findPanelView can ask which page is first visible.
	 */
	private LinearLayoutManager mLinearLayoutManager = null;
	
	PanelRecycleView recyclerView = null;
	PanelGalleryAdapter panelAdapter = null;
	
	private PanelManager mPanelManager;
	
	/**
	 * Timer started at the end of init that later builds the menus; destroy disposes it so
	 * delayouInit does not run after teardown.
	 */
	private Disposable mMenuInitDisposable;
	
	private void onDeleteClick(View v) {
		mPanelManager.selectedDelete(true);
	}
    
    private void onCopyClick(View v) {
    	mPanelManager.selectedCopy(true);
    }
    
    /**
     * Stays null until delayouInit has run from the timer; its margins are rewritten from the
     * selection rect on every move and release.
     */
    private ViewGroup mSelectMenu = null;
    private LayoutParams mSelectMenuParams = null;
    
    /**
     * Builds the selection menu, eraser overlay and color popup, and wires their buttons. It reads
     * mContext and mPanelManager, so it only works after init has set them.
     */
    private void delayouInit() {
    	
    	LayoutParams eraserParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	
    	final PanelManager manager = mPanelManager;
    	
    	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        mSelectMenu = (ViewGroup) inflater.inflate(R.layout.select_menu, null);

        mSelectMenuParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mSelectMenuParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mSelectMenuParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        
        manager.setOldSelect(false);

    	// Each selection callback does its view work through Utils.runInUIThread rather than
    	// touching the views directly.
    	manager.setOnSelectMoveListener(new PanelManager.OnSelectMoveListener() {
            @Override
            public void onSelectMove(Rect rect) {
            	Utils.runInUIThread((o) -> {
            		placeSelectMenu(manager, rect, o);
            	});
            }

            @Override
            public void onSelectRelease(final Rect rect) {
            	Utils.runInUIThread((o) -> {
            		refreshSelectMenu(manager, rect, o);
            	});
            }

            @Override
            public void onSelectDown() {

            }
            
            // While the selection is dragged, the menu stays hidden but its fill and edge buttons
            // and its margins are kept current, so a release can show it in the right spot.
            private void placeSelectMenu(PanelManager manager, Rect rect, Object o) throws Exception {
            	
            	mSelectMenu.setVisibility(View.GONE);

                mSelectedFill.setVisibility(manager.isSelectedFillable() ? View.VISIBLE : View.GONE);
                mSelectedEdge.setVisibility(manager.isSelectedColorable() ? View.VISIBLE : View.GONE);

                mSelectMenuParams.leftMargin = getMenuPositionX(rect);
                mSelectMenuParams.topMargin = getMenuPositionY(rect);
                mSelectMenu.setLayoutParams(mSelectMenuParams);
            	
            }

            private void refreshSelectMenu(PanelManager manager, Rect rect, Object o) throws Exception {
            	
            	boolean show;
                // The menu is shown only when something is selected and the rect is non-null and
                // non-empty. Otherwise the color popup is dismissed along with the menu, so it is
                // not left floating over nothing.
                if (manager.isSelected() && rect != null && !rect.isEmpty()) {
                    show = true;
                } else {
                    show = false;
                }

                if (show) {
                    mSelectMenu.setVisibility(View.VISIBLE);

                    mSelectedFill.setVisibility(manager.isSelectedFillable() ? View.VISIBLE : View.GONE);
                    mSelectedEdge.setVisibility(manager.isSelectedColorable() ? View.VISIBLE : View.GONE);

                    mSelectMenuParams.leftMargin = getMenuPositionX(rect);
                    mSelectMenuParams.topMargin = getMenuPositionY(rect);
                    mSelectMenu.setLayoutParams(mSelectMenuParams);
                } else {
                	mSelectMenu.setVisibility(View.GONE);
                    mColorsWindow.dismiss();
                }
            }
        });
        // The menu fills the parent and is placed by its left and top margins, which
        // getMenuPositionX and getMenuPositionY compute.
        addView(mSelectMenu, mSelectMenuParams);

        mSelectMenu.setVisibility(View.GONE);
        
        mSelectMenu.findViewById(R.id.selected_delete).setOnClickListener((v) -> {
        	onDeleteClick(v);
        });
        
        mSelectMenu.findViewById(R.id.selected_copy).setOnClickListener((v) -> {
        	onCopyClick(v);
        });
        
        mSelectMenu.findViewById(R.id.selected_up).setOnClickListener((v) -> {
        	onUpClick(v);
        });
        
        mSelectMenu.findViewById(R.id.selected_down).setOnClickListener((v) -> {
        	onDownClick(v);
        });
        
        // Full-size overlay that starts hidden.
        mEraser = new View(mContext);
        mEraser.setBackgroundResource(R.drawable.eraser);
        hideErase();
        addView(mEraser, eraserParams);
        
        mColorsView = (RecyclerView) inflater.inflate(R.layout.material_colors_menu, null);
        
        // ColorDrawable(0) is a fully transparent background. The popup closes on a touch outside
        // it.
        mColorsWindow = new PopupWindow(mColorsView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
        mColorsWindow.setOutsideTouchable(true);
        mColorsWindow.setFocusable(true);
        mColorsWindow.setTouchable(true);
        mColorsWindow.setBackgroundDrawable(new ColorDrawable(0));
        
        BaseActivity.setPopupWindowTouchModal(mColorsWindow, false);
        
        // Swatches are laid out four per row.
        mColorsView.setLayoutManager(new GridLayoutManager(mContext, 4));
        
        int[] materialColors = getResources().getIntArray(R.array.material_colors);
        final List<ColorItem> colors = new ArrayList<>();
        // Every color from the resource array becomes a type-0 item, the only type onItemClick
        // applies.
        for (int color : materialColors) {
        	ColorItem item = new ColorItem();
        	item.setType(0);
        	item.setColor(color);
        	colors.add(item);
        }
        
        ColorPickerAdapter adapter = new ColorPickerAdapter(mContext, R.layout.material_color_item, colors);
        adapter.setOnItemClickListener(new com.zhy.adapter.recyclerview.MultiItemTypeAdapter.OnItemClickListener() {
			@Override
			public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
				return false;
			}
			
			@Override
			public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
				// Tapping the swatch that is already active does nothing. Any other type-0 swatch
				// is applied as fill when mDrawType is 0 and as paint color otherwise, and is then
				// marked active.
				if (position == adapter.getActivePosition()) {
					return;
				}
				ColorItem item = colors.get(position);
				if (item.getType() == 0) {
					int color = item.getColor();
					if (mDrawType == 0) {
						mPanelManager.selectedSetFillColor(true, color);
					} else {
						mPanelManager.selectedSetPaintColor(true, color);
					}
					adapter.setCurrentColor(color);
				}
				adapter.setActivePosition(position);
				adapter.notifyDataSetChanged();
			}
		});
        
        mColorsView.setAdapter(adapter);
        
        mSelectedEdge = mSelectMenu.findViewById(R.id.selected_edge);
        mSelectedEdge.setOnClickListener((v) -> {
	        showEdgeColorMenu(adapter, v);
        });
        mSelectedFill = mSelectMenu.findViewById(R.id.selected_fille);
        mSelectedFill.setOnClickListener((v) -> {
        	showFillColorMenu(adapter, v);
        });
    }
    
    private void onUpClick(View v) {
    	mPanelManager.selectedUp(true);
    }

    /**
     * In fixed-page mode, makes the page the list settled on the manager's current page. If the
     * first visible position differs from the current index, it sets the index, fits the page,
     * gives its panel view to the manager and queues bitmap caches for the pages next to the
     * previous index, using a copy of the shape matrix. Example: the index was 4 and the list
     * settles on 5, so page 5 becomes current and pages 3 and 5 are queued for caching.
     */
    private void findPanelView() {

        if (!mPanelManager.isFixedPageMode()) {
            return;
        }
        int position = mLinearLayoutManager.findFirstVisibleItemPosition();

        // No view is found for position -1, for example when nothing is visible; that case logs an
        // error and returns.
        PanelPageLayout layout = (PanelPageLayout)mLinearLayoutManager.findViewByPosition(position);
        if (layout == null) {
            XLog.error("page item is not PanelPageLayout!!");
            return;
        }

        int index = mPanelManager.getCurrentPageIndex();

        XLog.dbg("position=%d, index=%d", position, index);

        if (position != index) {
            mPanelManager.setPageIndexOnly(position);
            mPanelManager.suitFixedPage(position);
            // The panel is marked changed only when the manager was showing a different view.
            layout.panel.setChanged(mPanelManager.getView() != layout.panel);
            mPanelManager.setView(layout.panel);
            layout.panel.postInvalidate();


            NotePage page = mPanelManager.getPage(index - 1);
            TransformMatrix pageMatrix = new TransformMatrix(mPanelManager.getShapeMatrix());
            if (page != null) {
                PanelGlView.Companion.addBitmapCache(mPanelManager, page, index - 1, pageMatrix);
            }

            NotePage page1 = mPanelManager.getPage(index + 1);
            if (page1 != null) {
                PanelGlView.Companion.addBitmapCache(mPanelManager, page1, index + 1, pageMatrix);
            }
        }

    }
    
    private void onDownClick(View v) {
    	mPanelManager.selectedDown(true);
    }
    
    /**
     * Maps the selection's left edge to screen x, then clamps it to 0 and to the board width minus
     * the menu width. Example: a 1080 px board, a 400 px menu and x = 900 give 680; x = -30 gives
     * 0.
     */
    private int getMenuPositionX(Rect rect) {
    	
    	int x = (int) mPanelManager.toScreenPosX(rect.left);
    	if (x < 0) x = 0;
    	
    	View selections = mSelectMenu.findViewById(R.id.selections);
    	
    	int w = selections.getWidth();
    	
    	if (x > getWidth() - w) x = getWidth() - w;
    	
    	return x;
    }
    
    /**
     * Places the menu 10 px below the selection's bottom edge. If that leaves less than 2.5
     * edge-button heights of room, it moves the menu above the top edge by 10 px plus one button
     * height. Example: height 1920 and button 100, bottom maps to 1800, so y = 1810 > 1670 and the
     * menu goes above.
     */
    private int getMenuPositionY(Rect rect) {
    	
    	PanelManager manager = mPanelManager;
    	
    	int y = (int) manager.toScreenPosY(rect.bottom) + 10;
    	int h = mSelectedEdge.getHeight();
    	
    	//如果菜单位置从矩形下边贴近距离放不下，那就贴近矩形上边距离放
    	if (y > getHeight() - (h * 2.5f)) {
    		y = (int) manager.toScreenPosY(rect.top) - 10 - h;
    	}
    	
    	return y;
    }
	
	public WhiteBoard(Context context) {
		super(context);
	}
	
	public WhiteBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WhiteBoard(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public WhiteBoard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * The manager is nulled after destory, so a second call only disposes the timer again.
	 */
	public void destroy() {
		if (mMenuInitDisposable != null) {
			mMenuInitDisposable.dispose();
		}
		if (mPanelManager != null) {
			mPanelManager.destory();
			mPanelManager = null;
		}
	}
	
	public PanelManager getPanelManager() {
		return mPanelManager;
	}

	public PanelNetManager getPanelNetManager() {
		return mPanelManager.getPanelNetManager();
	}
	
	public SurfaceHolder getSurfaceHolder() {
		return null;
	}
	
	public void initDone() {
		
	}
	
	private void hideErase() {
    	mEraser.setVisibility(View.GONE);
    }
    
    /**
     * The popup opens 3 px below the tapped button. Its coordinates are the button offset plus the
     * menu's own position, because the button's x and y are relative to the menu. The active
     * swatch is cleared so any pick applies.
     */
    private void showEdgeColorMenu(ColorPickerAdapter adapter, View v) {
    	mDrawType = 1;
    	adapter.setActivePosition(-1);
		adapter.notifyDataSetChanged();
		mColorsWindow.showAtLocation(v, Gravity.TOP | Gravity.LEFT, (int)(v.getX() + mSelectMenu.getX()), (int)(v.getY() + mSelectMenu.getY() + v.getHeight() + 3.0f));
    }
    
    /**
     * Same as the edge menu, except that mDrawType 0 sends picks to the fill color.
     */
    private void showFillColorMenu(ColorPickerAdapter adapter, View v) {
    	mDrawType = 0;
    	adapter.setActivePosition(-1);
		adapter.notifyDataSetChanged();
		mColorsWindow.showAtLocation(v, Gravity.TOP | Gravity.LEFT, (int)(v.getX() + mSelectMenu.getX()), (int)(v.getY() + mSelectMenu.getY() + v.getHeight() + 3.0f));
    }
	
    /**
     * Builds the page list and hooks it to the manager. The selection menu is built by the timer
     * at the end, not here.
     */
    public void init(PanelManager panelManager) {
    	
    	mPanelManager = panelManager;

        long start = System.currentTimeMillis();
    	mContext = getContext();
    	
    	LayoutParams whiteBoardParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        recyclerView = new PanelRecycleView(mContext, mPanelManager);

        WrapContentLinearLayoutManager lm = new WrapContentLinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(lm);
        this.mLinearLayoutManager = lm;

        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, 0);

        panelAdapter = new PanelGalleryAdapter(mPanelManager, mContext);

        recyclerView.setAdapter(panelAdapter);

        final SnapHelper snapHelper = new LinearSnapHelper() {};

        // findPanelView runs when scrolling goes idle (state 0) and when onScrolled reports no
        // movement, which RecyclerView does after a layout changes the visible range. Either way
        // the manager follows the page that is actually shown.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == 0) {
                    findPanelView();
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (dx == 0 && dy == 0) {
                    findPanelView();
                }

            }
        });


        // In fixed-page mode, marks the current page's GL view as changed and scrolls the list to
        // it. When the first fully visible page is more than 3 pages away, it smooth-scrolls one
        // page height that way and jumps after 400 ms. Example: first 2 and index 10 scroll down
        // one page height, then go to position 10. If no page is fully visible (first < 0), it
        // does not scroll.
        mPanelManager.addOnNotePageChanged(new PanelManager.OnNotePageChanged() {
            @Override
            public void onChanged(boolean bAll) {

                Utils.runInUIThread((o) -> {

                    XLog.dbg("Note Change: " + bAll);

                    if (mPanelManager.isFixedPageMode()) {

                        int index = mPanelManager.getCurrentPageIndex();
                        XLog.dbg("index=%d, %d, %d", index, lm.findFirstVisibleItemPosition(), lm.findFirstCompletelyVisibleItemPosition());
                        int first = lm.findFirstCompletelyVisibleItemPosition();

                        List<PanelGlView> panelGlViews = panelAdapter.getViews();
                        
                        for (PanelGlView p : panelGlViews) {
                        	if (index == p.getPageIndex()) {
                        		p.setChanged(true);
							}
                        }

                        if (first >= 0 && index != first) {

                            if (Math.abs(first - index) > 3) {
                                if (index < first) {
                                    recyclerView.smoothScrollBy(0, -mPanelManager.getHeight());
                                } else {
                                    recyclerView.smoothScrollBy(0, mPanelManager.getHeight());
                                }
                                Utils.runInUIThread(400, (o1) -> {
                                    recyclerView.scrollToPosition(index);
                                });
                            } else {
                                recyclerView.smoothScrollToPosition(index);
                            }
                        }
                    }

                    XLog.dbg("pageCount=%d, %d", panelManager.pageCount(), panelAdapter.getLastItemCount());

                    // A full reload happens when bAll is set or when, in fixed-page mode, the page
                    // count no longer matches what the adapter last reported.
                    if (bAll || (panelManager.pageCount() != panelAdapter.getLastItemCount() && panelManager.isFixedPageMode())) {
                        XLog.dbg("notify:");
                        panelAdapter.notifyDataSetChanged();
                    }

                });
            }

            @Override
            public void onReset() {
                XLog.dbg("######### stop scroll");
                // Stops any scroll in progress so the list does not keep moving after a reset.
                recyclerView.stopScroll();
            }
        });
        recyclerView.setItemViewCacheSize(3);
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addItemDecoration(new SpacingDecoration(Utils.dpiTopixel(mContext, 1)));
        // Change animations are turned off, so pages are redrawn in place without a cross-fade.
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.setBackgroundColor(Color.WHITE);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        int pageIndex = mPanelManager.getCurrentPageIndex();
        // The start scroll is made only in fixed-page mode, with an index no greater than the page
        // count.
        if (pageIndex <= mPanelManager.pageCount() && mPanelManager.isFixedPageMode()) {
            mPanelManager.suitFixedPage(pageIndex);
            recyclerView.scrollToPosition(pageIndex);
        }

        addView(recyclerView, whiteBoardParams);

        // The menus are built 500 ms later on the main thread, not during init.
        mMenuInitDisposable = Observable.timer(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> scheduleMenuInit(aLong));

        XLog.dbg("WhiteBoard: " + (System.currentTimeMillis() - start));
    }
    
    /**
     * Adds a gap of spacing pixels above each page except the first; init passes 1 dp.
     */
    class SpacingDecoration extends RecyclerView.ItemDecoration {
    	int spacing;
		public SpacingDecoration(int spacing) {
			this.spacing = spacing;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);

            outRect.left = 0;
            outRect.right = 0;
			outRect.bottom = 0;
			if (parent.getChildAdapterPosition(view) == 0) {
				//第一行的放假上边就没上间距
                outRect.top = 0;
            } else {
                outRect.top = spacing;
            }
		}
    }

    /**
     * Timer consumer; the tick value is ignored.
     */
    private void scheduleMenuInit(Long aLong) throws Exception {
        delayouInit();
    }

}
