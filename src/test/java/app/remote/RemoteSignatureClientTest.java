/*
 * Checks how RemoteSignatureClient reads the service's text answers: isErrorResponse returns false
 * for a normal answer or throws a NetworkException with a code and message, and parseKeyValues
 * turns a separated string into a map. Error cases go through failure, which hands back the thrown
 * exception for inspection.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvivan.lib.util.exceptions.NetworkException;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** How the service's answers are read: error markers, error pages and key:value lists. */
public class RemoteSignatureClientTest {

    private final RemoteSignatureClient client = RemoteSignatureClient.getInstance();

    /**
     * Runs the call and returns what it throws, failing the test if nothing is thrown or the
     * exception is not a NetworkException; the final return null is never reached because fail
     * throws.
     */
    private static NetworkException failure(Runnable read) {
        try {
            read.run();
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof NetworkException);
            return (NetworkException) e;
        }
        fail("no error");
        return null;
    }

    @Test
    public void errorMarkerGivesItsLastCode() {
        // With two markers, the code and message come from the last one, 40 rather than 12.
        NetworkException e = failure(() -> client.isErrorResponse("x #error#12 y #error#40"));
        assertEquals(40, e.getCode());
        assertEquals("#error#40", e.getMessage());
    }

    @Test
    public void errorPageGivesCodeAndMessageElseConnectionError() {
        NetworkException e = failure(() -> client.isErrorResponse("<html><body>codError=104 message=Sesion caducada.</body></html>"));
        assertEquals(104, e.getCode());
        assertEquals("Sesion caducada.", e.getMessage());
        // An HTML page without codError still throws, with code 0; a key:value answer is no error.
        assertEquals(0, failure(() -> client.isErrorResponse("<html><body>down</body></html>")).getCode());
        assertEquals(false, client.isErrorResponse("sessionID:abc"));
    }

    @Test
    public void keyValuesKeepPairsOfExactlyTwoParts() {
        Map<String, String> expected = new HashMap<>();
        expected.put("a", "1");
        expected.put("c", "x y");
        // Quotes around keys and values are dropped; "b" is left out because "x:y" splits into
        // three parts, "d" because it has no colon.
        assertEquals(expected, client.parseKeyValues("\"a\":\"1\",\"b\":\"x:y\",c:x y,d", ","));
        // The separator acts as a regular expression, so the two characters \n split at a newline.
        assertEquals(expected, client.parseKeyValues("a:1\nc:x y", "\\n"));
        // Empty input gives an empty map, not one empty key.
        assertTrue(client.parseKeyValues("", ",").isEmpty());
    }
}
