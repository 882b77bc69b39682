package com.selrobex.drasator.virtual.vega.elasticsearch.calcite;

import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;
import com.selrobex.drasator.virtual.vega.elasticsearch.calcite.QueryBuilders.BoolQueryBuilder;
import com.selrobex.drasator.virtual.vega.elasticsearch.calcite.QueryBuilders.QueryBuilder;
import com.selrobex.drasator.virtual.vega.elasticsearch.calcite.QueryBuilders.RangeQueryBuilder;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.util.DateString;
import org.apache.calcite.util.TimestampString;

/**
 * Turns a filter condition over the columns of an Elasticsearch table into a query clause that matches exactly the
 * rows for which the condition is true (SQL's rule: a comparison with a missing field is not true). Conditions with
 * no exact clause (computed operands, negated compound conditions, comparisons on analysed <code>text</code> fields,
 * ...) throw {@link UnsupportedTranslation}.
 */
class PredicateAnalyzer {

    private static final RexBuilder REX_BUILDER = new RexBuilder(new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT));

    /**
     * The format of the values written for date and timestamp literals.
     */
    private static final String EPOCH_MILLIS = "epoch_millis";

    private final List<String> fieldNames;

    private final Map<String, String> fieldsTypes;

    /**
     * @param fieldNames  the Elasticsearch field of each input column, by position
     * @param fieldsTypes the Elasticsearch type of the fields where known
     */
    PredicateAnalyzer(List<String> fieldNames, Map<String, String> fieldsTypes) {
        this.fieldNames = fieldNames;
        this.fieldsTypes = fieldsTypes;
    }

    QueryBuilder analyze(RexNode expression) throws UnsupportedTranslation {
        // SEARCH (IN lists and ranges made by the simplifier) is read as its comparisons
        final RexNode aExpr = RexUtil.expandSearch(REX_BUILDER, null, expression);
        return translate(aExpr);
    }

    private QueryBuilder translate(RexNode e) {
        switch (e.getKind()) {
            case LITERAL:
                if (e.isAlwaysTrue()) {
                    return QueryBuilders.matchAll();
                }
                if (e.isAlwaysFalse()) {
                    return QueryBuilders.boolQuery().mustNot(QueryBuilders.matchAll());
                }
                throw unsupported(e);
            case INPUT_REF:
                // a boolean column used as a condition
                return QueryBuilders.termQuery(field(e), true);
            case AND: {
                final BoolQueryBuilder aBool = QueryBuilders.boolQuery();
                for (RexNode aOperand : ((RexCall) e).getOperands()) {
                    aBool.must(translate(aOperand));
                }
                return aBool;
            }
            case OR: {
                final BoolQueryBuilder aBool = QueryBuilders.boolQuery();
                for (RexNode aOperand : ((RexCall) e).getOperands()) {
                    aBool.should(translate(aOperand));
                }
                return aBool;
            }
            case NOT:
                return translateNot(((RexCall) e).getOperands().get(0));
            case IS_NULL:
                return QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(field(operand(e, 0))));
            case IS_NOT_NULL:
                return QueryBuilders.existsQuery(field(operand(e, 0)));
            case EQUALS:
            case NOT_EQUALS:
            case LESS_THAN:
            case LESS_THAN_OR_EQUAL:
            case GREATER_THAN:
            case GREATER_THAN_OR_EQUAL:
                return translateComparison((RexCall) e);
            case LIKE:
                return translateLike((RexCall) e);
            default:
                throw unsupported(e);
        }
    }

    /**
     * Negates a condition on one field: the field must be there and the condition false. A negated condition over
     * several fields could be true with one of them missing, which no clause expresses; it is refused.
     */
    private QueryBuilder translateNot(RexNode theOperand) {
        switch (theOperand.getKind()) {
            case IS_NULL:
                return QueryBuilders.existsQuery(field(operand(theOperand, 0)));
            case IS_NOT_NULL:
                return QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(field(operand(theOperand, 0))));
            case INPUT_REF:
                return QueryBuilders.termQuery(field(theOperand), false);
            case EQUALS:
            case NOT_EQUALS:
            case LESS_THAN:
            case LESS_THAN_OR_EQUAL:
            case GREATER_THAN:
            case GREATER_THAN_OR_EQUAL:
            case LIKE: {
                final String aField = field(refOperand((RexCall) theOperand));
                return QueryBuilders.boolQuery()
                                    .must(QueryBuilders.existsQuery(aField))
                                    .mustNot(translate(theOperand));
            }
            default:
                throw unsupported(theOperand);
        }
    }

    private QueryBuilder translateComparison(RexCall theCall) {
        SqlKind aKind = theCall.getKind();
        RexNode aLeft = theCall.getOperands().get(0);
        RexNode aRight = theCall.getOperands().get(1);
        if (aLeft instanceof RexLiteral && isRef(aRight)) {
            // 5 < x is x > 5
            final RexNode aTmp = aLeft;
            aLeft = aRight;
            aRight = aTmp;
            aKind = aKind.reverse();
        }
        if (!isRef(aLeft) || !(aRight instanceof RexLiteral)) {
            throw unsupported(theCall);
        }
        final String aField = field(aLeft);
        if ("text".equals(fieldsTypes.get(aField))) {
            // analysed text is searched by its terms, not by its whole value
            throw unsupported(theCall);
        }
        final RexLiteral aLiteral = (RexLiteral) aRight;
        final Object aValue = value(aLiteral);
        final boolean aIsDate = isDate(aLiteral);

        switch (aKind) {
            case EQUALS:
                return equalTo(aField, aValue, aIsDate);
            case NOT_EQUALS:
                return QueryBuilders.boolQuery()
                                    .must(QueryBuilders.existsQuery(aField))
                                    .mustNot(equalTo(aField, aValue, aIsDate));
            default:
                final RangeQueryBuilder aRange = QueryBuilders.rangeQuery(aField);
                switch (aKind) {
                    case LESS_THAN:
                        aRange.lt(aValue);
                        break;
                    case LESS_THAN_OR_EQUAL:
                        aRange.lte(aValue);
                        break;
                    case GREATER_THAN:
                        aRange.gt(aValue);
                        break;
                    default:
                        aRange.gte(aValue);
                        break;
                }
                return aIsDate ? aRange.format(EPOCH_MILLIS) : aRange;
        }
    }

    /**
     * The field equals the value: a date or timestamp (epoch milliseconds) as a one-point range, else a term.
     */
    private static QueryBuilder equalTo(String theField, Object theValue, boolean theIsDate) {
        return theIsDate
               ? QueryBuilders.rangeQuery(theField).gte(theValue).lte(theValue).format(EPOCH_MILLIS)
               : QueryBuilders.termQuery(theField, theValue);
    }

    /**
     * <code>x LIKE 'a%b_'</code> is the wildcard query <code>a*b?</code>; a LIKE with an ESCAPE clause is refused.
     */
    private QueryBuilder translateLike(RexCall theCall) {
        if (theCall.getOperands().size() != 2 || !isRef(theCall.getOperands().get(0))
            || !(theCall.getOperands().get(1) instanceof RexLiteral)) {
            throw unsupported(theCall);
        }
        final String aField = field(theCall.getOperands().get(0));
        if ("text".equals(fieldsTypes.get(aField))) {
            throw unsupported(theCall);
        }
        final String aPattern = ((RexLiteral) theCall.getOperands().get(1)).getValueAs(String.class);
        final StringBuilder aWildcard = new StringBuilder();
        for (char c : aPattern.toCharArray()) {
            switch (c) {
                case '%':
                    aWildcard.append('*');
                    break;
                case '_':
                    aWildcard.append('?');
                    break;
                case '*':
                case '?':
                case '\\':
                    aWildcard.append('\\').append(c);
                    break;
                default:
                    aWildcard.append(c);
            }
        }
        return QueryBuilders.wildcardQuery(aField, aWildcard.toString());
    }

    private static boolean isRef(RexNode theNode) {
        return theNode instanceof RexInputRef;
    }

    private static RexNode refOperand(RexCall theCall) {
        for (RexNode aOperand : theCall.getOperands()) {
            if (isRef(aOperand)) {
                return aOperand;
            }
        }
        throw unsupported(theCall);
    }

    private static RexNode operand(RexNode theCall, int theIndex) {
        return ((RexCall) theCall).getOperands().get(theIndex);
    }

    private String field(RexNode theNode) {
        if (!isRef(theNode)) {
            throw unsupported(theNode);
        }
        final int aIndex = ((RexInputRef) theNode).getIndex();
        if (aIndex >= fieldNames.size()) {
            throw unsupported(theNode);
        }
        return fieldNames.get(aIndex);
    }

    private static boolean isDate(RexLiteral theLiteral) {
        switch (theLiteral.getType().getSqlTypeName()) {
            case DATE:
            case TIMESTAMP:
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                return true;
            default:
                return false;
        }
    }

    /**
     * The JSON value of a literal: dates and timestamps as epoch milliseconds.
     */
    private static Object value(RexLiteral theLiteral) {
        if (theLiteral.isNull()) {
            // a comparison with NULL is never true; the simplifier normally removes it
            throw unsupported(theLiteral);
        }
        switch (theLiteral.getType().getSqlTypeName()) {
            case BOOLEAN:
                return theLiteral.getValueAs(Boolean.class);
            case TINYINT:
            case SMALLINT:
            case INTEGER:
            case BIGINT:
            case DECIMAL: {
                final BigDecimal aDecimal = theLiteral.getValueAs(BigDecimal.class);
                return aDecimal.stripTrailingZeros().scale() <= 0 ? (Object) aDecimal.longValueExact() : aDecimal;
            }
            case FLOAT:
            case REAL:
            case DOUBLE:
                return theLiteral.getValueAs(Double.class);
            case CHAR:
            case VARCHAR:
                return theLiteral.getValueAs(String.class);
            case DATE:
                return theLiteral.getValueAs(DateString.class).getMillisSinceEpoch();
            case TIMESTAMP:
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                return theLiteral.getValueAs(TimestampString.class).getMillisSinceEpoch();
            default:
                throw unsupported(theLiteral);
        }
    }

    private static UnsupportedTranslation unsupported(RexNode theNode) {
        return new UnsupportedTranslation("Unsupported Elasticsearch filter expression: " + theNode);
    }
}
