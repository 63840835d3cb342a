// Stand-in for Facebook's SDK, an ads (app-events) service that is not rebuilt here: it does nothing.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    /**
     * The real call initializes the SDK for the app, which its other calls need first.
     */
    public static void sdkInitialize(Context context) {
    }
}
