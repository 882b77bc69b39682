package com.selrobex.drasator.plan;

import com.selrobex.common.base.Streams;
import com.selrobex.common.inject.Injectors;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.drasator.stark.IRI;
import com.drasator.stark.vocabs.RDF;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for interacting with {@link PropertyFunction}s.
 *
 */
public final class PropertyFunctions {

	/**
	 * This map is filled once in the static initializer and never changes afterwards. A function
	 * is stored under every IRI it reports, so one function can appear under several keys.
	 */
	private static final ImmutableMap<IRI, PropertyFunction> PROP_FUNCTIONS;

	static {
        final Logger LOGGER = LoggerFactory.getLogger(FunctionRegistry.class);

        final Injector aInjector = Guice.createInjector(new PropertyFunctionsModule());

        Map<IRI, PropertyFunction> aBuilder = Maps.newHashMap();

		// When two functions claim the same IRI, the first one seen keeps it and the later one is
		// logged and skipped. This applies per IRI, so the later function's other IRIs still
		// register. Which one is first depends on the order the injector returns instances.
		for (PropertyFunction aFunc : Injectors.instancesOf(aInjector, PropertyFunction.class)) {
			for (IRI aURI : aFunc.getURIs()) {
				PropertyFunction aPrevFunc = aBuilder.get(aURI);
				if (aPrevFunc != null) {
					LOGGER.warn("Multiple functions with same URI '{}', ignoring implementation {}", aURI, aFunc.getClass());
					continue;
				}
				aBuilder.put(aURI, aFunc);
			}
		}
		PROP_FUNCTIONS = ImmutableMap.copyOf(aBuilder);
	}

	private PropertyFunctions() {
		/* utility */
	}

	/**
	 * List the available {@link PropertyFunction}s
	 */
	public static ImmutableMap<IRI, PropertyFunction> list() {
		return PROP_FUNCTIONS;
	}

	private static final class PropertyFunctionsModule extends AbstractModule {

		@Override
		protected void configure() {
			Injectors.install(binder(), PropertyFunction.class);
		}
	}

	/**
	 * Get the property function associated with {@param theIRI}.
	 * @param theIRI the IRI representing the property function
	 */
	public static Optional<PropertyFunction> get(final IRI theIRI) {
		return Optional.ofNullable(PROP_FUNCTIONS.get(theIRI));
	}

	public static String explain(PropertyFunctionPlanNode theNode, QueryTermRenderer theTermRenderer) {
		final PropertyFunction aFunc = PROP_FUNCTIONS.get(theNode.getURI());
		// An unregistered URI still renders, using the node's own toString.
		return (aFunc == null ? theNode.toString() : aFunc.explain(theNode, theTermRenderer)) + ExplainRenderer.toCardinalityString(theNode);
	}

	public static void estimate(PropertyFunctionPlanNode theNode, Costs.CostingContext theContext) throws PlanException {
	    final PropertyFunction aFunc = PROP_FUNCTIONS.get(theNode.getURI());
        // With no registered function, the node passes its child's estimates through. With no
        // child, or an Empty child, it falls back to the same one-row, cost 1.0 guess as the
        // default estimate.
        if (aFunc == null) {  // TODO if there is no function, we just pass through the subtree, what to do with PFs with no function?
            // there should be children
            if (theNode.getArg() == null || theNode.getArg().getType() == PlanNodeType.Empty) {
                theNode.setCardinality(Cardinality.of(1.0, Accuracy.PROBABLY_OFF));
                theNode.setCost(1.0);
            }
            else {
                theNode.setCardinality(theNode.getArg().getCardinality());
                theNode.setCost(theNode.getArg().getCost());
            }
        }
        else {
            aFunc.estimate(theNode, theContext);
        }
    }

	/**
	 * Translates {@param theNode} into an executable plan using a property function implementation.
	 *
     * @param theConn the connection instance to connect to the database
     * @param theNode the node to translate
	 *
     */
	public static Operator translate(final ExecutionContext theConn, PropertyFunctionPlanNode theNode, Operator theChildOperator) throws TranslateException {
		final PropertyFunction aFunc = PROP_FUNCTIONS.get(theNode.getURI());
		// Unlike estimate and explain, translation has no fallback, so an unregistered URI fails
		// here.
		if (aFunc == null) {
			throw new TranslateException("Could not create executable operator for property function: " + theNode.getURI());
		}
		return aFunc.translate(theConn, theNode, theChildOperator);
	}

	/**
	 * Replaces triple patterns with property functions in the supplied query plan {@param theNode}.
	 *
	 * @throws PlanException if property functions cannot be inserted into the plan
	 * @param theNode the query plan
	 * @return a new plan with property functions replacing those triple patterns that match property function
	 *         signatures
	 */
	public static PlanNode apply(PlanNode theNode) throws PlanException {
		PropertyFunctionReplacer aVisitor = new PropertyFunctionReplacer();
		theNode.accept(aVisitor);
		// The visitor cannot throw from inside its lambdas, so a PlanException is stored and
		// rethrown after the whole traversal. If several occur, only the last stored one is
		// reported.
		if (aVisitor.mException.isPresent()) {
			throw aVisitor.mException.get();
		}
		return aVisitor.getNode();
	}

	private final static class PropertyFunctionReplacer extends AbstractPropertyFunctionReplacer<PropertyFunction> {

		public PropertyFunctionReplacer() {
			super(new IsPropertyFunction()::test);
		}

		@Override
		protected PlanNode transform(ScanNode theNode) {
			// A scan outside any scope becomes a node with one subject and one object. Collections
			// are not expanded on this path.
			if (mPropertyFunctionPredicate.test(theNode)) {
				final PropertyFunction aPropertyFunction = PROP_FUNCTIONS.get(theNode.getPredicate().getValue().value());
				return aPropertyFunction.newBuilder()
				                      .subjects(Collections.singletonList(theNode.getSubject()))
				                      .objects(Collections.singletonList(theNode.getObject()))
				                      .context(theNode.getContext())
				                      .scope(theNode.getScope())
				                      .build();
			}
			return theNode;
		}

		@Override
		protected PlanNode buildFromMatchedPredicates(Set<ScanNode> thePropFuncScans,
		                                              Set<ScanNode> theArgListScans,
		                                              List<ScanNode> theNonPropFuncScans,
		                                              ScopeNode.ScopeNodeBuilder aBuilder) {
			final List<PropertyFunctionNodeBuilder> aPropFuncs = Lists.newArrayList();
			thePropFuncScans.forEach(aPropFunctionScan -> {
				// need to make sure this is not a reference to a predicate in the form ?p(args ...) but must be a constant URI
				if (!aPropFunctionScan.getPredicate().isConstant() || !PROP_FUNCTIONS.containsKey(aPropFunctionScan.getPredicate().getValue().value())) {
					aBuilder.addScan(aPropFunctionScan);
				}
				else {
					PropertyFunction aPropFunction = PROP_FUNCTIONS.get(aPropFunctionScan.getPredicate().getValue().value());
					try {
						// getFromScans removes the list scans it consumes from theArgListScans.
						// The subject expansion therefore runs before the object expansion and
						// cannot reuse the same scans.
						final List<QueryTerm> subjects = getFromScans(theArgListScans, aPropFunctionScan.getSubject());
						final List<QueryTerm> objects = getFromScans(theArgListScans, aPropFunctionScan.getObject());
						final PropertyFunctionNodeBuilder aNewNode = aPropFunction.newBuilder()
						                                                          .subjects(subjects)
						                                                          .objects(objects)
						                                                          .context(aPropFunctionScan.getContext())
						                                                          .scope(aPropFunctionScan.getScope());
						// Functions with inputs are deferred so they can wrap the nodes that bind
						// those inputs. Functions without inputs join the scope immediately.
						if (aNewNode.hasInputs()) {
							aPropFuncs.add(aNewNode);
						}
						else {
							aBuilder.join(aNewNode.build());
						}
					}
					catch (PlanException e) {
						// When expansion fails, the scan is dropped from the plan and the error is
						// reported after the traversal.
						mException = Optional.of(e);
					}
				}
			});

			// add all the scans that are rest/first pairs back
			aBuilder.addScans(theArgListScans);

			if (aPropFuncs.isEmpty()) {
				aBuilder.addScans(theNonPropFuncScans);
				return aBuilder.build();
			}

			return this.buildPlanNode(aPropFuncs, theNonPropFuncScans, aBuilder);
		}

		/**
		 * For each deferred function, this collects the non-function nodes (joined nodes first,
		 * then scans) that assure one of its inputs. Those nodes are moved out of the scope into
		 * the function's argument. Functions that match nothing wrap the whole scope at the end.
		 */
		PlanNode buildPlanNode(List<PropertyFunctionNodeBuilder> aPropFuncs, List<ScanNode> aScans, ScopeNode.ScopeNodeBuilder aBuilder) {
			Iterator<PropertyFunctionNodeBuilder> aIter = aPropFuncs.iterator();
			while (aIter.hasNext()) {
				PropertyFunctionNodeBuilder<?> aPropBuilder = aIter.next();
				List<QueryTerm> aVars = aPropBuilder.getInputs();
				List<PlanNode> aMatchingNodes = Lists.newArrayListWithCapacity(aScans.size() + Iterables.size(aBuilder.getJoined()));
				Set<QueryTerm> aBound = Sets.newHashSetWithExpectedSize(aVars.size());
				Iterator<PlanNode> aNodeIter = StreamSupport.stream(
						Iterables.concat(aBuilder.getJoined(), aScans).spliterator(),
						false).filter(n -> !(n instanceof PropertyFunctionPlanNode)).iterator();
				while (aNodeIter.hasNext()) {
					PlanNode aNode = aNodeIter.next();
					// collect the nodes that bind an input of this property function not yet bound
					for (QueryTerm aVar : aVars) {
						// The break means each node is counted against only the first unbound
						// input it assures.
						if (aNode.getAssuredVars().contains(aVar.getName()) && !aBound.contains(aVar)) {
							aBound.add(aVar);
							aMatchingNodes.add(aNode);
							break;
						}
					}
				}
				if (aBound.size() < aVars.size() || !aBound.containsAll(aVars)) {
					// can't attach this property function
				}
				// Any matched node is enough to attach the function, even if some inputs remain
				// unbound.
				if (!aMatchingNodes.isEmpty()) {
					// Matched nodes are removed from the scope so each one appears only once,
					// inside the function's argument.
					aMatchingNodes.stream().filter(n -> n instanceof ScanNode).forEach(aScans::remove);
					aMatchingNodes.stream().filter(n -> !(n instanceof ScanNode)).forEach(aBuilder::removeJoin);
					PlanNode aPlanArg;
					aPlanArg = PlanNodes.scopeOf(aMatchingNodes);
					aBuilder.join(aPropBuilder.arg(aPlanArg).build());
					// This function is removed from the list so the final loop does not wrap it a
					// second time.
					aIter.remove();
				}
			}
			aBuilder.addScans(aScans);

			// there might be cases where we are only left with property functions that don't join with anything
			if (Iterables.size(aBuilder.getAllNodes()) == 0) {
				aBuilder.join(PlanNodes.empty());
			}
			PlanNode aNode = aBuilder.build();

			// Unattached functions nest in list order. For [A, B], the result is B(A(scope)).
			if (!aPropFuncs.isEmpty()) {
				for (PropertyFunctionNodeBuilder aPropBuilder : aPropFuncs) {
					aNode = aPropBuilder.arg(aNode).build();
				}
			}
			return aNode;
		}
	}

	/**
	 * Rewrites each scope. The predicate decides which scans are property-function calls, and
	 * subclasses decide how the nodes are built.
	 */
	public static abstract class AbstractPropertyFunctionReplacer<T> extends TransformingPlanNodeVisitor {
		protected Optional<PlanException> mException = Optional.<PlanException>empty();
		protected Predicate<ScanNode> mPropertyFunctionPredicate;

		public AbstractPropertyFunctionReplacer(Predicate<ScanNode> thePropertyFunctionPredicate) {
			mPropertyFunctionPredicate = thePropertyFunctionPredicate;
		}

		@Override
		protected PlanNode transform(ScopeNode theNode) {
			// Joins and scans are cleared and rebuilt. Joined children are visited first, so
			// nested scopes are rewritten before this one.
			final ScopeNode.ScopeNodeBuilder aBuilder = theNode.toBuilder();
			aBuilder.clearJoins();
			aBuilder.clearScans();

			for (PlanNode aJoined : theNode.getJoined()) {
				aJoined.accept(this);
				aBuilder.join(getNode());
			}

			if (!Streams.stream(theNode.getScans()).anyMatch(mPropertyFunctionPredicate)) {
				aBuilder.addScans(theNode.getScans());
				return aBuilder.build();
			}

			// get all the scan patterns that are members of a list
			final Set<ScanNode> aArgListScans = Streams.stream(theNode.getScans())
			                                           .filter(PlanNodes.isList())
			                                           .collect(Collectors.toSet());
			final Set<ScanNode> aPropFuncScans = Streams.stream(theNode.getScans())
			                                            .filter(mPropertyFunctionPredicate)
			                                            .collect(Collectors.toSet());
			// List scans are excluded here because they are re-added separately, and only if
			// getFromScans left them unused.
			final List<ScanNode> aNonPropFuncScans = Streams.stream(theNode.getScans())
			                                                .filter(mPropertyFunctionPredicate.negate().and(aNode -> !aArgListScans.contains(aNode)))
			                                                .collect(Collectors.toList());

			return buildFromMatchedPredicates(aPropFuncScans, aArgListScans, aNonPropFuncScans, aBuilder);
		}

		protected abstract PlanNode buildFromMatchedPredicates(Set<ScanNode> thePropFuncScans,
		                                                       Set<ScanNode> theArgListScans,
		                                                       List<ScanNode> theNonPropFuncScans,
		                                                       ScopeNode.ScopeNodeBuilder aBuilder);

	}

	/**
	 * Converts {@param theVariable} into a list of variables, where each element in the list is the result of a call to rdf:first on subsequent rdf:rest statements.
	 *
	 * @param theListScans the list of predicates containing the list subject, rdf:first and rdf:rest
	 * @param theVariable the query term to inspect
	 * @return a list of variables seen in the list
	 * @throws PlanException if rdf:nil is never encountered
	 */
	public static List<QueryTerm> getFromScans(Collection<ScanNode> theListScans, QueryTerm theVariable) throws PlanException {
		// Example: ?l rdf:first ?a, ?l rdf:rest ?m, ?m rdf:first ?b, ?m rdf:rest rdf:nil gives
		// [?a, ?b] and removes those four scans from theListScans.
		List<QueryTerm> aList = Lists.newArrayList();

		List<ScanNode> aScansToRemove = Lists.newArrayList();

		// A constant term, or a call with no list scans, is used as a single argument unchanged.
		if (theVariable.isConstant() || theListScans.isEmpty()) {
			aList.add(theVariable);
		}
		else {
			QueryTerm aHead = theVariable;
			Set<ScanNode> aListScans = Sets.newHashSet(theListScans);
			boolean foundNil = false;
			while (!foundNil && !aListScans.isEmpty()) {
				QueryTerm aFirst = null;
				QueryTerm aRest = null;
				for (ScanNode aNode : aListScans) {
					if (aNode.getSubject().equals(aHead)) {
						if (aNode.getPredicate().getValue().value().equals(RDF.FIRST)) {
                            aFirst = aNode.getObject();
							aScansToRemove.add(aNode);
						}
                        else if (aNode.getPredicate().getValue().value().equals(RDF.REST)) {
                            aRest = aNode.getObject();
							aScansToRemove.add(aNode);
                        }
					}
					if (aFirst != null && aRest != null) {
						break;
					}
				}
				if (aFirst != null && aRest != null) {
					// aScansToRemove accumulates across every node walked, so all consumed scans
					// are removed together at the end.
					aListScans.removeAll(aScansToRemove);
					aList.add(aFirst);
					aHead = aRest;
					foundNil = aRest.isConstant() && RDF.NIL.equals((aRest.getValue().value()));
                }
                else if (aFirst == null && aRest == null) {
                    // A head with neither rdf:first nor rdf:rest returns just the original term,
                    // even after some elements were collected. In that case nothing is removed
                    // from theListScans.
                    return Lists.newArrayList(theVariable);
                }
                else {
                    // only one of rdf:first / rdf:rest found for this list node
                    break;
                }
			}
			// Running out of scans, or finding only one of rdf:first and rdf:rest, before reaching
			// rdf:nil ends up here.
			if (!foundNil) {
				throw new PlanException("Mismatched or non-terminated list in query plan");
			}
			// This mutates the caller's collection, and callers rely on consumed scans
			// disappearing from it.
			theListScans.removeAll(aScansToRemove);
		}
		return aList;
	}

	private static boolean isPropertyFunction(IRI theURI) {
		return PROP_FUNCTIONS.keySet().contains(theURI);
	}

	private static class IsPropertyFunction implements Predicate<ScanNode> {
		@Override
		public boolean test(ScanNode theObject) {
			// Only constant predicates can name a function. A constant predicate is cast to IRI
			// here.
			if (theObject.getPredicate().isConstant()) {
				IRI aURI = (IRI) theObject.getPredicate().getValue().value();
				return PropertyFunctions.isPropertyFunction(aURI);
			}
			return false;
		}
	}


}
