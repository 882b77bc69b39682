/*
 * Carries the settings used to turn SPARQL text into a Plan: planning options, a default base IRI,
 * a graph filter, a namespace set and a service registry. Instances come from PlanContextBuilder,
 * which starts from Plans.defaults(), or from create(), which returns one shared context built
 * with the builder defaults. Each planFor call makes a fresh QueryParserImpl over this context and
 * its namespaces, then passes the text to either the update parser or the query parser. services()
 * wraps the stored registry so that a matching service is offered only if it is accessible from
 * the database named in the options.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.plan.eval.service.DefaultServiceRegistry;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.parser.QueryParser;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.query.MalformedQuery;

import java.util.Collections;
import java.util.Optional;

public final class PlanContext {

	/**
	 * Built once from the builder defaults and handed out by every create() call, so all callers
	 * of create() share this one instance.
	 */
	private static final PlanContext DEFAULT_CONTEXT = builder().build();

	private final Options mPlanningOptions;
	private final String mBase;
	private final Iterable<Namespace> mNamespaces;
	private final GraphFilter mFilter;
	private final ServiceRegistry mServices;

	private PlanContext(final Options thePlanningOptions, final String theBase, final GraphFilter theFilter, final Iterable<Namespace> theNamespaces, final ServiceRegistry theServices) {
		mPlanningOptions = thePlanningOptions;
		mBase = theBase;
		mNamespaces = theNamespaces;
		mFilter = theFilter;
		mServices = theServices;
	}

	public GraphFilter filter() {
		return mFilter;
	}

	public ServiceRegistry services() {
		// Reads the database name once per call, then filters each registry match: a service that
		// is not accessible from that database turns into an empty result rather than a fallback
		// to another candidate.
		final String dbName = mPlanningOptions.get(ConnectionContext.DATABASE_NAME);
		return (theURI, canReadNg) -> mServices.canEvaluate(theURI, canReadNg).flatMap(svc -> svc.isAccessibleFrom(dbName, theURI) ? Optional.of(svc) : Optional.empty());
	}


	public <V> V get(final Option<V> theOption) {
		return mPlanningOptions.get(theOption);
	}

	public <V> boolean has(final Option<V> theOption) {
		return mPlanningOptions.contains(theOption);
	}

	public boolean is(final Option<Boolean> theOption) {
		return mPlanningOptions.is(theOption);
	}

	public Plan planFor(final Query<?> theQuery) throws PlanException, DrasatorSecurityException {
		QueryParser aParser = new QueryParserImpl(this, mNamespaces);

		// The query's own base IRI wins, and the context base is used only when the query has
		// none.
		String aBaseIRI = theQuery.getBaseIRI() == null
		                 ? mBase
		                 : theQuery.getBaseIRI();

		// Update queries are recognised here by their Java type, whereas the string overload below
		// classifies the query by its text.
		return theQuery instanceof UpdateQuery
		       ? aParser.parseUpdate(theQuery.getQueryString(), aBaseIRI)
		       : aParser.parseQuery(theQuery.getQueryString(), aBaseIRI);
	}

	public Plan planFor(final String theQuery) throws PlanException, MalformedQuery, DrasatorSecurityException {
		QueryParser aParser = new QueryParserImpl(this, mNamespaces);

		// Every classification other than UPDATE goes to the query parser, and both branches use
		// the context base because a bare string carries no base IRI of its own.
		switch (SPARQLUtil.getType(theQuery)) {
			case UPDATE:
				return aParser.parseUpdate(theQuery, mBase);
			default:
				return aParser.parseQuery(theQuery, mBase);
		}
	}

	public static PlanContext create() {
		return DEFAULT_CONTEXT;
	}


	public static PlanContextBuilder builder() {
		return new PlanContextBuilder();
	}

	public static final class PlanContextBuilder {
		private Options mOptions = Options.create();
		private String mBase = "tag:drasator:api:";
		/**
		 * Stays null until a namespace is added, so build() can tell that none were given and fall
		 * back to Namespaces.DEFAULT.
		 */
		private ImmutableSet.Builder<Namespace> mNamespaces = null;
		private GraphFilter mFilter = GraphFilters.allowAll();
		private ServiceRegistry mServices;

		/**
		 * Plan defaults are copied in first, so later set and setAll calls override them.
		 */
		private PlanContextBuilder() {
			mOptions.setAll(Plans.defaults());
		}

		public PlanContextBuilder filter(GraphFilter theFilter) {
			mFilter = theFilter;
			return this;
		}

		public PlanContextBuilder base(final String theBase) {
			mBase = theBase;
			return this;
		}

		public <V> PlanContextBuilder set(final Option<V> theOption, final V theValue) {
			mOptions.set(theOption, theValue);
			return this;
		}

		public PlanContextBuilder setAll(final Options theOptions) {
			mOptions.setAll(theOptions);
			return this;
		}

		public PlanContextBuilder namespaces(final Iterable<Namespace> theNamespaces) {
			if (mNamespaces == null) {
				mNamespaces = ImmutableSet.builder();
			}
			mNamespaces.addAll(theNamespaces);

			return this;
		}


		public PlanContextBuilder namespace(final Namespace theNamespace) {
			if (mNamespaces == null) {
				mNamespaces = ImmutableSet.builder();
			}

			mNamespaces.add(theNamespace);

			return this;
		}


		public PlanContextBuilder services(ServiceRegistry theServices) {
			mServices = theServices;
			return this;
		}

		public PlanContext build() {
			// Namespaces supplied as a parser option are merged into the builder's own set before
			// building. Repeated entries collapse because the set builder drops duplicates.
			if (mOptions.contains(ParserOptions.NAMESPACES)) {
				final Iterable<Namespace> aNamespaces = mOptions.get(ParserOptions.NAMESPACES);
				aNamespaces.forEach(this::namespace);
			}
			// With no explicit registry, the context falls back to a DefaultServiceRegistry over
			// an empty set.
			if (mServices == null) {
				mServices = new DefaultServiceRegistry(Collections.emptySet());
			}
			return new PlanContext(mOptions, mBase,  mFilter, mNamespaces == null
			                                               ? Namespaces.DEFAULT
			                                               : mNamespaces.build(), mServices);
		}
	}
}
