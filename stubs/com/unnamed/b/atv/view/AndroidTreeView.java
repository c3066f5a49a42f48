/*
 * Stand-in for AndroidTreeView (com.unnamed.b.atv), not served by any registry: lays the nodes
 * of a TreeNode root out as nested views in a scroll view (each node's children in a container
 * below it, shown while it is expanded), expands and collapses nodes (optionally animated), and calls
 * the click listener with a clicked node and its value. Written from the callers: setRoot,
 * getView, setDefaultAnimation, setUse2dScroll, setDefaultNodeClickListener, expandNode,
 * collapseNode. A click on a node only calls the listener; expanding is left to expandNode.
 */
package com.unnamed.b.atv.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;

public class AndroidTreeView {
    private static final int ANIMATION_MS = 200;

    private final Context mContext;
    private TreeNode mRoot;
    private boolean mUseDefaultAnimation;
    private boolean use2dScroll;
    private TreeNode.TreeNodeClickListener nodeClickListener;

    public AndroidTreeView(Context context, TreeNode root) {
        mContext = context;
        mRoot = root;
    }

    public void setRoot(TreeNode root) {
        mRoot = root;
    }

    public void setDefaultAnimation(boolean defaultAnimation) {
        mUseDefaultAnimation = defaultAnimation;
    }

    /** Scroll sideways as well as up and down; takes effect on the next getView. */
    public void setUse2dScroll(boolean use2dScroll) {
        this.use2dScroll = use2dScroll;
    }

    public void setDefaultNodeClickListener(TreeNode.TreeNodeClickListener listener) {
        nodeClickListener = listener;
    }

    /** A new view of the whole tree: the root's children, each expanded one with its own. */
    public View getView() {
        LinearLayout items = new LinearLayout(mContext);
        items.setOrientation(LinearLayout.VERTICAL);
        if (mRoot != null) {
            for (TreeNode child : mRoot.getChildren()) {
                addNode(items, child);
            }
        }
        ScrollView scroll = new ScrollView(mContext);
        if (use2dScroll) {
            HorizontalScrollView sideways = new HorizontalScrollView(mContext);
            sideways.addView(items, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            scroll.addView(sideways, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            scroll.addView(items, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return scroll;
    }

    private void addNode(ViewGroup container, final TreeNode node) {
        TreeNode.BaseNodeViewHolder<?> holder = holderFor(node);
        View view = holder.getView();
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        container.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.getNodeView().setOnClickListener(v -> {
            TreeNode.TreeNodeClickListener listener = node.getClickListener() != null
                    ? node.getClickListener() : nodeClickListener;
            if (listener != null) {
                listener.onClick(node, node.getValue());
            }
        });
        if (node.isExpanded()) {
            fillChildren(node, holder);
            holder.getNodeItemsView().setVisibility(View.VISIBLE);
        }
    }

    /** The node's own holder, or a plain text row showing its value. */
    private TreeNode.BaseNodeViewHolder<?> holderFor(TreeNode node) {
        TreeNode.BaseNodeViewHolder<?> holder = node.getViewHolder();
        if (holder == null) {
            holder = new TreeNode.BaseNodeViewHolder<Object>(mContext) {
                @Override
                public View createNodeView(TreeNode n, Object value) {
                    TextView text = new TextView(context);
                    text.setText(String.valueOf(value));
                    int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
                    text.setPadding(pad * n.getLevel(), pad / 2, pad, pad / 2);
                    return text;
                }
            };
            node.setViewHolder(holder);
        }
        holder.setTreeViev(this);
        return holder;
    }

    private void fillChildren(TreeNode node, TreeNode.BaseNodeViewHolder<?> holder) {
        ViewGroup items = holder.getNodeItemsView();
        items.removeAllViews();
        for (TreeNode child : node.getChildren()) {
            addNode(items, child);
        }
    }

    public void expandNode(TreeNode node) {
        node.setExpanded(true);
        TreeNode.BaseNodeViewHolder<?> holder = holderFor(node);
        if (!holder.isInitialized()) {
            return; // shown expanded when its view is made
        }
        fillChildren(node, holder);
        holder.toggle(true);
        ViewGroup items = holder.getNodeItemsView();
        if (mUseDefaultAnimation) {
            animateOpen(items);
        } else {
            items.setVisibility(View.VISIBLE);
        }
    }

    public void collapseNode(TreeNode node) {
        node.setExpanded(false);
        TreeNode.BaseNodeViewHolder<?> holder = holderFor(node);
        if (!holder.isInitialized()) {
            return;
        }
        holder.toggle(false);
        ViewGroup items = holder.getNodeItemsView();
        if (mUseDefaultAnimation && items.getVisibility() == View.VISIBLE) {
            animateClose(items);
        } else {
            items.setVisibility(View.GONE);
        }
    }

    /** Grows the children container from no height to its measured height. */
    private static void animateOpen(final View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        int width = v.getParent() instanceof View ? ((View) v.getParent()).getWidth() : 0;
        v.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int target = v.getMeasuredHeight();
        lp.height = 0;
        v.setLayoutParams(lp);
        v.setVisibility(View.VISIBLE);
        ValueAnimator a = ValueAnimator.ofInt(0, target);
        a.setDuration(ANIMATION_MS);
        a.addUpdateListener(an -> {
            lp.height = (Integer) an.getAnimatedValue();
            v.setLayoutParams(lp);
        });
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.setLayoutParams(lp);
            }
        });
        a.start();
    }

    /** Shrinks the children container to no height, then hides it. */
    private static void animateClose(final View v) {
        final ViewGroup.LayoutParams lp = v.getLayoutParams();
        ValueAnimator a = ValueAnimator.ofInt(v.getHeight(), 0);
        a.setDuration(ANIMATION_MS);
        a.addUpdateListener(an -> {
            lp.height = (Integer) an.getAnimatedValue();
            v.setLayoutParams(lp);
        });
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.setLayoutParams(lp);
            }
        });
        a.start();
    }
}
