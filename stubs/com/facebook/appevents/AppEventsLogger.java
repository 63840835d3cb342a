// Stand-in for Facebook's app-events logger, an ads service that is not rebuilt here: it does nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    /**
     * The real call logs an app-activation event for the app. Here no event is logged or sent.
     */
    public static void activateApp(Context context) {
    }
}
