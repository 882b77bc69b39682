/*
 * Translates Calcite row expressions into BSON for a MongoDB pipeline, following SQL's rule that a
 * comparison with a null or missing value is not true. Both entry points first expand SEARCH
 * nodes. translateMatch goes through match, which writes what the query language can state and
 * sends the rest to condition inside $expr. translateExpr goes through expr, and expr and
 * condition call each other: expr hands boolean nodes to condition, and condition translates its
 * operands with expr. mSupportsExpr decides whether any $expr fallback is allowed, and path turns
 * column indexes into document paths through mInputs.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.regex.Pattern;

import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.DateString;
import org.apache.calcite.util.NlsString;
import org.apache.calcite.util.TimestampString;
import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDecimal128;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.types.Decimal128;

/**
 * Translates Calcite row expressions over the columns of a MongoDB pipeline into MongoDB's two expression forms:
 * the query language of <code>$match</code> ({@link #translateMatch}) and aggregation expressions
 * ({@link #translateExpr}), with SQL's rule that a comparison with a missing or null value is not true. Whatever has
 * no MongoDB form throws {@link UnsupportedTranslation}.
 */
public class RexToMongoExprConverter {

    /**
     * Only expand uses this builder, to rewrite SEARCH calls; it holds no state that changes
     * between conversions.
     */
    private static final RexBuilder REX_BUILDER = new RexBuilder(new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT));

    /**
     * Both match and condition use containsKey here as their test for whether a node is a binary
     * comparison. The same operator names serve in query documents and in aggregation expressions.
     */
    private static final Map<SqlKind, String> COMPARISONS = ImmutableMap.<SqlKind, String>builder()
            .put(SqlKind.EQUALS, "$eq")
            .put(SqlKind.NOT_EQUALS, "$ne")
            .put(SqlKind.LESS_THAN, "$lt")
            .put(SqlKind.LESS_THAN_OR_EQUAL, "$lte")
            .put(SqlKind.GREATER_THAN, "$gt")
            .put(SqlKind.GREATER_THAN_OR_EQUAL, "$gte")
            .build();

    /**
     * Looked up by SqlKind before FUNCTIONS; each entry becomes an operator whose argument array
     * holds the translated operands in order.
     */
    private static final Map<SqlKind, String> ARITHMETIC = ImmutableMap.<SqlKind, String>builder()
            .put(SqlKind.PLUS, "$add")
            .put(SqlKind.MINUS, "$subtract")
            .put(SqlKind.TIMES, "$multiply")
            .put(SqlKind.DIVIDE, "$divide")
            .put(SqlKind.MOD, "$mod")
            .build();

    /**
     * Keyed by the upper-cased operator name, so a function is found whatever case its name has.
     * Each entry becomes an aggregation operator over the translated operands.
     */
    private static final Map<String, String> FUNCTIONS = ImmutableMap.<String, String>builder()
            .put("||", "$concat")
            .put("CONCAT", "$concat")
            .put("UPPER", "$toUpper")
            .put("LOWER", "$toLower")
            .put("CHAR_LENGTH", "$strLenCP")
            .put("CHARACTER_LENGTH", "$strLenCP")
            .put("ABS", "$abs")
            .put("CEIL", "$ceil")
            .put("FLOOR", "$floor")
            .build();

    /**
     * Maps an input column index to its PathRef; path consults it for every column reference.
     */
    private final IntFunction<PathRef> mInputs;

    /**
     * When false, match throws instead of falling back to $expr, and translateExpr accepts only
     * boolean conditions.
     */
    private final boolean mSupportsExpr;

    /**
     * @param theInputs      the document path of each input column
     * @param theSupportsExpr whether the server takes <code>$expr</code> in <code>$match</code> (MongoDB 3.6 on);
     *                        without it only conditions the query language can state are translated
     */
    public RexToMongoExprConverter(IntFunction<PathRef> theInputs, boolean theSupportsExpr) {
        mInputs = theInputs;
        mSupportsExpr = theSupportsExpr;
    }

    /**
     * The aggregation expression of a value; without <code>$expr</code> support, only a condition the query language
     * can state is accepted (its query document is returned).
     */
    public BsonValue translateExpr(RexNode theExpr) {
        final RexNode aExpr = expand(theExpr);
        // Without $expr, a value can only be stated as a query document, so only a BOOLEAN
        // expression is accepted here; any other type throws.
        if (!mSupportsExpr) {
            if (aExpr.getType().getSqlTypeName() != SqlTypeName.BOOLEAN) {
                throw unsupported(aExpr);
            }
            return translateMatch(aExpr);
        }
        return expr(aExpr);
    }

    /**
     * The query document of a <code>$match</code> stage keeping the rows for which the condition is true. Parts the
     * query language can't state go in <code>$expr</code> where the server supports it.
     */
    public BsonDocument translateMatch(RexNode theCondition) {
        // Translation starts unnegated; NOT nodes flip the flag as match descends.
        return match(expand(theCondition), false);
    }

    private static RexNode expand(RexNode theExpr) {
        // SEARCH (IN lists and ranges made by the simplifier) is read as its comparisons
        return RexUtil.expandSearch(REX_BUILDER, null, theExpr);
    }

    // ---- query language

    private BsonDocument match(RexNode e, boolean negate) {
        // The flag negate carries pending NOTs down the tree, so operators such as $ne or $nin are
        // chosen at the leaves rather than wrapping a whole sub-document in a negation.
        switch (e.getKind()) {
            case AND:
            case OR: {
                // De Morgan for a negated AND/OR
                final boolean aAnd = (e.getKind() == SqlKind.AND) != negate;
                final BsonArray aParts = new BsonArray();
                for (RexNode aOperand : ((RexCall) e).getOperands()) {
                    aParts.add(match(aOperand, negate));
                }
                return new BsonDocument(aAnd ? "$and" : "$or", aParts);
            }
            case NOT:
                return match(operand(e, 0), !negate);
            case LITERAL:
                if (((RexLiteral) e).isNull()) {
                    // unknown, negated or not, keeps no row
                    return new BsonDocument("_id", new BsonDocument("$exists", BsonBoolean.FALSE));
                }
                // TRUE unnegated or FALSE negated becomes the empty document, which matches every
                // document.
                if (e.isAlwaysTrue() != negate) {
                    return new BsonDocument();
                }
                // FALSE unnegated or TRUE negated gives the same no-match document as a null
                // literal.
                if (e.isAlwaysFalse() != negate) {
                    return new BsonDocument("_id", new BsonDocument("$exists", BsonBoolean.FALSE));
                }
                // A literal that is neither null nor a boolean constant falls through to the $expr
                // path below.
                break;
            case INPUT_REF:
                // A bare boolean column becomes {f: true}, or {f: false} when negated, so a null
                // or missing f matches in neither case, as SQL's NOT keeps unknown unknown.
                return new BsonDocument(path(e), negate ? BsonBoolean.FALSE : BsonBoolean.TRUE);
            case IS_NULL:
            case IS_NOT_NULL:
                // Only a plain column has a query form; IS NULL of any other expression goes to
                // $expr.
                if (isRef(operand(e, 0))) {
                    // {f: null} matches a null or missing f
                    final boolean aIsNull = (e.getKind() == SqlKind.IS_NULL) != negate;
                    // Negation swaps the tests: NOT (f IS NULL) becomes {f: {$ne: null}}, which
                    // also rejects a missing f.
                    return new BsonDocument(path(operand(e, 0)), aIsNull ? BsonNull.VALUE : new BsonDocument("$ne", BsonNull.VALUE));
                }
                break;
            case LIKE:
                // Only a two-operand LIKE, with no ESCAPE clause, on a column with a literal
                // pattern has a query form.
                if (isRef(operand(e, 0)) && operand(e, 1) instanceof RexLiteral && ((RexCall) e).getOperands().size() == 2) {
                    final BsonDocument aRegex = new BsonDocument("$regex", new BsonString(likeToRegex(operand(e, 1))))
                            .append("$options", new BsonString("s"));
                    // On its own, $not would also match a null or missing field; adding $ne null
                    // keeps NOT LIKE unknown there, as in SQL.
                    return new BsonDocument(path(operand(e, 0)), negate
                                                                 ? new BsonDocument("$not", aRegex).append("$ne", BsonNull.VALUE)
                                                                 : aRegex);
                }
                break;
            default:
                // matchComparison returns null when the operands are not a column and a non-null
                // literal; the node then falls through to $expr.
                if (COMPARISONS.containsKey(e.getKind())) {
                    final BsonDocument aMatch = matchComparison((RexCall) e, negate);
                    if (aMatch != null) {
                        return aMatch;
                    }
                }
        }
        // Without $expr support, anything not handled above cannot be translated.
        if (!mSupportsExpr) {
            throw unsupported(e);
        }
        return new BsonDocument("$expr", condition(e, negate));
    }

    /**
     * <code>field OP literal</code> in the query language, or null when the operands are not a field and a literal.
     */
    private BsonDocument matchComparison(RexCall theCall, boolean negate) {
        // A literal on the left is moved to the right and the operator is reversed, so 5 < f
        // becomes f > 5.
        SqlKind aKind = theCall.getKind();
        RexNode aLeft = theCall.getOperands().get(0);
        RexNode aRight = theCall.getOperands().get(1);
        if (aLeft instanceof RexLiteral && isRef(aRight)) {
            final RexNode aTmp = aLeft;
            aLeft = aRight;
            aRight = aTmp;
            aKind = aKind.reverse();
        }
        // A comparison with a null literal, or between two expressions, is left to the $expr path.
        if (!isRef(aLeft) || !(aRight instanceof RexLiteral) || ((RexLiteral) aRight).isNull()) {
            return null;
        }
        if (negate) {
            // Negation is folded into the operator, so NOT (f < 5) becomes f >= 5, and neither
            // form matches a null f.
            aKind = aKind.negateNullSafe();
        }
        final BsonValue aValue = literal((RexLiteral) aRight);
        final BsonDocument aTest;
        // For example, f <> 5 becomes {f: {$nin: [5, null]}}, which rejects 5, null and a missing
        // f.
        if (aKind == SqlKind.NOT_EQUALS) {
            // a missing or null field is not different from anything
            aTest = new BsonDocument("$nin", new BsonArray(java.util.Arrays.asList(aValue, BsonNull.VALUE)));
        }
        else {
            // $lt & co. compare values of the same type only, so null and missing never match
            aTest = new BsonDocument(COMPARISONS.get(aKind), aValue);
        }
        return new BsonDocument(path(aLeft), aTest);
    }

    // ---- aggregation expressions

    /**
     * A condition as an aggregation expression that is true only where the SQL condition is true.
     */
    private BsonValue condition(RexNode e, boolean negate) {
        // Mirrors match in aggregation form, which is needed wherever the query language has no
        // equivalent, and pushes NOT down the same way.
        switch (e.getKind()) {
            case AND:
            case OR: {
                final boolean aAnd = (e.getKind() == SqlKind.AND) != negate;
                final BsonArray aParts = new BsonArray();
                for (RexNode aOperand : ((RexCall) e).getOperands()) {
                    aParts.add(condition(aOperand, negate));
                }
                return new BsonDocument(aAnd ? "$and" : "$or", aParts);
            }
            case NOT:
                return condition(operand(e, 0), !negate);
            case IS_NULL:
            case IS_NOT_NULL: {
                // null and missing sort below every other value
                final boolean aIsNull = (e.getKind() == SqlKind.IS_NULL) != negate;
                // For example, f IS NULL becomes {$lte: ["$f", null]}, and the negated form uses
                // $gt, which is false for a missing or null f.
                return call(aIsNull ? "$lte" : "$gt", expr(operand(e, 0)), BsonNull.VALUE);
            }
            default:
                if (COMPARISONS.containsKey(e.getKind())) {
                    // Each operand must sort above null before the comparison counts. For example,
                    // a = b becomes {$and: [{$gt: ["$a", null]}, {$gt: ["$b", null]}, {$eq: ["$a",
                    // "$b"]}]}.
                    final SqlKind aKind = negate ? e.getKind().negateNullSafe() : e.getKind();
                    final BsonArray aParts = new BsonArray();
                    for (RexNode aOperand : ((RexCall) e).getOperands()) {
                        aParts.add(call("$gt", expr(aOperand), BsonNull.VALUE));
                    }
                    aParts.add(call(COMPARISONS.get(aKind), expr(operand(e, 0)), expr(operand(e, 1))));
                    return new BsonDocument("$and", aParts);
                }
                // Any other boolean-valued expression is compared with true or false, so a null
                // result makes both the plain and the negated form false.
                final BsonValue aValue = expr(e);
                if (negate && e.getKind() == SqlKind.LIKE) {
                    // a null or missing input leaves the negation unknown
                    return new BsonDocument("$and", new BsonArray(java.util.Arrays.asList(
                            call("$gt", expr(operand(e, 0)), BsonNull.VALUE), call("$eq", aValue, BsonBoolean.FALSE))));
                }
                return negate ? call("$eq", aValue, BsonBoolean.FALSE) : call("$eq", aValue, BsonBoolean.TRUE);
        }
    }

    /**
     * A column reference becomes the "$path" string that aggregation reads as a field value.
     */
    private BsonValue expr(RexNode e) {
        if (e instanceof RexInputRef) {
            return new BsonString("$" + path(e));
        }
        // Only string literals need the $literal wrapper; other BSON values are never read as
        // field paths.
        if (e instanceof RexLiteral) {
            final BsonValue aValue = literal((RexLiteral) e);
            // a string that starts with $ would be read as a field path
            return aValue.isString() && aValue.asString().getValue().startsWith("$")
                   ? new BsonDocument("$literal", aValue)
                   : aValue;
        }
        if (!(e instanceof RexCall)) {
            throw unsupported(e);
        }
        final RexCall aCall = (RexCall) e;
        switch (e.getKind()) {
            case AND:
            case OR:
            case NOT:
            case IS_NULL:
            case IS_NOT_NULL:
                // Boolean operators are written through condition, so a null operand yields false
                // rather than null.
                return condition(e, false);
            case CASE: {
                // CASE WHEN c1 THEN v1 WHEN c2 THEN v2 ELSE v3 END, from the last branch up
                final List<RexNode> aOps = aCall.getOperands();
                // The ELSE value, which is the last operand, is the innermost result. With five
                // operands, i takes the values 2 and then 0, so the WHEN at index 0 wraps the
                // $cond built for index 2.
                BsonValue aResult = expr(aOps.get(aOps.size() - 1));
                for (int i = aOps.size() - 3; i >= 0; i -= 2) {
                    aResult = new BsonDocument("$cond", new BsonArray(java.util.Arrays.asList(condition(aOps.get(i), false), expr(aOps.get(i + 1)), aResult)));
                }
                return aResult;
            }
            case COALESCE: {
                final List<RexNode> aOps = aCall.getOperands();
                // For example, COALESCE(a, b, c) becomes {$ifNull: ["$a", {$ifNull: ["$b",
                // "$c"]}]}.
                BsonValue aResult = expr(aOps.get(aOps.size() - 1));
                for (int i = aOps.size() - 2; i >= 0; i--) {
                    aResult = call("$ifNull", expr(aOps.get(i)), aResult);
                }
                return aResult;
            }
            case MINUS_PREFIX:
                // Unary minus is written as multiplication by -1.
                return call("$multiply", expr(aCall.getOperands().get(0)), new BsonInt32(-1));
            case PLUS_PREFIX:
                return expr(aCall.getOperands().get(0));
            case LIKE:
                if (aCall.getOperands().size() == 2 && aCall.getOperands().get(1) instanceof RexLiteral) {
                    return new BsonDocument("$regexMatch", new BsonDocument("input", expr(aCall.getOperands().get(0)))
                            .append("regex", new BsonString(likeToRegex(aCall.getOperands().get(1))))
                            .append("options", new BsonString("s")));
                }
                throw unsupported(e);
            default:
                if (COMPARISONS.containsKey(e.getKind())) {
                    return condition(e, false);
                }
                // The arithmetic kinds are tried first; otherwise the operator's name selects a
                // function. A node matching neither throws.
                String aOperator = ARITHMETIC.get(e.getKind());
                if (aOperator == null) {
                    aOperator = FUNCTIONS.get(aCall.getOperator().getName().toUpperCase());
                }
                if (aOperator == null) {
                    throw unsupported(e);
                }
                final BsonArray aArgs = new BsonArray();
                for (RexNode aOperand : aCall.getOperands()) {
                    aArgs.add(expr(aOperand));
                }
                final BsonDocument aResult = new BsonDocument(aOperator, aArgs);
                // integer division truncates toward zero
                return e.getKind() == SqlKind.DIVIDE && SqlTypeName.INT_TYPES.contains(e.getType().getSqlTypeName())
                       ? new BsonDocument("$trunc", aResult)
                       : aResult;
        }
    }

    /**
     * Builds the two-argument operator form {op: [left, right]}, which the comparison and $ifNull
     * operators use.
     */
    private static BsonDocument call(String theOperator, BsonValue theLeft, BsonValue theRight) {
        return new BsonDocument(theOperator, new BsonArray(java.util.Arrays.asList(theLeft, theRight)));
    }

    // ---- operands

    private static boolean isRef(RexNode theNode) {
        return theNode instanceof RexInputRef;
    }

    private static RexNode operand(RexNode theCall, int theIndex) {
        return ((RexCall) theCall).getOperands().get(theIndex);
    }

    private String path(RexNode theRef) {
        // A node that is already a PathRef is used as it is; any other reference is looked up by
        // its column index.
        final RexNode aRef = theRef instanceof PathRef ? theRef : mInputs.apply(((RexInputRef) theRef).getIndex());
        return ((PathRef) aRef).getPathString();
    }

    /**
     * SQL LIKE pattern to an anchored regular expression: % is .*, _ is one character, the rest is quoted.
     */
    private static String likeToRegex(RexNode thePattern) {
        // For example, 'a.b%' becomes ^\Qa.b\E.*$. Callers add the s option, so . and .* also
        // match line breaks.
        final String aPattern = ((RexLiteral) thePattern).getValueAs(String.class);
        final StringBuilder aRegex = new StringBuilder("^");
        final StringBuilder aText = new StringBuilder();
        for (char c : aPattern.toCharArray()) {
            if (c == '%' || c == '_') {
                if (aText.length() > 0) {
                    aRegex.append(Pattern.quote(aText.toString()));
                    aText.setLength(0);
                }
                aRegex.append(c == '%' ? ".*" : ".");
            }
            else {
                aText.append(c);
            }
        }
        if (aText.length() > 0) {
            aRegex.append(Pattern.quote(aText.toString()));
        }
        return aRegex.append('$').toString();
    }

    /**
     * The BSON value of a literal: dates and timestamps as BSON dates.
     */
    static BsonValue literal(RexLiteral theLiteral) {
        // A null literal maps to BSON null whatever its SQL type.
        if (theLiteral.isNull()) {
            return BsonNull.VALUE;
        }
        switch (theLiteral.getType().getSqlTypeName()) {
            case BOOLEAN:
                return BsonBoolean.valueOf(theLiteral.getValueAs(Boolean.class));
            case TINYINT:
            case SMALLINT:
            case INTEGER:
                return new BsonInt32(theLiteral.getValueAs(Integer.class));
            case BIGINT:
                return new BsonInt64(theLiteral.getValueAs(Long.class));
            case DECIMAL: {
                final BigDecimal aDecimal = theLiteral.getValueAs(BigDecimal.class);
                // A whole DECIMAL within the long range becomes an Int64, so 10.00 gives 10, while
                // 1.5, or a value beyond the long range, keeps its precision as Decimal128.
                if (aDecimal.stripTrailingZeros().scale() <= 0 && aDecimal.abs().compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0) {
                    return new BsonInt64(aDecimal.longValue());
                }
                return new BsonDecimal128(new Decimal128(aDecimal));
            }
            case FLOAT:
            case REAL:
            case DOUBLE:
                return new BsonDouble(theLiteral.getValueAs(Double.class));
            case CHAR:
            case VARCHAR:
                // Only the string value of the NlsString is kept; its charset and collation are
                // dropped.
                return new BsonString(theLiteral.getValueAs(NlsString.class).getValue());
            case DATE:
                // Dates and timestamps become BSON dates counted in milliseconds since the epoch.
                return new BsonDateTime(theLiteral.getValueAs(DateString.class).getMillisSinceEpoch());
            case TIMESTAMP:
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                return new BsonDateTime(theLiteral.getValueAs(TimestampString.class).getMillisSinceEpoch());
            default:
                // Types with no case here, such as intervals or binary, cannot be translated.
                throw unsupported(theLiteral);
        }
    }

    private static UnsupportedTranslation unsupported(RexNode theNode) {
        // The message includes the node's own text so that the failing expression can be
        // identified.
        return new UnsupportedTranslation("Unsupported MongoDB expression: " + theNode);
    }
}
