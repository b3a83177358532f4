/*
 * Storage-layer failure with a message and an optional cause; its code stays -1.
 */
package com.talvivan.lib.util.exceptions;

public class PersistenceException extends GenericException {

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

}
