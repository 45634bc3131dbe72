/*
 * Integer codes for the outcome of an HTTP connection.
 */
package com.alrilio.net.txprotocol;

/**
 * 
 * Http连接结果
 * 
 */
public class ConnectionResult {
    public static int RESULT_SUCCESS = 0x00;
    public static int RESULT_NO_NETWORK = 0x01;
    public static int RESULT_BAD_REQUEST = 0x02;
    public static int RESULT_XML_ERROR = 0x03;
}
