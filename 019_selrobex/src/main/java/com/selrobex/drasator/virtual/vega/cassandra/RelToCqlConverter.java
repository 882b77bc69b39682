/*
 * Turns a Calcite relational tree, a table scan under filters, projections, sorts and an outermost
 * aggregate, into one CQL SELECT string. convert records the root and visits the tree. Each visit
 * method recurses into its input first, so the scan records the table before outer nodes add the
 * select list, WHERE match, ordering, paging and grouping to the instance's fields. toCqlString
 * then assembles these fields in CQL clause order. Any other node kind, or a shape CQL cannot
 * express, throws UnsupportedTranslation.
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
 * A {@link RelShuttleImpl} implementation that converts a supported {@link RelNode} instance into a Cassandra CQL
 * statement.
 * <p>
 * This process is not idempotent. To convert a {@link RelNode}, a new instance of this class must be used. Also, this
 * class does not support partially converting {@link RelNode}. This process is all-or-nothing: either the entire {@link
 * RelNode} is converted, or an {@link UnsupportedTranslation} exception is raised.
 */
public class RelToCqlConverter extends RelShuttleImpl {

    /**
     * Maps Calcite aggregate kinds to CQL function names; getAggregateProjection rejects any kind
     * missing from this map.
     */
    private static final ImmutableMap<SqlKind, String> SQL_TO_CQL_DB_AGGREGATE_FUNCTIONS =
            ImmutableMap.<SqlKind, String>builder().put(SqlKind.COUNT, "COUNT").put(SqlKind.MAX, "MAX").put(SqlKind.MIN, "MIN").put(SqlKind.SUM, "SUM").put(SqlKind.AVG, "AVG").build();

    /**
     * Keys are quoted source columns or aggregate expressions, and values are quoted output
     * aliases; insertion order fixes the select list order, and an empty map yields SELECT *.
     */
    private Map<String, String> selectFields = new LinkedHashMap<>();
    private RelOptTable table;
    private CassandraTable cassandraTable;
    /**
     * Body of the WHERE clause from RexToCqlExprConverter; null means the query has no WHERE
     * clause.
     */
    private String match;
    private boolean allowFiltering;
    private List<String> groupBys = new ArrayList<>();
    private List<String> orderBys = new ArrayList<>();
    private int offset = 0;
    /**
     * -1 means no LIMIT is written; the offset is only ever folded into the limit.
     */
    private int fetch = -1;
    /**
     * Set by the filter converter; an ORDER BY is accepted only when this is true, so a sort with
     * no filter below it is rejected.
     */
    private boolean singlePartition;
    /**
     * Lets the aggregate visit check by reference that it is the root of the tree.
     */
    private RelNode topRelNode = null;

    RelToCqlConverter(boolean allowFiltering) {
        this.allowFiltering = allowFiltering;
    }

    String convert(RelNode n) {
        this.topRelNode = n;
        n.accept(this);
        return toCqlString();
    }

    private String toCqlString() {
        final String selectString;
        if (selectFields.isEmpty()) {
            selectString = "*";
        } else {
            // An entry prints as the bare column when key and alias match, and as "key AS alias"
            // otherwise; for example, the entries a to a and b to x give a, b AS x.
            List<String> projects = selectFields.entrySet().stream().map(
                    e -> e.getKey().equals(e.getValue()) ? e.getKey() : e.getKey() + " AS " + e.getValue()).collect(Collectors.toList());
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
        // CQL LIMIT has no offset part, so the offset rows are counted in: offset 10 with fetch 5
        // gives LIMIT 15. An offset without a fetch adds nothing here.
        if (fetch >= 0) {
            queryBuilder.append(" LIMIT ").append(offset + fetch);
        }
        if (allowFiltering) {
            queryBuilder.append(" ALLOW FILTERING");
        }

        return queryBuilder.toString();
    }

    private String toQualifiedTableName() {
        // Each part of the qualified name is quoted separately and the parts are joined with dots.
        return Strings.join(table.getQualifiedName()
                                 .stream()
                                 .map(CassandraTable::quoteIdentifier) // escape identifiers
                                 .iterator(), '.');
    }

    /**
     * Catch-all for node kinds without their own overload, which all convert as unsupported.
     */
    @Override
    public RelNode visit(RelNode n) {
        // should override visit method for all supported RelNode
        // so this method will not be called.
        return unsupported(n);
    }

    @Override
    public RelNode visit(LogicalProject n) {
        // The input is visited first so the table and any WHERE match are recorded before this
        // select list is filled.
        n.getInput().accept(this);

        List<String> fieldNames = n.getInput().getRowType().getFieldNames();

        for (Pair<RexNode, String> pair : n.getNamedProjects()) {
            String name = pair.right;
            RexNode rexNode = pair.left;
            // Only plain column references can be projected; a computed expression throws.
            if (!(rexNode instanceof RexInputRef)) {
                throw new UnsupportedTranslation("Unsupported expression: " + rexNode);
            }
            // Entries are keyed by the source column, so two outputs that read the same column
            // leave only the last alias in the select list.
            String originalName = fieldNames.get(((RexInputRef) rexNode).getIndex());
            selectFields.put(CassandraTable.quoteIdentifier(originalName), CassandraTable.quoteIdentifier(name));
        }
        return n;
    }

    @Override
    public RelNode visit(LogicalFilter n) {
        n.getInput().accept(this);
        // A second filter cannot be merged into the existing WHERE clause, so it throws.
        if (match != null) {
            unsupported(n);
        }

        RexToCqlExprConverter converter = new RexToCqlExprConverter(n);
        match = converter.translateExpr(n.getCondition());
        // Recorded for the sort check, which requires the filter to pin a single partition.
        singlePartition = converter.isSinglePartition();
        return n;
    }

    @Override
    public RelNode visit(TableScan n) {
        table = n.getTable();
        // Kept for its clustering order, which the sort visit compares against.
        cassandraTable = table.unwrap(CassandraTable.class);
        return n;
    }

    @Override
    public RelNode visit(LogicalAggregate n) {
        // Comparison is by reference with the node passed to convert.
        if (n != topRelNode) {
            // the aggregate must be the outermost node
            return unsupported(n);
        }
        // Aggregates with grouping sets are not simple and are rejected.
        if (!Aggregate.IS_SIMPLE.apply(n)) {
            return unsupported(n);
        }
        n.getClass();
        n.getInput().accept(this);

        // Names are quoted so they match the quoted keys in selectFields and aggregateCallMap.
        List<String> fieldNames = CassandraTable.quoteIdentifiers(n.getRowType().getFieldNames());
        List<String> inputFieldNames = CassandraTable.quoteIdentifiers(n.getInput().getRowType().getFieldNames());

        Map<String, String> newSelectFields = new LinkedHashMap<>();
        List<Pair<AggregateCall, String>> namedAggCalls = n.getNamedAggCalls();

        Map<String, AggregateCall> aggregateCallMap = namedAggCalls.stream()
                                                                   .collect(Collectors.toMap(pair -> CassandraTable.quoteIdentifier(pair.right), pair -> pair.left));

        // Each output field is keyed by its CQL expression. A group key resolves to its column,
        // and an aggregate resolves to, for example, SUM("x"). Two outputs with the same
        // expression cannot share one entry, so they throw.
        fieldNames.forEach(field -> {
            // For example, a group key a with an aggregate named c for COUNT(*) yields the entries
            // a to a and COUNT(*) to c, printed as a, COUNT(*) AS c.
            String previousField = newSelectFields.put(
                    getAggregateProjection(aggregateCallMap, inputFieldNames, field), field);
            if (previousField != null) {
                unsupported(n);
            }
        });
        // The aggregate's output replaces the select list built by the inner projections.
        selectFields = newSelectFields;
        // Group columns are taken by position from the input names, in ascending index order of
        // the group set.
        groupBys = n.getGroupSet()
                    .asSet()
                    .stream()
                    .map(i -> getTableFieldName(inputFieldNames, i))
                    .collect(Collectors.toList());

        return n;
    }

    private String getAggregateProjection(Map<String, AggregateCall> aggregateCallMap, List<String> inputFieldNames, String projectedField) {
        // Output names are looked up as quoted keys; a miss means the output is a group key rather
        // than an aggregate.
        AggregateCall agg = aggregateCallMap.get(projectedField);
        if (agg == null) {
            // projection of a group key rather than an aggregate
            return selectFields.getOrDefault(projectedField, projectedField);
        }
        SqlKind kind = agg.getAggregation().getKind();
        String cqlAggFunction = SQL_TO_CQL_DB_AGGREGATE_FUNCTIONS.get(kind);
        if (cqlAggFunction == null) {
            unsupported(agg);
        }

        final String arg;
        List<Integer> argList = agg.getArgList();
        // Only COUNT may take no argument and becomes COUNT(*); a single argument at input index 2
        // yields, for example, SUM of the third input name, and two or more arguments throw.
        if (argList.size() == 0) {
            if (kind == SqlKind.COUNT) {
                arg = "*";
            } else {
                unsupported(agg);
                return null;
            }
        } else if (argList.size() == 1) {
            String inputFieldName = getTableFieldName(inputFieldNames, argList.get(0));
            arg = selectFields.getOrDefault(inputFieldName, inputFieldName);
        } else {
            unsupported(agg);
            return null; // not important can never reach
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

        // Fetch and offset are read before the collation check, so a sort that only pages is
        // accepted with or without a single partition; a non-literal value throws.
        fetch = getIntegerValue(n, n.fetch, -1);
        offset = getIntegerValue(n, n.offset, 0);

        List<RelFieldCollation> sortCollations = n.getCollation().getFieldCollations();
        // A sort node with no collations only carries paging and adds no ORDER BY.
        if (sortCollations.isEmpty()) {
            return n;
        }

        if (!singlePartition) {
            unsupported(n);
        }

        // RelFieldCollation.getFieldIndex() is the 0-based index of the field to collate on.
        List<RelFieldCollation> clusterCollations = cassandraTable.getClusteringOrder();
        // The sort keys must form a prefix of the clustering columns, so there can be no more of
        // them than there are clustering columns.
        if (sortCollations.size() > clusterCollations.size()) {
            // there are more order columns than clustering columns.
            unsupported(n);
        }
        
        // Sort keys are named through the sort node's row type and compared with names from the
        // scanned table's own row type.
        List<String> sortFieldNames = CassandraTable.quoteIdentifiers(n.getRowType().getFieldNames());
        List<String> tableFieldNames = CassandraTable.quoteIdentifiers(table.getRowType().getFieldNames());
        boolean allSame = true;
        boolean allOpposite = true;

        for (int i = 0; i < sortCollations.size(); i++) {
            RelFieldCollation sortCollation = sortCollations.get(i);
            RelFieldCollation clusterCollation = clusterCollations.get(i);

            String sortInputFieldName = getTableFieldName(sortFieldNames, sortCollation.getFieldIndex());
            String collationFieldName = tableFieldNames.get(clusterCollation.getFieldIndex());

            // The i-th sort key must be the i-th clustering column.
            if (!sortInputFieldName.equals(collationFieldName)) {
                // the sort key doesn't match the clustering order column
                unsupported(n);
            }

            // Directions must all match or all differ from the clustering order. With clustering a
            // ASC, b DESC, sorting a DESC, b ASC passes as all opposite, while a ASC, b ASC is
            // rejected as mixed.
            allSame = allSame && (sortCollation.getDirection() == clusterCollation.getDirection());
            allOpposite = allOpposite && sortCollation.getDirection() != clusterCollation.getDirection();

            orderBys.add(orderToCql(sortInputFieldName, sortCollation));
        }

        // the sort must follow either the clustering order or its complete reverse
        if (!allSame && !allOpposite) {
            // the sort directions are mixed
            unsupported(n);
        }

        return n;
    }

    /**
     * Returns the name at the given position, replaced by its selectFields entry when that name is
     * a key there.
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
        }
        return defaultValue;
    }

    /**
     * Any direction other than DESCENDING is written as ASC.
     */
    private String orderToCql(String sortInputFieldName, RelFieldCollation direction) {
        return sortInputFieldName
                + (direction.getDirection() == RelFieldCollation.Direction.DESCENDING ? " DESC" : " ASC");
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

    /**
     * Overload for aggregate calls, used when a function kind or argument count cannot be written
     * in CQL.
     */
    private void unsupported(AggregateCall relAgg) {
        throw new UnsupportedTranslation("Unsupported aggregate function: " + relAgg);
    }
}
