/*
 * Looks up, by exact name, a column in a shake-hand response set that is passed in once and reused
 * for every lookup.
 */
package com.alrilio.net.utils;

import android.util.Log;

import com.alrilio.net.txprotocol.XmlColumnSet;
import com.alrilio.net.txprotocol.XmlShakeResSet;

import java.util.Iterator;

public class ShakeHandColumnParser {
    private XmlShakeResSet mShakeResSet;

    public ShakeHandColumnParser(XmlShakeResSet shkResSet) {
        mShakeResSet = shkResSet;
    }

    public XmlColumnSet parse(String item) {
        XmlColumnSet column = null;

        // A null name, a null response set and no match all give null, so callers must check the
        // result.
        if (item == null) return null;

        if (mShakeResSet != null) {
            // The scan is linear and returns the first column whose name equals item, so any later
            // duplicates are never returned.
            Iterator<XmlColumnSet> iterator = mShakeResSet.getListColumnSet().iterator();
            while (iterator.hasNext()) {
                column = iterator.next();
                Log.i("ColumnParser", "this column name is :" + column.getColumnName());
                if (column.getColumnName().equals(item)) {
                    return column;
                }
            }
        }
        return null;
    }
}
