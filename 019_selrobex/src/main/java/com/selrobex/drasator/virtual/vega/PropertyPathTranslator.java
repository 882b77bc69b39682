/*
 * Turns a path query relating a start and an end variable into a recursive relational expression.
 * The expression is a union of an initial projection of the query's start and end fields into
 * numbered columns with a join of the query against a scan of the expression itself. buildRelQuery
 * builds and stores that union, then returns a query over the self-scan whose variables are
 * rebound to the numbered columns. When minLength is zero, the start is constant and the end is
 * variable, it also unions in a literal row in which the start reaches itself. getTableExpr works
 * only after buildRelQuery.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.virtual.R2RMLUtils;
import com.selrobex.drasator.virtual.vega.calcite.EmptySchema;
import com.selrobex.drasator.virtual.vega.calcite.TableExpressionQuery;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import eu.raltefen.api.mapping.TermMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.calcite.plan.RelOptAbstractTable;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeFamily;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.tools.RelBuilder;
import org.apache.commons.lang3.mutable.MutableObject;
import org.openrdf.model.IRI;
import org.openrdf.model.Value;

/**
 * Translate property paths into their equivalent recursive query expression.
 */
class PropertyPathTranslator {
    /**
     * These three names are passed through the context's normalization for unquoted field names
     * before they are used as column and table names.
     */
    private final String START_FIELD_PREFIX;
    private final String END_FIELD_PREFIX;
    private final String TABLE_EXPR_NAME;

    private final RelBuilderContext mRelBldCtx;
    private final Variable mPathStart;
    private final Variable mPathEnd;
    private final RelQuery mPathQuery;
    /**
     * Start field i pairs with end field i throughout; the join condition and the column numbering
     * both rely on this position.
     */
    private final List<String> mStartFields;
    private final List<String> mEndFields;
    private final RelDataType mTableExprType;
    private TableExpressionQuery mTableExpr;

    PropertyPathTranslator(final RelBuilderContext relBldCtx,
                           final RelQuery pathQuery,
                           final Variable pathStart,
                           final Variable pathEnd) {
        this.mRelBldCtx = relBldCtx;
        this.mPathStart = pathStart;
        this.mPathEnd = pathEnd;
        this.mPathQuery = pathQuery;

        START_FIELD_PREFIX = mRelBldCtx.normalizeUnquotedFieldName("PP_START_");
        END_FIELD_PREFIX = mRelBldCtx.normalizeUnquotedFieldName("PP_END_");
        TABLE_EXPR_NAME = mRelBldCtx.normalizeUnquotedFieldName("PP");

        mStartFields = getFieldNamesForVariable(mPathStart);
        mEndFields = getFieldNamesForVariable(mPathEnd);
        // Equal counts are required so every start column has an end column to join with.
        Preconditions.checkState(mStartFields.size() == mEndFields.size());
        mTableExprType = buildTableExprType();
    }

    private List<String> getFieldNamesForVariable(Variable v) {
        TermMap termMap = mPathQuery.getVarBindings().get(v);
        return R2RMLUtils.termMapFields(termMap).collect(Collectors.toList());
    }

    /**
     * The row type lists PP_START_0 to PP_START_n-1 and then PP_END_0 to PP_END_n-1, with types
     * copied from the path query's row; start fields [ID] and end fields [PARENT_ID] give two
     * columns, typed like ID and PARENT_ID.
     */
    private RelDataType buildTableExprType() {
        RelDataTypeFactory.FieldInfoBuilder aBuilder =
                mPathQuery.getRelNode().getCluster().getTypeFactory().builder();
        RelDataType pathQueryRowType = mPathQuery.getRelNode().getRowType();

        for (int i = 0; i < mStartFields.size(); i++) {
            RelDataType startFieldType = pathQueryRowType.getField(mStartFields.get(i), true, false).getType();
            aBuilder.add(START_FIELD_PREFIX + i, startFieldType);
        }
        // Bounded by the start count, which the constructor checked is equal to the end count.
        for (int i = 0; i < mStartFields.size(); i++) {
            RelDataType endFieldType = pathQueryRowType.getField(mEndFields.get(i), true, false).getType();
            aBuilder.add(END_FIELD_PREFIX + i, endFieldType);
        }

        return aBuilder.build();
    }

    /**
     * The RelBuilder is used as a stack: the initial select is left on it, the recursive branch is
     * pushed above it, and union(true) then combines the top two entries as UNION ALL.
     */
    RelQuery buildRelQuery(final Value startNode, Value endNode, long minLength) {
        BiFunction<Integer, String, Stream<String>> numberedFields = (n, prefix) ->  IntStream.range(0, n).mapToObj(i -> prefix + i);
        RelBuilder rb = mRelBldCtx.mRelBuilder;
        List<RexNode> fields;
        List<String> fieldNames;
        RexNode aEquals;

        // Build initial select
        rb.push(mPathQuery.getRelNode());
        fields = mStartFields.stream().map(rb::field).collect(Collectors.toList());
        fields.addAll(Lists.transform(mEndFields, f -> rb.field(f)));
        fieldNames = new ArrayList<>();
        numberedFields.apply(mStartFields.size(), START_FIELD_PREFIX).forEach(fieldNames::add);
        numberedFields.apply(mEndFields.size(), END_FIELD_PREFIX).forEach(fieldNames::add);
        // With a constant start, only rows whose start matches it seed the recursion.
        if (startNode != null) {
            rb.filter(Comparisons.buildConstantConstraint(mRelBldCtx, startNode, mPathQuery.getVarBindings().get(mPathStart)));
        }
        rb.project(fields, fieldNames);

        // Build union of initial select with recursive items
        ExprTableScan exprTableScan = new ExprTableScan(mRelBldCtx.getCluster(), TABLE_EXPR_NAME, mTableExprType);
        // This first join is built only so that rb.field can resolve columns of both inputs while
        // the equality condition is formed; rb.build() below pops it again.
        rb.push(mPathQuery.getRelNode())
                .push(exprTableScan)
                .join(JoinRelType.INNER);

        // Each path query start field must equal the matching PP_END column, so one more step
        // extends a path already found, for example START_A = PP_END_0 AND START_B = PP_END_1;
        // with no fields the Optional is empty and get() throws.
        aEquals = IntStream.range(0, mEndFields.size())
                .mapToObj(n -> rb.equals(rb.field(mStartFields.get(n)), rb.field(END_FIELD_PREFIX + n)))
                .reduce((l,r) -> rb.and(l,r))
                .get();
        rb.build();
        // The recursive row keeps the original PP_START columns and takes the new end from the
        // path query, which gives (original start, next end).
        List<String> projection = new ArrayList<>();
        numberedFields.apply(mStartFields.size(), START_FIELD_PREFIX).forEach(projection::add);
        projection.addAll(mEndFields);
        rb.push(mPathQuery.getRelNode())
                .push(exprTableScan)
                .join(JoinRelType.INNER, aEquals)
                .project(projection.stream().map(rb::field).collect(Collectors.toList()))
                    .union(true);

        // Save the table expression for later use in query translation.
        RelNode tableExpressionQuery = rb.build();
        // The union is stored under TABLE_EXPR_NAME with the column names of mTableExprType.
        mTableExpr = new TableExpressionQuery(tableExpressionQuery, TABLE_EXPR_NAME, mTableExprType.getFieldNames());

        // The returned query reads the self-scan rather than the union.
        RelQuery rq = scanOverIterativeRelation(startNode, endNode, exprTableScan);
        if (minLength == 0) {
            rq = addReflexivity(rq, startNode, endNode);
        }
        return rq;
    }

    /**
     * Matches the start node's string against the end template and, for each output field, takes
     * the value captured under that field name, or null if the template has no placeholder for it;
     * numeric SQL families become BigDecimal literals, which throws on non-numeric text, and all
     * other families become string literals; if there is no match, the result is empty.
     */
    private Optional<Stream<Value>> valuesForTemplate(final Value startNode,
                                                      final TermMap endVarTermMap,
                                                      final List<RelDataTypeField> fields) {
        UriTemplate aUriTemplate = new UriTemplate(endVarTermMap.getTemplateString(), false);
        return aUriTemplate.match(startNode.stringValue()).map(subst -> fields.stream().map(f -> {
            String extractedString = subst.get(f.getName());
            if (extractedString == null) {
                return null;
            }
            RelDataTypeFamily relFam = f.getType().getFamily();
            Preconditions.checkArgument(relFam instanceof SqlTypeFamily);
            switch ((SqlTypeFamily) relFam) {
                case NUMERIC:
                case APPROXIMATE_NUMERIC:
                case EXACT_NUMERIC:
                case INTEGER:
                    return Values.literal(new BigDecimal(extractedString));
                default:
                    return Values.literal(extractedString);
            }
        }));
    }

    /**
     * Without a constant start this throws; when the end is also constant it returns rq unchanged,
     * otherwise it unions rq with one literal row in which the end columns hold values derived
     * from the start node.
     */
    private RelQuery addReflexivity(RelQuery rq, final Value startNode, final Value endNode) {
        if (startNode == null) {
            throw new IllegalArgumentException("Virtual graph queries using zero or more property paths must include a constant start node");
        } else if (endNode != null) {
            return rq;
        }

        Preconditions.checkArgument(startNode instanceof IRI,
                                    "Start node must be an IRI for virtual graph queries using zero or more property paths");

        Stream<Value> values;
        TermMap endVarTermMap = rq.getVarBindings().get(mPathEnd);
        // rq was built over the self-scan, so these fields are the numbered columns, and rq's end
        // term map was already rewritten to those same names, so template placeholders and column
        // names line up.
        List<RelDataTypeField> fields = rq.getRelNode().getRowType().getFieldList();

        switch (R2RMLUtils.termMapType(endVarTermMap)) {
            case TEMPLATE:
                values = valuesForTemplate(startNode, endVarTermMap, fields)
                        .orElseThrow(() -> new IllegalArgumentException("Unmatched template"));
                break;
            case COLUMN:
                List<String> endColumns = R2RMLUtils.termMapFields(endVarTermMap).collect(Collectors.toList());
                // The start node goes in each column that the end term map reads, and every other
                // column gets null.
                values = fields.stream().map(f -> endColumns.contains(f.getName()) ? startNode : null);
                break;
            case COALESCING:
                // The visitor sets the values only for a column alternative or for a template that
                // matches; a later visit replaces an earlier value, and if nothing is set, control
                // reaches the throw below.
                MutableObject<Stream<Value>> valuesRef = new MutableObject<>();
                ((CoalescingTermMap) endVarTermMap).accept(new CoalescingTermMap.Visitor() {
                    @Override
                    public void visitColumn(TermMap t) {
                        valuesRef.setValue(Stream.of(startNode));
                    }

                    @Override
                    public void visitTemplate(TermMap t) {
                        valuesForTemplate(startNode, t, fields).ifPresent(valuesRef::setValue);
                    }
                });
                if (valuesRef.getValue() != null) {
                    values = valuesRef.getValue();
                    break;
                }
                // no usable values: falls through to the unsupported case
            default:
                throw new IllegalArgumentException(
                        "Unsupported predicate mapping in virtual graph property path query: " + endVarTermMap);
        }

        // The lambda below needs an effectively final variable.
        final Stream<Value> finalValues = values;

        // The literal row uses rq's field names, so it is union-compatible with rq's node and is
        // combined as UNION ALL.
        return mRelBldCtx.transformRelNode(rq, rb -> rb.push(ValuesTranslator
                                                                     .buildLiteralSelect(mRelBldCtx, finalValues,
                                                                                         Lists.transform(fields,
                                                                                                         f -> f.getName())))
                .union(true));
    }

    /**
     * Rewrites the path query's term maps so they read the numbered columns instead of the
     * original fields; PARENT_ID in end position becomes PP_END_0, and a name used in both start
     * and end positions keeps its end mapping because that put runs later.
     */
    private RelQuery scanOverIterativeRelation(final Value startNode, final Value endNode, ExprTableScan theExprTableScan) {
        RelQuery.RelQueryBuilder aRelQueryBuilder = new RelQuery.RelQueryBuilder(mRelBldCtx).relNode(theExprTableScan);

        Map<String, String> pathFieldToExprFieldMapping = new HashMap<>();
        IntStream.range(0, mStartFields.size())
                 .forEach((n) -> pathFieldToExprFieldMapping.put(mStartFields.get(n), START_FIELD_PREFIX + n));
        IntStream.range(0, mEndFields.size())
                 .forEach((n) -> pathFieldToExprFieldMapping.put(mEndFields.get(n), END_FIELD_PREFIX + n));

        UnaryOperator<TermMap> fixFields = (t) -> R2RMLUtils.replaceFieldNames(t, pathFieldToExprFieldMapping);

        // A constant start was already applied as a filter on the initial select, so it is neither
        // bound nor constrained here.
        if (startNode == null) {
            aRelQueryBuilder.bind(mPathStart, fixFields.apply(mPathQuery.getVarBindings().get(mPathStart)));
        }
        if (endNode == null) {
            aRelQueryBuilder.bind(mPathEnd, fixFields.apply(mPathQuery.getVarBindings().get(mPathEnd)));
        }
        // A constant end is applied as a constraint over the self-scan instead of becoming a
        // binding.
        if (endNode != null) {
            aRelQueryBuilder.constrain(Expressions.constant(endNode),
                                       fixFields.apply(mPathQuery.getVarBindings().get(mPathEnd)));
        }
        return aRelQueryBuilder.build(true);
    }


    /**
     * Fails with IllegalStateException until buildRelQuery has stored the expression.
     */
    TableExpressionQuery getTableExpr() {
        Preconditions.checkState(mTableExpr != null,
                                 "Table expression is only available after buildRelQuery() is called");
        return mTableExpr;
    }

    /**
     * A table scan leaf backed by an abstract table in the empty schema; it carries only a name
     * and a row type.
     */
    static class ExprTableScan extends TableScan {
        protected ExprTableScan(RelOptCluster cluster, String tableName, RelDataType rowType) {
            super(cluster, RelTraitSet.createEmpty(), new RelOptAbstractTable(EmptySchema.INSTANCE, tableName, rowType){});
        }
    }
}
