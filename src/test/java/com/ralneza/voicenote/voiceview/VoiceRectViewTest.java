/*
 * Draws VoiceRectView onto a 100 by 90 bitmap canvas and records, through its last-height
 * listener, the bar heights after every draw. The tests check that bars move toward fixed levels
 * in steps of one or two pixels, stay within the view's height, freeze when drawing is turned off,
 * and take their start heights from setLastRectHeightList.
 */
package com.ralneza.voicenote.voiceview;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VoiceRectViewTest {

    /**
     * One snapshot per draw call, in draw order, so frames.get(n) holds the heights after draw
     * n+1.
     */
    private final List<List<Integer>> frames = new ArrayList<>();
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(100, 90, Bitmap.Config.ARGB_8888));

    private VoiceRectView view() {
        VoiceRectView view = new VoiceRectView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 100, 90);
        // The listener's list is copied so each recorded frame keeps the heights of its own draw.
        view.setLastHeightChangedListener(heights -> frames.add(new ArrayList<>(heights)));
        return view;
    }

    @Test
    public void barsStepTowardTheirLevelsAndFreeze() {
        VoiceRectView view = view();
        List<Integer> levels = Arrays.asList(30, 45, 60, 90);
        view.draw(canvas);
        // On the first draw, every bar is already on one of the four levels.
        for (int height : frames.get(0)) {
            assertTrue(levels.contains(height));
        }
        for (int frame = 1; frame < 40; frame++) {
            view.draw(canvas);
            for (int bar = 0; bar < 4; bar++) {
                // A zero step would also fail, so no bar may stand still during these frames.
                int step = frames.get(frame).get(bar) - frames.get(frame - 1).get(bar);
                // 2 px a frame, less on the last step onto a level
                assertTrue(Math.abs(step) == 2 || Math.abs(step) == 1);
                assertTrue(frames.get(frame).get(bar) >= 30 && frames.get(frame).get(bar) <= 90);
            }
        }
        // One listener call per draw: the first draw plus 39 more.
        assertEquals(40, frames.size());

        // With drawing off, the listener still reports on each draw, and the two extra frames
        // repeat frame 39 unchanged.
        view.setNeedDraw(false);
        view.draw(canvas);
        view.draw(canvas);
        assertEquals(frames.get(39), frames.get(41));
    }

    @Test
    public void startHeightsAreKeptOnTheFirstFrame() {
        VoiceRectView view = view();
        view.setLastRectHeightList(new ArrayList<>(Arrays.asList(30, 45, 60, 90)));
        // The later two-element list does not replace the four heights given first, so those four
        // appear on the first frame.
        view.setLastRectHeightList(new ArrayList<>(Arrays.asList(1, 2)));
        view.draw(canvas);
        assertEquals(Arrays.asList(30, 45, 60, 90), frames.get(0));
    }

    @Test
    public void barsKeepSteppingWithinTheHeightAfterAResizeOrOddStartHeights() {
        VoiceRectView view = view();
        // Laying out again at 200 by 120 with a matching canvas and drawing 100 frames leaves the
        // bars at heights set for the taller view before the resize.
        view.layout(0, 0, 200, 120);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 100; frame++) {
            view.draw(canvas);
        }
        view.layout(0, 0, 200, 60);
        // The new start heights are odd on purpose: 120 is twice the new 60 px height, and 7 lies
        // below the lowest level seen at 90 px. Every frame, including the first, must still be
        // above 0 and at most 60.
        view.setLastRectHeightList(new ArrayList<>(Arrays.asList(31, 120, 7, 59)));
        // Clearing the list makes frame indexes count from the first draw after the reset.
        frames.clear();
        for (int frame = 0; frame < 200; frame++) {
            view.draw(canvas);
            for (int height : frames.get(frame)) {
                assertTrue(height > 0 && height <= 60);
            }
        }
    }
}
