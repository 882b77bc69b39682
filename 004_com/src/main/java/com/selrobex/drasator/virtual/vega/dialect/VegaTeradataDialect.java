/*
 * Adapts Calcite's Teradata SQL dialect for the Vega virtual-graph layer. It uses double-quoted
 * identifiers, a manual LIMIT, coalesced unions and YEAR written through the Oracle dialect's
 * EXTRACT helper. DATE values converted to strings are first cast to a private DATE type that
 * prints as DATE FORMAT 'YYYY-MM-DD': castToVarchar inserts that cast, and getCastSpec recognises
 * the type and emits its format clause. Typed NULLs are built from the NULL_CAST operator, and a
 * VARCHAR whose charset name contains "UTF" becomes a private Unicode VARCHAR type. A single-row
 * relation is produced by scanning SYS_CALENDAR.CALENDAR filtered to one date. Timestamps read
 * from results are interpreted in the JVM default time zone.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelUnions;
import com.selrobex.drasator.virtual.vega.VegaSqlOperatorTable;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.plan.RelOptAbstractTable;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlBasicTypeNameSpec;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.TeradataSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.BasicSqlType;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;

public class VegaTeradataDialect extends TeradataSqlDialect
                                 implements VegaSqlDialect {

    public VegaTeradataDialect(final SqlDialect.Context theContext) {
        super(theContext);
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.TERADATA;
    }

    /**
     * TeradataAnsiFormatDate instances come from castToVarchar, and they must keep their custom
     * spec here or the format clause is lost in the generated cast. Every other type, including
     * the Unicode VARCHAR, goes to the shared helper.
     */
    @Override
    public SqlNode getCastSpec(final RelDataType type) {
        if (type instanceof TeradataAnsiFormatDate) {
            return (((TeradataAnsiFormatDate) type).getSpec());
        } else {
            return noCharSetCast(type);
        }
    }

    @Override
    public boolean requiresOrderByAtRoot() {
        return true;
    }

    @Override
    public void unparseCall(final SqlWriter theWriter,
                            final SqlCall theCall,
                            final int theLeftPrec,
                            final int theRightPrec) {
        // Reuses the static EXTRACT-based writer from VegaOracleDialect. As in other dialects,
        // this is a reference comparison against the standard YEAR operator.
        if (theCall.getOperator() == SqlStdOperatorTable.YEAR) {
            VegaOracleDialect.unparseYearUsingExtract(theWriter, theCall, theLeftPrec, theRightPrec);
        } else {
            super.unparseCall(theWriter, theCall, theLeftPrec, theRightPrec);
        }
    }

    /**
     * VARCHAR type declared with the Unicode character set.
     */
    private static class TeradataUnicodeVarchar extends BasicSqlType {
        /**
         * The int argument is passed to BasicSqlType as the precision, not as a JDBC type code.
         * For example, create(t, f, 100) yields a VARCHAR(100).
         */
        public TeradataUnicodeVarchar(final RelDataTypeSystem typeSystem,
                                      final int jdbcType) {
            super(typeSystem, SqlTypeName.VARCHAR, jdbcType);
        }

        /**
         * The anonymous spec's unparse writes only the keyword CHARACTER SET UNICODE. The VARCHAR
         * name and precision held in the spec are not written by this override.
         */
        SqlDataTypeSpec getSpec() {
            return new SqlDataTypeSpec(new SqlBasicTypeNameSpec(SqlTypeName.VARCHAR, getPrecision(), SqlParserPos.ZERO),
                                       SqlParserPos.ZERO) {

                @Override
                public void unparse(SqlWriter theWriter, int theLeftPrec, int theRightPrec) {
                    theWriter.keyword("CHARACTER SET UNICODE");
                }
            };
        }

        /**
         * Appends the charset suffix to the base string, for example VARCHAR(100) CHARACTER SET
         * UNICODE. Because Calcite builds a type's digest from this string, the suffix keeps this
         * type distinct from a plain VARCHAR of the same precision.
         */
        @Override
        protected void generateTypeString(final StringBuilder sb, final boolean withDetail) {
            super.generateTypeString(sb, withDetail);
            sb.append(" CHARACTER SET UNICODE");
        }

        /**
         *
         * @param theType RelDataType with desired collation and charset
         * @param theFactory Factory
         * @param theJdbcTypeSize precision of the VARCHAR type
         * @return RelDataType
         */
        static RelDataType create(final RelDataType theType,
                                  final RelDataTypeFactory theFactory,
                                  final int theJdbcTypeSize) {

            // The new type is passed through the factory to copy theType's charset and collation.
            // The factory returns the result, which may be a different instance from t.
            TeradataUnicodeVarchar t = new TeradataUnicodeVarchar(theFactory.getTypeSystem(),
                                                                  theJdbcTypeSize);

            return theFactory.createTypeWithCharsetAndCollation(t, theType.getCharset(), theType.getCollation());
        }
    }

    /**
     * DATE type with the 'YYYY-MM-DD' format.
     * Dates are cast to this type before they are cast to a string.
     */
    private static class TeradataAnsiFormatDate extends BasicSqlType {

        TeradataAnsiFormatDate(final RelDataTypeSystem typeSystem) {
            super(typeSystem, SqlTypeName.DATE);
        }

        /**
         * The anonymous spec writes the whole DATE FORMAT 'YYYY-MM-DD' clause in place of a plain
         * DATE, so a cast to this type is rendered with that format clause as its target.
         */
        SqlDataTypeSpec getSpec() {
            return new SqlDataTypeSpec(new SqlBasicTypeNameSpec(SqlTypeName.DATE, SqlParserPos.ZERO),
                                       SqlParserPos.ZERO) {

                @Override
                public void unparse(final SqlWriter theWriter,
                                    final int theLeftPrec,
                                    final int theRightPrec) {
                    theWriter.keyword("DATE FORMAT 'YYYY-MM-DD'");
                }
            };
        }

        /**
         * Ignores withDetail and always writes the format clause. This gives the type a digest
         * different from plain DATE, so Calcite does not merge the two.
         */
        @Override
        protected void generateTypeString(final StringBuilder sb,
                                          final boolean withDetail) {

            sb.append("DATE FORMAT 'YYYY-MM-DD'");
        }
    }

    /**
     * Other types pass through unchanged. For a DATE expression d the steps are: d is wrapped as a
     * cast to the formatted DATE type, and that cast is handed to the interface default. That
     * default therefore converts a 'YYYY-MM-DD' date rather than a date in the session's own
     * format.
     */
    @Override
    public RexNode castToVarchar(final RelBuilderContext theRelBldCtx,
                                 RexNode exprToCast) {
        final RelBuilder theRelBuilder = theRelBldCtx.mRelBuilder;
        if(exprToCast.getType().getSqlTypeName() == SqlTypeName.DATE) {
            TeradataAnsiFormatDate type = new TeradataAnsiFormatDate(theRelBuilder.getTypeFactory().getTypeSystem());
            exprToCast = theRelBuilder.getRexBuilder().makeCast(type, exprToCast);
        }
        return VegaSqlDialect.super.castToVarchar(theRelBldCtx, exprToCast);
    }

    @Override
    public String getDefaultSchema(final Connection theDbConnection,
                                   final Properties theProperties) throws SQLException {
        // Takes the default schema to be the current database name returned by select database,
        // read from the first column of the first row. The properties argument is not used.
        try (final Statement stmt = theDbConnection.createStatement();
             final ResultSet rs = stmt.executeQuery("select database")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Override
    public boolean requiresManualLimit() {
        return true;
    }

    @Override
    public RelUnions.UnionStrategy getDefaultUnionStrategy() {
        return RelUnions.UnionStrategy.COALESCED;
    }

    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // Returns a new builder on each call. Identifiers are double-quoted, casing is left
        // unchanged, and matching is case-insensitive.
        return SqlParser.configBuilder()
                        .setUnquotedCasing(Casing.UNCHANGED)
                        .setQuotedCasing(Casing.UNCHANGED)
                        .setQuoting(Quoting.DOUBLE_QUOTE)
                        .setCaseSensitive(false);
    }

    @Override
    public RexNode literalNull(final RelBuilder theRelBuilder,
                               final RelDataType theType) {

        // The NULL is always typed as nullable, whatever the nullability of the requested type.
        RelDataType type = theRelBuilder.getTypeFactory().createTypeWithNullability(theType, true);
        // A charset display name such as UTF-8 or UTF-16 contains "UTF", so such VARCHARs become
        // the Unicode VARCHAR with the same precision. Other charsets and types keep the nullable
        // type.
        if (type.getSqlTypeName() == SqlTypeName.VARCHAR
            && type.getCharset().displayName().contains("UTF")) {
            type = TeradataUnicodeVarchar.create(type, theRelBuilder.getTypeFactory(),
                                                 type.getPrecision());
        }
        // makeCall builds a NULL_CAST call with no operands. clone then fixes its type to the
        // chosen type and adds a single null literal as the operand, so the call's type does not
        // depend on the operator's return-type inference.
        return ((RexCall) theRelBuilder.getRexBuilder()
                                       .makeCall(VegaSqlOperatorTable.NULL_CAST.apply(type),
                                                 Lists.newArrayList()))
                .clone(type, Lists.newArrayList(theRelBuilder.literal(null)));
    }

    @Override
    public Literal getDatetimeStamp(final RelResult theRs,
                                    final int colOffset) throws SQLException {

        // read the timestamp in the local (JVM default) time zone and keep that zone for the literal
        final Timestamp ts = theRs.getTimestamp(colOffset);
        final TimeZone tz = TimeZone.getDefault();

        // The helper converts the timestamp using the given zone, so the literal's value and
        // offset follow the JVM default zone, not a zone carried by the column.
        final XMLGregorianCalendar aXmlCal = ValueGenerator.timestampToXmlCal(ts, tz);

        // The helper output is wrapped as a DATETIMESTAMP literal.
        return Values.literal(ValueGenerator.xmlDateTimeWithoutTrailingZeroes(aXmlCal), Datatype.DATETIMESTAMP);
    }

    @Override
    public RelNode buildSingletonRelNode(final RelBuilderContext relBldCtx) {
        /*
        We'll use the calendar table to produce one row
        */

        final TeradataSysCalendarScan scan = TeradataSysCalendarScan.create(relBldCtx.getCluster());
        final RelBuilder rb = relBldCtx.mRelBuilder;
        // Field 0 is CALENDAR_DATE, the only column declared by TeradataSysCalendarScan.create. It
        // is compared with the string literal 1900-01-01 to keep a single date.
        return rb.push(scan)
                 .filter(rb.equals(rb.field(0), rb.literal("1900-01-01")))
                 .build();
    }

    /**
     * A table scan whose table reports the two-part name SYS_CALENDAR.CALENDAR. The scan's own
     * name is just CALENDAR with a null schema, and the trait set is empty.
     */
    static class TeradataSysCalendarScan extends TableScan {

        TeradataSysCalendarScan(final RelOptCluster cluster,
                                final RelDataType rowType) {
            super(cluster, RelTraitSet.createEmpty(),
                  new RelOptAbstractTable(null, "CALENDAR", rowType) {
                      @Override
                      public List<String> getQualifiedName() {
                          return Lists.newArrayList("SYS_CALENDAR", "CALENDAR");
                      }
                  });
        }

        /**
         * The row type is built with a fresh JavaTypeFactoryImpl rather than the cluster's
         * factory. It has the single DATE column CALENDAR_DATE, which buildSingletonRelNode
         * filters on.
         */
        static TeradataSysCalendarScan create(final RelOptCluster cluster) {
            final JavaTypeFactoryImpl factory = new JavaTypeFactoryImpl();
            RelDataType rowType = factory.builder()
                                         .add("CALENDAR_DATE", factory.createSqlType(SqlTypeName.DATE))
                                         .build();
            return new TeradataSysCalendarScan(cluster, rowType);
        }
    }
}
