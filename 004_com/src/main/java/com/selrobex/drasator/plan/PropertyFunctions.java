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
 * Registry of the available property functions.
 * <p>
 * Property functions are bound through Guice and registered automatically here.
 */
public final class PropertyFunctions {

	/**
	 * The registered functions
	 */
	private static final ImmutableMap<IRI, PropertyFunction> PROP_FUNCTIONS;

	static {
		// First registration of an IRI wins; later functions claiming the same IRI are logged and
		// dropped. A function listing several IRIs is registered under each one.
		Logger LOGGER = LoggerFactory.getLogger(FunctionRegistry.class);
		Injector aInjector = Guice.createInjector(new PropertyFunctionsModule());
		Map<IRI, PropertyFunction> aBuilder = Maps.newHashMap();
		for (PropertyFunction aFunc : Injectors.instancesOf(aInjector, PropertyFunction.class)) {
			for (IRI aURI : aFunc.getURIs()) {
				PropertyFunction aPrevFunc = aBuilder.get(aURI);
				if (aPrevFunc != null) {
					LOGGER.warn("Multiple functions with same URI '{}', ignoring implementation {}", aURI, aFunc.getClass());
				}
				else {
					aBuilder.put(aURI, aFunc);
				}
			}
		}
		PROP_FUNCTIONS = ImmutableMap.copyOf(aBuilder);
	}

	private PropertyFunctions() {
	}

	/**
	 * Return the property functions known by this registry.
	 * 
	 * @return the property functions known by this registry.
	 */
	public static ImmutableMap<IRI, PropertyFunction> list() {
		return PROP_FUNCTIONS;
	}

	private static final class PropertyFunctionsModule extends AbstractModule {
		protected void configure() {
			Injectors.install(binder(), PropertyFunction.class);
		}
	}

	/**
	 * Return the {@link PropertyFunction} for <code>theIRI</code>.
	 * 
	 * @param theIRI
	 *            the property function to lookup.
	 * @return the function or {@link Optional#empty()} if the property function is not defined.
	 */
	public static Optional<PropertyFunction> get(IRI theIRI) {
		return Optional.ofNullable(PROP_FUNCTIONS.get(theIRI));
	}

	/**
	 * Return the explain for a property function represented by theNode.
	 * 
	 * @param theNode
	 *            the function to explain.
	 * @param theTermRenderer
	 *            the term renderer for generating the explain.
	 * @return theNode's explain.
	 */
	public static String explain(PropertyFunctionPlanNode theNode, QueryTermRenderer theTermRenderer) {
		// Unregistered IRIs still render, with the node's own text and cardinality.
		PropertyFunction aFunc = PROP_FUNCTIONS.get(theNode.getURI());
		if (aFunc == null) {
			return theNode.toString() + ExplainRenderer.toCardinalityString(theNode);
		}
		return aFunc.explain(theNode, theTermRenderer);
	}

	/**
	 * Estimate the <code>theNode</code> property function.
	 * 
	 * @param theNode
	 *            the property function to estimate.
	 * @param theContext
	 *            context for future estimation.
	 * @throws PlanException
	 *             the estimation failed.
	 */
	public static void estimate(PropertyFunctionPlanNode theNode, Costs.CostingContext theContext) throws PlanException {
		PropertyFunction aFunc = PROP_FUNCTIONS.get(theNode.getURI());
		if (aFunc == null) {
			// set some reasonable defaults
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
	 * Translate the property function <code>theNode</code> from its high-level representation to an
	 * executable {@link Operator}.
	 * 
	 * @param theConn
	 *            context for resolving RDF terms.
	 * @param theNode
	 *            the property function.
	 * @param theChildOperator
	 *            the operator to translate property function {@code theNode}'s argument pattern.
	 * @return the translated executable operator.
	 * @throws TranslateException
	 *             the property function could not be translated.
	 */
	public static Operator translate(ExecutionContext theConn, PropertyFunctionPlanNode theNode, Operator theChildOperator)
																																																																																					throws TranslateException {
		PropertyFunction aFunc = PROP_FUNCTIONS.get(theNode.getURI());
		// Unlike explain and estimate, an unregistered IRI cannot fall back here and fails
		// translation.
		if (aFunc == null) {
			throw new TranslateException("Could not create executable operator for property function: " + theNode.getURI());
		}
		return aFunc.translate(theConn, theNode, theChildOperator);
	}

	/**
	 * Introduce property functions into the query plan.
	 * <p>
	 * Given a plan tree for a query possibly referencing property function calls, transform the
	 * plan by replacing all required scan nodes with property function plan nodes.
	 * 
	 * @param theNode
	 *            Query plan
	 * @return The alternate query plan.
	 */
	public static PlanNode apply(PlanNode theNode) throws PlanException {

		PropertyFunctionReplacer aVisitor = new PropertyFunctionReplacer();

		theNode.accept(aVisitor);

		if (aVisitor.mException.isPresent()) {
			throw aVisitor.mException.get();
		}

		return aVisitor.getNode();
	}

	/**
	 * A {@link PlanNodeVisitor} which looks for property function invocations and stitches the
	 * required pieces of the query plan together in order to safely execute property functions
	 * 
	 */
	private static final class PropertyFunctionReplacer extends AbstractPropertyFunctionReplacer<PropertyFunction> {

		public PropertyFunctionReplacer() {
			super(new IsPropertyFunction());
		}

		/**
		 * A scan outside any scope is replaced without list expansion: subject and object become
		 * one-element lists.
		 */
		@Override
		protected PlanNode transform(ScanNode theNode) {

			// In this subclass the predicate is IsPropertyFunction, so the lookup below finds a
			// registered function.
			if (mPropertyFunctionPredicate.test(theNode)) {
				PropertyFunction aPropertyFunction = PROP_FUNCTIONS.get(theNode.getPredicate().getValue().value());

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
		protected PlanNode buildFromMatchedPredicates(Set<ScanNode> thePropFuncScans, Set<ScanNode> theArgListScans,
		        List<ScanNode> theNonPropFuncScans, ScopeNode.ScopeNodeBuilder aBuilder) {

			// we'll track the property functions separately so we can insert them into the plan
			// later
			List<PropertyFunctionNodeBuilder> aPropFuncs = Lists.newArrayList();

			// forEach cannot throw the checked PlanException, so failures are stored in mException
			// and rethrown by apply once traversal ends; only the last one is kept.
			thePropFuncScans.forEach(aPropFunctionScan -> {
				// Scans whose predicate is not a registered constant IRI are kept as ordinary
				// scans.
				if (aPropFunctionScan.getPredicate().isConstant() &&
				    PROP_FUNCTIONS.containsKey(aPropFunctionScan.getPredicate().getValue().value())) {
					PropertyFunction aPropFunction = PROP_FUNCTIONS.get(aPropFunctionScan.getPredicate().getValue().value());
					try {
						List<QueryTerm> subjects = getFromScans(theArgListScans, aPropFunctionScan.getSubject());
						List<QueryTerm> objects = getFromScans(theArgListScans, aPropFunctionScan.getObject());
						PropertyFunctionNodeBuilder aNewNode = aPropFunction.newBuilder()
						                                                    .subjects(subjects)
						                                                    .objects(objects)
						                                                    .context(aPropFunctionScan.getContext())
						                                                    .scope(aPropFunctionScan.getScope());
						// Functions without inputs can be joined as-is; those with inputs are held
						// back so buildPlanNode can feed them their bindings.
						if (aNewNode.hasInputs()) {
							aPropFuncs.add(aNewNode);
						}
						else {
							aBuilder.join(aNewNode.build());
						}
					}
					catch (IllegalArgumentException e) {
						mException = Optional.of(new PlanException(e.getMessage()));
					}
				}
				else {
					aBuilder.addScan(aPropFunctionScan);
				}
			});
			// Runs after every getFromScans call, which removes the list scans it consumed, so
			// only list scans that belong to no function call stay in the scope.
			aBuilder.addScans(theArgListScans);

			if (aPropFuncs.isEmpty()) {
				aBuilder.addScans(theNonPropFuncScans);
				return aBuilder.build();
			}

			return buildPlanNode(aPropFuncs, theNonPropFuncScans, aBuilder);
		}

		PlanNode buildPlanNode(List<PropertyFunctionNodeBuilder> aPropFuncs, List<ScanNode> aScans,
		        ScopeNode.ScopeNodeBuilder aBuilder) {

			// A function is placed as soon as any of its inputs is assured by some node; all
			// inputs need not be bound. Each node claims at most one input and each input at most
			// one node.
			for (Iterator<PropertyFunctionNodeBuilder> aIter = aPropFuncs.iterator(); aIter.hasNext();) {
				PropertyFunctionNodeBuilder aPropBuilder = aIter.next();

				// Check if all inputs to the property function are bound from some other node
				List<QueryTerm> aVars = aPropBuilder.getInputs();

				List<PlanNode> aMatchingNodes = Lists.newArrayListWithCapacity(aScans.size() + Iterables.size(aBuilder.getJoined()));
				Set<QueryTerm> aBound = Sets.newHashSetWithExpectedSize(aVars.size());

				for (Iterator<PlanNode> aNodeIter = StreamSupport.stream(Iterables.concat(aBuilder.getJoined(), aScans).spliterator(), false)
				                                                 .filter(n -> !(n instanceof PropertyFunctionPlanNode)).iterator(); aNodeIter.hasNext();) {
					PlanNode aNode = aNodeIter.next();

					for (QueryTerm aVar : aVars) {
						if (aNode.getAssuredVars().contains(aVar.getName()) && !aBound.contains(aVar)) {
							aBound.add(aVar);
							aMatchingNodes.add(aNode);
							break;
						}
					}
				}

				if (aBound.size() == aVars.size() && aBound.containsAll(aVars)) {
				}

				if (!aMatchingNodes.isEmpty()) {

					// since joins are sorted to BGP level, if we have bound something, then we need
					// to bind in the BGP where we found the nodes
					aMatchingNodes.stream().filter(n -> (n instanceof ScanNode)).forEach(aNode -> aScans.remove(aNode));
					aMatchingNodes.stream().filter(n -> !(n instanceof ScanNode)).forEach(aNode -> aBuilder.removeJoin(aNode));
					// The matching nodes leave this scope and become the function's argument, so
					// their bindings flow only through the function.
					aBuilder.join(aPropBuilder.arg(PlanNodes.scopeOf(aMatchingNodes)).build());
					aIter.remove();
				}
			}

			aBuilder.addScans(aScans);

			// Keeps an empty scope from being built, so deferred functions below still get an
			// argument.
			if (Iterables.size(aBuilder.getAllNodes()) == 0) {
				aBuilder.join(PlanNodes.empty());
			}

			PlanNode aNode = aBuilder.build();

			// Functions with no matching node wrap the whole scope in turn, each taking the
			// previous result as its argument, so the first in the list ends up innermost.
			if (aPropFuncs.isEmpty() == false) {
				// create a group of property functions all using the same source of bindings
				for (PropertyFunctionNodeBuilder aPropBuilder : aPropFuncs) {
					aNode = aPropBuilder.arg(aNode).build();
				}
			}

			return aNode;
		}
	}

	public static abstract class AbstractPropertyFunctionReplacer<T> extends TransformingPlanNodeVisitor {

		protected Optional<PlanException> mException = Optional.empty();

		protected Predicate<ScanNode> mPropertyFunctionPredicate;

		public AbstractPropertyFunctionReplacer(Predicate<ScanNode> thePropertyFunctionPredicate) {
			mPropertyFunctionPredicate = thePropertyFunctionPredicate;
		}

		@Override
		protected PlanNode transform(ScopeNode theNode) {

			final ScopeNode.ScopeNodeBuilder aBuilder = theNode.toBuilder();

			aBuilder.clearJoins();
			aBuilder.clearScans();

			// Nested joins are transformed before this scope's scans, which are rebuilt from
			// scratch below.
			for (PlanNode aJoined : theNode.getJoined()) {
				aJoined.accept(this);
				aBuilder.join(this.getNode());
			}

			// No function call among the scans means the scope keeps its scans unchanged.
			if (!Streams.stream(theNode.getScans()).anyMatch(mPropertyFunctionPredicate)) {
				aBuilder.addScans(theNode.getScans());
				return aBuilder.build();
			}

			Set<ScanNode> aArgListScans = Streams.stream(theNode.getScans())
			                                     .filter(PlanNodes.isList())
			                                     .collect(Collectors.<ScanNode> toSet());

			Set<ScanNode> aPropFuncScans = Streams.stream(theNode.getScans())
			                                      .filter(mPropertyFunctionPredicate)
			                                      .collect(Collectors.<ScanNode> toSet());

			// Scans that are neither function calls nor list triples; list triples are handled
			// through getFromScans.
			List<ScanNode> aNonPropFuncScans = Streams.stream(theNode.getScans())
			                                          .filter(mPropertyFunctionPredicate.negate().and(aNode -> !aArgListScans.contains(aNode)))
			                                          .collect(Collectors.<ScanNode> toList());

			return buildFromMatchedPredicates(aPropFuncScans, aArgListScans, aNonPropFuncScans, aBuilder);
		}

		protected abstract PlanNode buildFromMatchedPredicates(Set<ScanNode> thePropFuncScans,
		                                                       Set<ScanNode> theArgListScans, List<ScanNode> theNonPropFuncScans,
		                                                       ScopeNode.ScopeNodeBuilder aBuilder);
	}

	/**
	 * Expands an RDF collection rooted at theVariable into its members. For ?l rdf:first ?a;
	 * rdf:rest ?r. ?r rdf:first ?b; rdf:rest rdf:nil, the result is [?a, ?b] and those four scans
	 * are removed from theListScans. A constant, or an empty scan set, yields a one-element list.
	 */
	public static List<QueryTerm> getFromScans(Collection<ScanNode> theListScans, QueryTerm theVariable) {
		List<QueryTerm> aList = Lists.newArrayList();

		List<ScanNode> aScansToRemove = Lists.newArrayList();

		// search through the list scans to construct the list
		if (!theVariable.isConstant() && !theListScans.isEmpty()) {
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

				// Both first and rest must be found for the current head before advancing; the
				// list ends only when rest is the constant rdf:nil.
				if (aFirst != null && aRest != null) {
					aListScans.removeAll(aScansToRemove);
					aList.add(aFirst);
					aHead = aRest;
					foundNil = aRest.isConstant() && RDF.NIL.equals(aRest.getValue().value());
				}
				else if (aFirst == null && aRest == null) {
					// we have a scan node of [?a iri ?b] where predicate is !first and !rest
					return Lists.newArrayList(theVariable);
				}
				else {
					// only one of first/rest found for the current head, the list is mismatched
					break;
				}
			}

			// Reached when one of first/rest is missing for a head, or the scans run out before
			// rdf:nil.
			if (!foundNil) {
				throw new IllegalArgumentException("Mismatched or non-terminated list in query plan");
			}

			// theListScans is changed only once the whole list resolves; a throw or the early
			// return leaves it as it was.
			theListScans.removeAll(aScansToRemove);
		}
		else {
			aList.add(theVariable);
		}

		return aList;
	}

	private static boolean isPropertyFunction(IRI theURI) {
		return PROP_FUNCTIONS.keySet().contains(theURI);
	}

	private static class IsPropertyFunction implements Predicate<ScanNode> {

		@Override
		public boolean test(ScanNode theObject) {

			if (theObject.getPredicate().isConstant()) {
				IRI aURI = (IRI) theObject.getPredicate().getValue().value();

				return isPropertyFunction(aURI);
			}

			return false;
		}

	}

}
