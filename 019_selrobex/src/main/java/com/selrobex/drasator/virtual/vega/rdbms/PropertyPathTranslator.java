/*
 * Translates one step of a property path, given as a relational query between a start and an end
 * variable, into a recursive Calcite table expression and a query that scans it. The constructor
 * derives the expression's row type (start columns, then end columns) and maps the step's field
 * references onto those columns. buildRelQuery builds the expression as the first step unioned
 * with computed paths joined to one more step, stores it for getTableExpr, and returns a scan over
 * it filtered by the given nodes. For zero-length paths it adds one reflexive literal row.
 * getTableExpr fails until a buildRelQuery call has stored the expression.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.virtual.vega.ConjunctiveQueries;
import com.selrobex.drasator.virtual.vega.ConjunctiveQuery;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.calcite.EmptySchema;
import com.selrobex.drasator.virtual.vega.calcite.TableExpressionQuery;
import com.selrobex.drasator.virtual.vega.mapping.CoalescingTermMap;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TemplateTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.calcite.plan.RelOptAbstractTable;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeFamily;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.commons.lang3.mutable.MutableObject;

public class PropertyPathTranslator {

    private final String START_FIELD_PREFIX;
    private final String END_FIELD_PREFIX;
    private final String TABLE_EXPR_NAME;

    private final RelBuilderContext mRelBldCtx;
    /**
     * Variable indexes of the path's start and end within mPathQuery's bindings.
     */
    private final int mPathStart;
    private final int mPathEnd;
    private final RelQuery mPathQuery;
    private final RelDataType mTableExprType;
    /**
     * Set by buildTableExpression; null until then.
     */
    private TableExpressionQuery mTableExpr;

    /**
     * Maps each field reference of mPathQuery's start and end bindings to the matching column
     * (input 0) of the table expression row; filled by buildTableExprType.
     */
    private Map<FieldRef,FieldRef> mPathQueryToIterativeFieldMapping;

    public PropertyPathTranslator(RelBuilderContext theRelBldCtx, RelQuery thePathQuery, int thePathStart, int thePathEnd) {
        mRelBldCtx = theRelBldCtx;
        mPathStart = thePathStart;
        mPathEnd = thePathEnd;
        mPathQuery = thePathQuery;
        // The prefixes must be set before buildTableExprType runs, because it names the columns
        // with them.
        START_FIELD_PREFIX = mRelBldCtx.normalizeUnquotedFieldName("PP_START_");
        END_FIELD_PREFIX = mRelBldCtx.normalizeUnquotedFieldName("PP_END_");
        TABLE_EXPR_NAME = mRelBldCtx.normalizeUnquotedFieldName("PP");
        mTableExprType = buildTableExprType();
    }

    /**
     * Builds N start columns followed by N end columns, each keeping its source field's type; e.g.
     * two start fields give PP_START_0 at 0, PP_START_1 at 1, PP_END_0 at 2 and PP_END_1 at 3
     * (names before normalization).
     */
    private RelDataType buildTableExprType() {
        final RelDataTypeFactory.Builder rowType = new RelDataTypeFactory.Builder(mRelBldCtx.getCluster().getTypeFactory());
        final List<FieldRef> startFields = mPathQuery.getRawVarBindings().get(mPathStart).getFieldRefs();
        mPathQueryToIterativeFieldMapping = new HashMap<>();
        for (int i = 0; i < startFields.size(); i++) {
            final FieldRef f = startFields.get(i);
            final RelDataType type = f.getType();
            rowType.add(START_FIELD_PREFIX + i, type);
            mPathQueryToIterativeFieldMapping.put(f, new FieldRef(0, i, type));
        }
        final List<FieldRef> endFields = mPathQuery.getRawVarBindings().get(mPathEnd).getFieldRefs();
        // Start and end bindings must have the same field count, else IllegalStateException.
        Preconditions.checkState(startFields.size() == endFields.size());
        for (int i = 0; i < endFields.size(); i++) {
            final FieldRef f = endFields.get(i);
            final RelDataType type = f.getType();
            rowType.add(END_FIELD_PREFIX + i, type);
            // End columns are offset by the start count, so the index is startFields.size() + i.
            mPathQueryToIterativeFieldMapping.put(f,  new FieldRef(0, startFields.size() + i, type));
        }
        return rowType.build();
    }

    /**
     * A minLength of 0 lets the empty path match too, so the start node is also added as an end
     * node; this is skipped when the query is already known to be empty.
     */
    RelQuery buildRelQuery(final Value startNode, final Value endNode, final long minLength) {
        RelQuery rq = buildTableExpression(startNode, endNode);
        if (minLength == 0 && !rq.isEmptyGuaranteed()) {
            rq = addReflexivity(rq, startNode, endNode);
        }
        return rq;
    }

    private RelQuery buildTableExpression(final Value startNode, final Value endNode) {
        final int joinVar = 5820; // Some random value unlikely to collide with an actual variable
        // The one-step path as a conjunctive query; it serves both as the base case and, re-bound,
        // as the recursive step.
        final ConjunctiveQuery pathIterator = ConjunctiveQueries.toCq(mRelBldCtx, mPathQuery);
        final ExprTableScan exprTableScan = new ExprTableScan(mRelBldCtx.getCluster(), TABLE_EXPR_NAME, mTableExprType);
        // computedPaths scans the table expression itself: the start variable reads the PP_START
        // columns and joinVar reads the PP_END columns, both through the field mapping.
        RelQuery computedPaths = new ConjunctiveQuery(mRelBldCtx, ImmutableMap.of(), ImmutableList.of(exprTableScan), new FieldConstraints(), ImmutableList.of(), ImmutableSet.of());
        computedPaths = computedPaths.bind(mPathStart, pathIterator.getRawVarBindings().get(mPathStart).mapFieldRefs(mPathQueryToIterativeFieldMapping::get)).get();
        computedPaths = computedPaths.bind(joinVar, pathIterator.getRawVarBindings().get(mPathEnd).mapFieldRefs(mPathQueryToIterativeFieldMapping::get)).get();
        final TermMap startTm = pathIterator.getRawVarBindings().get(mPathStart);
        // The next step drops its start variable and binds its start term to joinVar, so joining
        // it with computedPaths equates a computed path's end with the step's start and yields
        // rows from the computed start to the step's end.
        RelQuery nextIteration = pathIterator.unbind(mPathStart).bind(joinVar, startTm).get();
        RelQuery initialIteration = pathIterator;
        if (startNode != null) {
            // A start node that the step's start mapping cannot produce makes the whole path
            // empty.
            Optional<? extends RelQuery> initialIterationOpt = pathIterator.constrain(pathIterator.getRawVarBindings().get(mPathStart), startNode);
            if (!initialIterationOpt.isPresent()) {
                return ConjunctiveQueries.empty(mRelBldCtx);
            }
            initialIteration = initialIterationOpt.get();
        }
        // Lists cq's start fields, then its end fields, and fixes those references up against the
        // field types of cq's row.
        Function<RelQuery,List<RexNode>> fixUpFieldRefs = cq -> RexUtil.fixUp(
            mRelBldCtx.getCluster().getRexBuilder(),
            Lists.newArrayList(Iterables.concat(
                cq.getVarBindings().get(mPathStart).getFieldRefs(),
                cq.getVarBindings().get(mPathEnd).getFieldRefs())),
            Lists.transform(cq.getRelNode().getRowType().getFieldList(), RelDataTypeField::getType));
        // Leaves one branch on the builder stack, projected to start then end fields under the
        // table expression's column names, so both union branches line up with mTableExprType.
        Consumer<RelQuery> pushCq = cq -> mRelBldCtx.mRelBuilder
            .push(cq.getRelNode())
            .project(fixUpFieldRefs.apply(cq), mTableExprType.getFieldNames());

        // Base case: the single step, constrained to the start node when one is given.
        pushCq.accept(initialIteration);
        final Optional<? extends RelQuery> nextWithPathsJoined = RelQuery.join(computedPaths, nextIteration);
        // UNION ALL of the two pushed branches; when no step can extend a computed path, the
        // table expression holds the initial step alone. mTableExpr is not set by the empty return
        // for an unsatisfiable start node, so getTableExpr fails after it.
        if (nextWithPathsJoined.isPresent()) {
            pushCq.accept(nextWithPathsJoined.get());
            mRelBldCtx.mRelBuilder.union(true);
        }
        // build pops the one node left: the union, or the lone initial branch.
        RelNode tableExpressionQuery = mRelBldCtx.mRelBuilder.build();
        mTableExpr = new TableExpressionQuery(tableExpressionQuery, TABLE_EXPR_NAME, mTableExprType.getFieldNames());
        // The same exprTableScan that serves as the recursive reference is reused as the source of
        // the returned query.
        final RelQuery iterativeQuery = scanOverIterativeRelation(
            startNode, endNode, exprTableScan);
        return iterativeQuery;
    }

    /**
     * One row sized to fields, with startNode in the end column and null elsewhere.
     */
    private static Stream<Value> valuesForColumn(final Value startNode, final int theEndField, final List<RelDataTypeField> fields) {
        // With four fields and theEndField 2 the row is null, null, startNode, null; the stream is
        // single-use.
        return IntStream.range(0, fields.size()).mapToObj(idx -> idx == theEndField ? startNode : null);
    }

    /**
     * Matches startNode against the end template; on a match, each field reference's extracted
     * string is written at that field's index in an otherwise all-null row. Returns empty when the
     * template does not match.
     */
    private Optional<Stream<Value>> valuesForTemplate(final Value startNode, final TemplateTermMap endVarTermMap, final List<RelDataTypeField> fields) {
        final BiFunction<String,RelDataTypeFamily,Value> stringToTypedValue = (extractedString, relFam) -> {
            if (extractedString == null) {
                return null;
            }
            // A type family that is not a SqlTypeFamily is rejected with IllegalArgumentException.
            Preconditions.checkArgument(relFam instanceof SqlTypeFamily);
            switch ((SqlTypeFamily)relFam) {
                case NUMERIC:
                case APPROXIMATE_NUMERIC:
                case EXACT_NUMERIC:
                case INTEGER:
                    // Numeric columns get a BigDecimal literal, so extracted text that is not a
                    // number throws NumberFormatException; all other families keep a string
                    // literal.
                    return Values.literal(new BigDecimal(extractedString));

                default:
                    return Values.literal(extractedString);
            }
        };
        return endVarTermMap.compareTo(startNode)
            .map(subst -> {
                final List<Value> row = IntStream.range(0, fields.size())
                    .mapToObj(idx -> (Value)null)
                    .collect(Collectors.toList());
                subst.forEach((fr, val) -> row.set(fr.getIndex(), stringToTypedValue.apply(val, fr.getType().getFamily())));
                return row.stream();
            });
    }

    /**
     * Adds the zero-length path: one literal row whose end columns produce startNode, with the
     * other columns null, unioned (UNION ALL) onto rq.
     */
    private RelQuery addReflexivity(final RelQuery rq, final Value startNode, final Value endNode) {
        if (startNode == null) {
            throw new IllegalArgumentException("Virtual graph queries using zero or more property paths must include a constant start node");
        }
        else if (endNode != null) {
            return rq;
        }
        // There is no end node constant, this is where reflexivity comes in.  Iterate over nodes to find the
        // subset which are valid endpoints of this property path.  Then union together those items with paths
        // lengthened to one dervied from the property path and those computed based on reflexivity.
        Preconditions.checkArgument(startNode instanceof IRI, "Start node must be an IRI for virtual graph queries using zero or more property paths");
        // The literal row follows rq's own row layout, so the end binding's field indexes point
        // into it.
        final TermMap endVarTermMap = rq.getVarBindings().get(mPathEnd);
        final List<RelDataTypeField> fields = rq.getRelNode().getRowType().getFieldList();
        final Stream<Value> values;
        switch (endVarTermMap.getType()) {
            case COLUMN:
                // The type of this predicate's binding doesn't predicate, so its value matches the start node; it fills
                // the end column of a row spanning all start and end columns
                values = valuesForColumn(startNode, endVarTermMap.getFieldRefs().get(0).getIndex(), fields);
                break;

            case TEMPLATE:
                // A template that cannot produce startNode is rejected with
                // IllegalArgumentException.
                values = valuesForTemplate(startNode, (TemplateTermMap)endVarTermMap, fields).orElseThrow(() -> new IllegalArgumentException("Unmatched template"));
                break;

            case OTHER:
                // The visitor sets valuesRef from a column part or from a matching template part;
                // a template that does not match leaves it untouched.
                final MutableObject<Stream<Value>> valuesRef = new MutableObject<>();
                ((CoalescingTermMap)endVarTermMap).accept(new CoalescingTermMap.Visitor() {

                    @Override
                    public void visitColumn(ColumnTermMap t) {
                        valuesRef.setValue(valuesForColumn(startNode, t.getColumn().getIndex(), fields));
                    }

                    @Override
                    public void visitTemplate(TemplateTermMap t) {
                        valuesForTemplate(startNode, t, fields).ifPresent(valuesRef::setValue);
                    }

                });
                // If no part produced values, control falls into the default branch and throws.
                if (valuesRef.getValue() != null) {
                    values = valuesRef.getValue();
                    break;
                }
            // else fall through

            default:
                throw new IllegalArgumentException("Unsupported predicate mapping in virtual graph property path query: " + endVarTermMap);
        }

        // Copied to a final local so the lambda below can capture it.
        final Stream<Value> valueStream = values;
        // Pushes the literal row, with columns named after rq's fields, and unions it (UNION ALL)
        // with rq's rows.
        return mRelBldCtx.transformRelNode(rq, rb -> rb
            .push(ValuesTranslator.buildLiteralSelect(mRelBldCtx, valueStream, Lists.transform(fields, RelDataTypeField::getName)))
            .union(true));
    }

    // Scan over the computed set of start-node/end-node pairs.  Filter along the way based on the explicit start node
    // or end node, if these nodes are provided.
    private RelQuery scanOverIterativeRelation(final Value startNode, final Value endNode, final ExprTableScan theExprTableScan) {
        // Starts from an unbound scan of the table expression; each later bind or constrain step
        // may yield empty.
        Optional<? extends RelQuery> cq = Optional.of(new SimpleRelQuery(mRelBldCtx, theExprTableScan, ImmutableMap.of()));
        // With a start node no start binding is added, since the initial step was already
        // constrained to it.
        if (startNode == null) {
            cq = cq.flatMap(q -> q.bind(mPathStart, mPathQuery.getRawVarBindings().get(mPathStart).mapFieldRefs(mPathQueryToIterativeFieldMapping::get)));
        }
        if (endNode == null) {
            cq = cq.flatMap(q -> q.bind(mPathEnd, mPathQuery.getRawVarBindings().get(mPathEnd).mapFieldRefs(mPathQueryToIterativeFieldMapping::get)));
        }
        else {
            // A constant end node becomes a filter on the PP_END columns rather than a binding.
            cq = cq.flatMap(q -> q.constrain(mPathQuery.getRawVarBindings().get(mPathEnd).mapFieldRefs(mPathQueryToIterativeFieldMapping::get), endNode));
        }
        // Returns cq when every step succeeded, otherwise an empty query.
        return Stream.of(cq, Optional.of(ConjunctiveQueries.empty(mRelBldCtx)))
            .filter(Optional::isPresent)
            .findFirst()
            .map(Optional::get)
            .get();
    }

    TableExpressionQuery getTableExpr() {
        Preconditions.checkState(mTableExpr != null, "Table expression is only available after buildRelQuery() is called");
        return mTableExpr;
    }

    /**
     * Scan that refers to the table expression by name and row type, through an anonymous
     * RelOptAbstractTable over EmptySchema.INSTANCE; it serves both as the recursive reference and
     * as the source of the final query.
     */
    static class ExprTableScan extends TableScan {
        protected ExprTableScan(RelOptCluster cluster, String tableName, RelDataType tableExprType) {
            super(cluster, RelTraitSet.createEmpty(), new RelOptAbstractTable(EmptySchema.INSTANCE, tableName, tableExprType) { });
        }
    }
}
