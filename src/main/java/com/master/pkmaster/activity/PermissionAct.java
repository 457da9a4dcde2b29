/*
 * Checks the storage and network permissions in permissions each time the activity resumes, and
 * keeps asking until none are denied. requestPermissions sorts denied permissions into
 * pendingRequests (rationale available, or first run) and blockedRequests (no rationale after the
 * first run). It then requests the whole array, opens the app's settings page, or, when nothing is
 * denied, notifies Unity's "FirstTime" object, reloads UnityPlayerActivity and finishes.
 * canRequest blocks a second request while one is pending, and onRequestPermissionsResult resets
 * it and decides the next step. On SDK levels below M, nothing happens.
 */
package com.master.pkmaster.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.master.pkmaster.support.PrefsHelper;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PermissionAct extends Activity {
    /**
     * The order matters: onRequestPermissionsResult maps result index i back to permissions[i].
     */
    public static final String[] permissions;
    PrefsHelper permissionStore;
    private boolean permissionsDone;
    ArrayList<Integer> pendingRequests = new ArrayList();
    ArrayList<Integer> blockedRequests = new ArrayList();
    /**
     * Set to false while a system request is outstanding, so an onResume in between does not ask
     * again.
     */
    boolean canRequest = true;
    static {
        permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE"};
    }

    public void requestPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.canRequest) {
            this.pendingRequests = new ArrayList();
            this.blockedRequests = new ArrayList();
            int i = 0;
            while (true) {
                String[] allPermissions = permissions;
                if (i >= allPermissions.length) {
                    break;
                }
                if (ContextCompat.checkSelfPermission(context, allPermissions[i]) == PackageManager.PERMISSION_DENIED){
                    // Once the first run is over, a denial with no rationale counts as blocked and
                    // stops the scan, so later permissions are not checked in this pass.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]) ||  permissionStore.getBoolean("pref_key_first_run", true)) {
                        this.pendingRequests.add(Integer.valueOf(i));
                    } else {
                        this.blockedRequests.add(Integer.valueOf(i));
                        break;
                    }
                }
                i++;
            }
            // "##" is a sentinel: if it is still here after the checks, nothing was denied.
            String message = "##";
            if (this.pendingRequests.size() > 0) {
                String names = message;
                for (int j = 0; j < this.pendingRequests.size(); j++) {
                    if (names.equals(message)) {
                        // Builds the text from each constant's last segment, e.g.
                        // "##READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE".
                        names = names + permissions[this.pendingRequests.get(j).intValue()].substring(permissions[this.pendingRequests.get(j).intValue()].lastIndexOf(".") + 1);
                    } else {
                        names = names + ", " + permissions[this.pendingRequests.get(j).intValue()].substring(permissions[this.pendingRequests.get(j).intValue()].lastIndexOf(".") + 1);
                    }
                }
                String lowered = names.replace("_", " ").toLowerCase();
                // After lowercasing and turning underscores into spaces, each letter after ", " is
                // uppercased, and so are the first three characters. This yields "Permission('s) :
                // Read external storage, Write external storage is/are necessary."
                Matcher matcher = Pattern.compile("[,][\\s][a-z]").matcher(lowered);
                message = lowered;
                while (matcher.find()) {
                    String match = lowered.substring(matcher.start(), matcher.end());
                    message = message.replace(match, match.toUpperCase());
                }
                StringBuilder sb = new StringBuilder();
                sb.append(message.substring(0, 3).toUpperCase());
                sb.append(message.substring(3));
                message = sb.toString().replace("##", "Permission('s) : ") + " is/are necessary.";
            } else if (this.blockedRequests.size() > 0) {
                message = "Allow all permission from setting, to avoid missbehave of MIRROR";
            }
            if (!message.equals("##")) {
                if (this.pendingRequests.size() > 0) {
                    this.blockedRequests = null;
                    this.pendingRequests = null;
                    // Requests the whole array, not just the pending entries, so result indexes
                    // line up with permissions.
                    ActivityCompat.requestPermissions((Activity) context, permissions, 123);
                    this.canRequest = false;
                } else if (this.blockedRequests.size() > 0) {
                    this.blockedRequests = null;
                    this.pendingRequests = null;
                    this.canRequest = true;
                    // Opens this app's details page in system settings. canRequest stays true, so
                    // the check runs again when the user returns.
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                } else {
                    this.canRequest = false;
                }
                // After any prompt or settings trip the first run is over, so later denials
                // without a rationale count as blocked.
                this.permissionStore.putBoolean("pref_key_first_run", false);
                return;
            }
            // permissionsDone keeps Unity from being notified twice, once from here and once from
            // the result callback.
            if (!this.permissionsDone) {
                this.permissionsDone = true;
                UnityPlayer.UnitySendMessage("FirstTime", "AllPermissionAllowed", "1");
                UnityPlayerActivity.reload();
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        this.permissionsDone = false;
        this.permissionStore = PrefsHelper.getSlideshowPrefs(this);
        this.pendingRequests = new ArrayList();
        super.onCreate(bundle);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] requestedPermissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, requestedPermissions, grantResults);
        boolean permanentlyDenied = false;
        boolean rationaleDenied = false;
        int i = 0;
        // Stop at the first denied permission.
        while (i < grantResults.length) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                // Index i matches permissions[i] only because the full permissions array was
                // requested in order.
                if (!shouldShowRequestPermissionRationale(permissions[i])) {
                    permanentlyDenied = true;
                } else {
                    rationaleDenied = true;
                }
                break;
            }
            i++;
        }
        // The result has arrived, so requests are allowed again and the lists are rebuilt on the
        // next check.
        this.canRequest = true;
        this.pendingRequests = null;
        this.blockedRequests = null;
        if (rationaleDenied) {
            // A denial that the system can still explain triggers a new request right away.
            requestPermissions(this);
        } else if (permanentlyDenied) {
            Toast.makeText(this, "GO To Setting & Enable permissions", Toast.LENGTH_LONG).show();
        } else if (!rationaleDenied && grantResults.length > 0 && !this.permissionsDone) {
            this.permissionsDone = true;
            UnityPlayer.UnitySendMessage("FirstTime", "AllPermissionAllowed", "1");
            UnityPlayerActivity.reload();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume re-checks the permissions, which also covers a return from the settings
        // page.
        requestPermissions(this);
    }
}
