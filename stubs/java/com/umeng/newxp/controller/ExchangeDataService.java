// Stand-in for UMeng's app exchange ads data service (ExchangeDataService): has no ads.
package com.umeng.newxp.controller;

public class ExchangeDataService {
}
