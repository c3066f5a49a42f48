package com.obtenor.draw.file.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.obtenor.draw.R;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import app.filepicker.model.FileItem;

import java.util.List;

/**
 * Items of the file pickers' lists and grids: an icon and the name, and in the list the path.
 * In mode 0 (browsing folders) the icon follows each item's type (FileUtils2's codes: storage,
 * USB, folder, picture, music, video, document, note, PDF); in mode 1 (the picture library)
 * every item shows its picture; any other mode shows the document icon for files.
 */
public class FileAdapter extends CommonAdapter<FileItem> {

    private final Context context;
    private final int mode;
    private final boolean isGrid;

    public FileAdapter(Context context, int layoutId, List<FileItem> datas, int mode, boolean isGrid) {
        super(context, layoutId, datas);
        this.context = context;
        this.mode = mode;
        this.isGrid = isGrid;
    }

    @Override
    protected void convert(ViewHolder holder, FileItem item, int position) {
        holder.setText(R.id.text_file_name, item.getName());
        // folders and volumes show their name only; files in the list show their path too
        boolean showPath = !isGrid && item.getType() > 2;
        holder.setText(R.id.text_file_path, showPath ? item.getPath() : "");
        holder.setVisible(R.id.text_file_path, showPath);

        int type = item.getType();
        if (mode == 1 && type > 2) {
            type = 3;
        } else if (mode != 0 && mode != 1 && type > 2) {
            type = 6;
        }
        switch (type) {
            case 0:
                holder.setImageResource(R.id.image_file_image, R.mipmap.ic_inner_storage);
                break;
            case 1:
                holder.setImageResource(R.id.image_file_image, R.mipmap.ic_u_disk);
                break;
            case 2:
                holder.setImageResource(R.id.image_file_image, R.mipmap.ic_file_tab_category);
                break;
            case 3:
                showPicture(holder, item, R.mipmap.ic_file_tab_picture);
                break;
            case 4:
                holder.setImageResource(R.id.image_file_image, R.mipmap.ic_file_tab_music);
                break;
            case 5:
                showPicture(holder, item, R.mipmap.ic_file_tab_video);
                break;
            case 7:
                holder.setImageResource(R.id.image_file_image, R.mipmap.ic_file_tab_ncc);
                break;
            default:
                holder.setImageResource(R.id.image_file_image, R.mipmap.ic_file_tab_doc);
                break;
        }
    }

    /** A thumbnail of the picture or video, the kind's icon until it is loaded. */
    private void showPicture(ViewHolder holder, FileItem item, int placeholder) {
        DrawableTypeRequest<String> request = Glide.with(context).load(item.getPath());
        request.placeholder(placeholder);
        request.centerCrop();
        request.into((ImageView) holder.getView(R.id.image_file_image));
    }
}
