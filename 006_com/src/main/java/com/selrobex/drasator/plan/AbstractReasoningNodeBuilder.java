/*
 * Fluent builder state shared by reasoning plan nodes: the operator type, context ids, ordered
 * input and output variables, and the single argument from the unary builder. Each setter stores
 * the reference it is given without copying and returns this builder so that calls chain. validate
 * adds the rule that a type must be set before building.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.Variable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;

public abstract class AbstractReasoningNodeBuilder extends AbstractUnaryPlanNodeBuilder<ReasoningPlanNode> implements ReasoningNodeBuilder {

    protected List<Long> mContexts = Lists.newArrayList();

    protected LinkedHashSet<Variable> mInput = Sets.newLinkedHashSet();

    protected LinkedHashSet<Variable> mOutput = Sets.newLinkedHashSet();

    /**
     * Null until type is called, and validate rejects a null type.
     */
    protected ReasoningOperatorType mType;

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.ReasoningNodeBuilder#contexts(List)
     */
    @Override
    public ReasoningNodeBuilder contexts(List<Long> theContexts) {
        mContexts = theContexts;
        return this;
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.ReasoningNodeBuilder#inputs(java.util.LinkedHashSet)
     */
    @Override
    public ReasoningNodeBuilder inputs(LinkedHashSet<Variable> theInputs) {
        mInput = theInputs;
        return this;
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.ReasoningNodeBuilder#outputs(java.util.LinkedHashSet)
     */
    @Override
    public ReasoningNodeBuilder outputs(LinkedHashSet<Variable> theOutputs) {
        mOutput = theOutputs;
        return this;
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.ReasoningNodeBuilder#type(ReasoningOperatorType)
     */
    @Override
    public ReasoningNodeBuilder type(ReasoningOperatorType theType) {
        mType = theType;
        return this;
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.AbstractUnaryPlanNodeBuilder#arg(com.selrobex.drasator.plan.PlanNode)
     */
    @Override
    public ReasoningNodeBuilder arg(PlanNode theNode) {
        // Overridden only to narrow the return type, so a chain can go on with reasoning-specific
        // setters after arg.
        super.arg(theNode);
        return this;
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.AbstractUnaryPlanNodeBuilder#validate()
     */
    @Override
    protected void validate() {
        super.validate();
        // Preconditions.checkState throws IllegalStateException with this message when no type was
        // given; the parent's checks run first.
        Preconditions.checkState(mType != null, "Reasoning node must have a type specified.");
    }
}
