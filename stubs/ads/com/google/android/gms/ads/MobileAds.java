/*
 * Stand-in for the Google Mobile Ads SDK (not served by Maven Central): the ads service is not
 * rebuilt here. Only the members that the app calls are kept, and no ad is ever loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
