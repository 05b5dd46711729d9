package com.google.android.vending.licensing;

/** Stand-in for the licence library's obfuscator (see LicenseChecker): the refusing server stores nothing. */
public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
