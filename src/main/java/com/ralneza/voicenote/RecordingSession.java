/*
 * Holds a target file, a byte limit, mark positions and a counter for a recording; setSource sets
 * the file and limit, and reset sets the counter to 0 and every mark to -1.
 */
package com.ralneza.voicenote;

import android.content.Context;

import java.io.File;

public class RecordingSession {
    private Context context;

    private File outputFile;

    private long markStart;
    private long markEnd;
    private int count = 0;
    private long firstMark = -1L;
    private long secondMark = -1L;
    private long sizeLimit;

    private int bytesPerSample;

    public RecordingSession(Context context)
    {
        this.context = context;
    }

    public void setSource(File file, long byteLimit)
    {
        outputFile = file;
        sizeLimit = byteLimit;
    }

    public void reset() {
        count = 0;
        markEnd = -1;
        markStart = -1;
        firstMark = -1;
        secondMark = -1;
    }

    public void setBitsPerSample(int i) {
        // Integer division: 16 bits gives 2 bytes, 12 gives 1.
        bytesPerSample = (i / 8);
    }

}
