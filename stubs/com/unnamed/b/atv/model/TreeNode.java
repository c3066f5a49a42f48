/*
 * Stand-in for AndroidTreeView (com.unnamed.b.atv), not served by any registry: a node of the
 * tree (a value, its children, expanded or not) and the holder that makes the node's view.
 * Written from the callers: root(), addChild, setViewHolder, getLevel, isExpanded,
 * TreeNodeClickListener and BaseNodeViewHolder (context, createNodeView).
 */
package com.unnamed.b.atv.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TreeNode {
    private final Object mValue;
    private final List<TreeNode> children = new ArrayList<>();
    private TreeNode mParent;
    private BaseNodeViewHolder<?> mViewHolder;
    private TreeNodeClickListener mClickListener;
    private boolean mExpanded;

    public TreeNode(Object value) {
        mValue = value;
    }

    /** A node with no value, to hold the top-level nodes; it has no view of its own. */
    public static TreeNode root() {
        return new TreeNode(null);
    }

    public TreeNode addChild(TreeNode childNode) {
        childNode.mParent = this;
        children.add(childNode);
        return this;
    }

    public List<TreeNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public TreeNode getParent() {
        return mParent;
    }

    public boolean isRoot() {
        return mParent == null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public Object getValue() {
        return mValue;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public TreeNode setExpanded(boolean expanded) {
        mExpanded = expanded;
        return this;
    }

    /** 0 for the root, 1 for its children, and so on. */
    public int getLevel() {
        int level = 0;
        for (TreeNode n = mParent; n != null; n = n.mParent) {
            level++;
        }
        return level;
    }

    public TreeNode setViewHolder(BaseNodeViewHolder<?> viewHolder) {
        mViewHolder = viewHolder;
        if (viewHolder != null) {
            viewHolder.mNode = this;
        }
        return this;
    }

    public BaseNodeViewHolder<?> getViewHolder() {
        return mViewHolder;
    }

    public TreeNode setClickListener(TreeNodeClickListener listener) {
        mClickListener = listener;
        return this;
    }

    public TreeNodeClickListener getClickListener() {
        return mClickListener;
    }

    public interface TreeNodeClickListener {
        void onClick(TreeNode node, Object value);
    }

    /**
     * Makes the view of one node: the node's own view (createNodeView) above a container that
     * holds the children's views while the node is expanded.
     */
    public abstract static class BaseNodeViewHolder<E> {
        protected AndroidTreeView tView;
        protected TreeNode mNode;
        protected Context context;
        private View mView;
        private View mNodeView;
        private LinearLayout mChildren;

        public BaseNodeViewHolder(Context context) {
            this.context = context;
        }

        public abstract View createNodeView(TreeNode node, E value);

        /** The whole view of the node (made once): its own view and its children container. */
        @SuppressWarnings("unchecked")
        public View getView() {
            if (mView != null) {
                return mView;
            }
            LinearLayout wrapper = new LinearLayout(context);
            wrapper.setOrientation(LinearLayout.VERTICAL);
            mNodeView = createNodeView(mNode, (E) mNode.getValue());
            wrapper.addView(mNodeView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mChildren = new LinearLayout(context);
            mChildren.setOrientation(LinearLayout.VERTICAL);
            mChildren.setVisibility(View.GONE);
            wrapper.addView(mChildren, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mView = wrapper;
            return mView;
        }

        /** The node's own view, without its children (made by getView). */
        public View getNodeView() {
            getView();
            return mNodeView;
        }

        /** The container of the children's views. */
        public ViewGroup getNodeItemsView() {
            getView();
            return mChildren;
        }

        public boolean isInitialized() {
            return mView != null;
        }

        public void setTreeViev(AndroidTreeView treeView) {
            tView = treeView;
        }

        public AndroidTreeView getTreeView() {
            return tView;
        }

        /** Called when the node is expanded (true) or collapsed (false). */
        public void toggle(boolean active) {
        }
    }
}
