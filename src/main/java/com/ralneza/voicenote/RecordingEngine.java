/*
 * Wraps an Android MediaRecorder and MediaPlayer in a small integer state machine and reports
 * state changes, recorder info and error codes to one listener. startRecording stops earlier work,
 * waits for the last stop thread, configures the recorder for the chosen output format, picks a
 * file name not yet taken and starts the recorder on a worker thread. Pause, resume and stop also
 * run on their own threads and update the shared recorder, timing and file fields that the
 * caller's thread reads. When a recording stops, its sample file is renamed to a final name, or
 * deleted if it lasted under one second; deleteRecording removes both files and the media store
 * entry.
 */
package com.ralneza.voicenote;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ralneza.voicenote.util.Logger;
import com.ralneza.voicenote.util.RecorderUtil;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;

/**
 * Registers itself as info and error listener on each recorder it creates, so recorder events come
 * back to stop and the listener.
 */
public class RecordingEngine implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaRecorder.OnErrorListener,
        MediaRecorder.OnInfoListener {
    // 0 idle, 1 recording, 2 and 3 playback, 4 recording paused
    private int state = 0;
    // set while a stop of the recorder is in progress
    public boolean stopping = false;

    /**
     * Counter appended to the name prefix; createFileName raises it until no file with that name
     * exists, and it keeps the raised value, so later names start probing from there.
     */
    private int fileIndex = 0;
    RecordingListener listener = null;

    /**
     * Wall-clock milliseconds at which the current recording run began, set on start and again on
     * each resume.
     */
    long startTime = 0L;
    /**
     * Milliseconds recorded in earlier runs, before the current one; e.g. 5 s before a pause plus
     * 3 s after resume gives 8000 once stopRecording adds the last run.
     */
    long elapsedMillis = 0L;
    /**
     * Whole seconds, set by pauseRecording and stopRecording and cleared by deleteRecording and
     * reset.
     */
    long durationSeconds = 0L;

    private Context context;

    /*The file which store recording data.*/
    File sampleFile;
    /**
     * Set by renameSampleFile to a file URI of the sample path and replaced by lookupMediaUri with
     * a media store content URI.
     */
    public Uri outputUri;
    /**
     * Renamed target of the sample file; renameSampleFile builds it from the sample name and the
     * output format.
     */
    File finalFile;
    /**
     * Stored by startRecording and read by createFileName and renameSampleFile to choose the
     * folder and extension.
     */
    private int outputFormat;
    private String storageDir;

    /**
     * Start of every generated file name, read from a string resource.
     */
    private String namePrefix;
    private NumberFormat numberFormat;

    /*The file name which store recording data.*/
    public String sampleFileName = null;


    /**
     * Created by startRecording and set to null after release on stop or failure; stop, pause and
     * resume return early while it is null.
     */
    MediaRecorder recorder = null;
    MediaPlayer player = null;
    // the last stop thread started by stopRecording
    private Thread stopThread = null;

    /**
     * Reads the name prefix from the context's resources, so the context must be usable when the
     * engine is built.
     */
    public RecordingEngine(Context context)
    {
        sampleFile = null;
        this.context = context;
        namePrefix = this.context.getString(R.string.recording_new_name);
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumIntegerDigits(2);
    }

    /**
     * Callbacks may arrive on the worker threads. Error codes used: 1 when the Recording folder
     * cannot be created or the player fails, 2 when the recorder fails in prepare, start or pause
     * or reports an error, 3 when start or resume fail while audio is in call or communication
     * mode.
     */
    public interface RecordingListener {
        void onStateChanged(int state);

        void onRecordingInfo(int what, int extra);

        void onRecordingError(int code);
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Passes the recorder's what and extra values through unchanged.
        if(listener != null)
            listener.onRecordingInfo(what,extra);
        return;
    }


    /**
     * A recorder error stops the recording and is reported to the listener as error 2.
     */
    @Override
    public void onError(MediaRecorder mp, int what, int extra) {
        // stop runs first so the recorder's stop thread is already under way when the listener
        // hears of the error.
        stop();
        notifyError(2);
    }

    public int getAmplitude() {
        // Returns 0 unless recording and no stop is in progress; any exception from
        // getMaxAmplitude also gives 0, so a polling caller never sees one.
        if ((state == 1) && !stopping && recorder != null)
            try{
                return recorder.getMaxAmplitude();
            }catch (Exception ex){
                return 0;
            }
        else
            return 0;
    }

    public void setListener (RecordingListener listener)
    {
        this.listener = listener;
    }

    public int getState()
    {
        return state;
    }

    public long getElapsedSeconds() {
        // While recording, adds the running span to earlier runs: elapsedMillis 5000 with a start
        // 2500 ms ago gives 7500 / 1000 = 7.
        if(state == 1)
            return (elapsedMillis + (System.currentTimeMillis() - startTime)) / 1000;
        // In both playback states the position comes from the player in milliseconds.
        if(state == 2 ||
                state == 3)
            return player.getCurrentPosition() / 1000;
        // While paused, elapsedMillis already holds the whole recorded time, as pauseRecording
        // added the last span.
        if(state == 4)
            return elapsedMillis /1000;

        return 0;
    }

    //save value after record
    public long getDurationSeconds() {
        return durationSeconds;
    }

    public File getSampleFile() {
        return sampleFile;
    }

    public File getFinalFile()
    {
        return finalFile;
    }

    public String getStorageDir() {
        return storageDir;
    }

    /**
     * delete the sample file and the final file for the recording file.
     */
    public void deleteRecording()
    {
        ContentResolver resolver = context.getContentResolver();

        // Deleting the sample file also clears sampleFile, so a stop thread started below treats
        // the recording as missing and renames nothing.
        deleteSampleFile();
        if (finalFile != null) {
            finalFile.delete();
        }
        durationSeconds = 0;

        // The entry is looked up through finalFile, so finalFile is cleared only after this.
        if(lookupMediaUri()){
            resolver.delete(outputUri, null, null);
            Logger.logDebug("delete Uri");
        }
        finalFile = null;

        Logger.logDebug("call stop() in delete()");
        // If a recording is still active, its stop thread then finds sampleFile null and leaves
        // durationSeconds at 0.
        stop();
    }

    /**
     * Stops any current recording or playback and starts recording to a new sample file.
     *
     * @param outputfileformat MediaRecorder output format
     * @param suffix suffix appended to the generated file name
     * @param context context used to look up the storage path
     */

    public void startRecording(int outputfileformat, String suffix, Context context) {
        // Replaces the constructor's context for storage lookup and for the call-mode check in the
        // start thread.
        this.context = context;
        /*Stop recording or playing*/
        Logger.logDebug("call stop() in startRecording()");
        // Any earlier recorder or player is stopped before a new recorder is created. The stop
        // thread works on the recorder and sample fields, so it is waited for before they change.
        stop();
        if (stopThread != null) {
            try {
                // Without this join, a stop thread still running could null or release the new
                // recorder or delete the new sample file.
                stopThread.join();
            } catch (InterruptedException e) {
                Logger.logError("Interrupted while stopping:" + e);
            }
        }

        storageDir = RecorderUtil.getDefaultStoragePath(this.context);
        File sampleDir = new File(storageDir + "/Recording/");

        // An error 1 here returns before any recorder is created, so state and files stay as they
        // were.
        if (!sampleDir.isDirectory() && !sampleDir.mkdir()) {
            notifyError(1);
            return;
        }
        if (!sampleDir.canWrite())
            sampleDir = new File("/sdcard/Recording/");

        recorder = new MediaRecorder();
        // Cleared so that getAmplitude and stop treat the new recorder as active.
        stopping = false;
        recorder.setOnInfoListener(this);
        recorder.setOnErrorListener(this);
        /*Set audio source, audio format, audio encoder, file output format.*/
        if (outputfileformat == MediaRecorder.OutputFormat.AMR_NB) {

            // AMR_NB records mono into an amr subfolder when encoder selection is supported, else
            // into the plain Recording folder.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(outputfileformat);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioChannels(1);
            if (RecorderUtil.supportSelectEncoder)
                sampleDir = new File(storageDir + "/Recording//amr/");
            else
                sampleDir = new File(storageDir + "/Recording//");


            if (!sampleDir.exists())
                sampleDir.mkdir();

        } else if (outputfileformat == MediaRecorder.OutputFormat.THREE_GPP) {
            // THREE_GPP records AAC with the application's channel, bit rate and sampling rate
            // settings, in an aac subfolder when encoder selection is supported.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(outputfileformat);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(SoundRecorderApplication.AAC_CHANNEL);
            recorder.setAudioEncodingBitRate(SoundRecorderApplication.AAC_BITRATE);
            recorder.setAudioSamplingRate(SoundRecorderApplication.AAC_SAMPLINGRATE);
            if (RecorderUtil.supportSelectEncoder)
                sampleDir = new File(storageDir + "/Recording//aac/");
            else
                sampleDir = new File(storageDir + "/Recording//");

        } else if (outputfileformat == MediaRecorder.OutputFormat.AAC_ADTS) {
            // AAC_ADTS records AAC into the plain Recording folder below, where
            // renameSampleFile puts it.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(outputfileformat);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            sampleDir = null;
        } else {
            sampleDir = null;
        }

        // Reached for AAC_ADTS and for any other format value, both of which leave sampleDir null
        // above.
        if (sampleDir == null) {
            sampleDir = new File(storageDir + "/Recording//");
        }
        if (!sampleDir.exists())
            sampleDir.mkdir();

        // Must be set before createFileName, which reads it to pick folder and extension.
        outputFormat = outputfileformat;

        // Uniqueness is checked against the final extension (.amr or .aac), not the name with the
        // suffix used for the sample file.
        sampleFileName = createFileName();
        // renameSampleFile later cuts the name at ".temp", so the suffix given here is
        // expected to contain it. Without it, renaming returns false.
        this.sampleFile = new File(sampleDir, sampleFileName + suffix);
        Logger.logInfo("startRecording mSampleFileName:" + sampleFileName);
        if (sampleFile != null) {
            recorder.setOutputFile(sampleFile.getAbsolutePath());
            Logger.logInfo("path is " + sampleFile.getAbsolutePath());
        }

        try {
            // If prepare fails, error 2 is sent and the recorder released; state stays as it was
            // and sampleFile keeps its value.
            recorder.prepare();
        } catch (IOException e) {
            Logger.logError("Exception when prepare:" + e);
            notifyError(2);
            if (recorder != null) {
                recorder.reset();
                recorder.release();
                recorder = null;
            }
            return;

        }

        // start the recorder off the calling thread
        Thread startThread = new Thread("ThreadName:startRecording") {
            public void run() {
                try {
                    recorder.start();
                    elapsedMillis = 0;
                    startTime = System.currentTimeMillis();
                    Logger.logDebug("startRecoding setState RECORDING_STATE");
                    setState(1);
                } catch (Exception e) {
                    Logger.logError("Exception when start:" + e);
                    AudioManager audioManager = (AudioManager) RecordingEngine.this.context.getSystemService(Context.AUDIO_SERVICE);
                    boolean isInPhone = (AudioManager.MODE_IN_CALL == audioManager.getMode())||
                            (AudioManager.MODE_IN_COMMUNICATION == audioManager.getMode());

                    if(isInPhone){
                        notifyError(3);
                    }
                    else {
                        notifyError(2);
                    }
                    if (recorder != null) {
                        recorder.reset();
                        recorder.release();
                        recorder = null;
                    }
                    deleteSampleFile();
                    setState(0);

                }
            }
        };
        startThread.start();
    }

    /**
     * Returns the name without extension; the folder and extension follow the same format rules as
     * startRecording. On an exception it logs and returns the last name built, or null if none was
     * built.
     */
    private String createFileName() {
        String newName = "";
        String fileNameWithoutSuffix = null;
        File sampleDir = new File(storageDir + "/Recording/");
        if (!sampleDir.isDirectory()) {
            sampleDir.mkdir();
        }
        if (!sampleDir.canWrite()) {
            sampleDir = new File("/sdcard/sdcard");
        }
        String suffix = null;
        try {
            if (outputFormat == MediaRecorder.OutputFormat.AMR_NB) {
                suffix = ".amr";
                if (RecorderUtil.supportSelectEncoder) {
                    sampleDir = new File(storageDir + "/Recording//amr/");
                } else {
                    sampleDir = new File(storageDir + "/Recording//");
                }
                if (!sampleDir.exists()) {
                    sampleDir.mkdir();
                }

            } else if ((outputFormat == MediaRecorder.OutputFormat.THREE_GPP)) {
                suffix = ".aac";
                if (RecorderUtil.supportSelectEncoder) {
                    sampleDir = new File(storageDir + "/Recording//aac/");
                } else {
                    sampleDir = new File(storageDir + "/Recording//");
                }
                if (!sampleDir.exists()) {
                    sampleDir.mkdir();
                }

            } else if (outputFormat == MediaRecorder.OutputFormat.AAC_ADTS) {
                suffix = ".aac";
            } else {
                suffix = null;
                sampleDir = null;
            }

            fileNameWithoutSuffix = buildNameWithIndex();
            newName = fileNameWithoutSuffix + suffix;
            File dstFile = new File(sampleDir, newName);
            // E.g. with P0.amr and P1.amr present and fileIndex 0, it tries P0, then P1, stops at
            // P2 and returns "P2", leaving fileIndex at 2.
            while (dstFile != null && dstFile.exists()) {

                fileIndex += 1;
                fileNameWithoutSuffix = buildNameWithIndex();
                newName = fileNameWithoutSuffix + suffix;
                dstFile = new File(sampleDir, newName);
            }
            Logger.logInfo("getNewFileNameWithoutSuffix newName:" + newName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.logInfo("fileNameWithoutSuffix:" + fileNameWithoutSuffix);
        return fileNameWithoutSuffix;
    }

    private String buildNameWithIndex() {
        return namePrefix + fileIndex;
    }

    /**
     * Moves the sample file to the part of its name before ".temp" plus the format's extension;
     * e.g. sample "P2.temp" with AMR_NB becomes P2.amr. Returns the result of renameTo, or false
     * when there is no sample file, the format is unknown or the name has no ".temp".
     */
    public boolean renameSampleFile() {
        String newName = "";
        boolean renamed = false;
        String suffix = null;
        // Cleared first, so every early return leaves finalFile null.
        finalFile = null;
        String newFileName, oldFileName;
        if (sampleFile == null || !sampleFile.exists()) return false;
        File targetDir = new File(storageDir + "/Recording/");

        if (!targetDir.isDirectory()) {
            targetDir.mkdir();
        }
        if (!targetDir.canWrite()) {
            targetDir = new File("/sdcard/sdcard");
        }

        try {
            oldFileName = sampleFile.getName();
            Logger.logInfo("mOutputfileformat:" + outputFormat);
            if (outputFormat == MediaRecorder.OutputFormat.AMR_NB) {
                // Without ".temp" the position is -1, substring throws, and the catch below
                // returns false.
                int position = oldFileName.indexOf(".temp");
                newFileName = oldFileName.substring(0, position);
                suffix = ".amr";
                newName = newFileName + suffix;
                if (RecorderUtil.supportSelectEncoder) {
                    targetDir = new File(storageDir + "/Recording//amr/");
                } else {
                    targetDir = new File(storageDir + "/Recording//");
                }
                if (!targetDir.exists()) {
                    targetDir.mkdir();
                }
                finalFile = new File(targetDir, newName);
            } else if (outputFormat == MediaRecorder.OutputFormat.THREE_GPP) {
                int position = oldFileName.indexOf(".temp");
                newFileName = oldFileName.substring(0, position);
                suffix = ".aac";
                newName = newFileName + suffix;
                if (RecorderUtil.supportSelectEncoder) {
                    targetDir = new File(storageDir + "/Recording//aac/");
                } else {
                    targetDir = new File(storageDir + "/Recording//");
                }
                if (!targetDir.exists()) {
                    targetDir.mkdir();
                }
                finalFile = new File(targetDir, newName);
            } else if (outputFormat == MediaRecorder.OutputFormat.AAC_ADTS) {
                int position = oldFileName.indexOf(".temp");
                newFileName = oldFileName.substring(0, position);
                suffix = ".aac";
                newName = newFileName + suffix;
                // AAC_ADTS puts the final file in the plain Recording folder, matching where
                // startRecording wrote the sample.
                finalFile = new File(targetDir, newName);
            } else {
                suffix = null;
                targetDir = null;
            }
            // Only the unknown-format branch leaves suffix null, so this return covers that case.
            if (TextUtils.isEmpty(suffix)) {
                return false;
            }
            if (targetDir == null) {
                return false;
            }
            Logger.logInfo("renameReceodingFile newName:" + newName);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Built from the sample path before renaming, so it names the file's old location.
        outputUri = Uri.parse("file://" + sampleFile.getAbsolutePath());
        Logger.logInfo("before rename sample file uri:" + outputUri);
        if (finalFile != null) {
            // finalFile stays set even when renameTo fails.
            renamed = sampleFile.renameTo(finalFile);
        } else {
            renamed = false;
        }
        Logger.logInfo("renamed:" + renamed);
        return renamed;
    }


    /**
     * stop the recording on a worker thread.
     * releases the recorder, stores the recorded duration and renames the sample file,
     * or deletes it when nothing was recorded, then sets the idle state.
     */
    public void stopRecording() {
        if (recorder == null) {
            Logger.logWarning("mRecorder == null");
            return;
        }
        // Set before the thread starts, so amplitude polling stops and stop does not start a
        // second stop. Only startRecording clears it.
        stopping = true;
        Thread stopRecordingThread = new Thread("ThreadName:stopRecording") {
            public void run() {
                try {
                    Logger.logInfo("stopRecording() start");
                    // Stop, reset and release happen in this order before the recorder is dropped.
                    recorder.stop();
                    Logger.logInfo("stopRecording() end");
                    recorder.reset();
                    Logger.logInfo("reset mRecorder");
                    recorder.release();
                    recorder = null;

                    // Only a running recording adds its current span; a paused one already counted
                    // it in pauseRecording.
                    if (state == 1)
                        elapsedMillis += (System.currentTimeMillis() - startTime);
                    // Integer division: a 999 ms recording gives 0 and its sample file is deleted
                    // below.
                    durationSeconds = elapsedMillis / 1000;
                    // nothing was recorded: delete the sample file
                    if (durationSeconds == 0 && sampleFile != null) {
                        deleteSampleFile();
                        Logger.logDebug("delete sampleFile when stop since is length is 0");
                    } else if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {

                        if (sampleFile == null || !sampleFile.exists()) {
                            // A sample file that is gone, for example after deleteRecording, is
                            // reported as zero duration.
                            durationSeconds = 0;
                        } else {
                            renameSampleFile();
                        }
                    }
                    Logger.logDebug("stopRecording setState IDLE_STATE");
                    setState(0);
                } catch (Exception e) {
                    // Recorder failures here, for example from stop, release the recorder, delete
                    // the sample file and go idle without calling notifyError.
                    Logger.logError("Exception when stop:" + e);
                    if (recorder != null) {
                        recorder.reset();
                        recorder.release();
                        recorder = null;
                    }
                    deleteSampleFile();
                    setState(0);
                }
            }
        };
        // Kept so the next startRecording can join it before reusing the fields.
        stopThread = stopRecordingThread;
        stopRecordingThread.start();
    }

    /**
     * If the media player exists, stop and release it and set the idle state.
     */
    public void stopPlayback() {
        // A no-op without a player; otherwise the state goes to idle.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
            Logger.logDebug("stopPlayback setState PLAYING_STATE");
            setState(0);
        }
    }


    /**
     * Call stopRecording() when not idle and no stop is in progress.
     * call stopPlayback().
     */
    public void stop() {
        // Any non-idle state starts stopRecording, which itself returns early when there is no
        // recorder; stopPlayback always runs afterwards.
        if (state != 0 && !stopping) {
            Logger.logDebug("call stopRecording()");
            stopRecording();
        }
        stopPlayback();
    }

    /**
     * Called when MediaPlayer encounters an error.
     *
     * @param mp
     * @param what
     * @param extra
     * @return true, the error is handled
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.logDebug("call stop() in onError()");
        stop();
        notifyError(1);
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    //if media player finish playing will return this function.
    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.logDebug("call stop() in onCompletion()");
        stop();
    }

    /**
     * Runs on whichever thread calls it, so the listener often hears state changes from a worker
     * thread.
     */
    private void setState(int state) {
        Logger.logInfo("setState() state = "+state);
        this.state = state;
        notifyState(this.state);
    }

    private void notifyState(int state) {
        if(listener != null) {
            listener.onStateChanged(state);
        }
    }

    private void notifyError(int code) {
        if(listener != null) {
            listener.onRecordingError(code);
        }
    }

    /**
     * Sets the internal index for generated file names
     *
     * @param newFileIndex
     */
    public void setFileIndex(int newFileIndex) {
        // The next createFileName starts probing from this index.
        fileIndex = newFileIndex;
    }


    /**
     * Lookup the media store entry of the final file and store its uri.
     *
     * @return true if the entry was found.
     */
    public boolean lookupMediaUri() {
        // Queries the media store for a row whose display name equals the final file's name and,
        // on a match, sets outputUri to the audio content URI with that row's id appended.
        String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DATE_MODIFIED,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE};
        Cursor returnCursor = null;
        ContentResolver contentResolver = context.getContentResolver();
        Uri audioContentUri = RecorderUtil.getAudioContentUri();
        // With no final file no query runs and the result is false.
        if (contentResolver != null && finalFile != null)
            returnCursor = contentResolver.query(audioContentUri, projection, MediaStore.Audio.Media.DISPLAY_NAME + "=?", new String[]{finalFile.getName()}, null);
        if (returnCursor != null) {
            // Only the first row returned is used; the cursor is closed on both branches.
            if (returnCursor.getCount() != 0) {
                returnCursor.moveToFirst();
                Uri.Builder uriBuilder = audioContentUri.buildUpon();
                ContentUris.appendId(uriBuilder, returnCursor.getLong(returnCursor.getColumnIndex(projection[0])));
                outputUri = uriBuilder.build();
                returnCursor.close();
                return true;
            } else {
                returnCursor.close();
                return false;
            }
        } else {
            return false;
        }

    }

    public void pauseRecording() {
        if (recorder == null) {
            Logger.logWarning("pause() mRecorder == null");
            return;
        }
        // Computed at once from the time since startTime alone, before the pause thread runs.
        durationSeconds = (System.currentTimeMillis() - startTime) / 1000;
        Thread pauseThread = new Thread("ThreadName:pauseRecording") {
            public void run() {
                try {
                    recorder.pause();
                    // Adding the span to elapsedMillis lets getElapsedSeconds and stopRecording
                    // use it alone while paused.
                    elapsedMillis += (System.currentTimeMillis() - startTime);

                    Logger.logDebug("pauseRecording setState PAUSE_RECORDING_STATE");
                    setState(4);
                } catch (Exception e) {
                    Logger.logError("Exception when pause:" + e);
                    // A pause failure is reported as error 2 and discards the recording: recorder
                    // released, sample deleted, state idle.
                    notifyError(2);
                    if (recorder != null) {
                        recorder.reset();
                        recorder.release();
                        recorder = null;
                    }
                    deleteSampleFile();
                    setState(0);
                }
            }
        };
        pauseThread.start();

    }

    /*Continue a paused recording.*/
    public void resumeRecording() {
        if (recorder == null) {
            Logger.logWarning("goOnRecording() mRecorder == null");
            return;
        }

        Thread resumeThread = new Thread("ThreadName:goOnRecording") {
            public void run() {
                try {

                    // MediaRecorder.resume exists from API level 24; older levels call start
                    // instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        recorder.resume();
                    else
                        recorder.start();

                    // Only startTime is reset; elapsedMillis keeps the time before the pause, so 5
                    // s before and 3 s after give 8 s at stop.
                    startTime = System.currentTimeMillis();
                    Logger.logDebug("goOnRecording setState RECORDING_STATE");
                    setState(1);

                } catch (Exception e) {
                    Logger.logError("Exception when goonrecording:" + e);
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    boolean isInPhone = (AudioManager.MODE_IN_CALL == audioManager.getMode())||
                            (AudioManager.MODE_IN_COMMUNICATION == audioManager.getMode());
                    if(isInPhone){
                        notifyError(3);
                    }
                    else {
                        notifyError(2);
                    }
                    if (recorder != null) {
                        recorder.reset();
                        recorder.release();
                        recorder = null;
                    }
                    deleteSampleFile();
                    setState(0);
                }
            }
        };
        resumeThread.start();
    }

    // clears the duration and the file references of the last recording
    public void reset() {
        durationSeconds = 0;
        sampleFile = null;
        sampleFileName = null;
        finalFile = null;
    }

    public void deleteSampleFile() {
        // A no-op when there is no sample file; the result of delete is not checked, and both name
        // fields are cleared either way.
        if (sampleFile != null) {
            sampleFile.delete();
            sampleFile = null;
            sampleFileName = null;
        }
    }
}
