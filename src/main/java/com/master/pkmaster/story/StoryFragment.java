/*
 * Shows theme categories as tabs over a pager, with each page a ThemeStoryFragment. onCreateView
 * binds views, builds helpers, wires the retry button and calls loadTabs. loadTabs either fetches
 * category JSON on a background task or reads the cached copy, and setupLayout then builds the
 * adapter and tabs from tabTitles. The preferences object is static and is set in initHelpers, so
 * that call must come before loadTabs. The download callbacks find each created page by the pager
 * adapter's tag and forward the event to it; they return at once while tabTitles is still null.
 */
package com.master.pkmaster.story;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import android.support.design.widget.TabLayout;
import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.activity.UnityPlayerActivity;
import com.master.pkmaster.data.ThemeDataLoader;
import com.master.pkmaster.model.CategoryList;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.JsonFileStore;
import com.master.pkmaster.support.PrefsHelper;
import com.master.pkmaster.support.AppInitializer;

import java.util.ArrayList;

public class StoryFragment extends Fragment {

    String category = null;
    Context context;
    /**
     * This field is static, so every instance shares the helper set by the latest initHelpers
     * call.
     */
    private static PrefsHelper prefs;
    TabLayout tabLayout;
    CustomViewPager viewPager;
    RelativeLayout loadingLayout;
    LinearLayout retryLayout;
    StoryPagerAdapter pagerAdapter;
    ImageButton retryButton;
    TextView whoopsText, noInternetText;
    ThemeDataLoader repository;

    /**
     * Null until loadTabs reads the cache. When built, index 0 is "What's New" and is followed by
     * one entry per category name; index i matches pager page i and tab i.
     */
    private ArrayList<String> tabTitles;
    private PageChangeListener pageChangeListener;
    /**
     * Child manager that hosts the pages. The download methods look pages up in it by tag.
     */
    public FragmentManager childFragmentManager;
    public ImageView downloadImage;


    /**
     * Keeps the context passed in. onAttach replaces it with the attached context, so an instance
     * made with the no-argument constructor also has one once it is attached.
     */
    @SuppressLint("ValidFragment")
    public StoryFragment(Context context) {
        this.context = context;
    }

    public StoryFragment() {
    }


    //*********************************************************************************************
    //* INIT
    //*********************************************************************************************
    private void bindViews(View view) {
        tabLayout = (TabLayout) view.findViewById(R.id.materialup_tabs);
        viewPager = (CustomViewPager) view.findViewById(R.id.mViewpager);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_loading_pager);
        retryLayout = (LinearLayout) view.findViewById(R.id.llRetry);
        retryButton = (ImageButton) view.findViewById(R.id.btnRetry);
        whoopsText = (TextView) view.findViewById(R.id.tvWhoops);
        noInternetText = (TextView) view.findViewById(R.id.tvNoInternet);
        downloadImage = (ImageView) view.findViewById(R.id.ivDownload);
    }

    /**
     * While pref_key_first_load is true or absent, this fetches from the network; otherwise it
     * builds the tabs from the cached JSON. retry only matters when no cache exists: true starts a
     * fetch, false shows the retry panel. fetchTabs passes false, so in this branch a fetch that
     * leaves no cache ends at the retry panel instead of starting another fetch.
     */
    private void loadTabs(boolean retry) {
        if (prefs.getBoolean("pref_key_first_load", true)) {
            fetchTabs();
        } else {
            String offlineCat = JsonFileStore.readStoryJson();
            AppLogger.logError("Test1", "offlineCat : " + offlineCat);
            if (offlineCat != null) {
                CategoryList tabJsonBeans = JsonFileStore.parseCategoryNames(offlineCat);
                tabTitles = new ArrayList<>();
                tabTitles.clear();
                // The fixed first entry shifts the categories, so category k becomes tab k + 1.
                tabTitles.add("What's New");
                // If the cached JSON does not parse, the layout is not built and the retry panel
                // shows; retry fetches the tabs again.
                if (tabJsonBeans != null) {
                    tabTitles.addAll(tabJsonBeans.names);
                    setupLayout();
                } else {
                    AppLogger.logError("tabJsonBeans", "tabJsonBeans == null");
                    loadingLayout.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (retry) {
                    fetchTabs();
                } else {
                    loadingLayout.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    private void setupRetryButton() {
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Online, the tabs are fetched again; offline, the retry panel stays.
                if (ThemeDataLoader.isNetworkAvailable(context)) {
                    // The loading panel replaces the retry panel at once; fetchTabs's onPreExecute
                    // then also hides the tabs.
                    loadingLayout.setVisibility(View.VISIBLE);
                    retryLayout.setVisibility(View.GONE);
                    fetchTabs();
                } else {
                    loadingLayout.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Must run after bindViews, because it styles the two error texts. It must also run before
     * loadTabs, which reads prefs and, through fetchTabs, uses repository.
     */
    private void initHelpers() {
        AppInitializer.applyTextStyle(context, whoopsText);
        AppInitializer.applyTextStyle(context, noInternetText);
        repository = new ThemeDataLoader();
        prefs = PrefsHelper.getSlideshowPrefs(context);
    }

    //*********************************************************************************************
    //* FETCH TABS
    //*********************************************************************************************
    private void fetchTabs() {
        // Runs on THREAD_POOL_EXECUTOR, so it does not wait behind other tasks on the serial
        // default executor. The response field carries the worker thread's result to onPostExecute
        // on the main thread.
        new AsyncTask<Void, Void, Void>() {
            String response = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingLayout.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.GONE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                AppLogger.logDebug("Test1", "Do In Background Call");
                response = repository.applyNewThemeJson("2018-10-08 22:26:23");
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                try {
                    // Copies three integer settings into MyApplication, defaulting to 2, 3 and 5
                    // when unset. Any exception here is printed and tab loading continues.
                    MyApplication.pref_previewbackadv = PrefsHelper.getSlideshowPrefs(UnityPlayerActivity.activityContext).getInt("pref_key_show_ad", 2);
                    MyApplication.pref_api_call_time = PrefsHelper.getSlideshowPrefs(UnityPlayerActivity.activityContext).getInt("pref_key_api_call_time", 3);
                    MyApplication.pref_nativeadplace = PrefsHelper.getSlideshowPrefs(UnityPlayerActivity.activityContext).getInt("pref_key_native_ad_place", 5);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A timeout response shows the retry panel. Any other response goes back through
                // loadTabs, which then reads the cached JSON.
                if (response.equals("#TIME_OUT#")) {
                    loadingLayout.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                } else {

                    loadTabs(false);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //*********************************************************************************************
    //* SETUP LAYOUT
    //*********************************************************************************************
    public void setupLayout() {
        AppLogger.logDebug("FFF", "setLayout() called");
        // setNestedScrollingEnabled is only available on View from API 21, hence the version
        // check.
        if (Build.VERSION.SDK_INT >= 21) {
            viewPager.setNestedScrollingEnabled(false);
        }

        // A limit equal to the tab count keeps every page alive, so the tag lookups in
        // updateDownloadProgress and the other page methods can find each created page.
        viewPager.setOffscreenPageLimit(tabTitles.size());
        // With swipes off, the pager moves only when a tab is selected.
        viewPager.setPagingEnabled(false);
        viewPager.setOffscreenPageLimit(tabTitles.size());
        // The listener records each selected page in ThemeStoryFragment.visiblePage.
        pageChangeListener = new PageChangeListener();
        viewPager.addOnPageChangeListener(pageChangeListener);
        pagerAdapter = new StoryPagerAdapter(childFragmentManager, context);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // setupWithViewPager creates one tab per adapter page, titled from getPageTitle. The loop
        // then swaps in custom views, which tabSelectedListener needs because it reads custom_text
        // and underLine from getCustomView.
        tabLayout.setupWithViewPager(viewPager);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // The cast requires context to be an Activity.
            View tabView = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_tab_audio, null);
            final TextView tva = (TextView) tabView.findViewById(R.id.custom_text);
            tva.setText(tabTitles.get(i));
            tabLayout.getTabAt(i).setCustomView(tabView);
        }

        // setupWithViewPager has already selected tab 0 before this listener is added. Selecting
        // tab 0 again below therefore reaches onTabReselected, not onTabSelected.
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        //choose initial tab
        if (ThemeStoryFragment.visiblePage != -1) {
            tabLayout.getTabAt(ThemeStoryFragment.visiblePage).select();
        } else {
            tabLayout.getTabAt(0).select();
        }

        // Reverses fetchTabs's onPreExecute only once setup has finished.
        loadingLayout.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The child manager is taken before loadTabs, because loadTabs may call setupLayout
        // synchronously from the cache and setupLayout passes that manager to the adapter.
        // bindViews comes before initHelpers and setupRetryButton, which use the bound views.
        View view = inflater.inflate(R.layout.fragment_video_story, container, false);

        childFragmentManager = getChildFragmentManager();

        // Both MyApplication statics are set again each time the view is created.
        MyApplication.storyFragment = StoryFragment.this;
        MyApplication.isAdReady = true;
        bindViews(view);
        initHelpers();
        setupRetryButton();
        loadTabs(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * A selected tab gets a bold label and a visible underline; an unselected tab gets a normal
     * label and a hidden underline.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            View tabView = tab.getCustomView();
            View underLine = tabView.findViewById(R.id.underLine);

            TextView tv = ((TextView) tabView.findViewById(R.id.custom_text));
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            underLine.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            View tabView = tab.getCustomView();
            View underLine = tabView.findViewById(R.id.underLine);

            TextView tv = ((TextView) tabView.findViewById(R.id.custom_text));
            tv.setTypeface(tv.getTypeface(), Typeface.NORMAL);
            underLine.setVisibility(View.GONE);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Only tab 0 is restyled on reselect, which covers the initial selection that
            // setupLayout makes before this listener sees any onTabSelected call.
            if (tab.getPosition() == 0) {
                View tabView = tab.getCustomView();
                View underLine = tabView.findViewById(R.id.underLine);

                TextView tv = ((TextView) tabView.findViewById(R.id.custom_text));
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                underLine.setVisibility(View.VISIBLE);
            }
        }
    };

    //*********************************************************************************************
    //* PAGE CHANGE LISTENER
    //*********************************************************************************************
    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            AppLogger.logDebug("PPP", "onPageScrollStateChanged() called");
        }

        @Override
        public void onPageSelected(int position) {
            AppLogger.logDebug("PPP", "onPageSelected() called");
            ThemeStoryFragment.visiblePage = position;
            AppLogger.logDebug("PPP", "TheameFragmentStory.VisiavlePage = " + ThemeStoryFragment.visiblePage);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            AppLogger.logDebug("PPP", "onPageScrollStateChanged() called");
        }
    }


    //*********************************************************************************************
    //* PAGER ADAPTER
    //*********************************************************************************************
    class StoryPagerAdapter extends FragmentPagerAdapter {

        Context context;
        private int selectedPosition = -1;

        public StoryPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            ThemeStoryFragment frag = new ThemeStoryFragment(tabTitles.get(position), position);
            return frag;
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

    }

    //*********************************************************************************************
    //* updateDownloadProgress() FUNCTION
    //*********************************************************************************************
    public void updateDownloadProgress(int adapterPosition, String assetFileName, float progress) {
        if (tabTitles == null) return;

        for (int i = 0; i < tabTitles.size(); i++) {
            // This is the tag FragmentPagerAdapter gives its pages by default:
            // "android:switcher:", then the pager id, then the position.
            String tag = "android:switcher:" + R.id.mViewpager + ":" + i;
            Fragment page = childFragmentManager.findFragmentByTag(tag);
            if (page != null) {
                AppLogger.logDebug("AASS", "page != null Page YES Found");
                ((ThemeStoryFragment) page).onDownloadProgress(i, assetFileName, progress);

            } else {
                AppLogger.logDebug("AASS", "page == null Page Not Found");
            }
        }

    }

    //*********************************************************************************************
    //* onDownloadComplete() FUNCTION
    //*********************************************************************************************
    public void onDownloadComplete(int adapterPosition, String assetFileName, String result) {
        if (tabTitles == null) return;

        for (int i = 0; i < tabTitles.size(); i++) {
            String tag = "android:switcher:" + R.id.mViewpager + ":" + i;
            Fragment page = childFragmentManager.findFragmentByTag(tag);

            if (page != null) {
                AppLogger.logDebug("AASS", "page != null Page YES Found");
                ThemeStoryFragment fragment = (ThemeStoryFragment) page;
                int adapterPos = fragment.markAvailable(i, assetFileName, result);
                if (adapterPos != -1) {
                    fragment.showUseThemeButton(adapterPos);
                }

            } else {
                AppLogger.logDebug("AASS", "page == null Page Not Found");
            }
        }
    }

    //*********************************************************************************************
    //* onDownloadFailed() FUNCTION
    //*********************************************************************************************
    public void onDownloadFailed(String assetFileName) {
        if (tabTitles == null) return;

        for (int i = 0; i < tabTitles.size(); i++) {
            String tag = "android:switcher:" + R.id.mViewpager + ":" + i;
            Fragment page = childFragmentManager.findFragmentByTag(tag);

            if (page != null) {
                AppLogger.logDebug("AASS", "page != null Page YES Found");
                ThemeStoryFragment fragment = (ThemeStoryFragment) page;
                for (int j = 0; j < AdUtils.downloadStates.size(); j++) {
                    int pos = fragment.clearThemeFiles(AdUtils.downloadStates.get(j).assetFileName);
                    if (pos != -1)
                        fragment.resetCardToDownload(pos);
                }


            } else {
                AppLogger.logDebug("AASS", "page == null Page Not Found");
            }
        }
    }

    //*********************************************************************************************
    //* onDownloadStarted() FUNCTION
    //*********************************************************************************************
    public void onDownloadStarted(String assetFileName) {
        if (tabTitles == null) return;
        for (int i = 0; i < tabTitles.size(); i++) {
            String tag = "android:switcher:" + R.id.mViewpager + ":" + i;
            Fragment page = childFragmentManager.findFragmentByTag(tag);
            if (page != null) {
                AppLogger.logDebug("AASS", "page != null Page YES Found");

                ThemeStoryFragment fragment = (ThemeStoryFragment) page;
                fragment.onDownloadStarted(assetFileName);

            } else {
                AppLogger.logDebug("AASS", "page == null Page Not Found");
            }
        }
    }


}
