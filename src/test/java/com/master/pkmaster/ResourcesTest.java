/*
 * Inflates each layout and menu named in two tables under the app theme. It checks that every id
 * the screens look up is present and is an instance of the class they cast it to. A LAYOUTS row is
 * a layout id followed by (view id, class) pairs. A MENUS row is a menu id followed by (item id,
 * action-view class or null) pairs, so every row has odd length. Failures name the spot as
 * resourceName/idName, and a wrong type also reports the class found. Extra checks cover ad
 * containers' LayoutParams, the drawer's menu view and one drawable.
 */
package com.master.pkmaster;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.master.pkmaster.story.CustomViewPager;
import com.master.pkmaster.view.DonutProgress;
import com.master.pkmaster.view.PlayMusicControllerView;
import com.master.pkmaster.view.gallery.EmptyRecyclerView;
import com.master.pkmaster.view.gallery.ExpandIconView;
import com.master.pkmaster.view.gallery.VerticalSlidingPanel;
import com.master.pkmaster.view.loading.ShimmerTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import ch.halcyon.squareprogressbar.SquareProgressBar;
import nl.psdcompany.duonavigationdrawer.views.DuoDrawerLayout;
import nl.psdcompany.duonavigationdrawer.views.DuoMenuView;

/**
 * Every layout and menu the first-commit code inflates holds each id the code looks up there, as
 * the type the code casts it to; a miss would crash the screen as it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    /** layout, then (id, type) pairs as the code finds and casts them. */
    private static final Object[][] LAYOUTS = {
        {R.layout.activity_my_pager_inn, R.id.drawer, DuoDrawerLayout.class, R.id.materialup_toolbar, Toolbar.class,
            R.id.rl_loading_pager, RelativeLayout.class, R.id.frame_container, CustomViewPager.class,
            R.id.llMyVideo, LinearLayout.class, R.id.tvMyVideo, TextView.class, R.id.ad_view_container, FrameLayout.class},
        {R.layout.act_exit, R.id.tvExitDialog, TextView.class, R.id.tvRateUsDialog, TextView.class,
            R.id.tvExitMainTitle, TextView.class, R.id.ivImg1, ImageView.class, R.id.ivImg2, ImageView.class,
            R.id.ivImg3, ImageView.class, R.id.imbtClose, ImageButton.class, R.id.imbtInstall, ImageButton.class},
        {R.layout.activity_info, R.id.toolbar, Toolbar.class, R.id.ad_view_container, FrameLayout.class},
        {R.layout.act_notification, R.id.toolbarNotification, Toolbar.class, R.id.tv_use_theme, TextView.class,
            R.id.tv_name, TextView.class, R.id.tv_counter, TextView.class, R.id.tv_info_total_size, TextView.class,
            R.id.rl_download, RelativeLayout.class, R.id.subi2, SquareProgressBar.class, R.id.ad_view_container, FrameLayout.class},
        {R.layout.image_select_activity, R.id.btnDone, Button.class, R.id.tvCounter, TextView.class,
            R.id.settings_drag_arrow, ExpandIconView.class, R.id.rvAlbum, RecyclerView.class,
            R.id.rvImageAlbum, RecyclerView.class, R.id.rvSelectedImagesList, EmptyRecyclerView.class,
            R.id.overview_panel, VerticalSlidingPanel.class, R.id.settings_pane_header, View.class,
            R.id.default_home_screen_panel, View.class, R.id.btnClear, Button.class, R.id.list_empty, View.class},
        {R.layout.custom_crop_dialog, R.id.tvMainTitle, TextView.class, R.id.btnAutoCropDialog, Button.class,
            R.id.btnManualCropDialog, Button.class},
        {R.layout.activity_movie_album, R.id.rvVideoAlbum, EmptyRecyclerView.class, R.id.toolbar, Toolbar.class,
            R.id.list_empty, View.class, R.id.ad_view_container, FrameLayout.class},
        {R.layout.activity_change_watermark, R.id.toolbar, Toolbar.class, R.id.tvTitle, TextView.class,
            R.id.btnDone, Button.class, R.id.btnCancel, Button.class, R.id.edtWaterMark, EditText.class,
            R.id.ad_view_container, FrameLayout.class},
        {R.layout.remove_watermark, R.id.toolbar, Toolbar.class, R.id.tvCongo, TextView.class,
            R.id.rl_loading_pager, RelativeLayout.class, R.id.tv_prg_msg, TextView.class, R.id.btnRetry, TextView.class,
            R.id.btnSeeVideo, TextView.class, R.id.ad_view_container, FrameLayout.class},
        {R.layout.all_video_list, R.id.toolbar, Toolbar.class, R.id.iv_create_now, ImageView.class,
            R.id.rl_novideo, RelativeLayout.class, R.id.rvAlubmPhotos, RecyclerView.class,
            R.id.ad_view_container, FrameLayout.class},
        {R.layout.items, R.id.cbSelect, CheckBox.class, R.id.imageView1, ImageView.class,
            R.id.textView1, TextView.class, R.id.clickableView, View.class},
        {R.layout.grid_selected_item, R.id.pbImageLoading, ProgressBar.class, R.id.ivThumb, ImageView.class,
            R.id.ivRemove, ImageView.class, R.id.ivRotate, ImageView.class, R.id.ivEdit, ImageView.class},
        {R.layout.row_zig_item, R.id.et_row_single, EditText.class},
        {R.layout.activity_main_sound, R.id.toolbar, Toolbar.class, R.id.rl_load_sound_activity, RelativeLayout.class,
            R.id.ll_from_storage, LinearLayout.class, R.id.viewpager, ViewPager.class, R.id.tab_layout, TabLayout.class,
            R.id.ad_view_container, FrameLayout.class},
        {R.layout.activity_local_music, R.id.seektime, TextView.class, R.id.toolbar, Toolbar.class,
            R.id.rl_load_sound_activity, RelativeLayout.class, R.id.tv_no_music_found, TextView.class,
            R.id.viewpager, ViewPager.class, R.id.tab_layout, TabLayout.class, R.id.img_play_music, ImageView.class,
            R.id.btn_play_music, FrameLayout.class, R.id.music_controller_view, PlayMusicControllerView.class,
            R.id.txt_play_time, TextView.class, R.id.txt_end_time, TextView.class, R.id.music, TextView.class,
            R.id.ad_view_container, FrameLayout.class},
        {R.layout.custom_tab_audio, R.id.ll_tab_main, LinearLayout.class, R.id.custom_text, TextView.class,
            R.id.underLine, View.class},
        {R.layout.fragment_blank, R.id.rl_load_sound_blank, RelativeLayout.class, R.id.rv_recycler_view, RecyclerView.class},
        {R.layout.fragment_song_folder, R.id.rl_load_sound_blank, RelativeLayout.class, R.id.rv_recycler_view, RecyclerView.class},
        {R.layout.row_music_item, R.id.cb_music, CheckBox.class, R.id.ll_download, LinearLayout.class,
            R.id.tv_download_name, TextView.class, R.id.iv_dowload, ImageView.class, R.id.donut_progress, DonutProgress.class},
        {R.layout.row_online_music_item, R.id.cb_music, CheckBox.class},
        {R.layout.fragment_status_video, R.id.materialup_tabs, TabLayout.class, R.id.viewpager, CustomViewPager.class,
            R.id.llRetry, LinearLayout.class, R.id.btnRetry, ImageButton.class, R.id.tvWhoops, TextView.class,
            R.id.tvNoInternet, TextView.class, R.id.rl_loading_pager, RelativeLayout.class},
        {R.layout.fragment_video_story, R.id.materialup_tabs, TabLayout.class, R.id.mViewpager, CustomViewPager.class,
            R.id.rl_loading_pager, RelativeLayout.class, R.id.llRetry, LinearLayout.class, R.id.btnRetry, ImageButton.class,
            R.id.tvWhoops, TextView.class, R.id.tvNoInternet, TextView.class, R.id.ivDownload, ImageView.class},
        {R.layout.fragment_theame_page, R.id.rl_load_sound_blank, RelativeLayout.class, R.id.rv_recycler_view, RecyclerView.class,
            R.id.llRetry, LinearLayout.class, R.id.btnRetry, ImageButton.class, R.id.tvWhoops, TextView.class,
            R.id.tvNoInternet, TextView.class},
        {R.layout.fragment_theame_page_story, R.id.rl_load_sound_blank, RelativeLayout.class, R.id.rv_recycler_view, RecyclerView.class,
            R.id.llRetry, LinearLayout.class, R.id.btnRetry, ImageButton.class, R.id.tvWhoops, TextView.class,
            R.id.tvNoInternet, TextView.class},
        {R.layout.fragment_videocommunity, R.id.rvAlubmPhotosVc, RecyclerView.class, R.id.rl_load_video_vc, RelativeLayout.class,
            R.id.llRetry, LinearLayout.class, R.id.btnRetry, ImageButton.class, R.id.tvWhoops, TextView.class,
            R.id.tvNoInternet, TextView.class, R.id.tvNoVideoAvailable, TextView.class},
        {R.layout.row_theame_item, R.id.tv_use_theme, TextView.class, R.id.tv_name, TextView.class,
            R.id.tv_counter, TextView.class, R.id.tv_info_total_size, TextView.class, R.id.rl_download, RelativeLayout.class,
            R.id.subi2, SquareProgressBar.class},
        {R.layout.native_ad_for_theme, R.id.llNativeAdContainer, LinearLayout.class, R.id.native_ad_media, MediaView.class,
            R.id.native_ad_title, TextView.class, R.id.native_ad_body, TextView.class,
            R.id.native_ad_social_context, TextView.class, R.id.native_ad_sponsored_label, TextView.class,
            R.id.native_ad_call_to_action, Button.class, R.id.native_ad_icon, MediaView.class,
            R.id.ad_choices_container, LinearLayout.class, R.id.tvLoadingText, TextView.class},
        {R.layout.row_cardvideo_community_list, R.id.iv_use_theme_vc, ImageView.class, R.id.tv_name_vc, TextView.class,
            R.id.tv_counter_vc, TextView.class, R.id.tv_info_total_size_vc, TextView.class,
            R.id.ivBtnShareVc, ImageButton.class, R.id.ll_share_move_vc, LinearLayout.class,
            R.id.rl_download_vc, RelativeLayout.class, R.id.subi2_vc, SquareProgressBar.class,
            R.id.iv_share_wp, ImageView.class, R.id.iv_share_fb, ImageView.class, R.id.iv_share_insta, ImageView.class,
            R.id.iv_share_yt, ImageView.class, R.id.iv_share_more, ImageView.class},
        {R.layout.video_makeing_dialog, R.id.iv_logo_loder, ImageView.class, R.id.tv_createvideo, ShimmerTextView.class,
            R.id.tv_progress, ShimmerTextView.class, R.id.Progress_bar, View.class, R.id.sb_video_progress, SeekBar.class},
    };

    /** menu, then (item id, type of its action view or null) pairs. */
    private static final Object[][] MENUS = {
        {R.menu.main_menu, R.id.more, ImageView.class, R.id.info, null},
        {R.menu.menu_selection, R.id.menu_clear, null},
        {R.menu.menu_swap_images, R.id.menu_done_swap, null},
        {R.menu.menu_selection_sound_done, R.id.menu_done, TextView.class},
        {R.menu.menu_local_song, R.id.menu_done, null},
    };

    /**
     * Wrapping the application in AppTheme lets theme attributes in the layouts and the support
     * widgets resolve as they would inside the app's activities. JUnit builds a new instance per
     * test, so each test gets its own context.
     */
    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /**
     * Walks LAYOUTS in order. The first failing assertion ends the test, so later rows are checked
     * only once earlier ones pass.
     */
    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() {
        for (Object[] row : LAYOUTS) {
            // The entry name, such as "activity_info", is used only to label failures.
            String layout = context.getResources().getResourceEntryName((Integer) row[0]);
            // Inflating against a FrameLayout parent without attaching gives the root layout
            // params built from its own layout_ attributes. The parent is then discarded.
            View root = LayoutInflater.from(context).inflate((Integer) row[0], new FrameLayout(context), false);
            // Odd indexes hold ids and the next even index holds the expected class. For the row
            // {activity_info, toolbar, Toolbar, ad_view_container, FrameLayout}, i takes 1 and
            // then 3.
            for (int i = 1; i < row.length; i += 2) {
                int id = (Integer) row[i];
                // For example "act_exit/ivImg1", which tells which layout and which id failed.
                String where = layout + "/" + context.getResources().getResourceEntryName(id);
                // findViewById searches the root and its whole subtree, so the id may sit at any
                // depth. If an id repeats, the first match in tree order is the one checked.
                View view = root.findViewById(id);
                // A missing id fails with the label alone.
                assertNotNull(where, view);
                // isInstance accepts subclasses, so a custom subclass of the expected widget
                // passes. The message adds the class actually found, such as
                // android.widget.RelativeLayout.
                assertTrue(where + " is " + view.getClass().getName(), ((Class<?>) row[i + 1]).isInstance(view));
                // ad_view_container appears in many rows, and this check runs wherever it is
                // listed. Because child LayoutParams come from the enclosing group, it holds only
                // when the container's parent in the layout is a LinearLayout.
                if (id == R.id.ad_view_container) {
                    // the screens cast its LayoutParams to LinearLayout.LayoutParams to size the banner
                    assertTrue(where, view.getLayoutParams() instanceof LinearLayout.LayoutParams);
                }
            }
            // Checked after all ids of the row. When the inflated root is a DuoDrawerLayout, its
            // menu view must also be a DuoMenuView.
            if (root instanceof DuoDrawerLayout) {
                // getMenuView returning null also fails here, because null is never an instance.
                assertTrue(layout, ((DuoDrawerLayout) root).getMenuView() instanceof DuoMenuView);
            }
        }
    }

    /**
     * Inflates each MENUS entry into a bare MenuBuilder and checks its items. The ad_more_vd check
     * at the end runs once, after every menu has passed.
     */
    @Test
    public void menusHoldTheItemsAndActionViewsTheCodeUses() {
        for (Object[] row : MENUS) {
            // Each menu gets a fresh MenuBuilder, so an item from an earlier menu cannot satisfy a
            // lookup. This matters because menu_done is listed for two menus.
            MenuBuilder menu = new MenuBuilder(context);
            // SupportMenuInflater reads the app-namespace action-view attributes, so getActionView
            // returns what the screens get from their support toolbar.
            new SupportMenuInflater(context).inflate((Integer) row[0], menu);
            for (int i = 1; i < row.length; i += 2) {
                // Label such as "main_menu/more", built from both resource entry names.
                String where = context.getResources().getResourceEntryName((Integer) row[0]) + "/"
                        + context.getResources().getResourceEntryName((Integer) row[i]);
                // A null result means the menu lacks the id the screen's code looks up.
                MenuItem item = menu.findItem((Integer) row[i]);
                assertNotNull(where, item);
                // null in the table means only the item's presence matters, as for main_menu/info.
                if (row[i + 1] != null) {
                    // An item without an action view fails here, since isInstance(null) is false.
                    // main_menu/more, for example, must carry an ImageView.
                    assertTrue(where, ((Class<?>) row[i + 1]).isInstance(item.getActionView()));
                }
            }
        }
        // MainActivity and AllVideoListActivity start it when it is Animatable
        assertTrue(context.getResources().getDrawable(R.drawable.ad_more_vd, null) instanceof Animatable);
    }
}
