/*
 * Unchecked exception for failed SQL parsing; the constructor taking only an exception reuses that
 * exception's message.
 */
package com.selrobex.drasator.virtual.vega;

public class UncheckedSqlParseException extends RuntimeException {
    public UncheckedSqlParseException(Exception e) {
        super(e.getMessage(), e);
    }

    public UncheckedSqlParseException(String message) {
        super(message);
    }

    public UncheckedSqlParseException(String message, Exception e) {
        super(message, e);
    }
}
