package com.selrobex.drasator.plan.filter;

import com.selrobex.common.base.Copyable;

import org.openrdf.model.Value;

/**
 * A node in a filter expression tree. It evaluates against the solution given by setSolution, and
 * it can be copied.
 */
public interface ValueProvider extends Copyable<ValueProvider> {
    /**
     * Entry point for tree walks such as the explain renderer and the parent-aware visitor.
     */
    void accept(ValueProviderVisitor theVisitor);

    /**
     * Get the parent {@link ValueProvider}.
     *
     * @return the logical parent of this {@link ValueProvider}
     */
    ValueProvider getParent();

    /**
     * Set the parent {@link ValueProvider}.
     *
     * @param theParent the parent {@link ValueProvider}
     */
    void setParent(ValueProvider theParent);

    /**
     * Get the resulting value of this expression given the {@link ValueSolution}.
     *
     * @return the {@link Value} of the {@link ValueProvider}
     * @throws ValueProviderException on execution error
     */
    Value get() throws ValueProviderException;

    /**
     * Set the current solution.
     *
     * @param theSolution the solution to set
     */
    void setSolution(ValueSolution theSolution);

    /**
     * Evaluate the expression (given the {@link ValueSolution}) and return whether the resulting value is true.
     *
     * @return whether the value is true
     * @throws ValueProviderException on an execution error
     */
    boolean isTrue() throws ValueProviderException;

    /**
     * Replace {@code theOldNode} with {@code theNewNode} in the tree.
     *
     * @param theOldNode the old node
     * @param theNewNode the new node to replace the old with
     * @pre theOldNode is actually a child of the receiving node
     */
    public void replaceChildNode(ValueProvider theOldNode, ValueProvider theNewNode);
}
