// Stand-in for UMeng's app exchange ads view (ExchangeViewManager): shows nothing.
package com.umeng.newxp.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.umeng.newxp.controller.ExchangeDataService;

public class ExchangeViewManager {

    public ExchangeViewManager(Context context, ExchangeDataService service) {
    }

    public void addView(int type, View parent, Drawable... drawables) {
    }
}
