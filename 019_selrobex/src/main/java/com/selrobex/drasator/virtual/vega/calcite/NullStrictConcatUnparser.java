package com.selrobex.drasator.virtual.vega.calcite;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.calcite.sql.SqlBinaryOperator;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.fun.SqlCase;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;

/**
 * This will unparse a call to a SQL {@code CONCAT} operator in a NULL-strict
 * fashion.
 */
public class NullStrictConcatUnparser {
	/*
	A customized CONCAT operator that is only handled in NullStrictConcatUnparser#replaceConcatWithNullSafeConcat to avoid infinite recursion during unparsing
	 */
	private static final SqlOperator ALREADY_VISITED_CONCAT = new SqlBinaryOperator(
			// Name
			SqlStdOperatorTable.CONCAT.getName(),
			// Kind
			SqlStdOperatorTable.CONCAT.getKind(),
			// Precedence
			SqlStdOperatorTable.CONCAT.getLeftPrec(),
			// Left associativity
			true,
			// Return type inference
			SqlStdOperatorTable.CONCAT.getReturnTypeInference(),
			// Operand type inference
			SqlStdOperatorTable.CONCAT.getOperandTypeInference(),
			// Operand type checking
			SqlStdOperatorTable.CONCAT.getOperandTypeChecker()
	);

	/**
	 * Writes CASE WHEN x IS NOT NULL AND ... THEN x || ... ELSE NULL END, so the result is NULL
	 * whenever a non-literal operand is NULL, whatever the database does in concatenation. For
	 * example, a || 'x' || b checks only a and b.
	 */
	public static void unparseConcatWithNullChecks(final SqlWriter writer, final SqlCall concatCall, final int leftPrec, final int rightPrec) {
		// Nested CONCAT calls are flattened, so a || (b || c) gets one check per leaf and not one
		// for the inner call.
		final List<SqlNode> operands = flattenConcatOperandList(concatCall);
		SqlParserPos pos = concatCall.getParserPosition();

		// Create IS NOT NULL on every non-literal operand. Do this as an ordered list separate from flattenConcatList so we don't mess with
		// operands with constant values
		List<SqlNode> andList = new ArrayList<>();
		for (SqlNode operand : operands) {
			if (operand.getKind() != SqlKind.LITERAL) {
				// Need to visit the operands before adding
				andList.add(SqlStdOperatorTable.IS_NOT_NULL.createCall(pos, replaceConcatWithNullSafeConcat(pos, operand)));
			}
		}

		// Join the is not null nodes; with none of them, use the always-true 1 = 1
		SqlNode andCall = andList.stream().reduce((a, b) -> SqlStdOperatorTable.AND.createCall(SqlParserPos.ZERO, a, b)).orElseGet(() ->
			new SqlCall(SqlParserPos.ZERO) {
				// With no non-literal operands, the condition is 1 = 1, so the THEN branch is
				// always taken.
				@Nonnull
				@Override
				public SqlOperator getOperator() {
					return SqlStdOperatorTable.EQUALS;
				}

				@Nonnull
				@Override
				public List<SqlNode> getOperandList() {
					return Lists.newArrayList( SqlLiteral.createExactNumeric("1", SqlParserPos.ZERO), SqlLiteral.createExactNumeric("1", SqlParserPos.ZERO));
				}
			}
		);
		SqlNodeList whenList = new SqlNodeList(pos);
		SqlNodeList thenList = new SqlNodeList(pos);

		whenList.add(andCall);

		// Operands are folded from the left, ((a || b) || c), with the already-visited operator so
		// that unparsing the THEN branch does not come back into this method. At least one operand
		// is required, or get(0) throws.
		SqlNode nullSafeConcat = operands.subList(1, operands.size()).stream()
		                                 .reduce(operands.get(0), (l,r) -> ALREADY_VISITED_CONCAT.createCall(pos, l, r));
		thenList.add(nullSafeConcat);

		SqlCase switched = SqlCase.createSwitched(pos, null, whenList, thenList, SqlLiteral.createNull(pos));
		switched.unparse(writer, leftPrec, rightPrec);
	}

	private static List<SqlNode> flattenConcatOperandList(SqlCall concatCall) {
		List<SqlNode> operands = new ArrayList<>();

		for (SqlNode operand : concatCall.getOperandList()) {
			// Only the standard CONCAT operator is matched by identity, so an already-visited
			// CONCAT stays a single operand.
			if (operand instanceof SqlCall && ((SqlCall) operand).getOperator() == SqlStdOperatorTable.CONCAT) {
				operands.addAll(flattenConcatOperandList((SqlCall) operand));
			} else {
				operands.add(operand);
			}
		}
		return operands;
	}

	/**
	 * In order to avoid infinite recursion in {@link #unparseConcatWithNullChecks}, replace CONCAT operators with
	 * our custom ALREADY_VISITED_CONCAT operator
	 *
	 * @param pos the parser position for a created call
	 * @param operand the operand to check
	 * @return {@code operand}, except if it is a call to CONCAT, then a call to ALREADY_VISITED_CONCAT with the same operands
	 */
	private static SqlNode replaceConcatWithNullSafeConcat(SqlParserPos pos, SqlNode operand) {
		// Only the operand's own operator is replaced; CONCAT calls nested deeper inside it are
		// left unchanged.
		if (operand instanceof SqlCall) {
			final SqlCall sqlCall = (SqlCall) operand;
			if (sqlCall.getOperator() == SqlStdOperatorTable.CONCAT) {
				return ALREADY_VISITED_CONCAT.createCall(pos, sqlCall.getOperandList());
			}
		}
		return operand;
	}
}
