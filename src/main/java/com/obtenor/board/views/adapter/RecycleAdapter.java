/*
 * Shows thumbnails of pages in PanelManager's recycle store and restores a page when its item is
 * tapped. Binding stores the position on the holder, renders that recycled page into a new bitmap
 * on a background thread, and posts it to the UI thread. A tap restores the page and reloads the
 * whole list rather than a single item.
 */
package com.obtenor.board.views.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.board.BaseActivity;
import com.obtenor.board.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.utils.Utils;

public class RecycleAdapter extends RecyclerView.g_2<RecycleAdapter.RecycleHolder> {
  private PanelManager mPanelmanager = null;
  private ImageView mEmptyImageView = null;
  private Context mContext = null;

  public RecycleAdapter(Context context, PanelManager panelManager) {
    mPanelmanager = panelManager;
    mContext = context;
  }

  /**
   * Each render draws into a new bitmap, which is shown only if the holder is still bound to the
   * rendered page.
   */
  private void renderRecycle(RecycleHolder holder, int width, int height, int index, Object data)
      throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    mPanelmanager.getPageRecycleBitmap(index, bitmap, width, height);
    Utils.runInUIThread(o -> {
      // A stale result, e.g. a render for position 2 finishing after the holder was rebound to
      // position 4, is dropped without touching the view.
      if (holder.page != index) return;
      holder.bitmap = bitmap;
      holder.imageView.setImageBitmap(bitmap);
    });
  }

  @Override
  public int getItemCount() {
    // The count comes from PanelManager on every call.
    return mPanelmanager.getPageRecycleCount();
  }

  @Override
  public void onBindViewHolder(@NonNull RecycleHolder holder, int position) {
    // Set before the image-view check, so even a holder without an image view restores the page it
    // was last bound to when tapped.
    holder.page = position;
    if (holder.imageView != null) {
      int width = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_width);
      int height = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_height);
      Utils.runInNewThread((o) -> renderRecycle(holder, width, height, position, o));
      // Whichever holder most recently bound position 0 has its image view kept in
      // mEmptyImageView.
      if (position == 0) {
        mEmptyImageView = holder.imageView;
      }
    }
  }

  @NonNull
  @Override
  public RecycleHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    return new RecycleHolder(
        LayoutInflater.from(mContext).inflate(R.layout.preview_item, viewGroup, false));
  }

  class RecycleHolder extends RecyclerView.b0 {
    ImageView imageView = null;
    int page = 0;
    Bitmap bitmap = null;

    public RecycleHolder(@NonNull View itemView) {
      super(itemView);
      imageView = itemView.findViewById(R.id.image_view);
      itemView.setOnClickListener(view -> onItemClicked(view));
    }

    /**
     * The BaseActivity check gates the restore even though only PanelManager is used;
     * notifyDataSetChanged then rebinds every visible item.
     */
    private void onItemClicked(View view) {
      if (mContext instanceof BaseActivity) {
        mPanelmanager.restorePageFromRecyle(page);
        notifyDataSetChanged();
      }
    }
  }
}
