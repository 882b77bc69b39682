package com.selrobex.drasator.graph;

import com.selrobex.drasator.api.Connection;

/**
 * A basic interface for connection providers.
 *
 */
public interface ConnectionProvider {

    /**
     * Access the current connection. The caller is responsible to make sure to follow the transaction lifecycle
     * @return
     */
    Connection connection();
}
