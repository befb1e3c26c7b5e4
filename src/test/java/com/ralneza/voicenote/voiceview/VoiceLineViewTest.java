/*
 * Drives VoiceLineView's background drawing against a canvas that records what is drawn, by
 * shadowing SurfaceView so its holder locks the shared Frames canvas. Each test builds a view,
 * shortens its frame delay and starts drawing as if the surface existed. It then feeds the view
 * sound levels with setRecording and waits for the view's executor to go idle before checking the
 * recorded colours, shaders and frame count.
 */
package com.ralneza.voicenote.voiceview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralneza.voicenote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceLineViewTest.DrawnSurface.class)
public class VoiceLineViewTest {

    /** A surface whose canvas keeps the frames and the wave colours drawn on it. */
    static class Frames extends Canvas {
        /**
         * Counts drawColor calls, which the tests use as the number of frames drawn.
         */
        final AtomicInteger count = new AtomicInteger();
        /**
         * Concurrent because drawing runs on the view's executor thread, not on the test thread.
         */
        final Set<Integer> colors = ConcurrentHashMap.newKeySet();
        /**
         * volatile so the test thread sees a true set by the drawing thread.
         */
        volatile boolean shaded;

        @Override
        public void drawColor(int color, PorterDuff.Mode mode) {
            count.incrementAndGet();
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            colors.add(paint.getColor());
            shaded |= paint.getShader() != null;
        }
    }

    /**
     * Static because Robolectric creates the shadow, which cannot reach the test instance; view()
     * replaces it for each new view.
     */
    static Frames frames;

    @Implements(SurfaceView.class)
    public static class DrawnSurface extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            // The dirty rectangle is ignored, and each frame gets whatever Frames instance is
            // current.
            @Override
            public Canvas lockCanvas(Rect dirty) {
                return frames;
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    private VoiceLineView view() {
        frames = new Frames();
        VoiceLineView view = new VoiceLineView(RuntimeEnvironment.getApplication(), null);
        // A frame delay of 5, set through reflection, shortens each burst so the waits below stay
        // short.
        ReflectionHelpers.setField(view, "frameDelay", 5);
        view.setDrawProgressCircle(true);
        // surfaceCreated is called by hand with the shadowed holder, because no real surface is
        // created under Robolectric.
        view.surfaceCreated(view.getHolder());
        return view;
    }

    private static void awaitDrawn(VoiceLineView view) throws InterruptedException {
        ThreadPoolExecutor executor = ReflectionHelpers.getField(view, "executor");
        // Polls every 20 ms until the executor has no running task and nothing queued, giving up
        // after 500 tries (about 10 s) without failing; the assertions then report any shortfall.
        for (int i = 0; i < 500 && (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()); i++) {
            Thread.sleep(20);
        }
    }

    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getColor(id);
    }

    @Test
    public void loudPassesDrawAllFourWaveLayers() throws Exception {
        VoiceLineView view = view();
        for (int pass = 0; pass < 4; pass++) {
            // Each pass waits for its burst to finish before the next level is sent, so every
            // burst is drawn in full.
            view.setRecording(true, 50);
            awaitDrawn(view);
        }
        assertTrue(frames.colors.contains(color(R.color.sound_wave_layer_1)));
        // One layer is recognised by a shader on its paint rather than by its colour.
        assertTrue(frames.shaded);
        assertTrue(frames.colors.contains(color(R.color.sound_wave_layer_3)));
        assertTrue(frames.colors.contains(color(R.color.sound_wave_layer_4)));
    }

    @Test
    public void newLevelCutsTheBurstStillDrawing() throws Exception {
        VoiceLineView view = view();
        for (int update = 0; update < 5; update++) {
            // The five updates are sent back to back without waiting, so each new level arrives
            // while earlier bursts are still drawing.
            view.setRecording(true, 50);
        }
        awaitDrawn(view);
        // A loud burst lasts 2 * 20 + 2 frames; five whole bursts would be 210.
        assertTrue(String.valueOf(frames.count.get()), frames.count.get() < 2 * 42);
    }
}
