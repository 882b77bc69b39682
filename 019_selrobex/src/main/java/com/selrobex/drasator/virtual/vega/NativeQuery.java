package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.virtual.RelResult;

/**
 * A query in the source's own language, run on the source as it is.
 */
public interface NativeQuery {

    /**
     * Runs the query; the caller closes the result.
     */
    RelResult execute();

    /**
     * Cancels the running query, giving the reason.
     */
    void cancel(String theCause);
}
