/*
 * Builds the SQL operator table for vega: the standard Calcite operators plus a few library
 * functions, a CAST factory and user-supplied functions registered from text signatures.
 * Construction calls init(), which registers the public static operator fields. The second
 * constructor then splits a comma-separated list and passes each entry to registerFunction. Custom
 * functions accept any number of operands and are written back to SQL under their bare name. Their
 * return type is either fixed by the signature or taken from the first argument through
 * TO_VARYING_IF_POSSIBLE.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.DrasatorException;

import java.util.Arrays;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOperandCountRange;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.fun.SqlLibraryOperators;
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
import org.apache.calcite.util.Util;

/**
 * A set of vega sql operators
 */
public class VegaSqlOperatorTable extends SqlStdOperatorTable {
    public static final SqlFunction CONCAT = SqlLibraryOperators.CONCAT_FUNCTION;

    /**
     * Takes one character operand and returns an INTEGER, which is nullable whenever an operand is
     * nullable.
     */
    public static final SqlFunction LENGTH = new SqlFunction(
            "LENGTH", SqlKind.OTHER_FUNCTION, ReturnTypes.INTEGER_NULLABLE,
            null, OperandTypes.CHARACTER, SqlFunctionCategory.STRING);

    public static final SqlFunction LEFT = SqlLibraryOperators.LEFT;

    public static final SqlFunction RIGHT = SqlLibraryOperators.RIGHT;

    /** Creates a CAST function whose result has the given type. */
    public static final Function<RelDataType, SqlFunction> NULL_CAST = ret -> new SqlFunction(
            "CAST", SqlKind.OTHER, ReturnTypes.explicit(ret), null,
            OperandTypes.STRING_STRING,
            SqlFunctionCategory.STRING) {
        // Writes CAST(operand AS type), using only the first operand and the type captured in ret.
        public void unparse(
                SqlWriter writer,
                SqlCall call,
                int leftPrec,
                int rightPrec) {
            final SqlWriter.Frame frame = writer.startFunCall(getName());
            call.operand(0).unparse(writer, 0, 0);
            writer.sep("AS");
            String type = ret.toString();

            // drop the precision from timestamp types
            switch (ret.getSqlTypeName()) {
                case TIMESTAMP:
                    // Removes the first parenthesis and everything after it, so TIMESTAMP(3) is
                    // written as TIMESTAMP.
                    type = type.replaceAll("\\(.*", "");
                    break;
            }
            writer.print(type);
            writer.endFunCall(frame);
        }
    };

    /**
     * Shared table holding only the built-in operators; it registers no custom functions.
     */
    public static VegaSqlOperatorTable INSTANCE = new VegaSqlOperatorTable();

    public VegaSqlOperatorTable() {
        init();
    }

    public VegaSqlOperatorTable(String customFunctions) {
        init();
        // Each comma-separated entry is one signature; for example, MYFN,OTHER:DOUBLE registers
        // MYFN and OTHER.
        Arrays.stream(customFunctions.split(",")).forEach(this::registerFunction);
    }

    private static final Pattern SQL_FUNCTION_SIGNATURE_PATTERN = Pattern
            .compile("([^()]*)(\\([0-9]*\\))?");

    /**
     * A signature is NAME or NAME:TYPE, and the type may carry a digit-only length; a signature
     * with more than one colon is rejected. Only the type part is uppercased. For example,
     * myfn:varchar(10) gives VARCHAR(10), group 1 is VARCHAR, the length in group 2 is dropped,
     * and myfn returns VARCHAR. With no type, as in myfn, the result takes the first argument's
     * type, made nullable and made varying for character or binary types.
     */
    public void registerFunction(String functionSignature) {
        String[] terms = functionSignature.split(":");
        String functionName = terms[0];
        SqlReturnTypeInference returnTypeInference;
        if (terms.length == 1) {
            returnTypeInference = ReturnTypes.ARG0.andThen(SqlTypeTransforms.TO_NULLABLE).andThen(TO_VARYING_IF_POSSIBLE);
        } else if (terms.length == 2) {
            Matcher matcher = SQL_FUNCTION_SIGNATURE_PATTERN.matcher(terms[1].toUpperCase());
            // The pattern must cover the whole type text, so INT(X) fails here because the
            // parentheses may hold only digits.
            if (!matcher.matches() || matcher.groupCount() != 2) {
                throw new DrasatorException("Invalid sql function return type: " + functionSignature);
            }
            returnTypeInference = ReturnTypes.explicit(toSqlTypeName(matcher.group(1)));
        } else {
            throw new DrasatorException("Invalid sql function signature: " + functionSignature);
        }
        // FIRST_KNOWN gives operands of unknown type the type of the first operand whose type is
        // known, and VARIADIC accepts any count and any types.
        SqlOperator f = new CustomFunction(
                functionName,
                SqlKind.OTHER_FUNCTION,
                returnTypeInference,
                InferTypes.FIRST_KNOWN,
                OperandTypes.VARIADIC)
        ;
        register(f);
    }

    /**
     * The name must match a SqlTypeName constant exactly, so INT fails while INTEGER works; the
     * error lists every accepted name.
     */
    private SqlTypeName toSqlTypeName(String type) {
        try {
            return SqlTypeName.valueOf(type);
        } catch (IllegalArgumentException e) {
            throw new DrasatorException("Invalid function return type: '" + type + "'. Supported types: " +
                    Arrays.toString(SqlTypeName.values()));
        }
    }

    /**
     * Prints only the last part of the name, without quotes, so the function name reaches the SQL
     * text exactly as it was registered.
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

    private static class CustomFunction extends SqlFunction {
        CustomFunction(String name, SqlKind kind, SqlReturnTypeInference returnTypeInference, SqlOperandTypeInference operandTypeInference, SqlOperandTypeChecker operandTypeChecker) {
            // The UnquotedIdentifier keeps Calcite from quoting the name when it writes the
            // function's identifier.
            super(name, new UnquotedIdentifier(name), kind, returnTypeInference, operandTypeInference, operandTypeChecker, null, SqlFunctionCategory.USER_DEFINED_FUNCTION);
        }

        @Override
        public void unparse(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
            // Writes NAME(a, b, ...) directly with comma separators; a call with no operands is
            // written as NAME().
            writer.print(getName());
            final SqlWriter.Frame frame = writer.startList("(", ")");
            for (SqlNode operand : call.getOperandList()) {
                writer.sep(",");
                operand.unparse(writer, 0, 0);
            }
            writer.endList(frame);
        }

        @Override
        public SqlOperandCountRange getOperandCountRange() {
            // Any operand count is allowed, matching the VARIADIC checker.
            return SqlOperandCountRanges.any();
        }
    }

    /**
     * Passes character, binary, ANY and NULL types to TO_VARYING, which turns CHAR(5) into
     * VARCHAR(5). Every other type, such as INTEGER, is returned unchanged.
     */
    public static final SqlTypeTransform TO_VARYING_IF_POSSIBLE =
            (opBinding, typeToTransform) -> {
                switch (typeToTransform.getSqlTypeName()) {
                    case VARCHAR:
                    case VARBINARY:
                    case CHAR:
                    case BINARY:
                    case ANY:
                    case NULL:
                        return SqlTypeTransforms.TO_VARYING
                                .transformType(opBinding, typeToTransform);
                    default:
                        return typeToTransform;
                }
            };
}
