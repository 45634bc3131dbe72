/*
 * Free-book list: the shared base list screen requesting type TYPE_FREE.
 */
package com.alrilio.voicebook.netbook;

public class TxFreeActivity extends TxBookListBaseActivity {

    @Override
    protected int getType() {
        return TYPE_FREE;
    }
}
