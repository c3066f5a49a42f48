/*
 * Binds file entries to list rows. Folders (type 2) get a category icon and their name. Notes
 * (type 7) get a note icon, a trimmed name and a preview rendered off the UI thread. The path text
 * appears only outside tile mode. The collect button and the selection overlay are switched by
 * adapter state that is read on every bind, so callers change the state and then refresh the list.
 * Taps on either control go to one registered listener, along with the row's holder and position.
 */
package com.obtenor.draw.file.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.filepicker.model.FileItem;
import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.utils.Utils;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

public class NoteListAdapter extends CommonAdapter<FileItem> {

    private boolean tile;
    private Context context;
    private PanelManager mPanelManager;

    public NoteListAdapter(Context context, int layoutId,  List<FileItem> list, boolean tile, PanelManager panelManager){
        super(context, layoutId, list);
        this.context = context;
        this.tile = tile;
        this.mPanelManager = panelManager;
    }

    /**
     * These are overwritten on every convert call, so after a bind they point at the views of the
     * row bound last, not at any particular item.
     */
    private RelativeLayout selectLayout = null;
    private LinearLayout collectLayout = null;
    private ImageView collect = null;

    // -1 显示选择框，-2 隐藏选择框，其他值为选中的位置
    private int isShow = -2;
    /**
     * When false, convert hides the collect area. When true, the button's activated state mirrors
     * FileItem.isSelected().
     */
    private boolean isShowCollect = true;

    // 将图标设置到列表项中
    @Override
    protected void convert(ViewHolder holder, FileItem fileItem, int position) {

        collect = (ImageView) holder.getView(R.id.collect);
        collectLayout = (LinearLayout) holder.getView(R.id.collect_layout);

        //收藏按钮
        if (isShowCollect) {
            collectLayout.setVisibility(View.VISIBLE);
            if (fileItem.isSelected()) {
                collect.setActivated(true);
            } else {
                collect.setActivated(false);
            }
        } else {
            collectLayout.setVisibility(View.GONE);
        }
        if (!tile) {
            holder.setText(R.id.text_file_path, fileItem.getPath());
        }

        // Tags the row with the item it now shows, so loadPreview can tell on the UI thread
        // whether the row has since been rebound to another item.
        holder.getConvertView().setTag(R.id.image_file_image, fileItem);
        switch (fileItem.getType()) {
            case 2:
                holder.setImageResource(R.id.image_file_image, R.mipmap.ic_file_tab_category);
                holder.setText(R.id.text_file_name, fileItem.getName());
                break;
            case 7:
                holder.setImageResource(R.id.image_file_image, R.drawable.ic_note);
                // Drops the last four characters of the name; for example, a 12-character name
                // shows its first 8.
                holder.setText(R.id.text_file_name, fileItem.getName().substring(0, fileItem.getName().length() - 4));
                // The preview is rendered on a new thread, and the icon set above stays until it
                // arrives.
                Utils.runInNewThread( unused -> loadPreview(fileItem, holder, unused));
                break;
        }

        selectLayout = (RelativeLayout) holder.getView(R.id.select);
        if (isShow == -1) {
            selectLayout.setVisibility(View.VISIBLE);
            holder.getView(R.id.ic_select).setVisibility(View.GONE);
            holder.getView(R.id.select_view).setActivated(false);
        } else if (isShow == -2) {
            selectLayout.setVisibility(View.GONE);
        } else {
            selectLayout.setVisibility(View.VISIBLE);
            if (isShow == position) {
                holder.getView(R.id.ic_select).setVisibility(View.VISIBLE);
                holder.getView(R.id.select_view).setActivated(true);
            } else {
                holder.getView(R.id.ic_select).setVisibility(View.GONE);
                holder.getView(R.id.select_view).setActivated(false);
            }
        }

        //选定文件
        selectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onSelectClick(holder, position);
                }
            }
        });

        //收藏文件
        collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onCollectClick(holder, position);
                }
            }
        });
    }

    private void loadPreview(FileItem fileItem, ViewHolder holder, Object unused) throws Exception {
        try {
            String path = fileItem.getPath();
            Bitmap reuseBitmap = null;
            int height = context.getResources().getDimensionPixelOffset(R.dimen.preview_height);
            int width = context.getResources().getDimensionPixelOffset(R.dimen.preview_width);
            // The preview size comes from dimension resources, and the panel's current size is
            // passed alongside it to getNotePreview.
            int panelWidth = mPanelManager.getWidth();
            int panelHeight = mPanelManager.getHeight();

            Bitmap bitmap = mPanelManager.getNotePreview(path, reuseBitmap, height, width, panelWidth, panelHeight);

            // This is an identity check against the tag set in convert. If the row now shows
            // another item, the bitmap is dropped, so a late preview never lands on a recycled
            // row.
            Utils.runInUIThread((unused2)-> { if (holder.getConvertView().getTag(R.id.image_file_image) == fileItem) holder.setImageBitmap(R.id.image_file_image, bitmap); /* Update UI */});

        } catch (Exception e) {
            // Failures are only printed, and the row keeps its note icon.
            e.printStackTrace();
        }
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void showCollectView(boolean isShow) {
        this.isShowCollect = isShow;
    }

    /**
     * Takes -1, -2 or a position, as described on the field; the change shows after the list is
     * refreshed.
     */
    public void showSelectView(int isShow) {
        this.isShow = isShow;
    }

    public interface OnItemClickListener {

        /** 选中 */
        void onSelectClick(ViewHolder viewHolder, int position);

        /** 收藏 */
        void onCollectClick(ViewHolder viewHolder, int position);
    }

}
