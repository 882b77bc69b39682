package com.selrobex.drasator.sesame;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Query;
import com.selrobex.drasator.api.SelectQuery;
import com.drasator.stark.Resource;
import com.drasator.stark.io.SesameValues;
import com.drasator.stark.query.Binding;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.SelectQueryResult;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.openrdf.model.IRI;
import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.Operation;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.MapBindingSet;
import org.openrdf.query.impl.MutableTupleQueryResult;

/**
 * Exposes a Drasator {@link Query} through the Sesame {@link Operation} interface. Bindings, the dataset, reasoning
 * and the time limit set through Sesame are handed to the Drasator query when it is executed.
 */
abstract class AbstractQuery<T> implements Operation {

	private final DrasatorRepositoryConnection mConnection;

	private final Query<T> mQuery;

	private final MapBindingSet mBindings = new MapBindingSet();

	private Dataset mDataset;

	private boolean mIncludeInferred = false;

	/**
	 * Seconds; 0 or less means no limit
	 */
	private int mMaxExecutionTime = 0;

	protected AbstractQuery(final DrasatorRepositoryConnection theConnection, final Query<T> theQuery) {
		mConnection = theConnection;
		mQuery = theQuery;
		// inferred statements are included by default (Sesame's default) when the connection reasons
		mIncludeInferred = theQuery.isReasoningEnabled();
	}

	protected Query<T> getQuery() {
		return prepare();
	}

	protected DrasatorRepositoryConnection getConnection() {
		return mConnection;
	}

	/**
	 * The Drasator query with the current bindings, dataset, reasoning and time limit applied
	 */
	private Query<T> prepare() {
		// the transaction's pending adds and removes are sent first, so the query sees them
		try {
			mConnection.applyChanges();
		}
		catch (org.openrdf.repository.RepositoryException e) {
			throw new DrasatorException(e);
		}
		mBindings.forEach(aBinding -> mQuery.parameter(aBinding.getName(), SesameValues.fromSesame(aBinding.getValue())));
		if (mDataset != null) {
			mQuery.dataset(toDataset(mDataset));
		}
		mQuery.reasoning(mIncludeInferred);
		if (mMaxExecutionTime > 0) {
			mQuery.timeout(mMaxExecutionTime * 1000L);
		}
		return mQuery;
	}

	private static com.drasator.stark.query.Dataset toDataset(final Dataset theDataset) {
		return Datasets.builder()
		               .defaultGraphs(toResources(theDataset.getDefaultGraphs()))
		               .namedGraphs(toResources(theDataset.getNamedGraphs()))
		               .build();
	}

	private static List<Resource> toResources(final Set<IRI> theGraphs) {
		return theGraphs.stream().map(aGraph -> (Resource) SesameValues.fromSesame(aGraph)).collect(Collectors.toList());
	}

	/**
	 * Runs the query as a select query and returns its solutions as a Sesame result
	 */
	protected TupleQueryResult executeSelect() throws DrasatorException {
		try (SelectQueryResult aResult = ((SelectQuery) prepare()).execute()) {
			final List<String> aVars = aResult.variables();
			final List<org.openrdf.query.BindingSet> aSolutions = Lists.newArrayList();
			while (aResult.hasNext()) {
				final BindingSet aSolution = aResult.next();
				final MapBindingSet aSesameSolution = new MapBindingSet(aVars.size());
				for (Binding aBinding : aSolution) {
					if (aBinding.value() != null) {
						aSesameSolution.addBinding(aBinding.name(), SesameValues.toSesame(aBinding.value()));
					}
				}
				aSolutions.add(aSesameSolution);
			}
			return new MutableTupleQueryResult(aVars, aSolutions);
		}
		catch (DrasatorException e) {
			throw e;
		}
		catch (Exception e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public void setBinding(final String theName, final Value theValue) {
		mBindings.addBinding(theName, theValue);
	}

	@Override
	public void removeBinding(final String theName) {
		mBindings.removeBinding(theName);
		mQuery.parameter(theName, (Object) null);
	}

	@Override
	public void clearBindings() {
		mBindings.forEach(aBinding -> mQuery.parameter(aBinding.getName(), (Object) null));
		mBindings.clear();
	}

	@Override
	public org.openrdf.query.BindingSet getBindings() {
		return mBindings;
	}

	@Override
	public void setDataset(final Dataset theDataset) {
		mDataset = theDataset;
	}

	@Override
	public Dataset getDataset() {
		return mDataset;
	}

	@Override
	public void setIncludeInferred(final boolean theIncludeInferred) {
		mIncludeInferred = theIncludeInferred;
	}

	@Override
	public boolean getIncludeInferred() {
		return mIncludeInferred;
	}

	@Override
	public void setMaxExecutionTime(final int theSeconds) {
		mMaxExecutionTime = theSeconds;
	}

	@Override
	public int getMaxExecutionTime() {
		return mMaxExecutionTime;
	}
}
