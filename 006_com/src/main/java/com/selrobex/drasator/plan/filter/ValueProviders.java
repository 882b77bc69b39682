/*
 * Static factories for the filter expression trees used in query plans, where every node is a
 * ValueProvider. The factories build logical connectives, comparisons, constants, variable
 * bindings, a wildcard node, and FunctionProvider nodes that pair a numeric, string or date/time
 * function object with its argument providers. The tree utilities all visit a tree through its
 * accept method. find and contains run a FindVisitor that records the first matching node together
 * with its parent. rename copies a tree and runs an ExpressionVarRenamer through apply, which
 * wraps the tree in a Root so that even the top node has a parent able to replace it.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.ConstantValueProvider;
import com.selrobex.drasator.plan.filter.expr.DefaultCompare;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.FastCompare;
import com.selrobex.drasator.plan.filter.expr.FunctionProvider;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.IsBNode;
import com.selrobex.drasator.plan.filter.expr.IsResource;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Regex;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;
import com.selrobex.drasator.plan.filter.functions.datetime.AddDayTimeDurationToDate;
import com.selrobex.drasator.plan.filter.functions.datetime.AddDayTimeDurationToDateTime;
import com.selrobex.drasator.plan.filter.functions.datetime.AddDayTimeDurationToTime;
import com.selrobex.drasator.plan.filter.functions.datetime.AddDayTimeDurations;
import com.selrobex.drasator.plan.filter.functions.datetime.AddYearMonthDurationToDate;
import com.selrobex.drasator.plan.filter.functions.datetime.AddYearMonthDurationToDateTime;
import com.selrobex.drasator.plan.filter.functions.datetime.AddYearMonthDurations;
import com.selrobex.drasator.plan.filter.functions.datetime.Date;
import com.selrobex.drasator.plan.filter.functions.datetime.DateTime;
import com.selrobex.drasator.plan.filter.functions.datetime.DayTimeDuration;
import com.selrobex.drasator.plan.filter.functions.datetime.DivideDayTimeDuration;
import com.selrobex.drasator.plan.filter.functions.datetime.DivideYearMonthDuration;
import com.selrobex.drasator.plan.filter.functions.datetime.MultiplyDayTimeDuration;
import com.selrobex.drasator.plan.filter.functions.datetime.MultiplyYearMonthDuration;
import com.selrobex.drasator.plan.filter.functions.datetime.SubtractDates;
import com.selrobex.drasator.plan.filter.functions.datetime.SubtractDayTimeDurationFromDate;
import com.selrobex.drasator.plan.filter.functions.datetime.SubtractDayTimeDurationFromDateTime;
import com.selrobex.drasator.plan.filter.functions.datetime.SubtractDayTimeDurationFromTime;
import com.selrobex.drasator.plan.filter.functions.datetime.SubtractDayTimeDurations;
import com.selrobex.drasator.plan.filter.functions.datetime.SubtractTimes;
import com.selrobex.drasator.plan.filter.functions.datetime.SubtractYearMonthDurationFromDate;
import com.selrobex.drasator.plan.filter.functions.datetime.SubtractYearMonthDurationFromDateTime;
import com.selrobex.drasator.plan.filter.functions.datetime.SubtractYearMonthDurations;
import com.selrobex.drasator.plan.filter.functions.datetime.Time;
import com.selrobex.drasator.plan.filter.functions.datetime.YearMonthDuration;
import com.selrobex.drasator.plan.filter.functions.numeric.Abs;
import com.selrobex.drasator.plan.filter.functions.numeric.Add;
import com.selrobex.drasator.plan.filter.functions.numeric.Ceil;
import com.selrobex.drasator.plan.filter.functions.numeric.Cos;
import com.selrobex.drasator.plan.filter.functions.numeric.Cosec;
import com.selrobex.drasator.plan.filter.functions.numeric.Divide;
import com.selrobex.drasator.plan.filter.functions.numeric.Floor;
import com.selrobex.drasator.plan.filter.functions.numeric.IntegerDivide;
import com.selrobex.drasator.plan.filter.functions.numeric.Mod;
import com.selrobex.drasator.plan.filter.functions.numeric.Multiply;
import com.selrobex.drasator.plan.filter.functions.numeric.Pow;
import com.selrobex.drasator.plan.filter.functions.numeric.Round;
import com.selrobex.drasator.plan.filter.functions.numeric.RoundHalfToEven;
import com.selrobex.drasator.plan.filter.functions.numeric.Sec;
import com.selrobex.drasator.plan.filter.functions.numeric.Sin;
import com.selrobex.drasator.plan.filter.functions.numeric.Subtract;
import com.selrobex.drasator.plan.filter.functions.numeric.Tan;
import com.selrobex.drasator.plan.filter.functions.numeric.UnaryMinus;
import com.selrobex.drasator.plan.filter.functions.numeric.UnaryPlus;
import com.selrobex.drasator.plan.filter.functions.string.Concat;
import com.selrobex.drasator.plan.filter.functions.string.Contains;
import com.selrobex.drasator.plan.filter.functions.string.ContainsIgnoreCase;
import com.selrobex.drasator.plan.filter.functions.string.EndsWith;
import com.selrobex.drasator.plan.filter.functions.string.EqualsIgnoreCase;
import com.selrobex.drasator.plan.filter.functions.string.LowerCase;
import com.selrobex.drasator.plan.filter.functions.string.NormalizeSpace;
import com.selrobex.drasator.plan.filter.functions.string.Replace;
import com.selrobex.drasator.plan.filter.functions.string.StartsWith;
import com.selrobex.drasator.plan.filter.functions.string.StrAfter;
import com.selrobex.drasator.plan.filter.functions.string.StrBefore;
import com.selrobex.drasator.plan.filter.functions.string.StrLen;
import com.selrobex.drasator.plan.filter.functions.string.Substring;
import com.selrobex.drasator.plan.filter.functions.string.Translate;
import com.selrobex.drasator.plan.filter.functions.string.UpperCase;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Value;

/**
 * <p>Class which contains static factory methods for creating ValueProviders</p>
 */
public final class ValueProviders {

    /**
     * private constructor
     */
    private ValueProviders() {
        // Throws rather than doing nothing, so even a reflective call cannot create an instance;
        // the class is used only through its static members.
        throw new AssertionError();
    }

    /**
     * Special value which was obtained as result of calling {@link ValueProvider#get()} but stored variable was not bounded.
     */
    public static final Value VALUE_NOT_BOUND = null;

    /**
     * Matching is by reference through ExactPredicate, not by equals, so a separate node that
     * merely looks the same as theSearch is not reported. The search covers the nodes that
     * theProvider's accept hands to the visitor.
     */
    public static boolean contains(ValueProvider theProvider, ValueProvider theSearch) {
        FindVisitor<?> aVisitor = new FindVisitor<ValueProvider>(new ExactPredicate(theSearch));

        theProvider.accept(aVisitor);

        return aVisitor.getExpression().isFound();
    }

    /**
     * Returns the FindResult held by the visitor. When no node matches, this is the result the
     * visitor started with, built from two nulls, and never null itself. The cast to T inside
     * FindVisitor is unchecked, so the caller must choose T to fit the predicate; pairing
     * is(SomeType.class) with T = SomeType is the consistent use.
     */
    public static <T extends ValueProvider> FindResult<T> find(ValueProvider theProvider, Predicate<ValueProvider> theSearch) {
        FindVisitor<T> aVisitor = new FindVisitor<T>(theSearch);

        theProvider.accept(aVisitor);

        return aVisitor.getExpression();
    }

    /**
     * A plain instanceof test, so a null provider gives false and subclasses of
     * ConstantValueProvider count as constants.
     */
    public static boolean isConstant(ValueProvider theProvider) {
        return (theProvider instanceof ConstantValueProvider);
    }

    /**
     * Like isConstant, an instanceof test: false for null and true for any VarBindingProvider
     * subclass.
     */
    public static boolean isVariable(ValueProvider theProvider) {
        return (theProvider instanceof VarBindingProvider);
    }

    /**
     * The predicate uses Class.isInstance, so it also matches subclasses of theClass and never
     * matches null.
     */
    public static Predicate<ValueProvider> is(Class<? extends ValueProvider> theClass) {
        return new IsPredicate(theClass);
    }

    public static And and(ValueProvider theLeft, ValueProvider theRight) {
        return new And(theLeft, theRight);
    }

    public static Or or(ValueProvider theLeft, ValueProvider theRight) {
        return new Or(theLeft, theRight);
    }

    public static Not not(ValueProvider theExpr) {
        return new Not(theExpr);
    }

    public static Coalesce coalesce(List<ValueProvider> theArgs) {
        return new Coalesce(theArgs);
    }

    /**
     * Builds the argument list in call order, with theArg first and then the varargs, so at least
     * one argument is always present. For example coalesce(a, b, c) yields [a, b, c], with
     * capacity sized to 1 + 2 = 3 up front.
     */
    public static Coalesce coalesce(ValueProvider theArg, ValueProvider... theOtherArgs) {
        List<ValueProvider> aArgs = Lists.newArrayListWithExpectedSize(1 + theOtherArgs.length);
        aArgs.add(theArg);
        aArgs.addAll(Arrays.asList(theOtherArgs));

        return new Coalesce(aArgs);
    }

    /**
     * Wraps the variable in a binding provider via variable(), so the test applies to the
     * variable's current binding rather than to the Variable object.
     */
    public static IsResource isResource(Variable theVariable) {
        return isResource(variable(theVariable));
    }

    public static IsResource isResource(ValueProvider theValueProvider) {
        return new IsResource(theValueProvider);
    }

    public static IsBNode isBNode(ValueProvider theValueProvider) {
        return new IsBNode(theValueProvider);
    }

    /**
     * Named with a capital letter because "if" is a reserved word in Java and cannot be used as a
     * method name.
     */
    public static ValueProvider If(ValueProvider theCondition, ValueProvider theIfArg, ValueProvider theElseArg) {
        return new If(theCondition, theIfArg, theElseArg);
    }

    public static ValueProvider add(ValueProvider theLeft, ValueProvider theRight) {
        // Like the other arithmetic, string and date/time factories below, this creates a new
        // function object per call and hands the operands to FunctionProvider in the given order,
        // so left and right must not be swapped for non-commutative functions.
        return new FunctionProvider(new Add(), theLeft, theRight);
    }

    public static ValueProvider subtract(ValueProvider theLeft, ValueProvider theRight) {
        return new FunctionProvider(new Subtract(), theLeft, theRight);
    }

    public static ValueProvider multiply(ValueProvider theLeft, ValueProvider theRight) {
        return new FunctionProvider(new Multiply(), theLeft, theRight);
    }

    public static ValueProvider divide(ValueProvider theLeft, ValueProvider theRight) {
        return new FunctionProvider(new Divide(), theLeft, theRight);
    }

    public static ValueProvider integerDivide(ValueProvider theLeft, ValueProvider theRight) {
        return new FunctionProvider(new IntegerDivide(), theLeft, theRight);
    }

    public static In in(ValueProvider theExpr, List<ValueProvider> theExprs) {
        return new In(theExpr, theExprs);
    }

    public static ValueProvider mod(ValueProvider theLeft, ValueProvider theRight) {
        return new FunctionProvider(new Mod(), theLeft, theRight);
    }

    public static ValueProvider power(ValueProvider theLeft, ValueProvider theRight) {
        return new FunctionProvider(new Pow(), theLeft, theRight);
    }

    public static ValueProvider unaryPlus(ValueProvider theArg) {
        return new FunctionProvider(new UnaryPlus(), theArg);
    }

    public static ValueProvider unaryMinus(ValueProvider theArg) {
        return new FunctionProvider(new UnaryMinus(), theArg);
    }

    public static ValueProvider abs(ValueProvider theArg) {
        return new FunctionProvider(new Abs(), theArg);
    }

    public static ValueProvider ceiling(ValueProvider theArg) {
        return new FunctionProvider(new Ceil(), theArg);
    }

    public static ValueProvider floor(ValueProvider theArg) {
        return new FunctionProvider(new Floor(), theArg);
    }

    public static ValueProvider round(ValueProvider theArg) {
        return new FunctionProvider(new Round(), theArg);
    }

    public static ValueProvider roundHalfToEven(ValueProvider theArg) {
        return new FunctionProvider(new RoundHalfToEven(), theArg);
    }

    /**
     * Same RoundHalfToEven function as the one-argument form; only the number of providers passed
     * to FunctionProvider differs, so the function itself must handle both arities.
     */
    public static ValueProvider roundHalfToEven(ValueProvider theLeft, ValueProvider theRight) {
        return new FunctionProvider(new RoundHalfToEven(), theLeft, theRight);
    }

    public static ValueProvider sin(ValueProvider theArg) {
        return new FunctionProvider(new Sin(), theArg);
    }

    public static ValueProvider cos(ValueProvider theArg) {
        return new FunctionProvider(new Cos(), theArg);
    }

    public static ValueProvider tan(ValueProvider theArg) {
        return new FunctionProvider(new Tan(), theArg);
    }

    public static ValueProvider cosec(ValueProvider theArg) {
        return new FunctionProvider(new Cosec(), theArg);
    }

    public static ValueProvider sec(ValueProvider theArg) {
        return new FunctionProvider(new Sec(), theArg);
    }

    public static ValueProvider lowerCase(ValueProvider theArg) {
        return new FunctionProvider(new LowerCase(), theArg);
    }

    public static ValueProvider normalizeSpace(ValueProvider theArg) {
        return new FunctionProvider(new NormalizeSpace(), theArg);
    }

    public static ValueProvider replace(ValueProvider theFirstArg, ValueProvider theSecondArg, ValueProvider theThirdArg) {
        return new FunctionProvider(new Replace(), theFirstArg, theSecondArg, theThirdArg);
    }

    public static ValueProvider concat(List<ValueProvider> theArgs) {
        // Unlike the fixed-arity factories, this passes the whole list to FunctionProvider, so any
        // number of operands can be concatenated.
        return new FunctionProvider(new Concat(), theArgs);
    }

    public static ValueProvider stringLength(ValueProvider theArg) {
        return new FunctionProvider(new StrLen(), theArg);
    }

    /**
     * The two- and three-argument overloads share one Substring function and differ only in how
     * many providers they pass.
     */
    public static ValueProvider substring(ValueProvider theLeft, ValueProvider theRight) {
        return new FunctionProvider(new Substring(), theLeft, theRight);
    }

    public static ValueProvider substring(ValueProvider theFirstArg, ValueProvider theSecondArg, ValueProvider theThirdArg) {
        return new FunctionProvider(new Substring(), theFirstArg, theSecondArg, theThirdArg);
    }

    public static ValueProvider substringAfter(ValueProvider theLeft, ValueProvider theRight) {
        return new FunctionProvider(new StrAfter(), theLeft, theRight);
    }

    public static ValueProvider substringBefore(ValueProvider theLeft, ValueProvider theRight) {
        return new FunctionProvider(new StrBefore(), theLeft, theRight);
    }

    public static ValueProvider translate(ValueProvider theFirstArg, ValueProvider theSecondArg, ValueProvider theThirdArg) {
        return new FunctionProvider(new Translate(), theFirstArg, theSecondArg, theThirdArg);
    }

    public static ValueProvider upperCase(ValueProvider theArg) {
        return new FunctionProvider(new UpperCase(), theArg);
    }


    public static ValueProvider stringContains(ValueProvider theLeft, ValueProvider theRight) {
        return new FunctionProvider(new Contains(), theLeft, theRight);
    }

    public static ValueProvider containsIgnoreCase(ValueProvider theLeft, ValueProvider theRight) {
        return new FunctionProvider(new ContainsIgnoreCase(), theLeft, theRight);
    }

    public static ValueProvider endsWith(ValueProvider theLeft, ValueProvider theRight) {
        return new FunctionProvider(new EndsWith(), theLeft, theRight);
    }

    public static ValueProvider matches(ValueProvider theLeft, ValueProvider theRight) {
        // Builds a Regex node directly rather than a FunctionProvider. The third constructor
        // argument is passed as null, so no third operand is supplied.
        return new Regex(theLeft, theRight, null);
    }

    public static ValueProvider startsWith(ValueProvider theLeft, ValueProvider theRight) {
        return new FunctionProvider(new StartsWith(), theLeft, theRight);
    }

    public static ValueProvider stringEqualsIgnoreCase(ValueProvider theLeft, ValueProvider theRight) {
        return new FunctionProvider(new EqualsIgnoreCase(), theLeft, theRight);
    }

    public static ValueProvider date(ValueProvider theFirstArg, ValueProvider theSecondArg,
                                     ValueProvider theThirdArg, ValueProvider theFourthArg) {
        // The date, dateTime, time and duration factories have overloads that differ only in how
        // many argument providers reach the same function object; the function decides what each
        // count means.
        return new FunctionProvider(new Date(), theFirstArg,theSecondArg, theThirdArg, theFourthArg);
    }

    public static ValueProvider date(ValueProvider theFirstArg, ValueProvider theSecondArg,
                                     ValueProvider theThirdArg) {
        return new FunctionProvider(new Date(), theFirstArg,theSecondArg, theThirdArg);
    }

    public static ValueProvider dateTime(ValueProvider theFirstArg, ValueProvider theSecondArg,
                                         ValueProvider theThirdArg, ValueProvider theFourthArg,
                                         ValueProvider theFifthArg, ValueProvider theSixthArg) {
        return new FunctionProvider(new DateTime(), theFirstArg,theSecondArg, theThirdArg, theFourthArg,
                                    theFifthArg, theSixthArg);
    }

    public static ValueProvider dateTime(ValueProvider theFirstArg, ValueProvider theSecondArg,
                                         ValueProvider theThirdArg, ValueProvider theFourthArg,
                                         ValueProvider theFifthArg, ValueProvider theSixthArg,
                                         ValueProvider theSeventhArg) {
        return new FunctionProvider(new DateTime(), theFirstArg,theSecondArg, theThirdArg, theFourthArg,
                                    theFifthArg, theSixthArg, theSeventhArg);
    }

    public static ValueProvider time(ValueProvider theFirstArg, ValueProvider theSecondArg,
                                     ValueProvider theThirdArg, ValueProvider theFourthArg) {
        return new FunctionProvider(new Time(), theFirstArg,theSecondArg, theThirdArg, theFourthArg);
    }

    public static ValueProvider time(ValueProvider theFirstArg, ValueProvider theSecondArg,
                                     ValueProvider theThirdArg) {
        return new FunctionProvider(new Time(), theFirstArg,theSecondArg, theThirdArg);
    }

    public static ValueProvider dayTimeDuration(ValueProvider theFirstArg, ValueProvider theSecondArg,
                                                ValueProvider theThirdArg, ValueProvider theFourthArg,
                                                ValueProvider theFifthArg) {
        return new FunctionProvider(new DayTimeDuration(), theFirstArg,theSecondArg,
                theThirdArg, theFourthArg, theFifthArg);
    }

    public static ValueProvider dayTimeDuration(ValueProvider theFirstArg, ValueProvider theSecondArg,
                                                ValueProvider theThirdArg, ValueProvider theFourthArg) {
        return new FunctionProvider(new DayTimeDuration(), theFirstArg,theSecondArg,
                theThirdArg, theFourthArg);
    }

    public static ValueProvider yearMonthDuration(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new YearMonthDuration(), theFirstArg, theSecondArg);
    }

    public static ValueProvider yearMonthDuration(ValueProvider theFirstArg, ValueProvider theSecondArg, ValueProvider theThirdArg) {
        return new FunctionProvider(new YearMonthDuration(), theFirstArg, theSecondArg, theThirdArg);
    }

    public static ValueProvider addDayTimeDurations(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new AddDayTimeDurations(), theFirstArg, theSecondArg);
    }

    public static ValueProvider subtractDayTimeDurations(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new SubtractDayTimeDurations(), theFirstArg, theSecondArg);
    }

    public static ValueProvider multiplyDayTimeDuration(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new MultiplyDayTimeDuration(), theFirstArg, theSecondArg);
    }

    public static ValueProvider divideDayTimeDuration(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new DivideDayTimeDuration(), theFirstArg, theSecondArg);
    }

    public static ValueProvider addYearMonthDurations(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new AddYearMonthDurations(), theFirstArg, theSecondArg);
    }

    public static ValueProvider subtractYearMonthDurations(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new SubtractYearMonthDurations(), theFirstArg, theSecondArg);
    }

    public static ValueProvider multiplyYearMonthDuration(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new MultiplyYearMonthDuration(), theFirstArg, theSecondArg);
    }

    public static ValueProvider divideYearMonthDuration(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new DivideYearMonthDuration(), theFirstArg, theSecondArg);
    }

    public static ValueProvider addDayTimeDurationToDate(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new AddDayTimeDurationToDate(), theFirstArg, theSecondArg);
    }

    public static ValueProvider subtractDayTimeDurationFromDate(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new SubtractDayTimeDurationFromDate(), theFirstArg, theSecondArg);
    }

    public static ValueProvider addDayTimeDurationToDateTime(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new AddDayTimeDurationToDateTime(), theFirstArg, theSecondArg);
    }

    public static ValueProvider subtractDayTimeDurationFromDateTime(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new SubtractDayTimeDurationFromDateTime(), theFirstArg, theSecondArg);
    }

    public static ValueProvider addDayTimeDurationToTime(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new AddDayTimeDurationToTime(), theFirstArg, theSecondArg);
    }

    public static ValueProvider subtractDayTimeDurationFromTime(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new SubtractDayTimeDurationFromTime(), theFirstArg, theSecondArg);
    }

    public static ValueProvider addYearMonthDurationToDate(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new AddYearMonthDurationToDate(), theFirstArg, theSecondArg);
    }

    public static ValueProvider subtractYearMonthDurationFromDate(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new SubtractYearMonthDurationFromDate(), theFirstArg, theSecondArg);
    }

    public static ValueProvider addYearMonthDurationToDateTime(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new AddYearMonthDurationToDateTime(), theFirstArg, theSecondArg);
    }

    public static ValueProvider subtractYearMonthDurationFromDateTime(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new SubtractYearMonthDurationFromDateTime(), theFirstArg, theSecondArg);
    }

    public static ValueProvider subtractDates(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new SubtractDates(), theFirstArg, theSecondArg);
    }

    public static ValueProvider subtractTimes(ValueProvider theFirstArg, ValueProvider theSecondArg) {
        return new FunctionProvider(new SubtractTimes(), theFirstArg, theSecondArg);
    }

    public static Compare resEq(Variable theVar, Variable theOtherVar) {
        // Both sides are looked up by the variables' names. This variant builds a FastCompare,
        // while eq with the same Variable arguments builds a DefaultCompare, so the two can
        // evaluate the same pair of bindings differently.
        return new FastCompare(Compare.Op.EQ, new VarBindingProvider(theVar.getName()), new VarBindingProvider(theOtherVar.getName()));
    }

    public static Compare eq(Variable theVar, Variable theOtherVar) {
        // Same operands as resEq, but wrapped in DefaultCompare; eq, ne, gt, gte, lt and lte all
        // use DefaultCompare with the matching Compare.Op.
        return new DefaultCompare(Compare.Op.EQ, new VarBindingProvider(theVar.getName()), new VarBindingProvider(theOtherVar.getName()));
    }

    public static Compare eq(ValueProvider theLeft, ValueProvider theRight) {
        return new DefaultCompare(Compare.Op.EQ, theLeft, theRight);
    }

    public static Compare ne(ValueProvider theLeft, ValueProvider theRight) {
        return new DefaultCompare(Compare.Op.NE, theLeft, theRight);
    }

    public static Compare gt(ValueProvider theLeft, ValueProvider theRight) {
        return new DefaultCompare(Compare.Op.GT, theLeft, theRight);
    }

    public static Compare gte(ValueProvider theLeft, ValueProvider theRight) {
        return new DefaultCompare(Compare.Op.GTE, theLeft, theRight);
    }

    public static Compare lt(ValueProvider theLeft, ValueProvider theRight) {
        return new DefaultCompare(Compare.Op.LT, theLeft, theRight);
    }

    public static Compare lte(ValueProvider theLeft, ValueProvider theRight) {
        return new DefaultCompare(Compare.Op.LTE, theLeft, theRight);
    }

    public static SameTerm sameTerm(ValueProvider theLeft, ValueProvider theRight) {
        return new SameTerm(theLeft, theRight);
    }

    public static SameTerm sameTerm(Variable theLeft, ValueProvider theRight) {
        // The Variable overloads of sameTerm convert Variables to binding providers via
        // variable(), so any mix of Variable and ValueProvider arguments reaches the same SameTerm
        // constructor.
        return new SameTerm(variable(theLeft), theRight);
    }

    public static SameTerm sameTerm(ValueProvider theLeft, Variable theRight) {
        return new SameTerm(theLeft, variable(theRight));
    }

    public static SameTerm sameTerm(Variable theLeft, Variable theRight) {
        return new SameTerm(variable(theLeft), variable(theRight));
    }

    public static ConstantValueProvider constant(Value theValue) {
        return new ConstantValueProvider(theValue);
    }

    public static ConstantValueProvider constant(Value theValue, long theIndex) {
        // Passes theIndex on to the provider together with the value; the plain constant(Value)
        // overload does not supply one.
        return new ConstantValueProvider(theValue, theIndex);
    }

    public static ConstantValueProvider constant(int theValue) {
        // The int and String overloads turn a Java value into an RDF literal through
        // Values.literal before wrapping it, so constant(5) and constant("5") give providers
        // holding different literals.
        return new ConstantValueProvider(Values.literal(theValue));
    }

    public static ConstantValueProvider constant(String theValue) {
        return new ConstantValueProvider(Values.literal(theValue));
    }

    public static VarBindingProvider variable(Variable theVar) {
        return new VarBindingProvider(theVar.getName());
    }

    public static VarBindingProvider variable(int theName) {
        // Takes the binding name directly, with the same int type that ExpressionVarRenamer uses
        // as its map key, for callers that have only the name and no Variable.
        return new VarBindingProvider(theName);
    }

    public static VarBindingProvider valueOf(Variable theVariable) {
        // Builds exactly the same kind of node as variable(Variable); bound() uses it to test
        // whether the variable has a value.
        return new VarBindingProvider(theVariable.getName());
    }

    public static Bound bound(Variable theVariable) {
        return new Bound(valueOf(theVariable));
    }

    public static ValueProvider rename(ValueProvider theCondition, Map<Integer, Integer> theRename) {
        // An empty map returns theCondition itself, with no copy made, so the caller then shares
        // the tree it passed in and any later change to the result also changes the original.
        if (theRename.isEmpty()) {
            return theCondition;
        }

        // Renaming is applied to the result of copy() rather than to theCondition, so replacements
        // are made on the copy's nodes. For a map {3 -> 7}, each visited binding named 3 is
        // replaced by a new binding named 7, and a binding named 5 is left as it is.
        ValueProvider aCopy = theCondition.copy();

        return apply(aCopy, new ExpressionVarRenamer(theRename));
    }

    /**
     * Rewrites variable references by swapping a whole node through its parent, via
     * getParent().replaceChildNode, rather than changing the existing VarBindingProvider. The
     * constructor is package-private, so outside code reaches it only through rename.
     */
    public static final class ExpressionVarRenamer extends ParentAwareValueProviderVisitor {
        private final Map<Integer, Integer> mVarsToRename;

        ExpressionVarRenamer(Map<Integer, Integer> theVarsToRename) {
            mVarsToRename = theVarsToRename;
        }

        @Override
        public void visit(final VarBindingProvider theProvider) {
            // Bindings whose name is not a key in the map are left in place. Nothing here handles
            // any other kind of node; any other behavior comes from the parent visitor class.
            if (mVarsToRename.containsKey(theProvider.getBindingName())) {
                getParent().replaceChildNode(theProvider, new VarBindingProvider(mVarsToRename.get(theProvider.getBindingName())));
            }
        }
    }

    public static ConstantValueProvider True() {
        // Each call creates a new provider wrapping Values.TRUE, so two results of True() are
        // equal in value but are not the same node for contains, which matches by reference.
        return constant(Values.TRUE);
    }
    public static ConstantValueProvider False() {
        return constant(Values.FALSE);
    }

    public static ValueProvider asterick() {
        // Each call returns a new AsterickProvider. isWildcard recognizes any of them by type, so
        // callers should test with isWildcard rather than compare references.
        return new AsterickProvider();
    }

    public static boolean isWildcard(ValueProvider theProvider) {
        return (theProvider instanceof AsterickProvider);
    }

    /**
     * Marker node for "*". Its get always yields Values.TRUE, and its accept does nothing, so no
     * visitor ever receives this node: find and contains never report it and rename never touches
     * it.
     */
    private static final class AsterickProvider extends AbstractValueProvider {
        @Override
        public String toString() {
            return "*";
        }

        @Override
        public void accept(ValueProviderVisitor theVisitor) {

        }

        @Override
        public Value get() throws ValueProviderException {
            return Values.TRUE;
        }

        @Override
        public void replaceChildNode(ValueProvider theOldChild, ValueProvider theNewChild) {
            // The node has no children, so any attempt to replace one fails at once with
            // UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public ValueProvider copy() {
            // Returns this instead of a new node, so a copied tree shares its wildcard nodes with
            // the source tree.
            return this;
        }
    }



    /**
     * Wrapping in Root gives the top node a parent, so a visitor that replaces the whole
     * expression, for example a renamer meeting a bare variable, can still do so. Reading
     * aRoot.getArg() afterwards returns the replacement rather than the stale theExpression.
     */
    public static ValueProvider apply(ValueProvider theExpression, ValueProviderVisitor theVisitor) {
        Root aRoot = new Root(theExpression);

        aRoot.accept(theVisitor);

        return aRoot.getArg();
    }

    /**
     * Wraps a plan node, not a ValueProvider, so this expression refers to a sub-plan rather than
     * only to values.
     */
    public static ValueProvider exists(PlanNode theNode) {
        return new Exists(theNode);
    }

    /**
     * Used by is(); holds the class to test against and checks membership with isInstance.
     */
    private static class IsPredicate implements Predicate<ValueProvider> {
        private final Class<? extends ValueProvider> mType;

        private IsPredicate(Class<? extends ValueProvider> theType) {
            mType = theType;
        }

        @Override
        public boolean apply(ValueProvider theValueProvider) {
            return mType.isInstance(theValueProvider);
        }
    }

    private static class ExactPredicate implements Predicate<ValueProvider> {
        private final ValueProvider mProvider;

        private ExactPredicate(ValueProvider theProvider) {
            mProvider = theProvider;
        }

        @Override
        public boolean apply(ValueProvider theValueProvider) {
            // Reference equality on purpose, to find one specific node instance; this is what
            // makes contains an identity search.
            return (mProvider == theValueProvider);
        }
    }

    /**
     * Records the first node, in visiting order, that the predicate accepts, together with the
     * parent the visitor reports when that node is visited.
     */
    private static class FindVisitor<T extends ValueProvider> extends ParentAwareValueProviderVisitor {
        private final Predicate<ValueProvider> mProvider;
        /**
         * Starts as an empty result built from two nulls, so getExpression never returns null even
         * when nothing matched.
         */
        private FindResult<T> mExpr = new FindResult<T>(null, null);

        public FindVisitor(Predicate<ValueProvider> theValueProvider) {
            mProvider = theValueProvider;
        }

        public FindResult<T> getExpression() {
            return mExpr;
        }

        @Override
        protected void defaultVisit(ValueProvider theProvider) {
            // The isFound check comes first, so once a match is recorded the predicate is not
            // applied again and later matching nodes do not overwrite the first one. The cast to T
            // is unchecked and is only as sound as the caller's choice of T for the predicate.
            if (!mExpr.isFound() && mProvider.apply(theProvider)) {
                //noinspection unchecked
                mExpr = new FindResult<T>((T) theProvider, getParent());
            }
        }
    }
}
