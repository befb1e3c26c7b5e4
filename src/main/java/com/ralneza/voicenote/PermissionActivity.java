/*
 * Checks the two storage permissions and the microphone permission and asks for any that are
 * missing. It then opens MainActivity or shows a denial toast, finishing itself in both cases.
 * MainActivity also uses the static checks to decide whether to send the user here.
 */
package com.ralneza.voicenote;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Asks for the storage and microphone permissions, then opens the main screen.
 */
public class PermissionActivity extends Activity {

    /**
     * All three must be granted for openMainOrFinish to open the main screen.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * True when reading and writing external storage are granted.
     */
    public static boolean hasStoragePermission(Context context) {
        return isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                && isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * True when recording audio is granted.
     */
    public static boolean hasRecordPermission(Context context) {
        return isGranted(context, Manifest.permission.RECORD_AUDIO);
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (!isGranted(this, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            openMainOrFinish();
        } else if (savedInstanceState == null) {
            requestPermissions(missing.toArray(new String[missing.size()]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant results are not read. Every permission is checked again, so a partial grant
        // still ends with the toast.
        openMainOrFinish();
    }

    private void openMainOrFinish() {
        if (hasStoragePermission(this) && hasRecordPermission(this)) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
        }
        // Finishes in both branches, whether the main screen was opened or not.
        finish();
    }
}
