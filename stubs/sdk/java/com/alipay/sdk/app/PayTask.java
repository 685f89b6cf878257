// Stand-in for the Alipay SDK's PayTask: bills nobody. pay() answers "cancelled, unpaid" (6001) unless a
// test called setPaid(true); then it answers paid (9000) with the order info as the result.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static volatile boolean paid;

    public PayTask(Activity activity) {
    }

    /** Test hook: true makes every later pay() answer paid. */
    public static void setPaid(boolean paid) {
        PayTask.paid = paid;
    }

    /**
     * Answers at once; the SDK's pay() blocks until the payment ends.
     */
    public String pay(String orderInfo) {
        if (paid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "}";
        }
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
