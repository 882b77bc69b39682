/*
 * Keeps a local MapBindingSet in step with the parameters set on the wrapped Drasator query, so
 * bindings can be listed and later cleared name by name. The dataset is stored only on the query
 * itself.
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
 * Base for Sesame operations that forward bindings and dataset to a Drasator query.
 */
public abstract class AnnexOperation<T> implements Operation {

	protected final Query<T> mQuery;

	/**
	 * Mirrors the names bound through setBinding; clearBindings relies on it to know which query
	 * parameters to reset.
	 */
	private final MapBindingSet mBindingSet = new MapBindingSet();

	protected AnnexOperation(final Query<T> theQuery) {
		mQuery = theQuery;
	}

  @Override
  public int getMaxExecutionTime() {
    // Always reports 0, and setMaxExecutionTime keeps nothing, so a limit set through this
    // interface is not read back.
    return 0;
  }

  @Override
  public void setMaxExecutionTime(final int maxExecTime) {

  }

  @Override
	public void clearBindings() {
		// Each name is reset on the query before the map is cleared; clearing first would lose the
		// names that need resetting.
		for (String aKey : mBindingSet.getBindingNames()) {
			mQuery.parameter(aKey, (Value) null);
		}
		mBindingSet.clear();
	}

	@Override
	public BindingSet getBindings() {
		// Callers get an ImmutableBindingSet wrapper rather than the MapBindingSet field itself.
		return new ImmutableBindingSet(mBindingSet);
	}

	@Override
	public boolean getIncludeInferred() {
		// Fixed at true; setIncludeInferred below stores nothing.
		return true;
	}

	@Override
	public void removeBinding(final String theName) {
		mBindingSet.removeBinding(theName);
		mQuery.parameter(theName, (Value) null);
	}

	@Override
	public void setBinding(final String theName, final Value theValue) {
		mBindingSet.addBinding(theName, theValue);
		mQuery.parameter(theName, theValue);
	}

	@Override
	public Dataset getDataset() {
		return mQuery.getDataset();
	}

	@Override
	public void setDataset(final Dataset theDataset) {
		mQuery.dataset(theDataset);
	}

	@Override
	public void setIncludeInferred(final boolean arg0) {
	}
}
