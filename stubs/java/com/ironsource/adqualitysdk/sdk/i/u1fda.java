// Stand-in for an AdQuality SDK class (argument readers over a call's ArrayList), not served by any registry here.
package com.ironsource.adqualitysdk.sdk.i;

import java.util.ArrayList;
import java.util.List;

public abstract class u1fda {

    /** Whether the argument at the index is of the type. */
    public static boolean ﾇ(ArrayList args, int index, Class<?> type) {
        return index < args.size() && type.isInstance(args.get(index));
    }

    /** The argument at the index, as the type. */
    public static Object ﾒ(ArrayList args, int index, Class<?> type) {
        return type.cast(args.get(index));
    }

    /** The list argument at the index. */
    public static List ﾒ(ArrayList args, int index) {
        return (List) args.get(index);
    }
}
