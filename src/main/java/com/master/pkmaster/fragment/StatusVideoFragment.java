/*
 * Builds a tab strip and a paging view of ThemeFragment pages from category titles, and relays
 * theme download events to those pages. onCreateView binds views and helpers, then
 * manageDataLoading compares a stored theme count with MyApplication.anchorIndex to choose between
 * a network fetch (loadTabs) and a cached JSON file (loadOfflineTabs). Both paths fill the static
 * MainActivity.tabTitles list, with "What's New" at position 0, and end in setupLayout, which
 * creates the adapter and the tabs. The download callbacks reach each created page through its
 * FragmentPagerAdapter tag, "android:switcher:<pager id>:<position>". The selected page is kept in
 * the static ThemeFragment.visiblePage so it can be restored when the tabs are rebuilt.
 */
package com.master.pkmaster.fragment;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import android.support.design.widget.TabLayout;
import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.activity.MainActivity;
import com.master.pkmaster.data.ThemeDataLoader;
import com.master.pkmaster.model.CategoryList;
import com.master.pkmaster.story.CustomViewPager;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.JsonFileStore;
import com.master.pkmaster.support.PrefsHelper;
import com.master.pkmaster.support.AppInitializer;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class StatusVideoFragment extends Fragment {

    public CustomViewPager viewPager;
    /**
     * Static, so the last loaded category list is shared across instances; both loading paths
     * overwrite it.
     */
    public static CategoryList tabData;
    TabLayout tabLayout;
    LinearLayout retryLayout;
    ImageButton retryButton;
    TextView whoopsText;
    TextView noInternetText;
    RelativeLayout loadingLayout;
    /**
     * Set by the Context constructor or by onAttach; manageDataLoading does nothing while it is
     * null.
     */
    Context context;
    ThemeDataLoader dataRepository;
    private FragmentManager fragmentManager;
    private PageChangeListener pageChangeListener;
    TabPagerAdapter pagerAdapter;
    String pendingTitle = null;
    public static PrefsHelper prefs;
    /**
     * Only stores the context; onAttach replaces it with the attaching context later, and
     * setupLayout casts that context to Activity.
     */
    @SuppressLint("ValidFragment")
    public StatusVideoFragment(Context context) {
        this.context = context;
    }

    public StatusVideoFragment() {
    }

    /**
     * Must run before any loading method, since every loading path toggles loadingLayout and
     * retryLayout and setupLayout uses tabLayout and viewPager.
     */
    private void bindViews(View rootView) {
        tabLayout = (TabLayout) rootView.findViewById(R.id.materialup_tabs);
        viewPager = (CustomViewPager) rootView.findViewById(R.id.viewpager);
        retryLayout = (LinearLayout) rootView.findViewById(R.id.llRetry);
        retryButton = (ImageButton) rootView.findViewById(R.id.btnRetry);
        whoopsText = (TextView) rootView.findViewById(R.id.tvWhoops);
        noInternetText = (TextView) rootView.findViewById(R.id.tvNoInternet);
        AppInitializer.applyFont(context, whoopsText);
        AppInitializer.applyFont(context, noInternetText);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_loading_pager);
    }

    private void setupRetryListener() {
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A retry fetches online with loadFromInternet false, so a timeout ends on the
                // retry screen instead of falling back to the cache.
                if (dataRepository.isNetworkAvailable(context)) {
                    loadTabs(false);
                    loadingLayout.setVisibility(View.VISIBLE);
                    retryLayout.setVisibility(View.GONE);
                } else {
                    loadingLayout.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Must run before manageDataLoading, which reads prefs and calls dataRepository.
     */
    private void initHelpers() {
        prefs = PrefsHelper.getSlideshowPrefs(context);
        dataRepository = new ThemeDataLoader();
    }

    /**
     * The stored count, defaulting to -1, marks which anchorIndex the cached tabs belong to.
     * Example: stored 5 and anchorIndex 5 use the cache with isDirty false; stored -1 and
     * anchorIndex 5 set isDirty true and fetch online only if pref_issaveenable is set and the
     * network is up. Otherwise the cache is read.
     */
    public void manageDataLoading() {
        if (context != null) {
            AppLogger.logDebug("WWW", "manageDataLoading() called");
            AppLogger.logDebug("WWW", "MyApplication.isFirstLaunchApp = " + MyApplication.pref_issaveenable);

            int lastKnownThemeCount = prefs.getInt("pref_key_status_theme_count", -1);
            if (lastKnownThemeCount == MyApplication.anchorIndex) {
                MyApplication.isDirty = false;
                AppLogger.logError("manageCatData", "Offline");
                loadOfflineTabs();
            } else {
                MyApplication.isDirty = true;
                if (MyApplication.pref_issaveenable) {
                    if (dataRepository.isNetworkAvailable(context)) {
                        AppLogger.logDebug("WWW", "Yes Connected");
                        // Cleared before fetching, so a later call in the same process goes to the
                        // offline path instead of fetching again.
                        MyApplication.pref_issaveenable = false;
                        loadTabs(true);
                    } else {
                        AppLogger.logDebug("WWW", "Not Connected");
                        loadOfflineTabs();
                    }
                } else {
                    loadOfflineTabs();
                }
            }
        }
    }

    /**
     * The incoming i is overwritten by the loop, so every created page gets the update. Pages the
     * adapter has not yet created have no tag entry and are skipped; a null tabTitles means no
     * tabs were ever loaded.
     */
    public void updateDownloadProgress(int i, String assetFileName, float progress) {
        if (MainActivity.tabTitles == null) {
            return;
        }

        for (i = 0; i < MainActivity.tabTitles.size(); i++) {
            ThemeFragment page = (ThemeFragment) fragmentManager
                    .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
            if (page != null) {
                AppLogger.logDebug("AASS", "page != null Page YES Found");
                page.onDownloadProgress(i, assetFileName, progress);
            } else {
                AppLogger.logDebug("AASS", "page == null Page Not Found");
            }
        }
    }

    /**
     * markThemeAvailable returns the matching theme's index on that page, or -1 when the page has
     * none, so only pages holding this asset switch to the use button.
     */
    public void onDownloadComplete(int i, String assetFileName, String result) {
        if (MainActivity.tabTitles == null) {
            return;
        }

        for (i = 0; i < MainActivity.tabTitles.size(); i++) {
            ThemeFragment page = (ThemeFragment) fragmentManager
                    .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
            if (page != null) {
                AppLogger.logDebug("AASS", "page != null Page YES Found");
                int themeIndex = page.markThemeAvailable(i, assetFileName, result);
                if (themeIndex != -1) {
                    page.showUseThemeButton(themeIndex);
                }
            } else {
                AppLogger.logDebug("AASS", "page == null Page Not Found");
            }
        }
    }

    /**
     * For each created page, every entry in AdUtils.downloadStates has its files cleared, and each
     * page that finds a matching theme shows its download button again.
     */
    public void onDownloadFailed(String assetFileName) {
        if (MainActivity.tabTitles == null) {
            return;
        }

        for (int i = 0; i < MainActivity.tabTitles.size(); i++) {
            ThemeFragment page = (ThemeFragment) fragmentManager
                    .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
            if (page != null) {
                AppLogger.logDebug("AASS", "page != null Page YES Found");

                for (int j = 0; j < AdUtils.downloadStates.size(); j++) {
                    int themeIndex = page.clearThemeFiles(AdUtils.downloadStates.get(j).assetFileName);

                    if (themeIndex != -1) {
                        page.showDownloadButton(themeIndex);
                    }
                }
            } else {
                AppLogger.logDebug("AASS", "page == null Page Not Found");
            }
        }
    }

    /**
     * Rebuilds the title list, then fetches categories on the thread pool. loadFromInternet only
     * decides what a timeout does: true falls back to loadOfflineTabs, false shows the retry
     * screen. loadOfflineTabs calls this with false, which stops the two methods from calling each
     * other in a loop.
     */
    public void loadTabs(boolean loadFromInternet) {
        AppLogger.logDebug("WWW", "setHoriZontalTab() called");
        AppLogger.logDebug("FFF", "setHoriZontalTab() called");
        loadingLayout.setVisibility(View.VISIBLE);
        MainActivity.tabTitles = new ArrayList<>();
        MainActivity.tabTitles.clear();
        // Position 0 is this fixed tab; fetched titles follow, so page index i always matches
        // tabTitles.get(i).
        MainActivity.tabTitles.add("What's New");

        if (dataRepository.isOnline(context, false)) {
            AppLogger.logDebug("FFF", "Yes Connected");
            new AsyncTask<Void, Void, Void>() {

                // Written by doInBackground and read in onPostExecute on the main thread; the
                // value "#TIME_OUT#" selects the timeout branch.
                String lastStatus = "#INIT#";

                @Override
                protected Void doInBackground(Void... voids) {
                    AppLogger.logDebug("FFF", "Ano doInBackground()");
                    tabData = dataRepository.loadCategories(0);
                    lastStatus = tabData.status;
                    if (tabData.titles.size() > 0) {
                        for (int i = 0; i < tabData.titles.size(); i++) {
                            MainActivity.tabTitles.add(tabData.titles.get(i));
                        }
                        // The count is saved only when at least one title arrived, so an empty
                        // result never marks the cache as current for this anchorIndex.
                        prefs.putInt("pref_key_status_theme_count", MyApplication.anchorIndex);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    AppLogger.logDebug("FFF", "Ano onPostExecute()");
                    // If the network dropped during the fetch, or a timeout happened with
                    // loadFromInternet false, control reaches the retry screen below.
                    if (dataRepository.isNetworkAvailable(context)) {
                        if (lastStatus.equals("#TIME_OUT#")) {
                            Toast.makeText(context, "Slow Internet Connection.", Toast.LENGTH_SHORT).show();
                            if (loadFromInternet) {
                                loadOfflineTabs();
                                return;
                            }
                        } else {
                            setupLayout();
                            return;
                        }
                    }
                    loadingLayout.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);

                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AppLogger.logDebug("FFF", "No Connected $%%^*");
            loadingLayout.setVisibility(View.GONE);
            retryLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the cached JSON when present. With no cache, isDirty false (the count said the cache
     * was current) tries one online fetch; isDirty true means the online path was already ruled
     * out, so the retry screen and a toast are shown.
     */
    public void loadOfflineTabs() {
        AppLogger.logDebug("WWW", "manageOfflineTabData() called");
        String tabJson = JsonFileStore.readTabJson();
        if (tabJson != null) {
            loadingLayout.setVisibility(View.GONE);
            MainActivity.tabTitles = new ArrayList<>();
            MainActivity.tabTitles.clear();
            MainActivity.tabTitles.add("What's New");
            tabData = JsonFileStore.parseCategoryNames(tabJson);
            // tabData.titles follow "What's New", matching the order loadTabs produces.
            MainActivity.tabTitles.addAll(tabData.titles);
            viewPager.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            setupLayout();
        } else if (MyApplication.isDirty == false) {
            if (dataRepository.isNetworkAvailable(context)) {
                AppLogger.logDebug("WWW", "Yes Connected");
                AppLogger.logError("manageCatData", "Online");
                loadTabs(false);
            } else {
                loadingLayout.setVisibility(View.GONE);
                retryLayout.setVisibility(View.VISIBLE);
            }
        } else {
            loadingLayout.setVisibility(View.GONE);
            retryLayout.setVisibility(View.VISIBLE);
            Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Forwards the start event to each created page, found by the same adapter tag as the other
     * callbacks.
     */
    public void onDownloadStarted(String assetFileName) {
        if (MainActivity.tabTitles == null) {
            return;
        }

        for (int i = 0; i < MainActivity.tabTitles.size(); i++) {
            ThemeFragment page = (ThemeFragment) fragmentManager
                    .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
            if (page != null) {
                AppLogger.logDebug("AASS", "page != null Page YES Found");
                page.onDownloadStarted(assetFileName);
            } else {
                AppLogger.logDebug("AASS", "page == null Page Not Found");
            }
        }
    }

    /**
     * Requires tabTitles to be filled and fragmentManager set. Setting the offscreen limit to the
     * tab count keeps every page alive once created, which lets the download callbacks find every
     * page by tag.
     */
    public void setupLayout() {
        AppLogger.logDebug("FFF", "setLayout() called");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewPager.setNestedScrollingEnabled(false);
        }
        pagerAdapter = new TabPagerAdapter(fragmentManager, context);
        viewPager.setOffscreenPageLimit(MainActivity.tabTitles.size());
        // With swiping disabled, pages change only through tab selection.
        viewPager.setPagingEnabled(false);
        viewPager.setOffscreenPageLimit(MainActivity.tabTitles.size());
        pageChangeListener = new PageChangeListener();
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // This creates one tab per adapter page, titled by getPageTitle; the loop below replaces
        // each with the custom layout that the selection listener styles.
        tabLayout.setupWithViewPager(viewPager);

        for (int i = 0; i < this.tabLayout.getTabCount(); i++) {
            // Inflated without a parent; the tab places the view itself when setCustomView is
            // called.
            View customTab = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_tab_audio, null);
            TextView headerView = (TextView) customTab.findViewById(R.id.custom_text);
            headerView.setText(MainActivity.tabTitles.get(i));
            tabLayout.getTabAt(i).setCustomView(customTab);
            AppLogger.logError("testFrag", "" + fragmentManager.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i));

        }

        // Added after the custom views exist, because every callback reads custom_text and
        // underLine from the tab's custom view.
        this.tabLayout.addOnTabSelectedListener(tabSelectedListener);

        // Restores the page last recorded by PageChangeListener, which is kept in a static field
        // so it outlives this view. A page beyond the current tabs falls back to tab 0.
        if (ThemeFragment.visiblePage != -1 && ThemeFragment.visiblePage < tabLayout.getTabCount()) {
            tabLayout.getTabAt(ThemeFragment.visiblePage).select();
        } else {
            tabLayout.getTabAt(0).select();
        }
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Replaces any context passed to the constructor, so the casts and toasts use the attached
        // activity.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_status_video, container, false);
        // Needed before manageDataLoading, because setupLayout builds the adapter on it and the
        // download callbacks look pages up in it.
        fragmentManager = getChildFragmentManager();
        // Publishes this instance in a static field of MyApplication, where other code can reach
        // these public callbacks.
        MyApplication.statusVideoFragment = this;
        MyApplication.isAdReady = false;

        // Order matters. The views must be bound and prefs and dataRepository created before
        // manageDataLoading, because it reads them and toggles loadingLayout.
        bindViews(rootView);
        initHelpers();
        setupRetryListener();
        manageDataLoading();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Selected tabs get bold text and a visible underline; unselected tabs return to normal style
     * with the underline hidden.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // TabLayout reports selecting an already selected tab as a reselection. Example:
            // setupWithViewPager leaves tab 0 selected, so setupLayout's select() on tab 0 lands
            // here, and this branch gives it the selected style.
            if (tab.getPosition() == 0) {
                View v = tab.getCustomView();
                View underline = v.findViewById(R.id.underLine);
                TextView tabLabel = (TextView) v.findViewById(R.id.custom_text);
                tabLabel.setTypeface(tabLabel.getTypeface(), Typeface.BOLD);
                underline.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            View v = tab.getCustomView();
            View underline = v.findViewById(R.id.underLine);
            TextView tabLabel = (TextView) v.findViewById(R.id.custom_text);
            tabLabel.setTypeface(tabLabel.getTypeface(), Typeface.BOLD);
            underline.setVisibility(View.VISIBLE);

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            View v = tab.getCustomView();
            View underline = v.findViewById(R.id.underLine);
            TextView tabLabel = (TextView) v.findViewById(R.id.custom_text);
            tabLabel.setTypeface(tabLabel.getTypeface(), Typeface.NORMAL);
            underline.setVisibility(View.GONE);
        }
    };

    /**
     * Only onPageSelected changes state; the other callbacks just log.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int i) {
            AppLogger.logDebug("PPP", "onPageScrollStateChanged() called");
        }

        @Override
        public void onPageScrolled(int i, float f, int i2) {
            AppLogger.logDebug("PPP", "onPageScrollStateChanged() called");
        }

        @Override
        public void onPageSelected(int i) {
            AppLogger.logDebug("PPP", "onPageSelected() called");
            // Static, so it outlives this view and setupLayout can restore the page after the tabs
            // are rebuilt.
            ThemeFragment.visiblePage = i;
            AppLogger.logDebug("PPP", "TheameFragment.VisiavlePage = " + ThemeFragment.visiblePage);
        }
    }

    /**
     * Pages are created on demand from the shared title list; getItem runs only for positions that
     * the fragment manager has no tagged page for yet.
     */
    class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        Context context;
        private int cachedPosition = -1;

        public TabPagerAdapter(FragmentManager childFragmentManager, Context context) {
            super(childFragmentManager);
            this.context = context;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int i) {
            // Each page gets its title and its position, which matches the index the download
            // callbacks loop over.
            return new ThemeFragment(MainActivity.tabTitles.get(i), i);
        }

        @Override
        public int getCount() {
            // Read live from the static list, so the page count follows whatever list the last
            // load produced.
            return MainActivity.tabTitles.size();
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return MainActivity.tabTitles.get(i);
        }
    }
}
