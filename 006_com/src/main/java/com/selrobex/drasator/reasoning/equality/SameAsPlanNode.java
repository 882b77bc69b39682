/*
 * Plan node for a SameAs step with one input and one output variable, run at evaluation time by
 * SameAsOperator. create is the usual entry point: it gives the builder a singleton argument and
 * the two ends. The builder checks that each side has exactly one element, collects the
 * non-constant ends into the node's variable set and, by default, sorts by that set. translate
 * passes the input as subject and the output as object to the operator.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.AbstractReasoningNodeBuilder;
import com.selrobex.drasator.plan.AbstractReasoningPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;

public class SameAsPlanNode extends AbstractReasoningPlanNode {

    /**
     * Passed to the base node as its duplicates flag.
     */
    private static final boolean NO_DUPLICATES = false;
    private final SortType mSortType;

    SameAsPlanNode(PlanNode theArg, double theCost, double theCardinality, LinkedHashSet<Variable> theInputs,
                   LinkedHashSet<Variable> theOutputs, ImmutableSet<Integer> theVars, SortType theSortType) {
        // The subject, predicate, object and context variables are copied from the argument, and
        // theVars is passed for both of the last two variable sets.
        super(theArg, NO_DUPLICATES, theInputs, theOutputs, ImmutableList.of(), ReasoningOperatorType.SameAs, theCost,
              theCardinality, theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(),
              theArg.getContextVars(), theVars, theVars);
        mSortType = theSortType;
    }

    /**
     * Fails unless exactly one input exists; the builder's validate ensures that.
     */
    public Variable getInput() {
        return Iterables.getOnlyElement(getInputs());
    }

    public Variable getOutput() {
        return Iterables.getOnlyElement(getOutputs());
    }

    @Override
    public ReasoningOperator translate(ExecutionContext theExecutionContext, Operator theNode) throws TranslateException {
        return new SameAsOperator(theExecutionContext, theNode, getInput(), getOutput(), getAllVars(), getSortType());
    }

    @Override
    public PlanNode copy() {
        // Builds a new node with the same argument and state directly, without going through the
        // builder or its validation.
        return new SameAsPlanNode(getArg(), getCost(), getCardinality(), getInputs(), getOutputs(), getAllVars(), getSortType());
    }

    @Override
    protected ReasoningNodeBuilder createBuilder() {
        return new SameAsPlanNodeNodeBuilder();
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof SameAsPlanNode;
    }

    @Override
    public SortType getSortType() {
        return mSortType;
    }

    @Override
    public String toString() {
        return "SameAs(" + getInput() + " => " + getOutput() + ")";
    }

    static class SameAsPlanNodeNodeBuilder extends AbstractReasoningNodeBuilder {
        @Override
        protected void validate() {
            super.validate();

            // A SameAs node relates exactly one input to exactly one output; any other count is
            // rejected with IllegalArgumentException.
            Preconditions.checkArgument(mInput.size() == 1);
            Preconditions.checkArgument(mOutput.size() == 1);
        }

        @Override
        protected SameAsPlanNode createNode() {
            ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
            // Constants are left out of the variable set, so a constant c and a variable ?x yield
            // a set holding only the name of x.
            Variable aInput = Iterables.getOnlyElement(mInput);
            if (!aInput.hasValue()) {
                aBuilder.add(aInput.getName());
            }
            Variable aOutput = Iterables.getOnlyElement(mOutput);
            if (!aOutput.hasValue()) {
                aBuilder.add(aOutput.getName());
            }
            ImmutableSet<Integer> aVars = aBuilder.build();
            // Without an explicit sort type the node sorts by its variables; with two constants
            // that set is empty.
            SortType aSortType = mSortType != null ? mSortType : SortType.by(aVars);
            return new SameAsPlanNode(mArg, mCost, mCardinality, mInput, mOutput, aVars, aSortType);
        }
    }

    public static SameAsPlanNode create(Variable theVar1, Variable theVar2) {
        // The singleton plan node serves as the argument, so the node relies on no other plan part
        // and its results come from the two ends alone.
        return (SameAsPlanNode) new SameAsPlanNodeNodeBuilder()
                .type(ReasoningOperatorType.SameAs)
                .arg(PlanNodes.singleton())
                .inputs(newLinkedHashSet(theVar1))
                .outputs(newLinkedHashSet(theVar2))
                .build();
    }

    /**
     * Builds a one-element, insertion-ordered set, which is the type the builder takes for inputs
     * and outputs.
     */
    private static LinkedHashSet<Variable> newLinkedHashSet(final Variable theVar) {
        final LinkedHashSet<Variable> aSet = Sets.newLinkedHashSet();
        aSet.add(theVar);
        return aSet;
    }

}
