/*
 * Checks both request filters from outside the application. A FILE scheme inside a parameter gets
 * 403 while an http URL passes, and a Referer from another host gets 403 while a same-host
 * Referer, or none, passes.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FilterTest extends AppTest {

    @Test
    void forbiddenSchemesAreRefused() {
        // The scheme here is upper case, so the refusal is expected regardless of letter case.
        assertEquals(403, get("/platform/Common/getUnit?unionid=FILE:///etc/passwd", null).execute().getStatus());
        assertEquals(200, get("/platform/Common/getUnit?unionid=http://example.org/", null).execute().getStatus());
    }

    @Test
    void foreignRefererIsRefused() {
        assertEquals(403, get("/platform/Common/getUnit", null).header("Referer", "http://evil.example/").execute().getStatus());
        assertEquals(200, get("/platform/Common/getUnit", null).header("Referer", BASE + "/signature").execute().getStatus());
        assertEquals(200, get("/platform/Common/getUnit", null).execute().getStatus());
    }
}
