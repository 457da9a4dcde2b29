package com.master.pkmaster.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.support.AppInitializer;

/**
 * Exit screen. It loops a three-image slide animation and offers exit, rate, install and close
 * actions.
 */
public class ExitActivity extends AppCompatActivity {

    TextView exitMainTitle, exitDialogText, rateUsDialogText;
    private ImageView imageView1, imageView2, imageView3;
    private Animation slideInAnim, slideInAnim1, slideInAnim2;


    @Override
    protected void onCreate(Bundle bundle) {
        AppInitializer.initialize(this);
        super.onCreate(bundle);
        setContentView(R.layout.act_exit);
        hideSystemUi();
        findViews();
        startAnimations();
        setTransparentSystemBars();
        setClickListeners();

    }

    private void findViews() {

        exitDialogText = findViewById(R.id.tvExitDialog);
        rateUsDialogText = findViewById(R.id.tvRateUsDialog);
        exitMainTitle = findViewById(R.id.tvExitMainTitle);
        imageView1 = findViewById(R.id.ivImg1);
        imageView2 = findViewById(R.id.ivImg2);
        imageView3 = findViewById(R.id.ivImg3);
        AppInitializer.styleTitle(exitMainTitle,this);

    }

    private void setTransparentSystemBars() {
        MyApplication.setTransparentSystemBars(this);
    }

    /**
     * Chains the three slides into an endless cycle of image 2, then image 3, then image 1, then
     * image 2 again. Each slide's end starts the next one and hides the image shown two steps
     * earlier.
     */
    private void startAnimations() {

        slideInAnim = AnimationUtils.loadAnimation(this, R.anim.s_in_from_right);
        slideInAnim1 = AnimationUtils.loadAnimation(this, R.anim.s_in_from_right1);
        slideInAnim2 = AnimationUtils.loadAnimation(this, R.anim.s_in_from_right2);

        imageView2.startAnimation(slideInAnim);

        slideInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                imageView2.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView1.setVisibility(View.GONE);
                imageView3.startAnimation(slideInAnim1);
                // Raised to the top so the incoming image is drawn over the one still visible.
                imageView3.bringToFront();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        slideInAnim1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                imageView3.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView2.setVisibility(View.GONE);
                imageView1.startAnimation(slideInAnim2);
                imageView1.bringToFront();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        slideInAnim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                imageView1.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView3.setVisibility(View.GONE);

                // Made visible again because the previous round hid it when slideInAnim1 ended.
                imageView2.setVisibility(View.VISIBLE);
                imageView2.startAnimation(slideInAnim);
                imageView2.bringToFront();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


    }

    private void setClickListeners() {
        exitDialogText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Finishes the Unity host activity as well as this one, so both close.
                if (UnityPlayerActivity.instance != null) UnityPlayerActivity.instance.finish();
                finish();

            }
        });

        rateUsDialogText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlayStore(ExitActivity.this);
            }
        });

        ImageButton imageButton = findViewById(R.id.imbtClose);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Close goes back to MainActivity instead of just dismissing this screen. Back
                // does the same.
                startActivity(new Intent(ExitActivity.this, MainActivity.class));
                finish();

            }
        });

        ImageButton imgBtnInstall = findViewById(R.id.imbtInstall);
        imgBtnInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fixed package id, not this app's own, so the store page shown is for a
                // different app.
                String link = "com.pkmaster.pkfilms";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + link));
                // NEW_TASK lets the intent start from any Context. CLEAR_TASK clears that task
                // first.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ExitActivity.this, "You don't have Google Play installed", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Opens the store page for this app's own package name.
     */
    public static void openPlayStore(Context context) {
        String link = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + link));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException activityNotFoundException) {
            Toast.makeText(context, "You don't have Google Play installed", Toast.LENGTH_SHORT).show();
        }
    }

    public void hideSystemUi() {
        View decorView;
        int flags;
        if ((Build.VERSION.SDK_INT > 11) && (Build.VERSION.SDK_INT < 19)) {

            decorView = getWindow().getDecorView();
            flags = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(flags);
        } else if (Build.VERSION.SDK_INT >= 19) {

            decorView = getWindow().getDecorView();
            flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(flags);

        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(ExitActivity.this, MainActivity.class));
        finish();
    }
}
