/*
 * Fixes the result type to Void for queries that change data rather than return results, and adds
 * no state of its own. Each override calls the base method and casts the returned this to
 * UpdateQuery or AbstractUpdateQuery. This lets calls such as parameter(...).timeout(...) chain
 * without losing the update type. toString is inherited, so the rendered string always carries -1
 * for offset and limit.
 */
package com.selrobex.drasator.query;

import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * An implementation of an {@link UpdateQuery}.
 */
public abstract class AbstractUpdateQuery extends AbstractQuery<Void> implements UpdateQuery {
	/**
	 * Both arguments go straight to AbstractQuery, which rejects a null query string and starts
	 * with no dataset, no bindings and a no-op monitor.
	 */
	protected AbstractUpdateQuery(final String theQueryStr, final String theBaseURI) {
		super(theQueryStr, theBaseURI);
	}

    @Override
    public AbstractUpdateQuery dataset(final Dataset theDataset) {
        // Returns the narrower class rather than the interface, so a caller holding this type
        // keeps it; null still resets to no dataset.
        return (AbstractUpdateQuery) super.dataset(theDataset);
    }

    @Override
    public UpdateQuery timeout(final long theTimeout) {
        // The timeout is also forwarded to the monitor current at this call, as in the base class.
        return (UpdateQuery) super.timeout(theTimeout);
    }

    @Override
    public UpdateQuery parameter(final String theName, final Object theObj) {
        // The base dispatch calls the typed overloads virtually, so it passes through the
        // overrides below, each of which casts once more.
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
