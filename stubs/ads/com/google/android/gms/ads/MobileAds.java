// Stand-in for the mobile ads SDK (ad services are not rebuilt): only what MainActivity calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * This does nothing here, unlike the SDK, which initializes itself with this application id.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
