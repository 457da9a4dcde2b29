/*
 * Lets the user pick gallery images up to a limit passed in the launching Intent, then either
 * sends them to be cropped or hands the finished crop paths to the Unity scene. The selection
 * itself is read from the shared MyApplication instance. Three adapters show it: an album list, an
 * image grid and a selected-images grid, and their click listeners refresh the counter and the
 * other grid so every view matches app.getSelectedImages(). onCreate reads the extras and posts
 * view setup to the UI thread, where initViews must run before initAdapters and setListeners
 * because those use the bound views. Confirming reconciles MyApplication.cropPathMap with the
 * current selection: images that already have a crop keep it, and the rest are joined into
 * cropPaths and sent to a crop screen. Once nothing is left uncropped, the cropped paths are
 * joined with "?" and sent to Unity before this screen and the registered picker finish.
 */
package com.master.pkmaster.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.adapter.FolderAdapter;
import com.master.pkmaster.adapter.ImageAdapter;
import com.master.pkmaster.adapter.ItemClickListener;
import com.master.pkmaster.adapter.SelectedImageAdapter2;
import com.master.pkmaster.data.ThemeDataLoader;
import com.master.pkmaster.io.togoto.imagezoomcrop.demo.CropPathProvider;
import com.master.pkmaster.model.CropItem;
import com.master.pkmaster.model.GalleryImage;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.FontUtils;
import com.master.pkmaster.support.AppInitializer;
import com.master.pkmaster.view.gallery.EmptyRecyclerView;
import com.master.pkmaster.view.gallery.ExpandIconView;
import com.master.pkmaster.view.gallery.VerticalSlidingPanel;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

/**
 * Listens to its own sliding panel so the selected-images tray can switch placeholders and the
 * home panel as it opens, closes and slides.
 */
public class ImageSelectionActivity extends Activity implements VerticalSlidingPanel.PanelSlideListener {
    public static ArrayList<GalleryImage> sAllImages = new ArrayList<>();
    public static boolean isRunning = false;
    Button btnDone;
    /**
     * Target crop size, taken from the "hight" and "width" extras with defaults 640 and 520, and
     * passed to SampleCropActivity as the int array {height, width}.
     */
    int cropHeight, cropWidth;
    int isCut;
    ArrayList<String> paths;
    /**
     * Uncropped selected paths joined with MyApplication.pathSeparator, or null when none are
     * pending; the reconcile passes append to it, so each pass that hands the paths off resets it
     * to null afterwards.
     */
    String cropPaths;
    private RecyclerView albumList, imageAlbumList;
    private FolderAdapter albumAdapter;
    private ImageAdapter imageAdapter;
    private SelectedImageAdapter2 selectedAdapter;
    private VerticalSlidingPanel slidingPanel;
    private View homeScreenPanel;
    private ExpandIconView dragArrow;
    public boolean fromPreview  = false;
    private Button btnClear;
    private TextView tvCounter;
    private MyApplication app;
    private EmptyRecyclerView selectedList;
    /**
     * Local copies of the shared selection and crop list, refilled in initAdapters only when
     * MyApplication.retryCount is 1.
     */
    public ArrayList<GalleryImage> selectedImages = new ArrayList<>();
    public ArrayList<CropItem> cropImages = new ArrayList<>();
    String pathBuffer = "";
    /**
     * Set in onPause so onResume refreshes only when coming back, not on the first resume, which
     * happens before the posted view setup has bound anything.
     */
    boolean paused = false;

    /**
     * Offers two ways to crop the pending images: auto crop hands every selected image to
     * CropPathProvider, and manual crop runs submitSelection, each dismissing the dialog
     * afterwards. The buttons run after confirmSelection has already reset cropPaths to null, so
     * submitSelection rebuilds the pending list from scratch.
     */
    private void showCropDialog(final String result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppAlertDialogExit);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_crop_dialog, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        TextView tv = (TextView) dialogView.findViewById(R.id.tvMainTitle);
        Button btnAutoCrop = (Button) dialogView.findViewById(R.id.btnAutoCropDialog);
        Button btnManualCrop = (Button) dialogView.findViewById(R.id.btnManualCropDialog);
        applyFont(this, tv);
        AppInitializer.applyButtonFont(this, btnAutoCrop);
        AppInitializer.applyButtonFont(this, btnManualCrop);

        btnAutoCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropSelectedImages();
                dialog.dismiss();
            }
        });
        btnManualCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSelection();
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Attaches the three adapters: albums as a vertical list, images as a 3-column grid, and the
     * selection as a 4-column grid whose empty view is R.id.list_empty. Runs after initViews,
     * since it uses the bound lists and tvCounter.
     */
    @SuppressLint("NewApi")
    private void initAdapters() {

        albumAdapter = new FolderAdapter(this);
        imageAdapter = new ImageAdapter(this);
        selectedAdapter = new SelectedImageAdapter2(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        albumList.setLayoutManager(layoutManager);
        albumList.setItemAnimator(new DefaultItemAnimator());
        albumList.setAdapter(albumAdapter);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
        imageAlbumList.setLayoutManager(gridLayoutManager);
        imageAlbumList.setItemAnimator(new DefaultItemAnimator());
        imageAlbumList.setAdapter(imageAdapter);

        GridLayoutManager selectedLayoutManager = new GridLayoutManager(getApplicationContext(), 4);
        selectedList.setLayoutManager(selectedLayoutManager);
        selectedList.setItemAnimator(new DefaultItemAnimator());
        selectedList.setAdapter(selectedAdapter);
        selectedList.setEmptyView(findViewById(R.id.list_empty));
        // Counter format: at a limit of 50 or more only the count is shown, otherwise count/limit,
        // e.g. 3 selected with a limit of 10 gives "3/10". The same rule is repeated in each
        // listener, in clearSelection and in onResume.
        if (MyApplication.imageLimit >= 50) {
            tvCounter.setText(String.valueOf(app.getSelectedImages().size()));
        } else {
            tvCounter.setText(String.valueOf(app.getSelectedImages().size()) + "/" + MyApplication.imageLimit);
        }

        // On a retry the local lists are refilled from the shared selection and crop list,
        // clearing them first so no entries are doubled.
        if (MyApplication.retryCount == 1) {
            if (selectedImages == null) {
                selectedImages = new ArrayList();
            }

            selectedImages.clear();
            selectedImages.addAll(this.app.selectedImages);
            if (cropImages == null) {
                cropImages = new ArrayList<>();
            }
            cropImages.clear();
            cropImages.addAll(MyApplication.cropPathMap);
        }
    }

    /**
     * Binds the views and makes the header the drag handle of the sliding panel, with this
     * activity receiving its slide events.
     */
    private void initViews() {
        btnDone = (Button) findViewById(R.id.btnDone);
        tvCounter = (TextView) findViewById(R.id.tvCounter);
        dragArrow = (ExpandIconView) findViewById(R.id.settings_drag_arrow);
        albumList = (RecyclerView) findViewById(R.id.rvAlbum);
        imageAlbumList = (RecyclerView) findViewById(R.id.rvImageAlbum);
        selectedList = (EmptyRecyclerView) findViewById(R.id.rvSelectedImagesList);
        slidingPanel = (VerticalSlidingPanel) findViewById(R.id.overview_panel);
        slidingPanel.setEnableDragViewTouchEvents(true);
        slidingPanel.setDragView(findViewById(R.id.settings_pane_header));
        slidingPanel.setPanelSlideListener(this);
        homeScreenPanel = findViewById(R.id.default_home_screen_panel);
        btnClear = (Button) findViewById(R.id.btnClear);
        FontUtils.setTextViewFont(this, tvCounter);
        FontUtils.setButtonFont(this, btnClear);
        FontUtils.setButtonFont(this, btnDone);
        ThemeDataLoader.isNetworkAvailable(this);
    }

    /**
     * Wires the buttons and the adapter callbacks; it needs initAdapters to have created the
     * adapters first.
     */
    private void setListeners() {

        paths = new ArrayList<>();
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app.getSelectedImages().size() != 0) {
                    clearSelection();
                } else {
                    Toast.makeText(ImageSelectionActivity.this, "Please Select Image!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Choosing an album only redraws the image grid.
        albumAdapter.setItemClickListener(new ItemClickListener<Object>() {
            @Override
            public void onItemClick(View view, Object item) {
                imageAdapter.notifyDataSetChanged();
            }
        });

        // After a tap in the image grid, the counter and the selected grid are refreshed from
        // app.getSelectedImages().
        imageAdapter.setItemClickListener(new ItemClickListener<Object>() {
            @Override
            public void onItemClick(View view, Object item) {

                if (MyApplication.imageLimit >= 50) {
                    tvCounter.setText(String.valueOf(app.getSelectedImages().size()));
                } else {
                    tvCounter.setText(String.valueOf(app.getSelectedImages().size()) + "/" + MyApplication.imageLimit);
                }
                selectedAdapter.notifyDataSetChanged();
            }
        });

        // The reverse direction: a tap in the selected grid refreshes the counter and the image
        // grid.
        selectedAdapter.setItemClickListener(new ItemClickListener<Object>() {
            @Override
            public void onItemClick(View view, Object item) {
                if (MyApplication.imageLimit >= 50) {
                    tvCounter.setText(String.valueOf(app.getSelectedImages().size()));
                } else {
                    tvCounter.setText(String.valueOf(app.getSelectedImages().size()) + "/" + MyApplication.imageLimit);
                }
                imageAdapter.notifyDataSetChanged();
            }
        });

    }

    private void clearSelection() {
        // Removes from the last index down, so each removal leaves the indices not yet visited
        // unchanged while the list shrinks.
        for (int i = app.getSelectedImages().size() - 1; i >= 0; i--) {
            app.removeImageAt(i);
        }

        if (MyApplication.imageLimit >= 50) {
            tvCounter.setText("0");
        } else {
            tvCounter.setText("0" + "/" + MyApplication.imageLimit);
        }
        selectedAdapter.notifyDataSetChanged();
        imageAdapter.notifyDataSetChanged();
    }


    /**
     * Joins all selected paths with MyApplication.pathSeparator, e.g. a, b, c become a + sep + b +
     * sep + c, and passes that one string to CropPathProvider.startCrop; with nothing selected it
     * only shows a toast.
     */
    private void cropSelectedImages() {
        String imagepath = "";
        if (app.selectedImages != null && app.selectedImages.size() > 0) {
            for (int j = 0; j < app.selectedImages.size(); j++) {
                if (j == 0) {

                    imagepath = app.selectedImages.get(j).getPath();
                } else {

                    imagepath += MyApplication.pathSeparator + app.selectedImages.get(j).getPath();
                }
            }
            CropPathProvider cropImage = new CropPathProvider();
            cropImage.startCrop(ImageSelectionActivity.this, imagepath);
        } else {
            Toast.makeText(ImageSelectionActivity.this, "Please select image", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Reconciles the crop list with the selection. It then either opens SampleCropActivity for
     * images still without a crop or, when every selected image has one, sends the cropped paths
     * to Unity.
     */
    private void submitSelection() {
        boolean isCropped;
        // Snapshots the old crop entries before clearing the shared list, so the list is rebuilt
        // in selection order from only those entries whose original path (compared ignoring case)
        // is still selected; crops of deselected images are dropped.
        ArrayList<CropItem> mCropPathMap = new ArrayList<CropItem>(MyApplication.cropPathMap);
        MyApplication.cropPathMap.clear();
        int matchIndex = 0;
        for (GalleryImage img : app.getSelectedImages()) {
            isCropped = false;
            // Reset for each image so a match found for the previous image is not reused.
            matchIndex = 0;
            for (int i = 0; i < mCropPathMap.size(); i++) {
                CropItem cropItem = mCropPathMap.get(i);
                if (img.getPath().equalsIgnoreCase(cropItem.getOriginalPath())) {
                    isCropped = true;
                    matchIndex = i;
                    AppLogger.logError("CropPathMap", img.getPath() + "  " + cropItem.getOriginalPath());
                    break;
                }
            }
            AppLogger.logError("isCropped", "  " + isCropped);
            if (!isCropped) {

                if (cropPaths == null) {
                    cropPaths = img.getPath();
                } else {
                    cropPaths += MyApplication.pathSeparator + img.getPath();
                }
                AppLogger.logError("isCropped", "imagePath");
            } else {
                AppLogger.logError("isCropped", "mCropPathMap.add");
                MyApplication.cropPathMap.add(mCropPathMap.get(matchIndex));
            }
        }

        AppLogger.logError("imagePath", cropPaths);
        // Example: with A and B selected and only B cropped, cropPathMap becomes [B's crop] and
        // cropPaths becomes "A", so the crop screen opens for A; cropPaths is then reset so the
        // next pass starts empty.
        if (cropPaths != null && !cropPaths.equals("")) {
            Intent intent = new Intent(this, SampleCropActivity.class);
            intent.putExtra("path", cropPaths);
            intent.putExtra("hw", new int[]{cropHeight, cropWidth});
            startActivity(intent);
            cropPaths = null;

        } else {

            // Every selected image has a crop here. The cropped paths are joined with "?", e.g. a
            // and b give "a?b", and sent to the Unity object SelectMusic's GetSelectedImgPath
            // before both the registered picker and this instance finish.
            if (MyApplication.cropPathMap.size() != 0) {
                String finalPath = null;
                for (int i = 0; i < app.cropPathMap.size(); i++) {
                    if (i == 0) {
                        finalPath = app.cropPathMap.get(i).getCroppedPath();
                    } else {
                        finalPath = finalPath + "?" + app.cropPathMap.get(i).getCroppedPath();
                    }
                }

                AppLogger.logDebug("Theme", "Path : " + finalPath);
                UnityPlayer.UnitySendMessage("SelectMusic", "GetSelectedImgPath", finalPath);
                MyApplication.imageSelectionActivity.finish();
                finish();
            } else {
                Toast.makeText(ImageSelectionActivity.this, "Please Select Image!", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Done button handler. A non-empty selection within the limit is processed. At a limit of
     * exactly 50, the same reconcile as submitSelection runs but pending images go to the crop
     * dialog; any other limit goes straight to submitSelection. An empty selection shows a toast.
     */
    public void confirmSelection() {
        if (this.app.getSelectedImages().size() != 0) {
            if (this.app.getSelectedImages().size() <= MyApplication.imageLimit) {
                if (MyApplication.imageLimit == 50) {
                    ArrayList<CropItem> mCropPathMap = new ArrayList(MyApplication.cropPathMap);
                    MyApplication.cropPathMap.clear();
                    int matchIndex = 0;
                    for (GalleryImage img : this.app.getSelectedImages()) {
                        boolean isCropped = false;
                        matchIndex = 0;
                        for (int i = 0; i < mCropPathMap.size(); i++) {
                            CropItem cropItem = mCropPathMap.get(i);
                            if (img.getPath().equalsIgnoreCase(cropItem.getOriginalPath())) {
                                isCropped = true;
                                matchIndex = i;
                                AppLogger.logError("CropPathMap", img.getPath() + "  " + cropItem.getOriginalPath());
                                break;
                            }
                        }
                        AppLogger.logError("isCropped", "  " + isCropped);
                        if (!isCropped) {

                            if (this.cropPaths == null) {
                                this.cropPaths = img.getPath();
                            } else {
                                this.cropPaths += MyApplication.pathSeparator + img.getPath();
                            }
                        } else {

                            this.app.cropPathMap.add(mCropPathMap.get(matchIndex));
                        }
                    }

                    if (this.cropPaths != null && !this.cropPaths.equals("")) {
                        if (MyApplication.imageLimit == 50) {

                            showCropDialog(cropPaths);

                        } else {

                            Intent intent = new Intent(ImageSelectionActivity.this, SampleCropActivity.class);
                            intent.putExtra("path", cropPaths);
                            intent.putExtra("hw", new int[]{cropHeight, cropWidth});
                            startActivity(intent);

                        }
                        // Cleared once the pending paths are handed off, so later passes do not
                        // append to stale paths.
                        cropPaths = null;
                    } else {
                        // No image is pending: finish the same way as submitSelection, joining the
                        // cropped paths with "?" for Unity.
                        if (this.app.cropPathMap.size() != 0) {
                            String finalPath = null;
                            for (int i = 0; i < this.app.cropPathMap.size(); i++) {
                                if (i == 0) {
                                    finalPath = this.app.cropPathMap.get(i).getCroppedPath();
                                } else {
                                    finalPath = finalPath + "?" + this.app.cropPathMap.get(i).getCroppedPath();
                                }
                            }
                            AppLogger.logDebug("Theme", "Path : " + finalPath);
                            UnityPlayer.UnitySendMessage("SelectMusic", "GetSelectedImgPath", finalPath);
                            app.imageSelectionActivity.finish();
                            finish();
                        } else {
                            Toast.makeText(this, "Please Select Image!", Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    submitSelection();
                }
                AppLogger.logInfo("@@", "path :  " + cropPaths);
                return;
            } else if (this.app.getSelectedImages().size() > MyApplication.imageLimit) {
                // The message is built but not shown.
                String message = "Please Remove " + (this.app.getSelectedImages().size() - MyApplication.imageLimit) + " Images";
                return;
            } else {
                Toast.makeText(this, "Selected : " + MyApplication.imageLimit + " Image", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Toast.makeText(this, "Please Select Image!", Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onPanelAnchored(View panel) {
    }

    /**
     * Collapsed tray: the home panel is visible again and the selected grid stops drawing
     * placeholders.
     */
    @Override
    public void onPanelCollapsed(View panel) {
        if (homeScreenPanel != null)
            homeScreenPanel.setVisibility(View.VISIBLE);

        selectedAdapter.showPlaceholders = false;
        selectedAdapter.notifyDataSetChanged();
    }

    /**
     * Expanded tray: the home panel is hidden and the selected grid draws placeholders.
     */
    @Override
    public void onPanelExpanded(View panel) {
        if (homeScreenPanel != null)
            homeScreenPanel.setVisibility(View.GONE);


        selectedAdapter.showPlaceholders = true;
        selectedAdapter.notifyDataSetChanged();
    }

    public void onPanelShown(View panel) {
    }

    /**
     * Moves the arrow with the panel. It shows the home panel once the offset reaches 0.005 and
     * hides it below that, e.g. 0.004 hides and 0.01 shows; visibility is set only when it
     * actually changes.
     */
    @Override
    public void onPanelSlide(View panel, float slideOffset) {


        if (dragArrow != null) {
            dragArrow.setFraction(slideOffset, false);

        }

        if (slideOffset >= 0.005f && homeScreenPanel != null) {
            if (homeScreenPanel.getVisibility() != View.VISIBLE)
                homeScreenPanel.setVisibility(View.VISIBLE);
        } else if (homeScreenPanel != null) {
            if (homeScreenPanel.getVisibility() == View.VISIBLE)
                homeScreenPanel.setVisibility(View.GONE);
        }


    }


    /**
     * An open tray is collapsed first. Otherwise Unity's SelectMusic is told GetNullSong when
     * isFromVideoPreview is 0 or absent and BackToMainScene for any other value, and then the
     * screen closes.
     */
    @Override
    public void onBackPressed() {
        if (slidingPanel.isExpanded()) {
            slidingPanel.collapsePanel();
        } else {
            int fromVideoPreview = getIntent().getIntExtra("isFromVideoPreview", 0);
            String func = (fromVideoPreview == 0) ? "GetNullSong" : "BackToMainScene";
            UnityPlayer.UnitySendMessage("SelectMusic", func, "");
            finish();
        }
    }

    /**
     * Registers this instance as MyApplication.imageSelectionActivity and reads the extras;
     * NoOfImages defaults to 0, which makes every non-empty selection exceed the limit. View setup
     * is posted back to the UI thread from a new thread, so it runs after onCreate returns. With
     * no bucket images it toasts and leaves through onBackPressed, which relies on initViews
     * having bound the sliding panel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppInitializer.initialize(this);
        super.onCreate(savedInstanceState);
        MyApplication.setTransparentSystemBars(this);
        setContentView(R.layout.image_select_activity);
        MyApplication.imageSelectionActivity = this;
        app = MyApplication.getInstance();
        fromPreview  = getIntent().hasExtra("extra_from_preview");
        cropHeight = getIntent().getIntExtra("hight", 640);
        cropWidth = getIntent().getIntExtra("width", 520);
        isCut = getIntent().getIntExtra("isCut", 0);
        MyApplication.imageLimit = getIntent().getIntExtra("NoOfImages", 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initViews();

                        if (app.getBucketImages().size() > 0) {
                            initAdapters();
                            setListeners();
                        } else {
                            Toast.makeText(ImageSelectionActivity.this, "No Images Found!", Toast.LENGTH_LONG).show();
                            onBackPressed();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The clear item is removed whenever extra_from_preview is present, whatever its value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_selection, menu);
        if (fromPreview ) {
            menu.removeItem(R.id.menu_clear);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Creates a new Typeface from the asset on every call.
     */
    public void applyFont(Context context, TextView textView) {
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-R.ttf"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the static reference unless a newer picker has taken it.
        if (MyApplication.imageSelectionActivity == this) {
            MyApplication.imageSelectionActivity = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Only after a pause, e.g. when returning from the crop screen, are the counter and both grids
     * refreshed from the shared selection. The adapters may be null if setup never ran, and any
     * exception here is discarded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (paused) {
                paused = false;
                if (MyApplication.imageLimit >= 50) {
                    tvCounter.setText(String.valueOf(app.getSelectedImages().size()));
                } else {
                    tvCounter.setText(String.valueOf(app.getSelectedImages().size()) + "/" + MyApplication.imageLimit);
                }

                if (imageAdapter != null) {
                    imageAdapter.notifyDataSetChanged();
                }
                if (selectedAdapter != null) {
                    selectedAdapter.notifyDataSetChanged();
                }

            }
        } catch (Exception e) {

        }
    }
}
