package com.ralneza.voicenote;

import android.os.Binder;

/**
 * Calls the recording screen makes on the bound recorder service.
 */
public interface ISoundRecorder {
    void start2();

    void pause2();

    void resume2();

    void stop2();

    int getState();

    long getDuration();

    abstract class RecorderBinderBase extends Binder implements ISoundRecorder {
    }
}
