/*
 * Draws an audio voice line on a transparent SurfaceView: a baseline with animated, randomly
 * scattered lens-shaped wave layers whose height follows the recording volume, plus an optional
 * playback progress bar with mark dots and a centred time label. The main thread only records
 * state; drawing runs as DrawLineTask runnables on a single-thread executor that exists from
 * surfaceCreated until surfaceDestroyed. The first draw needs both surfaceReady (from
 * surfaceCreated) and timeTextReady (from the first non-null setTimeText), whichever comes last.
 * After that, setRecording, the drawHandler messages and focus changes queue further tasks.
 * Touches in the band above the progress line become width fractions reported to a
 * ProgressTouchListener.
 */
package com.ralneza.voicenote.voiceview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import com.ralneza.voicenote.R;
import com.ralneza.voicenote.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class VoiceLineView extends SurfaceView implements SurfaceHolder.Callback {

    private final String TAG = "VoiceLineView";
    // ms
    private int frameDelay;

    private final int startOffset = 0;

    /**
     * Divisor for the wave height: 6 when silent, down to 1 at the loudest volume (see
     * setRecording).
     */
    private int sampleDensity = 6;
    /**
     * Set in surfaceCreated only after the executor exists, and cleared in surfaceDestroyed
     * together with the executor, so while it is true the executor has been created.
     */
    private boolean surfaceReady;
    private boolean windowFocused;//for in child thread check window focus status

    /**
     * Only mode 0 draws anything in run(); any other value gives tasks that do nothing.
     */
    private int drawMode;
    /**
     * Copy-on-write so the draw thread can iterate it while the main thread replaces its contents;
     * each entry is a fraction of the view width.
     */
    private List<Float> markList = new CopyOnWriteArrayList<Float>();
    private boolean drawProgressCircle = false;
    private float circleProgress = 0.0f;
    /**
     * Recording state: it picks the enabled or disabled layer colours and decides whether a task
     * animates a burst or draws one static frame.
     */
    private boolean active;
    //time text
    private boolean drawTimeText = true;
    /**
     * Filled in by the global layout listener; it stays 0 until the first layout pass.
     */
    private int viewWidth;
    /**
     * A twentieth of the view width; the wave shapes are placed in multiples of it.
     */
    private int waveUnit;
    /**
     * Vertical centre of the wave, taken from an integer resource rather than from the view
     * height.
     */
    private int curveMiddleY;
    /**
     * Always twice curveMiddleY, so the progress bar sits as far below the wave centre as the
     * centre is below the top.
     */
    private int progressLineY;
    // available height below the progress line, derived from the parent height
    private int progressHeight;

    private String timeText = "00:00:00", titleText = "";
    private int timeTextSize;

    /**
     * Becomes true on the first non-null setTimeText and is never reset; draws before that point
     * are skipped.
     */
    private boolean timeTextReady;

    //touchListener
    private ProgressTouchListener progressTouchListener;
    /**
     * True only between an ACTION_DOWN inside the touch band and the next ACTION_UP, so drags that
     * start below the band are ignored.
     */
    private boolean dragging;

    // layer params
    private final int indicatorOffset = 8;
    private final int smallPadding = 2;

    private final int sampleRange = 60;
    private final int gapWidth = 4;
    private final int stepCount = 10;
    private final int sampleOffset = 5;
    private final int layerSpacing = 6;
    private final int minSamples = 3;
    private final int maxSamples = 2;

    private final SurfaceHolder surfaceHolder;

    /**
     * Rounds to the nearest pixel: at density 2.75, 6 dp gives 16.5 + 0.5 = 17 px.
     */
    private int dpToPx(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Refills the existing list in place so the draw thread keeps one list reference; passing null
     * clears all marks. The change shows on the next frame, not at once.
     */
    public void setMarkList(List<Float> markList) {
        if (this.markList == null) {
            this.markList = new CopyOnWriteArrayList<Float>();
        }
        this.markList.clear();
        if (markList != null){
            this.markList.addAll(markList);
        }
    }

    /**
     * Runs on the thread that created the view; each message, whatever its code, queues one draw
     * task, and only once both readiness flags are set.
     */
    private final Handler drawHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try {
                if(timeTextReady && surfaceReady){
                    executor.execute(new DrawLineTask());
                }
            }catch(Exception e){
                Log.i(TAG, "DrawLineTask handleMessage get exception");
                e.printStackTrace();
            }

        }
    };

    /**
     * Only setRecording tracks its task here; cancel(true) interrupts the sleep between frames,
     * which ends that burst early.
     */
    private Future<?> drawFuture;

    private ExecutorService executor;

    /**
     * A single thread makes tasks run one after another in submission order, never at the same
     * time.
     */
    private void ensureExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(1);
        }
    }

    /**
     * Z-order on top with a transparent format lets pixels cleared in lockCanvas show what lies
     * behind; the same setup is repeated in each constructor.
     */
    public VoiceLineView(Context context) {
        super(context);
        loadResConfig();
        readAttributes(context, null);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);

        setZOrderOnTop(true);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
    }

    public VoiceLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadResConfig();
        readAttributes(context, attrs);

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);

        setZOrderOnTop(true);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
    }

    public VoiceLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadResConfig();
        readAttributes(context, attrs);

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);

        setZOrderOnTop(true);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
    }

    public void enableDrawTimeText(boolean enable) {
        Logger.logDebugWithTag(TAG, "enableDrawTimeText: " + enable);
        this.drawTimeText = enable;
    }

    /**
     * Derives the height available below the progress line as the parent height minus three
     * tag-list item heights, e.g. 1200 − 3 × 120 = 840. The first call stores it unconditionally.
     * Later calls replace it only when the new value exceeds progressLineY, and only that case
     * returns true. With focus and both readiness flags set, it queues two redraws, 100 ms and 200
     * ms later.
     */
    public boolean setParentWindowFocusChanged(boolean hasFocus, int progressHeight) {
        windowFocused = hasFocus;
        boolean isFirstLayoutChanged = false;
        Logger.logDebugWithTag(TAG, "setParentWindowFocusChanged focus:" + hasFocus + ":" + progressHeight);
        if (hasFocus) {
            if (this.progressHeight == 0) {
                this.progressHeight = progressHeight - getResources().getDimensionPixelSize(R.dimen.tag_list_item_height) * 3;
            } else {
                int calculatedProgressHeight = progressHeight - getResources().getDimensionPixelSize(R.dimen.tag_list_item_height) * 3;
                if (calculatedProgressHeight > progressLineY) {
                    this.progressHeight = calculatedProgressHeight;
                    isFirstLayoutChanged = true;
                }
            }
            Logger.logDebugWithTag(TAG, "setParentWindowFocusChanged: " + this.progressHeight + ":" + curveMiddleY);
            if (timeTextReady && surfaceReady) {
                // redraw twice after regaining focus
                drawHandler.sendEmptyMessageDelayed(1, 100);
                drawHandler.sendEmptyMessageDelayed(1, 200);
            }
        }

        return isFirstLayoutChanged;
    }

    /**
     * Must run before any drawing, since every vertical position derives from curveMiddleY; e.g. a
     * resource value of 60 puts the progress line at y = 120.
     */
    private void loadResConfig() {
        Resources resources = getResources();
        curveMiddleY = resources.getInteger(R.integer.voice_line_curve_middle_y);
        progressLineY = curveMiddleY * 2;
        timeTextSize = resources.getInteger(R.integer.voice_line_time_text_font_size);
        String version = resources.getString(R.string.voice_line_version);
        Log.d(TAG, "loadResConfig: voice_line_version" + version);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Reads the mode and frame delay, then registers a layout listener that keeps viewWidth and
     * waveUnit current. With integer division, a width of 1080 gives waveUnit = 540 / 10 = 54.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.voiceView);

        drawMode = a.getInt(R.styleable.voiceView_viewMode, 0);
        frameDelay = a.getInt(R.styleable.voiceView_lineSpeed, 80);

        a.recycle();

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                viewWidth = getMeasuredWidth();
                waveUnit = (viewWidth / 2) / 10;
            }
        });

        active = false;
    }

    /**
     * Left empty because every frame is drawn through the surface holder on the executor thread.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    }

    /**
     * Clamps the volume to 0..50, forcing 0 when not recording, then sets sampleDensity = 6 +
     * (int)(volume × −0.1). Volume 50 gives −5, so density 1. Volume 25 gives −2.5, truncated to
     * −2, so density 4. Volume 0 keeps density 6. Density therefore stays in 1..6 and never
     * reaches zero in drawWaveform.
     */
    public void setRecording(boolean isRecording, int volume) {
        this.active = isRecording;
        int limitedVolume = Math.min((this.active ? volume : 0), 50);
        volume = Math.max(limitedVolume, 0);
        int densityAdjustment = (int) (volume * -0.1);
        sampleDensity = densityAdjustment + 6;

        // Stops the burst still running so the next one uses the new volume and state; while the
        // executor is null (no surface), nothing is queued.
        if (this.drawFuture != null && !this.drawFuture.isDone()) {
            this.drawFuture.cancel(true);
        }
        if (executor != null) {
            this.drawFuture = executor.submit(new DrawLineTask());
        }
    }

    /**
     * Only the first non-null text starts drawing; later texts just replace the string and appear
     * on the next frame. Null blanks the text but does not mark it ready.
     */
    public void setTimeText(String timeText) {
        if (timeText != null) {
            this.timeText = timeText;
            if(!timeTextReady){
                timeTextReady = true;
                if (surfaceReady) {
                    executor.execute(new DrawLineTask());
                }
            }
        } else {
            this.timeText = "";
        }
    }

    public void setTitleText(String titleText) {
        if (titleText != null) {
            this.titleText = titleText;
        } else {
            this.titleText = "";
        }
    }

    /**
     * Fraction of the width where the playback indicator is drawn, e.g. 0.25 on a width of 1080
     * gives x = 270; it does not itself trigger a redraw.
     */
    public void setCircleProgress(float progress) {
        circleProgress = progress;
    }

    public void setDrawProgressCircle(boolean drawProgressCircle) {
        this.drawProgressCircle = drawProgressCircle;
    }

    /**
     * progressFraction is touchX / viewWidth with no clamping here, so a drag that leaves the view
     * can report values below 0 or above 1.
     */
    public interface ProgressTouchListener {
        void onProgressChanged(double progressFraction);
        void onTouchUp();
    }

    /**
     * Only y is checked: the band runs from the top down to 12 dp below the progress line, e.g.
     * 120 + 2 × 18 = 156 px at density 3.
     */
    private boolean isInTouchArea(float x, float y) {
        return y < (progressLineY + dpToPx(6) * 2);
    }

    /**
     * Always returns true so the view keeps receiving the move and up events of each gesture.
     * ACTION_UP clears dragging and notifies the listener even when the gesture began outside the
     * band.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isInTouchArea(touchX, touchY)) {
                    dragging = true;
                    double progressFraction = touchX / viewWidth;
                    if (progressTouchListener != null) progressTouchListener.onProgressChanged(progressFraction);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    double progressFraction = touchX / viewWidth;
                    if (progressTouchListener != null) progressTouchListener.onProgressChanged(progressFraction);
                }
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                if (progressTouchListener != null) progressTouchListener.onTouchUp();
                break;
        }
        return true;
    }

    /**
     * The surfaceReady guard keeps a repeated callback from creating a second executor or queuing
     * a duplicate draw.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if(!surfaceReady) {
            ensureExecutor();
            surfaceReady = true;
            if(timeTextReady) {
                executor.execute(new DrawLineTask());
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * shutdownNow interrupts a burst in progress; nulling the executor makes the next
     * surfaceCreated build a fresh one.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (executor != null && !executor.isShutdown() && !executor.isTerminated()) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public void setOnProgressTouchListener(ProgressTouchListener listener) {
        this.progressTouchListener = listener;
    }

    /**
     * A new instance is built for each draw request, so its paints and point lists start empty and
     * a cancelled burst's points are dropped.
     */
    private class DrawLineTask implements Runnable {
        private Canvas canvas;
        private Paint baseLinePaint;
        private Paint layer1Paint;
        private Paint layer2Paint;
        private Paint layer3Paint;
        private Paint layer4Paint;
        private Paint timeTextPaint;
        private Paint progressLinePaint;
        private Paint progressPaint;
        private List<WavePoint> layer1Points = new ArrayList<WavePoint>();
        private List<WavePoint> layer2Points = new ArrayList<WavePoint>();
        private List<WavePoint> layer3Points = new ArrayList<WavePoint>();
        private List<WavePoint> layer4Points = new ArrayList<WavePoint>();

        /**
         * An interrupt from cancel or shutdownNow surfaces here as InterruptedException and ends
         * the frame loop.
         */
        private void sleepFrame() throws InterruptedException {
            Thread.sleep(frameDelay);
        }

        /**
         * Runs after the baseline and wave layers so the progress bar and time text are painted
         * over them.
         */
        private void drawFrameContent() {
            // draw progress bar
            if (drawProgressCircle) {
                drawProgress();
            }

            // draw time
            drawTimeTextLabel();
        }

        /**
         * The buffer handed back by lockCanvas is not guaranteed to be blank, so it is cleared to
         * transparent before anything is drawn.
         */
        private void lockCanvas() {
            canvas = surfaceHolder.lockCanvas(null);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        /**
         * Nulling canvas tells run()'s finally block that no frame is left locked.
         */
        private void unlockCanvas() {
            if (surfaceHolder != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
                canvas = null;
            }
        }

        /**
         * Horizontally centred; the baseline is picked so the glyph box is vertically centred in a
         * band ending at progressHeight.
         */
        private void drawTimeTextLabel() {
            if (drawTimeText) {
                int viewCenterX = (getWidth() / 2);
                int viewCenterY = (getHeight() / 2);

                if (timeTextPaint == null) {
                    timeTextPaint = new Paint();
                    timeTextPaint.setColor(getResources().getColor(R.color.progress_indicator, null));
                    timeTextPaint.setStyle(Paint.Style.FILL);
                    timeTextPaint.setAntiAlias(true);
                    timeTextPaint.setTextSize(timeTextSize);
                    timeTextPaint.setTextAlign(Paint.Align.CENTER);
                }

                Paint.FontMetrics fontMetrics = timeTextPaint.getFontMetrics();
                float fontHeight = fontMetrics.bottom - fontMetrics.top;
                float textDrawPosY;
                int drawStartY = progressLineY;
                if (drawProgressCircle) {
                    textDrawPosY = drawStartY + (progressHeight - drawStartY - fontMetrics.bottom - fontMetrics.top) / 2;
                } else {
                    // If the text would not fit between progressHeight and the progress line, it
                    // sits 2 px above progressHeight; otherwise it is centred between the wave
                    // centre and progressHeight.
                    textDrawPosY = progressHeight - fontHeight < drawStartY ? progressHeight - smallPadding : curveMiddleY + (progressHeight - curveMiddleY - fontMetrics.bottom - fontMetrics.top) / 2;
                }
                canvas.drawText(timeText, viewCenterX, textDrawPosY, timeTextPaint);

            }
        }

        /**
         * The bar is split at endX into remaining and played segments. A vertical indicator runs
         * from the top to 8 px below the bar, and a 6 dp knob hangs below it with its top on the
         * indicator end. Mark dots of 3 dp sit on the bar.
         */
        private void drawProgress() {
            int roundRadius = dpToPx(2);
            int circleRadius = dpToPx(6);
            int markRadius = dpToPx(3);

            if (progressLinePaint == null) {
                progressLinePaint = new Paint();
                progressLinePaint.setStyle(Paint.Style.STROKE);
                progressLinePaint.setAntiAlias(true);
                progressLinePaint.setStrokeWidth(8);
            }

            if (progressPaint == null) {
                progressPaint = new Paint();
                progressPaint.setColor(getResources().getColor(R.color.progress_indicator, null));
                progressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                progressPaint.setAntiAlias(true);
                progressPaint.setStrokeWidth(roundRadius);
            }

            int lineCenterY = progressLineY;
            // draw progress
            int endX = (int) (viewWidth * circleProgress);
            progressLinePaint.setColor(getResources().getColor(R.color.play_progress_remained_color, null));
            // The remaining segment is drawn first and the played segment second, with the shared
            // paint recoloured in between.
            canvas.drawLine(endX, lineCenterY, viewWidth, lineCenterY, progressLinePaint);
            progressLinePaint.setColor(getResources().getColor(R.color.play_progress_played_color, null));
            canvas.drawLine(0, lineCenterY, endX, lineCenterY, progressLinePaint);

            // draw progress indicator
            int indStartY = 0;
            int indEndY = progressLineY + indicatorOffset;
            canvas.drawLine(endX, indStartY, endX, indEndY, progressPaint);

            int startX = endX,
                    startY = lineCenterY + circleRadius + indicatorOffset;
            canvas.drawCircle(startX, startY, circleRadius, progressPaint);

            // draw mark
            if (markList != null && markList.size() > 0) {
                for (Float markPos : markList) {
                    int markLeftX = (int) (markPos * viewWidth);
                    canvas.drawCircle(markLeftX, lineCenterY, markRadius, progressPaint);
                }
            }
        }

        /**
         * The colour is reset on every call because active can change during a burst; only the
         * colour source differs between the four layers.
         */
        private void drawLayer(int layerNum, int startX, int height) {
            switch (layerNum) {
                case 1:
                    if (layer1Paint == null) {
                        layer1Paint = new Paint();
                        layer1Paint.setAntiAlias(true);
                        layer1Paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        layer1Paint.setStrokeWidth(2);
                    }
                    if(active) {
                        layer1Paint.setColor(getResources().getColor(R.color.sound_wave_layer_1, null));
                    } else {
                        layer1Paint.setColor(getResources().getColor(R.color.sound_wave_layer_1_disable, null));
                    }
                    drawWave(layer1Paint, startX, height);

                    break;
                case 2:
                    if (layer2Paint == null) {
                        layer2Paint = new Paint();
                        layer2Paint.setAntiAlias(true);
                        layer2Paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        layer2Paint.setStrokeWidth(2);
                    }
                    if(active) {
                        // Rebuilt on every call because the gradient spans ±10 × height around the
                        // wave centre, matching the control points of drawWave for this point's
                        // height.
                        Shader shader = new LinearGradient(0, curveMiddleY - height * 10, 0, curveMiddleY + height * 10,
                                new int[]{getResources().getColor(R.color.sound_wave_layer_2_start, null),
                                        getResources().getColor(R.color.sound_wave_layer_2_middle, null),
                                        getResources().getColor(R.color.sound_wave_layer_2_end, null)
                                },
                                null, Shader.TileMode.CLAMP);
                        layer2Paint.setShader(shader);
                    } else {
                        layer2Paint.setShader(null);
                        layer2Paint.setColor(getResources().getColor(R.color.sound_wave_layer_2_disable, null));
                    }
                    drawWave(layer2Paint, startX, height);

                    break;
                case 3:
                    if (layer3Paint == null) {
                        layer3Paint = new Paint();
                        layer3Paint.setAntiAlias(true);
                        layer3Paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        layer3Paint.setStrokeWidth(2);
                    }
                    if(active) {
                        layer3Paint.setColor(getResources().getColor(R.color.sound_wave_layer_3, null));
                    } else {
                        layer3Paint.setColor(getResources().getColor(R.color.sound_wave_layer_3_disable, null));
                    }
                    drawWave(layer3Paint, startX, height);

                    break;
                case 4:
                    if (layer4Paint == null) {
                        layer4Paint = new Paint();
                        layer4Paint.setAntiAlias(true);
                        layer4Paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        layer4Paint.setStrokeWidth(2);
                    }
                    if(active) {
                        layer4Paint.setColor(getResources().getColor(R.color.sound_wave_layer_4, null));
                    } else {
                        layer4Paint.setColor(getResources().getColor(R.color.sound_wave_layer_4_disable, null));
                    }
                    drawWave(layer4Paint, startX, height);

                    break;
            }
        }

        /**
         * Builds a closed lens from startX + 5u to startX + 15u, where u is waveUnit. With startX
         * 0 and u 54, it runs from 270 to 810, centred on the view. Each lobe's middle curve peaks
         * at 0.25 × 2h + 0.5 × 10h + 0.25 × 2h = 6h from the centre. A height of 0 collapses it
         * onto the baseline.
         */
        private void drawWave(Paint paint, int startX, int height) {
            Path curve = new Path();

            curve.moveTo(startX + 5 * waveUnit, curveMiddleY);
            curve.quadTo(startX + 6 * waveUnit, curveMiddleY, startX + 7 * waveUnit, curveMiddleY + 2 * height);
            curve.quadTo(startX + 10 * waveUnit, curveMiddleY + 10 * height, startX + 13 * waveUnit, curveMiddleY + 2 * height);
            curve.quadTo(startX + 14 * waveUnit, curveMiddleY, startX + 15 * waveUnit, curveMiddleY);
            curve.quadTo(startX + 14 * waveUnit, curveMiddleY, startX + 13 * waveUnit, curveMiddleY - 2 * height);
            curve.quadTo(startX + 10 * waveUnit, curveMiddleY - 10 * height, startX + 7 * waveUnit, curveMiddleY - 2 * height);
            curve.quadTo(startX + 6 * waveUnit, curveMiddleY, startX + 5 * waveUnit, curveMiddleY);

            canvas.drawPath(curve, paint);
        }

        /**
         * A straight line across the full width at the wave centre, drawn first so the layers
         * cover it.
         */
        private void drawBaseLine() {
            if (baseLinePaint == null) {
                baseLinePaint = new Paint();
                baseLinePaint.setAntiAlias(true);
                baseLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                baseLinePaint.setStrokeWidth(4);
                baseLinePaint.setColor(getResources().getColor(R.color.sound_wave_base_line, null));
            }

            Path curve = new Path();

            curve.moveTo(0, curveMiddleY);
            curve.lineTo(viewWidth, curveMiddleY);

            canvas.drawPath(curve, baseLinePaint);
        }

        /**
         * Draws each point at its current height, then steps it: up by 1 until it reaches the
         * target, then down by 1 per frame. It is removed once it has been drawn at −1. Target 3
         * is drawn at 0, 1, 2, 3, 2, 1, 0, −1, so eight frames; target 0 lasts two frames. The
         * decaying flag stops a falling point from rising again.
         */
        private void updateWavePoints(List<WavePoint> points, int layerNum) {
            for (Iterator<WavePoint> iterator = points.iterator(); iterator.hasNext(); ) {
                WavePoint wavePoint = iterator.next();
                drawLayer(layerNum, wavePoint.startX, wavePoint.currentHeight);

                if (wavePoint.currentHeight < wavePoint.targetHeight && wavePoint.decaying == false) {
                    ++wavePoint.currentHeight;
                } else if (wavePoint.currentHeight == wavePoint.targetHeight) {
                    wavePoint.decaying = true;
                    --wavePoint.currentHeight;
                } else if (wavePoint.currentHeight >= 0) {
                    --wavePoint.currentHeight;
                } else {
                    iterator.remove();
                }
            }
        }

        /**
         * Each pass scatters random wave points, then animates them until every point has risen
         * and fallen back. The surface lock stays held for the whole animation, so a new task
         * waits until the current burst ends, or until setRecording cancels it.
         */
        private void drawWaveform() throws InterruptedException {
            // Integer division: a wave centre of 60 gives 6 / 6 = 1 when silent and 6 / 1 = 6 at
            // full volume; a centre below 10 gives 0.
            int layerHeight = (curveMiddleY / 10) / sampleDensity;

            if (active) {
                // Falls between layerHeight and 2 × layerHeight − 1; for example, 6 gives 6 to 11
                // random points.
                int totalPoints = layerHeight + (int) (Math.random() * layerHeight);

                // The loop runs totalPoints + 1 times; its last pass adds one centred layer-2
                // point of full height, so every burst has at least that point even when
                // totalPoints is 0.
                for (int i = 0; i <= totalPoints; ++i) {
                    int layerNum = (int) (Math.random() * 4) + 1;

                    if (i == totalPoints) {
                        layer2Points.add(new WavePoint(0, layerHeight));
                        break;
                    }

                    // Even passes shift left and odd passes shift right, each by up to four wave
                    // units, truncated toward zero.
                    int eachSide = (i % 2 == 0) ? -4 * waveUnit : 4 * waveUnit;
                    int startX = (int) (Math.random() * eachSide);
                    // Peak heights range from 0 to layerHeight − 1, so only the final centred
                    // point reaches layerHeight.
                    int height = (int) (layerHeight * Math.random());

                    switch (layerNum) {
                        case 1:
                            layer1Points.add(new WavePoint(startX, height));
                            break;
                        case 2:
                            layer2Points.add(new WavePoint(startX, height));
                            break;
                        case 3:
                            layer3Points.add(new WavePoint(startX, height));
                            break;
                        case 4:
                            layer4Points.add(new WavePoint(startX, height));
                            break;
                    }
                }

                // A point with target T lives 2T + 2 frames, so the centred point sets the burst
                // length: layerHeight 6 gives 14 frames, about 1.1 s at 80 ms each.
                while (layer1Points.size() != 0 || layer2Points.size() != 0 || layer3Points.size() != 0 || layer4Points.size() != 0) {
                    lockCanvas();
                    drawBaseLine();
                    updateWavePoints(layer1Points, 1);
                    updateWavePoints(layer2Points, 2);
                    updateWavePoints(layer3Points, 3);
                    updateWavePoints(layer4Points, 4);
                    drawFrameContent();
                    unlockCanvas();

                    sleepFrame();
                }
            } else {
                // When not recording, a single static frame shows the baseline, progress and text
                // with no animation.
                lockCanvas();
                drawBaseLine();
                drawFrameContent();
                unlockCanvas();
            }
        }

        @Override
        public void run() {
            // Skips drawing when there is no progress bar and the window is unfocused;
            // setParentWindowFocusChanged queues redraws once focus returns.
            if(!drawProgressCircle && !windowFocused){
                Logger.logDebugWithTag(TAG,"No need to draw canvas");
                return;
            }
            try {
                switch (drawMode) {
                    case 0:
                        synchronized (surfaceHolder) {
                            drawWaveform();
                        }
                        break;
                }
            } catch (Exception e) {
                Log.i(TAG, "DrawLineTask get exception");
                e.printStackTrace();
            } finally {
                try {
                    // Only a frame left locked by an exception is posted here.
                    if (surfaceHolder != null && canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * One wave shape: startX is its offset from the centred position, and currentHeight moves
         * one step per frame toward targetHeight and then back below zero.
         */
        class WavePoint {
            int startX, targetHeight, currentHeight;
            boolean decaying;

            WavePoint(int point, int target) {
                startX = point;
                targetHeight = target;
                currentHeight = 0;
                decaying = false;
            }
        }
    }
}
