/*
 * Turns comparison operators and filter functions from the plan into Calcite call expressions,
 * using dialect-specific SQL where databases differ. Lookup maps keyed by comparison op or by
 * function class return a CallBuilder. A CallBuilder takes a RelBuilderContext, which holds a
 * RelBuilder and a SQL dialect, and the argument expressions already built as RexNodes, and it
 * returns one call node. Most entries wrap a single standard operator, while YEAR, CONCAT and
 * string length switch on the dialect's database product. The LIKE-based string tests reuse the
 * CONCAT builder to build their patterns, and a separate helper URL-encodes an expression with
 * nested REPLACE calls.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.functions.datetime.DateTimeFunction;
import com.selrobex.drasator.plan.filter.functions.datetime.Year;
import com.selrobex.drasator.plan.filter.functions.numeric.Abs;
import com.selrobex.drasator.plan.filter.functions.numeric.Add;
import com.selrobex.drasator.plan.filter.functions.numeric.Ceil;
import com.selrobex.drasator.plan.filter.functions.numeric.Divide;
import com.selrobex.drasator.plan.filter.functions.numeric.Floor;
import com.selrobex.drasator.plan.filter.functions.numeric.Ln;
import com.selrobex.drasator.plan.filter.functions.numeric.Log;
import com.selrobex.drasator.plan.filter.functions.numeric.MathFunction;
import com.selrobex.drasator.plan.filter.functions.numeric.Max;
import com.selrobex.drasator.plan.filter.functions.numeric.Min;
import com.selrobex.drasator.plan.filter.functions.numeric.Mod;
import com.selrobex.drasator.plan.filter.functions.numeric.Multiply;
import com.selrobex.drasator.plan.filter.functions.numeric.Pow;
import com.selrobex.drasator.plan.filter.functions.numeric.Rand;
import com.selrobex.drasator.plan.filter.functions.numeric.Round;
import com.selrobex.drasator.plan.filter.functions.numeric.SQRT;
import com.selrobex.drasator.plan.filter.functions.numeric.Subtract;
import com.selrobex.drasator.plan.filter.functions.numeric.UnaryMinus;
import com.selrobex.drasator.plan.filter.functions.numeric.UnaryPlus;
import com.selrobex.drasator.plan.filter.functions.string.Concat;
import com.selrobex.drasator.plan.filter.functions.string.Contains;
import com.selrobex.drasator.plan.filter.functions.string.EndsWith;
import com.selrobex.drasator.plan.filter.functions.string.LangMatches;
import com.selrobex.drasator.plan.filter.functions.string.LowerCase;
import com.selrobex.drasator.plan.filter.functions.string.Replace;
import com.selrobex.drasator.plan.filter.functions.string.StartsWith;
import com.selrobex.drasator.plan.filter.functions.string.StrLen;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.selrobex.drasator.plan.filter.functions.string.Substring;
import com.selrobex.drasator.plan.filter.functions.string.UpperCase;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.calcite.avatica.util.TimeUnit;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlIntervalQualifier;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.RelBuilder;

public class SqlPortability {

	/**
	 * The one function shape that every builder in the maps below shares: context plus argument
	 * nodes in, a single call node out.
	 */
	interface CallBuilder extends BiFunction<RelBuilderContext, List<RexNode>, RexNode> {
	}

	/**
	 * Builds the year part of a single date argument. The Preconditions check throws
	 * IllegalArgumentException for any other argument count; for an argument d the call's operands
	 * become ('yy', d) on MSSQL, ('year', d) on PostgreSQL, or a YEAR interval qualifier followed
	 * by d for Oracle's EXTRACT.
	 */
	private static CallBuilder YEAR_CALL_BUILDER = (theRelBldCtx, theArguments) -> {

		Preconditions.checkArgument(theArguments.size() == 1);

		switch (theRelBldCtx.getDialect().getDatabaseProduct()) {

			case MSSQL: {
				// The arguments are copied into a new ArrayList so that inserting the unit at
				// position 0 doesn't change the caller's list.
				List<RexNode> aArguments = Lists.newArrayList(theArguments);
				aArguments.add(0, theRelBldCtx.mRelBuilder.literal("yy"));
				return theRelBldCtx.mRelBuilder.call(VegaSqlOperatorTable.MSSQL_DATEPART, aArguments);
			}
			case POSTGRESQL: {
				List<RexNode> aArguments = Lists.newArrayList(theArguments);
				aArguments.add(0, theRelBldCtx.mRelBuilder.literal("year"));
				return theRelBldCtx.mRelBuilder.call(VegaSqlOperatorTable.PG_DATE_PART, aArguments);
			}
			case ORACLE: {
				List<RexNode> aArguments = Lists.newArrayList(theArguments);
				// A YEAR-to-YEAR qualifier gives EXTRACT the unit as its first operand, the form
				// Calcite uses for EXTRACT(YEAR FROM d).
				SqlIntervalQualifier year = new SqlIntervalQualifier(TimeUnit.YEAR, TimeUnit.YEAR, SqlParserPos.ZERO);
				aArguments.add(0, theRelBldCtx.mRelBuilder.getRexBuilder().makeIntervalLiteral(year));
				return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.EXTRACT, aArguments);
			}
			default:
				// Dialects not listed above get the standard YEAR function with the argument
				// unchanged.
				return standardCallBuilder(SqlStdOperatorTable.YEAR).apply(theRelBldCtx, theArguments);
		}
	};

	static CallBuilder CONCAT_CALL_BUILDER = (theRelBldCtx, theArguments) -> {

		// Folds the arguments left-deep with a binary operator, so (a, b, c) becomes op(op(a, b),
		// c). It reads the first two arguments directly, so every dialect except MySQL needs at
		// least two.
		Function<SqlOperator, RexNode> buildBinaryOpTree = (theOp) -> {

			RexNode r = theRelBldCtx.mRelBuilder.call(theOp, theArguments.get(0), theArguments.get(1));

			for (int i = 2; i < theArguments.size(); ++i) {
				r = theRelBldCtx.mRelBuilder.call(theOp, r, theArguments.get(i));
			}

			return r;
		};

		switch (theRelBldCtx.getDialect().getDatabaseProduct()) {
			case MSSQL: {
				// MSSQL folds with the operator that renders string concatenation as plus.
				return buildBinaryOpTree.apply(VegaSqlOperatorTable.MSSQL2008_PLUS_AS_CONCAT);
			}
			case MYSQL: {
				// MySQL CONCAT() supports any number of arguments
				return theRelBldCtx.mRelBuilder.call(VegaSqlOperatorTable.CONCAT_FUNCTION, theArguments);
			}
			default:
				// Other dialects fold with the standard || operator.
				return buildBinaryOpTree.apply(SqlStdOperatorTable.CONCAT);
		}
	};

	/**
	 * Suffix test: the second argument gets a leading wildcard, so suffix "ing" yields arg0 LIKE
	 * '%' || 'ing', and the concatenation is dialect-specific through CONCAT_CALL_BUILDER.
	 */
	private static CallBuilder ENDS_WITH_CALL_BUILDER = (theRelBldCtx, theArguments) -> {
		Preconditions.checkArgument(theArguments.size() == 2);
		RexNode aConcat = CONCAT_CALL_BUILDER.apply(theRelBldCtx, Lists.newArrayList(theRelBldCtx.mRelBuilder.literal("%"), theArguments.get(1)));
		return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.LIKE, theArguments.get(0), aConcat);
	};

	/**
	 * Prefix test: the pattern is the second argument followed by '%', so prefix "ab" matches
	 * "abc" and "ab".
	 */
	private static CallBuilder STARTS_WITH_CALL_BUILDER = (theRelBldCtx, theArguments) -> {
		Preconditions.checkArgument(theArguments.size() == 2);
		RexNode aConcat = CONCAT_CALL_BUILDER.apply(theRelBldCtx, Lists.newArrayList(theArguments.get(1), theRelBldCtx.mRelBuilder.literal("%")));
		return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.LIKE, theArguments.get(0), aConcat);
	};

	/**
	 * Substring test: the pattern has '%' on both sides. With three parts, the non-MySQL fold
	 * yields two nested concatenations.
	 */
	private static CallBuilder CONTAINS_CALL_BUILDER = (theRelBldCtx, theArguments) -> {
		Preconditions.checkArgument(theArguments.size() == 2);
		RexNode aConcat = CONCAT_CALL_BUILDER.apply(theRelBldCtx, Lists.newArrayList(theRelBldCtx.mRelBuilder.literal("%"), theArguments.get(1), theRelBldCtx.mRelBuilder.literal("%")));
		return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.LIKE, theArguments.get(0), aConcat);
	};

	/**
	 * There is no arity check here: the second argument is the language range and the first is the
	 * tag.
	 */
	private static CallBuilder LANG_MATCHES_CALL_BUILDER = (theRelBldCtx, theArguments) -> {
		// a literal "*" range matches any non-null language tag
		if (RexUtil.isLiteral(theArguments.get(1), false)) {
			// getValue2 gives the literal's plain Java value. A null literal fails this equals
			// test and falls through to the prefix match.
			if ("*".equals(((RexLiteral) theArguments.get(1)).getValue2())) {
				return theRelBldCtx.mRelBuilder.isNotNull(theArguments.get(0));
			}
		}

		// Both sides are lowercased and then prefix-matched, so range "en" matches tags "en" and
		// "EN-us". Lists.transform is a lazy view that wraps each argument in LOWER when it is
		// read, and it keeps the size of 2 that the starts-with check needs.
		return STARTS_WITH_CALL_BUILDER.apply(theRelBldCtx, Lists.transform(theArguments, (theArgument) -> theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.LOWER, theArgument)));
	};

	/**
	 * String length takes exactly one argument and maps to LEN on MSSQL, CHAR_LENGTH on MySQL and
	 * LENGTH elsewhere.
	 */
	private static CallBuilder STRLEN_CALL_BUILDER = (theRelBldCtx, theArguments) -> {

		Preconditions.checkArgument(theArguments.size() == 1);

		switch (theRelBldCtx.getDialect().getDatabaseProduct()) {
			case MSSQL:
				return standardCallBuilder(VegaSqlOperatorTable.LEN).apply(theRelBldCtx, theArguments);
			case MYSQL:
				return standardCallBuilder(SqlStdOperatorTable.CHAR_LENGTH).apply(theRelBldCtx, theArguments);
			default:
				return standardCallBuilder(VegaSqlOperatorTable.LENGTH).apply(theRelBldCtx, theArguments);
		}
	};

	/**
	 * Wraps a single operator and passes the argument list through unchanged; it does no arity
	 * check of its own.
	 */
	private static CallBuilder standardCallBuilder(SqlOperator theStandardOperator)  {

		return (theRelBldCtx, theArguments) -> theRelBldCtx.mRelBuilder.call(theStandardOperator, theArguments);
	}

	/**
	 * One-to-one mapping from the plan's six comparison ops to Calcite's standard comparison
	 * operators.
	 */
	static final ImmutableMap<Compare.Op, SqlOperator> COMPARISON_OP_MAP = ImmutableMap.<Compare.Op, SqlOperator>builder()
			.put(Compare.Op.EQ, SqlStdOperatorTable.EQUALS)
			.put(Compare.Op.GT, SqlStdOperatorTable.GREATER_THAN)
			.put(Compare.Op.GTE, SqlStdOperatorTable.GREATER_THAN_OR_EQUAL)
			.put(Compare.Op.LT, SqlStdOperatorTable.LESS_THAN)
			.put(Compare.Op.LTE, SqlStdOperatorTable.LESS_THAN_OR_EQUAL)
			.put(Compare.Op.NE, SqlStdOperatorTable.NOT_EQUALS)
			.build();

	/**
	 * Builders for string functions, keyed by the function's class. Concat, StrLen and the
	 * LIKE-based tests use the dialect-aware builders above, and the rest map straight to standard
	 * operators.
	 */
	static final ImmutableMap<Class<? extends StringFunction>, CallBuilder> STRING_FUNC_MAP = ImmutableMap.<Class<? extends StringFunction>, CallBuilder>builder()
			.put(Concat.class, CONCAT_CALL_BUILDER)
			.put(LowerCase.class, standardCallBuilder(SqlStdOperatorTable.LOWER))
			.put(Replace.class, standardCallBuilder(SqlStdOperatorTable.REPLACE))
			.put(Substring.class, standardCallBuilder(SqlStdOperatorTable.SUBSTRING))
			.put(UpperCase.class, standardCallBuilder(SqlStdOperatorTable.UPPER))
			.put(StrLen.class, STRLEN_CALL_BUILDER)
			.put(Contains.class, CONTAINS_CALL_BUILDER)
			.put(EndsWith.class, ENDS_WITH_CALL_BUILDER)
			.put(StartsWith.class, STARTS_WITH_CALL_BUILDER)
			.put(LangMatches.class, LANG_MATCHES_CALL_BUILDER)
			.build();

	/**
	 * Arithmetic functions each map to one standard operator with no dialect switch. Log maps to
	 * LOG10, so it is a base-10 logarithm, while Ln is the natural logarithm.
	 */
	static final ImmutableMap<Class<? extends MathFunction>, CallBuilder> ARITH_FUNC_MAP = ImmutableMap.<Class<? extends MathFunction>, CallBuilder>builder()
			.put(Mod.class, standardCallBuilder(SqlStdOperatorTable.MOD))
			.put(Log.class, standardCallBuilder(SqlStdOperatorTable.LOG10))
			.put(Ceil.class, standardCallBuilder(SqlStdOperatorTable.CEIL))
			.put(UnaryPlus.class, standardCallBuilder(SqlStdOperatorTable.UNARY_PLUS))
			.put(Pow.class, standardCallBuilder(SqlStdOperatorTable.POWER))
			.put(SQRT.class, standardCallBuilder(SqlStdOperatorTable.SQRT))
			.put(UnaryMinus.class, standardCallBuilder(SqlStdOperatorTable.UNARY_MINUS))
			.put(Min.class, standardCallBuilder(SqlStdOperatorTable.MIN))
			.put(Multiply.class, standardCallBuilder(SqlStdOperatorTable.MULTIPLY))
			.put(Max.class, standardCallBuilder(SqlStdOperatorTable.MAX))
			.put(Ln.class, standardCallBuilder(SqlStdOperatorTable.LN))
			.put(Floor.class, standardCallBuilder(SqlStdOperatorTable.FLOOR))
			.put(Rand.class, standardCallBuilder(SqlStdOperatorTable.RAND))
			.put(Subtract.class, standardCallBuilder(SqlStdOperatorTable.MINUS))
			.put(Divide.class, standardCallBuilder(SqlStdOperatorTable.DIVIDE))
			.put(Abs.class, standardCallBuilder(SqlStdOperatorTable.ABS))
			.put(Add.class, standardCallBuilder(SqlStdOperatorTable.PLUS))
			.put(Round.class, standardCallBuilder(SqlStdOperatorTable.ROUND))
			.build();

	/**
	 * Year is the only date-time function with a builder, and it goes through the dialect switch
	 * in YEAR_CALL_BUILDER.
	 */
	static final ImmutableMap<Class<? extends DateTimeFunction>, CallBuilder> DATETIME_FUNC_MAP = ImmutableMap.<Class<? extends DateTimeFunction>, CallBuilder>builder()
			.put(Year.class, YEAR_CALL_BUILDER)
			.build();

	/**
	 * COALESCE takes any number of arguments and passes them through unchanged.
	 */
	static final CallBuilder COALESCE_CALL_BUILDER = standardCallBuilder(SqlStdOperatorTable.COALESCE);
	/**
	 * The arguments go straight to CASE, whose operands Calcite reads as when/then pairs followed
	 * by an else, so (cond, a, b) means CASE WHEN cond THEN a ELSE b END.
	 */
	static final CallBuilder IF_CALL_BUILDER = standardCallBuilder(SqlStdOperatorTable.CASE);

	/**
	 * Percent, space and the reserved characters of RFC 3986, mapped to their percent escapes.
	 */
	private static final ImmutableMap<String, String> CHAR_ESCAPES = ImmutableMap.<String, String>builder()
		.put("%", "%25")
		.put(" ", "%20")
		.put("!", "%21")
		.put("\'", "%27")
		.put("#", "%23")
		.put("$", "%24")
		.put("&", "%26")
		.put("(", "%28")
		.put(")", "%29")
		.put("*", "%2A")
		.put("+", "%2B")
		.put(",", "%2C")
		.put("/", "%2F")
		.put(":", "%3A")
		.put(";", "%3B")
		.put("=", "%3D")
		.put("?", "%3F")
		.put("@", "%40")
		.put("[", "%5B")
		.put("]", "%5D")
		.build();

	/**
	 * URL encodes the expression by wrapping it in nested {@code REPLACE} calls, one for each
	 * character in {@link #CHAR_ESCAPES}.
	 */
	public static RexNode urlEncodeExpr(RelBuilder theRelBuilder, RexNode theExpr) {

		// Each pass wraps the previous result, so the first entry ends up innermost. '%' is the
		// first entry, and every replacement is made only of '%', digits and the letters A to F,
		// none of which is a later key, so a later REPLACE never rewrites an escape inserted by an
		// earlier one; for example "a b/c" becomes "a%20b%2Fc".
		for (Map.Entry<String, String> aReplace : CHAR_ESCAPES.entrySet()) {
			// ImmutableMap iterates in insertion order, which is what puts '%' first, and the
			// twenty entries give twenty nested REPLACE calls. Each call passes the current
			// expression, the raw character and its escape as literals.
			theExpr = theRelBuilder.call(SqlStdOperatorTable.REPLACE, theExpr, theRelBuilder.literal(aReplace.getKey()), theRelBuilder.literal(aReplace.getValue()));
		}

		// The outermost REPLACE is returned, so its result is the fully escaped string.
		return theExpr;
	}
}
