/*
 * Renders the theme grid from the fragment's themes list, using a native-ad row for placeholder
 * items and a theme card for the rest. Each card shows name, counter, size and a thumbnail inside
 * a square progress bar, in one of three states: ready, downloading or not yet downloaded. Taps on
 * the card's download area, picture or use button fill in the item's local file paths and call the
 * fragment's onThemeClicked with a flag saying whether a download is needed.
 */
package com.master.pkmaster.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import ch.halcyon.squareprogressbar.SquareProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.master.pkmaster.R;
import com.master.pkmaster.activity.UnityPlayerActivity;
import com.master.pkmaster.fragment.ThemeFragment;
import com.master.pkmaster.model.ThemeItem;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.StoragePaths;

import java.io.File;
import java.util.ArrayList;

public class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Supplies the theme directory that the click handlers build file paths under.
     */
    StoragePaths storagePaths;
    int selectedPosition = -1;
    String selectedName = "";
    /**
     * Owner of the data: themes is read from this fragment on every count, type and bind, so
     * changes there appear after a notify call.
     */
    ThemeFragment listener;

    /**
     * Card views; the thumbnail loads into the progress bar's own ImageView, which also carries
     * the ready tag and the main click.
     */
    public class ThemeViewHolder extends RecyclerView.ViewHolder {
        TextView useButton, nameView, counterView, sizeView ;
        RelativeLayout downloadLayout;
        SquareProgressBar progressBar;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            this.useButton = (TextView) itemView.findViewById(R.id.tv_use_theme);
            this.nameView = (TextView) itemView.findViewById(R.id.tv_name);
            this.counterView = (TextView) itemView.findViewById(R.id.tv_counter);
            this.sizeView = (TextView) itemView.findViewById(R.id.tv_info_total_size);
            this.downloadLayout = (RelativeLayout) itemView.findViewById(R.id.rl_download);
            progressBar = itemView.findViewById(R.id.subi2);

        }
    }

    /**
     * Holder for placeholder rows; it looks up the ad views, and this adapter binds nothing into
     * them.
     */
    private static class NativeAdViewHolder extends RecyclerView.ViewHolder {

        MediaView mediaView;

        TextView titleView;

        TextView bodyView;

        Button ctaButton;

        TextView socialContextView;

        TextView sponsoredLabel;

        TextView loadingText;

        NativeAdLayout adLayout;

        MediaView iconView;

        LinearLayout choicesContainer;

        LinearLayout adContainer;



        NativeAdViewHolder(NativeAdLayout layout) {

            super(layout);

            adLayout = layout;

            adContainer = layout.findViewById(R.id.llNativeAdContainer);

            mediaView = layout.findViewById(R.id.native_ad_media);

            titleView = layout.findViewById(R.id.native_ad_title);

            bodyView = layout.findViewById(R.id.native_ad_body);

            socialContextView = layout.findViewById(R.id.native_ad_social_context);

            sponsoredLabel = layout.findViewById(R.id.native_ad_sponsored_label);

            ctaButton = layout.findViewById(R.id.native_ad_call_to_action);

            iconView = layout.findViewById(R.id.native_ad_icon);

            choicesContainer = layout.findViewById(R.id.ad_choices_container);

            loadingText= layout.findViewById(R.id.tvLoadingText);

        }

    }

    /**
     * Items are read through the fragment's themes field.
     */
    public ThemeAdapter(ArrayList<ThemeItem> list, ThemeFragment listener) {
        this.listener = listener;

        storagePaths = new StoragePaths();
    }

    /**
     * pos indexes the adapter; realPos goes into the counter tag and onThemeClicked, and
     * onBindViewHolder passes the same value for both.
     */
    public void bindItem(final ThemeItem item, final ThemeViewHolder holder, final int pos, final int realPos) {
        // Sound plus bundle size in bytes, e.g. 1,048,576 + 2,097,152 = 3,145,728 bytes, which is
        // 3072 kB and 3.00 MB; the first division is on longs, so partial kilobytes are dropped.
        long tSize = item.getSoundSize() + item.getBundleSize();
        float kbs = (float) (tSize / 1024);
        float mbs = kbs / 1024.0f;

        // Styling is reapplied on every bind because the holder may be recycled.
        holder.progressBar.setHoloColor(R.color.colorAccent);
        holder.progressBar.setWidth(2);


        holder.nameView.setText(item.getThemeName());


        // This catch only logs exceptions thrown while the request is built, leaving the image
        // view as it was.
        try {
            Glide.with(holder.itemView.getContext()).load(Uri.parse(item.getThumbnailUrl()))
                    .thumbnail(0.5f)
                    .apply(new RequestOptions().centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(holder.progressBar.getImageView());
        }catch (Exception ex){
            AppLogger.logDebug("Error", "Error : "+ ex.getMessage());
        }

        holder.counterView.setText(item.getCounterText());
        // Both positions ride on the view as an Integer[2], e.g. {4, 4} for the fifth row.
        holder.counterView.setTag(new Integer[]{pos, realPos});
        holder.nameView.setText(item.getThemeName());
        holder.nameView.setSelected(true);
        // Two decimals in the default locale, e.g. 3.0 becomes "3.00MB", with a comma in some
        // locales.
        holder.sizeView.setText(String.format("%.2f", mbs) + "MB");

        // Ends true when the theme can be used right away; it sets the tag below and so decides
        // what a picture tap does.
        boolean isPreviewAva = false;


        // States are checked in order: marked offline, then downloading, then a look at the files
        // on disk.
        if (item.isAvailableOffline()) {
            isPreviewAva = true;

            holder.downloadLayout.setVisibility(View.GONE);
            holder.useButton.setVisibility(View.VISIBLE);
            holder.progressBar.showProgress(false);
            holder.progressBar.setOpacity(false);
            holder.progressBar.setProgress(0);

        } else if (item.isDownloading()) {
            // While downloading neither the download area nor the use button shows; the bar shows
            // the item's progress.
            holder.downloadLayout.setVisibility(View.GONE);
            holder.useButton.setVisibility(View.GONE);
            holder.progressBar.showProgress(true);
            holder.progressBar.setOpacity(true);
            holder.progressBar.setProgress(item.getProgress());

        } else {

            // Not marked offline, but when both the sound and animation files exist on disk the
            // theme is still treated as ready.
            File ringtoneFile = new File(item.getSoundFilePath());

            File previewFile = new File(item.getAnimFilePath());

            if (ringtoneFile.exists() && previewFile.exists()) {
                isPreviewAva = true;
            } else {
                isPreviewAva = false;
            }

            if (!isPreviewAva) {
                holder.downloadLayout.setVisibility(View.VISIBLE);
                holder.useButton.setVisibility(View.GONE);
            } else {
                holder.downloadLayout.setVisibility(View.GONE);
                holder.useButton.setVisibility(View.VISIBLE);
            }
            // A reused holder may come from a downloading row, so the bar is reset here too.
            holder.progressBar.showProgress(false);
            holder.progressBar.setOpacity(false);
            holder.progressBar.setProgress(0);
        }

        // tag "0" marks a theme that still has to be downloaded, "1" one that is ready
        if(isPreviewAva){
            holder.progressBar.getImageView().setTag("1");
        }else {
            holder.progressBar.getImageView().setTag("0");
        }

        holder.downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.logDebug("tag1","ItemName : " + item.getThemeName());

                String soundName = item.getSoundFileName();
                AppLogger.logDebug("SPSP", "SongDisplayName = " + soundName);
                // The bundle file name is the url's last segment, e.g. a url ending in /t1.zip
                // gives t1.zip; with no slash, lastIndexOf gives -1 and the whole url is used.
                File target = new File(storagePaths.getThemeDir() + File.separator + soundName);

                String bundleUrl = item.getBundleUrl();
                String bundleFileName = bundleUrl.substring(bundleUrl.lastIndexOf("/") + 1);

                File file = new File(storagePaths.getThemeDir() + File.separator + bundleFileName);

                // The paths are written into the item before the callback so the fragment gets
                // them on it.
                item.setSoundName(soundName);
                item.setSoundPath(target.getAbsolutePath());
                item.setBundlePath(file.getAbsolutePath());
                item.setBundleFileName(bundleFileName);

                // This area shows only for themes not yet downloaded, so it always asks for a
                // download.
                listener.onThemeClicked(item, true, realPos);
            }
        });

        // Same path setup as the download area; the tag set during bind chooses between download
        // ("0") and use ("1").
        holder.progressBar.getImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.logDebug("tag1","ItemName : " + item.getThemeName());

                String soundName = item.getSoundFileName();
                AppLogger.logDebug("SPSP", "SongDisplayName = " + soundName);
                File target = new File(storagePaths.getThemeDir() + File.separator + soundName);

                String bundleUrl = item.getBundleUrl();
                String bundleFileName = bundleUrl.substring(bundleUrl.lastIndexOf("/") + 1);

                File file = new File(storagePaths.getThemeDir() + File.separator + bundleFileName);

                item.setSoundName(soundName);
                item.setSoundPath(target.getAbsolutePath());
                item.setBundlePath(file.getAbsolutePath());
                item.setBundleFileName(bundleFileName);
                if(view.getTag().toString() =="0") {
                    listener.onThemeClicked(item, true, realPos);
                }else {
                    listener.onThemeClicked(item,false,realPos);
                }
            }
        });

        // "Use Theme" does what a tap on the picture does.
        holder.useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.progressBar.getImageView().performClick();
            }
        });

    }

    public void setSelection(String str, int selection) {
        this.selectedName = str;
        this.selectedPosition = selection;
    }

    @Override
    public int getItemCount() {
        // A null themes list counts as empty, so no type or bind call comes before the fragment
        // has data.
        return listener.themes == null ? 0 : listener.themes.size();
    }

    @Override
    public int getItemViewType(int pos) {

        // For positions within the list the remainder is pos itself, e.g. 5 % 12 = 5; placeholders
        // get type 1.
        int rem = pos % listener.themes.size();

        if (listener.themes.get(rem).isPlaceholder()) {

            return 1;

        }

        return 0;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {

        // Ad rows (type 1) are left unbound; only theme cards are filled.
        if (holder.getItemViewType() != 1) {

            // realPos equals pos, as this list has no offset.
            int realPos = pos;

            bindItem(listener.themes.get(pos), (ThemeViewHolder) holder, pos, realPos);

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int pos) {

        // The second argument is the view type from getItemViewType, not a position: 1 inflates
        // the native-ad layout, any other value a theme card.
        if (pos == 1) {

            // The layout's root must be a NativeAdLayout for this cast.
            NativeAdLayout nativeAdViewHolder = (NativeAdLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ad_for_theme, parent, false);

            return new ThemeAdapter.NativeAdViewHolder(nativeAdViewHolder);

        }

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_theame_item, parent, false);

        return new ThemeViewHolder(itemView);

    }
}
