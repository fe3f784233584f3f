/*
 * Tests the signature page and its store. The page renders with the app name and a canvas, and a
 * submitted base64 image reads back as a JSON string while an unknown id reads as null. One user
 * can neither read nor overwrite another user's saved signature. The last test calls the
 * GetSysConfig template function directly against the settings the running application loaded.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.v.nutz.web.commons.ext.beetl.GetSysConfig;

import org.junit.jupiter.api.Test;

class SignatureTest extends AppTest {

    @Test
    void pageRendersWithTheApplicationName() {
        String page = get("/signature", signIn("sig" + R)).execute().body();
        assertTrue(page.contains("<title>Security") && page.contains("<canvas"), page);
    }

    @Test
    void signatureIsKeptAndReadBack() {
        String sid = signIn("keep" + R);
        // The value contains +, / and =, and must come back unchanged.
        post("/signature/doSub", sid).form("prefix", "sign").form("id", R).form("base64", "data:image/png;base64,iVBOR+/=").execute();
        // getBase64 answers with JSON, so a stored string arrives quoted and a missing one arrives
        // as null.
        assertEquals("\"data:image/png;base64,iVBOR+/=\"", get("/signature/getBase64?prefix=sign&id=" + R, sid).execute().body().trim());
        assertEquals("null", get("/signature/getBase64?prefix=sign&id=never" + R, sid).execute().body().trim());
    }

    @Test
    void aSignatureIsReadAndOverwrittenOnlyByItsOwnUser() {
        String alice = signIn("alice" + R), bob = signIn("bob" + R);
        post("/signature/doSub", alice).form("prefix", "sign").form("id", "own" + R).form("base64", "alice").execute();
        // The second user reads null for an id that the first user saved.
        assertEquals("null", get("/signature/getBase64?prefix=sign&id=own" + R, bob).execute().body().trim());
        post("/signature/doSub", bob).form("prefix", "sign").form("id", "own" + R).form("base64", "bob").execute();
        // The second user's submit for the same id did not replace the first user's value.
        assertEquals("\"alice\"", get("/signature/getBase64?prefix=sign&id=own" + R, alice).execute().body().trim());
    }

    @Test
    void getSysConfigAnswersNamedKeysAndAnyOtherSetting() {
        GetSysConfig fn = new GetSysConfig();
        assertEquals("Security", fn.call(new Object[]{"AppName"}, null));
        assertEquals("Security", fn.call(new Object[]{"AppShortName"}, null));
        assertEquals("http://127.0.0.1:8080", fn.call(new Object[]{"AppDomain"}, null));
        assertEquals("/upload", fn.call(new Object[]{"AppUploadBase"}, null));
        // A key with no named field is looked up among all loaded settings, here v.ip.
        assertEquals("127.0.0.1", fn.call(new Object[]{"v.ip"}, null));
    }
}
