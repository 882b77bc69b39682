/*
 * Derives pairs of resource IDs that schema axioms force to be equal. It builds one join plan per
 * axiom when constructed and runs the plans on demand. Functional properties join two triples that
 * share a subject, and inverse-functional properties two triples that share an object. HasKey
 * axioms join two members of the key class that share a value for every key property. Each plan
 * projects o1 and o2, and getEqualityTuples turns the solutions into ordered ID pairs, optionally
 * preceded by explicit owl:sameAs quads. Scans run over a connection that combines the index with
 * a reasoner connection opened on it.
 */
package com.selrobex.drasator.reasoning.equality;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.axiom.HasKey;
import com.clarkparsia.pellet.api.term.axiom.PropertyAxiom;
import com.clarkparsia.pellet.api.term.builtins.ObjectProperties;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.util.Vars;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.openrdf.util.OWL2;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.query.resultio.TextTableQueryResultWriter;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectableConnectionCollection;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.impl.UncloseableIndexConnection;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.ExecutablePlan;
import com.selrobex.drasator.plan.eval.ExecutablePlans;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnectionImpl;
import com.selrobex.drasator.reasoning.Reasoner;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.selrobex.drasator.reasoning.blackout.BlackoutReasonerUtils;
import com.google.common.base.Function;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.resultio.QueryResultIO;

/**
 * <p>Computes the equality triples for the inverse-functional/functional property and hasKey axioms</p>
 *
 */
public class EqualityAxiomsEngine {

	/**
	 * Source the plans are optimized and executed against: the index plus the reasoner connection
	 * opened over it.
	 */
	private final ConnectableConnection mConn;

	/**
	 * Reader of the caller's connection; it supplies dictionary IDs, the available index orders
	 * and the emptiness check in getEqualityTuples.
	 */
	private final IndexReader mReader;

	/**
	 * Projected pair of resources found equal; transform keeps only solutions where o1's ID is
	 * below o2's.
	 */
	private final Variable o1;
	private final Variable o2;

	/**
	 * Shared endpoint that the functional and inverse-functional plans join on; hasKey plans give
	 * index 2 to their key-value variables instead.
	 */
	private final Variable s;

	/**
	 * rdf:type paired with its dictionary ID, used as the fixed predicate of the class-membership
	 * scans in hasKey plans.
	 */
	private final Variable type;

	/**
	 * Always null, so every scan is built with no context term.
	 */
	private final Variable mContext;


	/**
	 * Graph IDs derived from the schema graphs, handed to each scan and to index-order selection.
	 */
	private final long[] mActiveGraph;

	private final KnowledgeBase mKB;

	/**
	 * Filled only during construction, in this order: functional, then inverse-functional, then
	 * hasKey plans.
	 */
	private final List<ExecutablePlan> mExecutablePlans;

	public EqualityAxiomsEngine(final IndexConnection theConnection, final Reasoner theReasoner, final Collection<URI> theSchemaGraphs)
			throws ReasoningException {
		// The same wrapped connection backs both the reasoner connection and the index member of
		// mConn.
		final UncloseableIndexConnection aUncloseableIndexConnection = new UncloseableIndexConnection(theConnection);
		final ReasonerConnection aBlackoutConnection = theReasoner.openConnection(aUncloseableIndexConnection);

		final ConnectableReasonerConnection aConnectableReasonerConnection = new ConnectableReasonerConnectionImpl("equalityReasoningReasonerConnection", aBlackoutConnection,
		                                                                                                           null);

		mConn = new ConnectableConnectionCollection(
				Lists.<ConnectableConnection>newArrayList(ConnectableIndex.of(aUncloseableIndexConnection), aConnectableReasonerConnection));

		mReader = theConnection.getReader();

		mActiveGraph = BlackoutReasonerUtils.getNamedGraphs(mReader, theSchemaGraphs);

		mContext = null;

		// Indexes 0 and 1 are the projected pair, and 2 is the shared endpoint.
		o1 = PlanNodes.var(0);
		o2 = PlanNodes.var(1);
		s = PlanNodes.var(2);

		type = Variable.of(RDF.TYPE, mReader.getMappings().getID(RDF.TYPE));

		mKB = theReasoner.getSchema();

		mExecutablePlans = Lists.newArrayList();

		// Builds a plan for each non-built-in functional property p: two p triples from one
		// subject s give the objects o1 and o2. With (a p x) and (a p y), the join yields (x,y),
		// (y,x), (x,x) and (y,y), and transform keeps one of them.
		createExecutablePlans(getFilteredProperties(Vars.OP.functional()),
		                      new Function<Variable, PlanNode>() {
			                      @Override
			                      public PlanNode apply(final Variable p) {
				                      return p == null ? null : PlanNodes.join(scan(s, p, o1), scan(s, p, o2));
			                      }
		                      });

		// Mirror case for inverse-functional properties: two subjects that share the object s.
		createExecutablePlans(getFilteredProperties(Vars.OP.inverseFunctional()),
		                      new Function<Variable, PlanNode>() {
			                      @Override
			                      public PlanNode apply(final Variable p) {
				                      return p == null ? null : PlanNodes.join(scan(o1, p, s), scan(o2, p, s));
			                      }
		                      });

		// Builds one plan per hasKey axiom. An axiom whose key class is not named, or one of whose
		// properties can't be reduced to a named one, returns null and gets no plan.
		createExecutablePlans(Iterables.filter(mKB.getAxioms(), HasKey.class),
		                      new Function<HasKey, PlanNode>() {
			                      @Override
			                      public PlanNode apply(final HasKey theTerm) {
				                      if (!theTerm.getKeyClass().isNamed()) {
					                      return null;
				                      }
				                      final Variable c = mapTerm((NamedClass) theTerm.getKeyClass());

				                      PlanNode aResult = PlanNodes.join(scan(o1, type, c), scan(o2, type, c));

				                      // Key-value variables start at index 2, which s doesn't use
				                      // here. For HasKey(C, p, inverse(q)), p gets variable 2 with
				                      // (o1 p ?2),(o2 p ?2), and q gets variable 3 with (?3 q
				                      // o1),(?3 q o2).
				                      int aVar = 2;
				                      for (Property aProp : theTerm.getProperties()) {
					                      final Variable v = PlanNodes.var(aVar++);
					                      final NamedProperty aNamedProp = getNamedProperty(aProp);

					                      if (aNamedProp == null) {
						                      return null;
					                      }

					                      final Variable p = mapTerm(aNamedProp);
					                      // An inverted property swaps subject and object, so the
					                      // two candidates sit in object position.
					                      aResult = PlanNodes.join(aResult, isInverted(aProp)
					                                                        ? PlanNodes.join(scan(v, p, o1), scan(v, p, o2))
					                                                        : PlanNodes.join(scan(o1, p, v), scan(o2, p, v)));
				                      }

				                      return aResult;
			                      }
		                      });
	}

	/**
	 * Lazily maps each named object property that the schema selects for the query atom to its
	 * term. Built-ins become null, and the plan builders turn null into no plan.
	 */
	private Iterable<Variable> getFilteredProperties(final PropertyAxiom theQueryAtom) throws ReasoningException {
		return Iterables.transform(mKB.selectObjectProperty(theQueryAtom),
		                           new Function<NamedObjectProperty, Variable>() {
			                           @Override
			                           public Variable apply(final NamedObjectProperty p) {
				                           return ObjectProperties.isBuiltIn(p) ? null : mapTerm(p);
			                           }
		                           });
	}

	/**
	 * Strips inverse wrappers until it reaches a named property; a property that is neither named
	 * nor an ObjectProperty gives null.
	 */
	private NamedProperty getNamedProperty(final Property p) {
		return p.isNamed() ? (NamedProperty) p : p instanceof ObjectProperty ? getNamedProperty(((ObjectProperty) p).inverse()) : null;
	}

	/**
	 * True when an odd number of inverses wraps the named property.
	 */
	private boolean isInverted(final Property p) {
		// Example: inverse(inverse(p)) gives false, because isInverted(inverse(p)) returns true
		// and is negated.
		return !p.isNamed() && p instanceof ObjectProperty && !isInverted(((ObjectProperty) p).inverse());
	}

	/**
	 * Creates an executable plan for each value which is transformed to a {@link PlanNode}.
	 */
	private <T> void createExecutablePlans(final Iterable<? extends T> theValues,
										   final Function<T, PlanNode> theTransformer) throws ReasoningException {
		try {
			for (T aTerm : theValues) {
				final PlanNode aNode = theTransformer.apply(aTerm);
				// Transformers return null for axioms they can't express, and those are dropped.
				if (aNode != null) {
					mExecutablePlans.add(executable(aNode));
				}
			}
		}
		catch (final ExecutionException e) {
			// A failure while making a plan executable aborts the constructor as a
			// ReasoningException.
			throw new ReasoningException(e);
		}
	}

	private Variable mapTerm(final NamedTerm theTerm) {
		// Maps the term name to a URI and then to its dictionary ID.
		URI uri = Values.uri(theTerm.getName());
		return Variable.of(uri, mReader.getMappings().getID(uri));
	}

	/**
	 * An empty reader returns an empty iterator without running any plan. Otherwise explicit
	 * pairs, if requested, come first; every plan is executed here, while its solutions are read
	 * lazily through the concatenation.
	 */
	public Iterator<EqualityTuple> getEqualityTuples(final boolean theIncludeExplicitAssertions) throws ExecutionException {
		List<Iterator<EqualityTuple>> aIterators = Lists.newArrayList();

		if (mReader.size() > 0) {
			if (theIncludeExplicitAssertions) {
				aIterators.add(getExplicitAssertions());
			}
			aIterators.addAll(executePlans());
		}

		return Iterators.concat(aIterators.iterator());
	}

	private Iterator<EqualityTuple> getExplicitAssertions() throws ExecutionException {
		// The PSO order with the predicate fixed to owl:sameAs's ID scans the sameAs quads; create
		// puts the smaller of subject and object first.
		final Iterator<Quad> aIt = IndexOrders.selectIterator(mReader, IndexOrder.PSO).second(mReader.getMappings().getID(OWL2.SAMEAS)).context(-2L).iterator();
		return Iterators.transform(aIt, new Function<Quad, EqualityTuple>() {
			@Nullable
			@Override
			public EqualityTuple apply(@Nullable final Quad input) {
				return EqualityTuples.create(input.getX(), input.getZ());
			}
		});
	}

	private List<Iterator<EqualityTuple>> executePlans() throws ExecutionException {
		final List<Iterator<EqualityTuple>> aIterators = Lists.newArrayList();

		for (ExecutablePlan aPlan : mExecutablePlans) {
			aIterators.add(transform(aPlan.execute()));
		}

		return aIterators;
	}

	private Iterator<EqualityTuple> transform(final Iteration<Solution, ExecutionException> aSolutions)
			throws ExecutionException {
		// Skips solutions until one has o1 < o2. This drops the self-pairs and the mirrored copy
		// that each symmetric join produces.
		return new AbstractIterator<EqualityTuple>() {
			@Override
			protected EqualityTuple computeNext() {
				try {
					while (aSolutions.hasNext()) {
						final Solution soln = aSolutions.next();
						final long v1 = soln.get(o1.getName());
						final long v2 = soln.get(o2.getName());
						if (v1 < v2) {
							return EqualityTuples.create(v1, v2);
						}
					}
				}
				catch (final ExecutionException e) {
					// computeNext can't throw checked exceptions, so execution failures reach the
					// consumer unchecked.
					throw new RuntimeException(e);
				}
				return endOfData();
			}
		};
	}

	private ExecutablePlan executable(final PlanNode theJoinNode) throws ExecutionException {
		// Only o1 and o2 are projected, which is all transform reads.
		final Projection aProjection = new Projection(ProjectionExpression.builder()
		                                                   .add(ValueProviders.variable(o1.getName()), o1.getName())
		                                                   .add(ValueProviders.variable(o2.getName()), o2.getName())
		                                                   .build());

		final Plan aPlan = Plan.create(PlanNodes.projection(aProjection, theJoinNode));
		// Built once and executed again on every getEqualityTuples call with a non-empty reader.
		final ExecutablePlan aExecPlan = ExecutablePlans.createOptimized(mConn, aPlan);

		System.out.println(aExecPlan);

		try {
			QueryResultIO.write(ExecutablePlans.executeSelect(aExecPlan), TextTableQueryResultWriter.FORMAT, System.out);
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}
		return aExecPlan;
	}

	private ScanNode scan(final Variable theSubject, final Variable thePredicate, final Variable theObject) {

		// Chooses the order from the reader's available orders for these terms, with no context
		// and the active graph.
		final IndexOrder anOrder = PlanUtil.selectOrder(mReader.getOrders(), theSubject, thePredicate, theObject, mContext, PlanUtil.NO_INFO, -1, mActiveGraph);

		return PlanNodes.scan()
		                .subject(theSubject)
		                .predicate(thePredicate)
		                .object(theObject)
		                .context(mContext)
		                .order(anOrder)
		                .activeGraph(mActiveGraph)
		                .build();

	}
}
