/*
 * Hosts a vertical, snapping RecyclerView of whiteboard pages, with overlays for the selection
 * menu, a color picker, an eraser view and an inline text editor on top of it. init(PanelManager)
 * must be called first. It builds the page list and hooks page-change events, then starts a 500 ms
 * RxJava timer that builds the overlays on the main thread, so overlay fields stay null until
 * then. PanelManager selection callbacks place the menu and picker, and menu taps forward edits
 * back to PanelManager. dispatchTouchEvent opens or commits the text editor in text mode. destroy
 * stops the pending timer and releases the manager.
 */
package com.obtenor.draw;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.SnapHelper;

import com.obtenor.draw.adapter.PanelGalleryAdapter;
import com.obtenor.draw.colorpicker.adapter.MeetColorPickerAdapter;
import com.obtenor.draw.colorpicker.model.ColorItem;
import com.obtenor.draw.views.ColorPanelView;
import com.obtenor.draw.views.MeetPenWidth;
import com.obtenor.draw.views.PanelPageLayout;
import com.obtenor.draw.views.adapter.WrapContentLinearLayoutManager;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelNetManager;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.PanelGlView;
import com.obtenor.paint.views.PanelRecycleView;
import com.obtenor.paint.NotePage;
import com.richpath.RichPath;
import com.richpath.RichPathView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

/**
 * A RelativeLayout whose children are added in code. The page RecyclerView is added in init, and
 * the overlays are added later by the delayed init, so the overlays draw above the pages.
 */
public  class MeetWhiteBoard extends RelativeLayout {

    /**
     * Vector swatch in the select menu. The current edge color is stored as the fill of its path
     * named "path".
     */
    private RichPathView mSelectedEdge;
    private EditText mEditTextView;
    private View mTextLayout;
    /**
     * The same WrapContentLinearLayoutManager the page list uses, kept so findPanelView can ask
     * which page is visible.
     */
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * One params object reused for the select menu. Its left and top margins are rewritten on
     * every selection move or release to place the menu.
     */
    private RelativeLayout.LayoutParams mSelectMenuParams;

    private Context mContext;
    /**
     * Display metrics set in init and again in delayouInit. Its density turns the 10 dp gaps in
     * the placement math into pixels.
     */
    private DisplayMetrics metric;

    private PanelManager mPanelManager;
    private RecyclerView mColorsView;
    /**
     * Fill swatch in the select menu. Its pen color is the current fill color, which
     * onFillColorClick reads back.
     */
    private MeetPenWidth mSelectedFill;
    private View mSelectedEdgeLayout;
    private View mSelectedFillLayout;
    private View mTextTypeLayout;
    private ImageView mTextBole;
    private ImageView mTextItalic;
    private ImageView mTextUnderline;
    private ImageView mTextEdit;
    private PopupWindow mColorsWindow;
    private RelativeLayout mColorPickerLayout;

    private ColorPanelView mColorPickerView;
    private MeetColorPickerAdapter adapter;
    /**
     * Which color the picker edits: 0 means the selection's fill, 1 means its edge or paint color.
     * It starts at 1.
     */
    private int mDrawType = 1;
    /**
     * Whether the picker was left open by the last edge or fill tap. It is cleared when a release
     * leaves nothing selected.
     */
    private boolean selectmenuIsShow = false;
    private int currentColor = Color.WHITE;
    private View mEraser;
    /**
     * Subscription of the delayed-init timer. destroy disposes it so the overlays are not built
     * after teardown.
     */
    private Disposable mInitDisposable;

    /**
     * Editable text of the current selection, taken from isEditable() on each select move or
     * release. When it is null the edit button is hidden.
     */
    private Text text = null;
    /**
     * Text object being edited in place. It stays null when the editor was opened on an empty spot
     * to type new text.
     */
    private Text mText = null;

    PanelRecycleView recyclerView = null;
    PanelGalleryAdapter panelAdapter = null;
    private ViewGroup mSelectMenu = null;
    /**
     * Last selection rectangle in panel coordinates. It is converted to screen positions through
     * toScreenPosX and toScreenPosY.
     */
    private Rect selectRect;

    /**
     * None of the constructors builds any child views; the owner must call init with a
     * PanelManager before the board is usable.
     */
    public MeetWhiteBoard(Context context) {
        super(context);
    }

    public MeetWhiteBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeetWhiteBoard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MeetWhiteBoard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SurfaceHolder getSurfaceHolder() {
        return null;
    }

    public void initDone() {
    }

    /**
     * Deletes the selection through the manager, then clears the selected state of the edge and
     * fill toggles so neither looks like the active picker target.
     */
    private void deleteSelected(View v) {
        mPanelManager.selectedDelete(true);
        mSelectedEdgeLayout.setSelected(false);
        mSelectedFillLayout.setSelected(false);
    }

    /**
     * Copies the selection through the manager and clears the edge and fill toggle highlights, the
     * same way delete does.
     */
    private void copySelected(View v) {
        mPanelManager.newSelectedCopy();
        mSelectedEdgeLayout.setSelected(false);
        mSelectedFillLayout.setSelected(false);
    }

    private int getSelectedEdgeColor() {
        return mSelectedEdge.findRichPathByName("path").getFillColor();
    }

    /**
     * The null check lets the color be set even if the vector has no path with that name; in that
     * case the call does nothing.
     */
    private void setSelectedEdgeColor(int color) {
        final RichPath richPath = mSelectedEdge.findRichPathByName("path");
        if (richPath != null) {
            richPath.setFillColor(color);
        }
    }

    private void hideErase() {
        mEraser.setVisibility(View.GONE);
    }

    /**
     * Converts the selection's left edge to screen x and clamps it so the menu's "selections" row
     * stays inside this view. Example: width 1080, row width 400, left edge at screen x 900 gives
     * 1080 - 400 = 680. If the row has not been laid out yet its width is 0, and x is clamped only
     * to the view width.
     */
    private int getMenuPositionX(Rect rect) {
        int x = (int) mPanelManager.toScreenPosX(rect.left);
        if (x < 0) {
            x = 0;
        }
        View selectionView = mSelectMenu.findViewById(R.id.selections);
        int selectionViewW = selectionView.getWidth();
        if (x > getWidth() - selectionViewW)
            x = getWidth() - selectionViewW;
        return x;
    }

    /**
     * Places the menu 10 dp below the selection. If that leaves less room than the picker height
     * plus both icon sizes plus 10 dp, the menu moves above the selection's top instead. Example
     * at density 2: height 1920, picker 600, icons 96 and 80 give a limit of 1920 - 796 = 1124. A
     * bottom edge at 1200 gives y = 1220, which is past the limit, so y becomes top - 96 - 20.
     */
    private int getMenuPositionY(Rect rect) {
        int y = (int) (mPanelManager.toScreenPosY(rect.bottom) + metric.density * 10);

        float iconSize = getResources().getDimension(R.dimen.right_menu_icon_size);
        float iconSizeHeight = getResources().getDimension(R.dimen.pen_icon_size);
        float colorPickViewHeight = getResources().getDimension(R.dimen.penSettingsLayout_height);

        if (y > getHeight() - (int) (colorPickViewHeight + iconSize + iconSizeHeight + metric.density * 10)) {
            y = (int) (mPanelManager.toScreenPosY(rect.top) - iconSize -
                    metric.density * 10);
        }

        return y;
    }

    /**
     * Uses the same vertical rule as getMenuPositionY. Then it takes x from the menu, unless y is
     * at or above 0 and the selection is at least as wide as the view; in that case the picker is
     * pinned at the limit height and at horizontal center. Finally it sits one icon below that
     * point, or moves up by its own height when it would run past the bottom.
     */
    private Point getColorViewPosition(Rect rect) {
        int x, y = (int) (mPanelManager.toScreenPosY(rect.bottom)
                + metric.density * 10);

        float iconSize = getResources().getDimension(R.dimen.right_menu_icon_size);
        float iconSizeHeight = getResources().getDimension(R.dimen.pen_icon_size);
        float colorPickViewHeight = getResources().getDimension(R.dimen.penSettingsLayout_height);

        if (y > getHeight() - (int) (colorPickViewHeight + iconSize
                + iconSizeHeight + metric.density * 10)) {
            y = (int) (mPanelManager.toScreenPosY(rect.top)
                    - iconSize - metric.density * 10);
        }

        if (y > 0 || rect.width() < getWidth()) {
            x = getMenuPositionX(rect);
        } else {
            y = getHeight() - (int) (colorPickViewHeight + iconSize + iconSizeHeight + metric.density * 10);
            x = getWidth() / 2;
        }

        int iconOffset = (int) iconSize;

        RelativeLayout colorPicker = mColorPickerLayout;
        if (colorPicker != null) {
            int colorPickerHeight = colorPicker.getHeight();
            // 弹出 ColorPicker Layout 后，是否会超出屏幕，如果超出，则向上移动
            if (getHeight() <= y + colorPickerHeight + iconOffset) {
                y = y - colorPickerHeight;
            } else {
                y = y + iconOffset;
            }
        } else {
            y = y + iconOffset;
        }

        return new Point(x, y);
    }

    /**
     * Builds the select menu, the color picker and the eraser, and wires their listeners. It reads
     * mPanelManager and mContext, so it can only run after init. initDelayed calls it before
     * initInsertText because that method sets the listener on mTextEdit, which is assigned here.
     */
    private void delayouInit() {
        PanelManager pannelManager = mPanelManager;

        DisplayMetrics displayMetrics;
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LayoutParams layoutParams;

        mColorPickerLayout = (RelativeLayout) layoutInflater.inflate(R.layout.meet_pen_settings_layout, null);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        displayMetrics = getResources().getDisplayMetrics();
        metric = displayMetrics;
        int w = metric.widthPixels;
        int h = metric.heightPixels;
        // Starts the hidden picker at the screen center. The first selection move or release moves
        // it next to the selection.
        mColorPickerLayout.setX(w / 2);
        mColorPickerLayout.setY(h / 2);
        // The pen-size control of the shared settings layout is hidden because only color is
        // chosen here.
        View view = mColorPickerLayout.findViewById(R.id.pen_size);
        view.setVisibility(View.GONE);
        mColorPickerLayout.setVisibility(View.GONE);
        addView(mColorPickerLayout, layoutParams);

        // These full-size params are not used for the menu. They are used below for the eraser
        // view.
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mSelectMenu = (ViewGroup) layoutInflater.inflate(R.layout.meet_select_menu, null);
        mSelectMenuParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mSelectMenuParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mSelectMenuParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        pannelManager.setOldSelect(false);
        pannelManager.setOnSelectMoveListener(new PanelManager.OnSelectMoveListener() {
            @Override
            public void onSelectMove(Rect rect) {
                // Each callback posts its work through Utils.runInUIThread before touching any
                // view.
                Utils.runInUIThread(o -> {
                    selectRect = rect;
                    // The menu is hidden while the selection is being dragged. Its margins,
                    // sub-item visibility and the picker position are still updated, so the picker
                    // follows the selection.
                    mSelectMenu.setVisibility(View.GONE);

                    mSelectedFillLayout.setVisibility(pannelManager.isSelectedFillable() ? View.VISIBLE : View.GONE);
                    mSelectedEdgeLayout.setVisibility(pannelManager.isSelectedColorable() ? View.VISIBLE : View.GONE);
                    mTextTypeLayout.setVisibility(pannelManager.isText() ? View.VISIBLE : View.GONE);
                    mTextBole.setActivated(mPanelManager.isTextBold());
                    mTextItalic.setActivated(mPanelManager.isTextItalic());
                    mTextUnderline.setActivated(mPanelManager.isTextUnderline());
                    text = pannelManager.isEditable();
                    mTextEdit.setVisibility((text != null) ? View.VISIBLE : View.GONE);

                    mSelectMenuParams.leftMargin = getMenuPositionX(rect);
                    mSelectMenuParams.topMargin = getMenuPositionY(rect);

                    mSelectMenu.setLayoutParams(mSelectMenuParams);

                    if (mColorPickerLayout != null) {
                        Point location = getColorViewPosition(selectRect);
                        mColorPickerLayout.setX(location.x);
                        mColorPickerLayout.setY(location.y);
                    }
                });
            }

            @Override
            public void onSelectRelease(Rect rect) {
                Utils.runInUIThread(o -> {
                    // The menu is shown only when the manager still reports a selection and the
                    // rectangle is non-null and non-empty.
                    if (pannelManager.isSelected() && (rect != null && !rect.isEmpty())) {
                        selectRect = rect;
                        mSelectMenu.setVisibility(View.VISIBLE);
                        mSelectedFillLayout.setVisibility(pannelManager.isSelectedFillable() ? View.VISIBLE : View.GONE);
                        mSelectedEdgeLayout.setVisibility(pannelManager.isSelectedColorable() ? View.VISIBLE : View.GONE);
                        mTextTypeLayout.setVisibility(pannelManager.isText() ? View.VISIBLE : View.GONE);
                        mTextBole.setActivated(mPanelManager.isTextBold());
                        mTextItalic.setActivated(mPanelManager.isTextItalic());
                        mTextUnderline.setActivated(mPanelManager.isTextUnderline());
                        text = pannelManager.isEditable();
                        mTextEdit.setVisibility((text != null) ? View.VISIBLE : View.GONE);

                        mSelectMenuParams.leftMargin = getMenuPositionX(rect);
                        mSelectMenuParams.topMargin = getMenuPositionY(rect);

                        mSelectMenu.setLayoutParams(mSelectMenuParams);

                        if (mColorPickerLayout != null) {
                            Point location = getColorViewPosition(selectRect);
                            mColorPickerLayout.setX(location.x);
                            mColorPickerLayout.setY(location.y);
                        }
                    } else {
                        // Hides both the menu and the picker. Resetting selectmenuIsShow lets the
                        // next edge or fill tap open the picker instead of just switching its
                        // target.
                        mSelectMenu.setVisibility(View.GONE);
                        mColorPickerLayout.setVisibility(View.GONE);
                        selectmenuIsShow = false;
                    }
                });
            }

            @Override
            public void onSelectDown() {
            }
        });
        addView(mSelectMenu, mSelectMenuParams);
        mSelectMenu.setVisibility(View.GONE);

        final View delete = mSelectMenu.findViewById(R.id.selected_delete);
        delete.setOnClickListener(this::deleteSelected);

        final View copy = mSelectMenu.findViewById(R.id.selected_copy);
        copy.setOnClickListener(this::copySelected);

        final View up = mSelectMenu.findViewById(R.id.selected_up);
        up.setOnClickListener(this::moveSelectedUp);

        final View down = mSelectMenu.findViewById(R.id.selected_down);
        down.setOnClickListener(this::moveSelectedDown);

        // Full-size view with the eraser drawable. It starts hidden, and this file never makes it
        // visible.
        mEraser = new View(mContext);
        mEraser.setBackgroundResource(R.drawable.eraser);
        hideErase();

        addView(mEraser, layoutParams);

        // color picker
        mColorPickerLayout.setClickable(true);

        // Shows the preset pen_colors in four columns. Each preset becomes a ColorItem of type 0,
        // which is the only type the click handler applies.
        mColorsView = mColorPickerLayout.findViewById(R.id.color_picker);
        mColorsView.setLayoutManager(new GridLayoutManager(mContext, 4));
        int[] colors = getResources().getIntArray(R.array.pen_colors);
        final List<ColorItem> list = new ArrayList<>();
        for (int color : colors) {
            final ColorItem item = new ColorItem();
            item.setType(0);
            item.setColor(color);
            list.add(item);
        }
        adapter = new MeetColorPickerAdapter(mContext, R.layout.meet_pen_color_item, list);
        mColorPickerView = mColorPickerLayout.findViewById(R.id.pen_color_panel_view);

        adapter.setOnItemClickListener(new com.zhy.adapter.recyclerview.MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int pos) {
                // Tapping the color that is already active does nothing, so the same color is not
                // re-sent to the manager.
                if (pos == adapter.getActivePosition()) {
                    return;
                }
                adapter.setActivePosition(pos);
                final ColorItem item = list.get(pos);
                int color = item.getColor();

                if (item.getType() == 0) {
                    if (mDrawType == 0) {
                        mSelectedFill.setPenColor(color);
                        mSelectedFill.postInvalidate();
                        // 第一个颜色项作为透明填充
                        if (pos == 0) {
                            color = getResources().getColor(R.color.transparent);
                        }
                        mPanelManager.selectedSetFillColor(true, color);
                    } else {
                        setSelectedEdgeColor(color);
                        mSelectedEdge.postInvalidate();
                        mPanelManager.selectedSetPaintColor(true, color);
                    }
                    // The custom-color panel marker is moved to (-1, -1) so that no point on the
                    // HSV panel looks picked while a preset is active.
                    adapter.setCurrentColor(color);
                    currentColor = color;
                    mColorPickerView.setCurrentX(-1);
                    mColorPickerView.setCurrentY(-1);
                    mColorPickerView.postInvalidate();
                }
                adapter.setActivePosition(pos);
                adapter.notifyDataSetChanged();
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int pos) {
                return false;
            }
        });

        mColorsView.setAdapter(adapter);

        // Maps the touch to HSV. Hue grows from 0 to 360 across the width. In the top half
        // saturation rises from 0 to 1 at full value; in the bottom half value falls toward 0 at
        // full saturation. Example with a 300 x 200 panel: (150, 50) gives hue 180 and saturation
        // 0.5; (150, 150) gives hue 180 and value 0.5. The half height uses integer division.
        mColorPickerView.setOnTouchListener((v, event) -> {
            float hsvColor[] = new float[3];

            int x = (int) event.getX();
            int y = (int) event.getY();

            // 横向为色相；上半部分调整饱和度，下半部分调整亮度
            if (y < mColorPickerView.getHeight() / 2) {
                hsvColor[0] = 360f * x / mColorPickerView.getWidth();
                hsvColor[1] = (1f / (mColorPickerView.getHeight() / 2)) * y;
                hsvColor[2] = 1;
            } else {
                hsvColor[0] = 360f * x / mColorPickerView.getWidth();
                hsvColor[1] = 1;
                hsvColor[2] = (1f / (mColorPickerView.getHeight() / 2)) * (mColorPickerView.getHeight() - y);
            }

            int nColor = Color.HSVToColor(hsvColor);

            if (mDrawType == 0) {
                mSelectedFill.setPenColor(nColor);
                mSelectedFill.postInvalidate();
                mPanelManager.selectedSetFillColor(true, nColor);
            } else {
                setSelectedEdgeColor(nColor);
                mSelectedEdge.postInvalidate();
                mPanelManager.selectedSetPaintColor(true, nColor);

            }

            mColorPickerView.setCurrentColor(nColor);
            mColorPickerView.setCurrentX(x);
            mColorPickerView.setCurrentY(y);
            mColorPickerView.postInvalidate();
            // A position of -1 clears the preset highlight because the color now comes from the
            // custom panel.
            adapter.setActivePosition(-1);
            adapter.notifyDataSetChanged();

            // Returning true consumes DOWN and MOVE events, so dragging across the panel keeps
            // updating the color.
            return true;
        });

        // edge, fill, text layout
        mSelectedEdge = mSelectMenu.findViewById(R.id.selected_edge);
        mSelectedEdgeLayout = mSelectMenu.findViewById(R.id.selected_edge_layout);
        mSelectedFill = mSelectMenu.findViewById(R.id.selected_fille);
        mSelectedFillLayout = mSelectMenu.findViewById(R.id.selected_fille_layout);
        // Both swatches start white, which matches the initial currentColor.
        setSelectedEdgeColor(Color.WHITE);
        mSelectedFill.setPenColor(Color.WHITE);
        mSelectedEdgeLayout.setSelected(false);
        mSelectedFillLayout.setSelected(false);
        mSelectedEdgeLayout.setOnClickListener(this::onEdgeColorClick);
        mSelectedFillLayout.setOnClickListener(this::onFillColorClick);

        mTextTypeLayout = mSelectMenu.findViewById(R.id.text_type_layout);
        mTextBole = mSelectMenu.findViewById(R.id.text_bole);
        mTextBole.setOnClickListener(this::toggleTextBold);
        mTextItalic = mSelectMenu.findViewById(R.id.text_italic);
        mTextItalic.setOnClickListener(this::toggleTextItalic);
        mTextUnderline = mSelectMenu.findViewById(R.id.text_underline);
        mTextUnderline.setOnClickListener(this::toggleTextUnderline);

        // Its click listener is set in initInsertText, which must run after this method.
        mTextEdit = mSelectMenu.findViewById(R.id.text_edit);
    }

    private void moveSelectedUp(View v) {
        mPanelManager.selectedUp(true);
        mSelectedEdgeLayout.setSelected(false);
        mSelectedFillLayout.setSelected(false);
    }

    private void moveSelectedDown(View v) {
        mPanelManager.selectedDown(true);
        mSelectedEdgeLayout.setSelected(false);
        mSelectedFillLayout.setSelected(false);
    }

    /**
     * Targets the edge color. The picker toggles only when it is closed or is already editing the
     * edge. If it is open for the fill, tapping edge keeps it open and switches the target.
     * Example: the picker is open with mDrawType 0; a tap here leaves it visible and sets
     * mDrawType to 1; a second tap hides it.
     */
    private void onEdgeColorClick(View v) {
        mSelectedEdgeLayout.setSelected(true);
        mSelectedFillLayout.setSelected(false);
        currentColor = getSelectedEdgeColor();

        if (!selectmenuIsShow || mDrawType == 1) {
            mColorPickerLayout.setVisibility(mColorPickerLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
        selectmenuIsShow = mColorPickerLayout.getVisibility() == View.VISIBLE;
        mDrawType = 1;
        setColorPickerSelect(currentColor);
    }

    /**
     * Mirror of onEdgeColorClick for the fill color. The picker toggles only when it is closed or
     * already editing the fill.
     */
    private void onFillColorClick(View v) {
        mSelectedEdgeLayout.setSelected(false);
        mSelectedFillLayout.setSelected(true);
        currentColor = mSelectedFill.getPenColor();

        if (!selectmenuIsShow || mDrawType == 0) {
            mColorPickerLayout.setVisibility(mColorPickerLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }

        selectmenuIsShow = mColorPickerLayout.getVisibility() == View.VISIBLE;
        mDrawType = 0;
        setColorPickerSelect(currentColor);
    }

    /**
     * Highlights the preset equal to color. The loop does not stop at a match, so the last
     * matching index wins. With no match, the active position is colors.length, one past the last
     * preset, and the custom panel shows currentColor.
     */
    private void setColorPickerSelect(int color) {
        int[] colors = getResources().getIntArray(R.array.pen_colors);
        int pos = -1;
        for (int i = 0; i < colors.length; ++i) {
            if (colors[i] == color) {
                pos = i;
            }
        }

        if (pos != -1) {
            adapter.setActivePosition(pos);
        } else {
            adapter.setActivePosition(colors.length);
            mColorPickerView.setCurrentColor(currentColor);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The button's activated state drives the toggle and is mirrored to the manager. Each
     * selection move or release resets it from isTextBold().
     */
    private void toggleTextBold(View v) {
        if (mTextBole.isActivated()) {
            mTextBole.setActivated(false);
            mPanelManager.setTextBold(false);
        } else {
            mTextBole.setActivated(true);
            mPanelManager.setTextBold(true);
        }
    }

    private void toggleTextItalic(View v) {
        if (mTextItalic.isActivated()) {
            mTextItalic.setActivated(false);
            mPanelManager.setTextItalic(false);
        } else {
            mTextItalic.setActivated(true);
            mPanelManager.setTextItalic(true);
        }
    }

    private void toggleTextUnderline(View v) {
        if (mTextUnderline.isActivated()) {
            mTextUnderline.setActivated(false);
            mPanelManager.setTextUnderline(false);
        } else {
            mTextUnderline.setActivated(true);
            mPanelManager.setTextUnderline(true);
        }
    }

    /**
     * Inflates the text editor overlay and adds it after the other overlays, so it draws above
     * them. The edit button is shown only when text is non-null, so mText is set from a real Text
     * here.
     */
    private void initInsertText() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTextLayout = (ViewGroup) inflater.inflate(R.layout.mobile_edittext_view, null);
        addView(mTextLayout);

        mEditTextView = (EditText) mTextLayout. findViewById(R.id.edit_text);

        mTextEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mText = text;
                // Calls unvalid on the Text and redraws its area through the manager before the
                // EditText is laid over that area.
                mText.unvalid();
                mPanelManager.reDraw(mText.rect());
                mEditTextView.setText(mText.getEditableText());
                mEditTextView.setTextColor(mText.getColor());
                Rect rect = new Rect(mPanelManager.getSelectedRect());
                mEditTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mText.getScaleTextSize());
                // Converts the selection's top-left corner from panel to screen coordinates as
                // coordinate * scale - offset.
                mTextLayout.setX(rect.left * mPanelManager.getScale() - mPanelManager.getOffsetX());
                mTextLayout.setY(rect.top * mPanelManager.getScale() - mPanelManager.getOffsetY());

                // Pivot (0, 0) makes the scaling below grow from the top-left corner, which stays
                // where setX and setY put it.
                mTextLayout.setPivotX(0);
                mTextLayout.setPivotY(0);

                // Keeps the text's non-uniform stretch by scaling only the longer axis by the
                // ratio of the two scales. Example: wScale 2 and hScale 1 give scaleX 2 and scaleY
                // 1.
                if (mText.getwScale() < mText.gethScale()) {
                    mTextLayout.setScaleY(mText.gethScale() / mText.getwScale());
                    mTextLayout.setScaleX(1);
                } else {
                    mTextLayout.setScaleX(mText.getwScale() / mText.gethScale());
                    mTextLayout.setScaleY(1);
                }

                // Text mode and the writing flag make the next ACTION_DOWN in dispatchTouchEvent
                // commit this edit.
                mPanelManager.setMode(PanelManager.MODE_DRAW_TEXT, false, true);
                mPanelManager.setTextWriting(true);
                mTextLayout.setVisibility(View.VISIBLE);

                mEditTextView.setFocusable(true);
                mEditTextView.setFocusableInTouchMode(true);
                mEditTextView.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mEditTextView, 0);
            }
        });
    }

    /**
     * Acts only on ACTION_DOWN, once the editor exists, while in text mode or writing. If the
     * editor is open, the tap commits: an edited Text gets the new string, or new non-empty text
     * is inserted at the editor's x and y with its pixel size. Then the editor is cleared, the
     * keyboard hidden and the flags reset. If the editor is closed, the tap opens an empty one at
     * the touch point. Example: a tap at (200, 300) opens it there, and the next tap inserts the
     * typed text at (200, 300).
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mTextLayout != null &&
                (mPanelManager.getMode() == PanelManager.MODE_DRAW_TEXT || mPanelManager.isTextWriting())) {
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                if (mTextLayout.getVisibility() == View.VISIBLE) {
                    mTextLayout.setVisibility(View.GONE);

                    if (mText != null) {
                        mText.setEditableText(mEditTextView.getText().toString(), true);
                        // The edit is passed to setTextModify only when isInRoom() reports true.
                        if (mPanelManager.isInRoom()) {
                            mPanelManager.setTextModify(mText);
                        }
                        mText = null;
                    } else if (mEditTextView.getText().toString() != null &&
                            !mEditTextView.getText().toString().isEmpty()) {
                        mPanelManager.insertText(mEditTextView.getText().toString(), mEditTextView.getTextSize(), mTextLayout.getX(), mTextLayout.getY(), false, true);
                        mPanelManager.setOperating(false);
                    }

                    mEditTextView.setText("");
                    InputMethodManager inputManager = (InputMethodManager)
                            mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
                    // Only text mode is switched back to paint. Editing that started from the edit
                    // button also set text mode, so it ends in paint mode too.
                    if (mPanelManager.getMode() == PanelManager.MODE_DRAW_TEXT) {
                        mPanelManager.setMode(PanelManager.MODE_PAINT, false, true);
                    }

                    mPanelManager.setTextWriting(false);
                } else {
                    mPanelManager.setTextWriting(true);
                    mTextLayout.setX(ev.getX());
                    mTextLayout.setY(ev.getY());
                    mEditTextView.setText("");
                    mEditTextView.setTextColor(getResources().getColor(R.color.text_color));
                    mEditTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.more_text_size));
                    mTextLayout.setScaleX(1);
                    mTextLayout.setScaleY(1);

                    mTextLayout.setVisibility(View.VISIBLE);

                    mEditTextView.setFocusable(true);
                    mEditTextView.setFocusableInTouchMode(true);
                    mEditTextView.requestFocus();
                    InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(mEditTextView, 0);
                }
            }
        }

        // The event always continues to the children, so the tap that commits or opens the editor
        // still reaches the pages and overlays.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Disposes the timer before releasing the manager so delayed init cannot run against a
     * released manager. After this, getPanelManager returns null.
     */
    public void destroy() {
        if (mInitDisposable != null) {
            mInitDisposable.dispose();
            mInitDisposable = null;
        }
        if (mPanelManager != null) {
            mPanelManager.destory();
            mPanelManager = null;
        }
    }

    /**
     * The timer value is not used. The throws clause matches the signature RxJava expects of a
     * subscribe callback.
     */
    private void initDelayed(Long time) throws Exception {
        delayouInit();
        initInsertText();
    }

    /**
     * Adds a gap above every page except the first. Page 0 gets a top offset of 0, each later page
     * gets spacing, and all other sides get 0.
     */
    class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        int spacing;
        public ItemSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.left = 0;
            outRect.right = 0;
            outRect.bottom = 0;
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = 0;
            } else {
                outRect.top = spacing;
            }
        }
    }

    /**
     * Runs only in fixed-page mode. When the first visible item differs from the manager's current
     * page, it makes that item the active page. It marks the panel as changed when the manager was
     * showing a different GL view, and redraws it.
     */
    private void findPanelView() {
        if (!mPanelManager.isFixedPageMode()) {
            return;
        }

        int pos = mLinearLayoutManager.findFirstVisibleItemPosition();
        PanelPageLayout panel = (PanelPageLayout) mLinearLayoutManager.findViewByPosition(pos);

        // Logs and returns when no view is found at the first visible position.
        if (panel == null) {
            XLog.error("page item is not PanelPageLayout!!");
            return;
        }

        int lastIndex = mPanelManager.getCurrentPageIndex();
        int index = lastIndex;
        XLog.dbg("position=%d, index=%d", pos, index);
        if (pos != index) {
            mPanelManager.setPageIndexOnly(pos);
            mPanelManager.suitFixedPage(pos);
            panel.panel.setChanged(mPanelManager.getView() != panel.panel);
            mPanelManager.setView(panel.panel);
            panel.panel.postInvalidate();

            // 添加前后两页到缓存中
            NotePage sourcePage;
            sourcePage = mPanelManager.getPage(lastIndex - 1);
            TransformMatrix mat = new TransformMatrix(mPanelManager.getShapeMatrix());
            if (sourcePage != null) {
                PanelGlView.Companion.addBitmapCache(mPanelManager, sourcePage, lastIndex - 1, mat);
            }

            sourcePage = mPanelManager.getPage(lastIndex + 1);
            if (sourcePage != null) {
                PanelGlView.Companion.addBitmapCache(mPanelManager, sourcePage, lastIndex + 1, mat);
            }
        }
    }

    public PanelManager getPanelManager() {
        return mPanelManager;
    }

    public PanelNetManager getPanelNetManager() {
       return mPanelManager.getPanelNetManager();
    }

    /**
     * Sets up the page list and all its listeners synchronously, then defers building the
     * overlays. metric and mContext must be set before anything that uses them.
     */
    public void init(PanelManager panelManager) {
        metric = getResources().getDisplayMetrics();
        mPanelManager = panelManager;
        long now = System.currentTimeMillis();
        mContext = getContext();
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        recyclerView = new PanelRecycleView(mContext, mPanelManager);
        // 布局管理器
        WrapContentLinearLayoutManager manager = new WrapContentLinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        mLinearLayoutManager = manager;
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, 0);
        panelAdapter = new PanelGalleryAdapter(mPanelManager, mContext);
        recyclerView.setAdapter(panelAdapter);
        // LinearSnapHelper settles scrolling on the page nearest the center.
        final SnapHelper helper = new LinearSnapHelper() {};
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        findPanelView();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // RecyclerView reports a zero-distance scroll after a layout pass. Handling it
                // here syncs the current page after layout changes, not only after a drag ends.
                if (dx == 0 && dy == 0) {
                    findPanelView();
                }
            }
        });

        // The change may arrive off the UI thread, so the work is posted through
        // Utils.runInUIThread.
        mPanelManager.addOnNotePageChanged(new PanelManager.OnNotePageChanged() {
            @Override
            public void onChanged(boolean changedPage) {
                Utils.runInUIThread(o -> {
                    XLog.dbg("Note Change: " + changedPage);
                    // 修改或添加笔记页，直接修改显示
                    if (mPanelManager.isFixedPageMode()) {
                        int index = mPanelManager.getCurrentPageIndex();
                        XLog.dbg("index=%d, %d, %d",
                                index,
                                manager.findFirstVisibleItemPosition(),
                                manager.findFirstCompletelyVisibleItemPosition());

                        // This is -1 when no page is fully visible. The check below then skips
                        // scrolling.
                        int firstCompletelyVisible = manager.findFirstCompletelyVisibleItemPosition();
                        // index 是当前页码
                        // 需要将 recyclerview 滚动到当前页
                        for (PanelGlView panel : panelAdapter.getViews()) {
                            if (index == panel.getPageIndex()) {
                                panel.setChanged(true);
                            }
                        }

                        if (firstCompletelyVisible >= 0 && index != firstCompletelyVisible) {
                            // For a jump of more than three pages, it smooth-scrolls one page
                            // height toward the target and then jumps straight there after 400 ms.
                            // Closer targets are smooth-scrolled all the way. Example: visible
                            // page 2 and index 10 give a difference of 8, so it scrolls down by
                            // one page height and then to position 10.
                            if (Math.abs(firstCompletelyVisible - index) > 3) {
                                if (index < firstCompletelyVisible) {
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

                    // 新页插入，需要重新 notifyDataSetChanged
                    XLog.dbg("pageCount=%d, %d", panelManager.pageCount(), panelAdapter.getLastItemCount());
                    // Refreshes the adapter when a page was changed, or in fixed-page mode when
                    // the page count no longer matches what the adapter last reported.
                    if (changedPage || (panelManager.pageCount() != panelAdapter.getLastItemCount() &&
                            panelManager.isFixedPageMode())) {
                        XLog.dbg("notify:");
                        panelAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onReset() {
                XLog.dbg("######### stop scroll");
                // Stops any fling or smooth scroll still running. This line is not posted to the
                // UI thread.
                recyclerView.stopScroll();
            }
        });
        // Keeps three off-screen pages bound so that short scrolls reuse them without rebinding.
        recyclerView.setItemViewCacheSize(3);
        helper.attachToRecyclerView(recyclerView);
        recyclerView.addItemDecoration(new ItemSpacingDecoration(Utils.dpiTopixel(mContext, 1)));
        // Change animations are turned off so that notifyDataSetChanged redraws pages without a
        // fade.
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.setBackgroundColor(Color.WHITE);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Restores the manager's current page on start, but only in fixed-page mode.
        final int goToPage = mPanelManager.getCurrentPageIndex();
        if (goToPage <= mPanelManager.pageCount()) {
            if (mPanelManager.isFixedPageMode()) {
                mPanelManager.suitFixedPage(goToPage);
                recyclerView.scrollToPosition(goToPage);
            }
        }
        // The list is added before the overlays, so it is drawn beneath all of them.
        addView(recyclerView, layoutParams);

        // Builds the overlays 500 ms later on the main thread. The subscription is kept so destroy
        // can cancel it.
        mInitDisposable = Observable.timer(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(time -> initDelayed(time));

        XLog.dbg("WhiteBoard: " + (System.currentTimeMillis() - now));
    }
}
