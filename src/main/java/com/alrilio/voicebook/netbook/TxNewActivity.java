/*
 * New-book list: the shared base list screen requesting type TYPE_NEW.
 */
package com.alrilio.voicebook.netbook;

public class TxNewActivity extends TxBookListBaseActivity {

    @Override
    protected int getType() {
        return TYPE_NEW;
    }

}
