// Stand-in for the AdQuality SDK's string decoder: it decodes nothing and hands back its first argument.
package com.ironsource.adqualitysdk.sdk;

public final class StringFog {
    public static String decrypt(String data, String key) {
        return data;
    }
}
