/*
 * Describes Cassandra to the Calcite-based query layer. Identifiers are quoted with double quotes,
 * casts carry no character set, date/time literals are written through the shared string-literal
 * helper, and foreign keys are reported as unsupported. A shared instance is kept in INSTANCE,
 * built with the same context as the public constructor.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlAbstractDateTimeLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.sql.parser.SqlParser;

public class VegaCassandraDialect extends CalciteSqlDialect implements VegaSqlDialect {
    public static final VegaCassandraDialect INSTANCE = new VegaCassandraDialect();

    public VegaCassandraDialect() {
        super(EMPTY_CONTEXT.withIdentifierQuoteString("\""));
    }

    @Override
    public Db getDb() {
        return Db.CASSANDRA;
    }

    @Override
    public boolean supportsForeignKeys() {
        return false;
    }

    @Override
    public SqlNode getCastSpec(RelDataType type) {
        return noCharSetCast(type);
    }

    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // Unquoted identifiers fold to lower case and quoted ones keep their case, so Foo reads as
        // foo while "Foo" stays Foo.
        return SqlParser.configBuilder()
                        .setCaseSensitive(false)
                        .setQuoting(Quoting.DOUBLE_QUOTE)
                        .setQuotedCasing(Casing.UNCHANGED)
                        .setUnquotedCasing(Casing.TO_LOWER);
    }

    @Override
    public void unparseDateTimeLiteral(SqlWriter writer, SqlAbstractDateTimeLiteral literal, int leftPrec, int rightPrec) {
        VegaSqlDialect.unparseDateTimeLiteralAsString(writer, literal);
    }
}
