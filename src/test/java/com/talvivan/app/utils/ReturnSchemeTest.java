package com.talvivan.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.talvivan.lib.bean.TalvivanParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where TalvivanUtils.getReturnScheme sends the person back after an operation. */
@RunWith(RobolectricTestRunner.class)
public class ReturnSchemeTest {

    private static String back(String query) {
        TalvivanParams params = new TalvivanParams();
        // Each case adds only its own parameters after the fixed service URL and documents.
        params.completeWithUri(Uri.parse("talvivan://?urlTalvivan=http://h/sv&idDocuments=D1;D2&" + query));
        return TalvivanUtils.getReturnScheme(params, "ID", "D1;D2", "S");
    }

    @Test
    public void returnToWinsAsGiven() {
        // returnTo comes back as given, query included, even though a returnScheme is also
        // present.
        assertEquals("https://caller/back?x=1", back("op=sign&returnScheme=caller&returnTo=https://caller/back?x=1"));
    }

    @Test
    public void aReturnSchemeCarriesOperationSessionAndSignId() {
        String url = back("op=sign&returnScheme=caller");
        // The built query starts with an ampersand right after the question mark; replacing "?&"
        // with "?" lets Uri read the first parameter by name.
        assertTrue(url, url.startsWith("caller://?&"));
        Uri uri = Uri.parse(url.replace("?&", "?"));
        assertEquals("sign", uri.getQueryParameter("op"));
        assertEquals("ok", uri.getQueryParameter("result"));
        assertEquals("S", uri.getQueryParameter("sessionID"));
        assertEquals("ID", uri.getQueryParameter("idSign"));
    }

    @Test
    public void withoutReturnSchemeTheServicePageOfTheOperation() {
        String sign = back("op=sign"), auth = back("op=auth");
        // Sign lands under /firma/ and auth under /autenticacion/ of the urlTalvivan base, with
        // the values given to getReturnScheme added as query parameters.
        assertTrue(sign, sign.startsWith("http://h/sv/firma/") && sign.contains("&idDocuments=D1;D2") && sign.contains("&sessionID=S"));
        assertTrue(auth, auth.startsWith("http://h/sv/autenticacion/") && auth.contains("&result=ok"));
    }
}
