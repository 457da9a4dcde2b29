package com.master.pkmaster.activity;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.AppInitializer;
import com.brinetia.CallAndroid;

/**
 * Lets the user edit the watermark text. The text is read and saved through CallAndroid, and the
 * field's text is drawn with a colour gradient.
 */
public class ChangeWatermarkActivity extends AppCompatActivity {
    private Button btnDone;
    private Button btnCancel;
    private EditText edtWaterMark;
    private Toolbar toolbar;
    private TextView tvTitle;

    private AdView adView;
    private AdSize adSize;
    private FrameLayout adContainerView;

    public void applyFont(Context context, TextView textView) {
        textView.setTypeface(
                Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-R.ttf"));
    }

    /**
     * Returns the adaptive banner size for the container width in dp. In onCreate the container
     * has not been laid out yet, so the width is normally 0 and the full screen width is used
     * instead.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);


        // The division below turns pixels into dp.
        float density = outMetrics.density;

        float adWidthPixels = adContainerView.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // Pixels divided by density gives dp. For example, 1080 px / 2.625 = 411 dp.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void applyTitleFont(Context context, TextView textView) {
        textView.setTypeface(
                Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-R.ttf"), Typeface.BOLD);
    }

    /**
     * Builds a new AdView each time and replaces anything already in the container. Any failure is
     * only printed, so the screen still works without an ad.
     */
    private void loadAd() {
        try {
            adView = new AdView(this);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    AppLogger.logDebug("Ads", "onAdFailedToLoad");
                }

                @Override
                public void onAdLoaded() {
                    AppLogger.logDebug("Ads", "onAdLoaded");
                }
            });
            adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
            adContainerView.removeAllViews();
            adContainerView.addView(adView);
            // Uses the size computed in onCreate, so it matches the height already reserved for
            // the container.
            adView.setAdSize(adSize);
            AdUtils utils = new AdUtils();
            AdRequest adRequest = utils.buildAdRequest(ChangeWatermarkActivity.this);
            adView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Styles only the first toolbar child whose text equals the toolbar title. If none matches,
     * nothing changes.
     */
    public void styleToolbarTitle() {
        for (int i = 0; i < this.toolbar.getChildCount(); i++) {
            View v = this.toolbar.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                if (tv.getText().equals(this.toolbar.getTitle())) {
                    tv.setTextSize(18.0F);
                    applyFont(this, tv);
                    return;
                }
            }
        }
    }

    /**
     * API 12–18 hide the status bar, and API 19 and above hide both bars in sticky immersive
     * mode. API 11 and below are left as they are.
     */
    public void hideSystemUi() {
        View view;
        int flags;
        if ((Build.VERSION.SDK_INT > 11) && (Build.VERSION.SDK_INT < 19)) {
            view = getWindow().getDecorView();
            flags = View.SYSTEM_UI_FLAG_FULLSCREEN;
            view.setSystemUiVisibility(flags);
        } else if (Build.VERSION.SDK_INT >= 19) {
            view = getWindow().getDecorView();
            flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            view.setSystemUiVisibility(flags);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the initializer and system-bar setup apply before the
        // activity is created.
        AppInitializer.initialize(this);
        MyApplication.setTransparentSystemBars(this);
        super.onCreate(savedInstanceState);
        hideSystemUi();
        setContentView(R.layout.activity_change_watermark);
        try {
            adContainerView = findViewById(R.id.ad_view_container);


            // Reserves the banner's height now so the layout keeps its final shape before the ad
            // arrives. The cast requires the container's parent to be a LinearLayout.
            adSize = getAdSize();
            ViewGroup.LayoutParams params = adContainerView.getLayoutParams();
            ((LinearLayout.LayoutParams) params).height = adSize.getHeightInPixels(this);
            adContainerView.setLayoutParams(params);

            // Posted to run after the current layout pass, once the container is attached.
            adContainerView.post(new Runnable() {
                @Override
                public void run() {
                    loadAd();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must run before setupToolbar and setListeners, which use the fields it fills.
        findViews();
        setupToolbar();
        setListeners();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume, not only at creation.
        hideSystemUi();
    }

    private void findViews() {
        toolbar = findViewById(R.id.toolbar);
        tvTitle = findViewById(R.id.tvTitle);
        btnDone = findViewById(R.id.btnDone);
        btnCancel = findViewById(R.id.btnCancel);
        edtWaterMark = findViewById(R.id.edtWaterMark);
    }

    private void setupToolbar() {

        // Setup the toolbar
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        styleToolbarTitle();
        applyTitleFont(this, tvTitle);
        edtWaterMark.setHint(CallAndroid.getWaterTex(this));
        // The first gradient spans the width of the saved watermark text shown as the hint.
        float textWidth = edtWaterMark.getPaint().measureText(CallAndroid.getWaterTex(this));

        // Goes from the start colour at the left to the end colour at the measured width. CLAMP
        // keeps the end colours past both edges. For example, text 200 px wide at size 48 px gives
        // a gradient from (0,0) to (200,48).
        LinearGradient textShader = new LinearGradient(0, 0, textWidth, edtWaterMark.getTextSize(),
                new int[]{getResources().getColor(R.color.app_gradiant_start),
                        getResources().getColor(R.color.app_gradiant_end)}, new float[]{0, 1},
                Shader.TileMode.CLAMP);
        edtWaterMark.getPaint().setShader(textShader);
    }

    private void setListeners() {
        btnCancel.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {
                                             finish();
                                         }
                                     }

        );
        btnDone.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View view) {
                                           // Empty input is rejected with a toast and nothing is
                                           // saved. Any non-empty text is stored and the screen
                                           // closes.
                                           if (!edtWaterMark.getText().toString().equals("")) {

                                               CallAndroid.setWaterTex(ChangeWatermarkActivity.this
                                                       , edtWaterMark.getText().toString());
                                               onBackPressed();
                                           } else {
                                               Toast.makeText(ChangeWatermarkActivity.this,
                                                       "Please enter text.", Toast.LENGTH_SHORT)
                                                       .show();
                                           }
                                       }
                                   }

        );

        edtWaterMark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Rebuilds the shader on every edit so the gradient always spans the current text
                // width.
                float textWidth = edtWaterMark.getPaint().measureText(charSequence.toString());

                LinearGradient textShader = new LinearGradient(0, 0, textWidth,
                        edtWaterMark.getTextSize(), new int[]{
                        getResources().getColor(R.color.app_gradiant_start),
                        getResources().getColor(R.color.app_gradiant_end)}, new float[]{0, 1},
                        Shader.TileMode.CLAMP);
                edtWaterMark.getPaint().setShader(textShader);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }
}
