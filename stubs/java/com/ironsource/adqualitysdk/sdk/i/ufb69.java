// Stand-in for an AdQuality SDK interface (a placement source), not served by any registry here.
package com.ironsource.adqualitysdk.sdk.i;

public interface ufb69 {
}
