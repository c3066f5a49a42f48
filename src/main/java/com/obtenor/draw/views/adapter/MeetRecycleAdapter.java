/*
 * Lists PanelManager's recycled pages as thumbnails and restores a page when its row is tapped.
 * Each holder keeps one bitmap, created on first use. Every bind redraws that bitmap on a
 * background thread, then sets it on the ImageView on the UI thread if the holder still shows that
 * position. Restoring rebinds the whole list, because the recycled-page count drives getItemCount.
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

public class MeetRecycleAdapter extends RecyclerView.Adapter<MeetRecycleAdapter.ThumbnailViewHolder> {

    private Context mContext;
    private PanelManager mPanelmanager;
    private ImageView mEmptyImageView = null;

    public MeetRecycleAdapter(Context context, PanelManager panelManager) {
        mPanelmanager = panelManager;
        mContext = context;
    }

    private void renderThumbnail(ThumbnailViewHolder holder, int width, int height, int position, Object o) throws Exception {
        // The bitmap is created once per holder and reused, so its size is fixed by the first
        // bind.
        if(holder.bitmap == null)
            holder.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mPanelmanager.getPageRecycleBitmap(position, holder.bitmap, width, height);
        // A holder rebound during rendering skips posting, so a newer bind decides what is shown.
        if(holder.position != position) return;

        Utils.runInUIThread((o1) -> {
            holder.imageView.setImageBitmap(holder.bitmap);
        });
    }

    @Override
    public int getItemCount() {
        return mPanelmanager.getPageRecycleCount();
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThumbnailViewHolder(LayoutInflater.from(mContext).inflate(R.layout.preview_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ThumbnailViewHolder holder, final int position) {
        holder.position = position;

        if(holder.imageView != null) {
            int width = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_width);
            int height = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_height);
            Utils.runInNewThread((o) -> renderThumbnail(holder, width, height, position, o));

            if(position == 0) {
                mEmptyImageView = holder.imageView;
            }
        }
    }

    class ThumbnailViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView = null;
        int position = 0;
        Bitmap bitmap = null;

        public ThumbnailViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image_view);

            itemView.setOnClickListener(v -> restoreRecycledPage(v));
        }

        private void restoreRecycledPage(View v) {
            if(mContext instanceof BaseActivity) {
                // The restored page is the position last bound to this holder.
                mPanelmanager.restorePageFromRecyle(position);
                // A restore can change the item count and shift positions, so the whole list is
                // rebound rather than a single row.
                notifyDataSetChanged();
            }
        }
    }

}
