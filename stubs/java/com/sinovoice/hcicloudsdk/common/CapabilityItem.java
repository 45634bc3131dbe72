// Stand-in for the HciCloud speech SDK's CapabilityItem: one capability key.
package com.sinovoice.hcicloudsdk.common;

public class CapabilityItem {

    private final String capKey;

    public CapabilityItem(String capKey) {
        this.capKey = capKey;
    }

    public String getCapKey() {
        return capKey;
    }
}
