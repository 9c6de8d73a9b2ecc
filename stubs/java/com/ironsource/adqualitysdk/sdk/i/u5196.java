// Stand-in for an AdQuality SDK interface (an ad-type source), not served by any registry here.
package com.ironsource.adqualitysdk.sdk.i;

public interface u5196 {
}
