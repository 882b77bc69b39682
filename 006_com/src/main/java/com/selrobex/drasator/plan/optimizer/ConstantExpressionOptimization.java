/*
 * Folds constant parts of a condition expression at plan time. The visitor walks the tree children
 * first and replaces each expression in its parent. A generic expression whose inputs are all
 * constants is evaluated to a constant, or to false if evaluation throws. AND, OR and NOT get
 * their own rules when some of their inputs are constant. allArgumentsAreConstants is the shared
 * test that decides which rewrite applies, and every rewrite goes through getParent() to swap the
 * node in place.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.filter.AbstractBinaryValueProvider;
import com.selrobex.drasator.plan.filter.AbstractUnaryValueProvider;
import com.selrobex.drasator.plan.filter.BinaryValueProvider;
import com.selrobex.drasator.plan.filter.ParentAwareValueProviderVisitor;
import com.selrobex.drasator.plan.filter.UnaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.ConstantValueProvider;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Regex;

/**
 * <p>Optimizes collections of expressions in a variety of ways:</p>
 *
 * <ul><li>If an expression is always true, it is removed from the list of expressions</li>
 * <li>If an expression is always false, the whole list is false</li>
 * </ul>
 */
final class ConstantExpressionOptimization extends ParentAwareValueProviderVisitor {
    /**
     * <p>A convenience utility for determining if all of the arguments for the provided {@link com.selrobex.drasator.plan.filter.ValueProvider}
     * are all {@link com.selrobex.drasator.plan.filter.expr.ConstantValueProvider}s.</p>
     *
     * @param theProvider the {@link com.selrobex.drasator.plan.filter.ValueProvider} to consider
     * @return <code>true</code> if all arguments to the provide {@link com.selrobex.drasator.plan.filter.ValueProvider} are
     *          {@link com.selrobex.drasator.plan.filter.expr.ConstantValueProvider}s and thus, can be resolved at optimization
     *          time.
     */
    static boolean allArgumentsAreConstants(final ValueProvider theProvider) {
        // Null and constant providers count as constant. The check recurses into a Regex's three
        // parts, a unary provider's argument, and both arguments of a binary provider. Example: a
        // Regex with a constant argument, a constant pattern and null flags returns true, because
        // the null flags pass this first test.
        if (theProvider != null && !(theProvider instanceof ConstantValueProvider)) {
            // Regex has three inputs (argument, flags and pattern), and each must be constant.
            if (theProvider instanceof Regex) {
                final Regex aRegex = (Regex) theProvider;

                return allArgumentsAreConstants(aRegex.getArg())
                       && allArgumentsAreConstants(aRegex.getFlags())
                       && allArgumentsAreConstants(aRegex.getPattern());
            }
            else if (theProvider instanceof AbstractUnaryValueProvider) {
                return allArgumentsAreConstants(((UnaryValueProvider) theProvider).getArg());
            }
            else if (theProvider instanceof AbstractBinaryValueProvider) {
                return allArgumentsAreConstants(((BinaryValueProvider) theProvider).getFirstArg()) &&
                       allArgumentsAreConstants(((BinaryValueProvider) theProvider).getSecondArg());
            }

            // Any other kind, including a variable binding, depends on solution values and is
            // treated as not constant.
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    public void defaultNaryVisit(final ValueProvider theExpr) {
        // Children are simplified first, so an expression whose inputs were just folded to
        // constants is itself foldable in the same pass.
        super.defaultNaryVisit(theExpr);

        if (allArgumentsAreConstants(theExpr)) {
            try {
                // The expression is evaluated once here with get() and replaced by the resulting
                // constant.
                getParent().replaceChildNode(theExpr, ValueProviders.constant(theExpr.get()));
            } catch (ValueProviderException theE) {
                // If evaluation throws, the expression is replaced by the false constant.
                getParent().replaceChildNode(theExpr, ValueProviders.False());
            }
        }
    }

    @Override
    public void visit(final And theExpr) {
        // Both sides are simplified before the constant checks, so a side that folds to a constant
        // is handled in this same call.
        theExpr.getFirstArg().accept(this);
        theExpr.getSecondArg().accept(this);

        boolean aLeftArgsAreConsts = allArgumentsAreConstants(theExpr.getFirstArg());
        boolean aRightArgsAreConsts = allArgumentsAreConstants(theExpr.getSecondArg());

        if (aLeftArgsAreConsts || aRightArgsAreConsts) {
            if (aLeftArgsAreConsts && aRightArgsAreConsts) {
                // With both sides constant, the AND goes to the base binaryVisit rather than to
                // the one-sided rules below.
                binaryVisit(theExpr);
            }
            else {
                try {
                    ValueProvider aParent = getParent();

                    // One constant side decides the AND: if it is true the AND becomes the other
                    // side, otherwise the whole AND becomes false. Example: TRUE && ?x > 3 becomes
                    // ?x > 3, and FALSE && ?x > 3 becomes FALSE.
                    if (aLeftArgsAreConsts) {
                        if (theExpr.getFirstArg().isTrue()) {
                            aParent.replaceChildNode(theExpr, theExpr.getSecondArg());
                        }
                        else {
                            aParent.replaceChildNode(theExpr, ValueProviders.False());
                        }
                    }
                    else if (aRightArgsAreConsts) {
                        if (theExpr.getSecondArg().isTrue()) {
                            aParent.replaceChildNode(theExpr, theExpr.getFirstArg());
                        }
                        else {
                            aParent.replaceChildNode(theExpr, ValueProviders.False());
                        }
                    }
                } catch (ValueProviderException theE) {
                    // leave the expression unchanged
                }
            }
        }
    }

    @Override
    public void visit(final Not theExpr) {
        // The operand is simplified first, so a NOT over a foldable expression is itself seen as
        // constant here.
        theExpr.getArg().accept(this);

        // Only a NOT whose input is fully constant is replaced; if computing its truth throws, it
        // is replaced by false.
        if (allArgumentsAreConstants(theExpr)) {
            ValueProvider aParent = getParent();
            try {
                if (theExpr.isTrue()) {
                    aParent.replaceChildNode(theExpr, ValueProviders.False());
                }
                else {
                    aParent.replaceChildNode(theExpr, ValueProviders.True());
                }
            } catch (ValueProviderException theE) {
                aParent.replaceChildNode(theExpr, ValueProviders.False());
            }
        }
    }

    @Override
    public void visit(final Or theExpr) {
        // As with AND, both sides are simplified before the checks, and with both sides constant
        // the base binaryVisit takes over.
        theExpr.getFirstArg().accept(this);
        theExpr.getSecondArg().accept(this);

        boolean aLeftArgsAreConsts = allArgumentsAreConstants(theExpr.getFirstArg());
        boolean aRightArgsAreConsts = allArgumentsAreConstants(theExpr.getSecondArg());

        if (aLeftArgsAreConsts || aRightArgsAreConsts) {
            if (aLeftArgsAreConsts && aRightArgsAreConsts) {
                binaryVisit(theExpr);
            }
            else {
                try {
                    ValueProvider aParent = getParent();

                    if (aLeftArgsAreConsts && theExpr.getFirstArg().isTrue()) {
                        aParent.replaceChildNode(theExpr, theExpr.getSecondArg());
                    }
                    else if (aRightArgsAreConsts && theExpr.getSecondArg().isTrue()) {
                        aParent.replaceChildNode(theExpr, theExpr.getFirstArg());
                    }
                } catch (ValueProviderException theE) {
                    // leave the expression unchanged
                }
            }
        }
    }
}
