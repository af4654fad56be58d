/*
 * Stand-in for the AppCoins SDK's proof-of-attention entry point, which no registry serves. Its ad
 * service is not rebuilt: startPOA starts nothing.
 */
package com.appcoins;

import android.app.Activity;
import android.app.Application;

public class util {
    public static void startPOA(Application application, Activity activity) {
    }
}
