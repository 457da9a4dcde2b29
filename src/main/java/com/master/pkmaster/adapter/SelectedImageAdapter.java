/*
 * RecyclerView adapter that shows the selected images as their cropped versions, one row for each
 * entry of MyApplication's static cropPathMap. swapImages and the remove button change
 * selectedImages and cropPathMap together, so a row's position indexes both lists. A removal
 * records the earliest affected position in firstChangedPosition and passes the removed position
 * to the item click listener.
 */
package com.master.pkmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.support.AppLogger;

import java.util.Collections;

public class SelectedImageAdapter extends RecyclerView.Adapter<SelectedImageAdapter.SelectedImageViewHolder> {

    private LayoutInflater inflater;
    final int VIEW_TYPE_NORMAL = 0;
    final int VIEW_TYPE_HIDDEN = 1;

    private boolean isMoving = false;
    private MyApplication app;
    private RequestManager requestManager;

    Context context;
    private ItemClickListener<Object> itemClickListener;

    public SelectedImageAdapter(Context context) {
        this.context = context;
        app = MyApplication.getInstance();
        inflater = LayoutInflater.from(context);
        requestManager = Glide.with(context);
    }

    @Override
    public SelectedImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createImageViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(SelectedImageViewHolder holder, int position) {
        bindImage(holder,position);
    }

    @Override
    public int getItemCount() {
        // Counts crop items rather than selected images; the two lists are kept the same length.
        return app.cropPathMap.size();
    }

    public SelectedImageViewHolder createImageViewHolder(ViewGroup parent, int viewType){
        View view = inflater.inflate(R.layout.grid_selected_item, parent, false);
        SelectedImageViewHolder holder = new SelectedImageViewHolder(view);

        if(getItemViewType(viewType)==VIEW_TYPE_HIDDEN){
            view.setVisibility(View.INVISIBLE); // for hiding previous view
        }else {
            view.setVisibility(View.VISIBLE);
        }
        return holder;
    }

    /**
     * Swaps the same indices in both lists to keep them aligned, and notifyItemMoved moves the row
     * without rebinding it. It is synchronized so two swaps on this adapter cannot interleave
     * their list changes.
     */
    public synchronized void swapImages(int from, int to) {
        Collections.swap(app.getSelectedImages(), from, to);
        Collections.swap(app.cropPathMap, from, to);
        notifyItemMoved(from, to);
    }

    public void bindImage(final SelectedImageViewHolder holder, final int position) {
        // Made visible on every bind, because createImageViewHolder may have made the view
        // invisible.
        holder.rootView.setVisibility(View.VISIBLE);

        String cropPath = app.cropPathMap.get(position).getPath();
        AppLogger.logDebug("CropPathData",cropPath);
        requestManager
                .load(cropPath)
                .into(holder.thumbView);

        // at least two images must stay selected
        holder.removeButton.setVisibility(getItemCount()<=2?View.GONE:View.VISIBLE);
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row's position now, not the bound one: swapImages moves rows without binding
                // them again. None while the list is being rebuilt.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                // A visible progress bar means this row's image is still being processed, so
                // removal waits until it finishes.
                if (holder.loadingBar.getVisibility() == View.VISIBLE) {
                    Toast.makeText(context,"Please wait untill this process compelete",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Lowers firstChangedPosition to one less than the removed position, never below 0.
                // Removing position 3 with none set before gives 2. This method only ever lowers
                // it.
                app.firstChangedPosition = Math.min(app.firstChangedPosition, Math.max(0, position - 1));

                MyApplication.isCropping = true;
                // removeImageAt drops both the image and its crop item, so the row count falls by
                // one.
                app.removeImageAt(position);
                // The removed position reaches the listener as the view's tag, in string form.
                view.setTag(position + "");
                if (itemClickListener != null)
                    itemClickListener.onItemClick(view,app.cropPathMap.get(position).getPath());
                // A full refresh rather than notifyItemRemoved, so every row rebinds: positions
                // after the removed row shift down, and the remove buttons are hidden once only
                // two rows are left.
                notifyDataSetChanged();


            }
        });

    }

    public void setItemClickListener(ItemClickListener<Object> listener) {
        this.itemClickListener = listener;
    }

    /**
     * ViewHolder Class for Preview {@link RecyclerView.ViewHolder} in {@link RecyclerView}
     *
     */
    public class SelectedImageViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        private ImageView thumbView;
        private ImageView removeButton;
        public ProgressBar loadingBar;

        public SelectedImageViewHolder(View view) {
            super(view);
            rootView = view;

            loadingBar = view.findViewById(R.id.pbImageLoading);

            thumbView = view.findViewById(R.id.ivThumb);
            removeButton = view.findViewById(R.id.ivRemove);
        }
    }
}
