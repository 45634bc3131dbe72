/*
 * Plain holder for one channel, created by XmlColumnResHandler at each Channel start tag and
 * filled as its child elements end. A child the answer omits leaves its field null, except the
 * enabled state.
 */
package com.alrilio.net.txprotocol;

/**
 * One channel of a column's channel list. Every value is kept as the string received; the
 * enabled state is "true" or "false" (HttpConstants.RES_ENABLE_TAG / RES_DISABLE_TAG).
 */
public class XmlChannelSet {
    private String mStrChannelID;
    private String mStrChannelName;
    /**
     * Defaults to the disable tag, so a channel whose answer has no ChannelEnabled reads as
     * disabled rather than null.
     */
    private String mStrChannelEnabled = HttpConstants.RES_DISABLE_TAG;
    private String mStrChannelURL;
    private String mStrChannelRes;

    public String getChannelID() {
        return mStrChannelID;
    }

    public String getChannelName() {
        return mStrChannelName;
    }

    public String getChannelEnabled() {
        return mStrChannelEnabled;
    }

    /** The page opened when enabling answers REDIRECT. */
    public String getChannelURL() {
        return mStrChannelURL;
    }

    /** The text of the confirm dialog shown before enabling or disabling. */
    public String getChannelRes() {
        return mStrChannelRes;
    }

    public void setChannelID(String mStrChannelID) {
        this.mStrChannelID = mStrChannelID;
    }

    public void setChannelName(String mStrChannelName) {
        this.mStrChannelName = mStrChannelName;
    }

    public void setChannelEnabled(String mStrChannelEnabled) {
        this.mStrChannelEnabled = mStrChannelEnabled;
    }

    public void setChannelURL(String mStrChannelURL) {
        this.mStrChannelURL = mStrChannelURL;
    }

    public void setChannelRes(String mStrChannelRes) {
        this.mStrChannelRes = mStrChannelRes;
    }
}
