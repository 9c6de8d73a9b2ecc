// Stand-in for FairBid's ad-type constants (com.fyber.fairbid), not served by any registry here.
package com.fyber.fairbid.internal;

public final class Constants {
    public enum AdType {
        UNKNOWN, BANNER, INTERSTITIAL, REWARDED
    }
}
