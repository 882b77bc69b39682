package com.selrobex.drasator.virtual.vega;

/**
 * Thrown when an operation cannot be translated to SQL for some reason
 */
public class UnsupportedTranslation extends RuntimeException {
    /**
     * Unchecked, so translating code can throw it without declaring it.
     */
    public UnsupportedTranslation(String message) {
        super(message);
    }
}
