/*
 * Exercises ufbe8, ufeea and uff7a under Robolectric with hand-built argument lists, checking the
 * results by identity and by value. The first test covers the argument shapes ufbe8 accepts:
 * schema then list; schema, number and list; schema, list and number; a single u157d; and a first
 * element of the wrong type. The second test gives ufeea and uff7a, both built with null,
 * one-element lists holding names they should not recognise.
 */
package com.ironsource.adqualitysdk.sdk.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdQualityTest {

    // Job 27: ufbe8 builds a request from its arguments, or passes a ready-made one through
    @Test
    public void ufbe8BuildsTheRequestFromItsArguments() {
        u1506 ctx = new u1506("ctx");
        u1425 env = new u1425();
        u1ec8 schema = new u1ec8();
        List<String> events = Arrays.asList("shown", "closed");

        // With no number in the list, the request should hold the very objects passed, and the
        // single-list call should give 0L.
        ArrayList<Object> plain = new ArrayList<>(Arrays.asList(schema, events));
        ufe74 request = (ufe74) ufbe8.ﾒ(ctx, env, plain);
        assertSame(events, request.eventData);
        assertSame(schema, request.schema);
        assertSame(env, request.env);
        assertSame(ctx, request.ctx);
        assertEquals(0L, ufbe8.ﾒ(plain));

        // With a number between, the list is read from index 2 and the number is the value
        ArrayList<Object> withValue = new ArrayList<>(Arrays.asList(schema, 5, events));
        assertSame(events, ((ufe74) ufbe8.ﾒ(ctx, env, withValue)).eventData);
        assertEquals(5L, ufbe8.ﾒ(withValue));
        // Here 7 comes after the list and still gives 7L, so the number is found on either side of
        // the list.
        assertEquals(7L, ufbe8.ﾒ(new ArrayList<>(Arrays.asList(schema, events, 7))));

        u157d ready = new u157d();
        // assertSame checks that the identical u157d instance comes back, not a copy or a wrapper.
        assertSame(ready, ufbe8.ﾒ(ctx, env, new ArrayList<>(Collections.singletonList(ready))));
        // Arguments of the wrong kind are logged and give no request
        assertNull(ufbe8.ﾒ(ctx, env, new ArrayList<>(Arrays.asList("schema", events))));
    }

    // Job 27: names map to a placement or ad type; the names are hidden, so only unknown ones are checked
    @Test
    public void unknownNamesMapToNoPlacementOrAdType() {
        // Each name goes in as a fresh one-element list, and the second argument is null for both
        // classes.
        for (String name : new String[]{"", "unknown"}) {
            ArrayList<Object> args = new ArrayList<>(Collections.singletonList(name));
            assertNull(new ufeea(null).ﾒ(args, null));
            assertNull(new uff7a(null).ﾒ(args, null));
        }
    }
}
