/*
 * Reuses PaySuccess's setup, then calling setContentView after super swaps in the failed-payment
 * layout and title.
 */
package com.valneria.busservice;

import android.os.Bundle;

/**
 * The failed-payment screen: PaySuccess with its own layout and title; back opens HomeActivity.
 */
public class PayFail extends PaySuccess {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_fail);
        setTitle("Failed");
    }
}
