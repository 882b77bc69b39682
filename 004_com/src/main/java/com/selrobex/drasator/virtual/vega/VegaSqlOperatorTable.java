/*
 * Extends Calcite's standard operator table with the extra SQL functions used during translation:
 * a variadic CONCAT, LENGTH, LEFT, RIGHT and a CAST factory that takes its target type. The
 * constructors call init and can also register custom functions by name from a comma-separated
 * list. Each custom function accepts any number and type of operands and is written unquoted in
 * the generated SQL.
 */
package com.selrobex.drasator.virtual.vega;

import java.util.Arrays;
import java.util.function.Function;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperandCountRange;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.InferTypes;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlOperandCountRanges;
import org.apache.calcite.sql.type.SqlOperandTypeChecker;
import org.apache.calcite.sql.type.SqlOperandTypeInference;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeTransforms;
import org.apache.calcite.util.Util;

public class VegaSqlOperatorTable extends SqlStdOperatorTable {

    /**
     * A variadic concat operation taking two or more operands.
     */
    public static final SqlFunction VARIADIC_CONCAT_FUNCTION = new SqlFunction(
            "CONCAT",
            SqlKind.OTHER_FUNCTION,
            ReturnTypes.cascade(
                    ReturnTypes.explicit(SqlTypeName.VARCHAR, 2000),
                    SqlTypeTransforms.TO_NULLABLE),
            null,
            OperandTypes.variadic(SqlOperandCountRanges.from(2)),
            SqlFunctionCategory.STRING);

    /**
     * Takes one character operand and returns a nullable integer; string-length calls are mapped
     * to this operator.
     */
    public static final SqlFunction LENGTH = new SqlFunction(
            "LENGTH",
            SqlKind.OTHER_FUNCTION,
            ReturnTypes.INTEGER_NULLABLE,
            null,
            OperandTypes.CHARACTER,
            SqlFunctionCategory.STRING);

    /**
     * Returns the first operand's type and takes any operand followed by an integer; RIGHT below
     * has the same signature.
     */
    public static final SqlFunction LEFT = new SqlFunction(
            "LEFT",
            SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG0,
            null,
            OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.INTEGER),
            SqlFunctionCategory.STRING);

    public static final SqlFunction RIGHT = new SqlFunction(
            "RIGHT",
            SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG0,
            null,
            OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.INTEGER),
            SqlFunctionCategory.STRING);

    /**
     * Builds a new CAST function for each target type, typed to return exactly that type; the type
     * is fixed when the function is created, not read from the call.
     */
    public static final Function<RelDataType, SqlFunction> NULL_CAST = (ret) -> new SqlFunction(
            "CAST",
            SqlKind.OTHER,
            ReturnTypes.explicit(ret),
            null,
            OperandTypes.STRING_STRING,
            SqlFunctionCategory.STRING) {
        @Override
        public void unparse(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
            // Writes CAST(<operand 0> AS <type>) and uses only the first operand, so a second
            // operand is never written.
            final SqlWriter.Frame frame = writer.startFunCall(this.getName());
            call.operand(0).unparse(writer, 0, 0);
            writer.sep("AS");
            // Drop the precision suffix from TIMESTAMP types
            String type = ret.toString();
            // For TIMESTAMP the regex drops everything from the first '(' onward, so
            // "TIMESTAMP(3)" is written as "TIMESTAMP"; any other type keeps its full text.
            switch (ret.getSqlTypeName()) {
                case TIMESTAMP:
                    type = type.replaceAll("\\(.*", "");
            }
            writer.print(type);
            writer.endFunCall(frame);
        }
    };

    /**
     * Shared instance built with the private constructor, so it holds no custom functions.
     */
    public static VegaSqlOperatorTable INSTANCE = new VegaSqlOperatorTable();

    private VegaSqlOperatorTable() {
        init();
    }

    /**
     * Splits on commas without trimming, so "F1, F2" registers "F1" and " F2", with the leading
     * space kept in the name.
     */
    public VegaSqlOperatorTable(String customFunctions) {
        init();
        // register each comma-separated function name
        Arrays.stream(customFunctions.split(",")).forEach(this::registerFunction);
    }

    /**
     * The return type follows the first operand, made nullable and varying, and operand types are
     * inferred from the first operand whose type is known.
     */
    public void registerFunction(String func) {
        SqlFunction f = new CustomFunction(
                func, SqlKind.OTHER_FUNCTION,
                ReturnTypes.ARG0_NULLABLE_VARYING,
                InferTypes.FIRST_KNOWN,
                OperandTypes.VARIADIC);

        register(f);
    }

    /**
     * Unparses as the last part of its name with no quoting, so the function name reaches the SQL
     * exactly as registered.
     */
    private static class UnquotedIdentifier extends SqlIdentifier {

        public UnquotedIdentifier(String name) {
            super(name, SqlParserPos.ZERO);
        }

        @Override
        public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
            writer.print(Util.last(names));
        }
    }

    /**
     * A user-defined function which allows for arbitrary operands and is written with an unquoted identifier.
     */
    private static class CustomFunction extends SqlFunction {
        /**
         * Passes an UnquotedIdentifier as the SQL identifier, which controls how the name is
         * written when the call is unparsed.
         */
        CustomFunction(String funcName, SqlKind kind,
                       SqlReturnTypeInference returnTypeInference,
                       SqlOperandTypeInference operandTypeInference,
                       SqlOperandTypeChecker operandTypeChecker) {
            super(
                funcName,
                new UnquotedIdentifier(funcName),
                kind,
                returnTypeInference,
                operandTypeInference,
                operandTypeChecker,
                null,
                SqlFunctionCategory.USER_DEFINED_FUNCTION);
        }

        // Just allow everything
        @Override
        public SqlOperandCountRange getOperandCountRange() {
            // Any operand count is accepted, including zero.
            return SqlOperandCountRanges.any();
        }
    }
}
