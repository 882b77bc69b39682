/*
 * A single enum instance discovers PropertyFunction implementations through a service-loader Guice
 * module and indexes them by each URI they report. apply rewrites a logical plan: it collapses
 * scopes, then visits every ScopeNode to replace scans whose bound predicate is a registered URI
 * with a node built by that function, gathering rdf:first/rdf:rest chains into argument lists, and
 * finally expands scopes again. translate later turns such a node into an executable operator
 * through the function registered for its URI. The map is built once and not changed afterwards.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.inject.Injectors;
import com.selrobex.common.util.ServiceLoaders;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.optimizer.ScopeExpand;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.RDF;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Enum for dealing with property functions in the query planner</p>
 * <p>
 * See {@link PropertyFunction} for doumentation on writing property functions
 */
public enum PropertyFunctions {

    /**
     * The only singleton
     */
    Instance;

    private final ImmutableMap<URI, PropertyFunction> mPropFunctions;

    private PropertyFunctions(){
        Logger LOGGER = LoggerFactory.getLogger(FunctionRegistry.class);

        Injector aInjector = Guice.createInjector(new PropertyFunctionsModule());

        Map<URI, PropertyFunction> aBuilder = Maps.newHashMap();

        // When two implementations report the same URI, the one met first among the injector's
        // instances keeps it and the later one is only logged, so registration is first-wins per
        // URI.
        for (PropertyFunction aFunc : Injectors.instancesOf(aInjector, PropertyFunction.class)) {
            for (URI aURI : aFunc.getURIs()) {
                final PropertyFunction aPrevFunc = aBuilder.get(aURI);

                if (aPrevFunc != null) {
                    LOGGER.warn("Multiple functions with same URI '{}', ignoring implementation {}", aURI, aFunc.getClass());
                }
                else {
                    aBuilder.put(aURI, aFunc);
                }
            }
        }

        mPropFunctions = ImmutableMap.copyOf(aBuilder);
    }

    /**
     * Adds all property functions via a service loader.
     * {@see ServiceLoaders#install}.
     */
    private static final class PropertyFunctionsModule extends AbstractModule {

        @Override
        protected void configure() {
            ServiceLoaders.install(binder(), PropertyFunction.class);
        }
    }

    /**
     * A URI with no registered function fails with TranslateException rather than returning null.
     */
    public Operator translate(ExecutionContext theConn, PropertyFunctionPlanNode theNode) throws TranslateException {
        PropertyFunction aFunc = mPropFunctions.get(theNode.getURI());
        if (aFunc == null) {
            throw new TranslateException("Could not create executable operator for property function: " + theNode.getURI());
        }
        return aFunc.translate(theConn, theNode);
    }

    /**
     * Loops through all nodes of pre-optimized logical plan looking for scans that have a
     * corresponding registered property function.  When a
     * matching property function is found, the matching {@see ScanNode} is replaced in the
     * logical plan with a {@see PropertyFunctionPlanNode}.  If a property function scan
     * connects to rdf:first/rdf:rest, these nodes are combined into linked item on the
     * property function node.
     *
     * @param theNode input un-optimized plan
     * @return updated logical plan
     * @throws com.selrobex.drasator.plan.PlanException
     */
    public PlanNode apply(PlanNode theNode) throws PlanException {
        PlanNode aNode = ScopeCollapse.collapse(theNode);

        PropertyFunctionReplacer aVisitor = new PropertyFunctionReplacer();

        // transform cannot throw the checked PlanException, so the visitor stores the failure and
        // it is rethrown here before the result is used.
        aNode.accept(aVisitor);

        if (aVisitor.mException.isPresent()) {
            throw aVisitor.mException.get();
        }

        aNode = aVisitor.getNode();

        return ScopeExpand.expand(aNode);
    }

    private final class PropertyFunctionReplacer extends TransformingPlanNodeVisitor {
        /**
         * Set by a PlanException caught in transform, which then stops the property function loop
         * for that scope.
         */
        private Optional<PlanException> mException = Optional.absent();

        @Override
        protected PlanNode transform(ScopeNode theNode) {
            ScopeNode.ScopeNodeBuilder aBuilder = theNode.toBuilder();

            List<ScanNode> aScans = Lists.newArrayList(theNode.getScans());

            List<PlanNode> aNewJoined = Lists.newArrayList();
            aBuilder.clearJoins();
            aBuilder.clearScans();

            // Nested joins are rewritten first with the same visitor, and each rebuilt child
            // replaces the original in the new join list.
            for (PlanNode aJoined : theNode.getJoined()) {
                aJoined.accept(this);
                aNewJoined.add(getNode());
            }

            aBuilder.join(aNewJoined);

            // Scans are split three ways: list scans, scans with a registered predicate, and the
            // rest, which are added back unchanged on the next line.
            Set<ScanNode> aListScans = Sets.newHashSet(Iterables.filter(aScans, PlanNodes.isList()));
            Set<ScanNode> aPropFunctions = Sets.newHashSet(Iterables.filter(aScans, new IsPropertyFunction()));


            aBuilder.addScans(Iterables.filter(aScans, Predicates.not(Predicates.in(Sets.union(aListScans, aPropFunctions)))));

            for (ScanNode aPropFunctionScan : aPropFunctions) {
                // A property function scan whose predicate is unbound or unregistered is kept as
                // an ordinary scan.
                if (!(aPropFunctionScan.getPredicate().hasValue()) || !mPropFunctions.containsKey(aPropFunctionScan.getPredicate().getValue())) {
                    aBuilder.addScan(aPropFunctionScan);
                }
                else {
                    PropertyFunction aPropFunction = mPropFunctions.get(aPropFunctionScan.getPredicate().getValue());


                    try {
                        // The subject is resolved before the object, and each call removes the
                        // list scans it consumes from aListScans, so one chain cannot feed both
                        // argument lists.
                        List<Variable> subjects = getFromScans(aListScans, aPropFunctionScan.getSubject());
                        List<Variable> objects = getFromScans(aListScans, aPropFunctionScan.getObject());

                        PlanNode aNewNode = aPropFunction.newBuilder()
                                                         .subjects(subjects)
                                                         .objects(objects)
                                                         .context(aPropFunctionScan.getContext())
                                                         .activeGraph(aPropFunctionScan.getNamedGraphs())
                                                         .build();
                        // The built node is joined into the scope rather than added as a scan.
                        aBuilder.join(aNewNode);
                    }
                    catch(PlanException e) {
                        mException = Optional.of(e);
                        break;
                    }
                }
            }

            // Only list scans that were not consumed by a property function argument are put back.
            aBuilder.addScans(aListScans);

            return aBuilder.build();
        }
    }

    /**
     * Turns a variable into an argument list. A bound variable, or an empty set of list scans,
     * gives a one-item list. Otherwise the variable is walked as a list head: for each head the
     * rdf:first and rdf:rest scans are found, the first object is added, and the rest object
     * becomes the next head until rdf:nil. For scans _:h first ?a, _:h rest _:t, _:t first ?b, _:t
     * rest nil, head _:h yields [?a, ?b]. Consumed scans are removed from theListScans.
     */
    private List<Variable> getFromScans(Collection<ScanNode> theListScans, Variable theVariable) throws PlanException {

        List<Variable> aList = Lists.newArrayList();
        List<ScanNode> aScansToRemove = Lists.newArrayList();

        if (!theVariable.hasValue() && !theListScans.isEmpty()) {
            Variable aHead = theVariable;

            Set<ScanNode> aListScans = Sets.newHashSet(theListScans);
            boolean foundNil = false;

            while (!foundNil && !aListScans.isEmpty()) {

                Variable aFirst = null;
                Variable aRest = null;

                for (ScanNode aNode : aListScans) {
                    if (aNode.getSubject().equals(aHead)) {
                        if (aNode.getPredicate().getValue().equals(RDF.FIRST)) {
                            aFirst = aNode.getObject();
                            aScansToRemove.add(aNode);
                        }
                        else if (aNode.getPredicate().getValue().equals(RDF.REST)) {
                            aRest = aNode.getObject();
                            aScansToRemove.add(aNode);
                        }
                    }

                    if (aFirst != null && aRest != null) {
                        break;
                    }
                }

                // If neither scan exists for the current head, the original variable is returned
                // alone and theListScans is left unchanged. If only one exists, the walk stops and
                // the missing rdf:nil below raises a PlanException.
                if (aFirst == null || aRest == null) {
                    // it's not a list, we'll just not combine it
                    if (aFirst == null && aRest == null) {
                        return Lists.newArrayList(theVariable);
                    }
                    // only one of rdf:first/rdf:rest found; the list is incomplete
                    break;
                }
                else {
                    // Only the working copy shrinks here, so a failure below leaves the caller's
                    // list scans intact.
                    aListScans.removeAll(aScansToRemove);

                    aList.add(aFirst);
                    aHead = aRest;
                    // A rest that is still a variable or another node becomes the next head; only
                    // a value equal to rdf:nil ends the walk successfully.
                    foundNil = RDF.NIL.equals(aRest.getValue());
                }
            }

            if (!foundNil) {
                throw new PlanException("Mismatched or non-terminated list in query plan");
            }

            theListScans.removeAll(aScansToRemove);
        }
        else {
            aList.add(theVariable);
        }

        return aList;
    }

    private boolean isPropertyFunction(URI theURI) {
        return mPropFunctions.keySet().contains(theURI);
    }

    /**
     * Matches only scans whose predicate has a value that is a key in the registered map; unbound
     * predicates are rejected.
     */
    private class IsPropertyFunction implements Predicate<ScanNode> {


        @Override
        public boolean apply(ScanNode theObject) {
            if (theObject.getPredicate().hasValue()) {
                URI aURI = (URI) theObject.getPredicate().getValue();
                return PropertyFunctions.this.isPropertyFunction(aURI);
            }
            return false;
        }
    }
}
