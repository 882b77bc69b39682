/*
 * Walks a Calcite relational tree and builds a single CQL SELECT from it. Each supported visit
 * method visits its input first, so the scan is seen first and state fills bottom-up. The scan
 * sets the table, a filter the WHERE text and partition flag, a project or aggregate the select
 * list, and a sort the ordering and limit. convert then assembles that state with toCqlString.
 * Every other node kind and every unsupported shape throws UnsupportedTranslation. State
 * accumulates in fields, so one instance converts one tree.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalCorrelate;
import org.apache.calcite.rel.logical.LogicalExchange;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalIntersect;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalMatch;
import org.apache.calcite.rel.logical.LogicalMinus;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.logical.LogicalUnion;
import org.apache.calcite.rel.logical.LogicalValues;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Util;
import org.apache.logging.log4j.util.Strings;

/**
 * Convert Calcite logical relational expression to CQL string.
 */
public class RelToCqlConverter extends RelShuttleImpl {

    /**
     * Only these aggregate kinds can be emitted; getAggregateProjection rejects any other
     * aggregation.
     */
    private static final ImmutableMap<SqlKind, String> SQL_TO_CQL_DB_AGGREGATE_FUNCTIONS = ImmutableMap.<SqlKind, String>builder()
            .put(SqlKind.COUNT, "COUNT")
            .put(SqlKind.MAX, "MAX")
            .put(SqlKind.MIN, "MIN")
            .put(SqlKind.SUM, "SUM")
            .put(SqlKind.AVG, "AVG")
            .build();
    /**
     * Maps the quoted source expression, a column or an aggregate call, to its quoted output name.
     * Insertion order is the SELECT order, and an empty map means SELECT *.
     */
    private Map<String, String> selectFields = new LinkedHashMap<>();

    private RelOptTable table;
    private CassandraTable cassandraTable;
    /**
     * WHERE clause text, which stays null until a filter is visited; only one filter is accepted.
     */
    private String match;
    /**
     * When set, ALLOW FILTERING is appended to the query.
     */
    private boolean allowFiltering;
    private List<String> groupBys = new ArrayList<>();
    private List<String> orderBys = new ArrayList<>();
    /**
     * offset and fetch come from a sort, and fetch -1 means no LIMIT.
     */
    private int offset = 0;
    private int fetch = -1;
    /**
     * True when the filter fixes each partition key by equality; ordering is accepted only then.
     */
    private boolean singlePartition;

    RelToCqlConverter(boolean allowFiltering) {
        this.allowFiltering = allowFiltering;
    }

    String convert(RelNode n) {
        n.accept(this);
        return toCqlString();
    }

    private String toCqlString() {
        String selectString;
        if (selectFields.isEmpty()) {
            selectString = "*";
        } else {
            // An entry whose source and output names are equal is written once, otherwise as
            // source AS output.
            List<String> projects = selectFields.entrySet()
                    .stream()
                    .map(e -> e.getKey().equals(e.getValue()) ? e.getKey() : e.getKey() + " AS " + e.getValue())
                    .collect(Collectors.toList());
            selectString = String.join(", ", projects);
        }

        String whereClause = "";
        if (match != null) {
            whereClause = " WHERE " + match;
        }
        StringBuilder queryBuilder = new StringBuilder("SELECT ");
        queryBuilder.append(selectString);
        queryBuilder.append(" FROM ").append(toQualifiedTableName());
        queryBuilder.append(whereClause);
        if (!groupBys.isEmpty()) {
            queryBuilder.append(Util.toString(groupBys, " GROUP BY ", ", ", ""));
        }
        if (!orderBys.isEmpty()) {
            queryBuilder.append(Util.toString(orderBys, " ORDER BY ", ", ", ""));
        }
        // CQL has no OFFSET clause, so the limit also covers the skipped rows. Offset 10 and fetch
        // 5 give LIMIT 15, and skipping the rows is left to the caller.
        if (fetch >= 0) {
            queryBuilder.append(" LIMIT ").append(offset + fetch);
        }
        if (allowFiltering) {
            queryBuilder.append(" ALLOW FILTERING");
        }
        return queryBuilder.toString();
    }

    private String toQualifiedTableName() {
        // Each part of the qualified name is quoted separately, and the parts are joined with
        // dots.
        return Strings.join(table.getQualifiedName().stream().map(CassandraTable::quoteIdentifier).iterator(), '.');
    }

    @Override
    public RelNode visit(RelNode n) {
        // Catch-all for node kinds without their own override, so any kind not handled below is
        // rejected.
        return unsupported(n);
    }

    @Override
    public RelNode visit(LogicalProject n) {
        n.getInput().accept(this);

        // for a relnode named projections e.g. pred.project(.ps,.a) etc. the outputed sql should have
        // as alias corresponding to the projected field e.g. 'select s as ?s ...'.
        // Therefore, we need to store the mapping from projected field to table column here
        List<String> fieldNames = n.getInput().getRowType().getFieldNames();
        for (Pair<RexNode, String> pair : n.getNamedProjects()) {
            String name = pair.right;
            final RexNode rexNode = pair.left;
            // Only plain column references can be projected; computed expressions throw.
            if (!(rexNode instanceof RexInputRef)) {
                throw new UnsupportedTranslation("Unsupported expression: " + rexNode);
            }
            String originalName = fieldNames.get(((RexInputRef) rexNode).getIndex());
            // Keyed by the input column name and valued by the projected name.
            selectFields.put(CassandraTable.quoteIdentifier(originalName), CassandraTable.quoteIdentifier(name));
        }
        return n;
    }

    @Override
    public RelNode visit(LogicalFilter n) {
        n.getInput().accept(this);
        // A second filter cannot be merged into the single WHERE clause, so it is rejected.
        if (match != null) {
            unsupported(n);
        }
        // The converter is built over this filter node, so its input references index the filter's
        // fields and its scan lookup finds the table's partition keys.
        RexToCqlExprConverter converter = new RexToCqlExprConverter(n);
        match = converter.translateExpr(n.getCondition());
        // Read only after translateExpr, because translateExpr is what removes the
        // equality-constrained keys.
        singlePartition = converter.isSinglePartition();
        return n;
    }

    @Override
    public RelNode visit(TableScan n) {
        table = n.getTable();
        // The Cassandra table is kept for its clustering order, which a visited sort reads.
        cassandraTable = table.unwrap(CassandraTable.class);
        return n;
    }

    @Override
    public RelNode visit(LogicalAggregate n) {
        // Grouping sets and indicator columns have no CQL form.
        if (!Aggregate.IS_SIMPLE.apply(n)) {
            return unsupported(n);
        }
        if (n.indicator) {
            return unsupported(n);
        }
        n.getInput().accept(this);
        final List<String> fieldNames = CassandraTable.quoteIdentifiers(n.getRowType().getFieldNames());
        final List<String> inputFieldNames = CassandraTable.quoteIdentifiers(n.getInput().getRowType().getFieldNames());

        Map<String, String> newSelectFields = new LinkedHashMap<>();

        List<Pair<AggregateCall, String>> namedAggCalls = n.getNamedAggCalls();

        // Output names of aggregate calls, quoted, map to their calls; other output fields are
        // group keys.
        Map<String, AggregateCall> aggregateCallMap = namedAggCalls.stream().collect(Collectors.toMap(pair-> CassandraTable.quoteIdentifier(pair.right),pair -> pair.left));

        // Each output field becomes one select entry, keyed by its CQL expression and valued by
        // its output name.
        fieldNames.forEach(field -> {
            final String s = newSelectFields.put(getAggregateProjection(aggregateCallMap, inputFieldNames, field), field);
            // Two outputs with the same expression cannot share one entry, so they are rejected.
            if (s != null) {
                unsupported(n);
            }
        });

        // The aggregate's select list replaces whatever a projection below it stored.
        selectFields = newSelectFields;

        // Group keys come from the group set's input positions and are named through
        // getTableFieldName.
        this.groupBys = n.getGroupSet().asSet().stream()
                .map(i -> getTableFieldName(inputFieldNames, i))
                .collect(Collectors.toList());
        return n;
    }

    /**
     * Returns the CQL expression for one aggregate output field. A group key becomes its name
     * looked up in selectFields, and an aggregate call becomes FUNC(arg).
     */
    private String getAggregateProjection(Map<String, AggregateCall> aggregateCallMap,
                                          List<String> inputFieldNames,
                                          String projectedField) {
        AggregateCall agg = aggregateCallMap.get(projectedField);

        if (agg == null) {
            return selectFields.getOrDefault(projectedField, projectedField);
        }

        final SqlKind kind = agg.getAggregation().getKind();

        String cqlAggFunction = SQL_TO_CQL_DB_AGGREGATE_FUNCTIONS.get(kind);

        if (cqlAggFunction == null) {
            unsupported(agg);
        }

        String arg = "";

        List<Integer> argList = agg.getArgList();

        // COUNT with no arguments becomes COUNT(*). Any other aggregate with no arguments is
        // rejected, and so is any aggregate with two or more. A one-argument SUM becomes
        // SUM(column).
        if (argList.size() == 0) {
            if (kind == SqlKind.COUNT) {
                arg="*";
            } else {
                unsupported(agg);
            }
        } else if (argList.size() == 1) {
            final String inputFieldName = getTableFieldName(inputFieldNames, argList.get(0));
            arg = selectFields.getOrDefault(inputFieldName, inputFieldName);
        } else {
            unsupported(agg);
        }
        return String.format("%s(%s)", cqlAggFunction, arg);
    }

    @Override
    public RelNode visit(LogicalMatch n) {
        return unsupported(n);
    }

    @Override
    public RelNode visit(TableFunctionScan n) {
        return unsupported(n);
    }

    @Override
    public RelNode visit(LogicalValues n) {
        return unsupported(n);
    }

    @Override
    public RelNode visit(LogicalJoin n) {
        return unsupported(n);
    }

    @Override
    public RelNode visit(LogicalCorrelate n) {
        return unsupported(n);
    }

    @Override
    public RelNode visit(LogicalUnion n) {
        return unsupported(n);
    }

    @Override
    public RelNode visit(LogicalIntersect n) {
        return unsupported(n);
    }

    @Override
    public RelNode visit(LogicalMinus n) {
        return unsupported(n);
    }

    @Override
    public RelNode visit(LogicalSort n) {
        n.getInput().accept(this);
        // Limits must be literals. A missing fetch means no limit, and a missing offset means 0.
        fetch = getIntegerValue(n, n.fetch, -1);
        offset = getIntegerValue(n, n.offset, 0);

        List<RelFieldCollation> sortCollations = n.getCollation().getFieldCollations();
        // A sort with no keys carries only offset and fetch.
        if (sortCollations.isEmpty()) {
            return n;
        }

        // Ordering is accepted only when the filter pinned every partition key by equality;
        // without a filter the flag stays false.
        if (!singlePartition) {
            unsupported(n);
        }

        List<RelFieldCollation> clusterCollations = cassandraTable.getClusteringOrder();

        // Sort keys must be a prefix of the table's clustering columns, matched position by
        // position.
        if (sortCollations.size() > clusterCollations.size()) {
            unsupported(n);
        }

        final List<String> sortFieldNames = CassandraTable.quoteIdentifiers(n.getRowType().getFieldNames());
        final List<String> tableFieldNames = CassandraTable.quoteIdentifiers(table.getRowType().getFieldNames());

        // Directions must all match the clustering order or all be its reverse. Example:
        // clustering a ASC, b DESC accepts ORDER BY a ASC, b DESC and a DESC, b ASC, but rejects a
        // ASC, b ASC.
        boolean allSame = true;
        boolean allOpposite = true;

        for (int i = 0; i < sortCollations.size(); i++) {
            RelFieldCollation sortCollation = sortCollations.get(i);
            RelFieldCollation clusterCollation = clusterCollations.get(i);
            String sortInputFieldName = getTableFieldName(sortFieldNames,sortCollation.getFieldIndex());
            // The clustering field index refers to the table's own row type, not to the sort's.
            String collationFieldName = tableFieldNames.get(clusterCollation.getFieldIndex());
            if (!sortInputFieldName.equals(collationFieldName)) {
                unsupported(n);
            }

            allSame = allSame && sortCollation.getDirection() == clusterCollation.getDirection();
            allOpposite = allOpposite && sortCollation.getDirection() != clusterCollation.getDirection();

            orderBys.add(orderToCql(sortInputFieldName, sortCollation));
        }

        if (!allSame && !allOpposite) {
            unsupported(n);
        }

        return n;
    }

    /**
     * Takes the name at the given position and maps it through selectFields, falling back to the
     * name itself.
     */
    private String getTableFieldName(List<String> inputFieldNames, int fieldIndex) {
        String projectedFieldName = inputFieldNames.get(fieldIndex);
        return selectFields.getOrDefault(projectedFieldName, projectedFieldName);
    }

    private int getIntegerValue(RelNode n, RexNode rexNode, int defaultValue) {
        if (rexNode != null) {
            if (!(rexNode instanceof RexLiteral)) {
                unsupported(n);
            }
            return ((RexLiteral) rexNode).getValueAs(Integer.class);
        } else {
            return defaultValue;
        }
    }

    private String orderToCql(String sortInputFieldName, RelFieldCollation direction) {
        return sortInputFieldName + (direction.getDirection() == RelFieldCollation.Direction.DESCENDING ? " DESC" : " ASC");
    }

    @Override
    public RelNode visit(LogicalExchange n) {
        return unsupported(n);
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * Declared to return RelNode so visit methods can return its call, but it always throws.
     */
    private RelNode unsupported(RelNode n) {
        throw new UnsupportedTranslation("Unsupported plan node: " + RelOptUtil.toString(n));
    }

    private void unsupported(AggregateCall relAgg) {
        throw new UnsupportedTranslation("Unsupported aggregate function: " + relAgg);
    }
}
