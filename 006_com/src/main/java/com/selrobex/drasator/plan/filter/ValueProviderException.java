/*
 * Checked exception for expression evaluation failures; the cause-only constructor takes the
 * cause's message, or its toString when that message is null.
 */
package com.selrobex.drasator.plan.filter;

public class ValueProviderException extends Exception {

    public ValueProviderException(String theMessage) {
        super(theMessage);
    }

    public ValueProviderException(String theMessage, Throwable theCause) {
        super(theMessage, theCause);
    }

    public ValueProviderException(Throwable theCause) {
        super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
    }
}
