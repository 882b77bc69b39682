/*
 * Base for the openrdf adapters in this package, which route openrdf binding calls onto parameters
 * of a wrapped Drasator query.
 */
package com.selrobex.drasator.protocols.http.annex.openrdf;

import com.selrobex.common.openrdf.query.ImmutableBindingSet;
import com.selrobex.drasator.query.Query;

import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.Operation;
import org.openrdf.query.impl.MapBindingSet;

/**
 * Keeps a local MapBindingSet that mirrors the parameters set on the Drasator query. Every change
 * is applied to both.
 */
public abstract class AnnexOperation<T> implements Operation {

    protected final Query<T> mQuery;
    /**
     * Local record of the names bound so far; clearBindings uses it to know which query parameters
     * to unset.
     */
    private final MapBindingSet mBindingSet = new MapBindingSet();

    protected AnnexOperation(Query<T> theQuery) {
        mQuery = theQuery;
    }

    public void clearBindings() {
        // The names are walked before the local set is cleared, because clearing first would leave
        // no names to unset on the query. Each name is unset by passing a null Value.
        for (String aKey : mBindingSet.getBindingNames()) {
            mQuery.parameter(aKey, (Value) null);
        }

        mBindingSet.clear();
    }

    public BindingSet getBindings() {
        // Callers get an ImmutableBindingSet over the local set, so changes must go through
        // setBinding and removeBinding to reach the query.
        return new ImmutableBindingSet(mBindingSet);
    }

    public void removeBinding(String theName) {
        mBindingSet.removeBinding(theName);

        mQuery.parameter(theName, (Value) null);
    }

    public void setBinding(String theName, Value theValue) {
        mBindingSet.addBinding(theName, theValue);

        mQuery.parameter(theName, theValue);
    }

    public Dataset getDataset() {
        // Datasets are not supported: getDataset always returns null and setDataset ignores its
        // argument.
        return null;
    }

    public boolean getIncludeInferred() {
        // Always reports true, and setIncludeInferred ignores its argument, so callers cannot turn
        // inference off through this adapter.
        return true;
    }

    public void setDataset(Dataset theDataset) {

    }

    public void setIncludeInferred(boolean theIncludeInferred) {

    }
}
