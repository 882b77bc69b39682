/*
 * Turns SPARQL filter function classes into Calcite row expressions: lookup finds the CallBuilder
 * registered for a function class, and the caller applies it to a RelBuilderContext and the
 * already translated arguments. Most builders are plain operator calls taken over from
 * SparqlSqlFunctionMapping.FUNC_MAP. String tests become LIKE comparisons whose patterns are
 * assembled in SQL from the escaped argument and '%' wildcards. Concatenation becomes a chain of
 * binary CONCAT calls, and urlEncodeExpr percent-encodes an expression by nesting REPLACE calls.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.string.Concat;
import com.selrobex.drasator.plan.filter.functions.string.Contains;
import com.selrobex.drasator.plan.filter.functions.string.EndsWith;
import com.selrobex.drasator.plan.filter.functions.string.LangMatches;
import com.selrobex.drasator.plan.filter.functions.string.StartsWith;
import com.selrobex.drasator.plan.filter.functions.string.StrLen;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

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

public class SparqlToSqlFunctionMapping {
    /**
     * Receives the builder context and the argument expressions in function order, and returns the
     * single expression for the call.
     */
    public interface CallBuilder extends BiFunction<RelBuilderContext, List<RexNode>, RexNode> {
    }

    /**
     * Goes through concat, so fewer than two arguments fail its precondition and any argument
     * typed NULL gives a null literal.
     */
    public static  CallBuilder CONCAT_CALL_BUILDER = (theRelBldCtx, theArguments) ->
            concat(theRelBldCtx, theArguments.toArray(new RexNode[0]));

    /**
     * The string matched as itself in a LIKE pattern of escape character '\': its '\', '%' and '_' escaped.
     */
    private static RexNode likeEscaped(RelBuilderContext theRelBldCtx, RexNode theExpr) {
        // The backslash must be replaced first: for "50%_x" the steps give "50%_x", "50\%_x",
        // "50\%\_x". Done last, it would double the backslashes just added and turn % and _ back
        // into wildcards.
        for (String aChar : Arrays.asList("\\", "%", "_")) {
            theExpr = theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.REPLACE, theExpr, theRelBldCtx.mRelBuilder.literal(aChar),
                                                    theRelBldCtx.mRelBuilder.literal("\\" + aChar));
        }
        return theExpr;
    }

    private static CallBuilder ENDS_WITH_CALL_BUILDER = (theRelBldCtx, theArguments) -> {
        // Exactly two arguments are required; any other count throws IllegalArgumentException.
        Preconditions.checkArgument(theArguments.size() == 2);
        // The LIKE pattern is built as a SQL expression, so the second argument does not have to
        // be a literal; strEnds(a, b) becomes a LIKE ('%' || b) ESCAPE '\', b's wildcards escaped.
        RexNode aConcat = concat(theRelBldCtx, theRelBldCtx.mRelBuilder.literal("%"), likeEscaped(theRelBldCtx, theArguments.get(1)));
        return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.LIKE, theArguments.get(0), aConcat, theRelBldCtx.mRelBuilder.literal("\\"));
    };

    private static CallBuilder STARTS_WITH_CALL_BUILDER = (theRelBldCtx, theArguments) -> {
        Preconditions.checkArgument(theArguments.size() == 2);
        // strStarts(a, b) becomes a LIKE (b || '%') ESCAPE '\', b's wildcards escaped.
        RexNode aConcat = concat(theRelBldCtx, likeEscaped(theRelBldCtx, theArguments.get(1)), theRelBldCtx.mRelBuilder.literal("%"));
        return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.LIKE, theArguments.get(0), aConcat, theRelBldCtx.mRelBuilder.literal("\\"));
    };

    private static CallBuilder CONTAINS_CALL_BUILDER = (theRelBldCtx, theArguments) -> {
        Preconditions.checkArgument(theArguments.size() == 2);
        // contains(a, b) becomes a LIKE ('%' || b || '%') ESCAPE '\', b's wildcards escaped.
        RexNode aConcat = concat(theRelBldCtx, theRelBldCtx.mRelBuilder.literal("%"), likeEscaped(theRelBldCtx, theArguments.get(1)),
                                 theRelBldCtx.mRelBuilder.literal("%"));
        return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.LIKE, theArguments.get(0), aConcat, theRelBldCtx.mRelBuilder.literal("\\"));
    };

    private static CallBuilder LANG_MATCHES_CALL_BUILDER = (theRelBldCtx, theArguments) -> {
        // A literal '*' matches any tag, so only a non-null first argument is needed.
        // RexUtil.isLiteral with false rejects a literal wrapped in a cast, so such a '*' takes
        // the prefix branch.
        if(RexUtil.isLiteral(theArguments.get(1), false) && "*".equals(((RexLiteral) theArguments.get(1)).getValue2())) {
            return theRelBldCtx.mRelBuilder.isNotNull(theArguments.get(0));
        } else {
            // Both arguments are lowercased before the prefix test, so langMatches(tag, "EN")
            // becomes LOWER(tag) LIKE (escaped LOWER('EN') || '%'), and a tag "en-US" passes.
            return STARTS_WITH_CALL_BUILDER.apply(theRelBldCtx,
                                                  Lists.transform(theArguments,
                                                                  theArgument -> theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.LOWER, theArgument)));
        }
    };

    /**
     * Each FUNC_MAP entry is wrapped as a plain call of its operator. A Concat entry, if present,
     * is dropped because ImmutableMap.Builder.build rejects duplicate keys and Concat is put again
     * below. The builders named here are declared above, since static fields initialize in text
     * order.
     */
    private static final ImmutableMap<Class<? extends Function>, CallBuilder> FUNC_MAP2 = ImmutableMap.<Class<? extends Function>, CallBuilder>builder()
            .putAll(Maps.filterKeys(
                    Maps.transformValues(SparqlSqlFunctionMapping.FUNC_MAP, SparqlToSqlFunctionMapping::standardCallBuilder),
                    aKey -> !Concat.class.equals(aKey)
            ))
            .put(StrLen.class, standardCallBuilder(VegaSqlOperatorTable.LENGTH))
            .put(Concat.class, CONCAT_CALL_BUILDER)
            .put(Contains.class, CONTAINS_CALL_BUILDER)
            .put(EndsWith.class, ENDS_WITH_CALL_BUILDER)
            .put(StartsWith.class, STARTS_WITH_CALL_BUILDER)
            .put(LangMatches.class, LANG_MATCHES_CALL_BUILDER)
            .build();

    /**
     * Arguments pass through unchanged, so if(c, a, b) becomes CASE with operands c, a, b, which
     * Calcite reads as WHEN c THEN a ELSE b.
     */
    static final CallBuilder COALESCE_CALL_BUILDER = standardCallBuilder(SqlStdOperatorTable.COALESCE);
    static final CallBuilder IF_CALL_BUILDER = standardCallBuilder(SqlStdOperatorTable.CASE);

    private static CallBuilder standardCallBuilder(SqlOperator theStandardOperator) {
        return (theRelBldCtx, theArguments) -> theRelBldCtx.mRelBuilder.call(theStandardOperator, theArguments);
    }

    /**
     * Returns a null literal as soon as any operand's type family is NULL. Otherwise it folds
     * left, so concat(a, b, c) is built as CONCAT(CONCAT(a, b), c).
     */
    public static RexNode concat(RelBuilderContext theRelBldCtx, RexNode... operands) {
        Preconditions.checkArgument(operands.length >= 2);
        if(Arrays.stream(operands).map(RexNode::getType).map(RelDataType::getFamily).anyMatch(f -> f == SqlTypeFamily.NULL)) {
            return theRelBldCtx.literalNull();
        }
        RexNode r = theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.CONCAT, operands[0], operands[1]);
        for(int i = 2; i < operands.length; ++i) {
            r = theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.CONCAT, r, operands[i]);
        }
        return r;
    }

    /**
     * Percent codes for reserved characters. No key is '%', a digit or a letter, so codes inserted
     * by one replacement are never touched by a later one, and entry order does not change the
     * result.
     */
    private static final ImmutableMap<String, String> CHAR_ESCAPES = ImmutableMap.<String, String>builder()
            .put(" ", "%20")
            .put("!", "%21")
            .put("'", "%27")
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
     * Nests one REPLACE per CHAR_ESCAPES entry around the input: "a b/c" ends as "a%20b%2Fc".
     */
    public static RexNode urlEncodeExpr(RelBuilder theRelBuilder, RexNode theExpr) {
        for(Map.Entry<String, String> aReplace : CHAR_ESCAPES.entrySet()) {
            theExpr = theRelBuilder.call(SqlStdOperatorTable.REPLACE, theExpr,
                                         theRelBuilder.literal(aReplace.getKey()), theRelBuilder.literal(aReplace.getValue()));
        }
        return theExpr;
    }

    /**
     * The match is on the exact class, so a subclass of a mapped function is not found; an
     * unmapped class throws UnsupportedTranslation rather than returning null.
     */
    public static CallBuilder lookup(Class<? extends Function> function) {
        final CallBuilder aCallBuilder = FUNC_MAP2.get(function);
        if(aCallBuilder == null) {
            throw new UnsupportedTranslation("No SQL function");
        }
        return aCallBuilder;
    }
}
