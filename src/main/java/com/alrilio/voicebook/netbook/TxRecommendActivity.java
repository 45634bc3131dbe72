/*
 * Recommended-book list: the shared base list screen, requesting type TYPE_RECOMMEND.
 */
package com.alrilio.voicebook.netbook;

public class TxRecommendActivity extends TxBookListBaseActivity {

    public TxRecommendActivity() {
        super();
    }

    @Override
    protected int getType() {
        return TYPE_RECOMMEND;
    }
}
