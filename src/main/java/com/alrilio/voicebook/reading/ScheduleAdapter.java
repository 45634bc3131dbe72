/*
 * Fixed list of stop-listening durations with at most one checked row. choose moves the check and
 * redraws the list, and getSelectedItemValue turns the checked row back into minutes.
 */
package com.alrilio.voicebook.reading;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrilio.voicebook.R;

/**
 * 定时停止听书的时间选项(分钟), 同一时间最多选中一项.
 */
public class ScheduleAdapter extends BaseAdapter {

    /**
     * Minutes per row, in display order; row positions index directly into this array.
     */
    private static final int[] SCHEDULE_MINUTES = { 15, 30, 45, 60, 90, 120 };

    private LayoutInflater inflater;
    /** 选中项的位置, -1表示没有选中 */
    private int selectedPosition = -1;

    public ScheduleAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * 选中一项, -1表示全部不选
     */
    public void choose(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * @return 选中项的分钟数, 没有选中时返回-1
     */
    public int getSelectedItemValue() {
        // Any position outside the array, including -1 from choose(-1), counts as no selection.
        if (selectedPosition < 0 || selectedPosition >= SCHEDULE_MINUTES.length) {
            return -1;
        }
        return SCHEDULE_MINUTES[selectedPosition];
    }

    @Override
    public int getCount() {
        return SCHEDULE_MINUTES.length;
    }

    @Override
    public Object getItem(int position) {
        return SCHEDULE_MINUTES[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.schedule_item, null);
        }
        // Recycled rows get both label and icon reset, so a reused view never keeps another row's
        // check state.
        int minutes = SCHEDULE_MINUTES[position];
        // Whole hours are shown in hours, everything else in minutes: 60 gives "1小时", 90 gives
        // "90分钟", 120 gives "2小时".
        String label = minutes % 60 == 0 ? minutes / 60 + "小时" : minutes + "分钟";
        ((TextView) convertView.findViewById(R.id.schedule_label)).setText(label);
        ((ImageView) convertView.findViewById(R.id.schedule_choose_icon))
                .setImageResource(position == selectedPosition ? R.drawable.checked : R.drawable.unchecked);
        return convertView;
    }
}
