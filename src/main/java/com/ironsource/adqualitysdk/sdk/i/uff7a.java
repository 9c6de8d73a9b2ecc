/*
 * Maps the name string in the first argument to a Constants.AdType, using the same
 * hash-then-equals scheme as ufeea. It returns null when the name matches none of the four known
 * ones.
 */
package com.ironsource.adqualitysdk.sdk.i;

import com.fyber.fairbid.internal.Constants;
import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.ArrayList;

public final class uff7a implements u575 {

    public final u5196 ﾒ;

    public uff7a(u5196 adTypeSource) {
        ﾒ = adTypeSource;
    }

    @Override
    public final Object ﾒ(ArrayList args, ufb48 logger) {
        // Stays 0 when the name has hash 433141802 and passes equals, because that branch only
        // writes -1 on a mismatch; 0 selects UNKNOWN.
        int index = 0;
        String name = (String) args.get(0);
        int hashCode = name.hashCode();
        if (hashCode != -1372958932) {
            if (hashCode != 433141802) {
                if (hashCode != 543046670) {
                    // Only 1951953708 is tested with == here, and every unlisted hash ends up at
                    // this test. Any unknown name therefore gets -1, and the method returns null.
                    if (hashCode == 1951953708 && name.equals(StringFog.decrypt("", ""))) {
                        index = 1;
                    } else {
                        index = -1;
                    }
                } else if (name.equals(StringFog.decrypt("", ""))) {
                    index = 3;
                } else {
                    index = -1;
                }
            } else if (!name.equals(StringFog.decrypt("", ""))) {
                index = -1;
            }
        } else if (name.equals(StringFog.decrypt("", ""))) {
            index = 2;
        } else {
            index = -1;
        }
        Constants.AdType type;
        // Example: a name with hash -1372958932 that passes equals sets index 2 and returns
        // INTERSTITIAL. Arguments after index 0 are never read.
        switch (index) {
            case 0:
                type = Constants.AdType.UNKNOWN;
                break;
            case 1:
                type = Constants.AdType.BANNER;
                break;
            case 2:
                type = Constants.AdType.INTERSTITIAL;
                break;
            case 3:
                type = Constants.AdType.REWARDED;
                break;
            default:
                type = null;
                break;
        }
        return type;
    }
}
