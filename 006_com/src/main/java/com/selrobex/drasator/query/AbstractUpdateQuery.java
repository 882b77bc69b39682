/*
 * Provides update queries whose parsed form carries the values set through the parameter methods.
 * Each call to getParsedOperation builds a new ParsedUpdate with the original namespaces, source
 * string and dataset mappings. It then walks the stored update expressions in order, cloning each
 * Modify and applying the bindings to the clone's insert and delete templates, while other
 * expressions are added as they are. The parameter and dataset overrides only narrow the type
 * returned for chaining.
 */
package com.selrobex.drasator.query;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.algebra.Modify;
import org.openrdf.query.algebra.UpdateExpr;
import org.openrdf.query.parser.ParsedUpdate;

/**
 * <p>Base implementation for all UpdateQuery implementations.  Uses a ParsedUpdate in order to potentially bind values in the update query expressions</p>
 *
 */
public abstract class AbstractUpdateQuery extends AbstractQuery<Boolean> implements UpdateQuery {

    /**
     * The constructor only accepts a ParsedUpdate, so the cast in getParsedOperation holds.
     */
    protected AbstractUpdateQuery(final String theQueryStr, final String theBaseURI, final ParsedUpdate theQuery) {
        super(theQueryStr, theBaseURI, theQuery);
    }

    @Override
    public AbstractUpdateQuery dataset(final Dataset theDataset) {
        // super.dataset returns this, so the cast only narrows the type.
        return (AbstractUpdateQuery) super.dataset(theDataset);
    }

    /**
     * <p>The update query will have any concrete parameters set via calls to {@link #parameter} populated.</p>
     *
     * <p>The returned ParsedUpdate supports the following:</p>
     *
     * <ul>
     * <li>Binding variables in modify (delete/insert) clauses.</li>
     * </ul>
     *
     * <p>Moreover, this method returns a new instance of ParsedUpdate each time it is called.</p>
     *
     * @return the parsed representation of the update query.
     */
    @Override
    public ParsedUpdate getParsedOperation() {
        final ParsedUpdate aParsedUpdate = (ParsedUpdate) super.getParsedOperation();

        // clone the namespaces
        final ParsedUpdate aNewUpdate = new ParsedUpdate(aParsedUpdate.getNamespaces()) {
            public String getSourceString() {
                return aParsedUpdate.getSourceString();
            }
        };

        // clone the dataset mappings
        aNewUpdate.getDatasetMapping().putAll(aParsedUpdate.getDatasetMapping());

        // find any insert/delete modify clauses that have a variable mapped to a binding in the query
        for (UpdateExpr aExpr : aParsedUpdate.getUpdateExprs()) {
            if (aExpr instanceof Modify) {
                final Modify aModify = (Modify) aExpr;
                // applyBindings sets values on the Vars it visits in place, so it is run on the
                // clone's templates.
                final Modify aNewModify = aModify.clone();
                if (aNewModify.getInsertExpr() != null) {
                    // With an empty projection, applyBindings never adds an Extension; it only
                    // sets matching Vars to their bound values, and an empty binding map returns
                    // the template as it is. Only the insert and delete templates are bound;
                    // nothing else in the clone is touched.
                    aNewModify.setInsertExpr(applyBindings(aNewModify.getInsertExpr(), Collections.EMPTY_SET, getBindings()));
                }
                if (aNewModify.getDeleteExpr() != null) {
                    aNewModify.setDeleteExpr(applyBindings(aNewModify.getDeleteExpr(), Collections.EMPTY_SET, getBindings()));
                }

                // Re-keys the dataset mapping from the original Modify to its clone, so the new
                // update's mapping refers to an expression it contains.
                if (aNewUpdate.getDatasetMapping().containsKey(aModify)) {
                    aNewUpdate.map(aNewModify, aNewUpdate.getDatasetMapping().remove(aModify));
                }
                aNewUpdate.getUpdateExprs().remove(aModify);
                // Expressions are added in the stored order, so the clone takes the place of its
                // original.
                aNewUpdate.addUpdateExpr(aNewModify);
            }
            else {
                // Expressions other than Modify are shared with the stored update, not copied.
                aNewUpdate.addUpdateExpr(aExpr);
            }
        }

        return aNewUpdate;
    }

    @Override
    public UpdateQuery parameter(final String theName, final Object theObj) {
        // Each override stores the binding through AbstractQuery, which returns this, and the cast
        // narrows the result to UpdateQuery for chaining. A null Value or Object removes the
        // binding.
        return (UpdateQuery) super.parameter(theName, theObj);
    }

    @Override
    public UpdateQuery parameter(final String theName, final URI theURI) {
        return (UpdateQuery) super.parameter(theName, theURI);
    }

    @Override
    public UpdateQuery parameter(final String theName, final boolean theValue) {
        return (UpdateQuery) super.parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(final String theName, final byte theValue) {
        return (UpdateQuery) super.parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(final String theName, final Date theValue) {
        return (UpdateQuery) super.parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(final String theName, final double theValue) {
        return (UpdateQuery) super.parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(final String theName, final float theValue) {
        return (UpdateQuery) super.parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(final String theName, final GregorianCalendar theValue) {
        return (UpdateQuery) super.parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(final String theName, final int theValue) {
        return (UpdateQuery) super.parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(final String theName, final long theValue) {
        return (UpdateQuery) super.parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(final String theName, final short theValue) {
        return (UpdateQuery) super.parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(final String theName, final String theValue) {
        return (UpdateQuery) super.parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(final String theName, final Value theValue) {
        return (UpdateQuery) super.parameter(theName, theValue);
    }
}
