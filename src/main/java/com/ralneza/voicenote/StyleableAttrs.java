package com.ralneza.voicenote;

public final class StyleableAttrs {

    public static final class Styleable {
        // Index 3 is the frame delay in ms, index 8 the draw mode.
        public static final int[] voiceView = R.styleable.voiceView;
    }
}
