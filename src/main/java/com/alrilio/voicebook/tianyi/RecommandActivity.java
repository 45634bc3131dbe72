/*
 * Sets the inherited list request fields so the screen fetches the book channel's subscription
 * ranking over all time.
 */
package com.alrilio.voicebook.tianyi;

/**
 * 天翼书城“推荐”：图书频道的订阅榜
 */
public class RecommandActivity extends BookListActivity {

    @Override
    protected void onInit() {
        channel_id = "1"; //栏目类型
        rank_type = "6"; //排行类型：订阅榜
        rank_time = "1"; //排行时段：不限
    }
}
