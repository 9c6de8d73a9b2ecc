// Stand-in for an AdQuality SDK class (an event schema), not served by any registry here.
package com.ironsource.adqualitysdk.sdk.i;

public class u1ec8 {
}
