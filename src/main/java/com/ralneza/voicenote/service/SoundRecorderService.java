/*
 * Runs audio recording as a bound and started Android service. Clients call the binder, which
 * forwards start, pause, resume and stop to a RecordingEngine, and the engine reports back through
 * onStateChanged, onRecordingError and onRecordingInfo. While the state is 1, 2 or 4, a one-second
 * handler task refreshes a foreground notification (id 101) and stops recording at the configured
 * maximum length. Broadcasts, audio focus changes and phone calls can stop a recording as an
 * interrupt. The flags stoppedByInterrupt and renameAfterStop, set before stopRecording, decide
 * whether onStateChanged(0) saves with a notification or saves and opens RenameActivity.
 */
package com.ralneza.voicenote.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ralneza.voicenote.ISoundRecorder;
import com.ralneza.voicenote.MainActivity;
import com.ralneza.voicenote.PermissionActivity;
import com.ralneza.voicenote.R;
import com.ralneza.voicenote.RecordingEngine;
import com.ralneza.voicenote.RenameActivity;
import com.ralneza.voicenote.provider.VoiceNoteContract;
import com.ralneza.voicenote.util.Logger;
import com.ralneza.voicenote.util.RecorderUtil;
import com.google.android.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public class SoundRecorderService extends Service implements
        RecordingEngine.RecordingListener {

    private BroadcastReceiver commandReceiver = null;
    private BroadcastReceiver shutdownReceiver = null;
    private BroadcastReceiver phoneStateReceiver = null;
    private Context appContext;

    private AudioManager audioManager;
    private Toast toast;
    private NotificationManager notificationManager;
    private Notification notification;

    /**
     * Set just before stopRecording when the stop came from a broadcast, call, focus loss or the
     * length limit; onStateChanged(0) then saves the file and posts the saved notification, and a
     * later focus gain in state 4 resumes recording.
     */
    private boolean stoppedByInterrupt = false;
    private boolean recordingDisabled = false;

    private String timerFormat;
    RecordingEngine recordingEngine;

    /**
     * Static, so the MIME type chosen by the last startRecording is still what insertMediaRecord
     * writes into the media row.
     */
    private static String mimeType = null;

    private final IBinder binder = new RecorderBinder();
    /**
     * Last start id from onStart, used by onUnbind; stays -1 if the service was only bound.
     */
    private int startId = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logDebug("+ onUnbind()");
        // Only an idle engine (state 0) lets the service stop when the last client unbinds, so a
        // recording in progress keeps running. Returning true asks the system to call onRebind on
        // later binds.
        if (recordingEngine.getState() == 0) {
            stopSelf(startId);
            Logger.logDebug("- onUnbind()");
        }
        return true;
    }

    /**
     * Created during construction on the service's thread and shared by timerTask and
     * saveToastTask; onDestroy clears it.
     */
    final Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logInfo("onCreate");
        appContext = getApplicationContext();

        // Drops foreground status when either storage or record permission is missing; the rest of
        // setup still runs.
        if (!PermissionActivity.hasStoragePermission(appContext)
                || !PermissionActivity.hasRecordPermission(appContext)) {
            stopForeground(true);
        }

        // The engine must exist before registerCommandReceiver, because the receiver reads its
        // state on every broadcast.
        recordingEngine = new RecordingEngine(this.appContext);
        recordingEngine.setListener(this);

        registerCommandReceiver();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // The resource holds milliseconds and is turned into whole seconds, e.g. 600000 becomes
        // 600; timerTask compares against this value.
        maxDurationSeconds =
                getResources().getInteger(R.integer.recording_max_duration) / 1000;
        timerFormat = getResources().getString(R.string.timer_format_hour);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RecorderUtil.createNotificationChannel(SoundRecorderService.this);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Logger.logInfo("service onStart");
        // Kept so that stopSelf(startId) in onUnbind stops the service only if no newer start
        // request has arrived.
        this.startId = startId;
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        Logger.logInfo("Service onDestroy");
        // The engine reference is dropped first, before receivers and callbacks that read it are
        // removed.
        recordingEngine = null;

        if (commandReceiver != null) {
            unregisterReceiver(commandReceiver);
            commandReceiver = null;
        }
        if (shutdownReceiver != null) {
            unregisterReceiver(shutdownReceiver);
            shutdownReceiver = null;
        }

        unregisterPhoneStateReceiver();

        if (handler != null) {
            // Removes pending timerTask and saveToastTask posts so none of them runs against the
            // nulled engine.
            handler.removeCallbacksAndMessages(null);
        }

        abandonAudioFocus();

        super.onDestroy();
        // Ends by killing this app's own process, so anything else in the process goes with the
        // service.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.gc();
    }

    /**
     * Binder handed to clients; each call goes straight to the matching service method on the
     * caller's thread.
     */
    public class RecorderBinder extends ISoundRecorder.RecorderBinderBase {
        public SoundRecorderService getService() {
            return SoundRecorderService.this;
        }

        @Override
        public void start() {
            Log.i("SoundRecorderService", "SoundRecorderBinder start()");
            // Binder-started recordings always use the 3GPP container, a ".temp" extension and the
            // "audio/3gpp" MIME type.
            startRecording(MediaRecorder.OutputFormat.THREE_GPP, ".temp", appContext,
                    "audio/3gpp");
        }

        @Override
        public void pause() {
            Log.i("SoundRecorderService", "SoundRecorderBinder pause()");
            pauseRecording();
        }

        @Override
        public void resume() {
            Log.i("SoundRecorderService", "SoundRecorderBinder resume()");
            resumeRecording();
        }

        @Override
        public void stop() {
            Log.i("SoundRecorderService", "SoundRecorderBinder stop()");
            // Setting the flag before stopping makes onStateChanged(0) save the file and open
            // RenameActivity instead of only dropping the notification.
            renameAfterStop = true;
            stopRecording();
        }

        @Override
        public int getState() {
            return getRecorderState();
        }

        @Override
        public long getDuration() {
            return getRecordedSeconds();
        }
    }

    public void startRecording(int outputFormat, String ext, Context context,
                                String mime) {
        // Stored even when recording is refused below, so it replaces the previous type either
        // way.
        SoundRecorderService.mimeType = mime;

        if (recordingDisabled) {
            Toast.makeText(
                    appContext,
                    getResources().getString(R.string.fih_soundrecorder_cannot_record),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // A result other than AUDIOFOCUS_REQUEST_GRANTED, including -1 when there is no
        // AudioManager, shows the cannot-record toast and leaves the engine untouched.
        int ret = requestAudioFocus();
        Logger.logDebug("startRecording() requestAudioFocus " + ret);

        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == ret) {

            Logger.logDebug("startRecording()");

            stoppedByInterrupt = false;

            // Tag times start empty for each new recording; addTagTime fills the set and
            // saveTagsData writes it out.
            if (tagTimes == null)
                tagTimes = new LinkedHashSet<Long>();
            else
                tagTimes.clear();

            recordingEngine.startRecording(outputFormat, ext, appContext);

        } else {
            Toast.makeText(
                    appContext,
                    getResources().getString(R.string.fih_soundrecorder_cannot_record),
                    Toast.LENGTH_SHORT).show();

        }
    }

    public void stopRecording() {
        Logger.logInfo("need stop recorder");

        // Foreground status goes first: the engine's stop runs on its own thread and may post the
        // "saved" notification (id 101) before this method returns.
        stopForeground(true);
        // The engine can be null here only after onDestroy. The saving itself happens later, when
        // the engine reports state 0.
        if (recordingEngine != null)
            recordingEngine.stopRecording();
        abandonAudioFocus();
        unregisterPhoneStateReceiver();
    }

    /**
     * Removes the last extension, e.g. "note.3gpp" becomes "note" and "a.b.amr" becomes "a.b". A
     * name whose only dot is at index 0, such as ".temp", and an empty or null name are returned
     * unchanged.
     */
    private String stripExtension(String fileName) {
        String modifyName = fileName;
        if (!TextUtils.isEmpty(fileName)) {
            int indexLocation = fileName.lastIndexOf(".");
            if (indexLocation > 0) {
                modifyName = fileName.substring(0, indexLocation);
            }
        }
        return modifyName;
    }

    /**
     * Builds a media row for the finished file and either reuses the engine's existing media Uri
     * or inserts a new row. It then writes tags, broadcasts save failure or a scan request, and
     * returns the Uri, or null on any failure.
     */
    public Uri insertMediaRecord(File currentFile) {
        Uri result = null;
        if (null == currentFile)
            return result;
        ContentValues values = new ContentValues();

        long current = System.currentTimeMillis();
        long modDate = currentFile.lastModified();
        // Takes the text after the last "/", e.g. "/sdcard/Rec/note.3gpp" gives "note.3gpp".
        String title = currentFile.getAbsolutePath().substring(
                currentFile.getAbsolutePath().lastIndexOf("/") + 1,
                currentFile.getAbsolutePath().length());

        String fileNameWithoutExtension = stripExtension(title);
        String album = null;
        // The check searches the whole absolute path, directories included, and the album stays
        // null when neither text is present.
        if (currentFile.getAbsolutePath().contains("aac")) {
            album = "aac";

        } else if (currentFile.getAbsolutePath().contains("amr")) {
            album = "amr";
        }
        // Seconds from the engine turned into milliseconds for the duration column; a zero or
        // negative value is only logged and still stored.
        long lengthMillis = recordingEngine.getDurationSeconds() * 1000L;
        if (lengthMillis <= 0) {
            Logger.logError("sampleLengthMillis: " + lengthMillis);
        }

        values.put("is_music", "0");
        values.put("title", fileNameWithoutExtension);
        values.put("_display_name", title);
        values.put("_data", currentFile.getAbsolutePath());
        // Media store date columns take seconds, so both millisecond clocks are divided by 1000.
        values.put("date_added", current / 1000);

        values.put("date_modified", modDate / 1000);
        values.put("duration", lengthMillis);
        values.put("mime_type", mimeType);
        values.put("artist",
                getString(R.string.audio_db_artist_name));
        values.put("album", album);
        ContentResolver resolver = null;
        try {
            resolver = getApplicationContext().getContentResolver();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // When the engine already has a media Uri for the file, that Uri is reused and the values
        // built above are not written.
        if (recordingEngine.lookupMediaUri()) {
            result = recordingEngine.outputUri;
        } else {
            try {
                if (resolver != null) {
                    result = resolver.insert(RecorderUtil.getAudioContentUri(), values);
                    Logger.logDebug("Uri result:" + result);
                }
            } catch (UnsupportedOperationException ex) {
                Logger.logError("UnsupportedOperationException is " + ex);
                // The error toast is posted to the main looper because this method can run on
                // whatever thread delivered the engine's state change.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (toast == null) {
                            toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                        }
                        toast.setText(getString(R.string.fih_voicenote_insert_error));
                        toast.show();
                    }
                });

            }
        }
        // Runs before the null check; saveTagsData ignores a null Uri, in which case the collected
        // tag times are left in place.
        saveTagsData(result);
        Logger.logDebug("result:" + result);
        if (result == null) {
            Intent intent = new Intent("ralneza.intent.action.SAVE_FAIL");
            appContext.sendBroadcast(intent);
        } else {
            try {
                Intent scanFileIntent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
                sendBroadcast(scanFileIntent);
            } catch (Exception e) {
                Logger.logDebug("E=" + e.getMessage());
            }

            // The engine is reset only after a successful save; on failure its file state is kept.
            recordingEngine.reset();
        }

        return result;
    }

    /**
     * Replaces all tag rows of one media item in a single batch: first a delete of every row with
     * that media_id, then one insert per tag time in the order the times were added.
     */
    private void saveTagsData(Uri mediaUri) {

        if (mediaUri != null) {
            long id = ContentUris.parseId(mediaUri);
            Logger.logInfo("saveTagsData media id=" + id);

            ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
            operations.add(ContentProviderOperation
                    .newDelete(VoiceNoteContract.Tags.TAGS_URI)
                    .withSelection("media_id = ?",
                            new String[]{String.valueOf(id)}).build());

            int i, n;
            ArrayList<Long> times = new ArrayList<Long>(tagTimes);
            for (i = 0, n = times.size(); i < n; i++) {
                ContentValues values = new ContentValues();
                values.put("media_id", id);
                values.put("tag_time", times.get(i));
                operations
                        .add(ContentProviderOperation
                                .newInsert(VoiceNoteContract.Tags.TAGS_URI)
                                .withValues(values).build());
            }

            // Batch failures are only logged, so the recording still counts as saved without its
            // tags.
            try {
                getContentResolver().applyBatch(
                        "com.ralneza.voicenote", operations);
            } catch (RemoteException e) {
                Logger.logWarning("saveTagsData RemoteException: " + e);
            } catch (OperationApplicationException e) {
                Logger.logWarning("saveTagsData OperationApplicationException: "
                        + e);
            } finally {
                operations.clear();
            }

            // Cleared after a write attempt, whether or not it succeeded, so tags from this
            // recording are not written for the next one.
            if (tagTimes != null) {
                tagTimes.clear();
            }
        }
    }

    @Override
    public void onStateChanged(int state) {

        Logger.logInfo("onStateChanged state:" + state);
        // State 0 means the engine has stopped. Exactly one of the three branches runs, chosen
        // first by stoppedByInterrupt, then by renameAfterStop.
        if (state == 0) {

            if (stoppedByInterrupt) {
                int statusId = R.string.fih_voicenote_status_save;

                // A missing or absent final file means there is nothing to save, so the engine is
                // reset and the notification removed.
                if (recordingEngine.getFinalFile() == null
                        || !recordingEngine.getFinalFile().exists()) {
                    Logger.logError("onStateChanged but mRecorder file not exsist!");
                    resetRecorder();
                    stopForeground(true);
                } else {
                    RemoteViews contentView = new RemoteViews(getPackageName(),
                            R.layout.notification);
                    String notificationText = getString(statusId);
                    contentView.setImageViewResource(R.id.recordLED,
                            R.mipmap.recording_save);
                    contentView.setTextViewText(R.id.recording, notificationText);
                    contentView.setTextViewText(R.id.timer, null);
                    Notification.Builder builder = new Notification.Builder(
                            this.getApplicationContext())
                            .setTicker(getString(statusId))
                            .setSmallIcon(R.mipmap.recording_save)
                            .setCustomContentView(contentView)
                            .setAutoCancel(true)
                            .setContentIntent(
                                    PendingIntent.getActivity(this, 0,
                                            new Intent(this, MainActivity.class), 0));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder.setChannelId("id_channel_recorder");
                    }
                    notification = builder.build();
                    // Foreground status is dropped before notify because both notifications use id
                    // 101, and removing the foreground one afterwards would take the new saved
                    // notification with it.
                    stopForeground(true);
                    notificationManager.notify(101, notification);
                    Uri uri = insertMediaRecord(getCurrentFile());
                    if (uri != null) {
                        // The saved toast appears only when insertMediaRecord returned a Uri; a
                        // failure was already broadcast there.
                        handler.post(saveToastTask);
                    }
                }
                stoppedByInterrupt = false;
            } else if (renameAfterStop) {
                if (recordingEngine.getFinalFile() == null
                        || !recordingEngine.getFinalFile().exists()) {
                    Logger.logError("onStateChanged but mRecorder file not exsist!");
                    resetRecorder();
                    stopForeground(true);
                } else {
                    File recordingFile = getCurrentFile();
                    String name = recordingFile.getName();
                    String path = recordingFile.getPath();
                    Uri uri = insertMediaRecord(recordingFile);
                    // A failed save was already reported by insertMediaRecord, and leaves no
                    // record to rename.
                    if (uri != null) {
                        Intent intent = new Intent(appContext, RenameActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("fileName", name);
                        intent.putExtra("filePath", path);
                        intent.putExtra("uri", uri.toString());
                        appContext.startActivity(intent);
                    }
                }
                // Cleared in both outcomes, so a later stop without the binder's stop does not
                // open the rename screen.
                renameAfterStop = false;
            } else {
                stopForeground(true);
            }
        } else if (state == 1) {
            // States 1 and 4 both map onto the two notification layouts of
            // showRecordingNotification; state 2 is not handled here but is by timerTask.
            showRecordingNotification(1);
            stoppedByInterrupt = false;

        } else if (state == 4) {
            showRecordingNotification(2);

        }

        // Starts or restarts the one-second timer only for states 1, 2 and 4; for 0 nothing is
        // scheduled and the last pending run still fires once.
        scheduleTimerUpdate(state);

        // Every state change, including 0, is broadcast so screens can follow the recorder.
        Intent intent = new Intent("ralneza.intent.action.state_change");
        intent.putExtra("recorder_state", state);
        appContext.sendBroadcast(intent);
    }


    /**
     * Runs about once a second while recording or paused. It reschedules itself first, refreshes
     * the notification with the current time, then applies the length limit.
     */
    Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            int state = getRecorderState();
            scheduleTimerUpdate(state);
            showRecordingNotification(state);

            // While recording or paused the live elapsed time is shown; otherwise the engine's
            // stored duration is used.
            long elapsedSeconds = (state == 1
                    || state == 2
                    || state == 4)
                    ? getElapsedSeconds()
                    : getDurationSeconds();

            // The compared value comes from getElapsedSeconds or getDurationSeconds and is set
            // against maxDurationSeconds. With a 600 s limit, this stops once the reading reaches
            // 600, and marks the stop as an interrupt so the recording is saved.
            if (elapsedSeconds >= maxDurationSeconds) {
                stoppedByInterrupt = true;
                stopRecording();
            }
        }
    };

    /**
     * Removing before posting keeps at most one pending timerTask, even when onStateChanged and
     * timerTask both schedule it.
     */
    private void scheduleTimerUpdate(int recorderState) {
        boolean shouldUpdate = recorderState == 1
                || recorderState == 2
                || recorderState == 4;
        if (shouldUpdate) {
            handler.removeCallbacks(timerTask);
            handler.postDelayed(timerTask, 1000);
        }
    }

    @Override
    public void onRecordingError(int error) {
        // Engine errors are not handled here; they are only forwarded as a broadcast carrying the
        // error code.
        Intent intent = new Intent("ralneza.intent.action.error");
        intent.putExtra("error_msg", error);
        appContext.sendBroadcast(intent);
    }

    @Override
    public void onRecordingInfo(int what, int extra) {
        Logger.logInfo("onInfo what=" + what);
        // Reaching the recorder's own duration limit is treated like any other interrupt, so the
        // file is saved.
        if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what) {
            stoppedByInterrupt = true;
            stopRecording();
        }
    }

    public RecordingEngine getRecordingEngine() {
        return recordingEngine;
    }

    public int getRecorderState() {
        return recordingEngine.getState();
    }

    public File getRecordingFile() {
        return recordingEngine.getSampleFile();
    }

    public File getCurrentFile() {
        return recordingEngine.getFinalFile();
    }

    public String getRecordingName() {
        return recordingEngine.sampleFileName;
    }

    public long getElapsedSeconds() {
        return recordingEngine.getElapsedSeconds();
    }

    public long getDurationSeconds() {
        return recordingEngine.getDurationSeconds();
    }

    /**
     * Pauses and also leaves the foreground, removing the id 101 notification.
     */
    public void pauseRecordingInBackground() {
        recordingEngine.pauseRecording();
        stopForeground(true);
    }

    /**
     * Builds the ongoing notification: state 1 gets pause and stop actions with the recording
     * title, states 2 and 4 get rename and stop actions with the paused title. Any other state
     * builds nothing and posts nothing.
     */
    public void showRecordingNotification(int recorderState) {
        int statusId = R.string.fih_voicenote_status_recording;

        // ---Pause intent
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.ralneza.voicenote.PAUSE_RECORDING");
        // Both PendingIntents use request code 0, but their Intents differ in action, so the
        // system keeps them as separate PendingIntents.
        PendingIntent pausePendingIntent = PendingIntent.getActivity(this,
                0, intent, 0);

        // ---StopRecording intent
        intent = new Intent(this, MainActivity.class);
        intent.setAction("com.ralneza.voicenote.STOP_RECORDING");
        PendingIntent stopIntent = PendingIntent.getActivity(this, 0,
                intent, 0);

        String renamingText = getResources().getString(R.string.recording_new_name);
        Notification.Action renameAction = new Notification.Action.Builder(null, renamingText, pausePendingIntent).build();

        String pausingText = getResources().getString(R.string.fih_voicenote_status_paused);

        Notification.Action pauseAction = new Notification.Action.Builder(null, pausingText, pausePendingIntent).build();

        String stoppingText = getResources().getString(R.string.recording_stopped);
        Notification.Action stopAction = new Notification.Action.Builder(null, stoppingText, stopIntent).build();


        // The content text is the elapsed time formatted by formatTimer, and setOnlyAlertOnce
        // keeps the once-a-second refresh silent.
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext()).setContentText(formatTimer())
                .setSmallIcon(R.mipmap.recording_led)
                .setColor(getResources().getColor(R.color.nokia_2_0_default_accent))
                .setOnlyAlertOnce(true)
                .setContentIntent(
                        PendingIntent.getActivity(this, 0,
                                new Intent(this, MainActivity.class), 0));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("id_channel_recorder");
        }

        if (recorderState == 1) {
            builder.addAction(pauseAction);
            builder.addAction(stopAction);
            builder.setContentTitle(getResources().getString(statusId));
            notification = builder.build();

            // The notification is marked as belonging to the foreground service and reposted with
            // startForeground each time under id 101, which replaces the previous one.
            notification.flags = notification.flags | Notification.FLAG_FOREGROUND_SERVICE;

            startForeground(101, notification);

        } else if (recorderState == 2
                || recorderState == 4) {
            statusId = R.string.fih_voicenote_status_paused;

            builder.addAction(renameAction);
            builder.addAction(stopAction);
            builder.setContentTitle(getResources().getString(statusId));
            notification = builder.build();

            notification.flags = notification.flags | Notification.FLAG_FOREGROUND_SERVICE;

            startForeground(101, notification);


        }

    }

    /**
     * Splits seconds into hours, minutes and seconds for timerFormat, e.g. 3725 gives 1, 2 and 5.
     */
    private String formatTimer() {
        int state = getRecorderState();
        long elapsedSeconds = (state == 1
                || state == 2
                || state == 4)
                ? getElapsedSeconds()
                : getDurationSeconds();

        return String.format(timerFormat,
                elapsedSeconds / 3600,
                (elapsedSeconds % 3600) / 60,
                (elapsedSeconds % 60));
    }

    /**
     * Registered once in onCreate and removed in onDestroy. Each branch below checks both the
     * action and the engine state before stopping as an interrupt.
     */
    private void registerCommandReceiver() {
        if (commandReceiver == null) {

            commandReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();
                    String command = intent.getStringExtra("command");

                    Logger.logDebug("----------intent:" + intent);
                    Logger.logDebug("----------action:" + action);
                    Logger.logDebug("----------command:" + command);

                    // Shutdown stops recording only in states 1 or 4, so the file is saved before
                    // power-off.
                    if (action.equals("android.intent.action.ACTION_SHUTDOWN")
                            && (getRecorderState() == 1
                            || getRecorderState() == 4)) {
                        stoppedByInterrupt = true;
                        stopRecording();

                    } else if (action.equals("com.android.music.playstatechanged")
                            && recordingEngine.getState() == 1) {
                        // A music app's play state change does not stop the recording.
                    } else if (action.equals("com.fihtdc.audiopreview.stop.soundrecord")
                            && recordingEngine.getState() == 1) {
                        stoppedByInterrupt = true;
                        stopRecording();
                    } else if ((action
                            .equals("com.android.soundrecorder.soundrecordercommand")
                            || action.equals("FORCE_STOP_RECORDING")
                            || action.equals("FORCE_STOP_RECORDING_INTERNAL")
                            || action.equals("com.android.music.musicservicecommand")
                            || "pause".equals(command)
                            || "com.android.music.musicservicecommand".equals(command))
                            && (recordingEngine.getState() == 1
                            || recordingEngine.getState() == 4)
                            && !"appwidgetupdate".equals(command)
                            && !"appwidgetupdate_large".equals(command)) {
                        stoppedByInterrupt = true;
                        stopRecording();
                    }
                }
            };
            IntentFilter commandFilter = new IntentFilter();
            commandFilter.addAction(Intent.ACTION_SHUTDOWN);
            commandFilter.addAction("com.android.soundrecorder.soundrecordercommand");
            commandFilter.addAction("com.android.music.musicservicecommand");
            commandFilter.addAction("FORCE_STOP_RECORDING");
            commandFilter.addAction("FORCE_STOP_RECORDING_INTERNAL");
            commandFilter.addAction("com.fihtdc.audiopreview.stop.soundrecord");
            registerReceiver(commandReceiver, commandFilter);
        }

    }

    /**
     * Registered only after a full audio focus loss, and removed by stopRecording and onDestroy;
     * the null check prevents registering twice.
     */
    private void registerPhoneStateReceiver() {
        Logger.logDebugWithTag("SoundRecorderService", "registerPhoneStateReceiver");
        if (phoneStateReceiver == null) {

            phoneStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent
                            .getStringExtra(TelephonyManager.EXTRA_STATE);
                    // Ringing and off-hook both interrupt the recording; an idle state is ignored.
                    if (TelephonyManager.EXTRA_STATE_RINGING.equals(action)
                            || TelephonyManager.EXTRA_STATE_OFFHOOK
                            .equals(action)) {
                        Logger.logDebugWithTag("SoundRecorderService",
                                "Interrupt by phone call: " + action);
                        stoppedByInterrupt = true;
                        stopRecording();
                    }
                }
            };

            IntentFilter callFilter = new IntentFilter();
            callFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            registerReceiver(phoneStateReceiver, callFilter);
        }
    }

    /**
     * Clears the reference only after a successful unregister; any exception is printed and
     * swallowed.
     */
    private void unregisterPhoneStateReceiver() {
        try {
            if (phoneStateReceiver != null) {
                Logger.logDebugWithTag("SoundRecorderService", "unregisterPhoneStateReceiver");
                unregisterReceiver(phoneStateReceiver);
                phoneStateReceiver = null;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    public void pauseRecording() {

        if (recordingEngine != null) {
            recordingEngine.pauseRecording();
        }
    }

    public void resumeRecording() {
        if (recordingEngine != null) {

            int ret = requestAudioFocus();
            Logger.logDebug("goOnRecording() requestAudioFocus " + ret);
            // Resuming requires audio focus, like starting; when it is refused the engine stays
            // paused and a toast is shown.
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == ret) {

                recordingEngine.resumeRecording();

                requestAudioFocus();

                Logger.logDebug("goOnRecording()");
            } else {
                Toast.makeText(
                        appContext,
                        getResources().getString(R.string.fih_soundrecorder_cannot_record),
                        Toast.LENGTH_SHORT).show();
            }

        }

    }

    public void resetRecorder() {
        if (recordingEngine != null) {
            recordingEngine.reset();
        }
    }

    /**
     * Requests permanent music-stream focus and returns the AudioManager result, or -1 when no
     * AudioManager was obtained.
     */
    private int requestAudioFocus() {

        if (audioManager != null) {
            return audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        } else {
            return -1;
        }

    }

    private void abandonAudioFocus() {

        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }

    }

    /**
     * Transient loss stops a recording in states 1 or 4 as an interrupt, a full loss only starts
     * listening for phone calls, and a regained focus resumes only when the last stop was an
     * interrupt and the engine is in state 4.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Logger.logVerbose("onAudioFocusChange " + focusChange);
            if (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == focusChange) {
                if (recordingEngine.getState() == 1
                        || recordingEngine.getState() == 4) {
                    stoppedByInterrupt = true;
                    stopRecording();
                }
            } else if (AudioManager.AUDIOFOCUS_LOSS == focusChange) {
                registerPhoneStateReceiver();
            } else if (AudioManager.AUDIOFOCUS_GAIN == focusChange) {
                if (stoppedByInterrupt
                        && recordingEngine.getState() == 4) {
                    stoppedByInterrupt = false;
                    resumeRecording();
                }
            }
        }
    };

    /**
     * Set only by the binder's stop and cleared in onStateChanged(0).
     */
    private boolean renameAfterStop = false;

    Runnable saveToastTask = new Runnable() {

        @Override
        public void run() {
            Toast.makeText(getApplicationContext(),
                    R.string.fih_voicenote_status_save, Toast.LENGTH_SHORT).show();
        }

    };

    /**
     * Zero and negative stamps are ignored, and the set drops duplicates while keeping the order
     * in which times were added.
     */
    public void addTagTime(long timeStamp) {
        if (tagTimes == null)
            tagTimes = new LinkedHashSet<Long>();

        if (timeStamp > 0)
            tagTimes.add(timeStamp);

    }

    /**
     * Returns the live set, so callers see later additions and clears.
     */
    public LinkedHashSet<Long> getTagTimes() {
        return this.tagTimes;
    }

    public String getRecordingFileName() {
        return recordingEngine != null ? recordingEngine.sampleFileName : "";
    }

    /**
     * Uses the same choice as formatTimer: live elapsed seconds in states 1, 2 and 4, otherwise
     * the engine's stored duration.
     */
    public long getRecordedSeconds() {
        int state = getRecorderState();
        if (state == 1
                || state == 2
                || state == 4) {
            return getElapsedSeconds();
        } else {
            return getDurationSeconds();
        }
    }

    /**
     * Set in onCreate from the duration resource, in seconds.
     */
    private long maxDurationSeconds;
    /**
     * Filled by addTagTime, emptied when a recording starts and after tags are written.
     */
    private LinkedHashSet<Long> tagTimes = new LinkedHashSet<Long>();

}
