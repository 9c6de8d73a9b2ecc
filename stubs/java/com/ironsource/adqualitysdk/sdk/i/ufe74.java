// Stand-in for an AdQuality SDK class (a request built from event data), not served by any registry here.
package com.ironsource.adqualitysdk.sdk.i;

import java.util.List;

public class ufe74 extends u157d {
    public final List eventData;
    public final u1ec8 schema;
    public final u1425 env;
    public final u1506 ctx;

    public ufe74(List eventData, u1ec8 schema, u1425 env, u1506 ctx) {
        this.eventData = eventData;
        this.schema = schema;
        this.env = env;
        this.ctx = ctx;
    }
}
