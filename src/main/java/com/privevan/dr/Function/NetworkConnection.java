/*
 * Turns the active network's state into a status string.
 */
package com.privevan.dr.Function;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/*********************
 * Network state: "404" when no network is connected, "200" when one is
 ******************/

public class NetworkConnection {

    public static String getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network, as when none exists, counts as offline like one that is present
        // but not connected.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return "200";
        }
        return "404";
    }
}
