/*
 * Lists every page held by the PanelManager as a thumbnail in a RecyclerView, each with a
 * one-based page number, a selected frame for the current page and a more button. onBindViewHolder
 * stores the position in the holder, picks the thumbnail size from the screen orientation and the
 * page mode, and starts renderPreview on a new thread. renderPreview draws into a new bitmap and
 * hands it to the UI thread, which shows it only if the holder still holds the same page. Item and
 * more-button clicks switch the BaseActivity page and refresh the old and new rows so the selected
 * frame moves.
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
import com.obtenor.paint.NotePage;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.utils.Utils;

public class MobilePreviewAdapter extends RecyclerView.Adapter<MobilePreviewAdapter.MobilePreviewHolder>{
    private PanelManager mPanelmanager;
    private Context mContext;
    private OnItemClickListener listener;
    class MobilePreviewHolder extends RecyclerView.ViewHolder{
        ImageView imageView = null;
        ImageView moreButton = null;
        TextView pageNumberView = null;
        /**
         * Page this holder shows. It is written on each bind and read by both click handlers and
         * by renderPreview's UI-thread callback.
         */
        int pageIndex = 0;
        /**
         * Bitmap currently shown in imageView. renderPreview recycles it when a newer bitmap for
         * the same page replaces it.
         */
        Bitmap bitmap = null;
        RelativeLayout imageLayout;

        public MobilePreviewHolder(View itemView)
        {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            moreButton = itemView.findViewById(R.id.more_action);
            pageNumberView = itemView.findViewById(R.id.page_number_view);
            RelativeLayout relativeLayout = itemView.findViewById(R.id.preview_item);
            imageLayout = itemView.findViewById(R.id.image_view_layout);
            // Click handlers are set once per holder and read pageIndex when clicked, so they
            // always act on the page most recently bound.
            itemView.setOnClickListener(view-> onPageClick(view));
            moreButton.setOnClickListener(view-> onMoreClick(view));
        }

        private void onPageClick(View view){
            if(mContext instanceof  BaseActivity){
                BaseActivity baseActivity = (BaseActivity)mContext;
                int oldp = baseActivity.getPageIndex();
                baseActivity.setPage(pageIndex);
                // Rebinding both rows moves the selected frame. For example, going from page 2 to
                // page 5 rebinds rows 2 and 5, and each checks the current index again in
                // onBindViewHolder.
                MobilePreviewAdapter.this.notifyItemChanged(oldp);
                MobilePreviewAdapter.this.notifyItemChanged(pageIndex);
            }
        }

        private void onMoreClick(View view){
            // The listener is called with the view and page index before the page switch, then the
            // page is switched and both rows are refreshed, as in onPageClick.
            MobilePreviewAdapter.this.listener.onItemClick(view,pageIndex);
            if(mContext instanceof  BaseActivity){
                BaseActivity baseActivity = (BaseActivity)mContext;
                int oldp = baseActivity.getPageIndex();
                baseActivity.setPage(pageIndex);
                MobilePreviewAdapter.this.notifyItemChanged(oldp);
                MobilePreviewAdapter.this.notifyItemChanged(pageIndex);
            }
        }
    }

    public MobilePreviewAdapter(Context context, PanelManager panelManager)
    {
        mPanelmanager = panelManager;
        mContext = context;
    }

    /**
     * Runs on a worker thread. argv is not read.
     */
    private void renderPreview(final int width,final int height,final int pageIndex, MobilePreviewHolder mobilePreviewHolder, Object argv) throws Exception{
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        NotePage notePage = mPanelmanager.getPage(pageIndex);
        // A missing page returns before the UI thread is involved, so the row keeps whatever image
        // it already had.
        if(notePage == null)
            return;
        // PDF mode is checked first, so it wins over fixed-page mode when both report true. If
        // neither holds, the screen bitmap for the page is used.
        if(mPanelmanager.isPdfPageMode()){
            mPanelmanager.getPdfPagePreview(mPanelmanager.getPdfRenderer(), mPanelmanager.getNoteInfo(),notePage, pageIndex,null,bitmap, width, height);
        }
        else if(mPanelmanager.isFixedPageMode()){
            mPanelmanager.getPagePreview(notePage,pageIndex,bitmap,width,height);
        }
        else{
            mPanelmanager.getScreenBitmap(pageIndex, bitmap,width,height);
        }
        // The holder may have been bound to another page while this render ran; the result is
        // then dropped.
        // The new bitmap is set before the old one is recycled, so the ImageView never draws a
        // recycled bitmap.
        Utils.runInUIThread(o->{
            if (mobilePreviewHolder.pageIndex != pageIndex) {
                bitmap.recycle();
                return;
            }
            Bitmap old = mobilePreviewHolder.bitmap;
            mobilePreviewHolder.imageView.setImageBitmap(bitmap);
            if (old != null && !old.isRecycled()) {
                old.recycle();
            }
            mobilePreviewHolder.bitmap = bitmap;
        });
    }

    @Override
    public int getItemCount() {
        return mPanelmanager.pageCount();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }


    @Override
    public void onBindViewHolder(MobilePreviewHolder mobilePreviewHolder, int position) {
        // Clicks act on this index, so it follows the page as soon as the holder is bound.
        mobilePreviewHolder.pageIndex = position;
        // The size is derived here. If preview_image_width were 160 px and preview_image_height
        // 120 px, a landscape screen outside fixed-page mode renders 160×120, and every other case
        // swaps them to 120×160.
        if(mobilePreviewHolder.imageView != null){
            int width = 0;
            int height = 0;

            // 横屏且非固定页模式时使用横向预览尺寸
            if (mContext.getResources().getDisplayMetrics().heightPixels <= mContext.getResources().getDisplayMetrics().widthPixels
                    && !mPanelmanager.isFixedPageMode())
            {
                width = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_width);
                height = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_height);
            }
            else
            {
                height = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_width);
                width = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_height);
            }

            // The lambda needs effectively final copies, because width and height are assigned in
            // two branches.
            int finalWidth = width;
            int finalHeight = height;
            Utils.runInNewThread(o->{
                renderPreview(finalWidth, finalHeight, position,mobilePreviewHolder,o);
            });
        }

        if(mobilePreviewHolder.pageNumberView != null){
            // Position 0 is labelled "1".
            mobilePreviewHolder.pageNumberView.setText(String.format("%d", position + 1));
        }

        // Selection is compared with the PanelManager's current index, while the click handlers
        // read the old index from BaseActivity.getPageIndex.
        if(position == mPanelmanager.getCurrentPageIndex()){
            mobilePreviewHolder.imageLayout.setSelected(true);
        }
        else{
            mobilePreviewHolder.imageLayout.setSelected(false);
        }
        // The more button is hidden in PDF page mode, so onMoreClick only runs for other modes.
        mobilePreviewHolder.moreButton.setVisibility(mPanelmanager.isPdfPageMode()? View.GONE:View.VISIBLE);
    }

    @Override
    public MobilePreviewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View preview = LayoutInflater.from(mContext).inflate(R.layout.mobile_preview_item,viewGroup,false);
        return new MobilePreviewHolder(preview);
    }

    @Override
    public void onViewRecycled(MobilePreviewHolder holder) {
        super.onViewRecycled(holder);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
