/*
 * Maps filter functions and comparison operators from the query plan to Calcite row expressions,
 * for use when a plan is translated into SQL. Each function class is a key in an immutable map
 * whose value is a CallBuilder; the builder takes a RelBuilderContext and the already translated
 * arguments and returns the SQL expression. Most builders pass the arguments straight to one
 * standard operator. The string tests (contains, starts with, ends with, lang match) are rewritten
 * into LIKE patterns built with concat. A separate helper wraps an expression in nested REPLACE
 * calls to percent-encode a fixed set of characters.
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

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.tools.RelBuilder;

/**
 * Provides the mapping from SPARQL functions and operators to SQL functions and operators.
 */
public class SparqlToSqlFunctionMapping {

    /**
     * Builds a function call.
     */
    public interface CallBuilder extends BiFunction<RelBuilderContext, List<RexNode>, RexNode> {
        // Syntactic sugar for definition of CallBuilder functions
    }

    /**
     * Converts the argument list to an array and defers to concat, so fewer than two arguments
     * fail its precondition and any NULL-typed argument makes the whole result a null literal.
     */
    public static CallBuilder CONCAT_CALL_BUILDER = (theRelBldCtx, theArguments) -> concat(theRelBldCtx, theArguments.toArray(new RexNode[0]));

    /**
     * Builds arg0 LIKE ('%' || arg1); for arg1 'abc' the pattern is '%abc', which matches any
     * string ending in 'abc'.
     */
    private static CallBuilder ENDS_WITH_CALL_BUILDER = (theRelBldCtx, theArguments) -> {
        Preconditions.checkArgument(theArguments.size() == 2);

        // Match string like '%<pattern>'
        RexNode aConcat = concat(theRelBldCtx, theRelBldCtx.mRelBuilder.literal("%"), theArguments.get(1));
        return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.LIKE, theArguments.get(0), aConcat);
    };

    /**
     * Builds arg0 LIKE (arg1 || '%'); for arg1 'en' the pattern is 'en%', a prefix match. The
     * lang-match builder also relies on this one.
     */
    private static CallBuilder STARTS_WITH_CALL_BUILDER = (theRelBldCtx, theArguments) -> {
        Preconditions.checkArgument(theArguments.size() == 2);

        // Match string that take form '<pattern>%'
        RexNode aConcat = concat(theRelBldCtx, theArguments.get(1), theRelBldCtx.mRelBuilder.literal("%"));
        return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.LIKE, theArguments.get(0), aConcat);
    };

    /**
     * Builds arg0 LIKE ('%' || arg1 || '%'), so arg1 may appear anywhere in arg0; the
     * three-operand concat folds into two nested CONCAT calls.
     */
    private static CallBuilder CONTAINS_CALL_BUILDER = (theRelBldCtx, theArguments) -> {
        Preconditions.checkArgument(theArguments.size() == 2);

        // Match string of the form '%<pattern>%'
        RexNode aConcat = concat(theRelBldCtx,
                theRelBldCtx.mRelBuilder.literal("%"),
                theArguments.get(1),
                theRelBldCtx.mRelBuilder.literal("%"));
        return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.LIKE, theArguments.get(0), aConcat);
    };

    /**
     * Takes the language tag as arg0 and the range as arg1; the argument count is not checked
     * before get(1) is read.
     */
    private static CallBuilder LANG_MATCHES_CALL_BUILDER = (theRelBldCtx, theArguments) -> {
        // getValue2 gives the literal's plain Java value, so only a literal whose value is the
        // string "*" takes the IS NOT NULL branch; a column or any other literal falls through to
        // the prefix match.
        if (RexUtil.isLiteral(theArguments.get(1), false) && "*".equals(((RexLiteral) theArguments.get(1)).getValue2())) {
            // a '*' range matches any non-null language tag
            return theRelBldCtx.mRelBuilder.isNotNull(theArguments.get(0));
        }
        else {
            // Wraps both arguments in LOWER and then prefix-matches them, so tag 'en-US' with
            // range 'EN' becomes LOWER('en-US') LIKE LOWER('EN') || '%'. Lists.transform returns a
            // lazy view, so a LOWER call is built each time the starts-with builder reads an
            // element.
            return STARTS_WITH_CALL_BUILDER.apply(theRelBldCtx, Lists.transform(theArguments, theArgument -> theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.LOWER, theArgument)));
        }
    };
    /**
     * One entry per comparison op, each mapped to the Calcite operator of the same meaning;
     * looking up an op not listed here returns null.
     */
    static final ImmutableMap<Compare.Op, SqlOperator> COMPARISON_OP_MAP =
        ImmutableMap.<Compare.Op, SqlOperator>builder()
              .put(Compare.Op.EQ, SqlStdOperatorTable.EQUALS)
              .put(Compare.Op.GT, SqlStdOperatorTable.GREATER_THAN)
              .put(Compare.Op.GTE, SqlStdOperatorTable.GREATER_THAN_OR_EQUAL)
              .put(Compare.Op.LT, SqlStdOperatorTable.LESS_THAN)
              .put(Compare.Op.LTE, SqlStdOperatorTable.LESS_THAN_OR_EQUAL)
              .put(Compare.Op.NE, SqlStdOperatorTable.NOT_EQUALS)
              .build();

    /**
     * Keyed by the exact function class, so a subclass of a listed class finds no entry. The first
     * six entries map to a single SQL function, with StrLen using this package's own LENGTH
     * operator; the last four are the LIKE rewrites above.
     */
    static final ImmutableMap<Class<? extends StringFunction>, CallBuilder> STRING_FUNC_MAP =
        ImmutableMap.<Class<? extends StringFunction>, CallBuilder>builder()
            .put(Concat.class, CONCAT_CALL_BUILDER)
            .put(LowerCase.class, standardCallBuilder(SqlStdOperatorTable.LOWER))
            .put(Replace.class, standardCallBuilder(SqlStdOperatorTable.REPLACE))
            .put(Substring.class, standardCallBuilder(SqlStdOperatorTable.SUBSTRING))
            .put(UpperCase.class, standardCallBuilder(SqlStdOperatorTable.UPPER))
            .put(StrLen.class, standardCallBuilder(VegaSqlOperatorTable.LENGTH))

            .put(Contains.class, CONTAINS_CALL_BUILDER)
            .put(EndsWith.class, ENDS_WITH_CALL_BUILDER)
            .put(StartsWith.class, STARTS_WITH_CALL_BUILDER)
            .put(LangMatches.class, LANG_MATCHES_CALL_BUILDER)
            .build();

    /**
     * Every entry passes its arguments unchanged to one standard operator; Log maps to LOG10, so
     * the logarithm is base 10, and Ln is the natural log.
     */
    static final ImmutableMap<Class<? extends MathFunction>, CallBuilder> ARITH_FUNC_MAP =
        ImmutableMap.<Class<? extends MathFunction>, CallBuilder>builder()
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
     * Only Year has a mapping; any other date-time function class gets null from a lookup.
     */
    static final ImmutableMap<Class<? extends DateTimeFunction>, CallBuilder> DATETIME_FUNC_MAP =
        ImmutableMap.<Class<? extends DateTimeFunction>, CallBuilder>builder()
            .put(Year.class, standardCallBuilder(SqlStdOperatorTable.YEAR))
            .build();

    static final CallBuilder COALESCE_CALL_BUILDER = standardCallBuilder(SqlStdOperatorTable.COALESCE);
    /**
     * Operands go to CASE in the order given, so (condition, then, else) become CASE WHEN
     * condition THEN then ELSE else END.
     */
    static final CallBuilder IF_CALL_BUILDER = standardCallBuilder(SqlStdOperatorTable.CASE);


    /**
     * Returns a builder that captures the operator and passes the argument list unchanged; it
     * checks no count, and Calcite's RelBuilder derives the result type from the operator and
     * operands.
     */
    private static CallBuilder standardCallBuilder(SqlOperator theStandardOperator) {
        return (theRelBldCtx, theArguments) -> theRelBldCtx.mRelBuilder.call(theStandardOperator, theArguments);
    }

    /**
     * Returns a null literal from the context as soon as any operand has the NULL type family, so
     * no CONCAT call is built in that case. Otherwise it folds left: operands (a, b, c) give
     * CONCAT(CONCAT(a, b), c).
     */
    public static RexNode concat(RelBuilderContext theRelBldCtx, RexNode... operands) {
        Preconditions.checkArgument(operands.length >= 2);

        if (Arrays.stream(operands).map(RexNode::getType).map(RelDataType::getFamily).anyMatch(f -> f == SqlTypeFamily.NULL)) {
            return theRelBldCtx.literalNull();
        }

        RexNode r =
                theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.CONCAT, operands[0], operands[1]);

        for (int i = 2; i < operands.length; i++) {
            r = theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.CONCAT, r, operands[i]);
        }

        return r;
    }

    /**
     * Each key is one character and its value is the percent sign followed by that character's
     * two-digit hex code, e.g. space to %20 and '/' to %2F.
     */
    private static final ImmutableMap<String, String> CHAR_ESCAPES = ImmutableMap.<String, String> builder()
            .put(" ", "%20")
            .put("!", "%21")
            .put("'", "%27")
            .put("#", "%23")
            .put("$", "%24")
            // Note that % is of course a special character.
            // We can pull this one into the loop if needed :(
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
            .put("]", "%5D").build();

    /**
     * Wraps the expression in one REPLACE per map entry, in the map's insertion order, so the 19
     * entries give 19 nested calls; 'a b/c' becomes 'a%20b%2Fc'. No replacement text contains a
     * key character, so a later REPLACE never re-encodes an earlier one's output.
     */
    public static RexNode urlEncodeExpr(RelBuilder theRelBuilder, RexNode theExpr) {
        // TODO: This is not nearly complete, and will still break on some characters, need to implement later.
        for (Map.Entry<String, String> aReplace : CHAR_ESCAPES.entrySet()) {
            // Reassigns theExpr, so each REPLACE takes the previous call as its input.
            theExpr = theRelBuilder.call(SqlStdOperatorTable.REPLACE, theExpr, theRelBuilder.literal(aReplace.getKey()), theRelBuilder.literal(aReplace.getValue()));
        }

        return theExpr;
    }
}
