package com.selrobex.drasator.db;

import com.selrobex.drasator.metadata.Metadata;

/**
 * Settings come from the given Metadata, and failures surface as checked exceptions.
 */
public interface Optimizable {
    /**
     * Optimize this resource with the given options.
     *
     * @param theOptions the options to use
     * @throws Exception 
     */
    void optimize(Metadata theOptions) throws Exception;
}
