package com.google.android.vending.licensing;

/**
 * Stand-in for Google Play licensing's obfuscator of the cached licence answer. The refusing
 * licence stand-in caches nothing, so it holds only what it is given.
 */
public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
