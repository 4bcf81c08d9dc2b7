/*
 * Checked exception that carries only a message describing a refused access.
 */
package com.quaralix.quaralix.support;

public class AccessDeniedException extends Exception {
    public AccessDeniedException(String message) {
        super(message);
    }
}
