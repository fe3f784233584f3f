/*
 * Checks sign-in through the login form. /signature redirects with 302 when there is no signed-in
 * session and answers 200 for a signed-in user.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SignInTest extends AppTest {

    @Test
    void signedInActionIsRefusedAnonymouslyAndServedAfterSignIn() {
        assertEquals(302, get("/signature", null).execute().getStatus());
        assertEquals(200, get("/signature", signIn("in" + R)).execute().getStatus());
    }

    @Test
    void wrongPasswordIsRefused() {
        signIn("wrong" + R);
        // login returns either null or a session that is not signed in; in both cases the page
        // must redirect.
        String sid = login("wrong" + R, "not-the-password");
        assertEquals(302, get("/signature", sid).execute().getStatus());
    }
}
