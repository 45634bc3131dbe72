/*
 * Sets the channel and rank values that BookListActivity uses in onInit for the newest-books list.
 */
package com.alrilio.voicebook.tianyi;

/**
 * 天翼书城“最新”：图书频道的新书榜
 */
public class NewestActivity extends BookListActivity {

    @Override
    protected void onInit() {
        channel_id = "1"; //栏目类型
        rank_type = "1"; //排行类型：新书榜
        rank_time = "1"; //排行时段：不限
    }
}
