// Stand-in for the HciCloud speech SDK's AsrConfig: a "key=value,..." config string (see InitParam).
package com.sinovoice.hcicloudsdk.common.asr;

import com.sinovoice.hcicloudsdk.common.InitParam;

public class AsrConfig extends InitParam {
}
