package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for Google Play licensing's server-managed policy. The refusing licence stand-in never
 * asks it for anything.
 */
public class l {
    public l(Context context, AESObfuscator obfuscator) {
    }
}
