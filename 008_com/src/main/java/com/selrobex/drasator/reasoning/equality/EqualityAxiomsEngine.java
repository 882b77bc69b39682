/*
 * Builds, once in the constructor, one executable plan for each usable functional property,
 * inverse functional property and named-class HasKey axiom in the reasoner's schema. Each plan
 * joins scans so that variables 0 and 1 bind to two values the axiom forces to be equal, then
 * projects just those two. When TBox reasoning is enabled, getEqualityTuples runs every plan
 * afresh. It concatenates their results, optionally after explicit owl:sameAs assertions, into one
 * closeable iterator. Plans run over a connection collection that joins the index with a reasoner
 * connection, both opened on one uncloseable wrapper of the given index connection.
 */
package com.selrobex.drasator.reasoning.equality;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.axiom.HasKey;
import com.clarkparsia.pellet.api.term.axiom.PropertyAxiom;
import com.clarkparsia.pellet.api.term.builtins.Properties;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.util.Vars;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectableConnectionCollection;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.impl.UncloseableIndexConnection;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutablePlan;
import com.selrobex.drasator.plan.eval.ExecutablePlans;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnectionImpl;
import com.selrobex.drasator.reasoning.Reasoner;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.google.common.base.Function;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.OWL;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Computes equality axiom inferences for the functional, inverse functional property and has key axioms
 */
public final class EqualityAxiomsEngine {

	/**
	 * A null context leaves scans unrestricted by context and is also passed to index order
	 * selection.
	 */
	private static final QueryTerm NO_CONTEXT = null;

	private final ConnectableConnection mConn;

	private final IndexReader mReader;

	/**
	 * Variables 0 and 1 hold the pair found equal. The projection and
	 * EqualityTupleAbstractIterator read them back by these names.
	 */
	private final QueryTerm o1;

	private final QueryTerm o2;

	/**
	 * Variable 2 is the shared subject or object in functional and inverse-functional joins.
	 * HasKey plans number their own variables from 2, which does not clash because s is absent
	 * from those plans.
	 */
	private final QueryTerm s;

	private final QueryTerm type;

	private final KnowledgeBase mKB;

	/**
	 * Filled in the constructor and reused by every getEqualityTuples call.
	 */
	private final List<ExecutablePlan> mExecutablePlans;

	private final boolean mTBoxReasoningEnabled;

	/**
	 * Create a new EqualityAxiomsEngine
	 *
	 * @param theTBoxReasoningFlag to determine whether the inference plans should be executed
	 */
	public EqualityAxiomsEngine(final IndexConnection theConnection, final Reasoner theReasoner, Collection<IRI> theSchemaGraphs,
	                            boolean theTBoxReasoningFlag) throws ReasoningException {

		mTBoxReasoningEnabled = theTBoxReasoningFlag;

		// The index entry and the reasoner connection in mConn are both opened on this one
		// wrapper.
		UncloseableIndexConnection aUncloseableIndexConnection = new UncloseableIndexConnection(theConnection);
		ReasonerConnection aBlackoutConnection = theReasoner.openConnection(aUncloseableIndexConnection);
		// The schema function ignores its argument and always hands back the single reasoner
		// connection opened above.
		ConnectableReasonerConnection aConnectableReasonerConnection =
			new ConnectableReasonerConnectionImpl("equalityReasoningReasonerConnection", "noSchema", theSchema -> aBlackoutConnection,
			                                      theConnection);

		mConn = new ConnectableConnectionCollection(Lists.newArrayList(ConnectableIndex.of(aUncloseableIndexConnection),
		                                                               aConnectableReasonerConnection));
		mReader = theConnection.getReader();

		o1 = Expressions.variable(0);
		o2 = Expressions.variable(1);
		s = Expressions.variable(2);

		// The constant carries rdf:type's ID from the reader's dictionary so scans can match it
		// directly.
		type = Expressions.constant(RDF.TYPE, mReader.getMappings().getID(RDF.TYPE));

		mKB = theReasoner.getSchema();

		// setup the plans
		mExecutablePlans = Lists.newArrayList();

		// A functional property p gives s p o1 and s p o2, so one subject with two values makes o1
		// equal to o2.
		createExecutablePlans(getFunctionalProperties(), p -> PlanNodes.join(scan(s, p, o1), scan(s, p, o2)));
		// An inverse functional property p gives o1 p s and o2 p s, so two subjects sharing one
		// value are equal.
		createExecutablePlans(getInverseFunctionalProperties(), p -> PlanNodes.join(scan(o1, p, s), scan(o2, p, s)));
		createExecutablePlans(Iterables.filter(mKB.getAxioms(), HasKey.class),
		                      theTerm -> {
			                      // A null return makes createExecutablePlans skip this axiom.
			                      if (!theTerm.getKeyClass().isNamed()) {
				                      // anonymous key classes are skipped
				                      return null;
			                      }
			                      final QueryTerm c = mapTerm(((NamedClass) theTerm.getKeyClass()));

			                      PlanNode aResult = PlanNodes.join(scan(o1, type, c), scan(o2, type, c));
			                      // Each key property gets its own variable from 2 upward. For a
			                      // key on class C with properties p and q, the plan is: o1 and o2
			                      // typed C, o1 p ?2, o2 p ?2, o1 q ?3, o2 q ?3.
			                      int aVar = 2;
			                      for (Property aProp : theTerm.getProperties()) {
				                      final QueryTerm v = Expressions.variable(aVar++);

				                      final NamedProperty aNamedProp = getNamedProperty(aProp);
				                      // A key property that cannot be resolved to a named property
				                      // drops the whole axiom, not just that property.
				                      if (aNamedProp == null) {
					                      return null;
				                      }

				                      final QueryTerm p = mapTerm(aNamedProp);

				                      // For an inverse property the named property is scanned in
				                      // reverse, v p o1 and v p o2, so the key value sits in
				                      // subject position.
				                      PlanNode aNewJoin = aProp.isNamed() ? PlanNodes.join(scan(o1, p, v), scan(o2, p, v)) : PlanNodes
					                      .join(scan(v, p, o1), scan(v, p, o2));

				                      aResult = PlanNodes.join(aResult, aNewJoin);
			                      }

			                      return aResult;
		                      });
	}

	private Set<QueryTerm> getFunctionalProperties() throws ReasoningException {
		return getFilteredProperties(Vars.OP.functional());
	}

	private Set<QueryTerm> getInverseFunctionalProperties() throws ReasoningException {
		// Data and object properties are unioned into one set, so each gets the same
		// inverse-functional join.
		return Sets.union(getFilteredProperties(Vars.DP.inverseFunctional()), getFilteredProperties(Vars.OP.inverseFunctional()));
	}

	private ImmutableSet<QueryTerm> getFilteredProperties(PropertyAxiom theQueryAtom) throws ReasoningException {
		// Built-in properties are excluded, and each remaining property becomes a constant holding
		// its dictionary ID.
		return FluentIterable.from(mKB.selectEntity(theQueryAtom, NamedProperty.class))
		                     .filter(p -> !Properties.isBuiltIn(p))
		                     .transform(this::mapTerm)
		                     .toSet();
	}

	private NamedProperty getNamedProperty(Property p) {
		// A named property is returned as is. An object property is unwrapped through inverse()
		// recursively until a named one is reached. Anything else yields null.
		return (p.isNamed()) ? (NamedProperty) p : (p instanceof ObjectProperty) ? getNamedProperty(((ObjectProperty)p).inverse()) : null;
	}

	private <T> void createExecutablePlans(Iterable<? extends T> theValues,
	                                         Function<T, PlanNode> theTransformer) throws ReasoningException {
		// An ExecutionException while compiling a plan is rethrown as ReasoningException, and any
		// plans added before it remain in the list.
		try {
			for (T aTerm : theValues) {
				PlanNode aNode = theTransformer.apply(aTerm);

				if (aNode != null) {
					mExecutablePlans.add(executable(aNode));
				}
			}
		}
		catch (ExecutionException e) {
			throw new ReasoningException(e);
		}
	}

	private QueryTerm mapTerm(NamedTerm aTerm) {
		final IRI aURI = Values.iri(aTerm.getName());
		return Expressions.constant(aURI, mReader.getMappings().getID(aURI));
	}

	/**
	 * Get an iterator of the {@code owl:sameAs} matches from explicit assertions and from functional property or has-key inferences.
	 * @param theIncludeExplicitAssertions whether explicit {@code owl:sameAs} assertions should be included
	 * @return An iterator of all the EqualityTuples.
	 */
	public CloseableIterator<EqualityTuple> getEqualityTuples(boolean theIncludeExplicitAssertions) throws ExecutionException {
		List<CloseableIterator<EqualityTuple>> aIterators = Lists.newArrayList();

		// An empty reader yields an empty concatenation, even when explicit assertions are
		// requested.
		if (!mReader.isEmpty()) {
			if (theIncludeExplicitAssertions) {
				aIterators.add(getExplicitAssertions());
			}
			if (mTBoxReasoningEnabled) {
				try {
					executePlans(aIterators);
				}
				catch (RuntimeException e) {
					// Iterators opened so far are closed, with any close failures attached as
					// suppressed exceptions to e before it is rethrown.
					AutoCloser.closeSuppressedBy(e, aIterators.toArray(new AutoCloseable[0]));
					throw e;
				}
			}
		}

		return CloseableIterator.concat(aIterators);
	}

	private CloseableIterator<EqualityTuple> getExplicitAssertions() throws ExecutionException {
		// Reads owl:sameAs quads through the PSO order with the predicate fixed to owl:sameAs's ID
		// and the context set to the value shown.
		CloseableIterator<Quad> aIt = IndexOrders.selectIterator(mReader, IndexOrder.PSO, new DummyCancellationPoint())
		                                         .second(mReader.getMappings().getID(OWL.SAMEAS))
		                                         .context(-2)
		                                         .iterator();
		// Subject becomes the first ID and object the second, with no ordering filter. Unlike plan
		// results, reflexive or mirrored assertions pass through as stored.
		return CloseableIterator.transform(aIt, input -> EqualityTuples.create(input.getX(), input.getZ()));
	}

	private void executePlans(final List<CloseableIterator<EqualityTuple>> theIterators) throws ExecutionException {
		// Each call executes every plan afresh, adding its iterator to the given list. The caller closes them.
		for (ExecutablePlan aPlan : mExecutablePlans) {
			theIterators.add(transform(aPlan.execute()));
		}
	}

	/**
	 * Returns an iterator of the supplied {@link SolutionIterator}, removing reflexive equality and ensuring that symmetric results are not repeated
	 *
	 * @param aSolutions a set of solutions
	 * @return an iterator of reflexive and symmetric-reduced solutions
	 */
	private CloseableIterator<EqualityTuple> transform(SolutionIterator aSolutions) throws ExecutionException {
		return new EqualityTupleAbstractIterator(aSolutions);
	}

	private final class EqualityTupleAbstractIterator extends AbstractIterator<EqualityTuple> implements CloseableIterator<EqualityTuple> {

		private final SolutionIterator<?> mSolutions;

		public EqualityTupleAbstractIterator(final SolutionIterator<?> theSolutions) {
			mSolutions = theSolutions;

			Disposables.markCreated(this);
		}

		@Override
		protected EqualityTuple computeNext() {
			// Loops past rejected solutions rather than returning one per call, and returns
			// endOfData once the plan's results run out.
			while(mSolutions.hasNext()) {
				final Solution soln = (Solution) mSolutions.next();
				final long v1 = soln.get(o1.getName());
				final long v2 = soln.get(o2.getName());

				// Keeping only v1 < v2 drops reflexive pairs and one of each mirrored pair. For
				// example, solutions (5,9), (9,5) and (5,5) produce only create(5,9).
				if (v1 < v2) {
					return EqualityTuples.create(v1, v2);
				}
			}

			return endOfData();
		}

		@Override
		public void close() throws RuntimeException {
			// Pairs with markCreated in the constructor, and then releases the underlying plan
			// results.
			Disposables.markReleased(this);

			AutoCloser.close(mSolutions);
		}
	}

	private ExecutablePlan executable(PlanNode theJoinNode) throws ExecutionException {
		// Both projected variables keep their own names, which computeNext relies on when it calls
		// soln.get.
		Projection aProjection = new Projection(ProjectionExpression.builder()
		                                                            .add(Expressions.variable(o1.getName()), o1.getName())
		                                                            .add(Expressions.variable(o2.getName()), o2.getName())
		                                                            .build());
		Plan aPlan = Plan.create(PlanNodes.projection(aProjection, theJoinNode), QueryDataset.ALL_LOCAL);
		return ExecutablePlans.createOptimized(mConn, aPlan);
	}

	private ScanNode scan(QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject) {
		// Picks an index order for the pattern's bound positions, with no context, no required
		// sort and no extra statistics.
		IndexOrder anOrder = PlanUtil.selectOrder(mReader.getOrders(), theSubject, thePredicate, theObject, NO_CONTEXT, SortType.UNSORTED,
		                                          PlanUtil.NO_INFO, !Indexes.multipleContexts(mReader));
		return PlanNodes.scan()
		                .subject(theSubject)
		                .predicate(thePredicate)
		                .object(theObject)
		                .context(NO_CONTEXT)
		                .order(anOrder)
		                .build();
	}
}
