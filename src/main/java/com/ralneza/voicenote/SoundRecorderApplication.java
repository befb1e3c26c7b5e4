package com.ralneza.voicenote;

import android.app.Application;

import com.ralneza.voicenote.util.RecorderUtil;

/**
 * Application class; holds the AAC settings the engine records with.
 */
public class SoundRecorderApplication extends Application {

    // Mono voice-quality AAC: one channel, 32 kbit/s at 16 kHz.
    public static final int AAC_CHANNEL = 1;
    public static final int AAC_BITRATE = 32000;
    public static final int AAC_SAMPLINGRATE = 16000;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, before any activity or service is created.
        RecorderUtil.initSupportSelectEncoder(this);
    }
}
