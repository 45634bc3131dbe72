/*
 * Opens ChargeActivity under Robolectric and checks its message line. It must show the
 * recharge-failure prompt, a full-width colon and TxError.SDK_NOT_INITED.
 */
package com.alrilio.boss.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.alrilio.txboss.error.TxError;
import com.alrilio.voicebook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChargeActivityTest {

    @Test
    public void chargeScreenShowsTheRefusalOfTheChargeService() {
        ChargeActivity activity = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        // The refusal is delivered through the main looper after setup, so the queue is drained
        // before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = (TextView) activity.findViewById(R.id.message);
        assertEquals(activity.getString(R.string.prompt_recharge_fail) + "：" + TxError.SDK_NOT_INITED,
                message.getText().toString());
    }
}
