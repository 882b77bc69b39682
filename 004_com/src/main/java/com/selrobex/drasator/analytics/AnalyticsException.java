/*
 * Signals a failure in analytics code. Other code throws it without a throws clause, so it is
 * unchecked.
 */
package com.selrobex.drasator.analytics;

import com.selrobex.drasator.DrasatorException;

public class AnalyticsException extends DrasatorException {

    public AnalyticsException(String theMsg) {

        super(theMsg);
    }

    public AnalyticsException(String theMsg, Throwable theCause) {

        super(theMsg, theCause);
    }

    public AnalyticsException(Throwable theCause) {

        // Uses the cause's toString when its message is null, so a message is always passed to the
        // superclass.
        super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
    }
}
