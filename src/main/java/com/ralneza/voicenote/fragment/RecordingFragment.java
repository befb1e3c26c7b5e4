/*
 * Drives the recording page. It sends its record, stop and tag taps to MainActivity and redraws
 * the buttons, timer, voice line and tag list from that activity's recorder. updateTimer re-posts
 * itself every second on a Handler while the recorder state counts as running. refreshTagList
 * resizes and refills the tag list from the recorder's tag-time set, and deleting a tag can be
 * undone from a Snackbar. A global-layout listener and the window-focus flag together push the
 * current view heights to the voice line after layout changes. Focus changes must be forwarded
 * through onWindowFocusChanged.
 */
package com.ralneza.voicenote.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralneza.voicenote.MainActivity;
import com.ralneza.voicenote.R;
import com.ralneza.voicenote.adapter.TagListAdapter;
import com.ralneza.voicenote.util.Logger;
import com.ralneza.voicenote.voiceview.VoiceLineView;

import java.util.LinkedHashSet;

/**
 * Fragment to host voice note recording activities.
 *
 */
public class RecordingFragment extends Fragment implements
        View.OnClickListener,
        TagListAdapter.OnTagDeleteListener {

    private static final String TAG = RecordingFragment.class.getSimpleName();

    private Context appContext;
    private MainActivity mainActivity;
    private VoiceLineView voiceLineView;
    private ImageView recordButton, stopButton, tagButton;
    private ListView tagList;
    private ViewTreeObserver treeObserver;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private TagListAdapter tagAdapter;
    private View tagListDivider, recordInfoLayout, topLayout;
    private String timeFormat;

    /**
     * Set only by onWindowFocusChanged. It decides whether the layout listener posts
     * voiceLineRunnable.
     */
    private boolean windowFocused = false;
    private int tagItemHeight, maxVisibleTags;
    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * fragment, so the runnables below run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Runs one timer update. updateTimer posts this again while the recorder is running, which
     * forms a one-second loop.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimer();
        }
    };

    Runnable voiceLineRunnable = new Runnable() {
        @Override
        public void run() {
            // The voice line gets the focus flag and the combined height of itself and the tag
            // list.
            int topLayoutHeight = voiceLineView.getHeight();
            int tagListHeight = tagList.getHeight();
            voiceLineView.setParentWindowFocusChanged(windowFocused,
                    (topLayoutHeight + tagListHeight));
        }
    };

    /**
     * Activities that host this fragment implement this so the fragment can register itself once
     * its view exists.
     */
    public interface RecordingHost {
        void registerRecordingFragment(Fragment fragment);

    }

    public static RecordingFragment newInstance() {
        Bundle args = new Bundle();
        RecordingFragment fragment = new RecordingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tagItemHeight = getResources().getDimensionPixelSize(R.dimen.tag_list_item_height);
        maxVisibleTags = getResources().getInteger(R.integer.tag_list_max_visible_count);
        appContext = getActivity().getApplicationContext();
        mainActivity = (MainActivity)getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recording_page,
                container, false);

        initViews(view);

        // If the activity is not a RecordingHost, the ClassCastException is printed and the view
        // is still returned without registering.
        try {
            ((RecordingHost)getActivity()).registerRecordingFragment(this);
        } catch(ClassCastException cce) {
            cce.printStackTrace();
        }
        return view;
    }

    /**
     * Each button only calls back into MainActivity. The recording logic itself lives there.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.recordButton:
                mainActivity.onRecordClicked();
                break;
            case R.id.stopButton:
                mainActivity.onStopClicked();
                break;
            case R.id.tagButton:
                mainActivity.onTagClicked();
                break;
            default:
                break;
        }
    }

    private void initViews(View view) {
        recordButton = (ImageView) view.findViewById(R.id.recordButton);
        stopButton = (ImageView) view.findViewById(R.id.stopButton);
        recordButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);

        tagButton = (ImageView) view.findViewById(R.id.tagButton);
        tagButton.setOnClickListener(this);
        tagList = (ListView) view.findViewById(R.id.tagList);

        // The adapter is built with the default mode, so it reads the list that setTagTimes
        // supplies rather than a cursor.
        tagAdapter = new TagListAdapter(appContext);
        tagAdapter.setOnTagDeleteListener(this);
        tagList.setAdapter(tagAdapter);

        tagListDivider = view.findViewById(R.id.tag_list_divider);

        timeFormat = getResources().getString(R.string.timer_format_hour);

        voiceLineView = (VoiceLineView) view.findViewById(R.id.voiceLine_record);

        recordInfoLayout = view.findViewById(R.id.recordInfoLayout);
        topLayout = view.findViewById(R.id.topLayout);
        try {
            treeObserver = tagList.getViewTreeObserver();
            // Fires on every layout pass. While focused it re-posts voiceLineRunnable, so the
            // voice line gets new heights after the tag list is resized.
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (windowFocused) {
                        handler.post(voiceLineRunnable);
                    }
                }
            };
            treeObserver.addOnGlobalLayoutListener(layoutListener);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.logDebugWithTag(TAG, "onWindowFocusChanged: " + hasFocus);

        windowFocused = hasFocus;
        if (windowFocused) {
            handler.post(voiceLineRunnable);
        }
    }

    public void resetTimeText() {
        String timeText = String.format(timeFormat,0,0,0);
        if (voiceLineView != null) {
            voiceLineView.setTimeText(timeText);
        }
    }

    /**
     * Cases 0, 1 and 4 each set their own button states. Any other value leaves the buttons as
     * they are, but the timer and tag list are still refreshed below.
     */
    public void updateRecordButtons(int index) {
        try {
            switch (index) {
                case 0:
                    recordButton.setEnabled(true);
                    recordButton.setBackgroundResource(R.drawable.start_btn);
                    // The record button takes focus only when the recorder reports a duration of
                    // 0.
                    if(mainActivity.getRecorder().getDurationSeconds() == 0) {
                        recordButton.setFocusable(true);
                        recordButton.requestFocus();
                    }
                    stopButton.setEnabled(false);
                    tagButton.setEnabled(false);
                    break;

                case 1:
                    recordButton.setBackgroundResource(R.drawable.pause_btn);
                    recordButton.setEnabled(true);

                    stopButton.setBackgroundResource(R.drawable.stop_btn);
                    stopButton.setEnabled(true);

                    tagButton.setEnabled(true);
                    break;

                case 4:
                    recordButton.setBackgroundResource(R.drawable.start_btn);
                    recordButton.setEnabled(true);

                    stopButton.setBackgroundResource(R.drawable.stop_btn);
                    stopButton.setEnabled(true);

                    tagButton.setEnabled(false);
                    break;

                default:
                    break;
            }
            // Runs after every case, so it restarts the one-second loop whenever the recorder is
            // in a running state.
            updateTimer();
            refreshTagList();
        }catch (NullPointerException e){
            Logger.logErrorWithTag(TAG, "ImageView became null.");
            e.printStackTrace();
        }
    }

    private void updateTimer() {
        if (mainActivity.getRecorder() != null) {
            int state = mainActivity.getRecorder().getRecorderState();
            // states in which the timer keeps ticking
            boolean timerRunning = (state == 1 ||
                    state == 2 ||
                    state == 4);

            // Running states show elapsed time. Any other state shows the total duration.
            long elapsedSeconds = timerRunning
                    ? mainActivity.getRecorder().getElapsedSeconds()
                    : mainActivity.getRecorder().getDurationSeconds();

            // For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds.
            long hours = elapsedSeconds / 3600;
            long minutes = elapsedSeconds % 3600 / 60;
            long seconds = elapsedSeconds % 60;
            String timeText = String.format(timeFormat, hours, minutes, seconds);

            if (voiceLineView != null) {
                voiceLineView.setTimeText(timeText);
                voiceLineView.setTitleText(mainActivity.getRecorder().getRecordingFileName());
            }
            if(timerRunning) {
                // Removing first keeps only one pending tick, even when updateRecordButtons calls
                // this repeatedly.
                handler.removeCallbacks(timerRunnable);
                handler.postDelayed(timerRunnable, 1000);
            }
        }
    }

    public void refreshTagList() {
        if(tagList != null) {
            // The set is read from the recorder on every refresh, so edits made elsewhere show up
            // on the next call.
            LinkedHashSet<Long> tagTimes = mainActivity.getRecorder().getTagTimes();
            if (tagTimes != null && tagTimes.size() > 0) {
                tagListDivider.setVisibility(View.VISIBLE);
                tagList.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams lp = tagList.getLayoutParams();
                // The list grows with the tag count up to maxVisibleTags rows. For example, with a
                // cap of 5 and an item height of 48 px, 7 tags give 240 px.
                lp.height = Math.min(tagTimes.size(), maxVisibleTags) * tagItemHeight;
                tagList.setLayoutParams(lp);
                tagAdapter.setTagTimes(tagTimes);
            } else {
                // INVISIBLE keeps the views' space in the layout, unlike GONE.
                tagListDivider.setVisibility(View.INVISIBLE);
                tagList.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void updateVoiceLevel(boolean recording, int maxAmplitude) {
        double volume = 0;
        // The amplitude is scaled by 100 and converted to decibels. An amplitude of 1000 gives
        // log10(10)*20 = 20. Any amplitude of 100 or less leaves volume at 0.
        double ratio = maxAmplitude / 100.0;

        if (ratio > 1)
            volume = 20 * Math.log10(ratio);

        if (voiceLineView != null)
            voiceLineView.setRecording(recording, (int) volume);
    }

    @Override
    public void onDeleteTag(final int position) {
        if(tagAdapter != null) {
            // The adapter maps the row position back to a time, because its display order is
            // reversed.
            final long time = tagAdapter.getTagTime(position);
            final LinkedHashSet<Long> tagTimes = mainActivity.getRecorder().getTagTimes();
            // The time is removed from the set the recorder returns, then the list is redrawn from
            // that set.
            if(tagTimes != null && tagTimes.contains(time)) {
                tagTimes.remove(time);
                refreshTagList();
                // The Snackbar is shown only while the view exists. The tag is removed either way.
                if(getView() != null) {
                    Snackbar sb = Snackbar.make(getView(),
                            R.string.delete_flag,
                            Snackbar.LENGTH_LONG).
                            setAction(R.string.undo, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The time is added back to the set. The adapter sorts before
                                    // display, so the tag returns to its earlier row.
                                    tagTimes.add(time);
                                    refreshTagList();
                                }
                            });
                    sb.show();
                }
            }
        }
    }

    public void setButtonsEnabled(boolean enabled) {
        // Only record and stop are toggled. tagButton keeps its state.
        recordButton.setEnabled(enabled);
        stopButton.setEnabled(enabled);
    }

    /**
     * 0 acts as a tap on record and 1 as a tap on stop. Both go through onClick, exactly like a
     * real tap.
     */
    public void clickButton(int index) {
        switch (index) {
            case 0:
                onClick(recordButton);
                break;
            case 1:
                onClick(stopButton);
                break;
            default:
                break;
        }
    }

    public void setVoiceLineVisibility(int visibility) {
        if(voiceLineView != null)
            voiceLineView.setVisibility(visibility);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView adds a new listener for the new view, so this one goes with its view.
        tagList.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending tick so the timer loop stops with the fragment.
        if(handler != null)
            handler.removeCallbacks(timerRunnable);
        System.gc();
    }

    public void setVoiceLineEnabled(boolean enabled) {
        if(voiceLineView != null)
            voiceLineView.enableDrawTimeText(enabled);
    }
}
