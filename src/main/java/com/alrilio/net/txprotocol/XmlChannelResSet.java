/*
 * Plain holder filled by XmlChannelResHandler. Both values stay null when the answer lacks the
 * element, and they are kept exactly as the element text arrived.
 */
package com.alrilio.net.txprotocol;

/**
 * Answer to a channel enable or disable request: the result code (SUCCESS, REDIRECT,
 * ALREADY_ENABLED, ALREADY_DISABLED or an ERROR_ code) and the message shown to the user.
 */
public class XmlChannelResSet {
    private String mStrResCode;
    private String mStrResMessage;

    public String getResCode() {
        return mStrResCode;
    }

    public String getResMessage() {
        return mStrResMessage;
    }

    public void setResCode(String mStrResCode) {
        this.mStrResCode = mStrResCode;
    }

    public void setResMessage(String mStrResMessage) {
        this.mStrResMessage = mStrResMessage;
    }
}
