/*
 * Shows the images of the application's current bucket as thumbnails loaded by Glide, and toggles
 * each one in the shared selection kept by MyApplication. Every count and bind reads the bucket
 * list and the selection afresh from the application object. Nothing is cached here, so the
 * adapter must be notified after either of them changes. After each change, a listener set by the
 * owner is told about the image and the whole grid is redrawn.
 */
package com.master.pkmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.model.GalleryImage;

import java.util.ArrayList;

/**
 * Grid of the images of the current bucket. A tap adds the image to the application's shared
 * selection, or takes it out again if it is already there; no more than MyApplication.imageLimit
 * images can be selected. A selected image shows its place in the selection.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
    private Context context;
    private MyApplication app;
    private LayoutInflater inflater;
    private RequestManager requestManager;
    private ItemClickListener<Object> itemClickListener;

    public ImageAdapter(Context context) {
        this.context = context;
        app = MyApplication.getInstance();
        inflater = LayoutInflater.from(context);
        requestManager = Glide.with(context);
    }

    /**
     * Read fresh on every call, so a change of the current bucket shows after a notify.
     */
    private ArrayList<GalleryImage> getImages() {
        return app.getImagesForBucket(app.getCurrentBucketId());
    }

    @Override
    public int getItemCount() {
        return getImages().size();
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageViewHolder(inflater.inflate(R.layout.row_image_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        final GalleryImage image = getImages().get(position);
        requestManager.load(image.path).into(holder.thumbView);
        // Position in the selection by GalleryImage equality; it is -1 when the image is not
        // selected, which hides the badge.
        int index = app.getSelectedImages().indexOf(image);
        holder.selectedText.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
        // The badge is 1-based: the first selected image shows 1.
        holder.selectedText.setText(String.valueOf(index + 1));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looked up again at tap time, because the selection may have changed since this
                // row was bound.
                int index = app.getSelectedImages().indexOf(image);
                if (index >= 0) {
                    app.removeImageAt(index);
                } else if (app.getSelectedImages().size() < MyApplication.imageLimit) {
                    app.addImage(image);
                } else {
                    Toast.makeText(context, "Selected : " + MyApplication.imageLimit + " Image", Toast.LENGTH_SHORT).show();
                    // A refused tap neither notifies the listener nor redraws.
                    return;
                }
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view, image);
                }
                // A full redraw is needed because removing one image shifts the badge of every
                // image after it. With A, B and C selected, removing A makes B show 1 and C show
                // 2.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Optional; when it is unset, taps still change the selection.
     */
    public void setItemClickListener(ItemClickListener<Object> listener) {
        this.itemClickListener = listener;
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbView;
        private TextView selectedText;

        public ImageViewHolder(View view) {
            super(view);
            thumbView = view.findViewById(R.id.ivThumb);
            selectedText = view.findViewById(R.id.tvSelected);
        }
    }
}
