/*
 * Binds FileItem rows in a list: each row shows the item's name, optionally its path, and an icon
 * picked by the adapter's mode and, in mode 0, by the item's type. Picture and video rows load the
 * file itself into the icon view through Glide, with a placeholder while it loads. Other rows get
 * a fixed drawable. The mode and hidePath values are set once in the constructor and read on every
 * bind.
 */
package app.filepicker.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import app.filepicker.model.FileItem;
import app.resources2.DrawableIds;
import app.resources2.ViewIds;

import java.util.List;

public class FileAdapter2 extends com.zhy.adapter.abslistview.CommonAdapter<FileItem> {

  private Context context;

  /**
   * Picks the icon and path-visibility scheme in convert, and comes from the constructor's inner
   * argument. Values 0 to 5 are handled; for any other value convert leaves the icon as the
   * recycled view had it.
   */
  private int mode;
  /**
   * When true, convert neither writes the path text nor shows it again, so its content and
   * visibility stay as the layout or a recycled row left them.
   */
  private boolean hidePath;

  public FileAdapter2 ( Context context, int layoutId, List<FileItem> datas, int inner, boolean hidePath ) {
    super ( context, layoutId, datas );
    this.context = context;
    this.mode = inner;
    this.hidePath = hidePath;
  }

  @Override
  protected void convert ( com.zhy.adapter.abslistview.ViewHolder helper, FileItem item, int position ) {
    helper.setText ( ViewIds.text_file_name,item.getName () );
    if ( !hidePath ) {
      helper.setText ( ViewIds.text_file_path,item.getPath () );
    }
    switch ( mode ) {
      case 0:
        // Mode 0 hides the path for every row whatever hidePath says; the item's type then picks
        // the icon, and types 3 and 5 load the file as an image.
        helper.setVisible ( ViewIds.text_file_path,false );
        switch ( item.getType () ) {
          case 0:
            helper.setImageResource ( ViewIds.image_file_image,DrawableIds.ic_inner_storage );
            break;
          case 1:
            helper.setImageResource ( ViewIds.image_file_image,DrawableIds.ic_u_disk );
            break;
          case 2:
            helper.setImageResource ( ViewIds.image_file_image,DrawableIds.ic_file_tab_category );
            break;
          case 3:
            if ( item != null ) {
              showPicture ( helper,item,false );
            }
            break;
          case 4:
            helper.setImageResource ( ViewIds.image_file_image,DrawableIds.ic_file_tab_music );
            break;
          case 5:
            showPicture ( helper,item,true );
            break;
          case 6:
            helper.setImageResource ( ViewIds.image_file_image,DrawableIds.ic_file_tab_doc );
            break;
          case 7:
            helper.setImageResource ( ViewIds.image_file_image,DrawableIds.ic_file_tab_ncc );
            break;
          default:
            break;
        }
        break;
      case 1:
        if ( !hidePath ) {
          helper.setVisible ( ViewIds.text_file_path,true );
        }
        // Modes 1 and 3 both load the file's own image and differ only in the placeholder shown
        // until it arrives.
        showPicture ( helper,item,false );
        break;
      case 2:
        if ( !hidePath ) {
          helper.setVisible ( ViewIds.text_file_path,true );
        }
        helper.setImageResource ( ViewIds.image_file_image,DrawableIds.ic_file_tab_music );
        break;
      case 3:
        if ( !hidePath ) {
          helper.setVisible ( ViewIds.text_file_path,true );
        }
        showPicture ( helper,item,true );
        break;
      case 4:
        if ( !hidePath ) {
          helper.setVisible ( ViewIds.text_file_path,true );
        }
        helper.setImageResource ( ViewIds.image_file_image,DrawableIds.ic_file_tab_doc );
        break;
      case 5:
        if ( !hidePath ) {
          helper.setVisible ( ViewIds.text_file_path,true );
        }
        helper.setImageResource ( ViewIds.image_file_image,DrawableIds.ic_file_tab_ncc );
        break;
      default:
        break;
    }
  }

  /**
   * Loads the image at the item's path into the row's image view, center-cropped. showVideo picks
   * the video placeholder instead of the picture placeholder.
   */
  private void showPicture ( com.zhy.adapter.abslistview.ViewHolder helper,FileItem item,boolean showVideo ) {
    com.bumptech.glide.DrawableTypeRequest<String> e =
            Glide.with ( context ).load ( item.getPath () );
    e.placeholder ( showVideo ? DrawableIds.ic_file_tab_video : DrawableIds.ic_file_tab_picture );
    e.centerCrop ();
    e.into ( (ImageView) helper.getView ( ViewIds.image_file_image ) );
  }

}
