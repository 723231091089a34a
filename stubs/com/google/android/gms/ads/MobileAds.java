// Stand-in for the ads SDK's entry point, which no registry here serves: there is no ad server to
// initialise, so it does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
