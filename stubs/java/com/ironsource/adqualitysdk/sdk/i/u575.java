// Stand-in for an AdQuality SDK interface (a function over a call's arguments), not served by any registry here.
package com.ironsource.adqualitysdk.sdk.i;

import java.util.ArrayList;

public interface u575 {
    Object ﾒ(ArrayList args, ufb48 logger);
}
