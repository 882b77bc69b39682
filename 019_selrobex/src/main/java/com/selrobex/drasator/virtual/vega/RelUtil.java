/*
 * Static helpers that carry values and datatypes between the RDF side and Calcite: RDF values
 * become literal expressions, RDF datatypes become SQL column types, and JDBC column types map
 * back to XSD datatype IRIs. valueToRexLiteral and rdfTypeToSqlType group the integer kinds and
 * the decimal kinds the same way, so a literal and its declared column type agree for those
 * groups. fieldsInExpr gathers the column references of an expression and requires each one to be
 * a FieldRef. SUGGESTER supplies the renaming rule used to make generated names unique.
 */
package com.selrobex.drasator.virtual.vega;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.math.BigDecimal;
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
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.validate.SqlValidatorUtil;
import org.apache.calcite.util.DateString;
import org.apache.calcite.util.TimeString;
import org.apache.calcite.util.TimestampString;

public class RelUtil {

    /**
     * Keys the row type's fields by name into a HashMap with no field order; two fields with the
     * same name make Collectors.toMap throw IllegalStateException.
     */
    public static Map<String, RelDataTypeField> namedFields(RelDataType theRowType) {
        List<RelDataTypeField> fields = theRowType.getFieldList();
        return fields.stream()
            .collect(Collectors.toMap(RelDataTypeField::getName, Function.identity()));
    }

    /**
     * If the given relational expression is a table scan, then returns the
     * parts of the table's qualified name joined by ", ".
     * Otherwise returns "&lt;Query EXPR&gt;".
     */
    public static String tableString(RelNode rel) {
        if (rel instanceof TableScan) {
            return Joiner.on(", ").join(rel.getTable().getQualifiedName());
        } else {
            return "<Query EXPR>";
        }
    }

    /**
     * The visitor is built with deep = true, so references nested inside calls and casts are
     * reached as well, not only top-level ones; a reference seen twice is stored once because the
     * result is a set.
     */
    public static Set<FieldRef> fieldsInExpr(final RexNode expr)
    {
        final Set<FieldRef> refs = new HashSet<FieldRef>();

        expr.accept(new RexVisitorImpl<Void>(true)
        {
            @Override public Void visitInputRef(RexInputRef theInputRef)
            {
                // Any plain RexInputRef that is not a FieldRef fails here with
                // IllegalArgumentException, so callers must build expressions from FieldRef
                // references only.
                Preconditions.checkArgument(theInputRef instanceof FieldRef);
                refs.add((FieldRef) theInputRef);

                // Void visitors have nothing to return, so null is the only possible value.
                return null;
            }
        });

        return refs;
    }

    /**
     * A null value becomes the SQL NULL literal, a Literal is converted by its datatype, and any
     * other value, such as an IRI, becomes a string literal of its lexical form from Value.lex.
     */
    public static RexNode valueToRexLiteral(RelBuilderContext theRelBldCtx, Value theValue)
    {
        if (theValue == null) {
            return theRelBldCtx.literalNull();
        }
        else if (theValue instanceof Literal){
            final Literal aLit = (Literal) theValue;
            switch (aLit.datatype())
            {
                case STRING:
                    return theRelBldCtx.literal(aLit.label());
                case BOOLEAN:
                    return theRelBldCtx.mRelBuilder.literal(Literal.booleanValue(aLit));
                case DECIMAL:
                case FLOAT:
                case DOUBLE:
                    BigDecimal aDecVal = Literal.decimalValue(aLit);
                    // A negative scale comes from exponent notation: 1E+3 has unscaled value 1 and
                    // scale -3, and setScale(0) turns it into 1000 with scale 0. Raising the scale
                    // never rounds.
                    if (aDecVal.scale() < 0) {
                        aDecVal = aDecVal.setScale(0);
                    }
                    return theRelBldCtx.mRelBuilder.literal(aDecVal);
                case INTEGER:
                case INT:
                case NEGATIVE_INTEGER:
                case NON_NEGATIVE_INTEGER:
                case NON_POSITIVE_INTEGER:
                case UNSIGNED_INT:
                case LONG:
                case UNSIGNED_LONG:
                case SHORT:
                case UNSIGNED_SHORT:
                case BYTE:
                case UNSIGNED_BYTE:
                case POSITIVE_INTEGER:
                    return theRelBldCtx.mRelBuilder.literal(Literal.integerValue(aLit));
                case DATE:
                    // The label is passed unchanged, so it must already be in a form that
                    // DateString accepts.
                    return theRelBldCtx.mRelBuilder.getRexBuilder().makeDateLiteral(new DateString(aLit.label()));
                case DATETIME:
                case DATETIMESTAMP:
                    // TimestampString wants a space between date and time, so the ISO 'T'
                    // separator is replaced. replaceAll replaces every 'T' in the label. A trailing
                    // zone suffix ('Z' or +hh:mm / -hh:mm) is dropped. Precision 9 keeps nanoseconds.
                    return theRelBldCtx.mRelBuilder.getRexBuilder().makeTimestampLiteral(new TimestampString(aLit.label().replaceAll("(Z|[+-]\\d{2}:\\d{2})$", "").replaceAll("T", " ")), 9);
                case TIME:
                    // Unlike timestamps, the time label gets no zone stripping before TimeString
                    // parses it; precision 9 keeps nanoseconds.
                    return theRelBldCtx.mRelBuilder.getRexBuilder().makeTimeLiteral(new TimeString(aLit.label()), 9);
                default:
                    // Every other datatype, dates aside, is sent as a plain string literal of its
                    // label, exactly like STRING.
                    return theRelBldCtx.literal(((Literal) theValue).label());
            }
        }
        else
        {
            return theRelBldCtx.literal(Value.lex(theValue));
        }
    }

    /**
     * Column type for an RDF datatype: the decimal kinds become DECIMAL(38, 9), every integer kind
     * becomes INTEGER, including LONG and UNSIGNED_LONG, and all other types fall back to VARCHAR
     * of the dialect's default size. DATE and TIME therefore also get VARCHAR here.
     */
    public static RelDataType rdfTypeToSqlType(RelBuilderContext theRelBldCtx, Datatype theType)
    {
        switch (theType)
        {
            case STRING:
                return theRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.VARCHAR, theRelBldCtx.getDialect().defaultVarCharSize());
            case BOOLEAN:
                return theRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.BOOLEAN);
            case DECIMAL:
            case FLOAT:
            case DOUBLE:
                return theRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.DECIMAL, 38, 9);
            case INTEGER:
            case INT:
            case NEGATIVE_INTEGER:
            case NON_NEGATIVE_INTEGER:
            case NON_POSITIVE_INTEGER:
            case UNSIGNED_INT:
            case LONG:
            case UNSIGNED_LONG:
            case SHORT:
            case UNSIGNED_SHORT:
            case BYTE:
            case UNSIGNED_BYTE:
            case POSITIVE_INTEGER:
                return theRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.INTEGER);
            default:
                return theRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.VARCHAR, theRelBldCtx.getDialect().defaultVarCharSize());
        }
    }

    /**
     * A name already ending in "_" plus digits gets that number raised by attempt + 1, so "col_2"
     * at attempt 0 gives "col_3" and at attempt 1 gives "col_4". Any other name gets "_" and the
     * attempt appended, so "col" at attempt 0 gives "col_0". The greedy prefix splits "a_1_2" into
     * "a_1_" and 2.
     */
    static final SqlValidatorUtil.Suggester SUGGESTER = new SqlValidatorUtil.Suggester()
    {
        private final Pattern p = Pattern.compile("^(.+_)(\\d+)$");

        public String apply(String original, int attempt, int size) {
            Matcher m = p.matcher(original);
            if (m.find()) {
                return m.group(1) + (attempt + 1 + Integer.valueOf(m.group(2)));
            } else {
                return original + "_" + attempt;
            }
        }
    };

    /**
     * The XSD datatype of the values of a JDBC column type ({@link java.sql.Types}), or null for a type with none
     * (binary and structured types).
     */
    public static IRI getXsdTypeOfSqlTypeName(int theJdbcType) {
        // JDBC codes that Calcite does not recognise give null here, and so does the method.
        final SqlTypeName aType = SqlTypeName.getNameForJdbcType(theJdbcType);
        if (aType == null) {
            return null;
        }
        switch (aType) {
            case BOOLEAN:
                return Datatype.BOOLEAN.iri();
            case TINYINT:
                return Datatype.BYTE.iri();
            case SMALLINT:
                return Datatype.SHORT.iri();
            case INTEGER:
                return Datatype.INT.iri();
            case BIGINT:
                return Datatype.LONG.iri();
            case DECIMAL:
                return Datatype.DECIMAL.iri();
            // JDBC REAL is single precision and maps to float, while JDBC FLOAT and DOUBLE are
            // both double precision and map to double.
            case REAL:
                return Datatype.FLOAT.iri();
            case FLOAT:
            case DOUBLE:
                return Datatype.DOUBLE.iri();
            case CHAR:
            case VARCHAR:
                return Datatype.STRING.iri();
            case DATE:
                return Datatype.DATE.iri();
            case TIME:
            case TIME_WITH_LOCAL_TIME_ZONE:
                return Datatype.TIME.iri();
            case TIMESTAMP:
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                return Datatype.DATETIME.iri();
            default:
                return null;
        }
    }
}
