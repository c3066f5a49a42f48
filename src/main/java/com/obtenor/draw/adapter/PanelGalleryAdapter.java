/*
 * Shows the pages of a PanelManager as RecyclerView rows, each a PanelPageLayout holding a
 * PanelGlView sized to the manager. There is one row when the manager is not in fixed-page mode
 * and pageCount rows when it is. While setUpdating(true) is in effect, the last computed count is
 * returned unchanged. Binding decides which row shows the live panel and which shows an image, and
 * points the manager at the live row's GL view. Every created GL view is kept in views, and
 * getViews returns a copy.
 */
package com.obtenor.draw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.R;
import com.obtenor.draw.views.PanelPageLayout;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.views.PanelGlView;

import java.util.ArrayList;
import java.util.List;

public class PanelGalleryAdapter extends RecyclerView.Adapter<PanelGalleryAdapter.PanelViewHolder> {

    private PanelManager manager = null;
    private Context context;
    private List<PanelGlView> views = new ArrayList<>();
    /**
     * False until the first bind that gets past the guard in onBindViewHolder.
     */
    private boolean mInit = false;

    /**
     * Refreshed only by a getItemCount call made while not updating.
     */
    private int mLastCount = 0;
    private boolean mUpdating = false;

    static class PanelViewHolder extends RecyclerView.ViewHolder {
        PanelGlView glView = null;
        PanelPageLayout pageLayout = null;

        public PanelViewHolder(PanelManager manager, View itemView) {
            super(itemView);

            glView = (PanelGlView)itemView.findViewById(R.id.panel);
            // Reads size and context from the manager directly, so the manager passed in must be
            // non-null.
            glView.init(manager.getContext(), manager.getWidth(), manager.getHeight(), manager);

            ImageView imageView = (ImageView)itemView.findViewById(R.id.image);

            pageLayout = (PanelPageLayout)itemView;

            // Gives the page layout the same manager the GL view was initialised with.
            pageLayout.manager = manager;
        }
    }

    public PanelGalleryAdapter(PanelManager manager, Context context){
        this.manager = manager;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // No manager means no rows.
        if(this.manager == null){
            return 0;
        }

        // Returns the frozen count so the row count does not change while the pages are being
        // updated.
        if(mUpdating){
            return mLastCount;
        }

        int count = 0;
        if(!this.manager.isFixedPageMode()){
            count = 1;

        }else{
            count = this.manager.pageCount();
        }

        mLastCount = count;

        return count;
    }

    public int getLastItemCount(){
        return mLastCount;
    }

    public List<PanelGlView> getViews() {
        return new ArrayList<>(this.views);
    }

    public void setUpdating(boolean updating){
        this.mUpdating = updating;
    }

    @Override
    public void onBindViewHolder(PanelViewHolder holder, int index) {
        final PanelGlView view = holder.glView;

        if(this.manager!=null){
            // set a default view ...
            if(index == 0 && this.manager.getView()==null){
                this.manager.setView(view);
            }
        }

        // With zero pages the bind stops here, even though non-fixed mode still reports one row.
        if(this.context==null || holder==null || this.manager==null || this.manager.pageCount() == 0){
            return;
        }

        view.setPageIndex(index);
        holder.pageLayout.index = index;

        if(this.manager.isFixedPageMode()) {
            // For example, with current page 2, row 2 shows the panel and becomes the manager's
            // view, while rows 0, 1 and 3 show images.
            if(index == this.manager.getCurrentPageIndex()) {
                holder.pageLayout.showPanel();

                if(this.manager.getView() != view){
                    this.manager.setView(view);
                }
            }else{
                holder.pageLayout.showImage();
            }
        }else{
            if(index == 0){
                this.manager.setView(view);
                holder.pageLayout.showPanel();
            }
        }

        // mInit is set after the first bind that passes the guard, whatever its index. This branch
        // can therefore fire only when that first bind is index 0.
        if(!mInit && index == 0){
            this.manager.setView(view);
            holder.pageLayout.showPanel();
        }

        mInit = true;
    }

    @Override
    public PanelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if(this.context==null)
            return null;

        View view = LayoutInflater.from(context).inflate(R.layout.note_page_item, parent, false);

        PanelViewHolder holder = new PanelViewHolder(this.manager, view);

        // Each created GL view is appended and never removed in this class.
        this.views.add(holder.glView);

        return holder;
    }
}
