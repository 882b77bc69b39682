package com.selrobex.drasator.plan.filter.expr;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.optimizer.InlineSafety;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * <p>
 * Returns <b>true</b> for a row when the value computed by <b>expr</b> is a member of the set resulting from the evaluation of the expressions <b>expr1</b>,..., <b>exprN</b>. The specified expressions are evaluated and compared in an
 * implementation-dependent order. The evaluation of the overall expression may succeed before all the expressions have been evaluated and checked for equality. If no comparison succeeds and any comparison is an error, the result
 * is an error.
 * </p>
 * <p>
 * The expression IN(expr, expr1, ... ) is true if and only if expr = expr1 or expr = expr2 or, ... If the IN list is empty, the result is false.
 * </p>
 * <p>
 * An expression evaluates to an error if one or more of the variables in the expression are unbound, value types are inapplicable to the operator, or any argument to the operator is the error value.
 * </p>
 */
public final class In extends AbstractExpression implements Expression, ComparesLiterals {

    /**
     * The left operand is also the first element of mArgs, so getExprList() is every argument
     * after it.
     */
    private final Expression       mLeft;
    /**
     * Built on the first evaluate() and reused after that. Which strategy is used depends on
     * whether the left operand provides ids.
     */
    private       Containment      mContainment;

    /**
     * Stays EXTENDED unless setLiteralComparator is called. A copy starts again from EXTENDED.
     */
    private LiteralComparator mLiteralComparator = LiteralComparator.EXTENDED;

    /**
     * mArgs holds theExpr followed by theList, so index 0 is always the left operand.
     */
    public In(final Expression theExpr, final List<Expression> theList) {
        super(Iterables.concat(Collections.singletonList(theExpr), theList));
        mLeft = theExpr;
    }

    /**
     * Neither the cached containment nor the comparator is carried over. The copy rebuilds its
     * constant lookups on its first evaluation.
     */
    private In(final In theIn) {
        super(theIn);
        mLeft = theIn.mLeft.copy();
    }

    public Expression getExpr() {
        return mLeft;
    }

    /**
     * This is a view of mArgs starting at index 1. An empty IN list gives an empty view, and every
     * strategy then answers False.
     */
    public List<Expression> getExprList() {
        return mArgs.subList(1, mArgs.size());
    }

    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public void setLiteralComparator(final LiteralComparator theLiteralComparator) {
        mLiteralComparator = theLiteralComparator;
    }

    @Override
    public ValueOrError.Boolean evaluate(final ValueSolution theSoln) {
        // The constant sets are extracted once per instance, not once per row.
        if (mContainment == null) {
            init();
        }
        return mContainment.test(mLeft, theSoln);
    }

    private void init() {
        // if the left-hand operand provides ids, use the id optimized version
        mContainment = getArg() instanceof ProvidesLong
                       ? idContainment()
                       : defaultContainment();
    }

    /**
     * Returns True at the first equal right-hand value. Otherwise it returns Error if any
     * comparison errored, else False. For example, comparisons giving [error, false] yield Error,
     * [error, true] yield True, and no expressions at all yield False.
     */
    private ValueOrError.Boolean testByIteration(final Value theLeft, final ValueSolution theSolution, final Iterable<Expression> theRightExpressions) {
        boolean aError = false;
        for (Expression aRight : theRightExpressions) {
            ValueOrError.Boolean aResult = DefaultCompare.isTrue(Compare.Op.EQ, theLeft, aRight.evaluate(theSolution), mLiteralComparator);
            if (aResult.isTrue()) {
                return aResult;
            }
            else {
                aError |= aResult.isError();
            }
        }
        return aError
               ? ValueOrError.Boolean.Error
               : ValueOrError.Boolean.False;
    }

    /**
     * Constants whose values can be compared by id go into a LongSet, so a hit is one hash lookup
     * on the left operand's id. Every other expression is still evaluated.
     */
    private Containment idContainment() {
        return new Containment() {
            LongSet mConstantIDs;
            List<Expression> mGeneralExpressions;
            Set<Datatype> mLiteralTypes;

            public ValueOrError.Boolean test(final Expression theArg, final ValueSolution theSolution) {
                long aLeftId = ((ProvidesLong) theArg).longValue(theSolution);
                // extractIDs sets all three fields together, so checking one of them is enough.
                if (mConstantIDs == null) {
                    extractIDs(theLiteralTypes -> mLiteralTypes = theLiteralTypes,
                               theIDs -> mConstantIDs = theIDs,
                               theExpressions -> mGeneralExpressions = theExpressions);
                }
                if (mConstantIDs.contains(aLeftId)) {
                    return ValueOrError.Boolean.True;
                }
                else {
                    // Missing the id set does not prove the value is absent. Constants that could
                    // not be inlined, and non-constant expressions, still have to be compared by
                    // value.
                    ValueOrError aLeftValue = theArg.evaluate(theSolution);
                    if (aLeftValue.isError()) {
                        return ValueOrError.Boolean.Error;
                    }
                    // Iterate over any expressions, if you get a true return true
                    ValueOrError.Boolean aIterResult = testByIteration(aLeftValue.value(), theSolution, mGeneralExpressions);
                    if (aIterResult.isTrue() || aIterResult.isError()) {
                        return aIterResult;
                    }
                    // Some Literal datatypes cannot be inlined, e.g. String (see InlineSafety)
                    if (aLeftValue.value() instanceof Literal) {
                        Datatype aLeftType = ((Literal) aLeftValue.value()).datatype();
                        // If there is a mis-match in literal type then it will be an error;
                        // otherwise it will be a false comparison.
                        boolean aIsNumeric = EvalUtil.isNumericDatatype(aLeftType);
                        boolean aIsString = EvalUtil.isStringDatatype(aLeftType);
                        boolean aIsBoolean = aLeftType == Datatype.BOOLEAN;
                        boolean aIsDate = EvalUtil.isCalendarDatatype(aLeftType);
                        // The result is Error if any constant literal's datatype falls outside the
                        // left value's family (numeric, string, boolean, calendar, or otherwise
                        // the exact type). For example, an xsd:integer on the left against a list
                        // holding an xsd:string gives Error rather than False.
                        boolean aHasError = mLiteralTypes.stream()
                                                         .anyMatch(theType -> (aIsNumeric && !EvalUtil.isNumericDatatype(theType)) ||
                                                                              (aIsBoolean && theType != Datatype.BOOLEAN) ||
                                                                              (aIsString && !EvalUtil.isStringDatatype(theType)) ||
                                                                              (aIsDate && !EvalUtil.isCalendarDatatype(theType)) ||
                                                                              (!aIsNumeric && !aIsString && !aIsBoolean && !aIsDate && !theType.equals(aLeftType)));
                        if (aHasError) {
                            return ValueOrError.Boolean.Error;
                        }
                    }
                    // Anything else gets a false
                    return ValueOrError.Boolean.False;
                }
            }
        };
    }

    /**
     * Only Resources and string literals use the hash-set lookup, because for them Value equality
     * decides membership. Any other left value is compared against every list expression.
     */
    private Containment defaultContainment() {
        return new Containment() {
            Set<Value> mLookupConstants;
            List<Expression> mGeneralExpressions;

            public ValueOrError.Boolean test(final Expression theArg, final ValueSolution theSolution) {
                final ValueOrError aLeft = theArg.evaluate(theSolution);
                if (aLeft.isError()) {
                    return ValueOrError.Boolean.Error;
                }
                final Value aLeftVal = aLeft.value();
                // A left value that is not a Resource is assumed to be a Literal.
                if (aLeftVal instanceof Resource || EvalUtil.isStringLiteral((Literal) aLeftVal)) {
                    if (mLookupConstants == null) {
                        extractLookupConstants(theResources -> mLookupConstants = theResources,
                                               theExpressions -> mGeneralExpressions = theExpressions);
                    }
                    // Test 1: containment in constants (cheap)
                    if (mLookupConstants.contains(aLeftVal)) {
                        return ValueOrError.Boolean.True;
                    }

                    // Test 2: fall back to expression based evaluation
                    return testByIteration(aLeftVal, theSolution, mGeneralExpressions);
                }
                else {
                    // For other literals, equality is decided by the comparator rather than by
                    // Value equality, so every list expression is compared.
                    return testByIteration(aLeftVal, theSolution, getExprList());
                }
            }
        };
    }

    /**
     * Splits the list into lookup constants (Resources and string literals) and the remaining
     * expressions, which keep their order. Duplicate constants collapse into one set entry.
     */
    private void extractLookupConstants(final Consumer<Set<Value>> theResourcesConsumer, final Consumer<List<Expression>> theExpressionsConsumer) {
        final List<Expression> aExprList = getExprList();
        ImmutableSet.Builder<Value> aResources = ImmutableSet.builder();
        ImmutableList.Builder<Expression> aExpressions = ImmutableList.builder();
        for (Expression aExpr : aExprList) {
            if (aExpr instanceof Constant) {
                final Value aConstant = ((Constant) aExpr).getValue().value();
                // Same rule as the left-hand check: a constant that is not a Resource is assumed
                // to be a Literal.
                if (aConstant instanceof Resource || EvalUtil.isStringLiteral((Literal) aConstant)) {
                    // TODO: rewrite xsd:string to simple literals?
                    aResources.add(((Constant) aExpr).getValue().value());
                    continue;
                }
            }
            aExpressions.add(aExpr);
        }
        theResourcesConsumer.accept(aResources.build());
        theExpressionsConsumer.accept(aExpressions.build());
    }

    /**
     * Datatypes are collected from every constant literal, including those that are then matched
     * by id. The mismatch check therefore sees the whole list.
     */
    private void extractIDs(final Consumer<Set<Datatype>> theLiteralTypesConsumer,
            final Consumer<LongSet> theIDConsumer,
            final Consumer<List<Expression>> theExpressionsConsumer) {
        final List<Expression> aExprList = getExprList();
        LongSet aIDs = new LongHashSet();
        // Half the list size is only a capacity hint. The list still grows if more expressions
        // need evaluation.
        List<Expression> aExpressions = Lists.newArrayListWithExpectedSize(aExprList.size() / 2);
        Set<Datatype> aLiteralTypes = Sets.newHashSet();
        for (Expression aExpr : aExprList) {
            if (aExpr instanceof Constant) {
                Constant aConstant = (Constant) aExpr;
                if (aConstant.getValue().value() instanceof Literal) {
                    Datatype aDatatype = ((Literal) aConstant.getValue().value()).datatype();
                    aLiteralTypes.add(aDatatype);
                }
                // Only constants that InlineSafety allows to be compared by id go into the id set.
                // The rest fall through to value comparison.
                if (InlineSafety.canCompareID(aConstant.getValue().value())) {
                    aIDs.add(aConstant.getIndex());
                    continue;
                }
            }
            aExpressions.add(aExpr);
        }
        theLiteralTypesConsumer.accept(aLiteralTypes);
        theIDConsumer.accept(aIDs);
        theExpressionsConsumer.accept(aExpressions);
    }

    @Override
    public In copy() {
        return new In(this);
    }

    @Override
    public String toString() {
        return "In (" + getFirstArg() + ", " + getExprList() + ")";
    }

    @Override
    public int hashCode() {
        // Hashing and equality use only the arguments and the superclass state. The comparator and
        // the cached containment are ignored.
        return Objects.hashCode(super.hashCode(), mArgs);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        else if (obj instanceof In) {
            In aIn = (In) obj;
            return super.equals(obj) && mArgs.equals(aIn.mArgs);
        }
        else {
            return false;
        }
    }

    interface Containment {
        ValueOrError.Boolean test(Expression theArg, ValueSolution theSolution);
    }
}
