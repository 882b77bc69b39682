/*
 * Helps SQL generation when a postfix operator's single operand is a concatenation. The test
 * method detects this shape, and the unparse method writes the operand inside parentheses followed
 * by the operator keyword, as in ('a' || b) IS NULL.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.google.common.base.Preconditions;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlPostfixOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

public class RelToSqlUtil {
    public static boolean addParenthesisToConcatOperandOfPostfixOperatorTest(SqlCall call) {
      return (call.getOperator() instanceof SqlPostfixOperator) && (call.getOperandList().size() == 1) && (call.getOperandList().get(0) instanceof SqlCall) && (((SqlCall)call.getOperandList().get(0)).getOperator() == SqlStdOperatorTable.CONCAT);
   }

   public static void addParenthesisToConcatOperandOfPostfixOperatorUnparse(SqlWriter writer, SqlCall call) {
      // Callers must run the test first; other shapes raise IllegalArgumentException.
      Preconditions.checkArgument(addParenthesisToConcatOperandOfPostfixOperatorTest(call));
      writer.print(" ");
      SqlOperator operator = call.getOperator();
      Preconditions.checkArgument(call.operandCount() == 1, "Expected %s to have 1 argument, found %s.", operator.getName(), call.operandCount());
      // A function-call frame with an empty name writes only the parentheses around the operand.
      SqlWriter.Frame frame = writer.startFunCall("");
      call.operand(0).unparse(writer, operator.getLeftPrec(), operator.getRightPrec());
      writer.endFunCall(frame);
      writer.keyword(operator.getName());
   }
}
