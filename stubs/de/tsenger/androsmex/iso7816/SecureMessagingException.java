// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers.
package de.tsenger.androsmex.iso7816;

public class SecureMessagingException extends Exception {
    public SecureMessagingException(String message) {
        super(message);
    }
}
