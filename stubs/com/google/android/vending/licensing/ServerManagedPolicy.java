package com.google.android.vending.licensing;

import android.content.Context;

/** Stand-in for the licence library's policy (see LicenseChecker): the refusing server needs none. */
public class ServerManagedPolicy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
