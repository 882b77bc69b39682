/*
 * Plan node for a query atom answered by the Blackout reasoner, together with the builder that
 * creates it. Static factories pick one of five operator kinds (type, direct type, property, TBox
 * and top), each with a singleton argument node. The builder's createNode derives the subject,
 * predicate, object, assured and all-variable sets from the node's inputs and outputs. At
 * execution time, translate checks that the connection is a BlackoutConnection and builds the
 * matching operator, reading variables by position in the same roles createNode gave them.
 * Equality and hashing add the atom to the superclass's own checks.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Term;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.AbstractReasoningNodeBuilder;
import com.selrobex.drasator.plan.AbstractReasoningPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * <p>Plan node operator for reasoning tasks</p>
 *
 */
final class HybridReasoningPlanNode extends AbstractReasoningPlanNode {

    /**
     * The atom being matched
     */
    protected final Term mAtom;

    /**
     * Package-private, so outside callers go through the static factories, which compute the
     * variable sets through the builder.
     */
    HybridReasoningPlanNode(PlanNode theArg,
                            LinkedHashSet<Variable> theInputs,
                            LinkedHashSet<Variable> theOutputs,
                            List<Long> theContexts,
                            Term theAtom,
                            ReasoningOperatorType theType,
                            double theCost,
                            double theCardinality,
                            ImmutableSet<Integer> theSubjVars,
                            ImmutableSet<Integer> thePredVars,
                            ImmutableSet<Integer> theObjVars,
                            ImmutableSet<Integer> theContextVars,
                            ImmutableSet<Integer> theAssuredVars,
                            ImmutableSet<Integer> theAllVars) {
        super(theArg, theInputs, theOutputs, theContexts, theType, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
        mAtom = theAtom;
    }

    /**
     * Make a copy of this plan node.
     */
    protected HybridReasoningPlanNode(HybridReasoningPlanNode theNode) {
        super(theNode);

        // The copy shares the original's atom rather than duplicating it.
        mAtom = theNode.mAtom;
    }

    /** {@inheritDoc} */
    @Override
    public ReasoningOperator translate(ExecutionContext theConn, Operator theNode) throws TranslateException {
        // orNull turns an absent reasoner connection into null, so it can be reported as a
        // TranslateException just below.
        ReasonerConnection aRConn = theConn.getConnection().as(ReasonerConnection.class).orNull();

        if (aRConn == null) {
            throw new TranslateException("No connection to a reasoner was provided.  Reasoning is most likely disabled.");
        }

        if( !(aRConn instanceof BlackoutConnection) ) {
            throw new TranslateException("Cannot use a Blackout operator with a non-blackout reasoner");
        }

        BlackoutConnection aConn = (BlackoutConnection) aRConn;
        
        Iterator<Variable> aIter;
        Variable s, p, o;

        switch(getReasoningOpType()) {
            case TOP:
                try {
                    // The top operator reads only the first output, and an empty output set makes
                    // next throw NoSuchElementException. A ReasoningException from fetching the
                    // non-individuals is rewrapped, so callers only see TranslateException.
                    return new TopOp(aConn.getNonIndividuals(), theConn, getOutputs().iterator().next(), getContexts(), theNode);
                }
                catch (ReasoningException e) {
                    throw new TranslateException(e);
                }
            case TBox:
                // TBox roles: the first input is the predicate, the first output is the subject
                // and the second output is the object.
                aIter = getInputs().iterator();

                if (!aIter.hasNext()) {
                    throw new TranslateException("No inputs for tbox operator");
                }

                p = aIter.next();

                aIter = getOutputs().iterator();

                if (!aIter.hasNext()) {
                    throw new TranslateException("No outputs for tbox operator");
                }

                s = aIter.next();

                // With a single output the same variable fills both subject and object; for
                // example, outputs [?x] give s = o = ?x.
                o = aIter.hasNext() ? aIter.next() : s;

                // Subject and object are passed as one-element sets, along with the node's atom.
                return new TBoxOp(aConn.getKB(), theConn, getAtom(), Collections.singleton(s), p, Collections.singleton(o), theNode);

            case Hybrid_Property:
                // Property roles: the first input is the subject, the second input is the object
                // and the first output is the predicate.
                aIter = getInputs().iterator();

                if (!aIter.hasNext()) {
                    throw new TranslateException("No inputs for property operator");
                }

                s = aIter.next();

                // A property atom with one input reuses the subject as the object.
                o = aIter.hasNext() ? aIter.next() : s;

                // mAtom.getType() needs an atom; the property, type and direct-type factories
                // always set one.
                return new PropertyOp(aConn.getKB(), theConn, s, getOutputs().iterator().next(), o, getContexts(), theNode, mAtom.getType());
            case Hybrid_Type:
                // Type and direct type differ only in the leading flag passed to TypeOp; both use
                // the first input and first output, the positions createNode records as subject
                // and object.
                return new TypeOp(false, aConn.getKB(), theConn, getInputs().iterator().next(), getOutputs().iterator().next(), getContexts(), theNode, mAtom.getType());

            case Hybrid_Type_Direct:
                return new TypeOp(true, aConn.getKB(), theConn, getInputs().iterator().next(), getOutputs().iterator().next(), getContexts(), theNode, mAtom.getType());

            default:
                throw new TranslateException("Unsupported reasoning operator sub-type: " + getReasoningOpType());
        }
    }

    /**
     * Create a hybrid reasoning plan node for a type atom.
     */
    public static HybridReasoningPlanNode type(LinkedHashSet<Variable> theInputs, LinkedHashSet<Variable> theOutputs,
                                         List<Long> theContexts, Term theAtom) {
        // The cast relies on build returning the node made by this builder's createNode.
        return (HybridReasoningPlanNode) new HybridReasoningNodeBuilder()
                .term(theAtom)
                .arg(PlanNodes.singleton())
                .inputs(theInputs)
                .outputs(theOutputs)
                .contexts(theContexts)
                .type(ReasoningOperatorType.Hybrid_Type)
                .build();
    }

    /**
     * Create a hybrid reasoning plan node for a direct type atom.
     */
    public static HybridReasoningPlanNode directType(LinkedHashSet<Variable> theInputs, LinkedHashSet<Variable> theOutputs,
                                         List<Long> theContexts, Term theAtom) {
        return (HybridReasoningPlanNode) new HybridReasoningNodeBuilder()
                .term(theAtom)
                .arg(PlanNodes.singleton())
                .inputs(theInputs)
                .outputs(theOutputs)
                .contexts(theContexts)
                .type(ReasoningOperatorType.Hybrid_Type_Direct)
                .build();
    }

    /**
     * Create a hybrid reasoning plan node for a property atom.
     */
    public static HybridReasoningPlanNode property(LinkedHashSet<Variable> theInputs, LinkedHashSet<Variable> theOutputs,
                                             List<Long> theContexts, Term theAtom) {
        return (HybridReasoningPlanNode) new HybridReasoningNodeBuilder()
                .term(theAtom)
                .arg(PlanNodes.singleton())
                .inputs(theInputs)
                .outputs(theOutputs)
                .contexts(theContexts)
                .type(ReasoningOperatorType.Hybrid_Property)
                .build();
    }

    /**
     * Create a hybrid reasoning plan node for a TBox operator.
     */
    public static HybridReasoningPlanNode tbox(LinkedHashSet<Variable> theInputs, LinkedHashSet<Variable> theOutputs,
                                         List<Long> theContexts, Term theAtom) {
        return (HybridReasoningPlanNode) new HybridReasoningNodeBuilder()
                .term(theAtom)
                .arg(PlanNodes.singleton())
                .inputs(theInputs)
                .outputs(theOutputs)
                .contexts(theContexts)
                .type(ReasoningOperatorType.TBox)
                .build();
    }

    /**
     * Create a hybrid reasoning plan node for a top operator.
     */
    public static HybridReasoningPlanNode top(LinkedHashSet<Variable> theOutputs, List<Long> theContexts) {
        // No term is set, so the node's atom is null; toString, hashCode and equals all handle
        // that case. The inputs are an empty set.
        return (HybridReasoningPlanNode) new HybridReasoningNodeBuilder()
                .arg(PlanNodes.singleton())
                .inputs(Sets.newLinkedHashSet())
                .outputs(theOutputs)
                .contexts(theContexts)
                .type(ReasoningOperatorType.TOP)
                .build();
    }

    /**
     * Builder for HybridReasoningPlanNode objects.
     */
    static class HybridReasoningNodeBuilder extends AbstractReasoningNodeBuilder {

        /**
         * The atom being matched by the plan node being built
         */
        protected Term mAtom;

        /**
         * Returns the builder so the call can be chained with the inherited setters.
         */
        public HybridReasoningNodeBuilder term(Term theAtom) {
            mAtom = theAtom;

            return this;
        }

        @Override
        protected HybridReasoningPlanNode createNode() {

            // Each set starts from the argument node's variables, so the new node's sets cover
            // both its own variables and those beneath it.
            ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aPredVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aCtxVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();

            aSubjVars.addAll(mArg.getSubjectVars());
            aPredVars.addAll(mArg.getPredicateVars());
            aObjVars.addAll(mArg.getObjectVars());
            aCtxVars.addAll(mArg.getContextVars());
            aAllVars.addAll(mArg.getAllVars());

            // Copying into lists allows positional access, because roles are assigned by position
            // in the ordered inputs and outputs.
            List<Variable> ins = Lists.newArrayList(mInput);
            List<Variable> outs = Lists.newArrayList(mOutput);

            // Only unbound variables are recorded; a variable with a value acts as a constant and
            // joins no set. Hybrid_Type_Direct shares the Hybrid_Type branch.
            if (!ins.isEmpty() && !outs.isEmpty()) {
                // For example, unbound inputs [?a] and outputs [?c] put the name of ?a in the
                // subject set and that of ?c in the object set; if ?c already has a value, the
                // object set gains nothing.
                if (mType == ReasoningOperatorType.Hybrid_Type || mType == ReasoningOperatorType.Hybrid_Type_Direct) {
                    if (!ins.get(0).hasValue()) {
                        aSubjVars.add(ins.get(0).getName());
                    }
                    if (!outs.get(0).hasValue()) {
                        aObjVars.add(outs.get(0).getName());
                    }
                }
                else if (mType == ReasoningOperatorType.Hybrid_Property) {
                    if (!ins.get(0).hasValue()) {
                        aSubjVars.add(ins.get(0).getName());
                    }
                    // A second input is optional; without it no object variable is recorded here,
                    // even though translate reuses the subject as the object.
                    if (ins.size() > 1 && !ins.get(1).hasValue()) {
                        aObjVars.add(ins.get(1).getName());
                    }
                    if (!outs.get(0).hasValue()) {
                        aPredVars.add(outs.get(0).getName());
                    }
                }
                else if (mType == ReasoningOperatorType.TBox) {
                    // TBox mirrors the property case with sides swapped: the outputs carry subject
                    // and object, and the first input carries the predicate.
                    if (!outs.get(0).hasValue()) {
                        aSubjVars.add(outs.get(0).getName());
                    }
                    if (outs.size() > 1 && !outs.get(1).hasValue()) {
                        aObjVars.add(outs.get(1).getName());
                    }
                    if (!ins.get(0).hasValue()) {
                        aPredVars.add(ins.get(0).getName());
                    }
                }
            }
            else if (!outs.isEmpty() && mType == ReasoningOperatorType.TOP) {
                if (!outs.get(0).hasValue()) {
                    aObjVars.add(outs.get(0).getName());
                }
            }

            ImmutableSet<Integer> aSubjs = aSubjVars.build();
            ImmutableSet<Integer> aPreds = aPredVars.build();
            ImmutableSet<Integer> aObjs = aObjVars.build();

            // Only the subject, predicate and object sets are folded into the all-variables set;
            // context variables come solely from the argument.
            aAllVars.addAll(aSubjs);
            aAllVars.addAll(aPreds);
            aAllVars.addAll(aObjs);

            ImmutableSet.Builder<Integer> aAssured = ImmutableSet.builder();

            aAssured.addAll(mArg.getAssuredVars());

            // Every unbound output is assured whatever its role; for example, property outputs
            // [?p] add p to the argument's assured variables.
            for (Variable aVar : mOutput) {
                if (!aVar.hasValue()) {
                    aAssured.add(aVar.getName());
                }
            }

            // Cost and cardinality pass through from the builder unchanged.
            return new HybridReasoningPlanNode(mArg, mInput, mOutput, mContexts, mAtom, mType, mCost, mCardinality, aSubjs, aPreds, aObjs, aCtxVars.build(), aAssured.build(), aAllVars.build());
        }
    }

    @Override
    protected HybridReasoningNodeBuilder createBuilder() {
        // Seeding the builder with the atom means a node rebuilt from it keeps the same atom along
        // with the inherited state.
        return new HybridReasoningNodeBuilder().term(mAtom);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {

        if (getReasoningOpType() == ReasoningOperatorType.TOP) {
            // TOP nodes have no atom, so only the outputs are printed, for example TOP(x).
            return getReasoningOpType() + "(" + Joiner.on(", ").join(getOutputs()) + ")";
        }
        else {
            // Prints the kind, the atom, then inputs and outputs separated by an arrow, such as
            // TBox(atom(p -> s, o)).
            return getReasoningOpType() + "(" + mAtom + "(" + Joiner.on(", ").join(getInputs()) + " -> " + Joiner.on(", ").join(getOutputs()) + "))";
        }
    }

    /**
     * Obtain the atom being matched by this plan node
     */
    public Term getAtom() {
        return mAtom;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean canEquals(Object theObj) {
        // Lets the superclass's equality logic accept only nodes of this type.
        return theObj instanceof HybridReasoningPlanNode;
    }

    /** {@inheritDoc} */
    @Override
    public PlanNode copy() {
        return new HybridReasoningPlanNode(this);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Adds the atom's hash to the superclass's hash; a null atom, as on top nodes, falls back
        // to the superclass hash alone.
        return mAtom != null ? mAtom.hashCode() + super.hashCode() : super.hashCode();
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Comparing getClass rejects subclasses as well as other node types.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        HybridReasoningPlanNode that = (HybridReasoningPlanNode) o;

        // Two nodes with null atoms, as top nodes have, count as equal on this field.
        return mAtom != null ? mAtom.equals(that.mAtom) : that.mAtom == null;
    }
}
