/*
 * Hosts the recording page and the recordings list as two tabs and connects the page to
 * SoundRecorderService. The recording fragment registers through registerRecordingFragment while
 * the service connects on its own schedule, and whichever of the two comes second runs
 * onRecorderReady. That call gives the page the current state, any stored button wish and a
 * pending notification action. Later states arrive by broadcast, and while the state is 1 a poller
 * feeds the amplitude to the voice line every 100 ms. Two media store loaders fill the list, and
 * the list fragment drives edit mode through the public toolbar, menu and edit bar methods.
 */
package com.ralneza.voicenote;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralneza.voicenote.adapter.RecordPagerAdapter;
import com.ralneza.voicenote.fragment.RecordListFragment;
import com.ralneza.voicenote.fragment.RecordingFragment;
import com.ralneza.voicenote.service.SoundRecorderService;
import com.ralneza.voicenote.util.RecorderUtil;

/**
 * Launcher screen: the recording page and the list of recordings in two tabs, bound to
 * SoundRecorderService.
 */
public class MainActivity extends AppCompatActivity implements RecordingFragment.RecordingHost {

    /**
     * Loader ids. onCreateLoader picks the folder from the id, so any id other than
     * LOADER_PHONE_RECORDS loads the Recording folder.
     */
    private static final int LOADER_RECORDS = 0;
    private static final int LOADER_PHONE_RECORDS = 1;

    /**
     * Both come from the same binder in onServiceConnected and are null before connecting and
     * after a disconnect. The methods here check them for null before use, but getRecorder hands
     * the reference out as it is.
     */
    private SoundRecorderService recorder;
    private ISoundRecorder recorderBinder;
    private RecordPagerAdapter pagerAdapter;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private View editBar, renameButton, deleteButton, shareButton;
    private Menu menu;
    /**
     * Written by setEditMode from the list and by exitEditMode, and read by the back key,
     * updateMenu, refreshEditModeViews and showSelectedCount.
     */
    private boolean editMode;
    /**
     * The last values the list set for the single-item actions, kept so updateMenu can set the
     * ringtone item even when the menu is built after they were set.
     */
    private boolean singleItemShown, singleItemEnabled;
    /**
     * Set once the recording fragment registers. Until then every call that would reach the
     * recording page through pagerAdapter is skipped.
     */
    private boolean recordingPageReady;
    /**
     * The action of the launching or newest intent, used once by runPendingAction after both the
     * service and the page are ready.
     */
    private String pendingAction;
    /**
     * Main-thread handler that runs levelPoller; onDestroy removes its pending callbacks.
     */
    private final Handler handler = new Handler();
    private final RecordingController controller = new RecordingController();

    /**
     * Enables or disables the recording page's record and stop buttons; a wish made before the
     * page has views is applied when the page registers.
     */
    public class RecordingController {
        /**
         * Null until the first setEnabled call, so apply does nothing while no state has been
         * asked for.
         */
        private Boolean wanted;

        /**
         * Stores the wish before applying it, so a call made before the page exists is kept until
         * onRecorderReady runs apply again.
         */
        public void setEnabled(boolean enabled) {
            wanted = enabled;
            apply();
        }

        void apply() {
            // Setting the buttons needs the page's views, hence the recordingPageReady check.
            if (wanted != null && recordingPageReady) {
                pagerAdapter.setRecordingButtonsEnabled(wanted);
            }
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            recorderBinder = (ISoundRecorder) service;
            recorder = ((SoundRecorderService.RecorderBinder) service).getService();
            // Can run before the page registers; onRecorderReady then does nothing and waits for
            // registerRecordingFragment.
            onRecorderReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            recorder = null;
            recorderBinder = null;
        }
    };

    /**
     * Receives both actions registered in onCreate. Anything other than a state change is the
     * error action and shows a toast.
     */
    private final BroadcastReceiver recorderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ralneza.intent.action.state_change".equals(intent.getAction())) {
                // A missing extra counts as state 0, which stops the level poller and clears the
                // level.
                updateRecordingState(intent.getIntExtra("recorder_state", 0));
            } else {
                Toast.makeText(MainActivity.this, R.string.fih_soundrecorder_cannot_record,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Posts itself again only while the service reports state 1, so another state or a lost
     * service ends the 100 ms chain.
     */
    private final Runnable levelPoller = new Runnable() {
        @Override
        public void run() {
            if (recorder != null && recorder.getRecorderState() == 1) {
                pagerAdapter.updateVoiceLevel(true, recorder.getRecordingEngine().getAmplitude());
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Both loaders share these callbacks and are told apart by their id.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Loader id 1 reads '/PhoneRecord/' and id 0 reads '/Recording/'.
            return createRecordLoader(MainActivity.this,
                    id == LOADER_PHONE_RECORDS ? "/PhoneRecord/" : "/Recording/");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == LOADER_PHONE_RECORDS) {
                pagerAdapter.setPhoneRecordCursor(data);
            } else {
                pagerAdapter.setRecordCursor(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The phone records header copes with no cursor; the record list keeps its closed one.
            if (loader.getId() == LOADER_PHONE_RECORDS) {
                pagerAdapter.setPhoneRecordCursor(null);
            }
        }
    };

    /**
     * Media store rows whose file lies in the given folder of the default storage, newest first.
     */
    static CursorLoader createRecordLoader(Context context, String folder) {
        // The LIKE pattern matches every path that starts with '<storage>/Recording/' or
        // '<storage>/PhoneRecord/', including subfolders, because % also matches slashes.
        // PhoneRecordListActivity reuses this query.
        return new CursorLoader(context, RecorderUtil.getAudioContentUri(), null,
                MediaStore.Audio.Media.DATA + " LIKE ?",
                new String[]{RecorderUtil.getDefaultStoragePath(context) + folder + "%"},
                MediaStore.Audio.Media.DATE_ADDED + " DESC");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without all three permissions the screen hands over to PermissionActivity and returns
        // early. pagerAdapter stays null, and onDestroy relies on that.
        if (!PermissionActivity.hasStoragePermission(this) || !PermissionActivity.hasRecordPermission(this)) {
            startActivity(new Intent(this, PermissionActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The left toolbar view is the edit-mode back control; refreshEditModeViews shows it only
        // in edit mode.
        toolbar.findViewById(R.id.actionBarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagerAdapter.exitEditMode();
            }
        });

        pagerAdapter = new RecordPagerAdapter(getSupportFragmentManager(), this);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Going to page 0 stops list playback and ends edit mode before the voice line is
                // shown again. Any other page hides the line.
                if (position == 0) {
                    pagerAdapter.stopListPlayback();
                    pagerAdapter.exitEditMode();
                    pagerAdapter.setVoiceLineVisibility(View.VISIBLE);
                } else {
                    pagerAdapter.setVoiceLineVisibility(View.INVISIBLE);
                }
            }
        });
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // The list fragment at position 1 handles the edit bar's rename, delete and share buttons
        // itself.
        View.OnClickListener listPage = (RecordListFragment) pagerAdapter.getFragment(1);
        editBar = findViewById(R.id.edit_bar);
        renameButton = findViewById(R.id.rename);
        deleteButton = findViewById(R.id.delete);
        shareButton = findViewById(R.id.share);
        renameButton.setOnClickListener(listPage);
        deleteButton.setOnClickListener(listPage);
        shareButton.setOnClickListener(listPage);

        // The receiver, the service binding and the loaders are set up only after the permission
        // check passes. onDestroy undoes the first two under the same pagerAdapter test.
        IntentFilter filter = new IntentFilter("ralneza.intent.action.state_change");
        filter.addAction("ralneza.intent.action.error");
        registerReceiver(recorderReceiver, filter);
        RecorderUtil.bindRecorderService(this, connection);
        reloadRecords();

        // Read last and not run here, because runPendingAction needs both the service and the
        // page. The action waits for onRecorderReady.
        pendingAction = getIntent().getAction();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent. If the service or the page is
        // not ready yet, the action stays in pendingAction.
        setIntent(intent);
        pendingAction = intent.getAction();
        runPendingAction();
    }

    @Override
    protected void onDestroy() {
        // Removes any queued poll before teardown.
        handler.removeCallbacks(levelPoller);
        // pagerAdapter is null when onCreate left early for permissions. In that case no receiver
        // was registered and no service was bound, so neither is undone.
        if (pagerAdapter != null) {
            unregisterReceiver(recorderReceiver);
            RecorderUtil.unbindRecorderService(this);
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes that come before the page registers are dropped.
        if (recordingPageReady) {
            pagerAdapter.setRecordingWindowFocus(hasFocus);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves edit mode first; only outside edit mode does it close the screen.
        if (editMode) {
            pagerAdapter.exitEditMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_mode_menu, menu);
        // Kept so later updateMenu calls from the list can change the items.
        this.menu = menu;
        updateMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_select_all:
                pagerAdapter.toggleSelectAll();
                return true;
            case R.id.menu_set_ringtone:
                pagerAdapter.showRingtoneDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void updateMenu() {
        // Null until the options menu is created. onCreateOptionsMenu then applies the stored
        // flags.
        if (menu != null) {
            menu.findItem(R.id.menu_select_all).setVisible(editMode);
            MenuItem ringtone = menu.findItem(R.id.menu_set_ringtone);
            // Set as ringtone shows only in edit mode while the single-item actions are shown; its
            // enabled state follows singleItemEnabled.
            ringtone.setVisible(editMode && singleItemShown);
            ringtone.setEnabled(singleItemEnabled);
        }
    }

    @Override
    public void registerRecordingFragment(Fragment fragment) {
        // Only the readiness flag is kept, not the fragment.
        recordingPageReady = true;
        onRecorderReady();
    }

    /**
     * Once both the service and the recording page are there, the page gets the current state,
     * the kept button state and any notification action that started this screen.
     */
    private void onRecorderReady() {
        // Called from both onServiceConnected and registerRecordingFragment. The check makes it
        // act only on the second of the two.
        if (recorder != null && recordingPageReady) {
            updateRecordingState(recorder.getRecorderState());
            controller.apply();
            runPendingAction();
        }
    }

    private void runPendingAction() {
        if (recorder == null || !recordingPageReady) {
            return;
        }
        // PAUSE_RECORDING clicks recording button 0 on the page, and STOP_RECORDING clicks button
        // 1.
        if ("com.ralneza.voicenote.PAUSE_RECORDING".equals(pendingAction)) {
            pagerAdapter.clickRecordingButton(0);
        } else if ("com.ralneza.voicenote.STOP_RECORDING".equals(pendingAction)) {
            pagerAdapter.clickRecordingButton(1);
        }
        // Cleared whatever the action was, so a notification action runs only once and any other
        // action is dropped.
        pendingAction = null;
    }

    private void updateRecordingState(int state) {
        if (!recordingPageReady) {
            return;
        }
        // Removing the poller before posting it keeps a single poll chain alive when several
        // state-1 broadcasts arrive.
        pagerAdapter.updateRecordingButtons(state);
        handler.removeCallbacks(levelPoller);
        if (state == 1) {
            handler.post(levelPoller);
        } else {
            // Any state other than 1 clears the level display to zero.
            pagerAdapter.updateVoiceLevel(false, 0);
        }
    }

    public SoundRecorderService getRecorder() {
        return recorder;
    }

    public RecordingController getController() {
        return controller;
    }

    public void onRecordClicked() {
        if (recorderBinder == null) {
            return;
        }
        // The record button follows the service state: 0 starts, 1 pauses and 4 resumes. Any other
        // state ignores the click.
        switch (recorderBinder.getState()) {
            case 0:
                recorderBinder.start();
                break;
            case 1:
                recorderBinder.pause();
                break;
            case 4:
                recorderBinder.resume();
                break;
            default:
                break;
        }
    }

    public void onStopClicked() {
        if (recorderBinder != null) {
            recorderBinder.stop();
        }
    }

    public void onTagClicked() {
        if (recorder != null) {
            // The tag is the engine's elapsed seconds at the moment of the click, and the page's
            // tag list is refreshed after the service stores it.
            recorder.addTagTime(recorder.getRecordingEngine().getElapsedSeconds());
            pagerAdapter.refreshTagList();
        }
    }

    /**
     * Sets edit mode.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Whether the list is in edit mode.
     */
    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Leaves edit mode with the normal title, menu and bar.
     */
    public void exitEditMode() {
        // Clears the flag before refreshEditModeViews, so the title goes back to the app name and
        // the tabs return.
        editMode = false;
        setEditBarVisibility(View.GONE);
        refreshEditModeViews();
    }

    /**
     * Refreshes toolbar, menu and tabs for the current mode.
     */
    public void refreshEditModeViews() {
        // In edit mode the tabs hide and the back control shows. The title is reset only when
        // leaving edit mode, because showSelectedCount sets it while in edit mode.
        toolbar.findViewById(R.id.actionBarLeft).setVisibility(editMode ? View.VISIBLE : View.GONE);
        if (!editMode) {
            ((TextView) toolbar.findViewById(R.id.actionBartitle)).setText(R.string.app_name);
        }
        tabLayout.setVisibility(editMode ? View.GONE : View.VISIBLE);
        updateMenu();
    }

    /**
     * Shows the selection count as the title while in edit mode.
     */
    public void showSelectedCount(int total, int checked) {
        // Ignored outside edit mode, so the app-name title stays. The format string gets checked
        // then total, for example 2 and 5.
        if (editMode) {
            ((TextView) toolbar.findViewById(R.id.actionBartitle))
                    .setText(getString(R.string.selected_count, checked, total));
        }
    }

    /**
     * Shows or hides the edit bar.
     */
    public void setEditBarVisibility(int visibility) {
        editBar.setVisibility(visibility);
    }

    /**
     * Enables the edit bar's delete and share buttons.
     */
    public void setEditActionsEnabled(boolean enabled) {
        deleteButton.setEnabled(enabled);
        shareButton.setEnabled(enabled);
    }

    /**
     * Shows or hides the single-item actions: rename and set as ringtone.
     */
    public void setSingleItemActionsVisibility(int visibility) {
        renameButton.setVisibility(visibility);
        // Stored for the ringtone menu item, which shows only while rename is visible.
        singleItemShown = visibility == View.VISIBLE;
        updateMenu();
    }

    /**
     * Enables the single-item actions.
     */
    public void setSingleItemActionsEnabled(boolean enabled) {
        renameButton.setEnabled(enabled);
        // Also stored for the ringtone item, whose enabled state matches the rename button.
        singleItemEnabled = enabled;
        updateMenu();
    }

    /**
     * Reloads the recordings and the phone recordings.
     */
    public void reloadRecords() {
        // restartLoader drops the earlier results and queries again, so renamed or deleted files
        // show up. RenameActivity calls this when its dialog is dismissed.
        getSupportLoaderManager().restartLoader(LOADER_RECORDS, null, loaderCallbacks);
        getSupportLoaderManager().restartLoader(LOADER_PHONE_RECORDS, null, loaderCallbacks);
    }
}
