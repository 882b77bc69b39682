/*
 * Turns a Calcite filter condition over a scanned Cassandra table into the text of a CQL WHERE
 * clause. The constructor walks the relational tree once with a shuttle to pick up the table's
 * partition and clustering keys, quoting every name as the column names are. translateExpr accepts
 * only a condition with a single disjunct, translates each conjunct and joins the results with
 * AND. Each conjunct must compare a column reference, possibly wrapped in CASTs, with a literal.
 * Every translated '=' removes its column from the partition-key set, so isSinglePartition
 * reflects only the conditions translated so far.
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
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.NlsString;
import org.apache.calcite.util.Util;

/**
 * Translates a Rex Node that applies to a Calcite RelNode to related Cassandra query expressions.
 */
class RexToCqlExprConverter {

	/**
	 * Columns names of the table. CQL uses the table column names. This table contains these names in positional order.
	 */
	private final List<String> fieldNames;

	/**
	 * All partitioning keys. Keys constrained by an <code>=</code> condition are removed as the condition is translated,
	 * so the query targets a single partition once this set is empty.
	 */
	private final Set<String> partitionKeys;

	/**
	 * Quoted clustering-key names of the scanned table, in the order the table returns them; empty
	 * when the tree has no table scan.
	 */
	private final List<String> clusteringKeys;

	/**
	 * When the tree has no TableScan, both key lists stay empty and isSinglePartition is true at
	 * once; when there are several scans, a scan visited later overwrites the keys taken from
	 * earlier ones.
	 */
	RexToCqlExprConverter(RelNode relNode) {
		ExtractScanStats getScanStats = new ExtractScanStats();
		relNode.accept(getScanStats);
		// Positional column names of this node's row type, looked up by RexInputRef index in
		// translateBinary2.
		fieldNames = CassandraTable.quoteIdentifiers(relNode.getRowType().getFieldNames());
		partitionKeys = new HashSet<>(CassandraTable.quoteIdentifiers(getScanStats.partitionKeys));
		clusteringKeys = CassandraTable.quoteIdentifiers(getScanStats.clusteringKeys);
	}

	/**
	 * Because translateOp2 removes keys as it goes, this must be called after translateExpr, and
	 * the answer builds up across repeated translations on the same instance.
	 */
	boolean isSinglePartition() {
		return partitionKeys.isEmpty();
	}

	/**
	 * Example: a = 1 AND b > 2 gives one disjunct and yields "a = 1 AND b > 2", while a = 1 OR b =
	 * 2 gives two disjuncts and throws.
	 */
	String translateExpr(RexNode condition) {
		List<RexNode> disjunctions = RelOptUtil.disjunctions(condition);
		if (disjunctions.size() == 1) {
			return translateAnd(disjunctions.get(0));
		}
		throw new UnsupportedTranslation("cannot translate " + condition);
	}

	private String translateAnd(RexNode condition) {
		List<String> predicates = new ArrayList<>();
		for (RexNode node : RelOptUtil.conjunctions(condition)) {
			predicates.add(translateExpr2(node));
		}
		return Util.toString(predicates, "", " AND ", "");
	}

	/**
	 * The second operator is the mirror used when the literal is on the left, so 5 < x is emitted
	 * as x > 5.
	 */
	private String translateExpr2(RexNode expr) {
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
	 * The operands are first tried as column-then-literal; if that yields null, they are swapped
	 * and the mirrored operator is used. It throws only when neither order has the
	 * column-and-literal shape.
	 */
	private String translateBinary(String op, String rop, RexCall call) {
		RexNode left = call.operands.get(0);
		RexNode right = call.operands.get(1);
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

	/**
	 * Returns null unless the right operand is a literal and the left one is an input reference.
	 * CASTs on the left are stripped recursively, so CAST(CAST(x)) = 1 still becomes x = 1.
	 */
	private String translateBinary2(String op, RexNode left, RexNode right) {
		switch (right.getKind()) {
			case LITERAL:
				final RexLiteral rightLiteral = (RexLiteral) right;
				switch (left.getKind()) {
					case INPUT_REF:
						final RexInputRef left1 = (RexInputRef) left;
						String name = fieldNames.get(left1.getIndex());
						return translateOp2(op, name, rightLiteral);
					case CAST:
						return translateBinary2(op, ((RexCall) left).operands.get(0), right);
					default:
						break;
				}
				break;
		}
		return null;
	}

	/**
	 * Any '=' removes the column name from the set, and the mirrored form of '=' is also '=', so 1
	 * = pk counts too. Removing a name that is not a partition key has no effect.
	 */
	private String translateOp2(String op, String name, RexLiteral right) {
		if (op.equals("=")) {
			partitionKeys.remove(name);
		}
		Object value = literalValue(right);
		return name + " " + op + " " + value;
	}

	/**
	 * A null value is written as bare null. CHAR values go through the dialect's string quoting,
	 * and integers and decimals are written unquoted. Date and time values are the literal's own
	 * text wrapped in single quotes, and any other type is its value's toString wrapped in single
	 * quotes.
	 */
	private static Object literalValue(RexLiteral literal) {
		if (literal.getValue() == null) {
			return "null";
		}
		final SqlTypeName typeName = literal.getTypeName();
		switch (typeName) {
			case CHAR:
				return ((NlsString) literal.getValue()).asSql(false, false, VegaCassandraDialect.INSTANCE);
			case INTEGER:
				return literal.getValueAs(Integer.class);
			case BIGINT:
				return literal.getValueAs(Long.class);
			case DECIMAL:
				return literal.getValue3();
			case DATE:
			case TIMESTAMP:
			case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
			case TIME_WITH_LOCAL_TIME_ZONE:
			case TIME:
				return String.format("'%s'", literal.toString());
			case BOOLEAN:
				return literal.toString();
			default:
				return String.format("'%s'", literal.getValue().toString());
		}
	}

	/**
	 * Shuttle that records the keys of the table scan it visits; the unwrap result is cast
	 * directly to CassandraTable.
	 */
	private static class ExtractScanStats extends RelShuttleImpl {
		List<String> partitionKeys = Collections.emptyList();
		List<String> clusteringKeys = Collections.emptyList();

		@Override
		public RelNode visit(TableScan scan) {
			final CassandraTable cassandraTable = (CassandraTable) scan.getTable().unwrap(CassandraTable.class);
			partitionKeys = cassandraTable.getPartitionKeys();
			clusteringKeys = cassandraTable.getClusteringKeys();
			return scan;
		}
	}
}
