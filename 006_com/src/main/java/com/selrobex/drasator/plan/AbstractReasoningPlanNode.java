/*
 * Base for reasoning plan nodes: a single-argument node that also carries a reasoning operator
 * type, a list of context ids and insertion-ordered sets of input and output variables. The
 * constructors pass the shared plan properties to AbstractUnaryPlanNode. toBuilder replays every
 * field into a builder from the subclass's createBuilder. Equality adds the reasoning fields to
 * the parent's check.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.Variable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;

public abstract class AbstractReasoningPlanNode extends AbstractUnaryPlanNode implements ReasoningPlanNode {

    protected final List<Long> mContexts;

    /**
     * The LinkedHashSet keeps the order in which variables were added; equals ignores that order,
     * but callers that iterate over getInputs see it.
     */
    protected final LinkedHashSet<Variable> mInput;

    protected final LinkedHashSet<Variable> mOutput;

    protected final ReasoningOperatorType mType;

    /**
     * Creates a reasoning node which inherits the duplicate flag of its argument.
     */
    protected AbstractReasoningPlanNode(final PlanNode theArg,
                                        final LinkedHashSet<Variable> theInput,
                                        final LinkedHashSet<Variable> theOutput,
                                        final List<Long> theContexts,
                                        final ReasoningOperatorType theType,
                                        final double theCost,
                                        final double theCardinality,
                                        final ImmutableSet<Integer> theSubjVars,
                                        final ImmutableSet<Integer> thePredVars,
                                        final ImmutableSet<Integer> theObjVars,
                                        final ImmutableSet<Integer> theContextVars,
                                        final ImmutableSet<Integer> theAssuredVars,
                                        final ImmutableSet<Integer> theAllVars) {
        // Reads hasDuplicates from the argument, so a null argument throws NullPointerException
        // here.
        this(theArg,
             theArg.hasDuplicates(),
             theInput,
             theOutput,
             theContexts,
             theType,
             theCost,
             theCardinality,
             theSubjVars,
             thePredVars,
             theObjVars,
             theContextVars,
             theAssuredVars,
             theAllVars);
    }

    protected AbstractReasoningPlanNode(final PlanNode theArg,
                                        final boolean theHasDuplicates,
                                        final LinkedHashSet<Variable> theInput,
                                        final LinkedHashSet<Variable> theOutput,
                                        final List<Long> theContexts,
                                        final ReasoningOperatorType theType,
                                        final double theCost,
                                        final double theCardinality,
                                        final ImmutableSet<Integer> theSubjVars,
                                        final ImmutableSet<Integer> thePredVars,
                                        final ImmutableSet<Integer> theObjVars,
                                        final ImmutableSet<Integer> theContextVars,
                                        final ImmutableSet<Integer> theAssuredVars,
                                        final ImmutableSet<Integer> theAllVars) {
        super(theArg, theHasDuplicates, theCost, theCardinality, theSubjVars, thePredVars, theObjVars,
              theContextVars, theAssuredVars, theAllVars);
        // The contexts and the variable sets are stored as given, not copied.
        mContexts = theContexts;
        mType = theType;
        mInput = theInput;
        mOutput = theOutput;
    }

    /**
     * Copy constructor. The contexts and the type are shared with the source, but the input and
     * output sets are rebuilt, so adding to one node's sets leaves the other's alone. The Variable
     * objects themselves are shared.
     */
    protected AbstractReasoningPlanNode(final AbstractReasoningPlanNode theNode) {
        super(theNode);
        mContexts = theNode.mContexts;

        // A new LinkedHashSet filled in the source's iteration order; for example, inputs x, y
        // stay in the order x, y.
        mInput = Sets.newLinkedHashSet();
        for (Variable aSubj : theNode.mInput) {
            mInput.add(aSubj);
        }
        mOutput = Sets.newLinkedHashSet();
        for (Variable aObj : theNode.mOutput) {
            mOutput.add(aObj);
        }

        mType = theNode.mType;
    }

    /**
     * Create a {@link ReasoningNodeBuilder} for this node.
     *
     * @return a builder
     */
    protected abstract ReasoningNodeBuilder createBuilder();

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.PlanNode#getType()
     */
    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Reasoning;
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.PlanNode#toBuilder()
     */
    @Override
    public final ReasoningNodeBuilder toBuilder() {
        // Sets the type, contexts, inputs, outputs, argument, cost and cardinality on a fresh
        // subclass builder, so one property can be changed before a new node is built.
        return (ReasoningNodeBuilder)createBuilder()
                .type(getReasoningOpType())
                .contexts(getContexts())
                .inputs(getInputs())
                .outputs(getOutputs())
                .arg(getArg())
                .cost(mCost)
                .cardinality(mCardinality);
    }

    /**
     * {@inheritDoc}
     * @see ReasoningPlanNode#getInputs()
     */
    @Override
    public final LinkedHashSet<Variable> getInputs() {
        return mInput;
    }

    /**
     * {@inheritDoc}
     * @see ReasoningPlanNode#getOutputs()
     */
    @Override
    public final LinkedHashSet<Variable> getOutputs() {
        return mOutput;
    }

    /**
     * {@inheritDoc}
     * @see ReasoningPlanNode#getContexts()
     */
    @Override
    public final List<Long> getContexts() {
        return mContexts;
    }

    /**
     * {@inheritDoc}
     * @see PlanNode#accept(PlanNodeVisitor)
     */
    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.AbstractPlanNode#equals(Object)
     */
    @Override
    public boolean equals(Object theObj) {
        // super.equals already checks canEquals, the parent properties and the argument; only
        // after that are the reasoning fields compared.
        if (theObj instanceof AbstractReasoningPlanNode && super.equals(theObj)) {
            AbstractReasoningPlanNode aTypeNode = (AbstractReasoningPlanNode)theObj;
            // The type is compared by reference and the sets by content, whatever their insertion
            // order.
            return mType == aTypeNode.mType
                && aTypeNode.mInput.equals(mInput)
                && aTypeNode.mOutput.equals(mOutput)
                && aTypeNode.mContexts.equals(mContexts);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.AbstractPlanNode#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses only the sets and the contexts, which equals also compares, so equal nodes always
        // hash alike; the type, the argument and the parent fields do not affect the hash.
        return mInput.hashCode() + mOutput.hashCode() + mContexts.hashCode();
    }

    /**
     * Returns the type set at construction; toBuilder passes it to the builder's type setter.
     */
    @Override
    public ReasoningOperatorType getReasoningOpType() {
        return mType;
    }

}
