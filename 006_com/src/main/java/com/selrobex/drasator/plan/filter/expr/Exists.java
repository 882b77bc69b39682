/*
 * Wraps a nested plan node as an EXISTS expression. The node drives printing, equality and
 * hashing, copies share the same node instance, and setNode lets a caller swap in another plan
 * later.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.filter.AbstractValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Value;

/**
 * <p>An EXISTS expression over a nested plan.</p>
 */
public final class Exists extends AbstractValueProvider {

    private PlanNode mNode;

    public Exists(PlanNode theNode) {
        mNode = theNode;
    }

    protected Exists(Exists theExists) {
        super(theExists);
        mNode = theExists.mNode;
    }

    @Override
    public String toString() {
        // The plan text is trimmed; if it spans several lines, the closing brace goes on a line of
        // its own, otherwise one space separates it, e.g. "Exists { X }".
        String aValue = PlanUtil.toString(mNode).trim();

        return "Exists { " + aValue + (aValue.contains("\n") ? "\n" : " ") +  "}";
    }

    @Override
    public boolean canEquals(Object theObj) {
        return theObj instanceof Exists;
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == null) {
            return false;
        }

        if (theObj == this) {
            return true;
        }

        if (theObj instanceof Exists) {
            Exists aExists = (Exists) theObj;
            // Equality needs equal plan nodes and superclass equality; mNode is dereferenced here
            // and in hashCode, so both require a non-null node.
            return mNode.equals(aExists.mNode) && super.equals(theObj);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the node alone, which stays consistent with equals because equal instances have
        // equal nodes.
        return mNode.hashCode();
    }

    public PlanNode getNode() {
        return mNode;
    }

    @Override
    public void accept(final ValueProviderVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Value get() throws ValueProviderException {
        return Values.FALSE;
    }

    @Override
    public void replaceChildNode(ValueProvider theOldChild, ValueProvider theNewChild) {
        // no children
    }

    @Override
    public Exists copy() {
        return new Exists(this);
    }

    public void setNode(PlanNode theNode) {
        mNode = theNode;
    }
}
