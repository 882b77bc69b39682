package com.selrobex.common.openrdf.query;

import org.openrdf.model.URI;
import org.openrdf.query.Dataset;

/**
 * Makes and tests {@link Dataset}s.
 */
public final class Datasets {

	/**
	 * The dataset with no graphs: a query given it runs on the dataset it names itself, or the
	 * store's default.
	 */
	public static final Dataset NO_DATASET = ImmutableDataset.builder().build();

	private Datasets() {
	}

	public static ImmutableDataset.ImmutableDatasetBuilder builder() {
		return ImmutableDataset.builder();
	}

	/**
	 * The dataset whose default graph is the merge of the graphs.
	 */
	public static Dataset of(final URI... theDefaultGraphs) {
		return builder().defaultGraphs(theDefaultGraphs).build();
	}

	/**
	 * The dataset of the named graphs.
	 */
	public static Dataset ofNamed(final URI... theNamedGraphs) {
		return builder().namedGraphs(theNamedGraphs).build();
	}

	/**
	 * A copy of the dataset that can't be changed; null stays null.
	 */
	public static Dataset copy(final Dataset theDataset) {
		return theDataset == null ? null : ImmutableDataset.copyOf(theDataset);
	}

	/**
	 * Whether the dataset is null or names no graph at all.
	 */
	public static boolean isEmpty(final Dataset theDataset) {
		return theDataset == null
		       || (theDataset.getDefaultGraphs().isEmpty() && theDataset.getNamedGraphs().isEmpty()
		           && theDataset.getDefaultRemoveGraphs().isEmpty() && theDataset.getDefaultInsertGraph() == null);
	}
}
