/*
 * Hosts two tabs, a catalog list and the bookmark list, each running its own activity. onCreate
 * reads the HistoryReadingSet from the launching intent and shows its book name as the heading. It
 * then passes the same object to both tab activities under BUNDLE_KEY_READING_SET, the key
 * BookMarkActivity reads it back with.
 */
package com.alrilio.voicebook.reading;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.alrilio.voicebook.R;
import com.alrilio.voicebook.utils.HistoryReadingSet;

/**
 * 此Activity用来显示目录和收藏的整体布局
 */
public class CatalogAndBookmarkActivity extends TabActivity
{

    /**
     * Inflates a tab indicator view and sets its label text.
     */
    private View createTabView(String name)
    {
        View view = getLayoutInflater().inflate(R.layout.tab_indicator_cataloglist_bookmark, null);
        TextView tv = (TextView) view.findViewById(R.id.title);
        tv.setText(name);
        return view;
    }

    /**
     * Tabs are added in a fixed order, catalog first with tag "0" and bookmarks second with tag
     * "1", each labelled from tabText at the matching index.
     */
    private void initTabs()
    {
        TabHost tabHost = getTabHost();
        TabHost.TabSpec tab_catalog = tabHost.newTabSpec("0");
        tab_catalog.setIndicator(createTabView(tabText[0]));
        Intent catalog_intent = new Intent(this, CatalogListActivity.class);
        catalog_intent.putExtra(BUNDLE_KEY_READING_SET, readingSet);
        tab_catalog.setContent(catalog_intent);
        tabHost.addTab(tab_catalog);
        TabHost.TabSpec tab_bookmark = tabHost.newTabSpec("1");
        tab_bookmark.setIndicator(createTabView(tabText[1]));
        Intent bookmark_intent = new Intent(this, BookMarkActivity.class);
        bookmark_intent.putExtra(BUNDLE_KEY_READING_SET, readingSet);
        tab_bookmark.setContent(bookmark_intent);
        tabHost.addTab(tab_bookmark);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The no-title feature is requested before super.onCreate and setContentView, because
        // window features must be set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_bookmark);
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        readingSet = b.getParcelable(BUNDLE_KEY_READING_SET);
        TextView reading_title = (TextView) findViewById(R.id.activity_title);
        reading_title.setText(readingSet.getBookName());
        initTabs();
    }

    private HistoryReadingSet readingSet;
    /**
     * Tab labels, "目录" (catalog) and "书签" (bookmarks), indexed to match initTabs.
     */
    private static final String[] tabText =
    { "目录", "书签" };
    /**
     * Extra key shared by this activity and the tab activities it launches, used to pass the
     * HistoryReadingSet.
     */
    public static final String BUNDLE_KEY_READING_SET = "HistoryRedingSet";
}
