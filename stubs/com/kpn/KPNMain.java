/*
 * Stand-in for the maker's push library, which no registry serves: the push service is not
 * rebuilt, so start does nothing.
 */
package com.kpn;

import android.app.Activity;

public class KPNMain {
    public static final KPNMain INSTANCE = new KPNMain();

    public void start(Activity activity) {
    }
}
