package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

/**
 * Stand-in for the Google advertising id client, an ad service that isn't rebuilt here: it answers
 * a zeroed id, with ad tracking not limited.
 */
public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        return new Info();
    }

    public static class Info {
        /** The advertising id. */
        public String getId() {
            return "00000000-0000-0000-0000-000000000000";
        }

        /** Whether the user has limited ad tracking. */
        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }
}
