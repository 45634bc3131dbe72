// Stand-in for the HciCloud speech SDK's CapabilityResult: the licensed capabilities (none here).
package com.sinovoice.hcicloudsdk.common;

import java.util.ArrayList;

public class CapabilityResult {

    private final ArrayList<CapabilityItem> capabilityList = new ArrayList<CapabilityItem>();

    public ArrayList<CapabilityItem> getCapabilityList() {
        return capabilityList;
    }
}
