/*
 * Shows the payment success screen with an up arrow and the title "Success". Going back always
 * lands on a fresh HomeActivity.
 */
package com.valneria.busservice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class PaySuccess extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_success);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Success");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // NEW_TASK with CLEAR_TASK discards the existing back stack, so back from Home cannot
        // return to the payment screens.
        startActivity(new Intent(PaySuccess.this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
