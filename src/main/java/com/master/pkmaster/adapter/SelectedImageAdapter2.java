/*
 * Backs a grid of the images currently selected in MyApplication, with a remove button on each
 * thumbnail; the selection is read afresh on every count, type and bind call. When
 * showPlaceholders is false, the grid reports 20 extra positions past the selection, and these are
 * bound as invisible filler cells. Removing an image updates the app's selection, the activity's
 * static image list and the first changed position, notifies the click listener, then rebinds
 * everything. The context has to be an ImageSelectionActivity, since the constructor casts it.
 */
package com.master.pkmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.activity.ImageSelectionActivity;
import com.master.pkmaster.model.GalleryImage;

import java.util.ArrayList;

public class SelectedImageAdapter2 extends RecyclerView.Adapter {
    /**
     * View type of a cell holding a real selected image; typePlaceholder marks an invisible filler
     * cell.
     */
    final int typeItem = 0;
    final int typePlaceholder = 1;
    public boolean showPlaceholders = false;
    Context context;
    ImageSelectionActivity activity;
    private MyApplication app;
    private LayoutInflater inflater;
    private ItemClickListener<Object> itemClickListener;
    private RequestManager imageLoader;

    public SelectedImageAdapter2(Context c) {
        context = c;
        activity = ((ImageSelectionActivity) c);
        app = MyApplication.getInstance();
        this.inflater = LayoutInflater.from(c);
        imageLoader = Glide.with(c);
    }

    public SelectedViewHolder createSelectedViewHolder(ViewGroup parent, int position) {
        View view = this.inflater.inflate(R.layout.grid_selected_item, parent, false);
        SelectedViewHolder selectedViewHolder = new SelectedViewHolder(view);

        if (getItemViewType(position) == typePlaceholder) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }

        return selectedViewHolder;
    }

    /**
     * True when the activity came from preview and three or fewer images remain; the remove button
     * is then hidden. With 4 selected it is false, so one more removal is allowed, leaving 3.
     */
    private boolean hasMinimumImages() {
        return (app.getSelectedImages().size() <= 3 && activity.fromPreview);
    }

    /**
     * A position at or past the end of the selection returns a new empty GalleryImage instead of
     * throwing.
     */
    public GalleryImage getItem(int position) {
        ArrayList<GalleryImage> selected = app.getSelectedImages();
        if (selected.size() <= position)
            return new GalleryImage();
        else
            return selected.get(position);
    }

    public void setItemClickListener(ItemClickListener<Object> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void bindSelectedItem(SelectedViewHolder holder, final int position) {
        if (getItemViewType(position) == typePlaceholder) {
            holder.root.setVisibility(View.INVISIBLE);
        } else {
            holder.root.setVisibility(View.VISIBLE);
            final GalleryImage image = getItem(position);
            imageLoader.load(image.path)
                    .into(holder.thumbView);

            if (hasMinimumImages())
                holder.removeButton.setVisibility(View.GONE);
            else
                holder.removeButton.setVisibility(View.VISIBLE);


            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activity.fromPreview) {
                        // firstChangedPosition is lowered to one below this position, never under 0.
                        // For example, 10 at position 5 gives 4, and position 0 gives 0.
                        app.firstChangedPosition = Math.min(app.firstChangedPosition, Math.max(0, position - 1));
                    }
                    if (ImageSelectionActivity.isRunning) {
                        if (position < ImageSelectionActivity.sAllImages.size()) {
                            if (app.getSelectedImages().contains(ImageSelectionActivity.sAllImages.get(position)))
                                ImageSelectionActivity.sAllImages.remove(position);
                        }
                    }
                    // Drops the image from the app's selection; the listener below still receives
                    // the image that was captured at bind.
                    app.removeImageAt(position);
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(view, image);
                    // Checked after the removal, so the toast appears once this removal has
                    // brought the count to three or fewer.
                    if (hasMinimumImages()) {
                        Toast.makeText(activity, R.string.at_least_3_images_require_if_you_want_to_remove_this_images_than_add_more_images_, Toast.LENGTH_LONG).show();
                    }
                    // Rebinds every row, because removal shifts later images down and each remove
                    // listener holds the position it was bound with.
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // With 5 selected and showPlaceholders false, this returns 25: positions 0 to 4 are images
        // and 5 to 24 are placeholders.
        ArrayList<GalleryImage> selected = app.getSelectedImages();
        // extra invisible slots keep the grid filled
        if (!showPlaceholders)
            return selected.size() + 20;
        else
            return selected.size();
    }

    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);
        // When showPlaceholders is true, the count equals the selection size, so every position is
        // a real item.
        if (showPlaceholders)
            return typeItem;
        if (position >= app.getSelectedImages().size())
            return typePlaceholder;
        return typeItem;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSelectedItem((SelectedViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSelectedViewHolder(parent, viewType);
    }

    /**
     * Holds a cell's views; bind sets only thumbView and removeButton.
     */
    public class SelectedViewHolder extends RecyclerView.ViewHolder {
        View root;
        private ImageView editButton;
        private ImageView removeButton;
        private ImageView thumbView;
        private ImageView rotateButton;

        public SelectedViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            rotateButton = (ImageView) itemView.findViewById(R.id.ivRotate);
            thumbView = (ImageView) itemView.findViewById(R.id.ivThumb);
            removeButton = (ImageView) itemView.findViewById(R.id.ivRemove);
            editButton = (ImageView) itemView.findViewById(R.id.ivEdit);
        }
    }
}
