/*
 * Checks that a HistoryReadingSet written to a Parcel and read back through its CREATOR keeps the
 * previous chapter id, chapter index and fee price, with Robolectric supplying a working Parcel on
 * the JVM.
 */
package com.alrilio.voicebook.utils;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryReadingSetTest {

    @Test
    public void chapterAndPriceSurviveAParcel() {
        HistoryReadingSet set = new HistoryReadingSet();
        set.setPreviousChapterId(41);
        set.setChapterIndex(3);
        set.setFeePrice(200);
        Parcel parcel = Parcel.obtain();
        set.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it is rewound before the copy is
        // read back.
        parcel.setDataPosition(0);
        HistoryReadingSet copy = HistoryReadingSet.CREATOR.createFromParcel(parcel);
        assertEquals(41, copy.getPreviousChapterId());
        assertEquals(3, copy.getChapterIndex());
        assertEquals(200, copy.getFeePrice());
    }
}
