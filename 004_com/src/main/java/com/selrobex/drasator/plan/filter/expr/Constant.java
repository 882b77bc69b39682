/*
 * Default behaviour for constant expressions, which also act as query terms. A constant has no
 * children, ignores the solution when evaluated, and reports the name -1. Its index comes from
 * longValue(null), so it is whatever the implementation can provide without a dictionary.
 * readValue fills a variable cursor from the constant's index and value.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;

import java.util.Collections;
import java.util.List;

/**
 * <p>An expression which is a constant value.</p>
 */
public interface Constant extends Expression, ProvidesLong, QueryTerm {

    @Override
    default int getName() {
        return -1;
    }

    @Override
    default boolean isVariable() {
        return false;
    }

    @Override
    default boolean isConstant() {
        return true;
    }

    default boolean isLiteral() {
        final ValueOrError aValue = getValue();
        // An error value counts as neither a literal nor a resource.
        return !aValue.isError() && aValue.value() instanceof Literal;
    }

    default boolean isResource() {
        final ValueOrError aValue = getValue();
        return !aValue.isError() && aValue.value() instanceof Resource;
    }

    @Override
    default long getIndex() {
        // Passing null supplies no dictionary, so an implementation that resolves IDs lazily
        // returns only what it already holds.
        return longValue(null);
    }

    @Override
    default ValueOrError evaluate(final ValueSolution theSolution) {
        return getValue();
    }

    @Override
    default void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    default List<Expression> getArgs() {
        return Collections.emptyList();
    }

    /**
     * Constants have no children, so setting or replacing arguments has no effect.
     */
    @Override
    default void setArgs(final List<Expression> theArgs) {
    }

    @Override
    default void replaceArg(final Expression theOldChild, final Expression theNewChild) {
    }

    @Override
    Constant copy();

    @Override
    default void readValue(final com.selrobex.drasator.plan.eval.operator.Solution.VariableCursor theCursor, final com.selrobex.drasator.plan.eval.operator.Solution theSolution) {
        // The name -1 matches getName, and an error value is written as a null value.
        theCursor.name = -1;
        theCursor.valueID = getIndex();
        theCursor.value = getValue().isError() ? null : getValue().value();
    }
}
