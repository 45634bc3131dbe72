// Stand-in for the HciCloud speech SDK's CheckUpdateResult: the engine files a capability still
// needs (none here).
package com.sinovoice.hcicloudsdk.common;

import java.util.ArrayList;

public class CheckUpdateResult {

    private final ArrayList<CheckUpdateResultItem> updateItemList = new ArrayList<CheckUpdateResultItem>();

    public ArrayList<CheckUpdateResultItem> getUpdateItemList() {
        return updateItemList;
    }
}
