/*
 * Lists the songs of one folder as checkboxes and keeps one selection across all folder tabs. The
 * song list comes from the hosting LocalMusicPagerActivity's songsByFolder, looked up by the
 * fragment's folder id, so the context must be that activity. The selection lives in static fields
 * of that activity, which every instance of this adapter reads while binding and writes on a
 * click, then reports through onMusicSelected.
 */
package com.master.pkmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import android.support.v7.widget.RecyclerView;

import com.master.pkmaster.R;
import com.master.pkmaster.activity.LocalMusicPagerActivity;
import com.master.pkmaster.fragment.SongFolderFragment;
import com.master.pkmaster.model.songselection.MusicRes;
import com.master.pkmaster.support.AppLogger;

import java.util.List;

public class LocalMusicAdapter extends RecyclerView.Adapter {
    List<MusicRes> musicList;
    SongFolderFragment fragment;
    private Context context;

    /**
     * Row holder; the whole row is driven through its single checkbox, whose text is the song
     * name.
     */
    public static class MusicViewHolder extends RecyclerView.ViewHolder {
        protected CheckBox checkBox;

        public MusicViewHolder(View itemView) {
            super(itemView);
            this.checkBox = itemView.findViewById(R.id.cb_music);

        }
    }

    public LocalMusicAdapter(SongFolderFragment fragment,Context context) {
        this.fragment = fragment;
        this.context = context;
        AppLogger.logDebug("EPEP","FRG = "+(fragment == null ? "mFragment == null" : "mFragment != null"));
        AppLogger.logDebug("EPEP","ID = "+fragment.getDirId());
        // The cast and lookup need the context to be LocalMusicPagerActivity and to hold a list
        // for getDirId(); otherwise this throws ClassCastException, or a NullPointerException at
        // the next size call when the lookup gives null.
        this.musicList = ((LocalMusicPagerActivity)context).songsByFolder.get(fragment.getDirId());
        AppLogger.logDebug("EPEP","CONS MusicDatas.size() = "+ musicList.size());
    }

    public LocalMusicAdapter.MusicViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        AppLogger.logDebug("EPEP","onCreateViewHolder()");
        // Inflated without attaching, since RecyclerView attaches rows itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_online_music_item, parent, false);
        return new LocalMusicAdapter.MusicViewHolder(itemView);
    }

    public void bindRow(final LocalMusicAdapter.MusicViewHolder holder, final int pos) {
        final MusicRes dataItem = musicList.get(pos);
        holder.checkBox.setText(dataItem.getName());

        // On the first tab with no song chosen yet (id 0), the folder's first song becomes the
        // selection, so a fresh screen starts with row 0 checked.
        if(fragment.getTabIndex() == 0 && LocalMusicPagerActivity.selectedMusicId == 0){
            LocalMusicPagerActivity.selectedMusicId = musicList.get(0).getId();
        }
        // The checked state is set both ways on every bind because holders are recycled and would
        // otherwise keep an earlier row's state.
        if(LocalMusicPagerActivity.selectedMusicId != musicList.get(pos).getId()){
            holder.checkBox.setChecked(false);
        }else {
            holder.checkBox.setChecked(true);
        }

        // While autoPlay is false, each bind of row 0 on the first tab checks it, records tab 0,
        // row 0 as the selection and reports the song to the activity, so that report repeats
        // whenever the row is rebound.
        if(fragment.getTabIndex() == 0 && pos == 0 && !LocalMusicPagerActivity.autoPlay){
            holder.checkBox.setChecked(true);
            LocalMusicPagerActivity.selectedTabPosition = fragment.getTabIndex();
            LocalMusicPagerActivity.selectedItemPosition = pos;
            ((LocalMusicPagerActivity) context).onMusicSelected(musicList.get(pos),pos);
        }

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A CheckBox toggles itself before onClick runs, so a tap on the row already
                // selected would uncheck it; setting it back keeps it checked.
                if(LocalMusicPagerActivity.selectedTabPosition == fragment.getTabIndex() &&
                        LocalMusicPagerActivity.selectedItemPosition == pos){
                    // keep the current selection checked
                    holder.checkBox.setChecked(true);
                }else {
                    ((LocalMusicPagerActivity)context).clearSelectedCheckbox();
                    // With the old selection cleared by the activity, which may be in another tab,
                    // the shared tab and row move here before the activity hears of the song.
                    LocalMusicPagerActivity.selectedTabPosition = fragment.getTabIndex();
                    LocalMusicPagerActivity.selectedItemPosition = pos;
                    ((LocalMusicPagerActivity) context).onMusicSelected(musicList.get(pos),pos);

                    // Rebinds every row of this list so each checkbox is set again from the shared
                    // selection.
                    notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        AppLogger.logDebug("EPEP","MusicDatas.size() = "+ musicList.size());
        return musicList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // onCreateViewHolder only makes MusicViewHolder, so this cast holds.
        bindRow((LocalMusicAdapter.MusicViewHolder) holder, pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
