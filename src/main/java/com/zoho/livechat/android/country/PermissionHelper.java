package com.zoho.livechat.android.country;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;

/**
 * Asks for the permissions the chat needs: the files (request 301), the camera (302) and the
 * microphone (305).
 */
public class PermissionHelper {

    private static String getPermission(int requestCode) {
        return requestCode == 302 ? Manifest.permission.CAMERA : requestCode == 305 ? Manifest.permission.RECORD_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * Whether the visitor refused the permission before and may still be asked again.
     */
    public static boolean shouldShowRationale(String permission) {
        Activity activity = LiveChatSdk.getInstance().getCurrentActivity();
        return activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Tells why the permission is needed; OK asks for it under the request code.
     */
    public static Dialog showRationaleDialog(final Activity activity, final int requestCode, String message) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.livechat_common_ok, (dialog, which) -> ActivityCompat.requestPermissions(activity, new String[]{getPermission(requestCode)}, requestCode))
                .show();
    }

    /**
     * The permission was refused for good: only the app's settings can grant it now.
     */
    public static void showSettingsDialog(String permission) {
        final Activity activity = LiveChatSdk.getInstance().getCurrentActivity();
        if (activity != null) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.livechat_permission_settings)
                    .setPositiveButton(R.string.livechat_permission_settings_open, (dialog, which) -> activity.startActivity(
                            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null))))
                    .setNegativeButton(R.string.livechat_requestlog_negative_button, null)
                    .show();
        }
    }

}
