package com.selrobex.drasator.icv.shacl.validator;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.ExecutablePlanFactory;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.google.common.collect.Lists;
import com.drasator.stark.vocabs.RDFS;

import java.util.Collections;
import java.util.List;

/**
 * Decides whether a node has the expected class. It first checks the node's asserted types and
 * then searches rdfs:subClassOf from those types.
 */
class SHACLClassCheckValidator implements ClassCheckValidator {
    private static final int CLASS_VAR = 0;
    private static final int SUPERCLASS_VAR = 1;

    private final long mExpectedClass;
    private final ReusableValueNodesIterator mClassNodes;
    private final PropertyPathPlanNode mSubClassPP;
    private final ExecutionContext mExecutionContext;
    private final MappingDictionary mDictionary;
    /**
     * Reused by each validate() call and cleared at its start, so validate() must not run
     * concurrently on one instance.
     */
    private final LongArrayList mAssertedClasses = new LongArrayList(8);

    SHACLClassCheckValidator(long theExpectedClass, ReusableValueNodesIterator theClassNodes, ExecutionContext theExecContext) {
        mExpectedClass = theExpectedClass;
        mClassNodes = theClassNodes;
        mExecutionContext = theExecContext;
        mDictionary = mExecutionContext.getMappings();
        // The template path starts at CLASS_VAR and ends at SUPERCLASS_VAR, with minLength(0) so
        // that each class also reaches itself; the subClassOf scan uses the PSOC order chosen for
        // the reader.
        mSubClassPP = PlanNodes.propertyPath()
                                                      .pathStart(Expressions.variable(CLASS_VAR))
                                                      .pathEnd(Expressions.variable(SUPERCLASS_VAR))
                                                      .minLength(0)
                                                      .path(PlanNodes.scan()
                                                          .subject(Expressions.variable(CLASS_VAR))
                                                          .object(Expressions.variable(SUPERCLASS_VAR))
                                                          .predicate(Expressions.constant(RDFS.SUBCLASSOF, mDictionary.getID(RDFS.SUBCLASSOF)))
                                                          .order(IndexOrders.selectOrder(mExecutionContext.getReader(), IndexOrder.PSOC))
                                                          .build())
                                                      .build();
    }

    @Override
    public boolean validate(Constant theNode) {
        mAssertedClasses.clear();

        // Asserted types are compared by dictionary id, and a direct match returns at once, with
        // try-with-resources closing the iterator.
        try (CloseableIterator<Constant> aClasses = mClassNodes.getValueNodes(theNode)) {
            while (aClasses.hasNext()) {
                final Constant aClass = aClasses.next();
                if (aClass.getIndex() == mExpectedClass) {
                    return true;
                }

                mAssertedClasses.add(aClass.getIndex());
            }
        }

        // A node with no asserted type fails without the path being evaluated.
        if (mAssertedClasses.isEmpty()) {
            return false;
        }

        // For example, if a node has type A, A is a subclass of B, and B is expected, then the
        // first loop records A and the path yields (A, A) and (A, B); the second row matches B.
        try (SolutionIterator<?> aClassSolutions = evaluate(getSubClassNode(mAssertedClasses))) {
            while (aClassSolutions.hasNext()) {
                Solution aNext = aClassSolutions.next();
                if (aNext.get(SUPERCLASS_VAR) == mExpectedClass) {
                    return true;
                }
            }
        }

        return false;
    }

    private SolutionIterator<?> evaluate(PropertyPathPlanNode theSubClassNode) {
        // Each call builds and runs a new executable over the whole dataset, using a copy of the
        // validator's context.
        return ExecutablePlanFactory.Instance.create(mExecutionContext.copyFor(Plan.create(theSubClassNode, QueryDataset.ALL))).execute();
    }

    /**
     * Each asserted class id is turned back into its Value and bound to CLASS_VAR, so one path
     * evaluation starts from all asserted classes together.
     */
    private PropertyPathPlanNode getSubClassNode(LongArrayList theClasses) {
        List<ValuesPlanNode.Bindings> aBindings = Lists.newArrayListWithExpectedSize(theClasses.size());
        for (LongCursor c : theClasses) {
            aBindings.add(PlanNodes.bindingsBuilder().add(CLASS_VAR, mDictionary.getValue(c.value)).build());
        }

        // The template path is copied with VALUES evaluation info, and the shared mSubClassPP
        // itself is left unchanged.
        return mSubClassPP.toBuilder().evaluationInfo(new PropertyPathEvaluationInfo(PlanNodes
                                                                                                             .values()
                                                                                                             .setBindings(
                                                                                                                 Collections.singleton(CLASS_VAR),
                                                                                                                 aBindings)
                                                                                                             .build(),
                                                                                                         false)).build();
    }

    /**
     * Closes the class-node stream and the execution context that this validator holds.
     */
    @Override
    public void close() {
        mClassNodes.close();
        mExecutionContext.close();
    }
}
