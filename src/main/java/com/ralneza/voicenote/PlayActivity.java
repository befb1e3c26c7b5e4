/*
 * Plays one recorded voice note from the content Uri in the starting Intent. A waveform view
 * doubles as the seek bar and shows tag marks, and the menu offers rename, delete and share.
 * onCreate builds the MediaPlayer and its Visualizer and starts two cursor loaders, one for the
 * note's MediaStore row and one for its tags; their results refresh the title, path, Uri and tag
 * list. A main-thread Handler runs three jobs: message 1 redraws progress every 100 ms while
 * playing, message 2 polls the Visualizer every 80 ms, and message 3 closes the screen after a
 * background delete. playState (0 released, 1 playing, 2 paused) decides what the play button
 * does, and a player freed by stop or completion is rebuilt lazily on the next play or seek.
 */
package com.ralneza.voicenote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.ralneza.voicenote.adapter.TagListAdapter;
import com.ralneza.voicenote.provider.VoiceNoteContract;
import com.ralneza.voicenote.util.Logger;
import com.ralneza.voicenote.util.RecorderUtil;
import com.ralneza.voicenote.voiceview.VoiceLineView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as its own listener for player events, button and seek bar input, and tag deletion from the
 * list adapter, so every callback works directly on the shared player, view and state fields.
 */
public class PlayActivity extends AppCompatActivity implements OnCompletionListener,
        OnErrorListener, OnPreparedListener, View.OnClickListener,
        OnSeekBarChangeListener, TagListAdapter.OnTagDeleteListener {

    public static final String[] PROJECTION_COLUMNS = new String[] {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_RINGTONE
    };

    private String TAG = PlayActivity.class.getSimpleName();
    /**
     * Passes the wave view the summed height of itself and the tag list each time the window gains
     * or loses focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        voiceLineView.setParentWindowFocusChanged(hasFocus, voiceLineView.getHeight()+tagList.getHeight());
    }

    private MediaPlayer mediaPlayer;
    private ImageButton playButton;
    private ImageButton stopButton;
    /**
     * Created with the activity, so message 3 posted from the delete worker thread is handled on
     * this handler's thread. what=1 redraws progress, what=2 samples the visualizer and re-posts
     * itself, and what=3 dismisses the deleting dialog and finishes.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // Drops any queued refresh first; updateProgress re-posts one only while the
                // player is playing, so at most one refresh stays pending.
                handler.removeMessages(1);
                updateProgress();
                break;
            case 2:
                try {
                    if (lock == null) {
                        lock = new ReentrantLock();
                    }
                    // Taken so that sampling and the setup and release methods, which swap the
                    // visualizer field, do not interleave; the lock is reentrant, so nested use on
                    // one thread does not block.
                    lock.lock();
                    if (null != visualizer && visualizer.getEnabled()) {
                        // Buffer sized to the largest capture size, the same size setupVisualizer
                        // sets on the visualizer.
                        byte[] fft = new byte[Visualizer
                                .getCaptureSizeRange()[1]];
                        visualizer.getFft(fft);
                        if (null != fft) {
                            // The peak level, truncated to int, sets the wave height; playState 1
                            // keeps the wave animated, and any other state draws it idle.
                            double db = computePeakDb(fft);
                            if (voiceLineView != null) {
                                if (playState == 1) {
                                    voiceLineView.setRecording(true,(int)db);
                                } else {
                                    voiceLineView.setRecording(false,(int)db);
                                }
                            }
                        }
                    }
                    // Re-arms the poll 80 ms out even when no visualizer is enabled, so the loop
                    // ends only when message 2 is removed, as releaseVisualizer and onDestroy do.
                    if (handler != null) {
                        handler.removeMessages(2);
                        handler.sendEmptyMessageDelayed(2,80);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (lock != null)
                        lock.unlock();
                }
                break;
            case 3:
                // Sent by the delete thread after the MediaStore row, the file and the tags are
                // gone; the deleting dialog is closed before the activity finishes.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                finish();
                break;
            }
            super.handleMessage(msg);
        }

    };
    private VoiceLineView voiceLineView;
    /**
     * Clock time of the last applied seek, from elapsedRealtime. It is reset to 0 when a drag
     * starts or the finger lifts, so the next seek always passes the check that the clock has
     * moved since the last seek.
     */
    private long lastSeekTime;
    /**
     * 0 when no player exists or it was released, 1 while playing, 2 while paused; the play button
     * toggles on this value.
     */
    private int playState;
    /**
     * Taken from the file_duration extra, not from the player. Every seek, progress and mark
     * computation uses it as the total length, and it stays 0 if the extra is missing, which turns
     * off progress drawing and tag marks.
     */
    private long duration = 0L; //milliseconds

    /**
     * Target of a seek in progress, or -1 when there is none; while it is set, updateProgress
     * draws the circle at this target instead of at the player's position.
     */
    private long pendingSeek = -1; //ms
    private File file;
    private ImageView tagButton;
    private Toast toast;
    private BroadcastReceiver receiver = null;
    private NotificationManager notificationManager;
    private Uri fileUri;
    private String filePath;
    /**
     * MediaStore _ID of the note, from the file_id extra; it keys the single-row loader and every
     * tag query, insert and delete.
     */
    private int mediaId;
    private Cursor mediaCursor;
    private Cursor tagCursor;
    /**
     * Guards creating, polling and releasing the visualizer across setupVisualizer,
     * releaseVisualizer and the message 2 poll.
     */
    private Lock lock = new ReentrantLock();
    private Visualizer visualizer;
    /**
     * Longest allowed new name, read from resources and enforced by an InputFilter in the rename
     * dialog.
     */
    private int nameMaxLength;
    /**
     * Poll interval in ms for message 2; the handler's own re-post uses the same 80 as a literal.
     */
    private final int visualizerDelay = 80;
    private AlertDialog deleteDialog;
    /**
     * Non-cancelable dialog shown while deleteRecord runs; message 3 dismisses it.
     */
    AlertDialog progressDialog;
    private EditText renameEdit;
    private AlertDialog renameDialog;
    private ListView tagList;
    private TagListAdapter tagAdapter;
    /**
     * The tag list is capped at maxVisibleTagCount rows of tagItemHeight pixels each; see
     * updateTagList.
     */
    private int tagItemHeight;
    private int maxVisibleTagCount;
    private AudioManager audioManager;
    /**
     * From the phoneRecord extra; when true, the name shown in the title and in the rename field
     * goes through PhoneRecordListActivity.formatPhoneRecordName.
     */
    private boolean isPhoneRecord = false;

    /**
     * Without permission to read external storage, clears notification 100 and sends the user to
     * MainActivity instead of setting up playback. Otherwise it builds the views, prepares a
     * player for the Intent's Uri, reads the extras, registers the music receiver, attaches the
     * visualizer and starts both loaders.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(),
                "android.permission.READ_EXTERNAL_STORAGE");
        if (result != PackageManager.PERMISSION_GRANTED) {
            NotificationManager notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notiManager != null)
                notiManager.cancel(100);
            Intent intent = new Intent();
            intent.setClass(PlayActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            nameMaxLength = getResources().getInteger(
                    R.integer.recording_name_max_length);

            setContentView(R.layout.activity_play);
            initViews();

            getWindow().setNavigationBarColor(getResources().getColor(R.color.bottom_layout_background, null));
            setupToolbar();

            Intent intent = getIntent();
            fileUri = intent.getData();
            try {
                // createPlayer prepares synchronously, so a bad Uri or an unreadable file throws
                // here and lands in the catch, which shows a toast and finishes.
                if (fileUri != null) {
                    createPlayer();
                } else {
                    Logger.logErrorWithTag(TAG,
                            "Data source Uri is null, cannot to play audio");
                    finish();
                }
                playState = 0;

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this,
                        getString(R.string.fih_voicenote_dlg_cannot_play_audio_txt),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
            // These extras supply the path, id, length and phone flag until loader 0 delivers; the
            // loader then overwrites filePath, file and fileUri from the MediaStore row.
            filePath = intent.getStringExtra("file_path");
            if (!TextUtils.isEmpty(filePath))
                file = new File(filePath);
            mediaId = intent.getIntExtra("file_id", 0);
            duration = intent.getLongExtra("file_duration", 0);
            isPhoneRecord = intent.getBooleanExtra("phoneRecord", false);
            updatePlayButton();
            registerMusicReceiver();
            audioManager =(AudioManager)getSystemService(Context.AUDIO_SERVICE);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            setupVisualizer();
            restartLoaders();
        }
    }

    /**
     * Refreshes the title and shows the pause icon while playing and the play icon otherwise; with
     * no player the icon is left as it is.
     */
    private void updatePlayButton() {
        updateTitle();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                if (playButton != null)
                    playButton.setBackgroundResource(R.drawable.pause_btn);
            } else {
                if (playButton != null)
                    playButton.setBackgroundResource(R.drawable.play_btn);
            }
        }
    }

    private Toolbar toolbar;
    /**
     * Shows the toolbar's left action view and routes its clicks to onClick, where it acts like
     * back.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.findViewById(R.id.actionBarLeft).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.actionBarLeft).setOnClickListener(this);
        setSupportActionBar(toolbar);
    }

    /**
     * Looks up and wires every view. It runs from onCreate and again after onConfigurationChanged
     * inflates the layout anew, so listeners and resource values are bound afresh each time. Stop
     * and tag start disabled until playback begins.
     */
    private void initViews() {
        stopButton = (ImageButton) findViewById(R.id.stop);
        playButton = (ImageButton) findViewById(R.id.play);
        playButton.setBackgroundResource(R.drawable.play_btn);
        stopButton.setOnClickListener(this);
        stopButton.setEnabled(false);
        voiceLineView = (VoiceLineView) findViewById(R.id.playvoicLine);
        if (voiceLineView != null) {
            voiceLineView.setDrawProgressCircle(true);
            // Dragging on the wave view seeks by fraction of duration; lifting the finger clears
            // lastSeekTime, so the next touch seeks at once.
            voiceLineView.setOnProgressTouchListener(new VoiceLineView.ProgressTouchListener() {
                @Override
                public void onProgressChanged(double progress) {
                    seekToFraction(progress);
                }

                @Override
                public void onTouchUp() {
                    lastSeekTime = 0;
                }
            });
        }
        tagButton = (ImageView) findViewById(R.id.tag);
        tagButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        tagButton.setEnabled(false);
        tagList = (ListView) findViewById(R.id.tagList);
        tagAdapter = new TagListAdapter(this, 1);
        tagAdapter.setOnTagDeleteListener(this);
        tagList.setAdapter(tagAdapter);
        tagList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tag stores whole seconds, so its fraction is the tag's seconds over the
                // duration in whole seconds. A 30 s tag in a 120000 ms note gives 30 / 120 = 0.25,
                // and seekToFraction then seeks to 30000 ms. Clicks are ignored while the duration
                // is 0.
                if (duration > 0) {
                    double progress = (double)tagAdapter.getTagTime(position) / (double)(duration / 1000);
                    seekToFraction(progress);
                }

            }
        });
        maxVisibleTagCount = getResources().getInteger(R.integer.tag_list_max_visible_count);
        tagItemHeight = getResources().getDimensionPixelSize(R.dimen.tag_list_item_height);
    }

    /**
     * Rebuilds the screen for the new configuration without recreating the activity, so the
     * player, visualizer and loaders carry over. A paused player gets one updateProgress to draw
     * its position on the new wave view. A playing one only needs the pause icon, because the
     * pending message 1 loop redraws through the new voiceLineView field.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.activity_play);
        initViews();
        setupToolbar();
        updateTitle();
        updateTagList();
        if(null!=mediaPlayer){
            if(!mediaPlayer.isPlaying()){
                updateProgress();
            }else{
                playButton.setBackgroundResource(R.drawable.pause_btn);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * Coming back to the screen removes the playing notification that onStop posts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        cancelNotification();
    }

    /**
     * Playback continues in the background; notification 100 lets the user reopen this screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            showPlayingNotification();
        }
    }

    /**
     * Stops and frees the player before leaving, so audio does not play on after the screen is
     * gone; the later releasePlayer in onDestroy then has nothing to free.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        releasePlayer();
        finish();
    }

    /**
     * Stop frees the player and visualizer and resets the wave to 0, and the next play rebuilds
     * them through startPlayback. Play toggles on playState: 0 or 2 starts playback, and 1 pauses
     * it and gives up audio focus.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.stop:
            stopButton.setEnabled(false);
            abandonAudioFocus();
            releasePlayer();
            if (voiceLineView != null) {
                voiceLineView.setCircleProgress(0);
                voiceLineView.setTimeText(RecorderUtil.formatDuration(0));
            }
            voiceLineView.setRecording(false,0);
            handler.removeMessages(1);
            playButton.setBackgroundResource(R.drawable.play_btn);
            tagButton.setEnabled(false);
            releaseVisualizer();
            break;
        case R.id.play:
            stopButton.setEnabled(true);
            if (playState == 0||2==playState) {
                play(false);
            } else if (playState == 1) {
                abandonAudioFocus();
                pauseMedia();
                voiceLineView.setRecording(false,0);
                playButton.setBackgroundResource(R.drawable.play_btn);
                tagButton.setEnabled(false);
                handler.removeMessages(1);
            }
            break;
        case R.id.tag:
            addTag();
            break;
        case R.id.actionBarLeft:
            onBackPressed();
            break;
        }
    }

    /**
     * Tags the current position in whole seconds, so 65432 ms gives 65. A position under one
     * second yields 0 and is not tagged. A lookup on media_id and tag_time runs first, so a second
     * already tagged for this note gets no second row.
     */
    private void addTag() {
        long tagTime = 0L;
        if (mediaPlayer != null) {
            tagTime = mediaPlayer.getCurrentPosition() / 1000;
        }
        if (tagTime > 0) {
            String[] selectionArgs = new String[2];
            selectionArgs[0] = String.valueOf(mediaId);
            selectionArgs[1] = String.valueOf(tagTime);
            Cursor cursor = getContentResolver().query(VoiceNoteContract.Tags.TAGS_URI, null,
                    "media_id= ? AND tag_time = ?", selectionArgs,
                    null, null);
            boolean isAlreadyTag = false;
            if (cursor != null && cursor.getCount() > 0) {
                isAlreadyTag = true;
            }
            if (cursor != null) {
                cursor.close();
            }
            if (!isAlreadyTag) {
                ContentValues insertValues = new ContentValues();
                insertValues.put("media_id", String.valueOf(mediaId));
                insertValues.put("tag_time", String.valueOf(tagTime));
                getContentResolver().insert(VoiceNoteContract.Tags.TAGS_URI, insertValues);
            }
        }
    }

    /**
     * Called by the adapter with a list position; rows are matched on this note's id and the tag's
     * seconds, the same key addTag writes.
     */
    @Override
    public void onDeleteTag(int position) {
        if (tagAdapter != null) {
            Long time = tagAdapter.getTagTime(position);
            String [] selectionArgs = new String[2];
            selectionArgs[0] = String.valueOf(mediaId);
            selectionArgs[1] = String.valueOf(time);
            int deleteRow = getContentResolver().delete(VoiceNoteContract.Tags.TAGS_URI,
                    "media_id= ? AND tag_time = ?", selectionArgs);
            Logger.logInfo("doTagDelete delete row number=" + deleteRow);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.play_popup_menu, menu);
        return true;
    }

    /**
     * Pauses playback before any menu action, so rename, delete or share run on a silent player.
     * Rename and delete open managed dialogs 1 and 0, which onCreateDialog builds.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        pausePlayback();
        switch (item.getItemId()) {
        case android.R.id.home:
        case R.id.actionBarLeft:
            finish();
            break;
        case R.id.menu_popup_rename:
            showDialog(1);
            break;
        case R.id.menu_popup_delete:
            showDialog(0);
            break;
        case R.id.menu_popup_share:
            shareRecord();
            break;
        default:
            break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only drags by the user seek. The progress is out of 1000: at 500 on a 120000 ms note,
     * pendingSeek is 120000 * 500 / 1000 = 60000 ms. The stored duration always replaces the
     * player's own length here.
     */
    @Override
    public void onProgressChanged(SeekBar sb, int progressInPermil,
            boolean fromUser) {
        if (fromUser && mediaPlayer != null) {
            long now = SystemClock.elapsedRealtime();
            long mediaLength = mediaPlayer.getDuration();
            if (mediaLength != duration) {
                mediaLength = duration;
            }
            // Seeks only if the clock has moved since the last seek; because onStartTrackingTouch
            // zeroes lastSeekTime, the first step of a drag always seeks.
            if ((now - lastSeekTime) > 0) {
                lastSeekTime = now;
                pendingSeek = (long) (mediaLength * progressInPermil / 1000);
                mediaPlayer.seekTo((int) pendingSeek);
                updateProgress();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        lastSeekTime = 0;
    }

    /**
     * Rebuilds the player if stop or completion freed it, then applies the final pendingSeek. A
     * drop exactly at duration ends playback instead of seeking. pendingSeek returns to -1 either
     * way, so updateProgress goes back to the live position.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mediaPlayer == null) {
            try {
                createPlayer();
                setupVisualizer();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (mediaPlayer != null) {
            long now = SystemClock.elapsedRealtime();
            long mediaLength = mediaPlayer.getDuration();
            if (mediaLength != duration) {
                mediaLength = duration;
            }
            if ((now - lastSeekTime) > 0) {
                lastSeekTime = now;
                if (duration == pendingSeek) {
                    onPlaybackFinished();
                } else {
                    mediaPlayer.seekTo((int) pendingSeek);
                    updateProgress();
                }
            }
        }
        pendingSeek = -1;
    }

    /**
     * Draws the circle at pendingSeek when one is set and at the player's position otherwise, as a
     * fraction of duration: 30000 of 120000 ms gives 0.25. The time text always shows the live
     * position, and nothing is drawn while the duration is 0. With external storage unmounted it
     * shows a toast and does not re-post, which ends the loop; otherwise it re-arms message 1
     * after 100 ms while playing.
     */
    private void updateProgress() {
        long progressWidth;
        if (mediaPlayer != null) {
            long progressTime = mediaPlayer.getCurrentPosition();
            progressWidth = pendingSeek < 0 ? progressTime : pendingSeek;
            long total = duration;
            if (total != 0) {
                if (!RecorderUtil.isExternalStorageMounted()) {
                    showMessage(R.string.sdcard_missing_message);
                } else {
                    double percent = (double) progressWidth / total;
                    if (voiceLineView != null) {
                        voiceLineView.setCircleProgress((float) percent);
                        voiceLineView.setTimeText(RecorderUtil.formatDuration(progressTime));
                    }
                    if (mediaPlayer.isPlaying()) {
                        handler.sendEmptyMessageDelayed(1, 100);
                    }
                }
            }
        }
    }

    /**
     * Shared by wave view drags and tag clicks. The target is fraction times duration, so 0.25 of
     * 120000 ms is 30000. A freed player is rebuilt first, and a fraction of exactly 1 ends
     * playback as onCompletion would. The clock check and the -1 reset match onStopTrackingTouch.
     */
    private void seekToFraction (double fraction) {
        if (mediaPlayer == null) {
            try {
                createPlayer();
                setupVisualizer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mediaPlayer != null) {
            long now = SystemClock.elapsedRealtime();
            long mediaLength = mediaPlayer.getDuration();
            if (mediaLength != duration) {
                mediaLength = duration;
            }
            if ((now - lastSeekTime) > 0) {
                lastSeekTime = now;
                pendingSeek = (long) (mediaLength * fraction);
                if (duration == pendingSeek) {
                    onPlaybackFinished();
                } else {
                    mediaPlayer.seekTo((int) pendingSeek);
                    updateProgress();
                }
            }
        }
        pendingSeek = -1;
    }

    /**
     * Hides the soft keyboard when the activity pauses while the rename dialog is showing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (renameDialog != null && renameEdit != null && renameDialog.isShowing())
                RecorderUtil.toggleSoftInput(false,
                        getApplicationContext(), renameEdit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pending messages are removed first, so no progress refresh, visualizer poll or finish
     * message runs on freed objects. The notification, audio focus, player, music receiver and
     * visualizer are then released in turn.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        cancelNotification();
        abandonAudioFocus();
        releasePlayer();
        if(null!=receiver){
            unregisterReceiver(receiver);
            receiver = null;
        }
        releaseVisualizer();
        super.onDestroy();
        System.gc();
    }

    /**
     * Pauses only a player that is playing, and moves the state to 2; menu actions, loss of audio
     * focus and the music broadcast all use it. It stops the progress loop and clears the
     * notification but keeps audio focus and the visualizer.
     */
    private void pausePlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playState = 2;
                playButton.setBackgroundResource(R.drawable.play_btn);
                tagButton.setEnabled(false);
                handler.removeMessages(1);
                cancelNotification();
            }
        }
    }

    /**
     * Keeps one Toast and replaces its text, so repeated calls from the progress loop update a
     * single toast instead of queuing many.
     */
    private void showMessage(int resId) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(resId);
        toast.show();
    }

    /**
     * Broadcasts a pause command to an FM radio service before playback starts; any exception is
     * logged and playback goes on.
     */
    private void pauseFmRadio() {
        try {
            Intent intent = new Intent("com.android.fmradio.fmradioservicecommand");
            intent.putExtra("command", "pause");
            this.sendBroadcast(intent);
        } catch (Exception e) {
            Logger.logErrorWithTag(TAG, "Not support this broadcast");
            e.printStackTrace();
        }
    }

    /**
     * Registered once per activity and removed in onDestroy. When a music player reports that it
     * is playing, through either the playing or the playstate extra, this player pauses, so the
     * two do not play at the same time.
     */
    private void registerMusicReceiver(){
        if(null==receiver){
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    boolean playing = intent.getBooleanExtra("playing", false);
                    boolean playstate = intent.getBooleanExtra("playstate", false);
                    Logger.logDebug("----------action:" + action);
                    Logger.logDebug("----------isplay:" + playing);
                    if (null != mediaPlayer) {
                        if (action.equals("com.android.music.playstatechanged")) {
                            if (playing || playstate) {
                                if (mediaPlayer.isPlaying()) {
                                    pausePlayback();
                                }

                            }
                        }
                    }

                }
            };
            IntentFilter commandFilter = new IntentFilter();
            commandFilter.addAction("com.android.music.playstatechanged");
            registerReceiver(receiver, commandFilter);
        }
    }

    /**
     * Listeners are attached before prepare(), so preparation, completion and errors reach this
     * activity. prepare() blocks and throws IOException for an unreadable source, and callers
     * catch it.
     */
    private void createPlayer() throws IOException {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(this.getApplicationContext(), fileUri);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.prepare();
    }

    /**
     * A player freed by stop or completion is rebuilt, together with its visualizer, before start.
     */
    private void startPlayback() throws IOException {
        if (mediaPlayer == null) {
            createPlayer();
            setupVisualizer();
        }
        mediaPlayer.start();
        playState = 1;
    }

    /**
     * Pauses the player if one exists; the state becomes 2 either way.
     */
    private void pauseMedia() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        playState = 2;
    }

    /**
     * Clears the field after release so later calls rebuild the player; state 0 makes the next
     * play tap start from scratch.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playState = 0;
    }

    /**
     * Uses id 100, the same id that cancelNotification and onCreate clear, and tapping it opens
     * PlayActivity. From API 26 a notification needs a channel, so the channel id is set there.
     */
    public void showPlayingNotification() {
        RemoteViews contentView = new RemoteViews(this.getPackageName(),
                R.layout.statusbar);
        contentView
                .setTextViewText(R.id.recording,
                        getString(R.string.fih_voicenote_status_playing));
        contentView.setImageViewResource(R.id.recordLED,
                R.mipmap.recording_play);
        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setTicker(getString(R.string.fih_voicenote_status_playing))
                .setSmallIcon( R.mipmap.recording_play)
                .setCustomContentView(contentView)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, PlayActivity.class), 0));
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId("id_channel_recorder");
        }
        Notification notice = builder.build();

        notificationManager.notify(100, notice);
    }

    private void cancelNotification() {
        if (notificationManager != null)
            notificationManager.cancel(100);
    }

    /**
     * Returns the AudioManager result, or -1 when there is no AudioManager; -1 never equals
     * AUDIOFOCUS_REQUEST_GRANTED, so play treats it as a refusal.
     */
    private int requestAudioFocus() {
        if (audioManager != null)
            return audioManager.requestAudioFocus(focusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        return -1;
    }

    private void abandonAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
    }

    /**
     * Once the player reports it is prepared, playback starts with prepared set to true, which
     * keeps failures silent.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        stopButton.setEnabled(true);
        play(true);
    }

    /**
     * Starts playback only when audio focus is granted, pausing FM radio first. prepared says
     * whether the call came from onPrepared; only calls from the play button show a toast on
     * failure. On success it shows the pause icon, animates the wave, enables tagging and starts
     * the message 1 loop.
     */
    private void play(boolean prepared) {
        int requestAudioFocus = requestAudioFocus();
        Logger.logDebugWithTag(TAG, "requestAudioFocus result " + requestAudioFocus);
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == requestAudioFocus) {
            pauseFmRadio();
            try {
                startPlayback();
                playButton.setBackgroundResource(R.drawable.pause_btn);
                voiceLineView.setRecording(true,0);
                tagButton.setEnabled(true);
                updateProgress();
            } catch (Exception e) {
                e.printStackTrace();
                if (!prepared) {
                    Toast.makeText(this,
                            getString(R.string.fih_voicenote_dlg_cannot_play_audio_txt),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            if (!prepared) {
                Toast.makeText(this,
                        getString(R.string.fih_voicenote_dlg_cannot_play_audio_txt),
                        Toast.LENGTH_SHORT).show();
            }
            tagButton.setEnabled(false);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackFinished();
    }

    /**
     * Draws the finished state, a full circle and the total duration, then frees the player,
     * notification, focus and visualizer; the next play or seek rebuilds the player. A seek that
     * lands exactly on duration also ends here.
     */
    private void onPlaybackFinished() {
        handler.removeMessages(1);
        if (voiceLineView != null) {
            voiceLineView.setCircleProgress(1);
            voiceLineView.setTimeText(RecorderUtil.formatDuration(duration));
        }
        playButton.setBackgroundResource(R.drawable.play_btn);
        tagButton.setEnabled(false);
        releasePlayer();
        cancelNotification();
        abandonAudioFocus();
        releaseVisualizer();
    }

    /**
     * Returning false tells MediaPlayer the error was not handled, in which case it calls
     * onCompletion, so errors end in onPlaybackFinished.
     */
    @Override
    public boolean onError(MediaPlayer mp, int error, int extra) {
        Logger.logError("onError " + error + " " + extra);
        return false;
    }

    /**
     * Attaches a Visualizer to the player's audio session at the largest capture size and starts
     * the message 2 poll after visualizerDelay. Any earlier visualizer is released first, so only
     * one is bound. Without a player nothing happens; exceptions are printed and skip the
     * remaining steps.
     */
    private void setupVisualizer() {
        try {
            if (lock == null) {
                lock = new ReentrantLock();
            }
            lock.lock();
            Visualizer.getMaxCaptureRate();
            if (null != mediaPlayer) {
                releaseVisualizer();
                visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
                visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                visualizer.setEnabled(true);
                if (null != handler) {
                    handler.removeMessages(2);
                    handler.sendEmptyMessageDelayed(2, visualizerDelay);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (lock != null)
                lock.unlock();
        }
    }

    /**
     * Flattens the wave, stops the poll, then disables and releases the visualizer; an error
     * inside that block is logged and not passed on.
     */
    private void releaseVisualizer(){
        try {
            if (lock == null) {
                lock = new ReentrantLock();
            }
            lock.lock();
            if (null != visualizer) {
                voiceLineView.setRecording(false, 0);
                try {
                    if (null != handler) {
                        handler.removeMessages(2);
                    }
                    visualizer.setEnabled(false);
                    visualizer.release();
                    visualizer = null;
                } catch (Exception e) {
                    Log.e(TAG,"releaseVisualizer error");
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (lock != null)
                lock.unlock();
        }
    }

    private short toShort(byte bLow, byte bHigh) {
        // Builds one 16-bit value from two bytes, with the high byte shifted up 8 bits; the low
        // byte is masked so its sign does not spill into the high byte.
        return (short) ((bHigh << 8) | (bLow & 0xFF));
    }

    /**
     * Reads the buffer as byte pairs forming 16-bit values and keeps the largest; a trailing odd
     * byte is ignored. Only a peak above 1 yields a level, 20 * log10(peak / 100), where peak /
     * 100 is integer division: a peak of 5000 gives 20 * log10(50), about 34. A buffer with no
     * value above 1 returns 0.
     */
    private double computePeakDb(byte[] data) {
        double db = 0.0d;
        short peak = 0;
        short max = 0;
        for (int i = 0; i < (data.length / 2); i++) {
            // Bytes are passed low first and high second, so each pair reads as little-endian.
            peak = toShort(data[i * 2], data[(i * 2) + 1]);
            if (peak > max) {
                max = peak;
            }
        }
        peak = max;
        if (peak > 1) {
            db = Math.log10(peak / 100) * 20.0d;
        }
        return db;
    }

    /**
     * Builds the two managed dialogs that showDialog opens: 0 confirms deletion and 1 renames.
     * Activity caches each dialog it creates, so this runs once per id until removeDialog drops
     * it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        super.onCreateDialog(id);
        LayoutInflater factory = getLayoutInflater();
        switch (id) {
        case 0:
            deleteDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.fih_voicenote_dlg_delete_message)
                    .setPositiveButton(
                            R.string.fih_voicenote_opt_delete_txt,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialoginterface,
                                        int i) {

                                    // Deletion runs on a worker thread and finishes the activity
                                    // when done; the confirmation is dismissed at once.
                                    deleteRecord();
                                    if (deleteDialog != null && deleteDialog.isShowing())
                                        deleteDialog.dismiss();
                                }

                            })
                    .setNegativeButton(
                            android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialoginterface,
                                        int i) {
                                    if (deleteDialog != null && deleteDialog.isShowing()) {
                                        deleteDialog.dismiss();
                                    }
                                }
                            }).create();
            return deleteDialog;
        case 1:
            final View textEntryView = factory.inflate(
                    R.layout.fragment_rename_dialog, null);
            renameEdit = (EditText) textEntryView
                    .findViewById(R.id.recordName);
            renameEdit
                    .setHint(R.string.fih_voicenote_dlg_rename_inputfilename_txt);
            // The rename field starts with the file name minus its extension: note_01.amr gives
            // ext .amr and the prefill note_01. When the name is empty the dialog is not built,
            // and case 1 falls through to return null.
            String systemFileName = RecorderUtil.getFileName(filePath);
            String ext = null;
            String renameString = systemFileName;
            if (!TextUtils.isEmpty(systemFileName)) {
                ext = systemFileName.substring(systemFileName.lastIndexOf("."));
            }
            if (!TextUtils.isEmpty(systemFileName) && !TextUtils.isEmpty(ext)) {
                int index = renameString.lastIndexOf(ext);
                if (index < 0) {
                    renameString = systemFileName;
                    renameEdit.setText(renameString);
                    Logger.logDebug("index <0 filename:" + systemFileName);
                } else {
                    renameString = systemFileName.substring(0, index);

                    if(isPhoneRecord){
                        renameString = PhoneRecordListActivity.formatPhoneRecordName(this,renameString);
                    }
                    renameEdit.setText(renameString);
                    Logger.logDebug("index >0 renameString:" + renameString);
                }
                if (!TextUtils.isEmpty(renameString))
                    renameEdit.setSelection(renameString.length());
                // Limits a typed name to nameMaxLength characters.
                renameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(nameMaxLength)});
                renameDialog = new AlertDialog.Builder(this)
                        .setView(textEntryView)
                        .setTitle(
                                R.string.fih_voicenote_opt_rename_txt)
                        .setPositiveButton(
                                R.string.done,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // An empty entry shows a toast and removes dialog 1, so
                                        // the next rename builds it afresh; any other entry goes
                                        // through renameFile's checks.
                                        if (renameEdit.getText().toString() != null
                                                && !renameEdit
                                                .getText()
                                                .toString()
                                                .equals(""))
                                            renameFile(renameEdit
                                                    .getText()
                                                    .toString());
                                        else {
                                            showToast(R.string.fih_voicenote_notify_filename_nonull_txt);
                                            removeDialog(1);
                                        }
                                        if (renameDialog != null && renameDialog.isShowing())
                                            renameDialog.dismiss();
                                    }
                                })
                        .setNegativeButton(
                                android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        if (renameDialog != null && renameDialog.isShowing()) {
                                            renameDialog.dismiss();
                                        }
                                    }
                                }).create();
                // Focuses the field when the dialog shows and opens the keyboard 50 ms later from
                // a posted runnable.
                renameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        renameEdit.requestFocus();
                        renameEdit.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RecorderUtil.toggleSoftInput(true,
                                        getApplicationContext(), renameEdit);
                            }
                        }, 50);
                    }
                });
                return renameDialog;
            }

        default:
            break;
        }
        return null;
    }

    /**
     * Shows a blocking dialog, then on a worker thread deletes the MediaStore row for mediaId, the
     * file at each path the query returned, and every tag of the note. It finally posts message 3,
     * so the handler's thread closes the dialog and finishes. The paths are read from a cursor
     * queried before the row is deleted.
     */
    void deleteRecord() {
        showDeletingDialog();
        new Thread() {

            @Override
            public void run() {
                super.run();
                String[] columns = { MediaColumns._ID,
                        MediaColumns.DATA };
                StringBuilder where = new StringBuilder();
                where.append(MediaColumns._ID + " = " + mediaId);
                Uri uri = RecorderUtil.getAudioContentUri();
                Cursor cursor = getContentResolver().query(uri, columns, where.toString(),
                        null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    getContentResolver().delete(uri,
                            where.toString(), null);
                    // Each row's file is deleted and a failure is only logged; every branch,
                    // including a SecurityException, advances the cursor, so the loop ends.
                    while (!cursor.isAfterLast()) {
                        String name = cursor.getString(cursor
                                .getColumnIndex(MediaColumns.DATA));
                        if (name != null) {
                            File f = new File(name);
                            try {
                                if (!f.delete()) {
                                    Logger.logWarning("deleteTracks Failed to delete file "+ name);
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
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                int result = getContentResolver().delete(VoiceNoteContract.Tags.TAGS_URI, "media_id = ?",  new String[] {String.valueOf(mediaId)});
                Logger.logInfo("deleteRecords delete tag item row number=" + result);
                if (handler != null)
                    handler.sendEmptyMessage(3);
            }

        }.start();
    }

    /**
     * Neither back nor taps outside close it; only message 3 does.
     */
    private void showDeletingDialog() {
        progressDialog = new AlertDialog.Builder(this)
                .setMessage(
                        getString(R.string.fih_voicenote_dlg_deleting_txt))
                .setCancelable(false).show();
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Accepts newName only if it is non-empty, has no invalid characters, and no file with that
     * name and the old extension exists in the same folder. Messages are chosen in order: invalid
     * characters, then an existing target (the current name itself means no change), then no name.
     * For example, Rec/a.amr renamed to b becomes Rec/b.amr, with title b and display name b.amr.
     */
    void renameFile(String newName) {

        boolean hasName = newName.length() != 0;
        boolean validChars = !hasInvalidChars(newName);
        if (hasName) {
            hasName = validChars;
        }
        if (file != null) {
            String oldPath = file.getAbsolutePath();
            String ext = oldPath.substring(oldPath.lastIndexOf("."));
            final boolean targetExists = fileExists(oldPath.substring(0,
                    oldPath.lastIndexOf("/") + 1)
                    + newName + ext);
            if (targetExists) {
                hasName = false;
            }
            if (!hasName) {
                if (!validChars) {
                    showToast(R.string.fih_voicenote_notify_invalidname_txt);
                } else if (targetExists) {
                    if ((newName + ext).equals(file.getName())) {
                        showToast(R.string.fih_voicenote_notify_filename_nochange_txt);
                    } else
                        showToast(R.string.fih_voicenote_notify_filename_exist_txt);
                } else {
                    showToast(R.string.fih_voicenote_notify_nofilename_txt);
                }
            } else {
                Logger.logDebug("update filename: [" + newName + "]");
                String newPath = oldPath.substring(0,
                        oldPath.lastIndexOf("/") + 1)
                        + newName + ext;
                ContentValues cv = new ContentValues(4);
                cv.put(MediaColumns.DATA,
                        newPath);
                cv.put(MediaColumns.TITLE,
                        newName);
                cv.put(MediaColumns.DISPLAY_NAME,
                        newName + ext);
                ContentResolver resolver = this.getContentResolver();
                // MediaStore's DATE_MODIFIED is in seconds, hence now / 1000, while
                // setLastModified takes milliseconds.
                long now = System.currentTimeMillis();
                cv.put(MediaColumns.DATE_MODIFIED, now / 1000);
                File dstFile = new File(newPath);
                if (file != null) {
                    boolean isSuccess = file.renameTo(dstFile);
                    Logger.logDebug("Is File rename success? ["+ isSuccess + "]");
                    dstFile.setLastModified(now);
                    // The MediaStore row is updated only after the file was renamed on disk, so a
                    // failed rename leaves the row on the old path.
                    if (isSuccess) {
                        resolver.update(fileUri, cv, null, null);
                    }
                }

                // Reloads the MediaStore row, so filePath, file, fileUri and the title pick up the
                // new name.
                restartLoaders();
            }
        }
    }

    void showToast(int id) {
        Toast.makeText(this, getString(id), Toast.LENGTH_SHORT).show();
    }

    /**
     * Rejects names that contain / or start with a space or a dot. charAt(0) needs a non-empty
     * name; the rename dialog turns away empty input before renameFile runs.
     */
    private boolean hasInvalidChars(String name) {
        CharSequence[] invalid = new CharSequence[] { "/", };
        boolean hasInvalidChar = false;
        for (CharSequence c : invalid) {
            hasInvalidChar = name.contains(c);
            if (hasInvalidChar)
                break;
        }
        if (name.charAt(0) == ' ' || name.charAt(0) == '.')
            hasInvalidChar = true;
        return hasInvalidChar;
    }

    private boolean fileExists(String filepath) {
        return new File(filepath).exists();
    }

    /**
     * Pauses on permanent or transient loss of focus; regaining focus does not resume, so the user
     * must start playback again.
     */
    AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (AudioManager.AUDIOFOCUS_LOSS == focusChange
                        || AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == focusChange) {
                    pausePlayback();
                }
                Logger.logDebug("onAudioFocusChange " + focusChange);
            }

        };

    /**
     * Restarts rather than initializes, so each call queries again with the current mediaId:
     * loader 0 loads the note's MediaStore row and loader 1 its tags.
     */
    private void restartLoaders() {
        getLoaderManager().restartLoader(LOADER_SINGLE_MEDIA, null,
                loaderCallbacks);
        getLoaderManager().restartLoader(LOADER_TAG_LIST, null,
                loaderCallbacks);

    }
    private static final int LOADER_SINGLE_MEDIA = 0;
    private static final int LOADER_TAG_LIST = 1;

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        // Loader 0: the first row refreshes filePath, file, fileUri (rebuilt from the row's _ID)
        // and the title, while an empty result keeps the values from the Intent. Loader 1: the
        // cursor is kept for the adapter and the wave marks.
        public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
            try{
                int loaderId = loader.getId();

                if (loaderId == LOADER_SINGLE_MEDIA) {
                    if (data.getCount() > 0) {
                        data.moveToFirst();
                        mediaCursor = data;
                        if (mediaCursor != null) {
                            filePath = mediaCursor
                                    .getString(mediaCursor
                                            .getColumnIndex(MediaColumns.DATA));
                            if (!TextUtils.isEmpty(filePath))
                                file = new File(filePath);
                            long trackId = mediaCursor
                                    .getLong(mediaCursor
                                            .getColumnIndex(MediaColumns._ID));
                            fileUri = ContentUris.withAppendedId(
                                    RecorderUtil.getAudioContentUri(), trackId);
                        }
                        updateTitle();
                    }
                } else if (loaderId == LOADER_TAG_LIST) {
                    tagCursor = data;
                    updateTagList();
                }
            } catch(IllegalArgumentException e){
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            handleLoadResult(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }

        // The single-media query selects this id among four audio MIME types, so a note in another
        // format yields no row. Tags are ordered by tag_time descending, latest position first.
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (id == LOADER_SINGLE_MEDIA) {
                String[] projection = { "_id", "title", "_data", "date_added", "date_modified",
                        "mime_type", "duration", "_display_name", "_size" };
                StringBuilder where = new StringBuilder();
                where.append(MediaColumns._ID + " = " + mediaId);
                where.append(" AND (mime_type = 'audio/amr' OR mime_type = 'audio/mp4' OR mime_type = 'audio/aac-adts' OR mime_type = 'audio/3gpp' )");
                Logger.logDebug("where.toString()" + where.toString());
                RecorderUtil.getSortFlag(PlayActivity.this);
                return new CursorLoader(PlayActivity.this,
                        RecorderUtil.getAudioContentUri(),
                        projection,
                        where.toString(), null,
                        "date_added DESC");
            } else if (id == LOADER_TAG_LIST) {
                return new CursorLoader(PlayActivity.this, VoiceNoteContract.Tags.TAGS_URI,
                        null, "media_id= ?", new String[] {String.valueOf(mediaId)}, "tag_time DESC");
            }

            return null;
        }
    };

    /**
     * Shows the list only when tags exist, sized to at most maxVisibleTagCount rows: 7 tags with a
     * cap of 4 and 48 px rows give 192 px. Each tag becomes a mark at its seconds over the
     * duration in whole seconds, so 45 s in a 90500 ms note gives 45 / 90 = 0.5. With duration 0
     * every tag is skipped and an empty mark list is set. The cursor goes back to its first row
     * for the adapter.
     */
    private void updateTagList () {
        tagAdapter.setCursor(tagCursor);
        int count = 0;
        if (tagCursor != null) {
            count = tagCursor.getCount();
        }
        if (tagList != null) {
            if (count > 0) {
                tagList.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = tagList.getLayoutParams();
                params.height = Math.min(count, maxVisibleTagCount) * tagItemHeight;
                tagList.setLayoutParams(params);
            } else {
                tagList.setVisibility(View.GONE);
            }
        }

        if (tagCursor != null && tagCursor.moveToFirst()) {
            int tagTimeIndex = tagCursor.getColumnIndex("tag_time");
            float markProgress;
            ArrayList<Float> markList = new ArrayList<>();
            if (tagTimeIndex >= 0){
                do {
                    long tempTime = tagCursor.getLong(tagTimeIndex);
                    // continue in a do-while jumps to the moveToNext condition, so a skipped tag
                    // still advances the cursor.
                    if (duration > 0 && tempTime >= 0)
                        markProgress = (float) ((double) tempTime / (double) (duration / 1000));
                    else
                        continue;

                    markList.add(markProgress);

                } while (tagCursor.moveToNext());
                if (voiceLineView != null) {
                    voiceLineView.setMarkList(markList);
                }
            } else {
                if (voiceLineView != null) {
                    voiceLineView.setMarkList(null);
                }
            }
            tagCursor.moveToFirst();
        } else if (tagCursor == null || count == 0) {
            if (voiceLineView != null) {
                voiceLineView.setMarkList(null);
            }
        }
    }

    /**
     * Shows the file name without its extension in both the toolbar and the wave view, formatted
     * as a phone record name when isPhoneRecord is set.
     */
    private void updateTitle() {
        String name = RecorderUtil.getFileNameWithoutExtension(filePath);

        if(isPhoneRecord){
            name = PhoneRecordListActivity.formatPhoneRecordName(this,name);
        }

        if (toolbar != null) {
            ((TextView) toolbar.findViewById(R.id.actionBartitle)).setText(name);
        }
        if (voiceLineView != null) {
            voiceLineView.setTitleText(name);
        }
    }
    /**
     * Needs loader 0's row for the MIME type, so nothing happens before it arrives. The content
     * Uri, not a file path, goes out as EXTRA_STREAM through a chooser.
     */
    private void shareRecord() {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_SEND);
        if (mediaCursor != null) {
            String mimeType = mediaCursor
                    .getString(mediaCursor
                            .getColumnIndex(MediaColumns.MIME_TYPE));
            intent.setType(mimeType);
            if (fileUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                startActivity(Intent.createChooser(intent,
                        getResources()
                                .getString(
                                        R.string.fih_voicenote_opt_sendbyemail_txt)));
            } else {
                showToast(R.string.fih_voicenote_file_no_exist);
            }
        }
    }
}
