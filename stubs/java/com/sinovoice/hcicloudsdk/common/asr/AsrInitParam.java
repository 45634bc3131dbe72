// Stand-in for the HciCloud speech SDK's AsrInitParam: a "key=value,..." config string (see InitParam).
package com.sinovoice.hcicloudsdk.common.asr;

import com.sinovoice.hcicloudsdk.common.InitParam;

public class AsrInitParam extends InitParam {
}
