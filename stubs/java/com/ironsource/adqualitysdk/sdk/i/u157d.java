// Stand-in for an AdQuality SDK class (a request), not served by any registry here.
package com.ironsource.adqualitysdk.sdk.i;

public class u157d {
}
