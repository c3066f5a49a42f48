/*
 * Lists shape icons from a caller-supplied ShapeData list, drawing each with an SvgView from its
 * shapeId and marking the item at activePosition as activated. Taps are forwarded with the bound
 * position to the single listener registered through setOnItemClickListener. Changing
 * activePosition only stores the index, so items already on screen keep their state until they are
 * bound again.
 */
package com.obtenor.board.views.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.board.R;
import com.obtenor.board.views.SvgView;

import java.util.List;

public class ShapeAdapter extends RecyclerView.g_2<ShapeAdapter.ShapeHolder> {
  /**
   * Holds the caller's list by reference, so later changes to that list show up in getItemCount
   * and binding.
   */
  private List<ShapeData> list = null;
  private Context context = null;
  private ShapeAdapter.OnItemClickListener listener = null;
  private int activePosition = 0;
  private View view;
  public static class ShapeData {
      public int shapeType;
      public int shapeId;
  }

  public interface OnItemClickListener {
    void onItemClick(View v, int position);
  }

  public ShapeAdapter(Context context, List<ShapeData> data) {
    list = data;
    this.context = context;
  }

  /**
   * If no listener has been set, a tap throws NullPointerException here.
   */
  private void dispatchItemClick(int position, View v) {
    listener.onItemClick(v, position);
  }

  public int getActivePosition() {
    return activePosition;
  }

  @Override
  public int getItemCount() {
    return list.size();
  }

  public void setActivePosition(int position) {
    activePosition = position;
  }

  public void setOnItemClickListener(ShapeAdapter.OnItemClickListener listener) {
    this.listener = listener;
  }

  @Override
  public void onBindViewHolder(@NonNull ShapeHolder holder, int position) {
    // Reset first because holders are reused; a holder last bound at the active position would
    // otherwise stay activated.
    holder.svgView.setActivated(false);
    holder.svgView.setVectorDrawable(list.get(position).shapeId);
    if (position == activePosition) {
      holder.svgView.setActivated(true);
    }
    // The listener is replaced on each bind so it captures this bind's position.
    holder.svgView.setOnClickListener((v) -> dispatchItemClick(position, v));
  }

  @NonNull
  @Override
  public ShapeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context).inflate(R.layout.shape_item, parent, false);
    return new ShapeHolder(view);
  }

  static class ShapeHolder extends RecyclerView.b0 {
    SvgView svgView;

    public ShapeHolder(@NonNull View itemView) {
      super(itemView);
      svgView = itemView.findViewById(R.id.shape_view);
    }
  }
}
