/*
 * Shows each PanelManager page as a thumbnail. Every bind records the page index on the holder and
 * renders that page into a new bitmap on a background thread. The bitmap is then handed to the UI
 * thread, which shows it only if the holder still displays that page and recycles the bitmap it
 * replaces. Tapping a row makes its page current through BaseActivity and refreshes the old and
 * the new rows. The delete icon forwards the position to the click listener, and the selection
 * highlight follows PanelManager's current page.
 */
package com.obtenor.draw.views.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.draw.views.RoundAngleImageView;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.utils.Utils;

public class MeetPreviewAdapter extends RecyclerView.Adapter<MeetPreviewAdapter.PreviewViewHolder> {

    private Context mContext;
    private PanelManager mPanelmanager;
    private OnItemClickListener listener;

    public MeetPreviewAdapter(Context context, PanelManager panelManager) {
        mPanelmanager = panelManager;
        mContext = context;
    }

    /**
     * Each call allocates its own bitmap, so a render still in flight never draws into a bitmap
     * that is on screen.
     */
    private void renderPreview(int width, int height, int pageIndex, PreviewViewHolder holder, Object o) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mPanelmanager.getSuitBitmap(pageIndex, bitmap, width, height, true, true);

        Utils.runInUIThread(o1 -> {
            if(holder.pageIndex != pageIndex) {
                // The holder has since been bound to another page; this render is no longer shown.
                bitmap.recycle();
            } else {
                // The old bitmap is recycled only after the ImageView has switched to the new one,
                // so the view never draws a recycled bitmap.
                Bitmap old = holder.bitmap;
                holder.imageView.setImageBitmap(bitmap);
                if(old != null && !old.isRecycled())
                    old.recycle();
                holder.bitmap = bitmap;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mPanelmanager.pageCount();
    }

    @Override
    public PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PreviewViewHolder(LayoutInflater.from(mContext).inflate(R.layout.meet_preview_item, parent, false));
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public void onBindViewHolder(final PreviewViewHolder holder, final int position) {
        // The click handler switches to this page, so it follows the page last bound to this
        // holder.
        holder.pageIndex = position;

        if(holder.imageView != null) {
            int width = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_width);
            int height = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_height);
            // Every bind starts a fresh render, even when the holder is bound to the same page
            // again.
            Utils.runInNewThread((o) -> renderPreview(width, height, position, holder, o));
        }

        if(holder.deletePanel != null) {
            holder.deletePanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured at bind time, and the listener must be set before a
                    // delete icon is tapped.
                    listener.onItemClick(v, position);
                }
            });
        }

        if(holder.pageNumber != null) {
            // Page numbers shown to the user start at 1.
            holder.pageNumber.setText(String.format("%d", (position + 1)));
        }

        // Holders are reused, so the highlight must also be cleared explicitly when the row is not
        // the current page.
        if(position == mPanelmanager.getCurrentPageIndex()) {
            holder.selectedState.setSelected(true);
        }
        else {
            holder.selectedState.setSelected(false);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    class PreviewViewHolder extends RecyclerView.ViewHolder {

        RoundAngleImageView imageView = null;
        ImageView deletePanel = null;
        TextView pageNumber = null;
        RelativeLayout selectedState;

        /**
         * The page last bound to this holder; the UI-thread render callback and the click handler
         * both compare against or use it.
         */
        int pageIndex = 0;
        Bitmap bitmap = null;

        public PreviewViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image_view);
            deletePanel = itemView.findViewById(R.id.delete_panel);
            pageNumber = itemView.findViewById(R.id.page_number);
            RelativeLayout layout = itemView.findViewById(R.id.preview_item);
            selectedState = itemView.findViewById(R.id.selected_state);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mContext instanceof BaseActivity) {
                        BaseActivity activity = (BaseActivity)mContext;
                        int oldPage = activity.getPageIndex();
                        // Refreshing both rows moves the highlight; for example, switching from
                        // page 2 to page 5 rebinds rows 2 and 5.
                        activity.setPage(pageIndex);
                        notifyItemChanged(oldPage);
                        MeetPreviewAdapter.PreviewViewHolder.this.getOuterAdapter().notifyItemChanged(pageIndex);
                    }
                }
            });
        }

        final MeetPreviewAdapter getOuterAdapter() {
            return MeetPreviewAdapter.this;
        }
    }

}
