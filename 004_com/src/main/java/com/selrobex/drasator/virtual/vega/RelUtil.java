package com.selrobex.drasator.virtual.vega;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.validate.SqlValidatorUtil;
import org.apache.calcite.util.DateString;
import org.apache.calcite.util.TimeString;
import org.apache.calcite.util.TimestampString;

/**
 * Utility class for Calcite Relational Algebra
 */
public class RelUtil {

    /**
     * index the fields of a row type by their names
     *
     * @param rowType the row type
     * @return return a map of field name to field
     */
    public static Map<String, RelDataTypeField> namedFields(RelDataType rowType) {
        List<RelDataTypeField> fields = rowType.getFieldList();
        // Collectors.toMap throws IllegalStateException on a duplicate name, so the row type must
        // have unique field names.
        Map<String, RelDataTypeField> fieldIndexes = fields.stream()
                .collect(Collectors.toMap(RelDataTypeField::getName, Function.identity()));
        return fieldIndexes;
    }


    /**
     * @param rel rel to print
     *
     * @return get a Table string for a RelNode. If this is a table scan prints the
     * relation or this is some complex type.
     */
    public static String tableString(RelNode rel ) {
        if ( rel instanceof TableScan ) {
            // The parts of the qualified name are joined with ", ", so a scan of table T in schema
            // S prints "S, T". Any other node prints the placeholder.
            return Joiner.on(", ").join(rel.getTable().getQualifiedName() );
        } else {
            return "<Query EXPR>";
        }
    }

    /**
     * @param expr the expression
     * @return the set of columns, {@link FieldRef} in expr
     */
    public static Set<FieldRef> fieldsInExpr(RexNode expr) {
        final Set<FieldRef> refs = new HashSet<>();
        // The visitor is deep, so it finds references at any depth inside call operands. An
        // expression with no references gives an empty set.
        expr.accept( new RexVisitorImpl<Void>(true) {
            @Override
            public Void visitInputRef(RexInputRef inputRef) {
                // Every input reference must be a FieldRef. A plain RexInputRef fails with
                // IllegalArgumentException.
                Preconditions.checkArgument( inputRef instanceof FieldRef);
                refs.add( FieldRef.class.cast(inputRef));
                return null;
            }
        });
        return refs;
    }

    /**
     * Convert a Value to a rel Literal
     *
     * @param theRelBldCtx RelBuilderContext bound to the expression to be created
     * @param theValue value to be converted to a RexLiteral
     * @return the RelLiteral bound to the Value
     */
    public static RexNode valueToRexLiteral(RelBuilderContext theRelBldCtx, Value theValue) {
        // A missing value becomes SQL NULL instead of failing.
        if (theValue == null) {
            return theRelBldCtx.literalNull();
        }
        if (theValue instanceof Literal) {
            Literal aLit = (Literal) theValue;
            switch (aLit.datatype()) {
                case STRING:
                    return theRelBldCtx.literal(aLit.label());
                case BOOLEAN:
                    return theRelBldCtx.mRelBuilder.literal(Literal.booleanValue(aLit));
                case DECIMAL:
                case FLOAT:
                case DOUBLE:
                    // FLOAT and DOUBLE also go through decimalValue, so they become exact decimal
                    // literals, not approximate ones.
                    BigDecimal v = Literal.decimalValue(aLit);
                    // A negative scale is raised to zero, for example 1E+3 (unscaled 1, scale -3)
                    // becomes 1000 with scale 0. Raising the scale never rounds, so setScale
                    // cannot throw here.
                    if (v.scale() < 0) {
                        v = v.setScale(0);
                    }
                    return theRelBldCtx.mRelBuilder.literal(v);
                case INT:
                case INTEGER:
                case UNSIGNED_INT:
                case NEGATIVE_INTEGER:
                case POSITIVE_INTEGER:
                case NON_NEGATIVE_INTEGER:
                case NON_POSITIVE_INTEGER:
                case SHORT:
                case UNSIGNED_SHORT:
                case LONG:
                case UNSIGNED_LONG:
                case BYTE:
                case UNSIGNED_BYTE:
                    return theRelBldCtx.mRelBuilder.literal(Literal.integerValue(aLit));
                case DATE:
                    return theRelBldCtx.mRelBuilder.getRexBuilder().makeDateLiteral(new DateString(aLit.label()));
                case DATETIME:
                case DATETIMESTAMP:
                    // The RDF lexical form puts 'T' between date and time, but TimestampString
                    // wants a space. Every 'T' in the label is replaced. A trailing zone suffix
                    // ('Z' or +hh:mm / -hh:mm) is dropped, keeping the wall-clock time as written.
                    // Precision 9 keeps nanosecond digits.
                    return theRelBldCtx.mRelBuilder.getRexBuilder().makeTimestampLiteral(new TimestampString(aLit.label().replaceAll("(Z|[+-]\\d{2}:\\d{2})$", "").replaceAll("T", " ")), 9);
                case TIME:
                    // Precision 9 keeps up to nine fractional-second digits.
                    return theRelBldCtx.mRelBuilder.getRexBuilder().makeTimeLiteral(new TimeString(aLit.label()), 9);
                default:
                    // Any other literal datatype falls back to its label as a string literal, and
                    // the datatype is dropped.
                    return theRelBldCtx.literal(((Literal) theValue).label());
            }

        } else {
            // Non-literal values become a string literal of their lexical form.
            return theRelBldCtx.literal(Value.lex(theValue));
        }
    }

    /**
     * @param rl rexLiteral to be converted to a Value
     * @return get a value equal to the literal
     */
    public static Value rexLiteralToValue(RexLiteral rl) {
        // Dispatch is on the JDBC type code of the literal's Calcite type, not on SqlTypeName
        // itself.
        switch (rl.getType().getSqlTypeName().getJdbcOrdinal()) {
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.NVARCHAR:
                return Values.literal(rl.getValueAs(String.class));
            case Types.LONGNVARCHAR:
            case Types.NCHAR:
            case Types.LONGVARCHAR:
                return Values.literal( rl.getValueAs(String.class) );
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.BIT:
            case Types.ROWID:
                // Every integer width, BIT and ROWID come back as an integer-typed literal read
                // through Long.
                return Values.literal(rl.getValueAs(Long.class), Datatype.INTEGER);
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.REAL:
            case Types.FLOAT:
                return Values.literal(rl.getValueAs(BigDecimal.class));
            case Types.BOOLEAN:
                // BOOLEAN, binary and large-object values all come back as untyped string literals
                // of their text.
                return Values.literal(rl.getValueAs(String.class));
            case Types.BINARY:
            case Types.VARBINARY:
                return Values.literal(rl.getValueAs(String.class));
            case Types.SQLXML:
            case Types.NCLOB:
            case Types.LONGVARBINARY:
            case Types.CLOB:
            case Types.BLOB:
                return Values.literal(rl.getValueAs(String.class));
            default:
                // Types not listed here, including date and time types, are rejected.
                throw new IllegalArgumentException("Unable to convert constant '" + rl.toString() + "' due to unrecognized type: " + rl.getType());
        }
    }

    /**
     * convert an rdf type to an sql type
     *
     * @param type RdfType to be converted to an SQL Type
     * @return the sql type matching an rdf type
     */
    public static RelDataType rdfTypeToSqlType(RelBuilderContext theRelBldCtx, Datatype type) {
        switch (type) {
            case STRING:
                // Strings map to VARCHAR(255).
                return theRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.VARCHAR, 255);
            case BOOLEAN:
                return theRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.BOOLEAN);
            case DECIMAL:
            case FLOAT:
            case DOUBLE:
                // All decimal-like datatypes map to DECIMAL(38, 9): 38 digits in total, 9 after
                // the point, which leaves 29 before it.
                return theRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.DECIMAL, 38, 9);
            case INT:
            case INTEGER:
            case UNSIGNED_INT:
            case NEGATIVE_INTEGER:
            case POSITIVE_INTEGER:
            case NON_NEGATIVE_INTEGER:
            case NON_POSITIVE_INTEGER:
            case SHORT:
            case UNSIGNED_SHORT:
            case LONG:
            case UNSIGNED_LONG:
            case BYTE:
            case UNSIGNED_BYTE:
                // Every integer datatype, whatever its width or sign, maps to SQL INTEGER.
                return theRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.INTEGER);
            default: // punt with strings and toString()
                return theRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.VARCHAR, 255);
        }
    }

    /**
     * Renames a clashing name. A trailing "_<digits>" is bumped by attempt + 1, so "col_2" on
     * attempt 0 gives "col_3". The greedy group splits at the last underscore, so "a_b_7" keeps
     * "a_b_". Otherwise "_<attempt>" is appended, so "col" on attempt 1 gives "col_1". The size
     * argument is ignored.
     */
    static final SqlValidatorUtil.Suggester SUGGESTER = new SqlValidatorUtil.Suggester() {
        private final Pattern p = Pattern.compile("^(.+_)(\\d+)$");

        @Override
        public String apply(String original, int attempt, int size) {
            final Matcher m = p.matcher(original);
            if (m.find()) {
                return m.group(1) + (attempt + 1 + Integer.valueOf(m.group(2)));
            }
            return original + "_" + attempt;
        }
    };


    /**
     * get the rel data type suitable for holding the values of type1 and type2
     * @param typeFactory dataTypeFactory to generate result type
     * @param type1 from term type1
     * @param type2 from term type2
     * @return most restrictive richData type able to hold values of suffcient type
     */
    public static RelDataType commonSuperType( RelDataTypeFactory typeFactory, RelDataType type1, RelDataType type2 ) {
        // leastRestrictive returns null when the two types share no common type. VARCHAR(255) is
        // then used as the fallback.
        RelDataType t = typeFactory.leastRestrictive(Lists.newArrayList(type1, type2));
        if (t == null) {
            //we don't currently know what the resulting type is --be promiscuous.
            t = typeFactory.createSqlType(SqlTypeName.VARCHAR, 255);
        }
        return t;
    }
}
