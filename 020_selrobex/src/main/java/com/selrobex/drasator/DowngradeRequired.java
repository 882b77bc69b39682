package com.selrobex.drasator;

/**
 * <p>
 * Indicates that starting requires a downgrade.
 * </p>
 */
public class DowngradeRequired extends RuntimeException{
    private static final String MSG_TEMPLATE = "Starting requires a downgrade: %s";

    public DowngradeRequired(final String msg) {
        // The message gets a prefix: "x" becomes "Starting requires a downgrade: x".
        super(String.format(MSG_TEMPLATE, msg));
    }
}
