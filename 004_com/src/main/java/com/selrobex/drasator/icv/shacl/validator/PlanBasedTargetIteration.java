/*
 * Lists the focus nodes of a SHACL shape by turning its class, subjects-of and objects-of targets
 * into one union of scan plans and running it. Explicit node targets are collected directly into a
 * list instead. When a node set is given, both the listed nodes and the plan results are
 * restricted to it. The listed nodes come first, followed by the plan results. One execution
 * context is kept for the latest plan; it is replaced on each getTargets() call that builds a plan
 * and is released by close().
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.icv.shacl.Targets;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.ExecutablePlanFactory;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.util.Collection;
import java.util.List;

final class PlanBasedTargetIteration implements TargetIteration {
    /**
     * Variable 0 carries the target node in every scan, and getTargets() reads the result from it.
     */
    static final Variable TARGET = Expressions.variable(0);
    /**
     * Variable 1 holds the asserted class that the subclass path starts from.
     */
    private static final Variable SUBCLASS = Expressions.variable(1);

    private final ConnectableConnection mConnection;
    private final MappingDictionary mDictionary;
    private final QueryDataset mDataset;
    /**
     * Restricts the targets when non-empty; an empty collection means no restriction.
     */
    private final Collection<Value> mNodes;

    /**
     * sh:targetClass takes the rdf:type statements only, not those of the subclasses (shacl.targetClass.simple).
     */
    private final boolean mSimpleTarget;

    /**
     * Null until the first getTargets() call that builds a plan.
     */
    private ExecutionContext mExecContext;

    PlanBasedTargetIteration(ConnectableConnection theConnection, QueryDataset theDataset, Collection<Value> theNodes, boolean theSimpleTarget) {
        mDataset = theDataset;
        mSimpleTarget = theSimpleTarget;
        mConnection = theConnection;
        mNodes = theNodes;
        // The mapping dictionary is fetched once, inside an index transaction, and is then used
        // for every id lookup in this class.
        mDictionary = IndexUtils.doInTx(theConnection.as(IndexConnection.class).get(), c -> c.getReader().getMappings());
    }

    /**
     * Reasoning counts as active only when the connection's query rewritings include
     * "reasoning.rewrite".
     */
    private boolean isReasoning() {
        return mConnection.getQueryRewritings()
                           .contains("reasoning.rewrite");
    }

    @Override
    public CloseableIterator<Constant> getTargets(Shape theShape) {
        PlanNode aScopeUnion = null;
        List<Value> aNodes = Lists.newArrayList();

        for (Targets.Target aTarget : theShape.getTargets()) {
            // Fresh variables start just after SUBCLASS and restart for each target; for example,
            // with SUBCLASS as variable 1, each subjects-of or objects-of scan uses variable 2 for
            // its unused position.
            int aFreshVar = SUBCLASS.getName() + 1;
            PlanNode aScope = null;

            if (aTarget instanceof Targets.ClassTarget) {
                Value cls = Values.iri(((Targets.ClassTarget) aTarget).getTargetClass().toString());
                // The class is rebuilt as an IRI from its string form so that its dictionary id
                // can be looked up.
                Constant aClassConstant = Expressions.constant(cls, mDictionary.getID(cls));

                // Without the reasoning rewrite, instances of subclasses are matched by following
                // rdfs:subClassOf from the asserted type to the class, unless the target is simple.
                // minLength(0) keeps direct instances of the class.
                if (!isReasoning() && !mSimpleTarget) {
                    aScope = PlanNodes.scope().join(
                        PlanNodes.scan(TARGET,
                                       Expressions.constant(RDF.TYPE, mDictionary.getID(RDF.TYPE)),
                                       SUBCLASS))
                        .join(PlanNodes.propertyPath().minLength(0)
                        .pathStart(SUBCLASS).pathEnd(aClassConstant)
                        .path(PlanNodes.scan(SUBCLASS,
                                             Expressions.constant(RDFS.SUBCLASSOF, mDictionary.getID(RDFS.SUBCLASSOF)),
                                             aClassConstant))
                        .build())
                        .build();
                }
                else {
                    // With the reasoning rewrite active, or a simple target, only the direct
                    // rdf:type scan is built.
                    aScope = PlanNodes.scan(TARGET,
                                            Expressions.constant(RDF.TYPE, mDictionary.getID(RDF.TYPE)),
                                            aClassConstant);
                }
            }
            else if (aTarget instanceof Targets.NodeTarget) {
                Value aTargetNode = ((Targets.NodeTarget) aTarget).getTargetNode();

                // Node targets are kept when there is no restriction or when the node is in
                // mNodes; they are not deduplicated, so the same node given twice is returned
                // twice.
                if (mNodes.isEmpty() || mNodes.contains(aTargetNode)) {
                    aNodes.add(aTargetNode);
                }
            }
            else if (aTarget instanceof Targets.SubjectsOfTarget) {
                Value prop = Values.iri(((Targets.SubjectsOfTarget) aTarget).getProperty().toString());

                // Subjects-of targets bind TARGET in the subject position, and the object is a
                // throwaway variable.
                aScope = PlanNodes.scan(TARGET,
                                        Expressions.constant(prop, mDictionary.getID(prop)),
                                        Expressions.variable(aFreshVar++));
            }
            else if (aTarget instanceof Targets.ObjectsOfTarget) {
                Value prop = Values.iri(((Targets.ObjectsOfTarget) aTarget).getProperty().toString());

                // Objects-of targets bind TARGET in the object position, and the subject is a
                // throwaway variable.
                aScope = PlanNodes.scan(Expressions.variable(aFreshVar++),
                                        Expressions.constant(prop, mDictionary.getID(prop)),
                                        TARGET);
            }
            else {
                // Any other target kind stops the whole call, so no partial iterator is returned.
                throw new IllegalArgumentException("Unknown target type: " + aTarget);
            }

            if (aScope != null) {
                // Each new scope joins the running union of all earlier scopes.
                aScopeUnion = aScopeUnion == null ? aScope : PlanNodes.union(aScopeUnion, aScope);

                if (!mNodes.isEmpty()) {
                    List<Expression> aFilterNodes = FluentIterable.from(mNodes)
                                                                  .transform(n -> (Expression) Expressions.constant(n, mDictionary.getID(n)))
                                                                  .toList();

                    // The IN filter wraps the union built so far, so it limits TARGET to mNodes;
                    // this is applied again each time another scope is added.
                    aScopeUnion = PlanNodes.filter(Expressions.in(TARGET, aFilterNodes), aScopeUnion);
                }
            }
        }

        // Node-target constants are built lazily from the list, with their ids looked up in the
        // dictionary.
        CloseableIterator<Constant> aNodesIterator = aNodes.isEmpty() ? CloseableIterator.empty() : CloseableIterator.toCloseable(Iterators.transform(aNodes.iterator(), n -> Expressions.constant(n, mDictionary.getID(n))));

        // With only node targets (or none at all), no plan is built, and any earlier execution
        // context is left as it is.
        if (aScopeUnion == null) {
            return aNodesIterator;
        }
        else {
            // The context of the previous plan is closed before it is replaced, so only one is
            // held at a time.
            if (mExecContext != null) {
                mExecContext.close();
            }
            // The active-graph cache is built from the same dataset the plan queries.
            mExecContext = ExecutionContext.builder(mConnection, Plan.create(aScopeUnion, mDataset))
                                           .activeGraphCache(CachedActiveGraph.of(mDataset))
                                           .build();

            SolutionIterator<?> aSolutionIterator = ExecutablePlanFactory.Instance.createOptimized(mExecContext).execute();
            // Each solution's TARGET id becomes a Constant resolved through the dictionary.
            CloseableIterator<Constant> aPlanIterator = CloseableIterator.map(aSolutionIterator, s -> Expressions.constant(s.get(TARGET.getName()), mDictionary));

            // Listed nodes are yielded before the plan results; when there are none, the plan
            // iterator is returned by itself.
            return aNodes.isEmpty() ? aPlanIterator : CloseableIterator.concat(aNodesIterator, aPlanIterator);
        }
    }

    @Override
    public void close() {
        if (mExecContext != null) {
            mExecContext.close();
        }
    }
}
