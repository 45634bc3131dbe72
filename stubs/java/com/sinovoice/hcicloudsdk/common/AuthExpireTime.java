// Stand-in for the HciCloud speech SDK's AuthExpireTime: the licence expiry in seconds since the
// epoch. No licence is ever granted here, so it stays 0.
package com.sinovoice.hcicloudsdk.common;

public class AuthExpireTime {

    long expireTime;

    public long getExpireTime() {
        return expireTime;
    }
}
