/*
 * Reports whether the device's active network is connected, using the context the last connect
 * attempt stored; with no context yet, or no active network, it answers false.
 */
package com.tapjoy.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkState {
        // The app's context, set by each connect attempt.
        static volatile Context context;

        static boolean isConnected() {
                Context c = context;
                if (c == null) {
                        return false;
                }
                NetworkInfo info = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                return info != null && info.isConnected();
        }
}
