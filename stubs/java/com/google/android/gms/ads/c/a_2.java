package com.google.android.gms.ads.c;

import android.content.Context;

import java.io.IOException;

import com.google.android.gms.common.d;
import com.google.android.gms.common.e;

/**
 * Stand-in for the Google advertising id client, an ad service that isn't rebuilt here: it answers
 * the zeroed id that a device gives when the user has limited ad tracking.
 */
public class a_2 {
    public static a_3 b(Context context) throws IOException, d, e {
        return new a_3();
    }

    public static class a_3 {
        /** The advertising id. */
        public String a() {
            return "00000000-0000-0000-0000-000000000000";
        }

        /** Whether the id may be used for ads: no, tracking is limited. */
        public boolean b() {
            return false;
        }
    }
}
