/*
 * Shows the recordings of a cursor handed in through setRecordCursor as a list, with inline
 * playback, multi-selection and actions to delete, rename, share or set a recording as ringtone.
 * An optional header row stands for the phone-record cursor, and a restartable loader fills a map
 * of tag counts per media id that the adapter shows as a badge. Selection is kept twice:
 * checkedIds holds MediaStore row ids and the adapter holds cursor positions as strings, and
 * setRecordCursor rebuilds the positions from the ids when a new cursor arrives. Many methods
 * share the cursor's current position: selectCurrentRecord, collectSelectedUris and the click
 * listeners move it, and later reads such as rename, share type and ringtone take the row it was
 * left on. Playback runs on one MediaPlayer, and a handler message repeats every 100 ms to move
 * the playing row's seek bar. Edit-mode state lives in MainActivity, which this fragment casts
 * getActivity() to throughout.
 */
package com.ralneza.voicenote.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.security.KeyStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralneza.voicenote.MainActivity;
import com.ralneza.voicenote.PermissionActivity;
import com.ralneza.voicenote.PhoneRecordListActivity;
import com.ralneza.voicenote.PlayActivity;
import com.ralneza.voicenote.R;
import com.ralneza.voicenote.provider.VoiceNoteContract;
import com.ralneza.voicenote.util.Logger;
import com.ralneza.voicenote.util.RecorderUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class RecordListFragment extends Fragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener {

    private static final String TAG = RecordListFragment.class.getSimpleName();

    /**
     * Dialog ids that createDialog switches on; any other id returns null.
     */
    private static final int DIALOG_DELETE = 1;
    private static final int DIALOG_RENAME = 5;
    private static final int DIALOG_RINGTONE = 6;

    /**
     * Handler message codes: MSG_DELETE is sent by the delete thread when it ends, and
     * REFRESH_PROGRESS is posted by updateProgress at PLAY_PROGRESS_UPDATE_INTERVAL while the
     * player runs.
     */
    private static final int MSG_DELETE = 1;
    private static final int REFRESH_PROGRESS = 2;
    private static final long PLAY_PROGRESS_UPDATE_INTERVAL = 100L;

    private Cursor cursor;

    /**
     * MediaStore _ID values of the checked rows, as strings. The adapter keeps the matching cursor
     * positions, and the two lists must change together; each click listener updates both.
     */
    private ArrayList<String> checkedIds = new ArrayList<>();

    private ListView listView;

    private AlertDialog progressDialog;

    private AlertDialog deleteDialog;

    private View headerView = null;
    private AlertDialog ringtoneDialog;

    private TextView phoneRecordNumber;
    private View recordLayout;
    private View noRecordLayout;

    private Cursor phoneRecordCursor;

    private boolean hasPhoneRecords = false;

    /**
     * Cursor position of the row shown as playing, or -1 for none; getView compares it with each
     * row's position. tempPlayPosition keeps the last row whose play button was pressed, and the
     * seek-bar touch handler opens that row in the full player.
     */
    private int playingPosition = -1;
    private int tempPlayPosition = -1;
    private boolean isPlaying = false;
    private long duration = 0;
    /**
     * While negative, updateProgress draws the player's current position instead of this target.
     */
    private long seekTarget = -1;
    private final ArrayList<Integer> playStates = new ArrayList<>(Arrays.asList(0, 0, 0, 0));

    private MediaPlayer mediaPlayer;
    private MediaMetadataRetriever retriever;
    private AudioManager audioManager;
    private SeekBar progressBar;
    private TextView countdownView;
    private Toast toast;

    private boolean permissionGranted;

    private RecordListAdapter adapter;

    private boolean active;

    private boolean initialized;

    private AlertDialog errorDialog;

    /**
     * Read from resources in onCreateView and applied as the rename field's length filter.
     */
    private int recordingNameMaxLength;

    /**
     * Cursor row (header excluded) that single-item actions work on; selectCurrentRecord turns it
     * into the file, content URI and title fields below.
     */
    private int selectedPosition;
    private File selectedFile;
    private Uri selectedUri;
    private String selectedTitle;

    private AlertDialog renameDialog;
    private EditText nameEditText;

    /**
     * Content URIs of the checked rows, rebuilt by collectSelectedUris before each share.
     */
    private ArrayList<Uri> selectedUris = new ArrayList<>();

    private StringBuilder builder = new StringBuilder();

    /**
     * Extension with its leading dot, such as ".m4a" from "memo.m4a"; set by createDialog and
     * again by renameSelected from the selected file's path.
     */
    private String extension = null;

    public static RecordListFragment newInstance() {
        Bundle args = new Bundle();
        RecordListFragment fragment = new RecordListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * After the first initViews the adapter exists, so each resume reloads the tag counts and
     * attaches the item listeners again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null){
            loadRecords();
        }

        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
    }

    /**
     * Hides the soft keyboard if the rename dialog is still open when the fragment stops; any
     * error is only printed.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            if (renameDialog != null && nameEditText != null) {
                if (renameDialog.isShowing()) {
                    RecorderUtil.toggleSoftInput(false, KeyStore.getApplicationContext(), nameEditText);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the tag-count loader runs here; the record rows themselves come through
     * setRecordCursor. Without storage permission nothing is loaded and the previous tag counts
     * stay.
     */
    public void loadRecords() {
        permissionGranted = PermissionActivity.hasStoragePermission(getActivity());
        if (permissionGranted) {
            getLoaderManager().restartLoader(0, null, loaderCallbacks);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run before initViews, which uses listView, and active must be true for
        // initViews to do any work.
        recordingNameMaxLength = getResources().getInteger(R.integer.recording_name_max_length);
        View view = inflater.inflate(R.layout.fragment_record_list, container, false);
        bindViews(view);
        active = true;
        initViews();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This call can come before or after onCreateView; initViews checks the active flag, so
        // setup happens on whichever of the two arrives last with the view created and visible.
        super.setUserVisibleHint(isVisibleToUser);
        initViews();
    }

    /**
     * The empty layout appears only when there are no recordings and no phone-record header; one
     * phone record is enough to keep the list shown.
     */
    private void updateEmptyView() {
        if (getRecordCount() == 0 && !hasPhoneRecords) {
            recordLayout.setVisibility(View.INVISIBLE);
            noRecordLayout.setVisibility(View.VISIBLE);
        } else {
            recordLayout.setVisibility(View.VISIBLE);
            noRecordLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs at most once per view lifetime, because initialized is set at the end and cleared only
     * in onDestroyView. A failure to build the MediaPlayer is only printed. The adapter takes
     * whatever cursor setRecordCursor stored earlier, since that method skips its adapter work
     * while the adapter is null.
     */
    private void initViews() {
        if (!initialized && active && getUserVisibleHint()) {
            updateEditMode();
            listView.setOnItemClickListener(itemClickListener);
            listView.setOnItemLongClickListener(itemLongClickListener);

            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (retriever == null) {
                retriever = new MediaMetadataRetriever();
            }
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            adapter = new RecordListAdapter(getActivity());
            adapter.swapCursor(cursor);

            if (listView != null) {
                listView.setAdapter(adapter);
                updateHeader();
                loadRecords();
            }
            updateEmptyView();
            initialized = true;
        }
    }

    /**
     * The header is removed first so that repeated calls never add it twice, and it is added as a
     * non-selectable row. hasPhoneRecords set here tells the item listeners to shift list
     * positions down by one.
     */
    private void updateHeader() {
        listView.removeHeaderView(headerView);
        if (phoneRecordCursor != null && phoneRecordCursor.getCount() > 0) {
            int count = phoneRecordCursor.getCount();
            hasPhoneRecords = true;
            phoneRecordNumber.setText(getActivity().getResources().getString(R.string.phone_record_items, count));
            listView.addHeaderView(headerView, null, false);
        } else {
            hasPhoneRecords = false;
        }
        // Clicking the header leaves edit mode and drops every check before the phone-record list
        // opens.
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).setEditMode(false);
                updateEditMode();
                clearChecked();
                refreshSelectionUi();
                Intent intent = new Intent(KeyStore.getApplicationContext(), PhoneRecordListActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * When the adapter does not exist yet, only the cursor is stored and initViews passes it on
     * later. Otherwise each checked id is searched in every row; for example, checked id "42"
     * found at row 3 becomes position "3", and an id found in no row is dropped from checkedIds.
     */
    public void setRecordCursor(Cursor c) {
        cursor = c;
        if (adapter != null) {
            // The stored positions are rebuilt from the checked ids, as rows may have moved.
            adapter.getSelectedPositions().clear();
            Iterator<String> iterator = checkedIds.iterator();
            while (iterator.hasNext()) {
                String id = iterator.next();
                boolean exist = false;
                for (int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    long cursorId = c.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    if (cursorId == Long.valueOf(id)) {
                        exist = true;
                        adapter.addSelected(String.valueOf(i));
                    }
                }
                if (!exist) {
                    iterator.remove();
                }
            }
            // With exactly one check, selectedPosition follows that row to its new position so
            // single-item actions hit the right recording.
            if (checkedIds.size() == 1) {
                selectedPosition = Integer.parseInt(adapter.getSelectedPositions().get(0));
            }
            adapter.swapCursor(cursor);
            adapter.notifyDataSetChanged();
            updateSelectionUi();
            updateEmptyView();
        }
    }

    /**
     * headerView is null until onCreateView, so a cursor that comes earlier is only stored and
     * shown by the updateHeader call in initViews.
     */
    public void setPhoneRecordCursor(Cursor c) {
        phoneRecordCursor = c;
        if (headerView != null) {
            updateHeader();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        //Stop player
        onPlaybackComplete();

        switch (v.getId()) {
            case R.id.rename:
                showRenameDialog();
                break;
            case R.id.delete:
                createDialog(DIALOG_DELETE).show();
                break;
            case R.id.share:
                shareSelected();
                break;
            default:
                break;
        }
    }

    public void showDeleteDialog() {
        createDialog(DIALOG_DELETE).show();
    }

    public void shareSelected() {
        collectSelectedUris();
        startShareIntent();
    }

    public void showRingtoneDialog() {
        selectCurrentRecord();
        createDialog(DIALOG_RINGTONE).show();
    }

    /**
     * Each createDialog call inflates a new view and reassigns nameEditText and renameDialog; the
     * first call here serves as a null test, and the dialog shown is the one built by the second
     * call.
     */
    public void showRenameDialog() {
        selectCurrentRecord();
        if (null != createDialog(DIALOG_RENAME)) {
            createDialog(DIALOG_RENAME).show();
        }
    }

    public void exitEditMode() {
        ((MainActivity) getActivity()).exitEditMode();
        updateEditMode();
        clearChecked();
        refreshSelectionUi();
    }

    /**
     * If every row is already checked, all checks are cleared; otherwise all rows become checked.
     */
    public void toggleSelectAll() {
        if (adapter == null) {
            Logger.logWarning("isSelectAll mAdapter is null");
            return;
        }
        int count = adapter.getCount();
        if (checkedIds.size() == count) {
            selectAll(false);
        } else {
            selectAll(true);
        }
    }

    /**
     * The rename case returns null when no file name is found, and callers must test for that; the
     * other cases always build a new dialog and store it in a field that the button handlers
     * dismiss.
     */
    private Dialog createDialog(int id) {
        Dialog dialog = null;
        LayoutInflater inflater = getActivity().getLayoutInflater();
        switch (id) {
            case DIALOG_DELETE:
                deleteDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.fih_voicenote_dlg_delete_message).setPositiveButton(R.string.fih_voicenote_opt_delete_txt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelected();
                        if (deleteDialog != null) {
                            if (deleteDialog.isShowing()) {
                                deleteDialog.dismiss();
                            }
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        refreshSelectionUi();
                        if (deleteDialog != null) {
                            if (deleteDialog.isShowing()) {
                                deleteDialog.dismiss();
                            }
                        }
                    }
                }).create();
                dialog = deleteDialog;
                break;
            case DIALOG_RENAME:
                View renameDialogView = inflater.inflate(R.layout.fragment_rename_dialog, null);
                nameEditText = (EditText) renameDialogView.findViewById(R.id.recordName);

                nameEditText.setHint(R.string.fih_voicenote_dlg_rename_inputfilename_txt);

                // The name is taken from the cursor's current row, which selectCurrentRecord has
                // just moved to selectedPosition; selectedFile is used only when the cursor is
                // null or empty.
                String fileName = null;
                if (cursor != null && cursor.getCount() > 0) {
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                } else if (selectedFile != null) {
                    fileName = selectedFile.getName();
                }

                if (fileName != null) {
                    // For "memo 01.m4a" the extension is ".m4a", dotPos is 7 and the field shows
                    // "memo 01" with the caret at its end.
                    extension = fileName.substring(fileName.lastIndexOf("."));
                }

                if (fileName == null || extension == null) {
                    Logger.logErrorWithTag(TAG, "File name or extension nanme is null");
                    return null;
                }

                int dotPos = fileName.lastIndexOf(extension);

                if (dotPos < 0) {
                    nameEditText.setText(fileName);
                } else {
                    fileName = fileName.substring(0, dotPos);
                    nameEditText.setText(fileName);
                }
                if (!TextUtils.isEmpty(fileName)) {
                    nameEditText.setSelection(fileName.length());
                }
                nameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(recordingNameMaxLength)});
                // Empty or blank input only shows a message; in both cases the dialog closes and
                // edit mode ends. setCancelable(false) keeps the dialog open on back so it is
                // closed only through its buttons.
                renameDialog = new AlertDialog.Builder(getActivity()).setView(renameDialogView).setTitle(R.string.fih_voicenote_opt_rename_txt).setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (TextUtils.isEmpty(nameEditText.getText().toString()) || TextUtils.isEmpty(nameEditText.getText().toString().trim())) {
                            showMessage(R.string.fih_voicenote_notify_filename_nonull_txt);
                        } else {
                            renameSelected(nameEditText.getText().toString());
                        }

                        if (renameDialog != null) {
                            if (renameDialog.isShowing()) {
                                renameDialog.dismiss();
                            }
                        }

                        //exit edit mode
                        if (isEditMode()) {
                            exitEditMode();
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        refreshSelectionUi();
                        if (renameDialog != null) {
                            if (renameDialog.isShowing()) {
                                renameDialog.dismiss();
                            }
                        }
                    }
                }).setCancelable(false).create();

                // Focus is requested first and the keyboard is opened 50 ms later on the field's
                // queue.
                renameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        nameEditText.requestFocus();
                        nameEditText.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                RecorderUtil.toggleSoftInput(true, KeyStore.getApplicationContext(), nameEditText);
                            }
                        }, 50);
                    }
                });

                dialog = renameDialog;
                break;
            // The dialog has no buttons; both choices share ringtoneClickListener, which also
            // dismisses it.
            case DIALOG_RINGTONE:
                View ringtoneView = inflater.inflate(R.layout.set_as_ringtone_dialog, null);
                TextView phoneView = (TextView) ringtoneView.findViewById(R.id.ringtone_phone);
                TextView notificationView = (TextView) ringtoneView.findViewById(R.id.ringtone_notification);
                phoneView.setOnClickListener(ringtoneClickListener);
                notificationView.setOnClickListener(ringtoneClickListener);
                ringtoneDialog = new AlertDialog.Builder(getActivity()).setView(ringtoneView).setTitle(R.string.fih_voicenote_opt_set_ringtone_txt).create();
                dialog = ringtoneDialog;
                break;
            default:
                break;
        }

        return dialog;
    }

    /**
     * The id list is built once and used for both tables; for checkedIds ["12","15"] selection is
     * " IN (12,15)", giving "_id IN (12,15)" for MediaStore and "media_id IN (12,15)" for tags.
     * Paths are queried and the cursor moved to its first row before the media rows are deleted,
     * then each file is removed. The work runs off the main thread, and MSG_DELETE hands the UI
     * steps back to the handler.
     */
    void deleteSelected() {
        showDeletingDialog();

        new Thread() {
            @Override
            public void run() {
                super.run();

                String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA};
                StringBuilder selection = new StringBuilder();
                selection.append(" IN (");
                for (int i = 0; i < checkedIds.size(); i++) {
                    selection.append(checkedIds.get(i));
                    if (i < checkedIds.size() - 1) {
                        selection.append(",");
                    }
                }
                selection.append(")");

                StringBuilder idselect = new StringBuilder();
                idselect.append(MediaStore.Audio.Media._ID);
                idselect.append(selection);

                Uri baseUri = RecorderUtil.getAudioContentUri();
                Cursor cursor = getActivity().getContentResolver().query(baseUri, projection, idselect.toString(), null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    getActivity().getContentResolver().delete(baseUri, idselect.toString(), null);
                    while (!cursor.isAfterLast()) {
                        String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        if (name != null) {
                            File f = new File(name);
                            try {
                                // If a file fails to delete, it is only logged. Every branch
                                // advances the cursor, so neither a SecurityException nor a row
                                // without a path can stall the loop.
                                if (!f.delete()) {
                                    Logger.logWarning("deleteTracks Failed to delete file " + name);
                                }
                                cursor.moveToNext();
                            } catch (SecurityException ex) {
                                cursor.moveToNext();
                            }
                        } else {
                            cursor.moveToNext();
                        }
                    }
                }
                if (null != cursor) {
                    cursor.close();
                }

                StringBuilder tagIdSelect = new StringBuilder();
                tagIdSelect.append("media_id");
                tagIdSelect.append(selection);
                // Tag rows are deleted with the same id list even when the media query found no
                // rows.
                int row = KeyStore.getApplicationContext().getContentResolver().delete(VoiceNoteContract.Tags.TAGS_URI, tagIdSelect.toString(), null);
                Logger.logInfo("deleteMultiRecords delete tag item row number=" + row);

                if (handler != null) {
                    handler.sendEmptyMessage(MSG_DELETE);
                }
            }
        }.start();
    }

    /**
     * MSG_DELETE checks getActivity() because the delete thread can finish after the fragment is
     * detached. REFRESH_PROGRESS first drops pending copies of itself, so only one refresh stays
     * queued; updateProgress then posts the next one while the player runs.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DELETE:
                    if (getActivity() == null) {
                        return;
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    //exit edit mode
                    if (isEditMode()) {
                        exitEditMode();
                    }

                    ((MainActivity) getActivity()).reloadRecords();
                    break;
                case REFRESH_PROGRESS:
                    Log.d("devuser", "handle refresh progress");
                    if (handler != null) {
                        handler.removeMessages(REFRESH_PROGRESS);
                    }
                    updateProgress();
                    break;
            }
        }
    };

    /**
     * The MIME type comes from the cursor's current row; after collectSelectedUris that is the
     * last selected row, and its type is used for every shared file. With no selected URI nothing
     * is sent, and only the multi-file branch leaves edit mode.
     */
    private void startShareIntent() {
        if (selectedUris.size() == 1) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            if (cursor != null) {
                intent.setType(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)));
                if (selectedUris != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, selectedUris.get(0));
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.fih_voicenote_opt_sendbyemail_txt)));
                } else {
                    showMessage(R.string.fih_voicenote_file_no_exist);
                }
            }
        } else if (selectedUris.size() > 1) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            if (cursor != null) {
                String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
                Logger.logDebug("MediaStore.Audio.Media.MIME_TYPE: [" + mimeType + "]");
                intent.setType(mimeType);

                if (selectedUris != null) {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, selectedUris);
                    startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.fih_voicenote_opt_sendbyemail_txt)));

                    //Exit edit mode
                    if (isEditMode()) {
                        exitEditMode();
                    }
                } else {
                    showMessage(R.string.fih_voicenote_file_no_exist);
                }
            }
        }
    }

    /**
     * Sets the selected record as notification sound when type is 1, otherwise as phone ringtone.
     */
    private void setRingtone(final int type) {
        // The media row's notification or ringtone flag is written on a background thread, and the
        // system default is set below on the calling thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                ContentValues values = new ContentValues(1);

                switch (type) {
                    case 1:
                        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "1");
                        break;
                    default:
                        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, "1");
                        break;
                }

                ContentResolver contentResolver = getActivity().getContentResolver();
                Logger.logDebugWithTag(TAG, "mSelectedUri:[" + selectedUri.toString() + "]");
                contentResolver.update(selectedUri, values, null, null);

            }
        }).start();

        // For title "memo" the toast reads the quoted title followed by the success text. On a
        // multi-SIM device the phone ringtone goes to RecorderUtil.setCallRingtone and the method
        // returns before the toast and before setActualDefaultRingtoneUri.
        String message = '\"' + selectedTitle + '\"';
        int ringtoneType;
        switch (type) {
            case 1:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                message += getResources().getString(R.string.set_notification_ringtone_success_toast_text);
                break;

            default:
                if (RecorderUtil.hasMultiSim(getActivity())) {
                    RecorderUtil.setCallRingtone(getActivity(), selectedUri);
                    return;
                }
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                message += getResources().getString(R.string.set_phone_ringtone_success_toast_text);
                break;
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        RingtoneManager.setActualDefaultRingtoneUri(getActivity(), ringtoneType, selectedUri);
    }

    /**
     * The bar position is whereto * max / duration, worked in long so the product cannot overflow
     * an int first; at 30,000 ms of 120,000 ms with max 1000 it gives 250. A zero duration returns
     * before the division, and an unmounted storage shows a toast and ends the refresh loop, since
     * nothing is reposted.
     */
    private void updateProgress() {

        if (mediaPlayer == null) {
            return;
        }
        long position = mediaPlayer.getCurrentPosition();
        long duration = this.duration;
        long max = progressBar.getMax();
        long whereto = seekTarget < 0 ? position : seekTarget;

        if (duration == 0) {
            return;
        }
        if (!RecorderUtil.isExternalStorageMounted()) {
            showToast(R.string.sdcard_missing_message);
            return;
        }
        int pos = (int) (whereto * max / duration);
        progressBar.setProgress(pos);
        if (countdownView != null) {
            countdownView.setText(RecorderUtil.formatDuration(position));
        }
        if (mediaPlayer.isPlaying() && handler != null) {
            //Refresh the playing progress every 100ms
            handler.sendEmptyMessageDelayed(REFRESH_PROGRESS, PLAY_PROGRESS_UPDATE_INTERVAL);
        }
    }

    /**
     * One Toast is reused, so quick repeated calls replace its text instead of queueing several
     * toasts.
     */
    private void showToast(int resId) {
        if (toast == null) {
            toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
        }
        toast.setText(resId);
        toast.show();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackComplete();
    }

    /**
     * Returning false lets MediaPlayer go on to call onCompletion, so an error also resets the
     * player and the row.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.logError("onError " + what + " " + extra);
        return false;
    }

    /**
     * Called when media playback completes.
     */
    private void onPlaybackComplete() {
        Logger.logDebugWithTag(TAG, "doOnComplete");
        if (handler != null) {
            handler.removeMessages(REFRESH_PROGRESS);
        }
        stopPlayback();
    }

    /**
     * Start or resume playback.
     */
    private void startPlayback() {
        // isPlaying is set before start() so the next render shows the pause icon, and it is set
        // back when start() throws. When audio focus is refused nothing plays and only a toast
        // appears.
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == requestAudioFocus()) {
            //request to pause FM radio
            pauseFmRadio();
            try {
                isPlaying = true;
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
                isPlaying = false;
                showToast(R.string.fih_voicenote_dlg_cannot_play_audio_txt);
            }
        } else {
            showToast(R.string.fih_voicenote_dlg_cannot_play_audio_txt);
        }

    }

    /**
     * -1 is never equal to AUDIOFOCUS_REQUEST_GRANTED, so without an AudioManager startPlayback
     * refuses to play.
     */
    private int requestAudioFocus() {
        if (audioManager != null) {
            return audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } else {
            return -1;
        }
    }

    /**
     * Pause playback and update the UI to reflect it.
     */
    private void pausePlayback() {
        // Does nothing unless the player is running. Since isPlaying is already false, the
        // updateProgress call draws the paused position once and posts no further refresh.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            abandonAudioFocus();
            isPlaying = false;
            mediaPlayer.pause();
            updateProgress();
            adapter.notifyDataSetChanged();
        }
    }

    private void abandonAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    /**
     * Sends a broadcast with the action shown and the extra "command" set to "pause"; a failure to
     * send is only logged.
     */
    private void pauseFmRadio() {
        try {
            Intent intent = new Intent("com.android.fmradio.fmradioservicecommand");
            intent.putExtra("command", "pause");
            getActivity().sendBroadcast(intent);
        } catch (Exception e) {
            Logger.logErrorWithTag(TAG, "Not support this broadcast");
            e.printStackTrace();
        }
    }

    /**
     * Opens the recording in PlayActivity rather than playing it in the list, with extras read
     * from the row selectCurrentRecord positioned. The MediaStore duration is used when positive,
     * else readDuration; a result of 0 shows an error dialog and nothing opens. Inline playback is
     * stopped after the activity starts.
     */
    private void playRecord(int position) {
        selectedPosition = position;
        selectCurrentRecord();
        if (selectedFile == null) {
            Toast.makeText(KeyStore.getApplicationContext(), getString(R.string.fih_voicenote_file_no_exist), Toast.LENGTH_SHORT).show();
            return;
        }
        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
        if(duration <= 0) {
            duration = readDuration(selectedFile.getAbsolutePath());
        }
        if (duration == 0) {
            showErrorDialog(R.string.fih_voicenote_title_Error_txt, R.string.fih_voicenote_dlg_cannot_play_audio_txt);
            return;
        } else {
            if (cursor != null) {
                String audioMimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
                int fileId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                Intent intent = new Intent(KeyStore.getApplicationContext(), PlayActivity.class);
                String url = "file://" + selectedFile.getAbsolutePath();
                if (url.contains("%") || url.contains("#")) {
                    url.replaceAll("%", "%25").replaceAll("#", "%23");
                }
                intent.putExtra("file_path", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
                intent.putExtra("file_id", fileId);
                intent.putExtra("file_duration", duration);
                intent.putExtra("file_modifytime", formatDate(selectedFile.lastModified()));
                intent.setDataAndType(selectedUri, audioMimeType);
                startActivity(intent);
            }
            onPlaybackComplete();
        }
    }

    /**
     * Month-day-year pattern with a trailing space, formatted in the device's default locale.
     */
    String formatDate(long milliseconds) {
        String DATE_FORMAT = "MM-dd-yyyy ";
        return (android.text.format.DateFormat.format(DATE_FORMAT, new Date(milliseconds))).toString();
    }

    /**
     * Appends the current row's _ID to the audio content URI; the caller must have moved the
     * cursor to the wanted row.
     */
    private Uri currentUri() {
        if (cursor == null) {
            return null;
        }
        long idCol = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
        Uri uri = ContentUris.withAppendedId(RecorderUtil.getAudioContentUri(), idCol);
        Logger.logDebug("uri:[" + uri.toString() + "]");
        return uri;
    }

    private String currentTitle() {
        if (cursor == null) {
            return null;
        }
        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        Logger.logDebugWithTag(TAG, "title:[" + title + "]");
        return title;
    }

    /**
     * A position past the end is clamped to the last row; with 3 rows, selectedPosition 5 reads
     * row 2. A null or empty cursor clears the file and URI (not the title) and leaves edit mode.
     */
    private void selectCurrentRecord() {
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.getCount() > selectedPosition) {
                cursor.moveToPosition(selectedPosition);
            } else {
                cursor.moveToPosition(cursor.getCount() - 1);
            }

            selectedFile = getCurrentFile();
            selectedUri = currentUri();
            selectedTitle = currentTitle();

            Logger.logDebugWithTag(TAG, "getPosition:  mSelectedPosition: [" + selectedPosition + "]");
            Logger.logDebugWithTag(TAG, "mSelectedUri: [" + selectedUri.toString() + "]");
            Logger.logDebugWithTag(TAG, "mSelectedTitle: [" + selectedTitle + "]");
        } else {
            Logger.logErrorWithTag(TAG, "Not valid cursor");
            //Exit edit mode
            if (isEditMode()) {
                Logger.logErrorWithTag(TAG, "Wrong edit mode");
                exitEditMode();
            }
            selectedFile = null;
            selectedUri = null;
        }
    }

    /**
     * Works from the adapter's stored positions, not checkedIds, and leaves the cursor on the last
     * selected row, which startShareIntent then reads for the MIME type.
     */
    private void collectSelectedUris() {
        selectedUris.clear();
        if (cursor != null && cursor.getCount() > 0) {
            ArrayList<String> selectedPositions = adapter.getSelectedPositions();
            if (selectedPositions.size() > 0) {
                for (int i = 0; i < selectedPositions.size(); i++) {
                    cursor.moveToPosition(Integer.parseInt(selectedPositions.get(i)));
                    Uri uri = currentUri();
                    selectedUris.add(uri);
                }
            } else {
                selectedUris.clear();
            }
        } else {
            Logger.logErrorWithTag(TAG, "Not valid cursor");
            if (isEditMode()) {
                Logger.logErrorWithTag(TAG, "Wrong edit mode");
                exitEditMode();
            }
        }
    }

    private void showErrorDialog(int title, int message) {
        errorDialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Returns null when the row's DATA path is empty; it does not check that the file exists.
     */
    public File getCurrentFile() {
        File file = null;
        if (cursor != null) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            if (!TextUtils.isEmpty(path)) {
                file = new File(path);
            }
        }
        return file;
    }

    private void bindViews(View view) {
        listView = (ListView) view.findViewById(android.R.id.list);

        headerView = View.inflate(getActivity(), R.layout.record_list_header, null);
        phoneRecordNumber = (TextView) headerView.findViewById(R.id.phone_record_number);

        recordLayout = view.findViewById(R.id.record_layout);
        noRecordLayout = view.findViewById(R.id.no_record_layout);
    }

    /**
     * In edit mode the long-click listener is removed, since item clicks already toggle checks
     * there; outside edit mode it is restored. Both paths refresh MainActivity's edit views and
     * the selection bar.
     */
    private void updateEditMode() {
        if (isEditMode()) {
            ((MainActivity) getActivity()).refreshEditModeViews();
            if (null != listView) {
                listView.setOnItemLongClickListener(null);
            }
        } else {
            ((MainActivity) getActivity()).refreshEditModeViews();
            if (null != listView) {
                listView.setOnItemLongClickListener(itemLongClickListener);
            }
        }
        updateSelectionUi();
    }

    /**
     * Returns the new state: true when the id was just added, false when it was removed.
     */
    public boolean toggleChecked(String id) {
        boolean checked;
        Logger.logDebug("onCheckItem   id = " + id);
        if (checkedIds.contains(id)) {
            checkedIds.remove(id);
            checked = false;
        } else {
            checkedIds.add(id);
            checked = true;
        }
        return checked;
    }

    public void clearChecked() {
        checkedIds.clear();
        if (adapter != null) {
            adapter.getSelectedPositions().clear();
            adapter.notifyDataSetChanged();
        }
    }

    public void refreshSelectionUi() {
        updateSelectionUi();
    }

    public int getRecordCount() {
        if (adapter != null) {
            return adapter.getCount();
        }
        return 0;
    }

    /**
     * With no checks the edit bar is hidden and disabled; with any checks it is shown, and the
     * single-item actions are shown and enabled only when exactly one row is checked.
     */
    public void updateSelectionUi() {
        int checkedCount = 0;
        if (null != checkedIds) {
            checkedCount = checkedIds.size();
        }
        Logger.logDebugWithTag(TAG, "Check item count: " + checkedCount);
        int totalCount = 0;
        if (adapter != null) {
            totalCount = adapter.getCount();
        }
        ((MainActivity) getActivity()).showSelectedCount(totalCount, checkedCount);
        if (checkedCount > 0) {
            ((MainActivity) getActivity()).setEditBarVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).setEditActionsEnabled(true);
            if (checkedCount == 1) {
                ((MainActivity) getActivity()).setSingleItemActionsVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).setSingleItemActionsEnabled(true);
            } else {
                ((MainActivity) getActivity()).setSingleItemActionsVisibility(View.GONE);
                ((MainActivity) getActivity()).setSingleItemActionsEnabled(false);
            }
        } else {
            ((MainActivity) getActivity()).setEditBarVisibility(View.GONE);
            ((MainActivity) getActivity()).setEditActionsEnabled(false);
            ((MainActivity) getActivity()).setSingleItemActionsVisibility(View.GONE);
            ((MainActivity) getActivity()).setSingleItemActionsEnabled(false);
        }
    }

    private boolean isChecked(String id) {
        return checkedIds.contains(id);
    }

    private void showDeletingDialog() {
        progressDialog = new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.fih_voicenote_dlg_deleting_txt)).setCancelable(false).show();
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Walks every row from the first, adding each id not yet checked together with its position;
     * rows already checked keep their earlier entries, so no position is added twice.
     */
    private void selectAll(boolean selected) {
        if (adapter == null) {
            Logger.logWarning("isSelectAll mAdapter is null");
            return;
        }
        int count = adapter.getCount();
        if (selected) {
            Logger.logInfo("select all messages, count is : " + adapter.getCount());
            this.cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                String id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                cursor.moveToNext();
                if (!isChecked(id)) {
                    checkedIds.add(id);
                    adapter.addSelected(String.valueOf(i));
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else {
            clearChecked();
        }
        refreshSelectionUi();
    }

    /**
     * Callers pass a non-empty name, because isInvalidName reads its first character. Checks run
     * in order: bad characters, an existing target file (the same name as now gives the "no
     * change" message), then an empty name. For "/sdcard/Rec/memo.m4a" and newName "talk", the
     * file moves to "/sdcard/Rec/talk.m4a"; DATE_MODIFIED is stored in seconds, while the file
     * time is set in milliseconds.
     */
    void renameSelected(String newName) {
        boolean invalidName;
        boolean nameAccepted = false;
        boolean hasName = newName.length() != 0;
        invalidName = isInvalidName(newName);
        nameAccepted = invalidName ? false : hasName;

        boolean ret = false;
        if (selectedFile == null) {
            return;
        }
        String oldPath = selectedFile.getAbsolutePath();
        extension = oldPath.substring(oldPath.lastIndexOf("."));
        boolean isFileExist = fileExists(oldPath.substring(0, oldPath.lastIndexOf("/") + 1) + newName + extension);
        ret = isFileExist ? false : nameAccepted;
        if (!ret) {
            if (invalidName) {
                showMessage(R.string.fih_voicenote_notify_invalidname_txt);
            } else if (isFileExist) {
                if ((newName + extension).equals(selectedFile.getName())) {
                    showMessage(R.string.fih_voicenote_notify_filename_nochange_txt);
                } else {
                    showMessage(R.string.fih_voicenote_notify_filename_exist_txt);
                }
            } else {
                showMessage(R.string.fih_voicenote_notify_nofilename_txt);
            }
        } else {
            Logger.logDebug("update filename: [" + newName + "]");
            String newPath = oldPath.substring(0, oldPath.lastIndexOf("/") + 1) + newName + extension;
            ContentValues contentValues = new ContentValues(4);

            contentValues.put(MediaStore.Audio.Media.DATA, newPath);
            contentValues.put(MediaStore.Audio.Media.TITLE, newName);
            contentValues.put(MediaStore.Audio.Media.DISPLAY_NAME, newName + extension);

            ContentResolver contentResolver = getActivity().getContentResolver();
            Logger.logDebug("mSelectedUri:[" + selectedUri.toString() + "]");

            long now = System.currentTimeMillis();
            contentValues.put(MediaStore.MediaColumns.DATE_MODIFIED, now / 1000);

            File newFile = new File(newPath);
            if (selectedFile != null) {
                ret = selectedFile.renameTo(newFile);
                Logger.logDebug("Is File rename success? [" + ret + "]");
                newFile.setLastModified(now);
                // The media row is updated only after the file was moved, so a failed rename
                // leaves the row on the old path.
                if (ret) {
                    contentResolver.update(selectedUri, contentValues, null, null);
                }
            }
            ((MainActivity) getActivity()).reloadRecords();
        }
    }

    void showMessage(int resID) {
        String note = getActivity().getString(resID);
        Toast.makeText(getActivity(), note, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rejects any name that contains "/" or starts with a space or a dot; "a/b" and ".hidden" are
     * refused, "my note" is accepted.
     */
    private boolean isInvalidName(String newName) {
        boolean invalid = false;
        CharSequence[] invalidChars = {"/"};
        for (CharSequence ch : invalidChars) {
            invalid = newName.contains(ch);
            if (invalid) {
                break;
            }
        }
        invalid = (newName.charAt(0) == ' ') || (newName.charAt(0) == '.') ? true : invalid;
        return invalid;
    }

    private boolean fileExists(String fileName) {
        File file = new File(fileName);
        return file.exists();
    }

    /**
     * Rounds the retriever's millisecond duration to whole seconds: "61499" gives 61,000 and
     * "61500" gives 62,000. Any failure, including a missing duration, returns 0, which playRecord
     * treats as unplayable.
     */
    private long readDuration(String filePath) {
        long tempDuration = 0;
        if (this.retriever == null) {
            this.retriever = new MediaMetadataRetriever();
        }
        try {
            Log.i(TAG, "reGetFileDuration filepath : " + filePath);
            retriever.setDataSource(filePath);
            String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            Log.i(TAG, "reGetFileDuration dur : " + dur);
            long second = (long) (Integer.valueOf(dur).intValue() / 1000.0 + 0.5);
            tempDuration = second * 1000;
            Log.i(TAG, "reGetFileDuration tempDuration : " + tempDuration);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tempDuration;
    }

    /**
     * reset() puts the player back into its idle state, so the next play must set a data source
     * again. playingPosition -1 makes the next render hide the seek bar and show the play icon on
     * every row.
     */
    public void stopPlayback() {
        if (handler != null) {
            handler.removeMessages(REFRESH_PROGRESS);
        }
        abandonAudioFocus();
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            isPlaying = false;
            playingPosition = -1;
            if (progressBar != null) {
                progressBar.setProgress(0);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Playback is stopped before release() so focus is abandoned and the rows reset; all pending
     * handler messages are dropped. Clearing active and initialized lets initViews run again for
     * the next view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        stopPlayback();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            retriever = null;
        }
        active = false;
        initialized = false;
    }

    private boolean isEditMode() {
        return ((MainActivity) getActivity()).isEditMode();
    }

    /**
     * The selection string is passed unchanged to the tags provider, and the result is read by its
     * "media_id" and "COUNT(*)" columns.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String where = "SELECT COUNT(*) FROM tags GROUP BY (media_id)";
            return new CursorLoader(getActivity(), VoiceNoteContract.Tags.TAGS_NUMBER_URI, null, where, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Builds a map from media id to tag count; an empty or null result sets the map to
            // null, which hides every tag badge. The map is handed to the adapter after each row,
            // and the adapter looks it up with each row's _ID.
            HashMap<Long, Long> tagCounts = new HashMap<>();
            long mediaId;
            long tagNum;
            if (data != null) {
                data.moveToFirst();
                int count = data.getCount();
                Logger.logInfo("RecorderList has tags recording count=" + count);
                final int mediaIdIndex = data.getColumnIndex("media_id");
                final int countIndex = data.getColumnIndex("COUNT(*)");
                if (count == 0 && adapter != null) {
                    adapter.setTagCounts(null);
                }
                for (int i = 0; i < count; i++) {
                    if (data.moveToPosition(i)) {
                        mediaId = data.getLong(mediaIdIndex);
                        tagNum = data.getLong(countIndex);
                        tagCounts.put(mediaId, tagNum);
                        if (adapter != null) {
                            adapter.setTagCounts(tagCounts);
                        }
                    }
                }
            } else if (adapter != null) {
                adapter.setTagCounts(null);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * Reads rows from its own cursor field, which swapCursor sets. itemStates maps each rendered
     * position to 0 (idle), 1 (playing) or 2 (paused), and the play button reads it to choose its
     * action.
     */
    class RecordListAdapter extends BaseAdapter {
        Cursor cursor;
        HashMap<Long, Long> tagCounts;

        ArrayList<String> selectedPositions = new ArrayList<>();
        HashMap<String, Integer> itemStates = new HashMap<>();

        Context context;

        LayoutInflater inflater;

        public RecordListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        public void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        public void setTagCounts(HashMap<Long, Long> tagCounts) {
            this.tagCounts = tagCounts;
            notifyDataSetChanged();
        }

        /**
         * Examples: 512 gives "512 B"; 2048 gives "2 KB" (kilobytes are truncated); 5,000,000
         * gives 4882 KB, then 4882/1024 rounded half-up to "4.77 MB". Commas go every three digits
         * left of the dot or the end, so 1023 becomes "1,023". Zero returns "0" with no unit.
         */
        String formatSize(long size) {
            String suffix = null;
            StringBuilder resultBuffer = null;

            if (size >= 1024) {
                suffix = " KB";
                size /= 1024;
                if (size >= 1024) {
                    suffix = " MB";
                    BigDecimal megabytes = new BigDecimal(Double.toString(size / 1024.0));
                    resultBuffer = new StringBuilder(Double.toString(megabytes.divide(new BigDecimal("1"), 2, BigDecimal.ROUND_HALF_UP).doubleValue()));
                } else {
                    resultBuffer = new StringBuilder(Long.toString(size));
                }
            } else if (size != 0) {
                suffix = " B";
                resultBuffer = new StringBuilder(Long.toString(size));
            } else {
                resultBuffer = new StringBuilder(Long.toString(size));
            }

            int commaOffset = resultBuffer.lastIndexOf(".");
            if (commaOffset > 0) {
                commaOffset -= 3;
            } else {
                commaOffset = resultBuffer.length() - 3;
            }
            while (commaOffset > 0) {
                resultBuffer.insert(commaOffset, ',');
                commaOffset -= 3;
            }
            if (suffix != null) {
                resultBuffer.append(suffix);
            }
            return resultBuffer.toString();
        }

        public void addSelected(String id) {
            selectedPositions.add(id);
            notifyDataSetChanged();
        }

        public void removeSelected(String id) {
            if (selectedPositions.contains(id)) {
                selectedPositions.remove(id);
            }
            notifyDataSetChanged();
        }

        public ArrayList<String> getSelectedPositions() {
            return selectedPositions;
        }

        @Override
        public int getCount() {
            int count = 0;
            try {
                if (cursor != null && !cursor.isClosed()) {
                    count = cursor.getCount();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Each render points progressBar and countdownView at the playing row's views, since
         * recycled item views move between positions. In the paused branch the bar position is max
         * * currentPosition / duration, skipped when the duration is not positive.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.record_list_item, null);
                holder = new ViewHolder();

                holder.playButton = (ImageView) convertView.findViewById(R.id.play);

                holder.titleView = (TextView) convertView.findViewById(R.id.title);

                holder.dateView = (TextView) convertView.findViewById(R.id.savedate);

                holder.tagLayout = (RelativeLayout) convertView.findViewById(R.id.tagNumLayout);

                holder.tagNumView = (TextView) convertView.findViewById(R.id.tagNum);

                holder.countdownView = (TextView) convertView.findViewById(R.id.countdown);

                holder.sizeView = (TextView) convertView.findViewById(R.id.file_size);

                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

                holder.seekBar = (SeekBar) convertView.findViewById(R.id.seekbar);
                holder.seekBar.setMax(1000);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            builder.delete(0, builder.length());

            if (cursor == null) {
                convertView = null;
            } else {
                if (!cursor.moveToPosition(position)) {
                    convertView = null;
                } else {
                    final long id = cursor.getLong(RecordListFragment.this.cursor.getColumnIndex(MediaStore.Audio.Media._ID));

                    final Uri uri = ContentUris.withAppendedId(RecorderUtil.getAudioContentUri(), id);

                    String pathToFile = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    String recordName = RecorderUtil.getFileNameWithoutExtension(pathToFile);
                    holder.titleView.setText(recordName);

                    long size = RecorderUtil.getFileSize(pathToFile);
                    holder.sizeView.setText(formatSize(size));

                    long timeDuration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    if (timeDuration <= 0) {
                        timeDuration = readDuration(pathToFile);
                    }
                    holder.countdownView.setText(RecorderUtil.formatDuration(timeDuration));

                    final long dur = timeDuration;
                    long dateCreated = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
                    holder.dateView.setText(RecorderUtil.formatDateTime(dateCreated));

                    if (tagCounts != null && tagCounts.containsKey(id)) {
                        holder.tagLayout.setVisibility(View.VISIBLE);
                        int tagNum = tagCounts.get(id).intValue();
                        String tagNumStr = getResources().getQuantityString(R.plurals.tag_num_text, tagNum, tagNum);
                        holder.tagNumView.setText(tagNumStr);
                    } else {
                        holder.tagLayout.setVisibility(View.GONE);
                    }
                    if (isEditMode()) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkBox.setVisibility(View.GONE);
                    }

                    holder.checkBox.setTag(position);
                    if (playingPosition == position) {
                        if (isPlaying) {
                            holder.playButton.setImageResource(R.mipmap.list_pause);
                            itemStates.put(String.valueOf(position), 1);
                            progressBar = holder.seekBar;
                            RecordListFragment.this.countdownView = holder.countdownView;
                            if (null != mediaPlayer) {
                                long currentPosition = mediaPlayer.getCurrentPosition();
                                holder.countdownView.setText(RecorderUtil.formatDuration(currentPosition));
                            }
                        } else {
                            holder.playButton.setImageResource(R.mipmap.list_play);
                            itemStates.put(String.valueOf(position), 2);
                            if (null != mediaPlayer) {
                                long currentPosition = mediaPlayer.getCurrentPosition();
                                long total = duration;
                                long max = progressBar.getMax();
                                if (total > 0) {
                                    int pos = (int) (max * currentPosition / total);
                                    holder.seekBar.setProgress(pos);
                                }
                                holder.countdownView.setText(RecorderUtil.formatDuration(currentPosition));
                            }
                        }
                        holder.seekBar.setVisibility(View.VISIBLE);
                        // The seek bar consumes every touch, so it cannot be dragged; a press
                        // opens the last pressed row in the full player instead.
                        holder.seekBar.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    Logger.logDebugWithTag(TAG, "mTempPlay: " + tempPlayPosition);
                                    playRecord(tempPlayPosition);
                                }
                                return true;
                            }
                        });
                    } else {
                        holder.playButton.setImageResource(R.mipmap.list_play);
                        holder.seekBar.setVisibility(View.GONE);
                        holder.seekBar.setProgress(0);
                        itemStates.put(String.valueOf(position), 0);
                    }
                    final ViewHolder finalHolder = holder;
                    // playingPosition is set before the switch so the following render marks this
                    // row. State 0 resets the player, loads the row's content URI, prepares it
                    // synchronously and starts; a different row that was playing stops through
                    // that reset. State 1 pauses and state 2 resumes. updateProgress then starts
                    // the 100 ms refresh while the player runs.
                    holder.playButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            int action = itemStates.get(String.valueOf(position)).intValue();
                            tempPlayPosition = playingPosition = position;
                            switch (action) {
                                case 0:
                                    try {
                                        progressBar = finalHolder.seekBar;
                                        RecordListFragment.this.countdownView = finalHolder.countdownView;

                                        duration = dur;
                                        progressBar.setProgress(0);

                                        mediaPlayer.reset();
                                        mediaPlayer.setDataSource(KeyStore.getApplicationContext(), uri);
                                        mediaPlayer.prepare();
                                        startPlayback();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;

                                case 1:
                                    abandonAudioFocus();
                                    mediaPlayer.pause();
                                    isPlaying = false;
                                    break;

                                case 2:
                                    startPlayback();
                                    break;

                                default:
                                    break;
                            }
                            updateProgress();
                            notifyDataSetChanged();
                            Logger.logDebugWithTag(TAG, "current paly : " + playingPosition + "; is play = " + isPlaying);
                        }
                    });

                    if (listView != null) {
                        listView.requestFocus();
                    }
                    // The row id is captured at render time, so a click toggles the id this view
                    // last showed, and its position is added or removed together with it.
                    final String rowId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    holder.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (toggleChecked(rowId)) {
                                finalHolder.checkBox.setChecked(true);
                                addSelected(String.valueOf(position));
                            } else {
                                finalHolder.checkBox.setChecked(false);
                                removeSelected(String.valueOf(position));
                            }
                            updateSelectionUi();
                            if (checkedIds.size() == 1) {
                                selectedPosition = Integer.parseInt(getSelectedPositions().get(0));
                                selectCurrentRecord();
                            }
                        }
                    });

                    if (isChecked(rowId)) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                }
            }
            return convertView;
        }

        class ViewHolder {
            ImageView playButton;
            TextView titleView;
            TextView dateView;

            TextView countdownView;
            TextView tagNumView;
            RelativeLayout tagLayout;
            TextView sizeView;
            CheckBox checkBox;
            SeekBar seekBar;
        }
    }

    /**
     * The notification view selects type 1; any other view sets the phone ringtone. Edit mode ends
     * and the dialog closes after either choice.
     */
    private View.OnClickListener ringtoneClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ringtone_notification:
                    setRingtone(1);
                    break;

                default:
                    setRingtone(0);
                    break;
            }
            if (isEditMode()) {
                exitEditMode();
            }
            ringtoneDialog.dismiss();
        }
    };

    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Full and transient loss pause playback; other focus changes, including a regain,
            // only get logged, so playback does not resume by itself.
            if (AudioManager.AUDIOFOCUS_LOSS == focusChange || AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == focusChange) {
                pausePlayback();
            }
            Logger.logDebugWithTag(TAG, "onAudioFocusChange " + focusChange);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // With the header present, list position 0 is the header and is ignored, and every
            // other position moves down by one; tapping list position 3 selects cursor row 2.
            if (hasPhoneRecords) {
                if (position > 0) {
                    position--;
                } else {
                    return;
                }
            }

            if (isEditMode()) {
                //multi-checkbox selection mode
                if (cursor == null || !cursor.moveToPosition(position)) {
                    return;
                }

                String rowId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                if (toggleChecked(rowId)) {
                    adapter.addSelected(String.valueOf(position));
                } else {
                    adapter.removeSelected(String.valueOf(position));
                }
                updateSelectionUi();
                adapter.notifyDataSetChanged();
                if (checkedIds.size() == 1) {
                    selectedPosition = Integer.parseInt(adapter.getSelectedPositions().get(0));
                    selectCurrentRecord();
                }
            } else {
                playRecord(position);
            }
        }
    };

    /**
     * Edit mode starts and playback stops before the header offset is applied, so a long press on
     * the header still enters edit mode but checks nothing. Returning true consumes the event, so
     * no item click follows it.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            ((MainActivity) getActivity()).setEditMode(true);
            onPlaybackComplete();
            adapter.notifyDataSetChanged();
            updateEditMode();
            if (hasPhoneRecords) {
                if (position > 0) {
                    position--;
                } else {
                    //do nothing for header view
                    return true;
                }
            }
            if (cursor == null || !cursor.moveToPosition(position)) {
                return true;
            }
            String rowId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            if (toggleChecked(rowId)) {
                adapter.addSelected(String.valueOf(position));
            } else {
                adapter.removeSelected(String.valueOf(position));
            }
            updateSelectionUi();
            adapter.notifyDataSetChanged();
            if (checkedIds.size() == 1) {
                selectedPosition = Integer.parseInt(adapter.getSelectedPositions().get(0));
                selectCurrentRecord();
            }
            return true;
        }
    };
}
