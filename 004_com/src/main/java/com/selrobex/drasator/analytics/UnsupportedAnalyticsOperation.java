package com.selrobex.drasator.analytics;

/**
 *
 * An operation not supported by a particular analytics library
 *
 */
public class UnsupportedAnalyticsOperation extends AnalyticsException {

    public UnsupportedAnalyticsOperation(final String theMsg) {
        super(theMsg);
    }

}
