// Stand-in for the TX billing service, which is not rebuilt here: it is never started, so
// release() has nothing to free.
package com.alrilio.txboss;

public class TxBossBilling {

    public static void release() {
    }
}
