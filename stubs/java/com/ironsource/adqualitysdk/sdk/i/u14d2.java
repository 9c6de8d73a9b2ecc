// Stand-in for an AdQuality SDK class (error logging), not served by any registry here.
package com.ironsource.adqualitysdk.sdk.i;

import android.util.Log;

public final class u14d2 {
    public static void ﾒ(String source, String message, Throwable error, Object extra) {
        Log.e(source, message, error);
    }
}
