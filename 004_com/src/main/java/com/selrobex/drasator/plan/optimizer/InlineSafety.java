package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

import java.util.function.Predicate;

/**
 * Describes how safe it is to inline an expression, based on whether the expression is a preselected internal identifier.
 */
public enum InlineSafety {

    /**
     * It's always safe to inline this expression.
     */
    ALWAYS,

    /**
     * It is safe to inline this expression if, depending on runtime features, it cannot contain IDs which can be
     * equivalent to different internal ids referring to the same RDF term. For example, long and double can
     * represent the same numeric value:
     * "2"^^xsd:double = "2.0"^^xsd:double = "2.0"^^xsd:float != "2"^^xsd:float != "2"
     * but if we compare an RDFTerm with variable and Double constant the Double will
     * be converted to Long and we'll have false positive for the first comparison.
     * This is relevant for comparions between:
     * - Short and Double
     * - Integer and Double
     * - Integer and Float
     * - BigInteger and Double
     * - BigInteger and Float
     * - BigDecimal and Double
     * - Float and Double
     * - Float and Uri/BNode/String
     */
    MAYBE,

    /**
     * It is not safe to inline this expression. For example, comparing a string constant with a preselected
     * variable will require lookup[id -> string] for each value which is too expensive.
     */
    NEVER,

    /**
     * This classification is for a constant expression which may be safely rewritten to a constant prior to
     * query execution planning because we know for sure that it cannot represent two equivalent rdf terms with different IDs.
     * Therefore, any comparisons with preselected variables will be correct.
     */
    CONSTANT_SPECIFIC;

    /**
     * MAYBE counts as unsafe here, along with NEVER.
     */
    public boolean isSafe() {
        return this == ALWAYS || this == CONSTANT_SPECIFIC;
    }

    /**
     * Returns the inline safety for the given expression.
     *
     * @param theExpr the expression
     * @return whether it's safe to inline it.
     */
    public static InlineSafety forExpression(final Expression theExpr) {
        // With no var info every variable tests as non-resource, so a variable classifies as
        // MAYBE.
        return forExpression(theExpr, theVar -> false);
    }

    /**
     * Returns the inline safety for the given expression.
     *
     * @param theExpr the expression
     * @param theVarInfo the planning var helper which stores info about runtime var semantics (i.e. which vars will be bound
     *                   to ids and which not)
     * @return whether it's safe to inline it.
     */
    public static InlineSafety forExpression(final Expression theExpr, final PlanVarInfo theVarInfo) {
        return forExpression(theExpr, theVar -> theVarInfo.isVarWithEqualityAsIdentity(theVar.getName()));
    }

    /**
     * A variable is never NEVER. A constant whose value cannot be compared by ID, and any other
     * expression kind, fall through to NEVER.
     */
    public static InlineSafety forExpression(final Expression theExpr, final Predicate<Variable> theIsResourceVar) {
        if (theExpr instanceof Constant) {
            if (canCompareID(((Constant) theExpr).getValue().value())) {
                return CONSTANT_SPECIFIC;
            }
        }
        else if (theExpr instanceof Variable) {
            // non literal ID always points to the same RDF term, regardless of the value
            return theIsResourceVar.test((Variable) theExpr) ? ALWAYS : MAYBE;
        }

        return InlineSafety.NEVER;
    }

    /**
     * Returns true if the <code>theValue</code> can be inlined according to {@link InlineSafety}
     * rules
     */
    public static boolean canCompareID(Value theValue) {
        // Any value that is not a Resource is cast to Literal, so only those two kinds may be
        // passed.
        return theValue instanceof Resource || isSafeDatatype(((Literal)theValue).datatype());
    }

    /**
     * Returns false for the numeric, date/time and duration datatypes listed, and true for any
     * datatype not listed.
     */
    private static boolean isSafeDatatype(Datatype theDatatype) {
        switch (theDatatype) {
            // problematic purely numeric case
            case INT:
            case INTEGER:
            case SHORT:
            case BYTE:
            case NON_POSITIVE_INTEGER:
            case NEGATIVE_INTEGER:
            case NON_NEGATIVE_INTEGER:
            case POSITIVE_INTEGER:
            case UNSIGNED_INT:
            case UNSIGNED_BYTE:
            case UNSIGNED_SHORT:
            case LONG:
            case UNSIGNED_LONG:
            // range checks for these datatypes are not supported yet and while
            // their runtime values are longs needs to be special cased
            case DATE:
            case TIME:
            case DATETIME:
            case GMONTH:
            case GMONTHDAY:
            case GYEARMONTH:
            case GYEAR:
            case GDAY:
            case DURATION:
            case DURATION_DAYTIME:
            case DURATION_YEARMONTH:
            case FLOAT:
            case DOUBLE:
            case DECIMAL:
                return false;

            default:
                // non-numeric values cannot be confused with each other:
                // every value can be a part of at most one datatype
                return true;
        }
    }

}
