/*
 * Shows a fixed-size thumbnail for each PanelManager page in a RecyclerView. onBindViewHolder
 * records the page in the holder and renders it on a new thread with getSuitBitmap. The result is
 * applied on the UI thread only if the holder still shows that page. A click switches the
 * BaseActivity page and refreshes the previously selected row and the clicked row.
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

public class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.PreviewHolder>{
    private PanelManager mPanelmanager;
    private Context mContext;

    class PreviewHolder extends RecyclerView.ViewHolder{
        ImageView imageView = null;
        /**
         * Written on bind. The render callback compares it with its own page to detect that the
         * holder was rebound, and the click handler reads it.
         */
        int pageIndex = 0;
        Bitmap bitmap = null;

        public PreviewHolder(View itemView)
        {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mContext instanceof  BaseActivity){
                        BaseActivity baseActivity = (BaseActivity)mContext;
                        int oldp = baseActivity.getPageIndex();
                        // The old index is read before setPage, so both the row losing the
                        // selection and the row gaining it are rebound.
                        baseActivity.setPage(pageIndex);
                        PreviewAdapter.this.notifyItemChanged(oldp);
                        PreviewAdapter.this.notifyItemChanged(pageIndex);
                    }
                }
            });
        }
    }

    public PreviewAdapter(Context context, PanelManager panelManager)
    {
        mPanelmanager = panelManager;
        mContext = context;
    }

    private void renderBitmap(final int width,final int height,final int pageIndex,PreviewHolder previewHolder, Object argv) throws Exception{
        // Each render gets its own bitmap, so a render still running for a rebound holder never
        // draws into the bitmap on screen.
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mPanelmanager.getSuitBitmap(pageIndex, bitmap, width, height,true, true);
        Utils.runInUIThread(o->{
            if (previewHolder.pageIndex != pageIndex) {
                // The holder has been rebound to another page; drop this result.
                bitmap.recycle();
                return;
            }
            // The new bitmap is shown before the old one is recycled, so the ImageView never holds
            // a recycled bitmap.
            Bitmap old = previewHolder.bitmap;
            previewHolder.imageView.setImageBitmap(bitmap);
            if (old != null && !old.isRecycled()) {
                old.recycle();
            }
            previewHolder.bitmap = bitmap;
        });
    }

    @Override
    public int getItemCount() {
        return mPanelmanager.pageCount();
    }

    @Override
    public void onBindViewHolder(PreviewHolder previewHolder, int i) {
        previewHolder.pageIndex = i;
        if(previewHolder.imageView != null){
            // The size is the same for every row, whatever the orientation or page mode.
            int width = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_width);
            int height = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_height);
            Utils.runInNewThread(o->{
                renderBitmap(width, height, i,previewHolder,o);
            });
        }
    }

    @Override
    public PreviewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View preview = LayoutInflater.from(mContext).inflate(R.layout.preview_item,viewGroup,false);
        return new PreviewHolder(preview);
    }
}
