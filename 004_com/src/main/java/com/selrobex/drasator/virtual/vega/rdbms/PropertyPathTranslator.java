/*
 * Builds a recursive relational query that evaluates a property path over a path query. The
 * constructor derives the table expression's row type (start columns, then end columns) and a map
 * from the path query's fields to those columns. buildRelQuery turns the path query into a seed
 * branch and a recursive branch, where the recursive branch joins rows already produced, read
 * through an ExprTableScan placeholder, with one more step of the path. It unions the two branches
 * on the shared RelBuilder into a TableExpressionQuery kept in mTableExpr. It then returns a scan
 * over that expression bound or constrained at the path's start and end, adding reflexive rows
 * when the minimum length is zero. getTableExpr only works after buildRelQuery has run.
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

/**
 * Translates a property path into a recursive table expression: the union of the path query
 * (optionally constrained to the start node) with the join of the already computed paths and the
 * next iteration of the path query. The resulting relation is then scanned for the path's start
 * and end.
 */
public class PropertyPathTranslator {
    /**
     * Each name is passed through the context's unquoted-name normalization, so the generated
     * columns match how the target dialect stores unquoted identifiers.
     */
    private final String START_FIELD_PREFIX;
    private final String END_FIELD_PREFIX;
    private final String TABLE_EXPR_NAME;
    private final RelBuilderContext mRelBldCtx;
    private final int mPathStart;
    private final int mPathEnd;
    private final RelQuery mPathQuery;
    private final RelDataType mTableExprType;
    /**
     * Stays null until buildRelQuery assigns it; getTableExpr checks for this.
     */
    private TableExpressionQuery mTableExpr;
    /**
     * Filled by buildTableExprType during construction, so every other method can rely on it being
     * populated.
     */
    private Map<FieldRef, FieldRef> mPathQueryToIterativeFieldMapping;

    public PropertyPathTranslator(final RelBuilderContext relBldCtx,
                                  final RelQuery pathQuery,
                                  final int pathStart,
                                  final int pathEnd) {

        mRelBldCtx = relBldCtx;
        mPathStart = pathStart;
        mPathEnd = pathEnd;
        mPathQuery = pathQuery;
        START_FIELD_PREFIX = mRelBldCtx.normalizeUnquotedFieldName("PP_START_");
        END_FIELD_PREFIX = mRelBldCtx.normalizeUnquotedFieldName("PP_END_");
        TABLE_EXPR_NAME = mRelBldCtx.normalizeUnquotedFieldName("PP");
        // Must come last, because buildTableExprType reads mPathQuery, mPathStart, mPathEnd and
        // both prefixes.
        mTableExprType = buildTableExprType();
    }

    /**
     * Builds the row type of the table expression: the start fields {@code START_FIELD_PREFIX + i}
     * followed by the end fields {@code END_FIELD_PREFIX + i}, and records the mapping from the
     * path query's fields to the fields of the table expression.
     */
    private RelDataType buildTableExprType() {
        final RelDataTypeFactory.Builder rowType
                = new RelDataTypeFactory.Builder(mRelBldCtx.getCluster().getTypeFactory());

        // The start variable's field refs set the width of each half of the row. For example, two
        // start fields and two end fields give PP_START_0, PP_START_1, PP_END_0, PP_END_1.
        final List<FieldRef> startFields
                = mPathQuery.getRawVarBindings().get(mPathStart).getFieldRefs();
        mPathQueryToIterativeFieldMapping = new HashMap<>();

        for (int i = 0; i < startFields.size(); i++) {
            final FieldRef f = startFields.get(i);
            final RelDataType type = f.getType();
            rowType.add(START_FIELD_PREFIX + i, type);
            mPathQueryToIterativeFieldMapping.put(f, new FieldRef(0, i, type));
        }

        final List<FieldRef> endFields = mPathQuery.getRawVarBindings().get(mPathEnd).getFieldRefs();
        // The check runs after the start columns are added, so start and end bindings of different
        // widths fail here with IllegalStateException.
        Preconditions.checkState(startFields.size() == endFields.size());

        for (int i = 0; i < endFields.size(); i++) {
            final FieldRef f = endFields.get(i);
            final RelDataType type = f.getType();
            rowType.add(END_FIELD_PREFIX + i, type);
            // End fields are offset by the start width. In the two-field example, the second end
            // field maps to index 3.
            mPathQueryToIterativeFieldMapping.put(f, new FieldRef(0, startFields.size() + i, type));
        }

        return rowType.build();
    }

    /**
     * A null startNode or endNode leaves that end unconstrained. A minLength of 0 requires a
     * constant IRI start node, which addReflexivity enforces. Each call replaces mTableExpr and
     * builds on the shared RelBuilder stack.
     */
    RelQuery buildRelQuery(final Value startNode, final Value endNode, long minLength) {
        final int joinVar = 5820; // Joins the end of the computed paths with the start of the next iteration
        final ConjunctiveQuery pathIterator
                = ConjunctiveQueries.toCq(mRelBldCtx, mPathQuery);
        final ExprTableScan exprTableScan
                = new ExprTableScan(mRelBldCtx.getCluster(), TABLE_EXPR_NAME, mTableExprType);
        // The recursive branch's left side starts as a bare query over the placeholder scan, with
        // no variable bindings.
        RelQuery computedPaths = new ConjunctiveQuery(mRelBldCtx,
                                                     ImmutableMap.of(),
                                                     ImmutableList.of(exprTableScan),
                                                     new FieldConstraints(),
                                                     ImmutableList.of(),
                                                     ImmutableSet.of());
        // Binds the start variable to the table expression's start columns, using the field
        // mapping. Optional.get throws NoSuchElementException if the bind yields nothing.
        computedPaths = computedPaths.bind(mPathStart,
                pathIterator.getRawVarBindings().get(mPathStart).mapFieldRefs(mPathQueryToIterativeFieldMapping::get)).get();
        // Binds the join variable to the end columns of the rows computed so far.
        computedPaths = computedPaths.bind(joinVar,
                pathIterator.getRawVarBindings().get(mPathEnd).mapFieldRefs(mPathQueryToIterativeFieldMapping::get)).get();

        final TermMap startTm = pathIterator.getRawVarBindings().get(mPathStart);
        // Drops the start binding from the path query and rebinds its start term map to the join
        // variable. Joining then links a computed path's end to the next step's start.
        final RelQuery nextIteration
                = pathIterator.unbind(mPathStart).bind(joinVar, startTm).get();

        RelQuery initialIteration = pathIterator;
        // Only the seed branch is constrained to the start node. The recursive branch only extends
        // rows that already came from the seed.
        if (startNode != null) {
            initialIteration =
                    pathIterator.constrain(pathIterator.getRawVarBindings().get(mPathStart), startNode)
                                .orElseThrow(() ->
                                                     new IllegalStateException("Unsatisfiable start node"));
        }

        // Takes the start fields followed by the end fields of a query's bindings. RexUtil.fixUp
        // then adjusts their input-reference types to the field types of that query's relation.
        final Function<RelQuery, List<RexNode>> fixUpFieldRefs
                = cq -> RexUtil.fixUp(mRelBldCtx.getCluster().getRexBuilder(),
                                      Lists.newArrayList(Iterables.concat(
                                              cq.getVarBindings()
                                                .get(mPathStart).getFieldRefs(),
                                              cq.getVarBindings()
                                                .get(mPathEnd).getFieldRefs())),
                                      Lists.transform(cq.getRelNode().getRowType().getFieldList(),
                                                      RelDataTypeField::getType));
        // Projects each branch onto the table expression's field names, so both branches have
        // identical columns in the same order, which the union requires.
        final Consumer<RelQuery> pushCq =
                cq -> mRelBldCtx.mRelBuilder.push(cq.getRelNode())
                                            .project(fixUpFieldRefs.apply(cq),
                                                     mTableExprType.getFieldNames());
        // Now push onto the internal RelBuilder stack the cqs that make up the table expression
        pushCq.accept(initialIteration);
        // The seed is pushed before the recursive branch, and union(true) then combines the top
        // two entries as UNION ALL.
        pushCq.accept(computedPaths.join(nextIteration).get());

        final RelNode tableExpressionQuery = mRelBldCtx.mRelBuilder.union(true).build();
        mTableExpr =
                new TableExpressionQuery(tableExpressionQuery,
                                         TABLE_EXPR_NAME,
                                         mTableExprType.getFieldNames());

        RelQuery rq = scanOverIterativeRelation(startNode, endNode, exprTableScan);
        // A zero minimum length also admits the path of length zero from the start node to itself.
        if (minLength == 0) {
            rq = addReflexivity(rq, startNode, endNode);
        }

        return rq;
    }

    /**
     * compareTo yields a substitution from field refs to extracted strings, or empty when the
     * template does not match the start node. Each substitution becomes one row sized to the
     * relation's fields.
     */
    private Optional<Stream<Value>> valuesForTemplate(final Value startNode,
                                                      final TemplateTermMap endVarTermMap,
                                                      final List<RelDataTypeField> fields) {
        // Numeric type families become BigDecimal literals and all others become string literals,
        // while a null string stays null. A non-numeric string in a numeric column makes new
        // BigDecimal throw NumberFormatException.
        final BiFunction<String, RelDataTypeFamily, Value> stringToTypedValue =
                (extractedString, relFam) -> {
                    if (extractedString == null) {
                        return null;
                    } else {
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
                    }
                };

        return endVarTermMap.compareTo(startNode).map(subst -> {
            // Positions the substitution does not fill stay null. For example, with three fields
            // and index 1 mapped to "42" in an INTEGER column, the row is null, 42, null.
            final List<Value> row = IntStream.range(0, fields.size())
                                             .mapToObj(ignored -> (Value) null)
                                             .collect(Collectors.toList());
            subst.forEach(
                    (fr, val) -> {
                        // The field ref's index picks the column position. The value that set
                        // returns is discarded.
                        final Value ignored
                                = row.set(fr.getIndex(),
                                          stringToTypedValue.apply(val, fr.getType().getFamily()));
                    }
            );

            return row.stream();
        });
    }

    /**
     * Returns rq unchanged when an end node is given. Otherwise it unions rq with a literal row
     * that puts the start node in the end position.
     */
    private RelQuery addReflexivity(RelQuery rq,
                                    final Value startNode,
                                    final Value endNode) {
        if (startNode == null) {
            throw new IllegalArgumentException(
                    "Virtual graph queries using zero or more property paths must include" +
                    " a constant start node");

        } else if (endNode != null) {
            return rq;
        }

        Preconditions.checkArgument(startNode instanceof IRI,
                                    "Start node must be an IRI for virtual graph queries using" +
                                    " zero or more property paths");

        final TermMap endVarTermMap = rq.getVarBindings().get(mPathEnd);
        final List<RelDataTypeField> fields = rq.getRelNode().getRowType().getFieldList();
        final Stream<Value> values;

        // The end variable's term map decides how the start node becomes column values: templates
        // are split into fields, while columns take the node directly.
        switch (endVarTermMap.getType()) {
            case TEMPLATE:
                values = valuesForTemplate(startNode, (TemplateTermMap) endVarTermMap, fields)
                        .orElseThrow(() ->
                                             new IllegalArgumentException("Unmatched template"));
                break;
            case COLUMN:
                values =  Stream.of(startNode);
                break;
            case OTHER:
                // A coalescing term map is inspected through its visitor. Either its column or a
                // matching template supplies the values.
                final MutableObject<Stream<Value>> valuesRef = new MutableObject<>();
                ((CoalescingTermMap) endVarTermMap).accept(
                        new CoalescingTermMap.Visitor() {
                            @Override
                            public void visitColumn(ColumnTermMap t) {
                                valuesRef.setValue(Stream.of(startNode));
                            }

                            @Override
                            public void visitTemplate(TemplateTermMap t) {
                                valuesForTemplate(startNode, t, fields).ifPresent(valuesRef::setValue);
                            }
                        }
                );

                // If neither visitor method set a stream, control falls through to default and
                // throws.
                if (valuesRef.getValue() != null) {
                    values = valuesRef.getValue();
                    break;
                }
            default:
                throw new IllegalArgumentException(
                        "Unsupported predicate mapping in virtual graph property path query: " +
                        endVarTermMap);

        }
        final Stream<Value> values1 = values;
        // The lambda pushes the literal select built from the values and unions it, as UNION ALL,
        // with the relation already on the builder.
        return mRelBldCtx.transformRelNode(
                rq,
                rb ->
                        rb.push(
                                ValuesTranslator.buildLiteralSelect(mRelBldCtx,
                                                                    values1,
                                                                    Lists.transform(
                                                                            fields,
                                                                            RelDataTypeField::getName)))
                          .union(true)
        );
    }

    /**
     * The start variable is bound only when no start node is given, since a given start node
     * already constrains the seed branch. The end variable is bound when free and constrained
     * otherwise. If any step yields empty, the result is the context's empty query.
     */
    private RelQuery scanOverIterativeRelation(final Value startNode,
                                               final Value endNode,
                                               final ExprTableScan theExprTableScan) {

        Optional<RelQuery> cq = Optional.of(new SimpleRelQuery(mRelBldCtx, theExprTableScan, ImmutableMap.of()));

        if (startNode == null) {
            cq = cq.flatMap(
                    q ->
                            q.bind(mPathStart, mPathQuery.getRawVarBindings()
                                                         .get(mPathStart)
                                                         .mapFieldRefs(mPathQueryToIterativeFieldMapping
                                                                               ::get)));
        }

        if (endNode == null) {
            cq = cq.flatMap(
                    q ->
                            q.bind(mPathEnd, mPathQuery.getRawVarBindings()
                                                       .get(mPathEnd)
                                                       .mapFieldRefs(mPathQueryToIterativeFieldMapping
                                                                             ::get)));
        } else {
            cq = cq.flatMap(
                    q ->
                            q.constrain(mPathQuery.getRawVarBindings()
                                                  .get(mPathEnd).mapFieldRefs(
                                            mPathQueryToIterativeFieldMapping::get),
                                        endNode));
        }

        return cq.orElseGet(ConjunctiveQueries.emptySupplier(mRelBldCtx));
    }

    TableExpressionQuery getTableExpr() {
        Preconditions.checkState(mTableExpr != null,
                                 "Table expression is only available after buildRelQuery() is" +
                                 " called");
        return mTableExpr;
    }

    /**
     * A table scan with an empty trait set over an abstract table in EmptySchema. It stands for
     * the table expression by name, so the recursive branch and the final scan can refer to it.
     */
    static class ExprTableScan extends TableScan {
        protected ExprTableScan(RelOptCluster cluster,
                                String tableName,
                                RelDataType rowType) {
            super(cluster, RelTraitSet.createEmpty(),
                  new RelOptAbstractTable(EmptySchema.INSTANCE, tableName, rowType) {
                  });
        }
    }

}
