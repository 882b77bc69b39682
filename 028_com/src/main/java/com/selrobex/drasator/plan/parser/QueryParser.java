package com.selrobex.drasator.plan.parser;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanException;

/**
 * An interface for parsing SPARQL queries.
 * 
 */
public interface QueryParser {

    /**
     * Interface fields are implicitly public, static and final. These four names are shared
     * constants, one for each part of a statement.
     */
    public String SUBJECT = "subject";
    public String PREDICATE = "predicate";
    public String OBJECT = "object";
    public String CONTEXT = "context";

    /**
     * Parses the provided update statement.
     *
     * @param theUpdate  the update statement to parse
     * @param theBaseUri the default context for relative URIs
     *
     * @return the {@link Plan plan} representing the update statement
     * @throws QueryParseException if the update statement was malformed
     * @throws PlanException       if there was a problem creating the plan
     */
    public Plan parseUpdate(String theUpdate, String theBaseUri)
            throws QueryParseException, PlanException;
    
    /**
     * Parses the provided query statement.
     * 
     * @param theQuery    the query statement to parse
     * @param theBaseUri  the default context for relative URIs
     * 
     * @return            the {@link Plan plan} representing the query statement
     * @throws QueryParseException  if the query statement was malformed
     * @throws PlanException        if there was a problem creating the plan
     */
    public Plan parseQuery(String theQuery, String theBaseUri)
            throws QueryParseException, PlanException;
}
