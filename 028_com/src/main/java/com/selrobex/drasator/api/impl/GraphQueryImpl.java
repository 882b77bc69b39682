/*
 * Graph (construct) query bound to a connection: the constructor hands the connection, query text
 * and base to the shared read-query superclass, execute() asks that connection to run this query
 * through executeGraph, and every builder method forwards to the superclass and narrows its return
 * to GraphQuery. Callers can therefore set parameters, limits, reasoning and so on in one chain
 * and end it with execute(), as the getter code does when it binds ?s, ?p and ?o and then sets
 * reasoning before running.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.GraphQuery;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.GraphQueryResult;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The type argument GraphQueryResult fixes what execute() returns for this read query.
 */
public class GraphQueryImpl extends AbstractConnectionReadQuery<GraphQueryResult> implements GraphQuery {


    public GraphQueryImpl(final AbstractConnection theConnection, final String theQueryStr, String theBase) {
        super(theConnection, theQueryStr, theBase);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQueryResult execute() throws DrasatorException {
        // mConn is inherited from the superclass; the query object itself is passed, so the
        // connection works from whatever text, parameters and settings were set on it before this
        // call.
        return mConn.executeGraph(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQuery dataset(final Dataset theDataset) {
        // The cast assumes the superclass hands back a GraphQuery, normally this same object; if
        // it returned another type, the chain would fail here with a ClassCastException. Each
        // override below follows the same pattern.
        return (GraphQuery) super.dataset(theDataset);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQuery offset(final long theOffset) {
        return (GraphQuery) super.offset(theOffset);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQuery limit(final long theLimit) {
        return (GraphQuery) super.limit(theLimit);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQuery timeout(final long theTimeout) {
        return (GraphQuery) super.timeout(theTimeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQuery reasoning(final boolean theReasoningType) {
        return (GraphQuery) super.reasoning(theReasoningType);
    }

    @Override
    public GraphQuery schema(final String theSchema) {
        return (GraphQuery) super.schema(theSchema);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQuery parameter(final String theName, final Value theValue) {
        // Java picks the overload from the argument's static type, so a Resource or IRI lands here
        // as a Value, while a plain String goes to the String overload below rather than this one.
        return (GraphQuery) super.parameter(theName, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQuery parameter(final String theName, final int theValue) {
        return (GraphQuery) super.parameter(theName, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQuery parameter(final String theName, final long theValue) {
        return (GraphQuery) super.parameter(theName, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQuery parameter(final String theName, final float theValue) {
        return (GraphQuery) super.parameter(theName, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQuery parameter(final String theName, final double theValue) {
        return (GraphQuery) super.parameter(theName, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQuery parameter(final String theName, final short theValue) {
        return (GraphQuery) super.parameter(theName, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQuery parameter(final String theName, final boolean theValue) {
        return (GraphQuery) super.parameter(theName, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQuery parameter(final String theName, final byte theValue) {
        return (GraphQuery) super.parameter(theName, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQuery parameter(final String theName, final String theValue) {
        return (GraphQuery) super.parameter(theName, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQuery parameter(final String theName, final Date theValue) {
        return (GraphQuery) super.parameter(theName, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQuery parameter(final String theName, final GregorianCalendar theValue) {
        return (GraphQuery) super.parameter(theName, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQuery parameter(final String theName, final URI theURI) {
        return (GraphQuery) super.parameter(theName, theURI);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQuery parameter(final String theName, final Object theObj) {
        // Only arguments whose static type matches none of the typed overloads above reach this
        // catch-all.
        return (GraphQuery) super.parameter(theName, theObj);
    }

}
