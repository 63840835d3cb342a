/*
 * Follows the app's chain of activities under Robolectric. It resolves the package's launch
 * intent, builds and sets up that activity, and lets the main looper and other threads run for
 * about three seconds. It then prints the title and visible texts and moves to the next intent the
 * app started, until none is left. For the bus search fragment it also prints the loaded source
 * cities.
 */
package com.valneria.busservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here, Robolectric, as Android would: the manifest's launcher activity
 * first, then each activity that the app starts, printing every screen (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        while (intent != null) {
            // asSubclass throws ClassCastException if the intent names a class that is not an
            // Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Thirty rounds of 100 ms make three seconds in all. Each round moves the looper clock
            // forward for delayed posts and also sleeps for real, giving other threads time to
            // finish and post back.
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView());
            // Only AppCompatActivity has the support fragment manager. Other activities give null,
            // which fails the instanceof check below.
            Fragment shown = activity instanceof AppCompatActivity
                    ? ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container) : null;
            if (shown instanceof BusSearchScreen) {
                System.out.println("source cities: " + ((BusSearchScreen) shown).fromCityList);
            }
            // getNextStartedActivity takes the recorded intent off its queue, so each started
            // activity is visited once. The loop ends when nothing more was started.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
    }

    static void print(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text view, such as an unfilled input, shows its hint in brackets instead.
            System.out.println("  " + view.getClass().getSimpleName() + ": " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
