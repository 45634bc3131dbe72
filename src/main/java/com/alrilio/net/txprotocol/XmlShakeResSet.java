/*
 * Plain result of a shake-hands parse, filled by XmlShakeResHandler. The three strings are stored
 * exactly as the element text arrived and stay null when their element is missing.
 */
package com.alrilio.net.txprotocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer to shake hands: the result code (NEW_USER, EXIST_USER, SUCCESS or an ERROR_ code), the
 * account the platform issues, and the columns it offers (never null, empty when none).
 */
public class XmlShakeResSet {
    private String mStrResCode;
    private String mStrUserID;
    private String mStrPassword;
    /**
     * Created with the object, so the handler can append without a null check and callers get an
     * empty list when no Column appears.
     */
    private List<XmlColumnSet> mListColumnSet = new ArrayList<XmlColumnSet>();

    public String getResCode() {
        return mStrResCode;
    }

    public String getUserID() {
        return mStrUserID;
    }

    public String getPassword() {
        return mStrPassword;
    }

    public List<XmlColumnSet> getListColumnSet() {
        return mListColumnSet;
    }

    public void setResCode(String mStrResCode) {
        this.mStrResCode = mStrResCode;
    }

    public void setUserID(String mStrUserID) {
        this.mStrUserID = mStrUserID;
    }

    public void setPassword(String mStrPassword) {
        this.mStrPassword = mStrPassword;
    }
}
