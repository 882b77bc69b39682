package com.selrobex.drasator;

/**
 * Options for memory exceeding query threshold checks.
 *
 */
public enum QueryMemoryExceedsStrategy {
    /**
     * Spill to disk
     */
    SPILL_TO_DISK,

    /**
     * Finish query execution.
     */
    FINISH_QUERY_EXECUTION
}
