/*
 * Lets the user tick rows of the download_list table and delete the ticked downloads through the
 * bound download service. onCreate starts and binds the service. Once the binder arrives,
 * setListAdapter queries the table, resets every returned id to unticked in the shared mSelections
 * map and hands the cursor to TextDeleteAdapter, which draws each row's checkbox from that map.
 * Row clicks and the select-all button only flip map values, update the button icon and redraw,
 * while the delete button sends each ticked id to the service and then requeries. An EXIT_APP
 * broadcast closes the screen.
 */
package com.alrilio.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.sinovoice.util.debug.JTLog;
import com.alrilio.voicebook.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class DownloadDeleteActivity extends Activity implements DownloadConsts, View.OnClickListener {
    private final String TAG = "DownloadDeleteActivity";
    private Context mContext;

    private ListView mListView;
    private ImageButton btnSelectAll;
    private TextDeleteAdapter mAdapter;

    /**
     * Keyed by the row id read from column 0 of download_list, valued by whether that row is
     * ticked. It is static so the static nested adapter can read it; it is created in onCreate and
     * set to null in onDestroy.
     */
    private static HashMap<Integer, Boolean> mSelections;

    private SQLiteDatabase mDB;
    private Cursor mCursor;
    /**
     * Null until onServiceConnected delivers the binder, so code that uses it checks it or runs
     * only after the bind.
     */
    private DownloadServiceControl mServiceControl;

    /**
     * The base class binds no columns, because the from and to arrays are empty; bindView fills
     * the checkbox image and the name by hand.
     */
    private static class TextDeleteAdapter extends SimpleCursorAdapter {

        public TextDeleteAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c, new String[] {}, new int[] {});
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            ImageView img = (ImageView) view.findViewById(R.id.id_text_delete_item_selection);
            TextView textName = (TextView) view.findViewById(R.id.id_text_delete_item_name);

            // Column 0 is taken as the row id, the same key setListAdapter stores in mSelections
            // and onItemClick reads back from the view tag.
            int id = cursor.getInt(0);
            String name = cursor.getString(cursor.getColumnIndex("name"));
            int position = cursor.getPosition();

            boolean isSelect = false;
            // 如果数据集合中没有使用该key,则获取不到值,自动赋值为false
            if (mSelections.get(id) == null) {
                mSelections.put(id, isSelect);
            } else {
                isSelect = mSelections.get(id);
            }
            if (isSelect) {
                img.setImageResource(R.drawable.checked);
            } else {
                img.setImageResource(R.drawable.unchecked);
            }
            textName.setTextColor(Color.BLACK);
            textName.setText(name);
            view.setTag(id);// 把文本的Id存放在View的Tag值中
        }
    }

    /**
     * 删除选中的文本
     */
    private void deleteText() {
        Iterator<Integer> iter = mSelections.keySet().iterator();// 集合的迭代器接口
        while (iter != null && iter.hasNext()) {// 若hasNext()为false的话,就说明集合中的元素已经全部迭代出来了
            int id = iter.next();
            // Only ticked ids reach the service, which stops any running task for the id and
            // removes its row from download_list; while mServiceControl is still null every
            // deletion is skipped.
            if (mSelections.get(id) && mServiceControl != null) {
                mServiceControl.deleteDownload(id);
            }
        }
    }

    /**
     * 判断当前全部文本列表是否都是选择状态
     * 
     * @return true - 全部选择;false - 没有全部选择
     */
    private boolean isAllSelected() {
        // An empty map yields true, for example when the table has no rows; the select-all button
        // is disabled in that case.
        Set<Integer> setKey = mSelections.keySet();
        for (Iterator<Integer> iter = setKey.iterator(); iter != null && iter.hasNext();) {
            int id = iter.next();
            if (!mSelections.get(id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 全部选择
     */
    private void selectAll() {
        Iterator<Integer> iter = mSelections.keySet().iterator();
        while (iter != null && iter.hasNext()) {
            int id = iter.next();
            mSelections.put(id, true);
        }
    }

    /**
     * 取消全部选择
     */
    private void unselectAll() {
        Iterator<Integer> iter = mSelections.keySet().iterator();
        while (iter != null && iter.hasNext()) {
            int id = iter.next();
            mSelections.put(id, false);
        }
    }

    /**
     * Reloads the whole table: the old cursor is closed first, then each returned id is put into
     * mSelections as false, so a requery after a delete or a resume starts with nothing ticked. It
     * needs mListView and btnSelectAll already looked up, which is why it runs from
     * onServiceConnected and from onResume only once bound.
     */
    private void setListAdapter() {
        if (mCursor != null) {
            mCursor.close();
        }

        mAdapter = null;
        // All columns, with no filter or sort order, so rows appear in the database's default
        // order.
        mCursor = mDB.query("download_list", null, null, null, null, null, null);

        while (mCursor != null && mCursor.moveToNext()) {
            int id = mCursor.getInt(0);
            mSelections.put(id, false);

        }

        mAdapter = new TextDeleteAdapter(this, R.layout.download_delete_item, mCursor);
        mListView.setAdapter(mAdapter);

        // Every check was just cleared, so the icon is reset to "select all"; with no rows the
        // button is also disabled.
        btnSelectAll.setImageResource(R.drawable.btn_text_select_all);
        btnSelectAll.setContentDescription(getResources().getString(R.string.content_description_select_all));
        if (mAdapter.getCount() == 0) {
            btnSelectAll.setEnabled(false);
        } else {
            btnSelectAll.setEnabled(true);
        }
    }

    /**
     * Connection callbacks run on the main thread after onCreate has returned, so the views that
     * setListAdapter touches are already looked up.
     */
    private ServiceConnection serviceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works because the service returns its own in-process Binder, which
            // implements DownloadServiceControl.
            mServiceControl = (DownloadServiceControl) service;

            setListAdapter();
            JTLog.i(TAG, "Service Conn");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            JTLog.i(TAG, "Service disConn");
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.id_text_delete_select:// 全部选择/取消
            // If every row is ticked the press clears them all, otherwise it ticks them all; with
            // 3 rows and 2 ticked, for example, the third is ticked too. The icon then offers the
            // opposite action.
            if (isAllSelected()) {
                unselectAll();
                btnSelectAll.setImageResource(R.drawable.btn_text_select_all);
                btnSelectAll.setContentDescription(getResources().getString(R.string.content_description_select_all));
            } else {
                selectAll();
                btnSelectAll.setImageResource(R.drawable.btn_text_unselect_all);
                btnSelectAll.setContentDescription(getResources()
                        .getString(R.string.content_description_unselect_all));
            }
            // bindView reads mSelections while drawing, so a map change shows only after this
            // redraw.
            mAdapter.notifyDataSetChanged();
            break;
        case R.id.id_text_delete_delete:// 删除选择的文本
            // Deletes first, then requeries so the removed rows disappear and every check is
            // reset.
            deleteText();
            setListAdapter();
            break;
        case R.id.id_btn_back:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置无标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_delete_list);
        mContext = getApplicationContext();
        // Kept open for the activity's lifetime and closed in onDestroy.
        mDB = new DownloadDBHelper(mContext).getWritableDatabase();

        mSelections = new HashMap<Integer, Boolean>();

        // Starting the service before binding keeps it running after this screen unbinds, so
        // downloads go on.
        Intent intent = new Intent(mContext, DownloadService.class);
        this.startService(intent);
        bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);

        mListView = (ListView) findViewById(R.id.id_text_delete_list);
        mListView.setItemsCanFocus(false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mSelections is set to null in onDestroy, so a late click does nothing.
                if (mSelections == null) {
                    return;
                }
                // 改变ListView的选择状态
                int downloadId = (Integer) view.getTag();
                // The tag set in bindView gives the row id; after flipping it, the button icon is
                // chosen by checking whether all rows are now ticked.
                boolean status = mSelections.get(downloadId);
                mSelections.put(downloadId, !status);

                if (isAllSelected()) {
                    btnSelectAll.setImageResource(R.drawable.btn_text_unselect_all);
                    btnSelectAll.setContentDescription(getResources().getString(
                            R.string.content_description_unselect_all));
                } else {
                    btnSelectAll.setImageResource(R.drawable.btn_text_select_all);
                    btnSelectAll.setContentDescription(getResources().getString(R.string.content_description_select_all));
                }

                mAdapter.notifyDataSetChanged();

            }
        });
        btnSelectAll = (ImageButton) findViewById(R.id.id_text_delete_select);
        btnSelectAll.setOnClickListener(this);
        findViewById(R.id.id_text_delete_delete).setOnClickListener(this);
        findViewById(R.id.id_btn_back).setOnClickListener(this);

        registBroadcast();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes what onCreate and setListAdapter set up: the binding, the cursor, the database,
        // the selection map and finally the receiver.
        unbindService(serviceConn);
        if (mCursor != null) {
            mCursor.close();
        }

        if (mDB != null) {
            mDB.close();
        }

        if (mSelections != null) {
            mSelections.clear();
            mSelections = null;
        }

        unregistBroadcast();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the paused session to the analytics agent, paired with the call in onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Requeries on return so rows changed elsewhere appear; before the first bind this is
        // skipped, and onServiceConnected loads the list instead.
        if (mServiceControl != null) {
            setListAdapter();
        }
    }

    /**
     * The window title bar is removed in onCreate, so titles are written into the layout's own
     * title TextView.
     */
    @Override
    public void setTitle(CharSequence title) {
        ((TextView) this.findViewById(R.id.title)).setText(title);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any part of the app can close this screen by sending this action.
            if ("com.sinovoice.action.EXIT_APP".equals(action)) {
                finish();
            }
        }
    };

    private void registBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sinovoice.action.EXIT_APP");
        registerReceiver(receiver, filter);
    }

    private void unregistBroadcast() {
        unregisterReceiver(receiver);
    }

}
