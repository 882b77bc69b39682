package com.selrobex.drasator.plan.eval;

import java.util.Collection;

/**
 * Used to probes execution of different eval strategies of a query.
 *
 */
public interface QueryExecutionTracker {

    /**
     * Returns all the possible queries that can be tracked here.
     */
    Collection<String> getQueryNames();

    /**
     * Returns true if the specified query is to be tracked and updates the internal state the query has started.
     * @param name
     * @return
     */
    boolean enterQuery(String name);

    /**
     * The method updates the internal state the query ended.
     * @param name
     */
    void leaveQuery(String name);

}
