// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers.
package de.tsenger.androsmex.pace;

public class PaceException extends Exception {
    public PaceException(String message) {
        super(message);
    }
}
