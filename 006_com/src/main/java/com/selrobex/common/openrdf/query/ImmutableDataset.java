/*
 * Holds the four parts of a SPARQL dataset (default graphs, named graphs, remove graphs and one
 * insert graph) as Guava immutable sets and one IRI, filled only through the nested builder. The
 * builder turns each URI into an IRI and collects graphs in ImmutableSet builders, which keep
 * first-seen order and drop repeats; build() freezes them. copyOf feeds any other Dataset's four
 * parts through the same builder. Equality and hash cover all four parts but match only other
 * ImmutableDataset instances.
 */
package com.selrobex.common.openrdf.query;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import com.google.common.collect.ImmutableSet;

import org.openrdf.model.IRI;
import org.openrdf.model.URI;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.query.Dataset;

/**
 * A dataset that can't be changed, made with {@link #builder()}.
 */
public final class ImmutableDataset implements Dataset {

	private final ImmutableSet<IRI> mDefaultGraphs;

	private final ImmutableSet<IRI> mNamedGraphs;

	private final ImmutableSet<IRI> mRemoveGraphs;

	private final IRI mInsertGraph;

	private ImmutableDataset(final ImmutableSet<IRI> theDefaultGraphs, final ImmutableSet<IRI> theNamedGraphs,
	                         final ImmutableSet<IRI> theRemoveGraphs, final IRI theInsertGraph) {
		mDefaultGraphs = theDefaultGraphs;
		mNamedGraphs = theNamedGraphs;
		mRemoveGraphs = theRemoveGraphs;
		mInsertGraph = theInsertGraph;
	}

	public static ImmutableDatasetBuilder builder() {
		return new ImmutableDatasetBuilder();
	}

	/**
	 * A copy of the dataset.
	 */
	public static ImmutableDataset copyOf(final Dataset theDataset) {
		// An ImmutableDataset is returned as it is, since it cannot change; any other dataset is
		// read once through its getters into new sets, so later changes to it do not show in the
		// result.
		return theDataset instanceof ImmutableDataset
		       ? (ImmutableDataset) theDataset
		       : builder().defaultGraphs(theDataset.getDefaultGraphs())
		                  .namedGraphs(theDataset.getNamedGraphs())
		                  .removeGraphs(theDataset.getDefaultRemoveGraphs())
		                  .insertGraph(theDataset.getDefaultInsertGraph())
		                  .build();
	}

	@Override
	public Set<IRI> getDefaultRemoveGraphs() {
		return mRemoveGraphs;
	}

	@Override
	public IRI getDefaultInsertGraph() {
		return mInsertGraph;
	}

	@Override
	public Set<IRI> getDefaultGraphs() {
		return mDefaultGraphs;
	}

	@Override
	public Set<IRI> getNamedGraphs() {
		return mNamedGraphs;
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals; Objects.hash accepts the null insert graph.
		return Objects.hash(mDefaultGraphs, mNamedGraphs, mRemoveGraphs, mInsertGraph);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == this) {
			return true;
		}
		if (!(theObj instanceof ImmutableDataset)) {
			return false;
		}
		final ImmutableDataset aOther = (ImmutableDataset) theObj;
		return mDefaultGraphs.equals(aOther.mDefaultGraphs) && mNamedGraphs.equals(aOther.mNamedGraphs)
		       && mRemoveGraphs.equals(aOther.mRemoveGraphs) && Objects.equals(mInsertGraph, aOther.mInsertGraph);
	}

	@Override
	public String toString() {
		return "Dataset[default=" + mDefaultGraphs + ", named=" + mNamedGraphs + ", remove=" + mRemoveGraphs + ", insert=" + mInsertGraph + "]";
	}

	private static IRI toIRI(final URI theURI) {
		// Null passes through and an IRI is only cast; any other URI is rebuilt as an IRI from its
		// string value, so the sets hold IRIs only and compare by value.
		return theURI == null || theURI instanceof IRI ? (IRI) theURI : SimpleValueFactory.getInstance().createIRI(theURI.stringValue());
	}

	/**
	 * Collects the graphs of a dataset; each call adds to what is there.
	 */
	public static final class ImmutableDatasetBuilder {

		private final ImmutableSet.Builder<IRI> mDefaultGraphs = ImmutableSet.builder();

		private final ImmutableSet.Builder<IRI> mNamedGraphs = ImmutableSet.builder();

		private final ImmutableSet.Builder<IRI> mRemoveGraphs = ImmutableSet.builder();

		private IRI mInsertGraph;

		private ImmutableDatasetBuilder() {
		}

		public ImmutableDatasetBuilder defaultGraphs(final URI... theGraphs) {
			return defaultGraphs(Arrays.asList(theGraphs));
		}

		public ImmutableDatasetBuilder defaultGraphs(final Iterable<? extends URI> theGraphs) {
			// ImmutableSet.Builder rejects null, so a null graph in the input throws
			// NullPointerException here; a graph given twice is kept once.
			theGraphs.forEach(g -> mDefaultGraphs.add(toIRI(g)));
			return this;
		}

		public ImmutableDatasetBuilder namedGraphs(final URI... theGraphs) {
			return namedGraphs(Arrays.asList(theGraphs));
		}

		public ImmutableDatasetBuilder namedGraphs(final Iterable<? extends URI> theGraphs) {
			theGraphs.forEach(g -> mNamedGraphs.add(toIRI(g)));
			return this;
		}

		public ImmutableDatasetBuilder removeGraphs(final URI... theGraphs) {
			return removeGraphs(Arrays.asList(theGraphs));
		}

		public ImmutableDatasetBuilder removeGraphs(final Iterable<? extends URI> theGraphs) {
			theGraphs.forEach(g -> mRemoveGraphs.add(toIRI(g)));
			return this;
		}

		/**
		 * The graph inserts go to; null for none.
		 */
		public ImmutableDatasetBuilder insertGraph(final URI theGraph) {
			// Replaces any earlier insert graph rather than adding to it.
			mInsertGraph = toIRI(theGraph);
			return this;
		}

		public ImmutableDataset build() {
			// Each call freezes the graphs added so far; the builder can keep taking graphs and
			// build again.
			return new ImmutableDataset(mDefaultGraphs.build(), mNamedGraphs.build(), mRemoveGraphs.build(), mInsertGraph);
		}
	}
}
