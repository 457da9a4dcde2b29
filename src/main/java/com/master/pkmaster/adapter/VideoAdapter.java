/*
 * Binds the rows of the made-video grid straight to the activity's videos list and sends every
 * action back to that activity. Thumbnails are loaded by Glide from each video's file. Play looks
 * the video up by path, while share and delete use the row's current adapter position. The list
 * belongs to the activity, so the item count and binding always reflect its present contents.
 */
package com.master.pkmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.master.pkmaster.R;
import com.master.pkmaster.activity.AllVideoListActivity;
import com.master.pkmaster.model.VideoInfo;

import java.io.File;

/**
 * Grid of the made videos in AllVideoListActivity.videos. The thumbnail plays a video, the bar
 * shares it (to one app, or through the chooser) or deletes its file and its cell; each action
 * goes through the activity's own methods.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    AllVideoListActivity activity;

    public VideoAdapter(Context context) {
        // The context must be an AllVideoListActivity; any other context fails here with a
        // ClassCastException.
        this.activity = (AllVideoListActivity) context;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video_item, parent, false));
    }

    @Override
    public int getItemCount() {
        // Counted from the activity's list on every call, so the activity must notify after
        // changing it.
        return activity.videos.size();
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, int position) {
        final VideoInfo info = activity.videos.get(position);

        // centerCrop fills the thumbnail cell, cutting off whatever overflows.
        Glide.with(activity).load(info.path).apply(new RequestOptions().centerCrop()).into(holder.thumbnail);
        holder.titleText.setText(info.title);

        holder.thumbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index comes from the path, not from the row position, so it stays right
                // after deletes.
                activity.playVideo(activity.findVideoIndex(info.getPath()));
            }
        });

        // The position is read at click time, because deletes move the cells up.
        View.OnClickListener shareClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                switch (v.getId()) {
                    case R.id.iv_share_wp:
                        activity.shareVideo(index, "com.whatsapp", "Whatsapp");
                        break;
                    case R.id.iv_share_fb:
                        activity.shareVideo(index, "com.facebook.katana", "Facebook");
                        break;
                    case R.id.iv_share_insta:
                        activity.shareVideo(index, "com.instagram.android", "Instagram");
                        break;
                    // The fourth button, "more", lands here and passes no package or label.
                    default:
                        activity.shareVideo(index, null, null);
                        break;
                }
            }
        };
        // One listener serves all four buttons and tells them apart by view id.
        holder.whatsappButton.setOnClickListener(shareClickListener);
        holder.facebookButton.setOnClickListener(shareClickListener);
        holder.instagramButton.setOnClickListener(shareClickListener);
        holder.moreButton.setOnClickListener(shareClickListener);

        // The activity only updates its lists, so the file is deleted here first.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file goes first; then the entry is marked hidden and removed from the
                // activity's list at the row's current position.
                new File(info.path).delete();
                info.hidden = true;
                activity.deleteVideo(holder.getAdapterPosition());
            }
        });
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        View thumbLayout;
        ImageView thumbnail;
        TextView titleText;
        ImageView whatsappButton;
        ImageView facebookButton;
        ImageView instagramButton;
        ImageView moreButton;
        ImageView deleteButton;

        public VideoViewHolder(View view) {
            super(view);
            this.thumbLayout = view.findViewById(R.id.fl_video_thumb);
            this.thumbnail = view.findViewById(R.id.iv_video_thumb);
            this.titleText = view.findViewById(R.id.tv_video_title);
            this.whatsappButton = view.findViewById(R.id.iv_share_wp);
            this.facebookButton = view.findViewById(R.id.iv_share_fb);
            this.instagramButton = view.findViewById(R.id.iv_share_insta);
            this.moreButton = view.findViewById(R.id.iv_share_more);
            this.deleteButton = view.findViewById(R.id.iv_delete);
        }
    }
}
