// Stand-in for the HciCloud speech SDK's TtsConfig: a "key=value,..." config string (see InitParam).
package com.sinovoice.hcicloudsdk.common.tts;

import com.sinovoice.hcicloudsdk.common.InitParam;

public class TtsConfig extends InitParam {
}
