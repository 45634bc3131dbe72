/*
 * Holds an SDK error code together with the step where it occurred, plus optional descriptive
 * text.
 */
package com.alrilio.auth;

public class HciCloudError
{

    /**
     * Step codes are grouped by their upper hex digits: 0x1xx for system steps and 0x2xx for ASR
     * steps.
     */
    public static final int HCI_STEP_SYS_INIT = 0x101;
    public static final int HCI_STEP_SYS_CHECK_AUTH = 0x102;
    public static final int HCI_STEP_SYS_RELEASE = 0x103;

    public static final int HCI_STEP_ASR_INIT = 0x201;
    public static final int HCI_STEP_ASR_SESSION_START = 0x202;
    public static final int HCI_STEP_ASR_RECOG = 0x203;
    public static final int HCI_STEP_ASR_SESSION_STOP = 0x204;
    public static final int HCI_STEP_ASR_RELEASE = 0x205;

    /**
     * This field stays null until setErrorInfo is called, because the constructor does not set it.
     */
    private String mErrorInfo;

    private int mErrorCode;

    private int mErrorStep;

    public HciCloudError(int errorCode, int errorStep)
    {
        super();
        this.mErrorCode = errorCode;
        this.mErrorStep = errorStep;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }

    public String getErrorInfo()
    {
        return mErrorInfo;
    }

    public int getErrorStep()
    {
        return mErrorStep;
    }

    public void setErrorInfo(String errorInfo)
    {
        this.mErrorInfo = errorInfo;
    }

    @Override
    public String toString()
    {
        // mErrorInfo is left out and both numbers print in decimal. For example, step
        // HCI_STEP_SYS_INIT with code 7 gives "mErrorStep = 257", then "mErrorCode = 7" on the
        // next line.
        StringBuffer sb = new StringBuffer();
        sb.append("mErrorStep = " + mErrorStep + "\n");
        sb.append("mErrorCode = " + mErrorCode);
        return sb.toString();
    }
}
