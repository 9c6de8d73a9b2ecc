/*
 * Maps the name string in the first argument to a HyprMX PlacementType, and returns null when the
 * name matches none of the four known ones.
 */
package com.ironsource.adqualitysdk.sdk.i;

import com.hyprmx.android.sdk.placement.PlacementType;
import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.ArrayList;

public final class ufeea implements u575 {

    public final ufb69 ﾒ;

    public ufeea(ufb69 placementSource) {
        ﾒ = placementSource;
    }

    @Override
    public final Object ﾒ(ArrayList args, ufb48 logger) {
        // index starts at 0. The branch for hash 543046670 only writes -1 on a mismatch, so a
        // matching name leaves 0, which selects REWARDED.
        int index = 0;
        String name = (String) args.get(0);
        int hashCode = name.hashCode();
        // The hash code narrows the choice and equals confirms it, so another string with a
        // colliding hash still gets -1 and yields null. A null name, a non-String or an empty list
        // fails before this point, on get, the cast or hashCode.
        if (hashCode != -1617199657) {
            if (hashCode != -1372958932) {
                if (hashCode != -65580248) {
                    if (hashCode != 543046670 || !name.equals(StringFog.decrypt("", ""))) {
                        index = -1;
                    }
                } else if (name.equals(StringFog.decrypt("", ""))) {
                    index = 3;
                } else {
                    index = -1;
                }
            } else if (name.equals(StringFog.decrypt("", ""))) {
                index = 1;
            } else {
                index = -1;
            }
        } else if (name.equals(StringFog.decrypt("", ""))) {
            index = 2;
        } else {
            index = -1;
        }
        PlacementType type;
        // Example: a name with hash -65580248 that passes equals sets index 3 and returns
        // NOT_INITIALIZED. The hash values -1372958932 and 543046670 pick INTERSTITIAL and
        // REWARDED in uff7a as well.
        switch (index) {
            case 0:
                type = PlacementType.REWARDED;
                break;
            case 1:
                type = PlacementType.INTERSTITIAL;
                break;
            case 2:
                type = PlacementType.INVALID;
                break;
            case 3:
                type = PlacementType.NOT_INITIALIZED;
                break;
            default:
                type = null;
                break;
        }
        return type;
    }
}
