/*
 * Builds the two pages of a view pager and acts as the activity's single route to them. The
 * constructor creates one recording fragment and one list fragment, and getItem hands those same
 * instances to the pager. Every forwarder reaches its page by a fixed index and casts it to that
 * page's type. So the position of each fragment in the list is the contract that all forwarders
 * rely on.
 */
package com.ralneza.voicenote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralneza.voicenote.R;
import com.ralneza.voicenote.fragment.RecordListFragment;
import com.ralneza.voicenote.fragment.RecordingFragment;
import com.ralneza.voicenote.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Page adapter to host two fragments.
 *
 */
public class RecordPagerAdapter extends FragmentPagerAdapter {

    public static final String TAG = RecordPagerAdapter.class.getSimpleName();

    private Context context;

    /**
     * getPageTitle indexes this array by page position, so entry i labels page i.
     */
    private int [] titleIds = {R.string.recording,
                                R.string.fih_voicenote_recorder_list,
                                R.string.recording,
    };

    /**
     * The order is fixed: index 0 holds the RecordingFragment and index 1 holds the
     * RecordListFragment. Each forwarder below casts by index, so reordering or inserting pages
     * would make those casts fail.
     */
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * The fragments are created once, here, so each forwarded call reaches the same instances that
     * getItem gives the pager.
     */
    public RecordPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;

        fragments.add(RecordingFragment.newInstance());
        fragments.add(RecordListFragment.newInstance());

        Logger.logDebugWithTag(TAG, "Create and add new fragment into list: " + fragments.size());
    }

    @Override
    public CharSequence getPageTitle(int pos) {
        // pos is used directly as an array index, with no range check.
        return context.getResources().getString(titleIds[pos]);
    }

    @Override
    public Fragment getItem(int i) {
        // Returns null for any index at or past the end of the list instead of throwing.
        return (i < fragments.size()) ? fragments.get(i) : null;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * This and the forwarders that follow it cast index 0 to RecordingFragment and pass the call
     * and its arguments through unchanged.
     */
    public void setRecordingWindowFocus(boolean inFocus) {
        ((RecordingFragment)fragments.get(0)).onWindowFocusChanged(inFocus);
    }

    public void resetRecordingTime() {
        ((RecordingFragment)fragments.get(0)).resetTimeText();
    }

    public void clickRecordingButton(int type) {
        ((RecordingFragment)fragments.get(0)).clickButton(type);
    }
    public void refreshTagList() {
        ((RecordingFragment)fragments.get(0)).refreshTagList();
    }

    public void updateRecordingButtons(int type) {
        ((RecordingFragment)fragments.get(0)).updateRecordButtons(type);
    }

    public void setRecordingButtonsEnabled(boolean enabled) {
        ((RecordingFragment)fragments.get(0)).setButtonsEnabled(enabled);
    }

    public void updateVoiceLevel(boolean inRecording, int amp) {
        ((RecordingFragment)fragments.get(0)).updateVoiceLevel(inRecording, amp);
    }

    public void setVoiceLineEnabled(boolean enabled) {
        ((RecordingFragment)fragments.get(0)).setVoiceLineEnabled(enabled);
    }

    public void setVoiceLineVisibility(int visibility) {
        ((RecordingFragment)fragments.get(0)).setVoiceLineVisibility(visibility);
    }

    /**
     * Forwarders to page 1.
     */
    public void setRecordCursor(Cursor data) {
        ((RecordListFragment)fragments.get(1)).setRecordCursor(data);
    }

    public void loadRecords() {
        ((RecordListFragment)fragments.get(1)).loadRecords();
    }

    public void setPhoneRecordCursor(Cursor data) {
        ((RecordListFragment)fragments.get(1)).setPhoneRecordCursor(data);
    }

    public void stopListPlayback() {
        ((RecordListFragment)fragments.get(1)).stopPlayback();
    }

    public void exitEditMode() {
        ((RecordListFragment)fragments.get(1)).exitEditMode();

    }

    /**
     * The count comes straight from the list fragment. The adapter keeps no count of its own.
     */
    public int getRecordCount() {
        return ((RecordListFragment)fragments.get(1)).getRecordCount();
    }

    public void toggleSelectAll() {
        ((RecordListFragment)fragments.get(1)).toggleSelectAll();
    }

    public void shareSelected() {
        ((RecordListFragment)fragments.get(1)).shareSelected();
    }

    public void showRenameDialog() {
        ((RecordListFragment)fragments.get(1)).showRenameDialog();
    }

    public void showDeleteDialog() {
        ((RecordListFragment)fragments.get(1)).showDeleteDialog();
    }

    public void showRingtoneDialog() {
        ((RecordListFragment)fragments.get(1)).showRingtoneDialog();
    }

    @Override
    public Parcelable saveState() {
        // No pager state is saved, so the pager gets nothing back to restore.
        return null;
    }

    public Fragment getFragment(int pos){
        // Unlike getItem, this has no range check: any index outside 0..size-1 throws
        // IndexOutOfBoundsException from the list.
        return fragments.get(pos);
    }
}
