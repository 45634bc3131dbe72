/*
 * Lists files and folders for choosing files to add, and marks the ones already in the reading
 * history; one selection state per row is kept in checkList. States are set at construction.
 * Folders get STATE_NONE, files whose absolute path appears in the history_reading table get
 * STATE_EXIST, and other files start as STATE_NOT_CHOOSE. Tapping a row's choose icon, or calling
 * selectAll, moves files between STATE_NOT_CHOOSE and STATE_CHOOSE and passes the whole state
 * array to the registered CheckStateChangeListener.
 */
package com.alrilio.voicebook;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrilio.voicebook.utils.DBHelper;

import java.io.File;
import java.util.List;

public class LocalBooksAdapter extends BaseAdapter {
    public static final int STATE_NONE = 0;
    public static final int STATE_NOT_CHOOSE = 1;
    public static final int STATE_CHOOSE = 2;
    public static final int STATE_EXIST = 3;

    private List<File> mArrayList;
    private LayoutInflater mInflater;
    /**
     * Parallel to mArrayList by index, holding one STATE_ constant per row; stays null when the
     * list is null or empty.
     */
    private int[] checkList;
    private CheckStateChangeListener listener;

    public LocalBooksAdapter(Context context, List<File> list) {
        mArrayList = list;

        // A null or empty list leaves checkList null, and selectAll checks for that.
        if (list != null && list.size() > 0) {
            checkList = new int[list.size()];
            for (int i = 0; i < checkList.length; i++) {
                File file = list.get(i);
                if (file.isDirectory()) {
                    checkList[i] = STATE_NONE;
                } else if (existInBookself(file)) {
                    checkList[i] = STATE_EXIST;
                } else {
                    checkList[i] = STATE_NOT_CHOOSE;
                }
            }
        }

        mInflater = LayoutInflater.from(context);
    }

    /**
     * Any history_reading row with this absolute path counts as present; the cursor is closed in
     * either case.
     */
    private boolean existInBookself(File file) {
        Cursor cursor = DBHelper.query("history_reading", null, "file_path=?",
                new String[] { file.getAbsolutePath() }, null, null, null);
        boolean result = false;

        if (cursor != null && cursor.moveToNext()) {
            result = true;
        }

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.local_books_item, null);
        }
        // A new holder is built on every call, so the child lookups run for recycled views too.
        final ViewHolder viewHolder = new ViewHolder();

        viewHolder.name = (TextView) convertView.findViewById(R.id.id_search_books_item_name);
        viewHolder.existInfo = (ImageView) convertView.findViewById(R.id.existInfo);
        viewHolder.icon = (ImageView) convertView.findViewById(R.id.id_search_books_item_icon);
        viewHolder.chooseIcon = (ImageView) convertView.findViewById(R.id.chooseIcon);

        // Only the two selectable states set the icon image. Folder and existing-file rows hide
        // the icon further down, so an image left over from a recycled row is not seen.
        if (checkList[position] == STATE_CHOOSE) {
            viewHolder.chooseIcon.setImageResource(R.drawable.checked);

        } else if (checkList[position] == STATE_NOT_CHOOSE) {
            viewHolder.chooseIcon.setImageResource(R.drawable.unchecked);
        }

        // set click listener
        viewHolder.chooseIcon.setOnClickListener(new OnClickListener() {

            // Toggles only between STATE_CHOOSE and STATE_NOT_CHOOSE; folder and existing-file
            // states are left as they are. The listener gets the adapter's own array, not a copy,
            // so any change it makes applies to the rows.
            @Override
            public void onClick(View v) {
                // switch state
                if (checkList[position] == STATE_CHOOSE) {
                    checkList[position] = STATE_NOT_CHOOSE;
                } else if (checkList[position] == STATE_NOT_CHOOSE) {
                    checkList[position] = STATE_CHOOSE;
                }
                if (checkList[position] == STATE_CHOOSE) {
                    viewHolder.chooseIcon.setImageResource(R.drawable.checked);
                } else if (checkList[position] == STATE_NOT_CHOOSE) {
                    viewHolder.chooseIcon.setImageResource(R.drawable.unchecked);
                }
                
                if(listener != null) {
                    listener.checkStateChange(checkList);
                }
            }
        });

        // The tag is the row's File, so the file can be read back from the view.
        convertView.setTag(mArrayList.get(position));

        String str = mArrayList.get(position).getName();
        // Strips a lowercase ".txt" suffix of 4 characters, for display only; other names are
        // shown in full.
        if (str.endsWith(".txt")) {
            str = str.substring(0, str.length() - 4);
        }
        viewHolder.name.setText(str);

        if (mArrayList.get(position).isDirectory()) {
            viewHolder.icon.setImageResource(R.drawable.ic_folder);
            viewHolder.chooseIcon.setVisibility(View.INVISIBLE);
            viewHolder.existInfo.setVisibility(View.INVISIBLE);

        } else {
            viewHolder.icon.setImageResource(R.drawable.ic_file);
            if (checkList[position] == STATE_EXIST) {
                viewHolder.chooseIcon.setVisibility(View.INVISIBLE);
                viewHolder.existInfo.setVisibility(View.VISIBLE);
            } else {
                viewHolder.chooseIcon.setVisibility(View.VISIBLE);
                viewHolder.existInfo.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    public void onCheckStateChange(CheckStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Toggles all rows. The first pass chooses every unchosen file, and only if it changed nothing
     * does the second pass unchoose every chosen file. With three files, one chosen and two not,
     * one call chooses all three and a second call clears all three. Existing-file and folder rows
     * are never changed.
     */
    public void selectAll() {
        if (checkList != null) {
            boolean add = true;

            final int length = checkList.length;
            for (int i = 0; i < length; i++) {
                if (mArrayList.get(i).isFile() && checkList[i] == STATE_NOT_CHOOSE) {
                    checkList[i] = STATE_CHOOSE;
                    
                    // mark state
                    add = false; 
                }
            }

            // everything was already chosen: clear the selection instead
            if (add) {
                for (int i = 0; i < length; i++) {
                    if (checkList[i] == STATE_CHOOSE) {
                        checkList[i] = STATE_NOT_CHOOSE;
                    }
                }
            }

            notifyDataSetChanged();

            if (listener != null) {
                listener.checkStateChange(checkList);
            }
        }
    }

    /**
     * Receives the adapter's checkList after every icon toggle and every selectAll call.
     */
    public interface CheckStateChangeListener {
        void checkStateChange(int[] state);
    }

    private class ViewHolder {
        TextView name;
        ImageView icon;
        ImageView chooseIcon;
        ImageView existInfo;
    }
}
