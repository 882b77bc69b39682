/*
 * Extends Calcite's standard SQL operator table with a variadic CONCAT, a LENGTH function, and
 * optional user-defined functions named in a comma-separated string. User-defined functions accept
 * any number of operands, and their result type follows the first operand. The shared INSTANCE has
 * no user-defined functions.
 */
package com.selrobex.drasator.virtual.vega;

import java.util.Arrays;

import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperandCountRange;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.InferTypes;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlOperandCountRanges;
import org.apache.calcite.sql.type.SqlOperandTypeChecker;
import org.apache.calcite.sql.type.SqlOperandTypeInference;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeTransform;
import org.apache.calcite.sql.type.SqlTypeTransforms;

public class VegaSqlOperatorTable extends SqlStdOperatorTable {

    // A user-defined function that accepts any number of operands
    private static class CustomFunction extends SqlFunction {

        /**
         * getOperandCountRange below allows any operand count, whatever the type checker would
         * otherwise permit.
         */
        CustomFunction(String name, SqlKind kind, SqlReturnTypeInference returnTypeInference,
                SqlOperandTypeInference operandTypeInference, SqlOperandTypeChecker operandTypeChecker) {
            super(name, new SqlIdentifier(name, SqlParserPos.ZERO), kind, returnTypeInference,
                  operandTypeInference, operandTypeChecker, null, SqlFunctionCategory.USER_DEFINED_FUNCTION);
        }

        @Override
        public SqlOperandCountRange getOperandCountRange() {
            return SqlOperandCountRanges.any();
        }
    }

    /**
     * Takes two or more operands and returns a nullable VARCHAR(2000).
     */
    public static final SqlFunction VARIADIC_CONCAT_FUNCTION =
            new SqlFunction("CONCAT", SqlKind.OTHER_FUNCTION,
                               ReturnTypes.cascade(ReturnTypes.explicit(SqlTypeName.VARCHAR, 2000), new SqlTypeTransform[]{SqlTypeTransforms.TO_NULLABLE}),
                               null,
                               OperandTypes.variadic(SqlOperandCountRanges.from(2)),
                               SqlFunctionCategory.STRING);

    /**
     * Takes one character operand and returns a nullable integer.
     */
    public static final SqlFunction LENGTH = new SqlFunction("LENGTH", SqlKind.OTHER_FUNCTION, ReturnTypes.INTEGER_NULLABLE, null,
                                                             OperandTypes.CHARACTER,
                                                             SqlFunctionCategory.STRING);


    static VegaSqlOperatorTable INSTANCE = new VegaSqlOperatorTable();

    private VegaSqlOperatorTable() {
        super();
        // init() fills the table from the operators declared on the class.
        init();
    }

    public VegaSqlOperatorTable(String customFunctions) {
        init();
        // Names are split on "," without trimming, so "FOO, BAR" registers "FOO" and " BAR".
        Arrays.stream(customFunctions.split(","))
              .forEach(this::registerFunction);
    }

    private void registerFunction(String functionName) {
        // The result type is the first operand's type made nullable and varying, and operands of
        // unknown type take the type of the first known operand.
        SqlFunction f = new CustomFunction(functionName, SqlKind.OTHER_FUNCTION, ReturnTypes.ARG0_NULLABLE_VARYING, InferTypes.FIRST_KNOWN, OperandTypes.VARIADIC);
        this.register(f);
    }
}
