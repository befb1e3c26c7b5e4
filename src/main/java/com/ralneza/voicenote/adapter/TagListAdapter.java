/*
 * Feeds a list of tag times to a ListView, from either of two sources picked by the mode set in
 * the constructor. In mode 1 rows come from a cursor's tag_time column in cursor order. In any
 * other mode they come from an in-memory list, sorted ascending and shown newest first. Each row
 * shows a countdown index, the time split into hours, minutes and seconds, and a delete button.
 * The delete button reports the row position to a registered listener.
 */
package com.ralneza.voicenote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralneza.voicenote.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

public class TagListAdapter extends BaseAdapter {

    /**
     * Used when mode is not 1. setTagTimes keeps it sorted ascending.
     */
    private ArrayList<Long> tagTimes = new ArrayList<>();
    /**
     * Read only in mode 1.
     */
    private Cursor cursor;
    private int timeColumn;
    private String timeFormat;
    private LayoutInflater inflater;
    /**
     * 1 selects the cursor as the source. Any other value, including the default 0, selects
     * tagTimes.
     */
    private int mode;
    private OnTagDeleteListener deleteListener;

    public TagListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        timeFormat = context.getResources().getString(R.string.timer_format_hour);
        mode= 0;
    }

    public TagListAdapter(Context context, int tagMode) {
        this(context);
        mode = tagMode;
    }

    /**
     * Copies the set into a new list and sorts it, so the set's own order has no effect. For
     * example, {30, 5, 12} becomes [5, 12, 30].
     */
    public void setTagTimes(LinkedHashSet<Long> times) {
        tagTimes = new ArrayList<Long>(times);
        Collections.sort(tagTimes);
        notifyDataSetChanged();
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        // Resolved once per cursor; it is -1 if the cursor is null or lacks a tag_time column.
        timeColumn = this.cursor != null ? this.cursor.getColumnIndex("tag_time") : -1;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        if(mode == 1) {
            if(cursor != null)
                count = cursor.getCount();
        } else {
            if(tagTimes != null)
                count = tagTimes.size();
        }
        return count;
    }

    /**
     * In list mode the position is mirrored so the largest time comes first. With [5, 12, 30],
     * position 0 reads index 3-0-1=2 and gives 30, and position 2 gives 5.
     */
    public Long getTagTime(int position) {
        Long time = null;
        int count = getCount();
        if(mode == 1) {
            if(cursor != null) {
                // In cursor mode rows keep cursor order with no mirroring. Moving the cursor here
                // changes its shared position as a side effect.
                cursor.moveToPosition(position);
                time = cursor.getLong(timeColumn);
            }
        } else {
            if(tagTimes != null) {
                time = tagTimes.get(count - position - 1);
            }
        }
        return time;
    }

    @Override
    public Object getItem(int position) {
        return getTagTime(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(tagTimes == null) {
            return null;
        }

        ViewHolder viewHolder;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.tag_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.indexText = (TextView) convertView.findViewById(R.id.index);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.time);
            viewHolder.deleteButton = (ImageView) convertView.findViewById(R.id.delete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The index label counts down: with 3 tags, position 0 shows "3" and position 2 shows "1".
        // This matches the mirrored time order.
        int count = getCount();
        viewHolder.indexText.setText(String.valueOf(count - position));

        long tagTime = getTagTime(position);
        // The value is split as seconds. For example, 3725 gives 1 hour, 2 minutes and 5 seconds,
        // which are passed to the timer_format_hour pattern.
        String timeText = String.format(timeFormat,
                tagTime / 3600, tagTime % 3600 / 60, tagTime % 60);

        viewHolder.timeText.setText(timeText);
        // The listener is set on every bind, because a recycled row would otherwise still report
        // the position it had before.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View view) {
                if(deleteListener != null) {
                   deleteListener.onDeleteTag(position);
                }
            }
        });
        return convertView;
    }

    private class ViewHolder {
        TextView indexText;
        TextView timeText;
        ImageView deleteButton;
    }

    /**
     * Receives the adapter position, not the time. Callers map it back with getTagTime.
     */
    public interface OnTagDeleteListener {
        void onDeleteTag(int position);
    }

    public void setOnTagDeleteListener(OnTagDeleteListener listener) {
        deleteListener = listener;
    }
}
