/*
 * Shows a rename dialog for one recording, identified by the display name, file path and content
 * URI passed as arguments. Save checks the name, renames the file on disk and updates the
 * MediaStore row to the new path, title, display name and modified time. Cancel opens a
 * confirmation that deletes the file and its provider row, or returns to the rename dialog. The
 * activity's controller is disabled while the dialog is up and re-enabled in onDismiss, which also
 * notifies an optional RenameListener.
 */
package com.ralneza.voicenote.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralneza.voicenote.MainActivity;
import com.ralneza.voicenote.R;
import com.ralneza.voicenote.util.Logger;
import com.ralneza.voicenote.util.RecorderUtil;

import java.io.File;

public class RenameDialogFragment extends DialogFragment {

    private String originalName, filePath, fileUri;
    private EditText nameInput;
    private AlertDialog renameDialog, deleteDialog;
    /**
     * Static, so it is shared by all instances. Each onCreate reloads it from resources.
     */
    private static int maxNameLength;
    private RenameListener listener;
    private Activity activity;

    public static RenameDialogFragment newInstance(String displayName,
                                                   String data,
                                                   String uri) {
        RenameDialogFragment fragment = new RenameDialogFragment();
        Bundle bundle = new Bundle();

        bundle.putString("fileName", displayName);
        bundle.putString("filePath", data);
        bundle.putString("fileURI", uri);

        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            originalName = getArguments().getString("fileName");
            filePath = getArguments().getString("filePath");
            fileUri = getArguments().getString("fileURI");
        }

        maxNameLength = getResources().getInteger(R.integer.recording_name_max_length);

        activity = getActivity();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Hides the soft keyboard if the fragment stops while the rename dialog is still
            // showing.
            if (renameDialog != null &&
                    nameInput != null && renameDialog.isShowing()) {
                RecorderUtil.toggleSoftInput(false, getActivity(), nameInput);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.logDebugWithTag("RenameDialogFragment", "onCreateDialog");
        // Re-enabled in onDismiss, so the controller stays off only while the dialog is up.
        if(activity instanceof MainActivity) {
            ((MainActivity)activity).getController().setEnabled(false);
        }
        View view = activity.getLayoutInflater().
                inflate(R.layout.fragment_rename_dialog, null);

        nameInput = (EditText)view.findViewById(R.id.recordName);
        // The extension is stripped for editing, and the cursor is placed at the end of the text.
        String inputText = stripExtension(originalName);
        nameInput.setText(inputText);
        nameInput.setSelection(inputText.length());

        // The user cannot type past maxNameLength characters.
        InputFilter[] filters = {new InputFilter.LengthFilter(maxNameLength)};
        nameInput.setFilters(filters);

        renameDialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setTitle(R.string.new_recording)
                .setPositiveButton(R.string.fih_voicenote_save,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Checking happens inside renameFile. The dialog is dismissed
                                // afterwards even if a toast rejected the name.
                                String filename = nameInput.getText().toString();
                                renameFile(filename);
                                if (renameDialog != null && renameDialog.isShowing()){
                                    renameDialog.dismiss();
                                }
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (renameDialog != null && renameDialog.isShowing()) {
                            RecorderUtil.toggleSoftInput(false, getActivity(), nameInput);
                            renameDialog.dismiss();
                        }
                        // Cancelling does not just close the dialog: it asks whether to delete the
                        // recording.
                        deleteDialog = new AlertDialog.Builder(activity)
                                .setMessage(R.string.fih_voicenote_dlg_delete_message)
                                .setPositiveButton(R.string.fih_voicenote_okbtn_txt, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        deleteRecording();
                                        deleteDialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.fih_voicenote_cancelbtn_txt, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        deleteDialog.dismiss();
                                        // Dismissing the rename dialog earlier triggered the
                                        // fragment's onDismiss, which re-enabled the controller,
                                        // so it is disabled again here when the dialog returns.
                                        renameDialog.show();
                                        if(activity instanceof MainActivity) {
                                            ((MainActivity)activity).getController().setEnabled(false);
                                        }
                                    }
                                })
                                .setCancelable(false)
                                .create();

                        deleteDialog.show();
                    }
                })
                .create();

        renameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Requests focus at once, but shows the keyboard 50 ms later rather than in this
                // callback.
                nameInput.requestFocus();
                nameInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RecorderUtil.toggleSoftInput(true, getActivity(), nameInput);
                    }
                }, 50);
            }
        });

        return renameDialog;
    }

    /**
     * For example, "memo.amr" has its last "." at 4, so the extension is ".amr" and the result is
     * "memo". A null or empty name returns null.
     */
    private String stripExtension(String displayName) {
        String name = null;
        if(!TextUtils.isEmpty(displayName)) {
            name = displayName;
            String extension = displayName.substring(displayName.lastIndexOf("."));
            if(!TextUtils.isEmpty(extension)){
                int lastIndex = displayName.lastIndexOf(extension);
                if(lastIndex >= 0)
                    name = displayName.substring(0, lastIndex);
            }
        }

        return name;
    }
    /**
     * A name is invalid if it contains "/", is empty, or starts with a space or a dot.
     */
    private boolean isInvalidName(String newName) {
        boolean invalidName = false;
        String invalidStr[] = {"/"};

        for(int i = 0; i < invalidStr.length; i++) {
            if (newName.contains(invalidStr[i])) {
                invalidName = true;
                break;
            }
        }

        // The empty check comes before charAt(0), so an empty name never indexes past the end.
        return invalidName || newName.equals("") || newName.charAt(0) == ' ' || newName.charAt(0) == '.';
    }

    private boolean fileExists(String fileName) {
        File file = new File(fileName);

        return file.exists();
    }

    void showToast(int resId) {
        if(activity != null) {
            String str = activity.getString(resId);
            Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
        }
    }

    void deleteRecording(){
        // The file is deleted first, and a failure there is only logged. The provider row is
        // deleted regardless, and the number of rows removed is logged.
        if (filePath != null && !new File(filePath).delete()) {
            Logger.logWarning("deleteTracks Failed to delete file " + filePath);
        }

        int res = activity.getContentResolver().delete(Uri.parse(fileUri), null, null);
        Logger.logWarning("deleteTracks Failed to delete provider " + res);
    }

    void renameFile(String fileName) {
        Logger.logInfo("renameFile newFileName: " + fileName);
        boolean validName = false, renameSuccess = false;
        long milliseconds;
        String suffix;

        if (fileName.length() != 0)
            validName = true;

        if (isInvalidName(fileName))
            validName = false;


        // For example, with "/x/Rec/a.amr" and fileName "b", the suffix is ".amr" and newPath is
        // "/x/Rec/b.amr".
        suffix = filePath.substring(filePath.lastIndexOf("."));
        String newPath = filePath.substring(0, filePath.lastIndexOf("/") + 1) + fileName + suffix;
        if (fileExists(newPath))
            validName = false;

        // An empty or all-blank name gets its own message before any other check.
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(fileName.trim())) {
            showToast(R.string.fih_voicenote_notify_filename_nonull_txt);
        } else if (!validName) {
            if (isInvalidName(fileName)) {
                showToast(R.string.fih_voicenote_notify_invalidname_txt);
            } else if (fileExists(newPath)) {
                // If the existing file is the recording's own current name, no toast is shown.
                if (!(fileName + suffix).equals(originalName)) {
                    showToast(R.string.fih_voicenote_notify_filename_exist_txt);
                }
            } else {
                showToast(R.string.fih_voicenote_notify_nofilename_txt);
            }
        } else {
            // The file and the database row get the same timestamp.
            milliseconds = System.currentTimeMillis();
            File oldFile = new File(filePath);
            File newFile = new File(newPath);
            if (oldFile != null && oldFile.exists()) {
                renameSuccess = oldFile.renameTo(newFile);

                newFile.setLastModified(milliseconds);
                Logger.logInfo("Rename file success=" + renameSuccess);
                if (renameSuccess) {
                    ContentValues values = new ContentValues(4);

                    values.put(MediaStore.MediaColumns.DATA, newPath);
                    values.put(MediaStore.MediaColumns.TITLE, fileName);
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, (fileName + suffix));
                    // MediaStore stores DATE_MODIFIED in seconds, so the milliseconds are divided
                    // by 1000.
                    values.put(MediaStore.MediaColumns.DATE_MODIFIED, milliseconds / 1000);

                    Logger.logInfo("Update Datebase rowsUpdated="
                            + activity.getContentResolver().update(Uri.parse(fileUri), values, null, null));
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Logger.logDebugWithTag("RenameDialogFragment", "onDismiss");
        super.onDismiss(dialog);

        // Pairs with the disable in onCreateDialog and in the delete dialog's cancel button.
        if(activity instanceof MainActivity) {
            ((MainActivity)activity).getController().setEnabled(true);
        }

        if(listener != null) {
            listener.onRenameDismissed();
        }

    }

    public interface RenameListener {
        void onRenameDismissed();
    }

    public void setRenameListener(RenameListener listener) {
        this.listener = listener;
    }
}
