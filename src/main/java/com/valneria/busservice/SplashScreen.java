/*
 * Initialises the Facebook SDK and app-event logging, shows the splash layout, and after a 2000 ms
 * delay always opens HomeActivity. The stored IS_LOGIN flag only chooses which message is logged,
 * not where the app goes. finishAffinity then closes this screen and the activities below it in
 * the task, so Back from the home screen does not return to the splash.
 */
package com.valneria.busservice;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.valneria.busservice.extra.Config;

public class SplashScreen extends AppCompatActivity {
    String TAG = "SPLASHSCREEN";
    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        setContentView(R.layout.activity_splash_screen);
        pref = getSharedPreferences(Config.PREF_NAME, MODE_PRIVATE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pref.getBoolean(Config.IS_LOGIN, false)) {
                    Log.e(TAG, "Login is true");
                } else {
                    Log.e(TAG, "Login is false");
                }
                startActivity(new Intent(SplashScreen.this, HomeActivity.class));
                finishAffinity();
            }
        }, 2000);
    }
}
