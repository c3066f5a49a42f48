/*
 * Binds a list of note file paths to draggable rows, looking up each path's NoteInfo through
 * PanelManager to fill name, path, favorite and selection views. Directories get a folder icon.
 * Other paths get a thumbnail rendered on a background thread, saved to a disk cache and then
 * shown with Glide on the UI thread. Row clicks are forwarded to an optional OnItemClickListener.
 * The setters for isShow and isShowCollect only store state, so callers must trigger a rebind
 * before rows reflect a change.
 */
package com.obtenor.draw.file.dragView;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.Utils;

import java.io.File;
import java.util.List;

public class ItemAdapter extends DragItemAdapter<String, ItemAdapter.ViewHolder> {

    private int mGrabHandleId;
    private int mLayoutId;
    private boolean mDragOnLongPress;
    private boolean tile;
    /**
     * Selection mode: -2 hides the selection area, -1 shows it with nothing chosen, and any other
     * value is the position drawn as selected.
     */
    private int isShow = -2;
    private boolean isShowCollect = true;
    private Context context;
    private PanelManager mPanelManager;
    private ItemAdapter.OnItemClickListener mOnItemClickListener;

    public ItemAdapter(PanelManager panelManager, List<String> list, int layoutId, int grabHandleId, boolean dragOnLongPress, boolean tile) {
        this.mLayoutId = layoutId;
        this.mGrabHandleId = grabHandleId;
        this.mDragOnLongPress = dragOnLongPress;
        this.context = panelManager.getContext();
        this.tile = tile;
        this.mPanelManager = panelManager;
        setItemList(list);
    }

    public interface OnItemClickListener {
        void onSelectClick(ItemAdapter.ViewHolder holder, int position);

        void onCollectClick(ItemAdapter.ViewHolder holder, int position);

        void onItemClicked(ItemAdapter.ViewHolder holder, int position);
    }

    public void setOnItemClickListener(ItemAdapter.OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void showCollectView(boolean show) {
        this.isShowCollect = show;
    }

    public void showSelectView(int position) {
        isShow = position;
    }

    @Override
    public long getUniqueItemId(int position) {
        return position;
    }

    @Override
    public ItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ItemAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Guards against a position outside the current list, which can happen while items are
        // being dragged or replaced.
        if (position < 0 || position >= mItemList.size()) {
            return;
        }
        String path = mItemList.get(position);
        NoteInfo noteInfo = mPanelManager.getNoteInfo(path);
        // Without note info the bind stops here, so the recycled holder keeps whatever an earlier
        // bind set on it.
        if (noteInfo == null) {
            return;
        }

        if (isShowCollect) {
            holder.collectLayout.setVisibility(View.VISIBLE);
            if (noteInfo.favor) {
                holder.collect.setActivated(true);
            } else {
                holder.collect.setActivated(false);
            }
        } else {
            holder.collectLayout.setVisibility(View.GONE);
        }

        // The path tag is what showThumbnail compares against, so a thumbnail that finishes after
        // this holder is rebound to another path is dropped.
        holder.itemView.setTag(mItemList.get(position));
        // Tiled layouts do not fill the path text.
        if (!tile) {
            holder.mPath.setText(path);
        }

        File file = new File(path);
        if (file.isDirectory()) {
            holder.imageView.setImageResource(R.drawable.ic_folder);
            holder.mName.setText(noteInfo.getName(path));
        } else {
            holder.mName.setText(noteInfo.getName(path));
            // Rendering runs off the UI thread, and the holder is passed along so the result can
            // be checked against its tag before display.
            Utils.runInNewThread(o -> loadThumbnail(holder, noteInfo, path, o));
        }

        // With isShow 3, row 3 shows the check icon and an activated background, while every other
        // row shows the area unchecked.
        if (isShow == -1) {
            holder.selectLayout.setVisibility(View.VISIBLE);
            holder.icSelect.setVisibility(View.GONE);
            holder.selectView.setActivated(false);
        } else if (isShow == -2) {
            holder.selectLayout.setVisibility(View.GONE);
        } else {
            holder.selectLayout.setVisibility(View.VISIBLE);
            if (isShow == position) {
                holder.icSelect.setVisibility(View.VISIBLE);
                holder.selectView.setActivated(true);
            } else {
                holder.icSelect.setVisibility(View.GONE);
                holder.selectView.setActivated(false);
            }
        }

        // The listeners capture the position from bind time, not a position looked up at click
        // time.
        holder.selectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onSelectClick(holder, position);
                }
            }
        });

        holder.collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onCollectClick(holder, position);
                }
            }
        });

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClicked(holder, position);
                }
            }
        });
    }

    // Uses the cached thumbnail when it is newer than the note, otherwise renders and caches a new one.
    private void loadThumbnail(ViewHolder holder, NoteInfo noteInfo, String file, Object obj) throws Exception {
        try {
            // The cache file is named after noteInfo.date, so notes with an equal date share one
            // cache file.
            holder.cacheName = "" + noteInfo.date;
            String cachePath = BaseActivity.NOTE_THUMB + noteInfo.date;
            holder.cachePath = cachePath;

            File thumb = new File(cachePath);
            // The cache is reused only if it was written after the note's date; for example, date
            // 1000 with a file modified at 2000 is reused, but a file modified at 1000 is rendered
            // again.
            if (thumb.exists() && thumb.lastModified() > noteInfo.date) {
                this.showThumbnail(holder, file, cachePath);
            } else {
                int page_width = NoteInfo.A4_Page.width;
                int page_height = NoteInfo.A4_Page.height;

                // Locking on the holder keeps two background loads for the same row from using
                // holder.bitmap at the same time; the current bitmap is passed in and the returned
                // one stored back.
                synchronized (holder) {
                holder.bitmap = mPanelManager.getNotePreview(file, holder.bitmap, context.getResources().getDimensionPixelOffset(R.dimen.preview_height)
                        , context.getResources().getDimensionPixelOffset(R.dimen.preview_width), page_width, page_height);
                // The bitmap is recycled only after a successful save; on failure it stays in
                // holder.bitmap and is handed to the next getNotePreview call. Display reads the
                // saved file, not this bitmap.
                if (BitmapUtils.saveBitmapToFile(holder.bitmap, cachePath)) {
                    this.showThumbnail(holder, file, cachePath);
                    holder.bitmap.recycle();//recycle bitmap
                    holder.bitmap = null;
                }
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so a failed render leaves the row's previous image in place.
            e.printStackTrace();
        }
    }

    /**
     * Holds the row's views plus thumbnail state (bitmap, cache name and path) that the background
     * loader writes.
     */
    public class ViewHolder extends DragItemAdapter.ViewHolder {
        TextView mName;
        TextView mPath;
        ImageView imageView;
        ImageView icSelect;
        Bitmap bitmap = null;
        ImageView collect = null;
        String cacheName = "";
        String cachePath = "";
        RelativeLayout selectLayout = null;
        RelativeLayout selectView = null;
        RelativeLayout itemLayout = null;
        LinearLayout collectLayout = null;

        ViewHolder(final View itemView) {
            // The grab handle id and long-press flag come from the adapter's constructor
            // arguments.
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mName = itemView.findViewById(R.id.text_file_name);
            mPath = itemView.findViewById(R.id.text_file_path);
            imageView = itemView.findViewById(R.id.image_file_image);
            icSelect = itemView.findViewById(R.id.ic_select);
            collect = itemView.findViewById(R.id.collect);
            collectLayout = itemView.findViewById(R.id.collect_layout);
            selectLayout = itemView.findViewById(R.id.select);
            selectView = itemView.findViewById(R.id.select_view);
            itemLayout = itemView.findViewById(R.id.note_item);
        }

        /**
         * Left empty because clicks are handled by the listeners set in onBindViewHolder.
         */
        @Override
        public void onItemClicked(View view) {

        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Returning true consumes the long click.
            return true;
        }
    }

    /**
     * Posts a Glide load of any image path to the UI thread, returning early when the context,
     * path or view is null.
     */
    private void showPicture(ImageView view, String workPath) {
        if (context == null || workPath == null || view == null) {
            return;
        }

        Utils.runInUIThread((Object obj) -> {
            loadImage(workPath, view, obj);
        });
    }

    // Shows the thumbnail only if the holder is still bound to the same note.
    private void showThumbnail(ViewHolder holder, String file, String cachePath) {
        if (context == null) {
            return;
        }
        Utils.runInUIThread((Object obj) -> {
            // Skips the load if the holder was rebound to a different path while the thumbnail was
            // rendering.
            if (file.equals(holder.itemView.getTag())) {
                loadImage(cachePath, holder.imageView, obj);
            }
        });
    }

    private void loadImage(String path, ImageView view, Object obj) throws Exception {
        DrawableTypeRequest<String> mRequestBuilder = Glide.with(context)
                .load(path);
        // Both Glide caches are turned off because a rewritten cache file keeps the same path, so
        // an image cached under that path could show the old thumbnail.
        mRequestBuilder.skipMemoryCache(true);
        mRequestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
        mRequestBuilder.into(view);
    }
}
