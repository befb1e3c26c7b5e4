/*
 * Draws four thin bars rising from the bottom edge of the view and animates them between fixed
 * height levels as a voice-activity indicator. Each drawBars call either moves every bar a small
 * step toward its target level or picks a new target. onDraw then posts a handler message that
 * invalidates the view again, so frames keep coming while needDraw is true. Two per-bar lists, the
 * current heights and the target heights, carry the animation state from frame to frame. They are
 * also exposed through the listener and through setLastRectHeightList.
 */
package com.ralneza.voicenote.voiceview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class VoiceRectView extends View {

    private final int barCount = 4;
    private final int levelCount = 3;
    private final int sampleCount = 4;
    private final int refreshDelayMs = 300;
    private final int stepSize = 2;
    private final int barColor = 0xFF00CCCA;

    /**
     * Indexed by bar position, so each list must keep exactly barCount entries. A height of 0
     * means the bar has not been drawn yet, and a target of 0 means no target has been picked.
     */
    private final ArrayList<Integer> lastHeights = new ArrayList<>(Arrays.asList(0, 0, 0, 0));
    private final ArrayList<Integer> targetHeights = new ArrayList<>(Arrays.asList(0, 0, 0, 0));

    private Paint paint;
    private boolean needDraw = true;

    private HeightListener heightListener;

    /**
     * A handler made with no arguments uses the looper of the thread that creates the view, so
     * invalidate runs on that thread.
     */
    private Handler redrawHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            invalidate();
        }
    };

    public VoiceRectView(Context context) {
        super(context);
    }

    public VoiceRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoiceRectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VoiceRectView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBars(canvas);
        // Posting right after drawing makes each frame request the next, which keeps the animation
        // looping.
        scheduleRedraw();
    }

    private void drawBars(Canvas canvas) {
        int barWidth = dpToPx(getContext(), 3);
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // With viewHeight 90 the levels are 30, 45, 60 and 90. The list is rebuilt every frame, so
        // the remove and add further down never carry over.
        int level1 = viewHeight / levelCount;
        int level2 = viewHeight / 2;
        int level3 = 2 * viewHeight / levelCount;
        int level4 = viewHeight;

        ArrayList<Integer> heightLevels = new ArrayList<>(Arrays.asList(
                level1, level2, level3, level4
        ));

        // Four bars plus three 4-pixel gaps. At density 2, barWidth is 6, so the total is 36; in a
        // 100-pixel view, startX is 32 and bars start at 32, 42, 52 and 62.
        int totalBarWidth = barWidth * barCount + 4 * 3;
        int startX = (viewWidth - totalBarWidth) / 2;

        if (paint == null) {
            paint = new Paint();
            paint.setColor(barColor);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(barWidth);
        }

        Random random = new Random((long) (Math.random() * 100000));
        canvas.save();

        for (int i = 0; i < barCount; i++) {
            int left = startX + i * barWidth + i * 4;
            int right = left + barWidth;
            int height;

            // When frozen, the stored heights are redrawn unchanged and no step is taken.
            if (!needDraw) {
                height = lastHeights.get(i);
                canvas.drawRect(new Rect(left, viewHeight - height, right, viewHeight), paint);
                continue;
            }

            // A bar above this height starts from its top, and a target picked for another height
            // is dropped, so after a resize the bars step between this height's levels.
            lastHeights.set(i, Math.min(lastHeights.get(i), viewHeight));
            if (!heightLevels.contains(targetHeights.get(i))) {
                targetHeights.set(i, 0);
            }

            if (targetHeights.get(i) == 0) {
                // No target yet: pick a random level
                random.setSeed((long) (Math.random() * 100000));
                // Values 0 to 25 give the lowest level (26 cases), then 25 cases for each of the
                // next two levels and 24 for the full height.
                int rand = random.nextInt(100);
                if (rand <= 25) height = heightLevels.get(0);
                else if (rand <= 50) height = heightLevels.get(1);
                else if (rand <= 75) height = heightLevels.get(2);
                else height = heightLevels.get(3);

                targetHeights.set(i, height);
                // A bar that already has a height keeps it this frame and climbs or falls toward
                // the new target on later frames. Only a bar still at 0 jumps straight to its
                // target.
                height = lastHeights.get(i) != 0 ? lastHeights.get(i) : height;
                lastHeights.set(i, height);

            } else if (targetHeights.get(i).intValue() == lastHeights.get(i).intValue()) {
                // Target reached: pick a different level and start moving towards it
                random.setSeed((long) (Math.random() * 100000));
                int rand = random.nextInt(100);
                // Removing the current target leaves three levels, so the new target always
                // differs from the old one; the old target is re-added below.
                heightLevels.remove(heightLevels.indexOf(targetHeights.get(i)));

                int newTarget;
                if (rand <= 33) newTarget = heightLevels.get(0);
                else if (rand <= 66) newTarget = heightLevels.get(1);
                else newTarget = heightLevels.get(2);

                heightLevels.add(targetHeights.get(i));
                targetHeights.set(i, newTarget);

                // Since the new target differs from the current height, the bar starts moving in
                // the same frame it gets the new target.
                height = newTarget > lastHeights.get(i)
                        ? lastHeights.get(i) + stepSize
                        : lastHeights.get(i) - stepSize;
                lastHeights.set(i, height);

            } else {
                // Step towards the target without overshooting it
                if (lastHeights.get(i) < targetHeights.get(i)) {
                    // Clamping lets the bar land exactly on the target, so the equality branch
                    // fires on a later frame. For example, going from 45 to 60 runs 47, 49, …, 59,
                    // then 60.
                    height = lastHeights.get(i) + stepSize;
                    if (height > targetHeights.get(i)) height = targetHeights.get(i);
                } else {
                    height = lastHeights.get(i) - stepSize;
                    if (height < targetHeights.get(i)) height = targetHeights.get(i);
                }
                lastHeights.set(i, height);
            }

            canvas.drawRect(new Rect(left, viewHeight - height, right, viewHeight), paint);
        }

        if (heightListener != null) {
            // Called after every frame, frozen frames included. The listener gets the view's own
            // list object.
            heightListener.onHeightsChanged(lastHeights);
        }

        canvas.restore();
    }

    private int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5, which is 5.
        return (int) (dp * scale + 0.5f);
    }

    public void setNeedDraw(boolean needDraw) {
        this.needDraw = needDraw;
        Log.i("VoiceRectView", "setNeedDraw : mNeedDraw : " + this.needDraw);
        // One invalidate is enough to restart the loop, because onDraw posts the next frame.
        // Turning drawing off drops any pending frame message instead.
        if (this.needDraw) {
            invalidate();
        } else if (redrawHandler != null) {
            redrawHandler.removeMessages(0);
        }
    }


    /**
     * Lists of the wrong size or null are ignored. Heights above the view's height start from its
     * top.
     */
    public void setLastRectHeightList(ArrayList<Integer> heights) {
        if (heights != null && heights.size() == lastHeights.size()) {
            for (int i = 0; i < heights.size(); i++) {
                // Only the current heights are replaced; the targets stay as they were, so the
                // bars step from the given heights toward their old targets.
                lastHeights.set(i, heights.get(i));
            }
        }
    }

    public void setLastHeightChangedListener(HeightListener listener) {
        this.heightListener = listener;
    }

    public void scheduleRedraw() {
        // Sends with no delay, so frames follow each other as fast as the view is redrawn.
        if (needDraw && redrawHandler != null) {
            redrawHandler.sendEmptyMessage(0);
        }
    }

    public interface HeightListener {
        void onHeightsChanged(ArrayList<Integer> heights);
    }
}
