package com.selrobex.drasator.reasoning;

public interface ReasoningLimit {
    /**
     * Returns the schema size limit.
     */
    int getSchemaSizeLimit();

    /**
     * Reports Integer.MAX_VALUE, so every int-sized schema passes the limit.
     */
    ReasoningLimit UNLIMITED = () -> Integer.MAX_VALUE;
}
