/*
 * Adapts Calcite's default SQL dialect to MongoDB: identifiers get the platform's quote string,
 * casts carry no character set, and string literals carry no charset prefix. ObjectIDs are
 * modelled as nullable BINARY(12). valueToTypedRexNodeOrNull reads such IDs from a value's hex
 * text and otherwise defers to the VegaSqlDialect default. valueToRexNodeOrNull keeps only results
 * that are RexLiterals.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.dialect.DatabasePlatform;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.Value;

import org.apache.calcite.avatica.util.ByteString;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;

public class VegaMongoDbDialect extends CalciteSqlDialect implements VegaSqlDialect {
    public  static final DatabasePlatform DB = DatabasePlatform.MONGODB;
    public  static final VegaMongoDbDialect INSTANCE = new VegaMongoDbDialect();
    public  static final SqlTypeName OBJECT_ID_TYPE = SqlTypeName.BINARY;
    public  static final int OBJECT_ID_PRECISION = 12;

    public VegaMongoDbDialect() {
        this(EMPTY_CONTEXT);
    }

    public VegaMongoDbDialect(final SqlDialect.Context c) {
        // The given context is rebuilt with the MongoDB identifier quote string before the parent
        // dialect sees it.
        super(c.withIdentifierQuoteString(DB.mIdentifierQuoteCharacter));
    }

    public static RelDataType createObjectIdRelDataType(RelBuilderContext relBldCtx) {
        final RelDataTypeFactory typeFactory = relBldCtx.getCluster().getTypeFactory();
        final RelDataType notNullObjectID = relBldCtx.mRelBuilder.getTypeFactory()
                .createSqlType(OBJECT_ID_TYPE, OBJECT_ID_PRECISION);
        // The result is nullable even though the variable is named notNullObjectID.
        return typeFactory.createTypeWithNullability(notNullObjectID, true);
    }

    @Override
    public DatabasePlatform getDb() {
        return DB;
    }

    @Override
    public SqlNode getCastSpec(RelDataType type) {
        return noCharSetCast(type);
    }

    @Override
    public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
        buf.append(literalQuoteString);
        // charsetName is ignored, so no charset prefix is written; each closing-quote occurrence
        // inside the value is replaced by the escaped form.
        buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
        buf.append(literalEndQuoteString);
    }

    @Override
    public RexNode valueToTypedRexNodeOrNull(RelBuilderContext relBldCtx, Value value, RelDataType type) {
        // Only BINARY with precision 12 is treated as an ObjectID; BINARY of any other length goes
        // straight to the default conversion.
        if (type.getSqlTypeName() == OBJECT_ID_TYPE && type.getPrecision() == OBJECT_ID_PRECISION) {
            try {
                // A 12-byte ID arrives as 24 hex digits; text that does not parse as hex throws
                // IllegalArgumentException, which falls through to the default conversion.
                final ByteString byteString = ByteString.of(Value.lex(value), 16);
                final RelBuilder relBuilder = relBldCtx.mRelBuilder;
                final RexBuilder rexBuilder = relBuilder.getRexBuilder();

                final RexNode rexLiteral = rexBuilder.makeLiteral(byteString, type, true);
                // Passing false means a cast is added only if the literal's type differs from the
                // target type when nullability is ignored.
                return relBuilder.getRexBuilder().ensureType(type, rexLiteral, false);
            } catch (IllegalArgumentException iae) {
                // not an objectID
            }
        }
        return VegaSqlDialect.super.valueToTypedRexNodeOrNull(relBldCtx, value, type);
    }

    @Override
    public RexNode valueToRexNodeOrNull(RelBuilderContext relBldCtx, Value value, RelDataType type) {
        final RexNode rexNode = relBldCtx.toRexLiteral(value, type);
        // only a RexLiteral is accepted; anything else yields null
        return (rexNode instanceof RexLiteral) ? rexNode : null;
    }
}
