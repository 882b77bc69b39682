/*
 * Builds the nodes of filter expression trees through static factories and offers helpers that
 * search, rewrite, inspect and close those trees. Searches run a FindVisitor through
 * Expression.accept, and record the first node that matches a Guava predicate together with that
 * node's parent. Rewrites such as rename and replaceVars first copy the tree, then run a
 * ParentAwareExpressionVisitor through apply. That visitor swaps nodes in place with replaceArg on
 * the parent, and a Root wrapper gives even the top node a parent. Equality factories that take a
 * resource test choose among FastCompare, SemiFastCompare and DefaultCompare, depending on which
 * sides provide long ids. Nearly every factory returns a fresh node, so identity-based searches
 * match only the exact instance they were given.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.drasator.stark.Values;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ConstantImpl;
import com.selrobex.drasator.plan.filter.expr.DefaultCompare;
import com.selrobex.drasator.plan.filter.expr.ErrorExpression;
import com.selrobex.drasator.plan.filter.expr.ExceptionExpression;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.FastCompare;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.SemiFastCompare;
import com.selrobex.drasator.plan.filter.expr.Variable;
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
import com.selrobex.drasator.plan.filter.functions.rdfterm.IsBNode;
import com.selrobex.drasator.plan.filter.functions.rdfterm.IsResource;
import com.selrobex.drasator.plan.filter.functions.hash.MD5;
import com.selrobex.drasator.plan.filter.functions.hash.SHA1;
import com.selrobex.drasator.plan.filter.functions.hash.SHA256;
import com.selrobex.drasator.plan.filter.functions.hash.SHA384;
import com.selrobex.drasator.plan.filter.functions.hash.SHA512;
import com.selrobex.drasator.plan.filter.functions.string.Concat;
import com.selrobex.drasator.plan.filter.functions.string.Contains;
import com.selrobex.drasator.plan.filter.functions.string.ContainsIgnoreCase;
import com.selrobex.drasator.plan.filter.functions.string.EndsWith;
import com.selrobex.drasator.plan.filter.functions.string.EqualsIgnoreCase;
import com.selrobex.drasator.plan.filter.functions.string.LowerCase;
import com.selrobex.drasator.plan.filter.functions.string.NormalizeSpace;
import com.selrobex.drasator.plan.filter.functions.string.Regex;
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
import java.util.Collections;
import java.util.List;
import java.util.Map;

import java.util.function.Consumer;

import com.drasator.stark.Value;

import static com.drasator.stark.Values.literal;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.newArrayListWithExpectedSize;

/**
 * <p>
 * Utility methods for the filter expression sublanguage.
 * </p>
 *
 */
public final class Expressions {

	/**
	 * Holds only static members; the constructor throws, so even a reflective call cannot create
	 * an instance.
	 */
	private Expressions() {
		throw new AssertionError();
	}

	/**
	 * Matches by reference identity through ExactPredicate, not by equals. For example,
	 * contains(and(a, b), a) is true, but contains(and(a, b), constant(1)) is false even when the
	 * tree already holds a separate constant(1), because each factory call makes a new node.
	 */
	public static boolean contains(final Expression theProvider, final Expression theSearch) {
		FindVisitor<?> aVisitor = new FindVisitor<>(new ExactPredicate(theSearch));

		theProvider.accept(aVisitor);

		// The visitor starts with an empty FindResult, so isFound stays false when no node
		// matched.
		return aVisitor.getExpression().isFound();
	}

	/**
	 * The match is cast unchecked to T, so the caller must choose a T that every node accepted by
	 * theSearch really is; otherwise the ClassCastException only appears where the result is used.
	 * The result also holds the match's parent, which a caller can use to replace the found node.
	 */
	public static <T extends Expression> FindResult<T> find(final Expression theProvider, final Predicate<Expression> theSearch) {
		FindVisitor<T> aVisitor = new FindVisitor<>(theSearch);

		theProvider.accept(aVisitor);

		return aVisitor.getExpression();
	}

	/**
	 * A pure type test: Constant and its implementations such as ConstantImpl count, while an
	 * expression that merely evaluates to a fixed value, like add(constant(1), constant(2)), does
	 * not.
	 */
	public static boolean isConstant(final Expression theProvider) {
		return theProvider instanceof Constant;
	}

	public static boolean isVariable(Expression theProvider) {
		return theProvider instanceof Variable;
	}

	/**
	 * Uses Class.isInstance, so subclasses match too; for example, is(Constant.class) accepts a
	 * ConstantImpl. This predicate is meant to be passed to find.
	 */
	public static Predicate<Expression> is(Class<? extends Expression> theClass) {
		return new IsPredicate(theClass);
	}

	public static And and(Expression theLeft, Expression theRight) {
		return new And(theLeft, theRight);
	}

	public static Or or(Expression theLeft, Expression theRight) {
		return new Or(theLeft, theRight);
	}

	public static Not not(Expression theExpr) {
		return new Not(theExpr);
	}

	public static Coalesce coalesce(List<Expression> theArgs) {
		return new Coalesce(theArgs);
	}

	/**
	 * Requiring a first argument before the varargs guarantees the list has at least one element.
	 * The list is sized exactly: coalesce(a, b, c) gives [a, b, c] with capacity 3.
	 */
	public static Coalesce coalesce(Expression theArg, Expression... theOtherArgs) {
		List<Expression> aArgs = newArrayListWithExpectedSize(1 + theOtherArgs.length);
		aArgs.add(theArg);
		aArgs.addAll(Arrays.asList(theOtherArgs));

		return new Coalesce(aArgs);
	}

	public static Expression isResource(Variable theVariable) {
		// The cast to Expression selects the overload below. Without it, variable returns a
		// Variable, which would pick this same method again and recurse without end.
		return isResource((Expression) variable(theVariable));
	}

	public static Expression isResource(Expression theExpression) {
		return new IsResource(theExpression);
	}

	public static Expression isBNode(Expression theExpression) {
		return new IsBNode(theExpression);
	}

	public static Expression If(Expression theCondition, Expression theIfArg, Expression theElseArg) {
		return new If(theCondition, theIfArg, theElseArg);
	}

	public static Expression add(Expression theLeft, Expression theRight) {
		return new Add(theLeft, theRight);
	}

	public static Expression subtract(Expression theLeft, Expression theRight) {
		return new Subtract(theLeft, theRight);
	}

	public static Expression multiply(Expression theLeft, Expression theRight) {
		return new Multiply(theLeft, theRight);
	}

	public static Expression divide(Expression theLeft, Expression theRight) {
		return new Divide(theLeft, theRight);
	}

	public static IntegerDivide integerDivide(Expression theLeft, Expression theRight) {
		return new IntegerDivide(theLeft, theRight);
	}

	public static In in(Expression theExpr, List<Expression> theExprs) {
		return new In(theExpr, theExprs);
	}

	public static Mod mod(Expression theLeft, Expression theRight) {
		return new Mod(theLeft, theRight);
	}

	public static Pow power(Expression theLeft, Expression theRight) {
		return new Pow(theLeft, theRight);
	}

	public static UnaryPlus unaryPlus(Expression theArg) {
		return new UnaryPlus(theArg);
	}

	public static Expression unaryMinus(Expression theArg) {
		return new UnaryMinus(theArg);
	}

	public static Abs abs(Expression theArg) {
		return new Abs(theArg);
	}

	public static Ceil ceiling(Expression theArg) {
		return new Ceil(theArg);
	}

	public static Floor floor(Expression theArg) {
		return new Floor(theArg);
	}

	public static Round round(Expression theArg) {
		return new Round(theArg);
	}

	public static RoundHalfToEven roundHalfToEven(Expression theArg) {
		// The one-argument form wraps its argument in an immutable singleton list, while the
		// two-argument form below builds a growable ArrayList; both keep the arguments in call
		// order.
		return new RoundHalfToEven(Collections.singletonList(theArg));
	}

	public static RoundHalfToEven roundHalfToEven(Expression theLeft, Expression theRight) {
		return new RoundHalfToEven(newArrayList(theLeft, theRight));
	}

	public static Sin sin(Expression theArg) {
		return new Sin(theArg);
	}

	public static Cos cos(Expression theArg) {
		return new Cos(theArg);
	}

	public static Tan tan(Expression theArg) {
		return new Tan(theArg);
	}

	public static Cosec cosec(Expression theArg) {
		return new Cosec(theArg);
	}

	public static Sec sec(Expression theArg) {
		return new Sec(theArg);
	}

	public static LowerCase lowerCase(Expression theArg) {
		return new LowerCase(theArg);
	}

	public static NormalizeSpace normalizeSpace(Expression theArg) {
		return new NormalizeSpace(theArg);
	}

	public static Replace replace(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg) {
		// The three arguments are passed on in order as one list; the list overload below hands
		// its list to Replace directly, without copying it.
		return new Replace(newArrayList(theFirstArg, theSecondArg, theThirdArg));
	}

	public static Replace replace(List<Expression> theArgs) {
		return new Replace(theArgs);
	}

	public static Substring substring(List<Expression> theArgs) {
		// Receives the caller's list as it is, so any later change the caller makes to the list is
		// seen by the node.
		return new Substring(theArgs);
	}

	public static MD5 md5(Expression theArg) {
		return new MD5(theArg);
	}

	public static SHA1 sha1(Expression theArg) {
		return new SHA1(theArg);
	}

	public static SHA256 sha256(Expression theArg) {
		return new SHA256(theArg);
	}

	public static SHA384 sha384(Expression theArg) {
		return new SHA384(theArg);
	}

	public static SHA512 sha512(Expression theArg) {
		return new SHA512(theArg);
	}

	public static Concat concat(List<Expression> theArgs) {
		return new Concat(theArgs);
	}

	public static StrLen stringLength(Expression theArg) {
		return new StrLen(theArg);
	}

	public static Substring substring(Expression theLeft, Expression theRight) {
		return new Substring(newArrayList(theLeft, theRight));
	}

	public static Substring substring(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg) {
		return new Substring(newArrayList(theFirstArg, theSecondArg, theThirdArg));
	}

	public static StrAfter substringAfter(Expression theLeft, Expression theRight) {
		return new StrAfter(theLeft, theRight);
	}

	public static StrBefore substringBefore(Expression theLeft, Expression theRight) {
		return new StrBefore(theLeft, theRight);
	}

	public static Translate translate(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg) {
		return new Translate(newArrayList(theFirstArg, theSecondArg, theThirdArg));
	}

	public static UpperCase upperCase(Expression theArg) {
		return new UpperCase(theArg);
	}

	public static Contains stringContains(Expression theLeft, Expression theRight) {
		return new Contains(theLeft, theRight);
	}

	public static ContainsIgnoreCase containsIgnoreCase(Expression theLeft, Expression theRight) {
		return new ContainsIgnoreCase(theLeft, theRight);
	}

	public static EndsWith endsWith(Expression theLeft, Expression theRight) {
		return new EndsWith(theLeft, theRight);
	}

	/**
	 * Builds the same Regex node as regex below, restricted to exactly two arguments; regex
	 * accepts the optional third element of the list as well.
	 */
	public static Regex matches(Expression theLeft, Expression theRight) {
		return new Regex(newArrayList(theLeft, theRight));
	}

	public static StartsWith startsWith(Expression theLeft, Expression theRight) {
		return new StartsWith(theLeft, theRight);
	}

	public static EqualsIgnoreCase stringEqualsIgnoreCase(Expression theLeft, Expression theRight) {
		return new EqualsIgnoreCase(theLeft, theRight);
	}
	
	public static Date date(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg, Expression theFourthArg) {
		// The four- and three-argument overloads differ only in the length of the list, and the
		// arguments keep their call order.
		return new Date(newArrayList(theFirstArg, theSecondArg, theThirdArg, theFourthArg));
	}
	
	public static Date date(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg) {
		return new Date(newArrayList(theFirstArg, theSecondArg, theThirdArg));
	}

	public static DateTime dateTime(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg, 
									Expression theFourthArg, Expression theFifthArg, Expression theSixthArg) {
		// Builds six or seven positional arguments into a list; DateTime receives them in call
		// order.
		return new DateTime(newArrayList(theFirstArg, theSecondArg, theThirdArg, theFourthArg, theFifthArg, theSixthArg));
	}

	public static DateTime dateTime(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg, 
									Expression theFourthArg, Expression theFifthArg, Expression theSixthArg, 
									Expression theSeventhArg) {
		return new DateTime(newArrayList(theFirstArg, theSecondArg, theThirdArg, theFourthArg, theFifthArg, 
										theSixthArg, theSeventhArg));
	}
	
	public static Time time(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg, Expression theFourthArg) {
		return new Time(newArrayList(theFirstArg, theSecondArg, theThirdArg, theFourthArg));
	}
	
	public static Expression time(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg) {
		return new Time(newArrayList(theFirstArg, theSecondArg, theThirdArg));
	}
	
	public static Expression dayTimeDuration(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg, 
											Expression theFourthArg, Expression theFifthArg) {
		// The five- and four-argument overloads, like those of yearMonthDuration below, differ
		// only in how many positional arguments reach the node.
		return new DayTimeDuration(newArrayList(theFirstArg, theSecondArg, theThirdArg, theFourthArg, theFifthArg));
	}
	
	public static Expression dayTimeDuration(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg, 
											Expression theFourthArg) {
		return new DayTimeDuration(newArrayList(theFirstArg, theSecondArg, theThirdArg, theFourthArg));
	}
	
	public static Expression yearMonthDuration(Expression theFirstArg, Expression theSecondArg) {
		return new YearMonthDuration(newArrayList(theFirstArg, theSecondArg));
	}
	
	public static Expression yearMonthDuration(Expression theFirstArg, Expression theSecondArg, Expression theThirdArg) {
		return new YearMonthDuration(newArrayList(theFirstArg, theSecondArg, theThirdArg));
	}

	public static Expression addDayTimeDurations(Expression theFirstArg, Expression theSecondArg) {
		// From here to subtractTimes, each factory passes its two arguments straight to a
		// two-argument constructor, keeping the first argument on the left.
		return new AddDayTimeDurations(theFirstArg, theSecondArg);
	}
	
	public static Expression subtractDayTimeDurations(Expression theFirstArg, Expression theSecondArg) {
		return new SubtractDayTimeDurations(theFirstArg, theSecondArg);
	}

	public static Expression multiplyDayTimeDuration(Expression theFirstArg, Expression theSecondArg) {
		return new MultiplyDayTimeDuration(theFirstArg, theSecondArg);
	}

	public static Expression divideDayTimeDuration(Expression theFirstArg, Expression theSecondArg) {
		return new DivideDayTimeDuration(theFirstArg, theSecondArg);
	}

	public static Expression addYearMonthDurations(Expression theFirstArg, Expression theSecondArg) {
		return new AddYearMonthDurations(theFirstArg, theSecondArg);
	}
	
	public static Expression subtractYearMonthDurations(Expression theFirstArg, Expression theSecondArg) {
		return new SubtractYearMonthDurations(theFirstArg, theSecondArg);
	}

	public static Expression multiplyYearMonthDuration(Expression theFirstArg, Expression theSecondArg) {
		return new MultiplyYearMonthDuration(theFirstArg, theSecondArg);
	}

	public static Expression divideYearMonthDuration(Expression theFirstArg, Expression theSecondArg) {
		return new DivideYearMonthDuration(theFirstArg, theSecondArg);
	}

	public static Expression addDayTimeDurationToDate(Expression theFirstArg, Expression theSecondArg) {
		return new AddDayTimeDurationToDate(theFirstArg, theSecondArg);
	}
	
	public static Expression subtractDayTimeDurationFromDate(Expression theFirstArg, Expression theSecondArg) {
		return new SubtractDayTimeDurationFromDate(theFirstArg, theSecondArg);
	}
	
	public static Expression addDayTimeDurationToDateTime(Expression theFirstArg, Expression theSecondArg) {
		return new AddDayTimeDurationToDateTime(theFirstArg, theSecondArg);
	}
	
	public static Expression subtractDayTimeDurationFromDateTime(Expression theFirstArg, Expression theSecondArg) {
		return new SubtractDayTimeDurationFromDateTime(theFirstArg, theSecondArg);
	}
	
	public static Expression addDayTimeDurationToTime(Expression theFirstArg, Expression theSecondArg) {
		return new AddDayTimeDurationToTime(theFirstArg, theSecondArg);
	}
	
	public static Expression subtractDayTimeDurationFromTime(Expression theFirstArg, Expression theSecondArg) {
		return new SubtractDayTimeDurationFromTime(theFirstArg, theSecondArg);
	}
	
	public static Expression addYearMonthDurationToDate(Expression theFirstArg, Expression theSecondArg) {
		return new AddYearMonthDurationToDate(theFirstArg, theSecondArg);
	}
	
	public static Expression subtractYearMonthDurationFromDate(Expression theFirstArg, Expression theSecondArg) {
		return new SubtractYearMonthDurationFromDate(theFirstArg, theSecondArg);
	}

	public static Expression addYearMonthDurationToDateTime(Expression theFirstArg, Expression theSecondArg) {
		return new AddYearMonthDurationToDateTime(theFirstArg, theSecondArg);
	}
	
	public static Expression subtractYearMonthDurationFromDateTime(Expression theFirstArg, Expression theSecondArg) {
		return new SubtractYearMonthDurationFromDateTime(theFirstArg, theSecondArg);
	}
	
	public static Expression subtractDates(Expression theFirstArg, Expression theSecondArg) {
		return new SubtractDates(theFirstArg, theSecondArg);
	}

	public static Expression subtractTimes(Expression theFirstArg, Expression theSecondArg) {
		return new SubtractTimes(theFirstArg, theSecondArg);
	}

	public static Compare resEq(Variable theVar, Variable theOtherVar) {
		// Always builds a FastCompare, without the resource test that compare applies below. The
		// caller must therefore already know that both variables are bound to resources. Each side
		// is a new Variable with the same name, so the compare shares no node with the caller.
		return FastCompare.of(Compare.Op.EQ, variable(theVar), variable(theOtherVar));
	}

	public static Compare eq(Variable theVar, Variable theOtherVar) {
		// Always builds a DefaultCompare, so the two variables are compared by value even when
		// both are bound to resources.
		return new DefaultCompare(Compare.Op.EQ, variable(theVar), variable(theOtherVar));
	}

	/**
	 * EQ where the ids of resources decide: both sides resources compare by id, one side a
	 * resource compares that side by id, otherwise by value.
	 */
	public static Compare eq(Expression theLeft, Expression theRight, java.util.function.Predicate<? super Expression> theIsResource) {
		// Delegates to compare with EQ; ne below does the same with NE. These two are its only
		// callers.
		return compare(Compare.Op.EQ, theLeft, theRight, theIsResource);
	}

	public static Compare ne(Expression theLeft, Expression theRight, java.util.function.Predicate<? super Expression> theIsResource) {
		return compare(Compare.Op.NE, theLeft, theRight, theIsResource);
	}

	/**
	 * Expects only EQ or NE, because the branch that moves the resource side to the right depends
	 * on the operator being symmetric.
	 */
	private static Compare compare(Compare.Op theOp, Expression theLeft, Expression theRight, java.util.function.Predicate<? super Expression> theIsResource) {
		// The instanceof test runs first, so theIsResource is only consulted for expressions that
		// can provide a long id, and the casts below cannot fail.
		final boolean aLeft = theLeft instanceof ProvidesLong && theIsResource.test(theLeft);
		final boolean aRight = theRight instanceof ProvidesLong && theIsResource.test(theRight);
		// Example: ?x and ?y both provide ids and both pass theIsResource, so FastCompare compares
		// the two ids. If only ?y qualifies, SemiFastCompare keeps ?x on the left and ?y as the id
		// side.
		if (aLeft && aRight) {
			return FastCompare.of(theOp, (ProvidesLong) theLeft, (ProvidesLong) theRight);
		}
		else if (aRight) {
			return SemiFastCompare.of(theOp, theLeft, (ProvidesLong) theRight);
		}
		else if (aLeft) {
			// EQ and NE are symmetric, so the resource side may go to the right
			return SemiFastCompare.of(theOp, theRight, (ProvidesLong) theLeft);
		}
		// This is reached when neither side is both a ProvidesLong and a resource, for example
		// when comparing two literals or a function result.
		return new DefaultCompare(theOp, theLeft, theRight);
	}

	/**
	 * True for a constant resource, or a variable that theIsResourceVar says is always bound to
	 * resources.
	 */
	public static boolean isResource(Expression theExpr, java.util.function.Predicate<Variable> theIsResourceVar) {
		// For a constant, the constant alone decides; theIsResourceVar is never called.
		if (theExpr instanceof Constant) {
			return ((Constant) theExpr).isResource();
		}
		// Any other expression gives false, even if it would yield a resource at run time; for
		// example, str(?x) gives false without evaluating anything.
		return theExpr instanceof Variable && theIsResourceVar.test((Variable) theExpr);
	}

	/**
	 * Always builds a DefaultCompare; this form and the five other plain comparison factories
	 * below never choose a faster id-based compare.
	 */
	public static Compare eq(Expression theLeft, Expression theRight) {
		return new DefaultCompare(Compare.Op.EQ, theLeft, theRight);
	}

	public static Compare ne(Expression theLeft, Expression theRight) {
		return new DefaultCompare(Compare.Op.NE, theLeft, theRight);
	}

	public static Compare gt(Expression theLeft, Expression theRight) {
		return new DefaultCompare(Compare.Op.GT, theLeft, theRight);
	}

	public static Compare gte(Expression theLeft, Expression theRight) {
		return new DefaultCompare(Compare.Op.GTE, theLeft, theRight);
	}

	public static Compare lt(Expression theLeft, Expression theRight) {
		return new DefaultCompare(Compare.Op.LT, theLeft, theRight);
	}

	public static Compare lte(Expression theLeft, Expression theRight) {
		return new DefaultCompare(Compare.Op.LTE, theLeft, theRight);
	}

	public static SameTerm sameTerm(Expression theLeft, Expression theRight) {
		return new SameTerm(theLeft, theRight);
	}

	public static SameTerm sameTerm(Variable theLeft, Expression theRight) {
		return new SameTerm(variable(theLeft), theRight);
	}

	public static SameTerm sameTerm(Expression theLeft, Variable theRight) {
		return new SameTerm(theLeft, variable(theRight));
	}

	public static SameTerm sameTerm(Variable theLeft, Variable theRight) {
		return new SameTerm(variable(theLeft), variable(theRight));
	}

	public static Constant constant(Value theValue) {
		// Gives no index here; the overload below also records the id that theValue has.
		return new ConstantImpl(theValue);
	}

	public static Constant constant(Value theValue, long theIndex) {
		return new ConstantImpl(theValue, theIndex);
	}

	/**
	 * A constant for the node id, with its value looked up in the dictionary.
	 */
	public static Constant constant(long theIndex, MappingDictionary theDictionary) {
		// Both value and id are set: the value is read from theDictionary for theIndex when the
		// node is built, not when it is evaluated.
		return new ConstantImpl(theDictionary.getValue(theIndex), theIndex);
	}

	public static Constant constant(int theValue) {
		// Wraps the number or string as a literal via Values.literal, without an index.
		return new ConstantImpl(literal(theValue));
	}

	public static Constant constant(String theValue) {
		return new ConstantImpl(literal(theValue));
	}

	public static Variable variable(Variable theVar) {
		// Returns a new node that carries only the name, so the result is never the same object as
		// theVar. That matters for the identity test in contains and for in-place edits made by
		// replaceArg.
		return new Variable(theVar.getName());
	}

	public static Variable variable(int theName) {
		// Builds the node directly from an int name, which is the same key type used in the rename
		// map.
		return new Variable(theName);
	}

	public static Variable valueOf(Variable theVariable) {
		// Does the same as variable(Variable): a fresh node with the same name.
		return new Variable(theVariable.getName());
	}

	public static Bound bound(Expression theExpr) {
		return new Bound(theExpr);
	}

	public static Bound bound(Variable theVariable) {
		// Wraps a fresh copy of the variable, so the Bound never shares a node with the caller's
		// tree.
		return new Bound(valueOf(theVariable));
	}

	public static Expression rename(Expression theCondition, Map<Integer, Integer> theRename) {
		// With an empty map the original instance is returned uncopied, so the result may be the
		// caller's own tree rather than a new one.
		if (theRename.isEmpty()) {
			return theCondition;
		}

        // Copies first because the renamer replaces nodes in place through replaceArg; without the
        // copy, the caller's tree would be changed.
        Expression aCopy = theCondition.copy();

        // Runs through apply so that a theCondition that is itself a renamed variable can be
        // replaced as well. Example: with the map {3 → 7}, variable 3 becomes a new Variable(7),
        // while variable 5 stays as it is.
        return apply(aCopy, new ExpressionVarRenamer(theRename));
	}

	/**
	 * Relies on ParentAwareExpressionVisitor to supply the parent of each visited node, which is
	 * what lets a variable replace itself.
	 */
	public static final class ExpressionVarRenamer extends ParentAwareExpressionVisitor {

		/**
		 * Maps old variable names to new ones; the map is held as given, not copied.
		 */
		private final Map<Integer, Integer> mVarsToRename;

		ExpressionVarRenamer(Map<Integer, Integer> theVarsToRename) {
			this.mVarsToRename = theVarsToRename;
		}

		@Override
		public void visit(Variable theProvider) {
			// Variables whose names are not keys are left untouched, so a partial map renames only
			// the names it lists.
			if (mVarsToRename.containsKey(theProvider.getName())) {
				// The old node is swapped for a new Variable in its parent. A parent that does not
				// support replaceArg, such as the wildcard node, would throw here.
				getParent().replaceArg(theProvider, new Variable(mVarsToRename.get(theProvider.getName()).intValue()));
			}
		}
	}

	/**
	 * Returns an {@code Expression} representing the boolean value {@code true}.
	 * @return an {@code Expression} representing the boolean value {@code true}.
	 */
	public static Constant True() {
		// Makes a new Constant on each call, so True() == True() is false, and contains will not
		// find one True() node by passing another.
		return constant(Values.TRUE);
	}

	/**
	 * Returns an {@code Expression} representing the boolean value {@code false}.
	 * @return an {@code Expression} representing the boolean value {@code false}.
	 */
	public static Constant False() {
		return constant(Values.FALSE);
	}

	public static Expression asterick() {
		// The wildcard node holds no state, and its copy returns itself.
		return new AsterickProvider();
	}

	public static boolean isWildcard(Expression theProvider) {
		// A type test, so copies of the wildcard still count, because copy returns the same
		// instance.
		return theProvider instanceof AsterickProvider;
	}

	public static Expression typeError(String theErrMessage) {
		return new ErrorExpression();
	}

	/**
	 * An expression that is a type error wherever it is evaluated.
	 */
	public static Expression typeError() {
		// Each call makes a new ErrorExpression, which isTypeError below recognises by its type.
		return new ErrorExpression();
	}

	/**
	 * An expression whose evaluation fails with theMessage (it stops the query, unlike a type
	 * error).
	 */
	public static Expression evaluationError(String theMessage) {
		// The supplier builds a new IllegalStateException on each evaluation, so every failure
		// gets its own stack trace and no exception object is reused.
		return new ExceptionExpression(() -> new IllegalStateException(theMessage));
	}

	/**
	 * A copy of theExpr where each variable whose name is a key of theReplacements is replaced by
	 * a copy of its value.
	 */
	public static Expression replaceVars(Expression theExpr, Map<Integer, ? extends Expression> theReplacements) {
		// Copies before rewriting, so theExpr itself is never changed. Going through apply means
		// that when theExpr is itself a listed variable, the whole result becomes a copy of its
		// replacement.
		return apply(theExpr.copy(), new ParentAwareExpressionVisitor() {
			@Override
			public void visit(Variable theVar) {
				// Variables with no entry in the map, where get gives null, stay as they are.
				final Expression aNew = theReplacements.get(theVar.getName());
				if (aNew != null) {
					// Each replacement is copied again, so a value used for two occurrences of the
					// same variable does not put one node into two places in the tree.
					getParent().replaceArg(theVar, aNew.copy());
				}
			}
		});
	}

	/**
	 * Closes every part of theExpr that holds resources (is AutoCloseable); the exceptions go to
	 * theHandler and closing goes on with the other parts.
	 */
	public static void closeCloseables(Expression theExpr, Consumer<Exception> theHandler) {
		// If theHandler throws, that exception leaves accept and ends the walk, so the remaining
		// parts are not closed.
		theExpr.accept(new BaseExpressionVisitor() {
			@Override
			protected void defaultVisit(Expression theExpression) {
				// Only nodes that reach defaultVisit are tested here; a node that is not
				// AutoCloseable is skipped silently.
				if (theExpression instanceof AutoCloseable) {
					try {
						((AutoCloseable) theExpression).close();
					}
					catch (Exception e) {
						theHandler.accept(e);
					}
				}
			}
		});
	}

	/**
	 * Tests whether an {@link Expression} represents a Type Error.
	 *
	 * @see Expression#evaluate(ValueSolution) 
	 * 
	 * @param theExpr The expression to be tested
	 * @return        {@code true} if {@code theExpr} is an instance of a Type Error; {@code false} otherwise
	 */
	public static boolean isTypeError(Expression theExpr) {
		// An ExceptionExpression is excluded even when it is also an ErrorExpression, because it
		// fails the query instead of giving a type error.
		return theExpr instanceof ErrorExpression && !(theExpr instanceof ExceptionExpression);
	}

	/**
	 * Wildcard expression; always evaluates to {@code true}.
	 */
	private static final class AsterickProvider extends AbstractExpression {

		/**
		 * Created only through asterick, so isWildcard can identify every instance by its type.
		 */
		private AsterickProvider() {
			super();
		}

		@Override
		public String toString() {
			return "*";
		}

		/**
		 * Because accept does nothing, no visitor ever sees this node. For example,
		 * contains(asterisk(), asterisk()) is false, and variables(asterisk()) is empty.
		 */
		@Override
		public void accept(ExpressionVisitor theVisitor) {
			// NO-OP
		}
		
		@Override
		public com.selrobex.drasator.plan.filter.expr.ValueOrError evaluate(ValueSolution theSolution) {
			// Gives the Boolean true value without reading theSolution, so the result is the same
			// for every solution.
			return com.selrobex.drasator.plan.filter.expr.ValueOrError.Boolean.True;
		}

		@Override
		public void replaceArg(Expression theOldChild, Expression theNewChild) {
			// The node has no children, so any attempt to replace one is refused.
			throw new UnsupportedOperationException();
		}

		@Override
		public Expression copy() {
			// Returns the same instance instead of a copy, since the node has no state to share;
			// rename and replaceVars therefore keep the original wildcard.
			return this;
		}
	}

	/**
	 * Runs a visitor that may replace nodes, including the top one, and returns the possibly new
	 * top node.
	 */
	public static Expression apply(Expression theExpression, ExpressionVisitor theVisitor) {
		// The Root wrapper gives theExpression a parent, so a ParentAwareExpressionVisitor can
		// replace the top node through getParent().replaceArg.
		Root aRoot = new Root(theExpression);

		aRoot.accept(theVisitor);

		// Reads the child back from the root, because the visitor may have swapped it; returning
		// theExpression instead would lose a replaced top node.
		return aRoot.getArg();
	}

	public static Exists exists(PlanNode theNode) {
		// Wraps a plan node, not an expression, so the filter can test a subplan.
		return new Exists(theNode);
	}

	/**
	 * Backs is(...), matching by runtime class through isInstance.
	 */
	private static class IsPredicate implements Predicate<Expression> {
		private final Class<? extends Expression> mType;

		private IsPredicate(Class<? extends Expression> theType) {
			this.mType = theType;
		}

		@Override
		public boolean apply(Expression theExpression) {
			// Gives false for null, because isInstance does.
			return mType.isInstance(theExpression);
		}
	}

	/**
	 * Backs contains, where only the exact instance counts.
	 */
	private static class ExactPredicate implements Predicate<Expression> {

		private final Expression mProvider;

		private ExactPredicate(Expression theProvider) {
			this.mProvider = theProvider;
		}

		@Override
		public boolean apply(Expression theExpression) {
			// Compares by reference (==), never by equals.
			return mProvider == theExpression;
		}
	}

	/**
	 * Shared by find and contains; it keeps state between visits, so each search creates a new
	 * instance.
	 */
	private static class FindVisitor<T extends Expression> extends ParentAwareExpressionVisitor {
		private final Predicate<Expression> mProvider;

		/**
		 * Starts as an empty result with no match and no parent; it is replaced at most once, by
		 * the first match.
		 */
		private FindResult<T> mExpr = new FindResult<>(null, null);

		public FindVisitor(Predicate<Expression> theExpression) {
			mProvider = theExpression;
		}

		public FindResult<T> getExpression() {
			return mExpr;
		}

		@Override
		protected void defaultVisit(Expression theProvider) {
			// keep the first match only
			if (! mExpr.isFound()) {
				if (mProvider.apply(theProvider)) {
					// The parent is recorded at the moment of the match, so it is the parent in
					// the tree that was searched.
					mExpr = new FindResult<>((T) theProvider, getParent());
				}
			}
		}
	}

	/**
	 * STR(arg): the lexical form of a literal or the string of an IRI.
	 */
	public static Expression str(final Expression theArg) {
		return new com.selrobex.drasator.plan.filter.functions.rdfterm.Str(theArg);
	}

	/**
	 * IRI(arg) resolved against the given base IRI.
	 */
	public static Expression iri(final Expression theFirst, final Expression theSecond) {
		return new com.selrobex.drasator.plan.filter.functions.rdfterm.IRIFunction(theFirst, theSecond);
	}

	/**
	 * ENCODE_FOR_URI(arg)
	 */
	public static Expression encodeForURI(final Expression theArg) {
		return new com.selrobex.drasator.plan.filter.functions.string.EncodeForURI(theArg);
	}

	/**
	 * YEAR(arg)
	 */
	public static Expression year(final Expression theArg) {
		return new com.selrobex.drasator.plan.filter.functions.datetime.Year(Lists.newArrayList(theArg));
	}

	/**
	 * MONTH(arg)
	 */
	public static Expression month(final Expression theArg) {
		return new com.selrobex.drasator.plan.filter.functions.datetime.Month(Lists.newArrayList(theArg));
	}

	/**
	 * DAY(arg)
	 */
	public static Expression day(final Expression theArg) {
		return new com.selrobex.drasator.plan.filter.functions.datetime.Day(Lists.newArrayList(theArg));
	}

	/**
	 * HOURS(arg)
	 */
	public static Expression hours(final Expression theArg) {
		return new com.selrobex.drasator.plan.filter.functions.datetime.Hours(Lists.newArrayList(theArg));
	}

	/**
	 * MINUTES(arg)
	 */
	public static Expression minutes(final Expression theArg) {
		return new com.selrobex.drasator.plan.filter.functions.datetime.Minutes(Lists.newArrayList(theArg));
	}

	/**
	 * SECONDS(arg)
	 */
	public static Expression seconds(final Expression theArg) {
		return new com.selrobex.drasator.plan.filter.functions.datetime.Seconds(Lists.newArrayList(theArg));
	}

	/**
	 * TZ(arg)
	 */
	public static Expression tz(final Expression theArg) {
		return new com.selrobex.drasator.plan.filter.functions.datetime.TZ(Lists.newArrayList(theArg));
	}

	/**
	 * TIMEZONE(arg)
	 */
	public static Expression timezone(final Expression theArg) {
		return new com.selrobex.drasator.plan.filter.functions.datetime.Timezone(Lists.newArrayList(theArg));
	}

	/**
	 * NOW(): the time the query started.
	 */
	public static Expression now() {
		return new com.selrobex.drasator.plan.filter.functions.datetime.Now();
	}

	/**
	 * UUID(): a fresh urn:uuid IRI.
	 */
	public static Expression uuid() {
		return new com.selrobex.drasator.plan.filter.functions.rdfterm.UUIDFunction();
	}

	/**
	 * STRUUID(): a fresh UUID string.
	 */
	public static Expression strUUID() {
		return new com.selrobex.drasator.plan.filter.functions.rdfterm.STRUUID();
	}

	/**
	 * STRSTARTS(string, prefix)
	 */
	public static Expression strStarts(final Expression theFirst, final Expression theSecond) {
		return new com.selrobex.drasator.plan.filter.functions.string.StartsWith(theFirst, theSecond);
	}

	/**
	 * STRENDS(string, suffix)
	 */
	public static Expression strEnds(final Expression theFirst, final Expression theSecond) {
		return new com.selrobex.drasator.plan.filter.functions.string.EndsWith(theFirst, theSecond);
	}

	/**
	 * STRLANG(lexical form, language tag)
	 */
	public static Expression strLang(final Expression theFirst, final Expression theSecond) {
		return new com.selrobex.drasator.plan.filter.functions.rdfterm.StrLang(Lists.newArrayList(theFirst, theSecond));
	}

	/**
	 * STRDT(lexical form, datatype IRI)
	 */
	public static Expression strDt(final Expression theFirst, final Expression theSecond) {
		return new com.selrobex.drasator.plan.filter.functions.rdfterm.StrDt(Lists.newArrayList(theFirst, theSecond));
	}

	/**
	 * LANGMATCHES(language tag, range)
	 */
	public static Expression langMatches(final Expression theFirst, final Expression theSecond) {
		return new com.selrobex.drasator.plan.filter.functions.string.LangMatches(theFirst, theSecond);
	}

	/**
	 * REGEX(text, pattern[, flags])
	 */
	public static Expression regex(final List<Expression> theArgs) {
		return new com.selrobex.drasator.plan.filter.functions.string.Regex(theArgs);
	}

	/**
	 * RAND()
	 */
	public static Expression rand(final List<Expression> theArgs) {
		return new com.selrobex.drasator.plan.filter.functions.numeric.Rand(theArgs);
	}

	/**
	 * LANG(arg)
	 */
	public static Expression lang(final Expression theArg) {
		return new com.selrobex.drasator.plan.filter.functions.rdfterm.Lang(theArg);
	}

	/**
	 * isNUMERIC(arg)
	 */
	public static Expression isNumeric(final Expression theArg) {
		return new com.selrobex.drasator.plan.filter.functions.rdfterm.IsNumeric(theArg);
	}

	/**
	 * isLITERAL(arg)
	 */
	public static Expression isLiteral(final Expression theArg) {
		return new com.selrobex.drasator.plan.filter.functions.rdfterm.IsLiteral(theArg);
	}

	/**
	 * isIRI(arg)
	 */
	public static Expression isIRI(final Expression theArg) {
		return new com.selrobex.drasator.plan.filter.functions.rdfterm.IsIRI(theArg);
	}

	/**
	 * DATATYPE(arg)
	 */
	public static Expression datatype(final Expression theArg) {
		return new com.selrobex.drasator.plan.filter.functions.rdfterm.Datatype(theArg);
	}

	/**
	 * The subject of the statement that the argument (a statement identifier) stands for.
	 */
	public static Expression subject(final Expression theArg) {
		return new com.selrobex.drasator.plan.filter.functions.rdfterm.Subject(theArg);
	}

	/**
	 * The predicate of the statement that the argument stands for.
	 */
	public static Expression predicate(final Expression theArg) {
		return new com.selrobex.drasator.plan.filter.functions.rdfterm.Predicate(theArg);
	}

	/**
	 * The object of the statement that the argument stands for.
	 */
	public static Expression object(final Expression theArg) {
		return new com.selrobex.drasator.plan.filter.functions.rdfterm.Object(theArg);
	}

	/**
	 * The graph of the statement that the argument stands for.
	 */
	public static Expression graph(final Expression theArg) {
		return new com.selrobex.drasator.plan.filter.functions.rdfterm.Graph(theArg);
	}

	/**
	 * Whether the argument is a statement identifier.
	 */
	public static Expression isStatement(final Expression theArg) {
		return new com.selrobex.drasator.plan.filter.functions.rdfterm.IsStatement(theArg);
	}

	/**
	 * The identifier of the statement matching the given terms, in the given graph (null: any graph).
	 */
	public static com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement getStatement(final QueryTerm theSubject, final QueryTerm thePredicate,
	                                                   final QueryTerm theObject, final QueryTerm theContext) {
		// A null theContext selects the three-term constructor, and any other value is passed as
		// the fourth term.
		return theContext == null
		       ? new com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement(theSubject, thePredicate, theObject)
		       : new com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement(theSubject, thePredicate, theObject, theContext);
	}

	/**
	 * The wildcard, as in COUNT(*); same as {@link #asterick()}.
	 */
	public static Expression asterisk() {
		// Returns a new wildcard node that isWildcard recognises, just like asterick.
		return asterick();
	}

	/**
	 * Whether the expression or any expression below it satisfies the predicate.
	 */
	public static boolean any(final Expression theExpr, final java.util.function.Predicate<Expression> theSearch) {
		// Adapts the java.util.function.Predicate to the Guava Predicate that find expects,
		// through a method reference. Like find, it stops testing after the first match.
		return find(theExpr, theSearch::test).isFound();
	}

	/**
	 * The variables that the expression uses, in the order they are first met.
	 */
	public static java.util.Set<com.selrobex.drasator.plan.filter.expr.Variable> variables(final Expression theExpr) {
		// A new set on each call. LinkedHashSet keeps insertion order, and it merges variables
		// that are equal according to Variable.equals.
		final java.util.Set<com.selrobex.drasator.plan.filter.expr.Variable> aVars = new java.util.LinkedHashSet<>();
		theExpr.accept(new BaseExpressionVisitor() {
			@Override
			public void visit(final com.selrobex.drasator.plan.filter.expr.Variable theVar) {
				// Adds the visited node itself, not a copy, so the set holds the tree's own
				// Variable objects.
				aVars.add(theVar);
			}
		});
		return aVars;
	}
}
