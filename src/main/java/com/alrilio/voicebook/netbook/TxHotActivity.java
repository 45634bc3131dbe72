/*
 * Hot-book list: the shared base list screen requesting type TYPE_HOT.
 */
package com.alrilio.voicebook.netbook;

public class TxHotActivity extends TxBookListBaseActivity {

    @Override
    protected int getType() {
        return TYPE_HOT;
    }
}
