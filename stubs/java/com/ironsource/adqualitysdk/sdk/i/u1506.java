// Stand-in for an AdQuality SDK class (a call's context), not served by any registry here.
package com.ironsource.adqualitysdk.sdk.i;

public class u1506 {
    private final String name;

    public u1506(String name) {
        this.name = name;
    }

    /** The context's name, for logging. */
    public String ﾇ() {
        return name;
    }
}
