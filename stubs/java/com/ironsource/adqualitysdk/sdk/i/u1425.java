// Stand-in for an AdQuality SDK class (a call's environment), not served by any registry here.
package com.ironsource.adqualitysdk.sdk.i;

public class u1425 {
}
