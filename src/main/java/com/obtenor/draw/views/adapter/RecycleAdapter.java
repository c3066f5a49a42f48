/*
 * Shows thumbnails of pages in the PanelManager's recycle list, and restores a page when its row
 * is clicked. onBindViewHolder records the position in the holder and renders on a new thread into
 * a bitmap owned by the holder. Once drawn, the bitmap is set on the ImageView on the UI thread.
 * After a restore, the whole list is rebound, because the count from getPageRecycleCount and the
 * positions may change.
 */
package com.obtenor.draw.views.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.utils.Utils;

public class RecycleAdapter extends RecyclerView.Adapter<RecycleAdapter.RecycleHolder>{
    private PanelManager mPanelmanager;
    private Context mContext;
    private ImageView mEmptyImageView = null;

    class RecycleHolder extends RecyclerView.ViewHolder{
        ImageView imageView = null;
        int pageIndex = 0;
        /**
         * Created on the holder's first render, then reused and redrawn for every later page bound
         * to this holder.
         */
        Bitmap bitmap = null;

        public RecycleHolder(View itemView)
        {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            itemView.setOnClickListener(view-> restorePageOnClick(view));
        }

        private void restorePageOnClick(View view){
            if(mContext instanceof BaseActivity){
                mPanelmanager.restorePageFromRecyle(pageIndex);
                // The full refresh rebinds every row, because a restore can change the count and
                // the position of each remaining page.
                notifyDataSetChanged();
            }
        }
    }

    public RecycleAdapter(Context context, PanelManager panelManager)
    {
        mPanelmanager = panelManager;
        mContext = context;
    }

    private void renderBitmap(RecycleHolder recycleHolder,final int width,final int height,final int pageIndex,Object arvg) throws Exception{
        // The size is fixed by the first render. Later renders pass the same dimension resources,
        // so the reused bitmap matches.
        if(recycleHolder.bitmap == null)
            recycleHolder.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mPanelmanager.getPageRecycleBitmap(pageIndex, recycleHolder.bitmap, width, height);
        // Skip when the holder has since been rebound to another position; bind owns the index.
        if(recycleHolder.pageIndex != pageIndex)
            return;
        Utils.runInUIThread(o->{
            recycleHolder.imageView.setImageBitmap(recycleHolder.bitmap);
        });
    }

    @Override
    public int getItemCount() {
        return mPanelmanager.getPageRecycleCount();
    }

    @Override
    public void onBindViewHolder(RecycleHolder recycleHolder, int i) {
        recycleHolder.pageIndex = i;
        if(recycleHolder.imageView != null){
            int width = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_width);
            int height = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_height);
            Utils.runInNewThread(o->{
                renderBitmap(recycleHolder, width, height, i,o);
            });
            // The image view of position 0 is kept in mEmptyImageView. It is reassigned whenever
            // position 0 is bound, and not read in this class.
            if(i == 0)
                mEmptyImageView = recycleHolder.imageView;

        }
    }

    @Override
    public RecycleHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View preview = LayoutInflater.from(mContext).inflate(R.layout.preview_item,viewGroup,false);
        return new RecycleHolder(preview);
    }
}
