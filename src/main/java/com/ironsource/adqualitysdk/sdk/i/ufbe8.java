/*
 * Static entry points that take a context, an environment and an argument list, turn the arguments
 * into a u157d through the shared helper ﾒ(ctx, env, args), and hand that value to a u1d65 method.
 * ｋ and ﾇ also pass a long read from the same list. The helper either returns the u157d given at
 * index 0 or builds a ufe74 from a u1ec8 at index 0 and a list at index 1 or 2.
 */
package com.ironsource.adqualitysdk.sdk.i;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.ArrayList;
import java.util.List;

public final class ufbe8 extends u1fda {

    static {
        StringFog.decrypt("", "");
        StringFog.decrypt("", "");
        StringFog.decrypt("", "");
        StringFog.decrypt("", "");
        StringFog.decrypt("", "");
        StringFog.decrypt("", "");
        StringFog.decrypt("", "");
    }

    public static void ﺙ(u1506 ctx, u1425 env, ArrayList args) {
        u1d65.ﻛ(ﾒ(ctx, env, args));
    }

    public static void ﻏ(u1506 ctx, u1425 env, ArrayList args) {
        u1d65.ｋ(ﾒ(ctx, env, args));
    }

    public static void ﻐ(u1506 ctx, u1425 env, ArrayList args) {
        u1d65.ﾇ(ﾒ(ctx, env, args));
    }

    public static void ﻛ(u1506 ctx, u1425 env, ArrayList args) {
        u1d65.ﾒ(ﾒ(ctx, env, args));
    }

    public static void ｋ(u1506 ctx, u1425 env, ArrayList args) {
        // Both values come from the same list. Example with three arguments [schema, 5, list]: the
        // request helper takes its list from index 2, and ﾒ(args) returns 5 from index 1.
        u1d65.ﾇ(ﾒ(ctx, env, args), ﾒ(args));
    }

    public static void ﾇ(u1506 ctx, u1425 env, ArrayList args) {
        u1d65.ﾒ(ﾒ(ctx, env, args), ﾒ(args));
    }

    public static u157d ﾒ(u1506 ctx, u1425 env, ArrayList args) {
        try {
            // A ready-made request may be passed directly as the first argument
            if (u1fda.ﾇ(args, 0, u157d.class)) {
                return (u157d) u1fda.ﾒ(args, 0, u157d.class);
            }

            u1ec8 schema = (u1ec8) u1fda.ﾒ(args, 0, u1ec8.class);

            // The list is read from index 2 when more than two arguments are given, else from index 1
            List eventData = args.size() > 2 ? u1fda.ﾒ(args, 2) : u1fda.ﾒ(args, 1);

            return new ufe74(eventData, schema, env, ctx);
        } catch (Exception e) {
            // Any exception inside the try goes to u14d2.ﾒ together with ctx.ﾇ(), and the helper
            // returns null. The six callers above forward that null to u1d65 unchanged.
            u14d2.ﾒ(ctx.ﾇ(), StringFog.decrypt("", ""), e, null);
            return null;
        }
    }

    /** Reads an optional integer argument at index 1 or 2, defaulting to 0. */
    public static long ﾒ(ArrayList args) {
        // With two arguments and no Integer at index 1, the last branch is skipped because size is
        // not above 2, so 0 is returned. With three or more, the value from index 2 is cast to
        // Integer. This method has no try, so a failure there reaches the caller.
        return args.size() > 1 && u1fda.ﾇ(args, 1, Integer.class)
                ? ((Integer) u1fda.ﾒ(args, 1, Integer.class)).intValue()
                : args.size() > 2 ? ((Integer) u1fda.ﾒ(args, 2, Integer.class)).intValue() : 0L;
    }
}
