/*
 * Shows template notes in a RecyclerView, each row with a name from PanelManager and a thumbnail.
 * Thumbnails come from a cache file named by the MD5 of the note path. When that file is missing
 * or not newer than the note, a preview is rendered, saved there and then loaded with Glide.
 * Rendering runs on a new thread per bind, and the holder's boundPath decides whether a finished
 * thumbnail is still shown. Taps and long presses update the selection state, notify the affected
 * rows and report the item to one listener.
 */
package com.obtenor.draw.file.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import app.filepicker.model.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.ViewHolder> {

    private List<FileItem> fileInfoList = new ArrayList<>();

    /**
     * -1 means no row is selected; otherwise it is the position whose image is drawn activated.
     */
    private int selectIndex = -1;
    private OnItemClickListener listener = null;

    /**
     * Turned on by a long press and turned off only through setShowSelectView; while on, every row
     * shows its select view.
     */
    private boolean showSelectView = false;
    private Context context;
    private PanelManager mPanelManager;

    public TemplateAdapter(Context context, List<FileItem> fileInfoList, PanelManager panelManager) {
        this.context = context;
        this.mPanelManager = panelManager;
        this.fileInfoList = fileInfoList;
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    public boolean isShowSelectView() {
        return showSelectView;
    }

    public interface OnItemClickListener {

        void onItemClick(FileItem fileItem);

        void onLongItemClick(FileItem fileItem);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
    }

    public void setShowSelectView(boolean showSelect) {
        this.showSelectView = showSelect;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView name;
        ViewGroup root;
        View selectView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.name);
            root = (ViewGroup) itemView.findViewById(R.id.root);
            selectView = itemView.findViewById(R.id.select_view);
        }

        /**
         * Scratch state for loadThumbnail, guarded by synchronizing on the holder, since repeated
         * binds can start several loader threads for one holder.
         */
        String cacheName = "";
        String cachePath = "";
        /**
         * When saving fails, this is kept and passed back to getNotePreview as its bitmap
         * argument; it is cleared after a successful save.
         */
        Bitmap bitmap = null;

        /**
         * Path of the note this holder is currently bound to, set on the UI thread in onBindViewHolder.
         */
        String boundPath = "";
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.template_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        if (selectIndex == position) {
            holder.imageView.setActivated(true);
        } else {
            holder.imageView.setActivated(false);
        }

        if (isShowSelectView()) {
            holder.selectView.setVisibility(View.VISIBLE);
        } else {
            holder.selectView.setVisibility(View.GONE);
        }

        // 获取当前项的实例
        FileItem fileItem = fileInfoList.get(position);

        // Resets to the note icon so a recycled holder does not show the previous item's thumbnail
        // while the new one loads.
        holder.imageView.setImageResource(R.drawable.ic_note);
        holder.name.setText(mPanelManager.getTemplateName(fileItem.getPath()));

        // Set before the loader starts, so once a holder is rebound, an older load fails the
        // display check and its image is skipped.
        holder.boundPath = fileItem.getPath();
        Utils.runInNewThread((unused)-> { loadThumbnail(holder, fileItem, unused); });

        /* 点击事件 */
        holder.root.setOnClickListener((view) -> { handleItemClick(fileItem, position, view); });
        holder.selectView.setOnClickListener((view) -> { handleSelectClick(fileItem, position, view); });
        holder.root.setOnLongClickListener((view) -> { return handleLongItemClick(fileItem, position, view);});
    }

    /**
     * Notifies the old selected row before changing selectIndex, then the new one, so both rows
     * rebind. Moving from 2 to 5 redraws rows 2 and 5.
     */
    private void handleItemClick(FileItem fileItem, int position, View view) {
        listener.onItemClick(fileItem);
        notifyItemChanged(selectIndex);
        setSelectIndex(position);
        notifyItemChanged(position);
    }

    /**
     * Makes the same selection move as a tap, but reports it through onLongItemClick.
     */
    private void handleSelectClick(FileItem fileItem, int position, View view) {
        listener.onLongItemClick(fileItem);
        notifyItemChanged(selectIndex);
        setSelectIndex(position);
        notifyItemChanged(position);
    }

    /**
     * A full refresh is used because turning on the select view changes every row. Returning true
     * consumes the long press, so no click follows.
     */
    private boolean handleLongItemClick(FileItem fileItem, int position, View view) {
        setShowSelectView(true);
        listener.onLongItemClick(fileItem);
        setSelectIndex(position);
        notifyDataSetChanged();
        return true;
    }

    private void loadThumbnail(ViewHolder holder, FileItem fileItem, Object unused) throws Exception {
        // The lock is held across render and save, so two loads for the same holder never use
        // cachePath or bitmap at the same time.
        synchronized (holder) {
        try {
            holder.cacheName = Utils.getMD5(fileItem.getPath());
            holder.cachePath = BaseActivity.NOTE_THUMB + holder.cacheName;

            File cacheshow = new File(holder.cachePath);
            //缓存文件存在且比笔记文件新
            if (cacheshow.exists() && cacheshow.lastModified() > fileItem.getTime()) {
                showIfBound(holder, fileItem.getPath(), holder.cachePath);
            } else {
                XLog.dbg("load: " + fileItem.getPath());
                // The note is rendered against A4 page dimensions at the preview image size from
                // resources.
                int saveWidth = NoteInfo.A4_Page.width;
                int saveHeight = NoteInfo.A4_Page.height;
                String path = fileItem.getPath();
                int height = context.getResources().getDimensionPixelOffset(R.dimen.preview_image_height);
                int width = context.getResources().getDimensionPixelOffset(R.dimen.preview_image_width);

                holder.bitmap = mPanelManager.getNotePreview(path, holder.bitmap,
                        height, width, saveWidth, saveHeight);

                boolean saved = BitmapUtils.saveBitmapToFile(holder.bitmap, holder.cachePath);

                // If saving fails, nothing is displayed and the bitmap stays in the holder.
                if (saved) {
                    showIfBound(holder, fileItem.getPath(), holder.cachePath);
                    holder.bitmap.recycle();
                    holder.bitmap = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
    }

    private void showPicture(ImageView imageView, String path) {
        if (context == null || path == null || imageView == null) {
            return;
        }
        Utils.runInUIThread((unused)->{ displayImage(path, imageView, unused);});
    }

    private void showIfBound(ViewHolder holder, String notePath, String cachePath) {
        if (context == null || cachePath == null || holder.imageView == null) {
            return;
        }
        // Only shown if the holder is still bound to the same note when the UI thread runs it.
        Utils.runInUIThread((unused)->{
            // Compares paths rather than items, so a rebind to a different FileItem with the same
            // path still receives the image.
            if (notePath.equals(holder.boundPath)) {
                displayImage(cachePath, holder.imageView, unused);
            }
        });
    }

    private void displayImage(String path, ImageView imageView, Object unused) throws Exception {
        DrawableTypeRequest<String> requestBuilder = Glide.with(context).load(path);
        // With both caches off, a cache file rewritten under the same path is read fresh instead
        // of showing an older copy.
        requestBuilder.skipMemoryCache(true);
        requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestBuilder.into(imageView);
    }

    @Override
    public int getItemCount() {
        return fileInfoList.size();
    }
}
