package com.selrobex.drasator.gremlin.structure.tx;

import com.selrobex.drasator.graph.ConnectionProvider;

import org.apache.tinkerpop.gremlin.structure.Transaction;

/**
 * A special {@link Transaction} interface for {@link com.selrobex.drasator.gremlin.structure.DrasatorGraph} implementations
 */
public interface DrasatorTransaction extends Transaction, ConnectionProvider {

    /**
     * Close all tracked Connections
     */
    void closeTrackedConnections();

}
