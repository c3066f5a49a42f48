/*
 * Flows its children left to right in rows, wrapping to a new row when the next child plus its
 * margins would pass the available width, and shows at most MAX_LINES rows. onMeasure groups
 * children into rows and records each row's height in two parallel lists; onLayout then reads
 * those lists to place each child, so it depends on a measure pass having run first.
 */
package com.obtenor.draw.file.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlowGroupView extends ViewGroup {
    //记录每一行的view
    private List<List<View>> mAllViews = new ArrayList<>();
    //记录每一行的行高
    private List<Integer> mLineHeight = new ArrayList<>();

    public FlowGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FlowGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowGroupView(Context context) {
        super(context);
    }

    /**
     * Static, so the cap applies to every instance; children past the third row are neither
     * measured nor laid out.
     */
    private static int MAX_LINES = 3;  // 标签显示最大行数

    /**
     * Children inflated from XML get MarginLayoutParams, which the casts in onMeasure and onLayout
     * require.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rows stack downward from (0,0) of this view, each shifted by the previous row's height;
        // within a row a child sits at its left and top margins inside a slot advanced by its
        // width plus both horizontal margins.
        int lineHeight ;
        int Top = 0;
        //根据每一行的数量、宽、高等进行布局
        for (int i = 0; i < mAllViews.size(); i++) {
            // The list can hold one row more than MAX_LINES because onMeasure appends the open row
            // after its loop; this check leaves that row unplaced.
            if (i < MAX_LINES) {
                List<View> lineViews = mAllViews.get(i);
                lineHeight = mLineHeight.get(i);
                int Left = 0;
                int j;
                for ( j = 0; j < lineViews.size(); j++) {
                    View view = lineViews.get(j);
                    if (view.getVisibility() == GONE) {
                        continue;
                    }
                    MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
                    int lc = Left + lp.leftMargin;
                    int tc = Top + lp.topMargin;
                    int rc = lc + view.getMeasuredWidth();
                    int bc = tc + view.getMeasuredHeight();
                    view.layout(lc, tc, rc, bc);
                    Left += view.getMeasuredWidth() + lp.rightMargin + lp.leftMargin;
                }
                Top += lineHeight;
            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both lists are rebuilt on every measure pass so onLayout sees only the latest grouping.
        mAllViews.clear();
        mLineHeight.clear();

        //获取宽高布局模式
        int sizeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getMode(heightMeasureSpec);

        //获取宽高值
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

        //有多少个子view
        int count = getChildCount();
        //记录当前行的宽度
        int lineW = 0;
        //记录每个子View的宽高
        int tw = 0;
        int th = 0;
        //记录当前行的行高
        int lineH = 0;
        //记录此时viewgroup的高度与宽度
        int w = 0;
        int h = 0;
        //记录本行有多少个子view
        List<View> lineViews = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Once MAX_LINES rows are closed, later children are skipped and stay unmeasured.
            if (mAllViews.size() < MAX_LINES) {
                View child = getChildAt(i);
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                tw = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                th = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                //此时要换行了
                if (lineW + tw > measureWidth) {
                    w = Math.max(w, lineW);
                    h += lineH;
                    mAllViews.add(lineViews);
                    mLineHeight.add(lineH);
                    lineH = th;

                    //重新换行，记录新的一行的宽度
                    lineW = tw;
                    lineViews = new ArrayList<>();
                    lineViews.add(child);
                } else {
                    lineW = lineW + tw;
                    lineH = Math.max(lineH, th);
                    lineViews.add(child);
                }
                // The last child's row is never closed by a wrap, so its width and height are
                // added here.
                if (i == count - 1) {
                    w = Math.max(w, lineW);
                    h += lineH;
                }
            }
        }
        // Stores the still-open row so onLayout can place it.
        mLineHeight.add(lineH);
        mAllViews.add(lineViews);
        // EXACTLY keeps the parent's size; AT_MOST and UNSPECIFIED take the content size w by h.
        setMeasuredDimension((sizeWidth == MeasureSpec.EXACTLY) ? measureWidth : w,
                sizeHeight == MeasureSpec.EXACTLY ? measureHeight : h);
    }
}
