/*
 * Renders one folder's song list. onCreate reads the folder and tab numbers from the fragment's
 * arguments, and onCreateView inflates the layout and attaches a LocalMusicAdapter at once. The
 * adapter is handed this fragment itself, whose getters expose those two numbers. The loading
 * layout is hidden straight away because nothing here loads asynchronously.
 */
package com.master.pkmaster.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.master.pkmaster.R;
import com.master.pkmaster.adapter.LocalMusicAdapter;
import com.master.pkmaster.support.AppLogger;

/**
 * 只负责渲染本类歌曲列表
 */
@SuppressLint("ValidFragment")
public class SongFolderFragment extends Fragment {
    // use from other class
    int dirId = -1;
    /**
     * Both fields stay -1 when no argument was supplied, either because getArguments returned null
     * or because the key was absent.
     */
    int tabIndex = -1;

    public int getDirId() {
        return dirId;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public RecyclerView recyclerView;
    LocalMusicAdapter adapter;

    RelativeLayout loadingLayout;

    public void setupAdapter() {
        AppLogger.logDebug("EPEP","settingAdapter() called");
        // Runs from onCreateView, which comes after onCreate has read the arguments, so the
        // adapter sees the final dirId and tabIndex.
        adapter = new LocalMusicAdapter(this, getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public SongFolderFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Keys are case-sensitive: "dirid" and "TabIndex" must match exactly what the creator
            // puts in the Bundle.
            dirId = arguments.getInt("dirid", -1);
            tabIndex = arguments.getInt("TabIndex", -1);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.logDebug("EPEP","onCreateView() called");
        View rootView = inflater.inflate(R.layout.fragment_song_folder, container, false);
        loadingLayout = rootView.findViewById(R.id.rl_load_sound_blank);

        recyclerView = rootView.findViewById(R.id.rv_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVisibility(View.VISIBLE);
        setupAdapter();
        loadingLayout.setVisibility(View.GONE);

        return rootView;
    }


}
