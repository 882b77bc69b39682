/*
 * Bundles what plan generation needs: the index reader, planning options, base URI, graph filter
 * and parsing namespaces. Instances are made only through PlanContextBuilder, and their fields are
 * final. The planFor overloads hand the context itself to PlanGenerator.Instance. A SPARQL string
 * is first parsed with the stored namespaces and base, then routed to the ParsedOperation
 * overload.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.query.parser.sparql.SPARQLParser;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.common.collect.ImmutableSet;

import org.openrdf.model.Namespace;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.parser.ParsedOperation;

/**
 * <p>Maintains contextual objects for plan evaluation.</p>
 *
 */
public final class PlanContext {
	/**
	 * The planning options
	 */
	private final Options mPlanningOptions;

	/**
	 * The base uri
	 */
	private final String mBase;

	/**
	 * The index reader
	 */
	private final IndexReader mReader;

	/**
	 * The namespaces to use for parsing string query.
	 */
	private final Iterable<Namespace> mNamespaces;

	/**
	 * The graph filter
	 */
	private final GraphFilter mFilter;

	/**
	 * Private, so a context can only be made by PlanContextBuilder.build or by create.
	 */
	private PlanContext(final IndexReader theReader, final Options thePlanningOptions, final String theBase, final GraphFilter theFilter, final Iterable<Namespace> theNamespaces) {
		mReader = theReader;
		mPlanningOptions = thePlanningOptions;
		mBase = theBase;
		mNamespaces = theNamespaces;
		mFilter = theFilter;
	}

	public GraphFilter filter() {
		return mFilter;
	}

	public <V> V get(Option<V> theOption) {
		return mPlanningOptions.get(theOption);
	}

	public boolean is(Option<Boolean> theOption) {
		return mPlanningOptions.is(theOption);
	}

	public IndexReader reader() {
		return mReader;
	}

	public Plan planFor(final Query<?> theQuery) throws PlanException, DrasatorSecurityException {
		return PlanGenerator.Instance.createPlan(this, theQuery);
	}

	/**
	 * SPARQLUtil.getType picks the parser method: UPDATE strings go through parseUpdate, and every
	 * other type goes through parseQuery. Both results are ParsedOperation values, so the overload
	 * below is used. Syntax errors surface as MalformedQueryException before any planning happens.
	 */
	public Plan planFor(String theQuery) throws PlanException, MalformedQueryException, DrasatorSecurityException {
		SPARQLParser aParser = new SPARQLParser(mNamespaces);

		switch (SPARQLUtil.getType(theQuery)) {
			case UPDATE: {
				return planFor(aParser.parseUpdate(theQuery, mBase));
			}
			default: {
				return planFor(aParser.parseQuery(theQuery, mBase));
			}
		}
	}

	public Plan planFor(final ParsedOperation theQuery) throws PlanException, DrasatorSecurityException {
		return PlanGenerator.Instance.createPlan(this, theQuery);
	}

	/**
	 * Uses every builder default: Plans.defaults() options, the tag:drasator:api: base, an
	 * allow-all graph filter and Namespaces.DEFAULT.
	 */
	public static PlanContext create(final IndexReader theReader) {
		return builder(theReader).build();
	}

	public static PlanContextBuilder builder(final IndexReader theReader) {
		return new PlanContextBuilder(theReader);
	}

	public static final class PlanContextBuilder {
		/**
		 * Seeded with Plans.defaults() in the constructor, so set and setAll change options on top
		 * of the defaults instead of starting empty.
		 */
		private Options mOptions = Options.create();

		private String mBase = "tag:drasator:api:";

		/**
		 * Null means no namespace was added, and build then uses Namespaces.DEFAULT. Once
		 * namespace or namespaces is called, only the added namespaces are used, and the defaults
		 * are not merged in. Duplicate additions collapse because the set is immutable-set based.
		 */
		private ImmutableSet.Builder<Namespace> mNamespaces = null;

		private final IndexReader mReader;

		private GraphFilter mFilter = GraphFilters.allowAll();

		private PlanContextBuilder(final IndexReader theReader) {
			mReader = theReader;

			mOptions.setAll(Plans.defaults());
		}

		public PlanContextBuilder filter(final GraphFilter theFilter) {
			mFilter = theFilter;
			return this;
		}

		public PlanContextBuilder base(String theBase) {
			mBase = theBase;
			return this;
		}

		public <V> PlanContextBuilder set(Option<V> theOption, V theValue) {
			mOptions.set(theOption, theValue);
			return this;
		}

		public PlanContextBuilder setAll(final Options theOptions) {
			mOptions.setAll(theOptions);
			return this;
		}

		/**
		 * Both namespace methods create the set builder lazily, so the first call decides that
		 * defaults are replaced.
		 */
		public PlanContextBuilder namespaces(final Namespaces theNamespaces) {
			if (mNamespaces == null) {
				mNamespaces = ImmutableSet.<Namespace>builder();
			}

			mNamespaces.addAll(theNamespaces);

			return this;
		}

		public PlanContextBuilder namespace(final Namespace theNamespace) {
			if (mNamespaces == null) {
				mNamespaces = ImmutableSet.<Namespace>builder();
			}

			mNamespaces.add(theNamespace);

			return this;
		}

		public PlanContext build() {
			// The builder's own Options object is passed to the context as is.
			return new PlanContext(mReader, mOptions, mBase, mFilter, mNamespaces == null ? Namespaces.DEFAULT : mNamespaces.build());
		}
	}
}
