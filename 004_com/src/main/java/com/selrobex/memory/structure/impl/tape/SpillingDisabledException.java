/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package com.selrobex.memory.structure.impl.tape;

public class SpillingDisabledException extends RuntimeException {
    public SpillingDisabledException(String message) {
        super(message);
    }
}
