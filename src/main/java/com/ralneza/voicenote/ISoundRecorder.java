package com.ralneza.voicenote;

import android.os.Binder;

/**
 * Calls the recording screen makes on the bound recorder service.
 */
public interface ISoundRecorder {
    void start();

    void pause();

    void resume();

    void stop();

    int getState();

    long getDuration();

    /**
     * A Binder that also takes these calls, so MainActivity can cast the bound IBinder to this
     * interface.
     */
    abstract class RecorderBinderBase extends Binder implements ISoundRecorder {
    }
}
