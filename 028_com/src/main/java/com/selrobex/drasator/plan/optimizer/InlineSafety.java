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
 * Labels expressions which can be inlined as generally safe or only safe in certain instances, so that optimizers can use this
 * to understand when equality comparisons can be turned into id matches.
 */
public enum InlineSafety {
    /**
     * The associated expression is a variable whose equality is identity and is generally safe to inline unconditionally.
     */
    ALWAYS,
    /**
     * The associated variable can't be determined to be ALWAYS or NEVER inline so the results may not be safe and the inliner needs to handle that later
     * directly instead of depending on inline safety.
     */
    MAYBE,
    /**
     * The associated expression is generally not safe to inline.
     */
    NEVER,
    /**
     * The associated expression is a constant value which is safe for id comparisons.
     */
    CONSTANT_SPECIFIC;

    /**
     * Returns true if the given safety value denotes that the associated expression can be inlined safely.
     */
    public boolean isSafe() {
        // MAYBE counts as unsafe here, so callers have to handle MAYBE expressions themselves.
        return this == ALWAYS || this == CONSTANT_SPECIFIC;
    }

    /**
     * Generate the {@link InlineSafety} associated with the given {@link Expression}, treating no variable as a resource variable.
     */
    public static InlineSafety forExpression(Expression theExpr) {
        // No variable info so no variable can be considered to have resource ids.
        return forExpression(theExpr, (theVar) -> false);
    }

    /**
     * Generate the {@link InlineSafety} associated with the given {@link Expression} relative to some variable info.
     */
    public static InlineSafety forExpression(Expression theExpr, PlanVarInfo theVarInfo) {
        return forExpression(theExpr, (theVar) -> theVarInfo.isVarWithEqualityAsIdentity(theVar.getName()));
    }

    /**
     * Generate the {@link InlineSafety} associated with the given {@link Expression}, where variables matching the predicate are
     * considered always safe to inline.
     */
    public static InlineSafety forExpression(Expression theExpr, Predicate<Variable> theIsResourceVar) {
        // A constant whose datatype is unsafe falls through to NEVER, not MAYBE.
        if (theExpr instanceof Constant) {
            if (canCompareID(((Constant) theExpr).getValue().value())) {
                return InlineSafety.CONSTANT_SPECIFIC;
            }
        }
        else if (theExpr instanceof Variable) {
            // A variable that the predicate does not confirm stays MAYBE rather than NEVER.
            return theIsResourceVar.test((Variable) theExpr) ? InlineSafety.ALWAYS : InlineSafety.MAYBE;
        }

        return InlineSafety.NEVER;
    }

    /**
     * Returns true when comparisons using equality constraints on the value can be treated as safe to do id comparisons.
     */
    public static boolean canCompareID(Value theValue) {
        // Any value that is not a Resource must be a Literal, or the cast fails.
        return theValue instanceof com.drasator.stark.Resource || isSafeDatatype(((Literal) theValue).datatype());
    }

    /**
     * Returns false for numeric, temporal and duration datatypes, true for any other datatype.
     */
    private static boolean isSafeDatatype(Datatype theDatatype) {
        // Equal values of these types can have different lexical forms, so matching ids would miss
        // them. For example, "1" and "01" as xsd:integer are equal, and decimal "1.0" equals "1".
        switch (theDatatype) {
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
            case DATE:
            case TIME:
            case DATETIME:
            case DATETIMESTAMP:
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
                return true;
        }
    }
}
