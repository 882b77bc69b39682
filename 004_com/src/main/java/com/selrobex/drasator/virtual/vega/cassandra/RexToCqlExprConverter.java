/*
 * Renders a Calcite filter condition as the text of a CQL WHERE clause and tracks whether it pins
 * every partition key of the scanned table. The constructor finds the table scan under the given
 * node to get its keys, and takes the node's field names for column references. translateExpr
 * accepts only an AND of comparisons between a column, possibly under a cast, and a literal. Each
 * equality removes its column from the pending partition keys, so isSinglePartition is meaningful
 * only after translateExpr has run.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.Util;

class RexToCqlExprConverter {
    private final List<String> fieldNames;
    /**
     * Quoted partition key names that still lack an equality condition; the set shrinks as
     * translateOp2 runs.
     */
    private final Set<String> partitionKeys;
    private final List<String> clusteringKeys;

    RexToCqlExprConverter(RelNode relNode) {
        ExtractScanStats getScanStats = new ExtractScanStats();
        // If the tree holds no table scan, both key lists stay empty.
        relNode.accept(getScanStats);
        this.fieldNames = CassandraTable.quoteIdentifiers(relNode.getRowType().getFieldNames());
        this.partitionKeys = new HashSet<>(CassandraTable.quoteIdentifiers(getScanStats.partitionKeys));
        this.clusteringKeys = CassandraTable.quoteIdentifiers(getScanStats.clusteringKeys);
    }

    boolean isSinglePartition() {
        // True once every partition key has an equality, and also true for a table that reports no
        // partition keys.
        return partitionKeys.isEmpty();
    }

    String translateExpr(RexNode condition) {
        // A condition with a top-level OR splits into several disjunctions and is rejected, while
        // a plain AND chain yields one. Example: a = 1 OR b = 2 throws.
        List<RexNode> disjunctions = RelOptUtil.disjunctions(condition);
        if (disjunctions.size() == 1) {
            return translateAnd(disjunctions.get(0));
        } else {
            throw new UnsupportedTranslation("cannot translate " + condition);
        }
    }

    /**
     * Translates a condition that may be an AND of other conditions.
     */
    private String translateAnd(RexNode condition) {
        List<String> predicates = new ArrayList<>();
        for (RexNode node : RelOptUtil.conjunctions(condition)) {
            predicates.add(
                    translateExpr2(node));
        }
        // Conjuncts are joined with AND in their original order, for example a = 1 AND b > 2 with
        // the names quoted.
        return Util.toString(predicates, "", " AND ", "");
    }

    private String translateExpr2(RexNode expr) {
        // Only these five comparisons are supported. Each comes with the operator to use when the
        // operands are swapped.
        switch (expr.getKind()) {
            case EQUALS:
                return translateBinary("=", "=", (RexCall) expr);
            case LESS_THAN:
                return translateBinary("<", ">", (RexCall) expr);
            case LESS_THAN_OR_EQUAL:
                return translateBinary("<=", ">=", (RexCall) expr);
            case GREATER_THAN:
                return translateBinary(">", "<", (RexCall) expr);
            case GREATER_THAN_OR_EQUAL:
                return translateBinary(">=", "<=", (RexCall) expr);
            default:
                throw new UnsupportedTranslation("Unable to translate expression: " + expr);
        }
    }

    /**
     * Tries the column on the left first, then swaps the operands and uses the mirrored operator.
     * Example: 5 < x fails the first try and becomes x > 5.
     */
    private String translateBinary(String op, String rop, RexCall call) {
        final RexNode left = call.operands.get(0);
        final RexNode right = call.operands.get(1);
        String expression = translateBinary2(op, left, right);
        if (expression != null) {
            return expression;
        }
        expression = translateBinary2(rop, right, left);
        if (expression != null) {
            return expression;
        }
        throw new UnsupportedTranslation("Unable to translate expression: " + call);
    }

    private String translateBinary2(String op, RexNode left, RexNode right) {
        // The right side must be a literal and the left a column reference or a cast over one.
        // Anything else returns null, so the caller can try the swap or reject the expression.
        switch (right.getKind()) {
            case LITERAL:
                RexLiteral rightLiteral = (RexLiteral) right;
                switch (left.getKind()) {
                    case INPUT_REF:
                        final RexInputRef left1 = (RexInputRef) left;
                        // The column index refers to the field names of the node given to the
                        // constructor.
                        String name = fieldNames.get(left1.getIndex());
                        return translateOp2(op, name, rightLiteral);
                    case CAST:
                        // FIXME This will not work in all cases (for example, we ignore string encoding)
                        return translateBinary2(op, ((RexCall) left).operands.get(0), right);
                    default:
                        return null;
                }
            default:
                return null;
        }
    }

    private String translateOp2(String op, String name, RexLiteral right) {
        if (op.equals("=")) {
            // An equality on a partition key marks that key as pinned; removing a name that is not
            // a key has no effect.
            partitionKeys.remove(name);
        }
        Object value = literalValue(right);
        return name + " " + op + " " + value;
    }

    private static Object literalValue(RexLiteral literal) {
        // A null literal is written as the bare word null.
        if (literal.getValue() == null) {
            return "null";
        }
        switch (literal.getTypeName()) {
            // Example: it's renders as 'it''s'.
            case CHAR:
                // single quotes are doubled to escape them in CQL string literals
                return String.format("'%s'", literal.getValueAs(String.class).replace("'", "''"));
            case INTEGER:
                return literal.getValueAs(Integer.class);
            case BIGINT:
                return literal.getValueAs(Long.class);
            case SMALLINT:
                return literal.getValueAs(Short.class);
            case REAL:
                return literal.getValueAs(Float.class);
            case FLOAT:
            case DOUBLE:
                return literal.getValueAs(Double.class);
            case DECIMAL:
                return literal.getValue3();
            case DATE:
            case TIMESTAMP:
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
            case TIME_WITH_LOCAL_TIME_ZONE:
            case TIME:
                // Date and time literals are quoted using Calcite's literal text.
                return String.format("'%s'", literal.toString());
            case BOOLEAN:
                return literal.toString();
            default:
                // Any other type is quoted with the same quote doubling as CHAR.
                return String.format("'%s'", literal.getValue().toString().replace("'", "''"));
        }
    }

    /**
     * Visits the whole tree through RelShuttleImpl's default child traversal and records the keys
     * of a table scan. If there are several scans, the last one visited wins.
     */
    private static class ExtractScanStats extends RelShuttleImpl {
        List<String> partitionKeys = Collections.emptyList();
        List<String> clusteringKeys = Collections.emptyList();

        @Override public RelNode visit(TableScan scan) {
            CassandraTable cassandraTable = scan.getTable().unwrap(CassandraTable.class);
            partitionKeys = cassandraTable.getPartitionKeys();
            clusteringKeys = cassandraTable.getClusteringKeys();
            return scan;
        }
    }
}
