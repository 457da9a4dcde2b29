/*
 * RecyclerView adapter that lists one row for each gallery bucket held by MyApplication, showing
 * the bucket's first image as the thumbnail along with its name. The constructor copies the bucket
 * ids, sorts them, lets refreshBuckets move the three pinned folders to the front and then makes
 * the first row the current bucket. Tapping a row makes its bucket current in MyApplication,
 * passes that bucket's first image to the listener and redraws every row so only the current one
 * is checked.
 */
package com.master.pkmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.activity.ImageSelectionActivity;
import com.master.pkmaster.model.GalleryImage;
import com.master.pkmaster.support.FontUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * adapter for folder recyclerview
 *
 * @see GalleryImage
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
    private LayoutInflater inflater;
    RequestManager requestManager;
    private ItemClickListener<Object> itemClickListener;
    private MyApplication app;
    private ArrayList<String> bucketIds;
    private ImageSelectionActivity activity;

    /**
     * The context must be an ImageSelectionActivity, and bucketImages must be loaded and hold at
     * least one bucket, because get(0) picks the starting bucket. The sort compares bucket id
     * strings, ignoring case, not the buckets' display names.
     */
    public FolderAdapter(Context context) {
        requestManager = Glide.with(context);
        app = MyApplication.getInstance();
        bucketIds = new ArrayList<String> (app.getBucketImages().keySet());
        activity = (ImageSelectionActivity) context;

        Collections.sort(bucketIds, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareNames((String)o1,(String)o2);
            }

            public int compareNames(String string1, String string2) {
                return string1.compareToIgnoreCase(string2);
            }
        });

        refreshBuckets();

        app.setCurrentBucketId(bucketIds.get(0));
        inflater = LayoutInflater.from(context);
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFolderViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        bindFolder(holder,position);
    }

    @Override
    public int getItemCount() {
        return bucketIds.size();
    }

    public String getBucketId(int index){
        return bucketIds.get(index);
    }


    /**
     * Each pinned id is removed, then reinserted at pinnedCount, so it never appears twice.
     * pinnedCount counts the ids already pinned, giving the order camera, WhatsApp, Xender for
     * whichever of them exist.
     */
    public void refreshBuckets()

    {

        // Camera

        int pinnedCount=0;

        // Example: with ids [a, c, x], camera id c and third pinned id x, c moves to index 0,
        // giving [c, a, x] with pinnedCount 1. x is then removed and inserted at index 1, giving
        // [c, x, a].
        if (MyApplication.cameraBucketId!=null)

        {

            bucketIds.remove(MyApplication.cameraBucketId);

            bucketIds.add(0, MyApplication.cameraBucketId);

            pinnedCount++;

        }



        // WhatsApp

        if (MyApplication.whatsAppBucketId!=null)

        {

            bucketIds.remove(MyApplication.whatsAppBucketId);

            bucketIds.add(pinnedCount, MyApplication.whatsAppBucketId);

            pinnedCount++;

        }



        // Xender

        if (MyApplication.xenderBucketId!=null)

        {

            bucketIds.remove(MyApplication.xenderBucketId);

            bucketIds.add(pinnedCount, MyApplication.xenderBucketId);

        }

    }



    /**
     * Row data comes from the bucket's first image; buckets are only created when an image is
     * added, so get(0) always finds one.
     */
    public void bindFolder(FolderViewHolder holder, int position){
        final String bucketId = getBucketId(position);
        final GalleryImage image = app.getImagesForBucket(bucketId).get(0);

        holder.nameText.setSelected(true);
        holder.nameText.setText(image.bucketName);

        FontUtils.setTextViewFont(activity,holder.nameText);

        requestManager
                .load(image.path)
                .into(holder.thumbnail);

        // Only the current bucket's row is checked. The click handler calls notifyDataSetChanged
        // so the row that was checked before is redrawn unchecked.
        holder.selectCheckBox.setChecked(bucketId.equals(app.getCurrentBucketId()));

        holder.clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.setCurrentBucketId(bucketId);

                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v,image);
                }

                notifyDataSetChanged();
            }
        });
    }

    public FolderViewHolder createFolderViewHolder(ViewGroup parent, int viewType){
        return new FolderViewHolder(inflater.inflate(R.layout.items, parent, false));
    }

    public void setItemClickListener(ItemClickListener<Object> listener) {
        this.itemClickListener = listener;
    }

    /**
     * view holder class for a folder item
     *
     */
    public class FolderViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        CheckBox selectCheckBox;
        ImageView thumbnail;
        TextView nameText;
        private View clickableView;

        public FolderViewHolder(View view) {
            super(view);
            rootView = view;
            selectCheckBox  =  view.findViewById(R.id.cbSelect);
            thumbnail = view.findViewById(R.id.imageView1);
            nameText = view.findViewById(R.id.textView1);
            clickableView = view.findViewById(R.id.clickableView);
        }
    }
}
