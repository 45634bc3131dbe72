/*
 * Result holder to which XmlColumnResHandler appends channels in document order. The list is
 * created with the object, so callers never see null.
 */
package com.alrilio.net.txprotocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel list of one column. The list is an ArrayList, since ChannelEnableActivity casts it to
 * one, and it is empty when the answer names no channel.
 */
public class XmlColumnResSet {
    private List<XmlChannelSet> mListChannelSet = new ArrayList<XmlChannelSet>();

    public List<XmlChannelSet> getListChannelSet() {
        return mListChannelSet;
    }
}
