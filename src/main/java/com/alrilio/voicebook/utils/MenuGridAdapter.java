/*
 * BaseAdapter for a menu grid. The icon array sets the cell count, and each cell's label is taken
 * from the label array by the same index. Labels come either as strings or as string ids, which
 * are resolved once at construction. getView reuses recycled cells and resets both the icon and
 * the label, so no stale content shows.
 */
package com.alrilio.voicebook.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrilio.voicebook.R;

/**
 * Cells of a popup menu grid: an icon over a label. An icon id of -1 leaves its cell blank.
 */
public class MenuGridAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    /**
     * Drives getCount: the grid has one cell per icon, and labels are matched to icons by index.
     */
    private int[] mIcons;

    /**
     * May be shorter than mIcons; cells past its end get an empty label.
     */
    private String[] mLabels;

    public MenuGridAdapter(Context context, int[] icons, String[] labels) {
        mInflater = LayoutInflater.from(context);
        mIcons = icons;
        mLabels = labels;
    }

    /**
     * Labels given as string ids; -1 is a blank label.
     */
    public MenuGridAdapter(Context context, int[] icons, int[] labelIds) {
        // Delegates with an empty array of the right length, then fills that same array in place,
        // because mLabels now refers to it.
        this(context, icons, new String[labelIds.length]);
        for (int i = 0; i < labelIds.length; i++) {
            // Ids are resolved now, so labels use the strings the context gives at construction
            // and do not change later.
            mLabels[i] = labelIds[i] == -1 ? "" : context.getString(labelIds[i]);
        }
    }

    @Override
    public int getCount() {
        return mIcons.length;
    }

    @Override
    public Object getItem(int position) {
        // The position serves as both the item and the id, so click handlers get the cell index,
        // e.g. 2 for the third icon.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates only when the grid offers no recycled cell. Without a parent attach, the parent
        // still supplies layout params.
        if (view == null) {
            view = mInflater.inflate(R.layout.menu_item, parent, false);
        }
        ImageView icon = (ImageView) view.findViewById(R.id.id_menu_item_icon);
        TextView name = (TextView) view.findViewById(R.id.id_menu_item_name);
        if (mIcons[position] == -1) {
            // Clearing the drawable matters on a reused view, or that view's previous icon would
            // remain.
            icon.setImageDrawable(null);
        } else {
            icon.setImageResource(mIcons[position]);
        }
        // With 4 icons and 3 labels, the fourth cell gets an empty label instead of an index
        // error.
        name.setText(position < mLabels.length ? mLabels[position] : "");
        return view;
    }
}
