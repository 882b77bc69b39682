package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.FunctionProvider;
import com.selrobex.drasator.plan.filter.expr.Root;

import java.util.Stack;

/**
 * <p>
 * An implementation of {@link ValueProviderVisitor} that keeps track of parent nodes
 * as the visitor descends an expression tree. This class is immediately extensible for any analysis which depends on
 * examining parent-child relationships, by virtue of the {@link #getParent()} method.
 * </p>
 * <p>
 * Each node is passed to {@code defaultVisit} after its children were visited, and nodes with children are also
 * passed to {@link #defaultNaryVisit(ValueProvider)}.
 * </p>
 */
public class ParentAwareValueProviderVisitor
    extends BaseValueProviderVisitor {

    /**
     * Ancestors of the node being visited. The top is the direct parent, and the stack is empty
     * outside any descent.
     */
    private final Stack<ValueProvider> mParents = new Stack<ValueProvider>();

    protected ValueProvider getParent() {
        // Null at the root, or when called outside a visit.
        return mParents.isEmpty() ? null : mParents.peek();
    }

    @Override
    protected void unaryVisit(UnaryValueProvider theProvider) {
        // Push before descending so children see this node as their parent. Pop before the
        // callbacks so the node itself sees its own parent.
        mParents.push(theProvider);
        theProvider.getArg().accept(this);
        mParents.pop();
        defaultVisit(theProvider);
        defaultNaryVisit(theProvider);
    }

    @Override
    protected void binaryVisit(BinaryValueProvider theProvider) {
        mParents.push(theProvider);
        theProvider.getFirstArg().accept(this);
        theProvider.getSecondArg().accept(this);
        mParents.pop();
        defaultVisit(theProvider);
        defaultNaryVisit(theProvider);
    }

    @Override
    protected void ternaryVisit(TernaryValueProvider theProvider) {
        mParents.push(theProvider);
        theProvider.getFirstArg().accept(this);
        theProvider.getSecondArg().accept(this);
        theProvider.getThirdArg().accept(this);
        mParents.pop();
        defaultVisit(theProvider);
        defaultNaryVisit(theProvider);
    }

    @Override
    protected void naryVisit(NaryValueProvider theProvider) {
        mParents.push(theProvider);
        // Arguments are visited in list order, each subtree finishing before the next one starts.
        for (ValueProvider aArg : theProvider.getArgs()) {
            aArg.accept(this);
        }
        mParents.pop();
        defaultVisit(theProvider);
        defaultNaryVisit(theProvider);
    }

    @Override
    public void visit(Root theRoot) {
        // Root gets defaultVisit only, never defaultNaryVisit.
        mParents.push(theRoot);
        theRoot.getArg().accept(this);
        mParents.pop();
        defaultVisit(theRoot);
    }

    /**
     * Descend into children.
     *
     * @param theExpr the incoming expression to visit
     */
    @Override
    public void visit(FunctionProvider theExpr) {
        // Function calls also skip defaultNaryVisit, even though they have arguments.
        mParents.push(theExpr);
        for (ValueProvider theProvider : theExpr.getArgs()) {
            theProvider.accept(this);
        }
        mParents.pop();
        defaultVisit(theExpr);
    }

    /**
     * A no-op for visiting nary nodes by default. Descendants can override if they have a need to be notified about nodes
     * having 0..N children.
     *
     * @param theProvider the incoming value provider to visit
     */
    protected void defaultNaryVisit(ValueProvider theProvider) {
    }
}
