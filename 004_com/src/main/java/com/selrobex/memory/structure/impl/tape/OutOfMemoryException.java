/*
 * Unchecked exception holding only a message, so throwers need not declare it.
 */
package com.selrobex.memory.structure.impl.tape;

public class OutOfMemoryException extends RuntimeException {
    public OutOfMemoryException(final String msg) {
        super(msg);
    }
}
