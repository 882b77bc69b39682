/*
 * Defines a dataset for update operations. It carries the read-side query dataset, a set of graphs
 * from which unnamed statements are removed, and a single graph that receives unnamed inserted
 * statements. DefaultUpdateQueryDataset is an immutable holder: every read-side query is delegated
 * to the wrapped read dataset, and the update-specific values are returned exactly as stored. The
 * two static factories differ only in the flag later reported by isReadDatasetSpecified.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.eval.QueryDatasetTranslator;
import com.selrobex.drasator.security.ActionType;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Resource;

import java.util.Objects;

/**
 * An update query dataset provides access to the default insertion graph and the set of default deletion graphs in
 * addition to the read-only dataset.
 */
public interface UpdateQueryDataset extends QueryDataset {

	/**
	 * Return the set of graphs for removal operations for statements in all unnamed constructs in the update.
	 */
	ImmutableSet<Resource> getDefaultRemoveGraphs();

	/**
	 * Return the graph to use for inserts for all unnamed quads in the insert clause of the update.
	 */
	Resource getDefaultInsertGraph();

	/**
	 * Returns {@code true} if the read dataset for the update was specified, {@code false} otherwise.
	 */
	boolean isReadDatasetSpecified();

	/**
	 * Redeclared with a narrower return type, so filtering an update dataset keeps its insert and
	 * remove graphs rather than reducing it to a plain query dataset.
	 */
	@Override
	UpdateQueryDataset filter(GraphFilter theFilter, ActionType theActionType);

	/**
	 * Produces an instance whose isReadDatasetSpecified reports false.
	 */
	static UpdateQueryDataset create(final QueryDataset theReadQueryDataset,
	                                 final ImmutableSet<Resource> theDefaultRemoveGraphs,
	                                 final Resource theDefaultInsertGraph) {
		return new DefaultUpdateQueryDataset(theReadQueryDataset, theDefaultRemoveGraphs, theDefaultInsertGraph);
	}

	/**
	 * Same as create, except that isReadDatasetSpecified reports true.
	 */
	static UpdateQueryDataset createDefault(final QueryDataset theReadQueryDataset,
	                                        final ImmutableSet<Resource> theDefaultRemoveGraphs,
	                                        final Resource theDefaultInsertGraph) {
		return new DefaultUpdateQueryDataset(theReadQueryDataset, theDefaultRemoveGraphs, theDefaultInsertGraph, true);
	}

	final class DefaultUpdateQueryDataset implements UpdateQueryDataset {
		private final QueryDataset mReadQueryDataset;
		private final ImmutableSet<Resource> mDefaultRemoveGraphs;
		private final Resource mDefaultInsertGraph;
		/**
		 * Returned by isReadDatasetSpecified. It is not part of equals, hashCode or toString.
		 */
		private final boolean mDefault;

		/**
		 * Used by create, and leaves the flag false.
		 */
		private DefaultUpdateQueryDataset(final QueryDataset theReadQueryDataset,
		                                  final ImmutableSet<Resource> theDefaultRemoveGraphs,
		                                  final Resource theInsertGraph) {
			this(theReadQueryDataset, theDefaultRemoveGraphs, theInsertGraph, false);
		}

		private DefaultUpdateQueryDataset(final QueryDataset theReadQueryDataset,
		                                  final ImmutableSet<Resource> theDefaultRemoveGraphs,
		                                  final Resource theInsertGraph,
		                                  final boolean theDefault) {
			mReadQueryDataset = theReadQueryDataset;
			mDefaultRemoveGraphs = theDefaultRemoveGraphs;
			mDefaultInsertGraph = theInsertGraph;
			mDefault = theDefault;
		}

		@Override
		public boolean isReadDatasetSpecified() {
			return mDefault;
		}

		@Override
		public ImmutableSet<Resource> getDefaultGraphs() {
			return mReadQueryDataset.getDefaultGraphs();
		}

		@Override
		public ImmutableSet<Resource> getNamedGraphs() {
			return mReadQueryDataset.getNamedGraphs();
		}

		@Override
		public boolean containsNamedGraph(final Resource theGraph) {
			return mReadQueryDataset.containsNamedGraph(theGraph);
		}

		@Override
		public boolean containsDefaultGraph(final Resource theGraph) {
			return mReadQueryDataset.containsDefaultGraph(theGraph);
		}

		/**
		 * Only the read dataset is filtered, using theFilter and theActionType. The remove graphs,
		 * insert graph and flag carry over unchanged into the new instance. For example, filtering
		 * a dataset with insert graph G leaves G as the insert graph even if the filter would
		 * exclude G from reading.
		 */
		@Override
		public UpdateQueryDataset filter(final GraphFilter theFilter, final ActionType theActionType) {
			return new DefaultUpdateQueryDataset(mReadQueryDataset.filter(theFilter, theActionType),
			                                    mDefaultRemoveGraphs,
			                                    mDefaultInsertGraph,
			                                    mDefault);
		}

		@Override
		public ImmutableSet<Resource> getDefaultRemoveGraphs() {
			return mDefaultRemoveGraphs;
		}

		@Override
		public Resource getDefaultInsertGraph() {
			return mDefaultInsertGraph;
		}

		@Override
		public QueryDatasetTranslator getTranslator() {
			return mReadQueryDataset.getTranslator();
		}

		/**
		 * Compares the read dataset, remove graphs and insert graph only. Two instances that
		 * differ solely in the flag therefore compare equal. The read dataset is compared
		 * directly, so it must not be null, while the other two fields may be null.
		 */
		@Override
		public boolean equals(final Object theObject) {
			if (this == theObject) {
				return true;
			}
			if (theObject == null || getClass() != theObject.getClass()) {
				return false;
			}

			final DefaultUpdateQueryDataset aActiveGraph = (DefaultUpdateQueryDataset) theObject;
			return mReadQueryDataset.equals(aActiveGraph.mReadQueryDataset) &&
			       Objects.equals(mDefaultRemoveGraphs, aActiveGraph.mDefaultRemoveGraphs) &&
			       Objects.equals(mDefaultInsertGraph, aActiveGraph.mDefaultInsertGraph);
		}

		@Override
		public int hashCode() {
			// Uses the same three fields as equals, keeping the two consistent.
			return Objects.hash(mReadQueryDataset, mDefaultRemoveGraphs, mDefaultInsertGraph);
		}

		@Override
		public String toString() {
			// Prints the read dataset followed by the insert and remove graphs. The flag does not
			// appear.
			return String.format("%s, insert=%s, remove=%s", mReadQueryDataset, mDefaultInsertGraph, mDefaultRemoveGraphs);
		}
	}
}
