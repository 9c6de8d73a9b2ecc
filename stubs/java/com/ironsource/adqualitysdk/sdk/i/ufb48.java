// Stand-in for an AdQuality SDK interface (a logger), not served by any registry here.
package com.ironsource.adqualitysdk.sdk.i;

public interface ufb48 {
}
