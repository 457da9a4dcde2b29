/*
 * Shows a fragment's video list as cards in a staggered grid. Each card has a thumbnail, a name
 * and a counter, plus a download button, a progress bar or a share button. The adapter keeps no
 * list of its own: it reads fragment.videoList on every count and bind. It hands downloads,
 * playback and sharing back to the fragment through onItemAction and shareVideo. Per-row state,
 * such as whether the share panel is open, is stored on the VideoItem, so a recycled holder shows
 * its item's state. Local file paths are built from the StoragePaths video directory plus the file
 * name at the end of the URL.
 */
package com.master.pkmaster.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import ch.halcyon.squareprogressbar.SquareProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.master.pkmaster.R;
import com.master.pkmaster.fragment.VideoCommunityFragment;
import com.master.pkmaster.model.VideoItem;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.StoragePaths;

import java.io.File;

public class CommunityVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Owns videoList and the onItemAction and shareVideo calls that the click listeners make; its
     * activity is the context for the animations and for Glide.
     */
    VideoCommunityFragment fragment;
    /**
     * The slide-in is loaded once and shared by every row; each close loads a new slide-out.
     */
    Animation slideInAnimation;
    Animation slideOutAnimation;
    /**
     * Supplies the video directory under which the download and thumbnail clicks build each item's
     * local file path.
     */
    StoragePaths storage;

    public CommunityVideoAdapter(VideoCommunityFragment fragment) {
        this.fragment = fragment;
        // The animations load from getActivity(), so the adapter has to be created while the
        // fragment is attached to an activity.
        slideInAnimation = AnimationUtils.loadAnimation(this.fragment.getActivity(), R.anim.slide_in_bottom);
        slideOutAnimation = AnimationUtils.loadAnimation(this.fragment.getActivity(), R.anim.slide_out_bottom);
        storage = new StoragePaths();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CommunityVideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_cardvideo_community_list, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindCommunityItem(position, holder);

    }

    @Override
    public int getItemCount() {
        // Reads the fragment's list live, so any change to videoList has to be followed by a
        // notify call before the RecyclerView asks for positions again.
        return this.fragment.videoList.size();
    }

    /**
     * Sets every view of the row from the item at position and replaces all its click listeners.
     * The listeners capture this position and item, so they act on the row as it was when it was
     * bound.
     */
    public void bindCommunityItem(final int position, final RecyclerView.ViewHolder holder) {

        AppLogger.logDebug("WWW", "loadSimpledata() called pos = " + position);
        final VideoItem item = this.fragment.videoList.get(position);
        final CommunityVideoViewHolder viewHolder = (CommunityVideoViewHolder) holder;

        // Copies the inflated layout params into staggered-grid params with full span off, so each
        // card takes one column instead of the whole width.
        StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(viewHolder.itemView.getLayoutParams());
        params.setFullSpan(false);

        viewHolder.itemView.setLayoutParams(params);

        // The thumbnail goes into the progress bar's own image view, center-cropped, with Glide
        // caching both the original data and the transformed image on disk.
        Glide.with(this.fragment.getActivity()).load(item.getThumbnailUrl()).apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)).into(viewHolder.progressBar.getImageView());

        String name = item.getVideoUrl();
        int lastSlash = name.lastIndexOf("/");
        // The name is whatever follows the last slash: "media/clips/run.mp4" gives "run.mp4". A
        // URL with no slash gives lastIndexOf -1, so substring(0) keeps the whole string.
        final String fileName = name.substring(lastSlash + 1);

        viewHolder.nameText.setText(fileName);
        viewHolder.nameText.setSelected(true);


        // The panel's open state comes from the item, not the holder, so a recycled holder never
        // shows another row's open panel.
        if (item.isShareVisible()) {
            viewHolder.shareLayout.setVisibility(View.VISIBLE);
            viewHolder.shareButton.setImageResource(R.drawable.ic_close_share);
        } else {
            viewHolder.shareLayout.setVisibility(View.GONE);
            viewHolder.shareButton.setImageResource(R.drawable.ic_share);
        }

        // Becomes true only in the available-offline branch below, and decides which tag the
        // thumbnail's image view gets.
        boolean offline = false;

        viewHolder.progressBar.setHoloColor(R.color.colorAccent);
        viewHolder.progressBar.setWidth(2);

        // Concatenation turns the counter into text, because an int passed to setText would be
        // taken as a string resource id.
        viewHolder.counterText.setText("" + item.getCounter());

        viewHolder.nameText.setText(fileName);
        viewHolder.nameText.setSelected(true);

        // There are three states. When the video is not offline and is downloading, only the
        // progress shows, at the item's progress. When it is not offline and idle, the download
        // layout shows and progress resets to 0. When it is offline, the thumbnail and the share
        // button show. The share button is hidden in both non-offline states.
        if (!item.isAvailableOffline()) {

            AppLogger.logDebug("MANAGETHUMB", position + " isAvailableOffline==false");
            viewHolder.shareButton.setVisibility(View.GONE);

            if (item.isDownloading()) {

                viewHolder.downloadLayout.setVisibility(View.GONE);
                viewHolder.thumbnail.setVisibility(View.GONE);
                viewHolder.progressBar.showProgress(true);
                viewHolder.progressBar.setOpacity(true);
                viewHolder.progressBar.setProgress(item.getProgress());

            } else {
                viewHolder.downloadLayout.setVisibility(View.VISIBLE);

                viewHolder.thumbnail.setVisibility(View.GONE);
                viewHolder.progressBar.showProgress(false);
                viewHolder.progressBar.setOpacity(false);
                viewHolder.progressBar.setProgress(0);
            }
        } else {

            AppLogger.logDebug("MANAGETHUMB", position + " isAvailableOffline==false else");
            viewHolder.downloadLayout.setVisibility(View.GONE);
            viewHolder.thumbnail.setVisibility(View.VISIBLE);

            viewHolder.shareButton.setVisibility(View.VISIBLE);

            viewHolder.progressBar.showProgress(false);
            viewHolder.progressBar.setOpacity(false);
            viewHolder.progressBar.setProgress(0);


            offline = true;
        }

        // the tag tells the thumbnail click whether the video still has to be downloaded
        if (offline == false) {
            viewHolder.progressBar.getImageView().setTag("0");
        } else {
            viewHolder.progressBar.getImageView().setTag("1");
        }

        // Toggles the share panel. The item's flag changes before any view does, so a rebind
        // during the animation shows the state just chosen. Opening reuses the one shared slide-in
        // animation.
        viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!item.isShareVisible()) {
                    item.setShareVisible(true);
                    viewHolder.shareLayout.setVisibility(View.VISIBLE);
                    viewHolder.shareButton.setImageResource(R.drawable.ic_close_share);
                    viewHolder.shareLayout.startAnimation(slideInAnimation);
                } else {
                    item.setShareVisible(false);
                    viewHolder.shareButton.setImageResource(R.drawable.ic_share);
                    slideOutAnimation = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.slide_out_bottom);
                    viewHolder.shareLayout.startAnimation(slideOutAnimation);
                    // The panel is hidden only when the slide-out ends, so the animation stays
                    // visible. Each close loads its own Animation, so rows closed one after the
                    // other each keep their listener. A holder rebound meanwhile keeps the panel its bind set.
                    slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (viewHolder.getAdapterPosition() == position && !item.isShareVisible()) {
                                viewHolder.shareLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });

        // Stores the display name and the absolute local path (video directory plus the URL's file
        // name) on the item, then hands it to the fragment with true as the second argument.
        viewHolder.downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = item.getVideoUrl();
                int lastSlash = name.lastIndexOf("/");

                final String fileName = name.substring(lastSlash + 1);
                AppLogger.logDebug("tag1", "ItemName : " + fileName);
                String localPath = storage.getVideoDirectory() + File.separator + fileName;
                final File localFile = new File(localPath);

                item.setDisplayName(fileName);
                AppLogger.logDebug("SPSP", "SongDisplayName = " + fileName + "++" + localFile.getAbsolutePath());
                item.setLocalFilePath(localFile.getAbsolutePath());

                fragment.onItemAction(item, true, position);
            }
        });


        // Does the same name and path bookkeeping as the download click, then picks the second
        // argument of onItemAction from the tag set during bind.
        viewHolder.progressBar.getImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = item.getVideoUrl();
                int lastSlash = name.lastIndexOf("/");

                final String fileName = name.substring(lastSlash + 1);
                String localPath = storage.getVideoDirectory() + File.separator + fileName;
                final File localFile = new File(localPath);

                item.setDisplayName(fileName);
                AppLogger.logDebug("SPSP", "SongDisplayName = " + fileName + ":" + localFile.getAbsolutePath());
                item.setLocalFilePath(localFile.getAbsolutePath());

                if(view.getTag().toString()=="0"){
                    fragment.onItemAction(item, true, position);
                }else{
                    fragment.onItemAction(item, false, position);
                }
            }
        });


        // One listener serves all five share buttons and dispatches on the clicked view's id. Each
        // of the four app buttons passes a package name and a label. The more button's id matches
        // no case, so it reaches default and passes nulls.
        View.OnClickListener shareButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.iv_share_wp:
                        fragment.shareVideo(position,"com.whatsapp", "Whatsapp");
                        break;
                    case R.id.iv_share_fb:
                        fragment.shareVideo(position,"com.facebook.katana", "Facebook");
                        break;
                    case R.id.iv_share_insta:
                        fragment.shareVideo(position,"com.instagram.android", "Instagram");
                        break;
                    case R.id.iv_share_yt:
                        fragment.shareVideo(position,"com.google.android.youtube", "YouTube");
                        break;
                    default:
                        fragment.shareVideo(position,null,null);
                        break;
                }
            }
        };
        viewHolder.whatsappButton.setOnClickListener(shareButtonClickListener);
        viewHolder.facebookButton.setOnClickListener(shareButtonClickListener);
        viewHolder.instagramButton.setOnClickListener(shareButtonClickListener);
        viewHolder.youtubeButton.setOnClickListener(shareButtonClickListener);
        viewHolder.moreButton.setOnClickListener(shareButtonClickListener);
    }

    /**
     * Looks up every row view once, when the holder is created, so each bind only sets values and
     * listeners.
     */
    public static class CommunityVideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView nameText;
        TextView counterText;
        TextView sizeText;
        ImageButton shareButton;
        LinearLayout shareLayout;
        RelativeLayout downloadLayout;
        SquareProgressBar progressBar;
        ImageView whatsappButton;
        ImageView facebookButton;
        ImageView instagramButton;
        ImageView youtubeButton;
        ImageView moreButton;

        public CommunityVideoViewHolder(View view) {
            super(view);
            this.thumbnail = view.findViewById(R.id.iv_use_theme_vc);
            this.nameText = view.findViewById(R.id.tv_name_vc);
            this.counterText = view.findViewById(R.id.tv_counter_vc);
            this.sizeText = view.findViewById(R.id.tv_info_total_size_vc);
            this.shareButton = view.findViewById(R.id.ivBtnShareVc);
            this.shareLayout = view.findViewById(R.id.ll_share_move_vc);
            this.downloadLayout = view.findViewById(R.id.rl_download_vc);
            this.progressBar = view.findViewById(R.id.subi2_vc);
            this.whatsappButton = view.findViewById(R.id.iv_share_wp);
            this.facebookButton = view.findViewById(R.id.iv_share_fb);
            this.instagramButton = view.findViewById(R.id.iv_share_insta);
            this.youtubeButton = view.findViewById(R.id.iv_share_yt);
            this.moreButton = view.findViewById(R.id.iv_share_more);
        }
    }
}
