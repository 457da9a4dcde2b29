/*
 * Decides on each launch whether to show a rate-this-app dialog, keeping its counters in the
 * private "apprater" SharedPreferences. checkAndShowPrompt increments the launch count and records
 * the first-launch time. It shows the dialog once either the launch threshold or the day threshold
 * is reached, unless dontshowagain is set. The dialog's buttons rewrite that same state through
 * the editor passed to them, and openMarketPage opens the link built by a PlayStoreLinkProvider.
 */
package com.master.pkmaster.rate;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import android.support.v7.app.AlertDialog;

import com.master.pkmaster.R;
import com.master.pkmaster.support.AppLogger;

public class AppRater {
    /**
     * Thresholds that replace the caller's values in checkAndShowPrompt after the user picks
     * Later.
     */
    private static int launchesUntilPrompt = 3;
    private static int daysUntilPrompt = 7;

    /**
     * No method here assigns these flags. At their defaults, the No Thanks button is added, both
     * version checks are skipped, and the dialog can be cancelled.
     */
    private static boolean hideNoThanksButton;
    private static boolean promptOnVersionName;
    private static boolean promptOnVersionCode;
    private static boolean cancelable = true;
    
    private static MarketLinkProvider marketLinkProvider = new PlayStoreLinkProvider();

    /**
     * Stays null unless assigned; Later and No Thanks notify it when it is set.
     */
    private static PromptListener promptListener = null;

    /**
     * Call this method on each app launch to show the ratings dialog when it is due.
     * @param context Activity context instance
     */
    public static void onAppLaunched(Context context) {
        // Uses 1 day and 3 launches, not the static threshold fields.
        checkAndShowPrompt(context, 1, 3);
    }
    
    public static void checkAndShowPrompt(Context context, int daysBeforePrompt, int launchesBeforePrompt) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        AppInfo appInfo = AppInfo.fromContext(context);

        // When enabled, a changed version name stores the new name and resets all rating state.
        // resetRatingState commits through its own editor, while this editor commits the stored
        // name.
        if (promptOnVersionName && !appInfo.getVersionName().equals(prefs.getString("app_version_name", "none"))) {
            editor.putString("app_version_name", appInfo.getVersionName());
            resetRatingState(context);
            commitPreferences(editor);
        }

        if (promptOnVersionCode && appInfo.getVersionCode() != prefs.getInt("app_version_code", -1)) {
            editor.putInt("app_version_code", appInfo.getVersionCode());
            resetRatingState(context);
            commitPreferences(editor);
        }

        // Do not show dialog if Don't show again is checked
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        // After Later, the thresholds become 3 days and 7 launches, taken from launchesUntilPrompt
        // and daysUntilPrompt respectively.
        if (prefs.getBoolean("remindmelater", false)) {
            daysBeforePrompt = launchesUntilPrompt;
            launchesBeforePrompt = daysUntilPrompt;
        }

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        // The new count is staged here and committed at the end of the method, whether or not the
        // dialog appears.
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A value of 0 means no first-launch time is stored, so the first run records the current
        // time.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Show after enough launches or after n days
        if (launch_count >= launchesBeforePrompt || System.currentTimeMillis() >= date_firstLaunch +
                    (daysBeforePrompt * 24 * 60 * 60 * 1000)) {
            // Example: with the defaults from onAppLaunched, the third launch qualifies, as does
            // any launch 86,400,000 ms after the first. The editor passed in is the same one
            // committed below, so the staged counters are saved before any button is pressed.
            showRateDialog(context, editor);
        }
        commitPreferences(editor);
    }

    @SuppressLint("NewApi")
    private static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppAlertDialog);

        AppInfo appInfo = AppInfo.fromContext(context);

        builder.setTitle("Rate Us");
        builder.setMessage("Hope you like "+ context.getString(R.string.app_name) + ", Please take A moment to rate us");
        builder.setCancelable(cancelable);
        // Rate opens the market page and sets dontshowagain, so later launches return early.
        builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openMarketPage(context);
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    commitPreferences(editor);
                }
                dialog.dismiss();
            }
        });

        // Later restarts both counters from the current time and sets remindmelater, so the next
        // prompt uses the longer thresholds.
        builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (promptListener != null) {
                    promptListener.onPromptDismissed();
                }
                if (editor != null) {
                    Long date_firstLaunch = System.currentTimeMillis();
                    editor.putLong("date_firstlaunch", date_firstLaunch);
                    editor.putLong("launch_count", 0);
                    editor.putBoolean("remindmelater", true);
                    editor.putBoolean("dontshowagain", false);
                    commitPreferences(editor);
                }
                dialog.dismiss();
            }
        });

        // No Thanks stops future prompts just as Rate does, but also clears remindmelater and the
        // counters, without opening the market.
        if (!hideNoThanksButton) {
            builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (promptListener != null) {
                        promptListener.onPromptDismissed();
                    }
                    if (editor != null) {
                        editor.putBoolean("dontshowagain", true);
                        editor.putBoolean("remindmelater", false);
                        Long date_firstLaunch = System.currentTimeMillis();
                        editor.putLong("date_firstlaunch", date_firstLaunch);
                        editor.putLong("launch_count", 0);
                        commitPreferences(editor);
                    }
                    dialog.dismiss();
                }
            });
        }

        final AlertDialog dialog = builder.create();
        // Once the dialog is shown, if the Rate button's right edge extends past its parent's
        // width, the button row is stacked vertically and aligned to the end. Any layout error is
        // swallowed, leaving the default row.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                try {
                    Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (b == null) {
                        return;
                    }
                    LinearLayout parent = (LinearLayout) b.getParent();
                    if (parent == null) {
                        return;
                    }
                    if (b.getLeft() + b.getWidth() > parent.getWidth()) {
                        parent.setOrientation(LinearLayout.VERTICAL);
                        parent.setGravity(Gravity.END);
                    }

                } catch (Exception e) {}
            }
        });
        dialog.show();

    }


    /**
     * Override the PackageName part of the Market URI.
     * @param packageName new package string
     */
    public static void setPackageName(String packageName) {
        // packageOverride is static in MarketLinkProvider, so the override applies to every
        // provider instance.
        marketLinkProvider.setPackageOverride(packageName);
    }

    /**
     * On a device without a market handler, the ActivityNotFoundException only produces a log
     * entry.
     */
    public static void openMarketPage(Context context) {
        try {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, marketLinkProvider.buildUri(context));
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            AppLogger.logError(AppRater.class.getSimpleName(), "Market Intent not found");
        }
    }

    /**
     * Applies the changes asynchronously above API level 8, commits them otherwise.
     * @param editor App Preferences Editor
     */
    @SuppressLint("NewApi")
    private static void commitPreferences(SharedPreferences.Editor editor) {
        // apply writes in the background on SDK levels above 8, while older levels block on
        // commit.
        if (Build.VERSION.SDK_INT > 8) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Call this method to reset rating state back to default.
     * @param context Activity context instance
     */
    public static void resetRatingState(Context context) {
        // Uses a fresh editor and commits at once, restarting the day window from the current
        // time.
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dontshowagain", false);
        editor.putBoolean("remindmelater", false);
        editor.putLong("launch_count", 0);
        editor.putLong("date_firstlaunch", System.currentTimeMillis());
        commitPreferences(editor);
    }

    /**
     * Listener interface used to get notified when the prompt is being dismissed.
     */
    public static interface PromptListener {
        public void onPromptDismissed();
    }
}
