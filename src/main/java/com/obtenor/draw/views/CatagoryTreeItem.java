/*
 * Builds the row view for one catalog entry in a tree drawn by AndroidTreeView. The entry's title
 * is indented according to its depth. Entries that have child entries get a toggle icon, which
 * expands or collapses the node through the tree view passed to the constructor. That tree view
 * must be the one that holds the node, because the click handler calls it directly.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obtenor.draw.R;
import com.obtenor.paint.gson.PdfCatalog;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

public class CatagoryTreeItem extends TreeNode.BaseNodeViewHolder<PdfCatalog> {
    private AndroidTreeView androidTreeView = null;

    public CatagoryTreeItem(AndroidTreeView treeView, Context context) {
        super(context);
        this.androidTreeView = treeView;
    }

    @Override
    public View createNodeView(final TreeNode node, PdfCatalog catalog) {
        final View view = LayoutInflater.from(context).inflate(R.layout.catagory_tree, null, false);
        TextView tvValue = (TextView) view.findViewById(R.id.value);
        String indent = catalog.title;
        // Level 1 gets no indent, and each deeper level prepends four spaces, so a level-3 title
        // starts with eight spaces.
        for (int i = 1; i < node.getLevel(); i++) {
            indent = "    " + indent;
        }
        tvValue.setText(indent);

        final SvgView expandView = (SvgView) view.findViewById(R.id.expand);
        // kids must not be null; leaf entries hide the toggle entirely.
        if (catalog.kids.isEmpty()) {
            expandView.setVisibility(View.GONE);
        } else {
            expandView.setVisibility(View.VISIBLE);
            expandView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The icon is swapped before the node changes state, so it shows the action
                    // the next click will take: a node being collapsed gets the expand icon.
                    if (node.isExpanded()) {
                        expandView.setVectorDrawable(R.drawable.ic_tree_expand);
                        androidTreeView.collapseNode(node);
                    } else {
                        expandView.setVectorDrawable(R.drawable.ic_tree_shrink);
                        androidTreeView.expandNode(node);
                    }
                }
            });
        }
        return view;
    }
}
