// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.query.ExpressionEvaluator
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.function.FunctionEval;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Evaluates filter expressions under a binding of their variables.
 */
final class ExpressionEvaluator {

    private ExpressionEvaluator() {
    }

    /**
     * @return the value of the expression: an entity, a boolean, a number or a string
     * @throws UnsupportedOperationException for a function without an evaluation here
     */
    static Object evaluate(final Expression theExpression, final Map<Variable, Entity> theBinding) {
        if (theExpression instanceof Variable) {
            return value(theBinding.get(theExpression));
        }
        if (!(theExpression instanceof FunctionEval)) {
            return value(theExpression);
        }
        final FunctionEval aEval = (FunctionEval) theExpression;
        final List<Object> aArgs = Lists.newArrayList();
        for (Expression aArg : aEval.getArgs()) {
            aArgs.add(evaluate(aArg, theBinding));
        }
        if (!(aEval.getFunction() instanceof Functions)) {
            throw new UnsupportedOperationException("Function not supported in filters: " + aEval.getFunction().getName());
        }
        switch ((Functions) aEval.getFunction()) {
            case EQUAL:
                return compare(aArgs.get(0), aArgs.get(1)) == 0;
            case NOT_EQUAL:
                return compare(aArgs.get(0), aArgs.get(1)) != 0;
            case LESS_THAN:
                return compare(aArgs.get(0), aArgs.get(1)) < 0;
            case LESS_THAN_OR_EQUAL:
                return compare(aArgs.get(0), aArgs.get(1)) <= 0;
            case GREATER_THAN:
                return compare(aArgs.get(0), aArgs.get(1)) > 0;
            case GREATER_THAN_OR_EQUAL:
                return compare(aArgs.get(0), aArgs.get(1)) >= 0;
            case AND:
                return aArgs.stream().allMatch(Boolean.TRUE::equals);
            case OR:
                return aArgs.stream().anyMatch(Boolean.TRUE::equals);
            case NOT:
                return !Boolean.TRUE.equals(aArgs.get(0));
            case MATCHES:
                return String.valueOf(aArgs.get(0)).matches(".*(" + aArgs.get(1) + ").*");
            default:
                throw new UnsupportedOperationException("Function not supported in filters: " + aEval.getFunction().getName());
        }
    }

    /**
     * Literals evaluate to numbers, booleans or strings by their datatype; other entities to themselves.
     */
    private static Object value(final Object theTerm) {
        if (theTerm instanceof Literal) {
            final Literal aLiteral = (Literal) theTerm;
            final String aDatatype = aLiteral.getDatatype() == null ? "" : aLiteral.getDatatype().getName();
            try {
                if (aDatatype.endsWith("#boolean")) {
                    return Boolean.valueOf(aLiteral.getLexicalValue());
                }
                if (aDatatype.endsWith("#decimal") || aDatatype.endsWith("#double") || aDatatype.endsWith("#float")
                    || aDatatype.toLowerCase(java.util.Locale.ROOT).endsWith("integer") || aDatatype.endsWith("#int")
                    || aDatatype.endsWith("#long") || aDatatype.endsWith("#short") || aDatatype.endsWith("#byte")) {
                    return new BigDecimal(aLiteral.getLexicalValue().trim());
                }
            }
            catch (NumberFormatException e) {
                return aLiteral.getLexicalValue();
            }
            return aLiteral.getLexicalValue();
        }
        return theTerm;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(final Object theFirst, final Object theSecond) {
        if (theFirst instanceof BigDecimal && theSecond instanceof BigDecimal) {
            return ((BigDecimal) theFirst).compareTo((BigDecimal) theSecond);
        }
        if (theFirst instanceof Comparable && theSecond != null && theFirst.getClass() == theSecond.getClass()) {
            return ((Comparable) theFirst).compareTo(theSecond);
        }
        return Objects.equals(theFirst, theSecond) ? 0 : String.valueOf(theFirst).compareTo(String.valueOf(theSecond)) == 0 ? 1 : String.valueOf(theFirst).compareTo(String.valueOf(theSecond));
    }
}
