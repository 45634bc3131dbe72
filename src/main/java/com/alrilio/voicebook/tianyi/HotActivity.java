/*
 * Sets fixed channel, rank type and rank period values for the hot list.
 */
package com.alrilio.voicebook.tianyi;

public class HotActivity extends BookListActivity {

	@Override
	protected void onInit() {
		channel_id="1";	//栏目类型
		rank_type="10"; //排行类型
		rank_time="4"; //排行时段
		
	}

}
