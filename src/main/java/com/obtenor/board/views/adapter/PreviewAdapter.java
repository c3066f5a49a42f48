/*
 * Shows one thumbnail per page that PanelManager reports and lets a tap switch the activity to
 * that page. Binding records the page on the holder and starts a background render into a new
 * bitmap sized from dimension resources. The finished bitmap is posted to the UI thread and
 * applied only if the holder still shows that page. The holder's page and bitmap fields are shared
 * between binding, render callbacks and the click listener.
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

public class PreviewAdapter extends RecyclerView.g_2<PreviewAdapter.PreviewHolder> {
  private PanelManager mPanelmanager = null;
  private Context mContext = null;

  public PreviewAdapter(Context context, PanelManager panelManager) {
    mPanelmanager = panelManager;
    mContext = context;
  }

  /**
   * Runs off the UI thread: PanelManager draws page index into a fresh ARGB_8888 bitmap, then the
   * swap is posted to the UI thread.
   */
  private void renderPreview(int width, int height, int index, PreviewHolder holder, Object data)
      throws Exception {
    Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    mPanelmanager.getSuitBitmap(index, bmp, width, height, true, true);
    Utils.runInUIThread(
        o -> {
          // If the holder was rebound while rendering, e.g. a render for page 3 finishing after
          // the holder now shows page 5, the new bitmap is recycled and never shown.
          if (holder.page != index) {
            bmp.recycle();
          } else {
            // The old bitmap is recycled only after the ImageView holds the new one, so the view
            // never draws a recycled bitmap; the identity and isRecycled checks stop a double
            // recycle.
            Bitmap old = holder.bitmap;
            holder.imageView.setImageBitmap(bmp);
            if (old != null && old != bmp && !old.isRecycled()) {
              old.recycle();
            }
            holder.bitmap = bmp;
          }
        });
  }

  @Override
  public int getItemCount() {
    // Read from PanelManager on every call rather than cached.
    return mPanelmanager.pageCount();
  }

  @Override
  public void onBindViewHolder(@NonNull PreviewHolder holder, int position) {
    // A holder whose layout lacks the image view gets neither a page nor a render.
    if (holder.imageView != null) {
      int width = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_width);
      int height = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_height);
      // The size is read on the binding thread. The position is captured now, so a later rebind
      // starts its own render.
      // The click listener reads this to choose which page to open.
      holder.page = position;
      Utils.runInNewThread((o) -> renderPreview(width, height, position, holder, o));
    }
  }

  @NonNull
  @Override
  public PreviewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    return new PreviewHolder(
        LayoutInflater.from(mContext).inflate(R.layout.preview_item, viewGroup, false));
  }

  /**
   * Non-static so the click listener can reach mContext and the adapter's notify methods.
   */
  class PreviewHolder extends RecyclerView.b0 {
    ImageView imageView = null;
    int page = 0;
    Bitmap bitmap = null;

    public PreviewHolder(@NonNull View itemView) {
      super(itemView);
      imageView = itemView.findViewById(R.id.image_view);
      itemView.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Taps do nothing unless the context is a BaseActivity.
              if (mContext instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) mContext;
                int oldPage = activity.getPageIndex();
                activity.setPage(page);
                // Both the previously selected and the newly selected positions are rebound; if
                // they are equal, the same item is notified twice.
                PreviewAdapter.this.notifyItemChanged(oldPage);
                PreviewAdapter.this.notifyItemChanged(page);
              }
            }
          });
    }
  }
}
