/*
 * Runs the full main screen with a rename dialog over it for the file named by the fileName,
 * filePath and uri extras, and reloads the lists when the dialog is dismissed.
 */
package com.ralneza.voicenote;

import android.content.Intent;
import android.os.Bundle;

import com.ralneza.voicenote.fragment.RenameDialogFragment;

/**
 * The main screen with the rename dialog for a just finished recording over it.
 */
public class RenameActivity extends MainActivity implements RenameDialogFragment.RenameListener {

    private static final String DIALOG_TAG = "rename";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MainActivity's onCreate finishes early when permissions are missing, and no dialog is
        // shown then.
        if (isFinishing()) {
            return;
        }
        RenameDialogFragment dialog;
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            dialog = RenameDialogFragment.newInstance(intent.getStringExtra("fileName"),
                    intent.getStringExtra("filePath"), intent.getStringExtra("uri"));
            dialog.show(getSupportFragmentManager(), DIALOG_TAG);
        } else {
            // After recreation the fragment manager brings the dialog back, so it is looked up by
            // tag and only the listener is set again. It is null if the dialog was already gone.
            dialog = (RenameDialogFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        }
        if (dialog != null) {
            dialog.setRenameListener(this);
        }
    }

    @Override
    public void onRenameDismissed() {
        reloadRecords();
    }
}
