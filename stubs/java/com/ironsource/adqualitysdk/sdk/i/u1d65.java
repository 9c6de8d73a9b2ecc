// Stand-in for an AdQuality SDK class (where requests are handed on), not served by any registry here:
// with no SDK behind it, a handed request goes nowhere.
package com.ironsource.adqualitysdk.sdk.i;

public final class u1d65 {
    public static void ﻛ(u157d request) {
    }

    public static void ｋ(u157d request) {
    }

    public static void ﾇ(u157d request) {
    }

    public static void ﾒ(u157d request) {
    }

    public static void ﾇ(u157d request, long value) {
    }

    public static void ﾒ(u157d request, long value) {
    }
}
