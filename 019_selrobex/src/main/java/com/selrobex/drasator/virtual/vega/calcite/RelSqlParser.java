/*
 * Turns a SQL string into a RelNode on the cluster of the given RelBuilderContext. parseToRelNode
 * parses with a fresh Planner, builds a catalog reader anchored at the root schema with the
 * default schema as search path, validates, converts to relational algebra, flattens types,
 * decorrelates, and adds a final projection. Every parse, validation or Calcite error leaves as
 * UncheckedSqlParseException. The static helpers recognise parser messages caused by reserved
 * words and build a hint that suggests quoting.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.UncheckedSqlParseException;

import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.config.CalciteConnectionConfig;
import org.apache.calcite.config.CalciteConnectionConfigImpl;
import org.apache.calcite.config.CalciteConnectionProperty;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.plan.Context;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelRoot;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.runtime.CalciteException;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOperatorTable;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.validate.SqlValidator;
import org.apache.calcite.sql.validate.SqlValidatorUtil;
import org.apache.calcite.sql2rel.RelDecorrelator;
import org.apache.calcite.sql2rel.SqlToRelConverter;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.ValidationException;

public class RelSqlParser {

    private final FrameworkConfig mConfig;

    private final RelBuilderContext mRelBldCtx;

    public RelSqlParser(RelBuilderContext relBuilderContext) {
        mRelBldCtx = relBuilderContext;
        mConfig = relBuilderContext.getConfig();
    }

    public RelNode parseToRelNode(String sqlQuery) {
        try {
            final SqlParser.Config parserConfig = mConfig.getParserConfig();
            // The Planner only parses here; validation and conversion use the objects built below,
            // so the plan lands on the context's cluster.
            Planner aPlanner = Frameworks.getPlanner(mConfig);

            SqlNode aQuery = aPlanner.parse(sqlQuery);

            final SqlOperatorTable opTab = mConfig.getOperatorTable();
            final SqlValidator.Config             sqlValidatorConfig  = mConfig.getSqlValidatorConfig();
            RelDataTypeFactory typeFactory = mRelBldCtx.getCluster().getTypeFactory();
            SchemaPlus defaultSchema = mConfig.getDefaultSchema();
            // The catalog reader resolves names from the top schema, with the default schema's
            // full path as the lookup path.
            final CalciteCatalogReader  catalogReader  = new CalciteCatalogReader(
                    CalciteSchema.from(rootSchema(defaultSchema)),
                    CalciteSchema.from(defaultSchema).path(null),
                    typeFactory,
                    connConfig(mConfig.getContext(), parserConfig));
            SqlValidator validator =  SqlValidatorUtil.newValidator(opTab, catalogReader, typeFactory, sqlValidatorConfig);

            SqlToRelConverter sqlToRelConverter = new SqlToRelConverter(
                    mConfig.getViewExpander(),
                    validator,
                    catalogReader,
                    mRelBldCtx.getCluster(),
                    mConfig.getConvertletTable(),
                    mConfig.getSqlToRelConverterConfig());

            // Runtime validation errors are wrapped so the outer catch turns them into
            // UncheckedSqlParseException as well.
            try {
                aQuery = validator.validate(aQuery);
            } catch (RuntimeException e) {
                throw new ValidationException(e);
            }

            // needsValidation is false because the query was validated above; true marks it as the
            // top-level query.
            RelRoot root = sqlToRelConverter.convertQuery(aQuery, false, true);
            root = root.withRel(sqlToRelConverter.flattenTypes(root.rel, true));
            // Decorrelation uses the context's RelBuilder, so any new nodes share its cluster.
            root = root.withRel(RelDecorrelator.decorrelateQuery(root.rel, mRelBldCtx.mRelBuilder));

            // project() adds a Project only where the root's fields differ from the validated
            // output, so column names and order match the query.
            return root.project();
        } catch (ValidationException | SqlParseException | CalciteException exp) {
            throw new UncheckedSqlParseException(exp);
        }
    }

    /**
     * Follows parent links until a schema without a parent is found.
     */
    private static SchemaPlus rootSchema(SchemaPlus schema) {
        for (; ; ) {
            final SchemaPlus parentSchema = schema.getParentSchema();
            if (parentSchema == null) {
                return schema;
            }
            schema = parentSchema;
        }
    }

    /**
     * Prefers a connection config in the context, otherwise the default. Case sensitivity and
     * conformance come from the parser config unless already set, and each set returns an updated
     * config that is reassigned.
     */
    private CalciteConnectionConfig connConfig(Context context, SqlParser.Config parserConfig) {
        CalciteConnectionConfigImpl config
                = context.unwrap(CalciteConnectionConfigImpl.class);
        if (config == null) {
            config = CalciteConnectionConfig.DEFAULT;
        }
        if (!config.isSet(CalciteConnectionProperty.CASE_SENSITIVE)) {
            config = config.set(CalciteConnectionProperty.CASE_SENSITIVE,
                    String.valueOf(parserConfig.caseSensitive()));
        }
        if (!config.isSet(CalciteConnectionProperty.CONFORMANCE)) {
            config = config.set(CalciteConnectionProperty.CONFORMANCE,
                    String.valueOf(parserConfig.conformance()));
        }
        return config;
    }

    /**
     * Needs more than two lines, with the first line starting with a known parser prefix and the
     * second starting with "Was expecting one of". A null or short message yields false.
     */
    public static boolean looksLikeReservedWordException(String message) {
        if (message == null) {
            return false;
        }
        final String[] lines = message.split("\n");
        if (lines.length > 2 && (lines[0].startsWith("Encountered ") || lines[0].startsWith("Incorrect syntax near the keyword "))) {
            return lines[1].startsWith("Was expecting one of");
        }
        return false;
    }


    public static String getReservedFieldNameError(String fieldName, Quoting quoting) {
        return getReservedIdentifierError("field", fieldName, quoting);
    }

    public static String getReservedTableNameError(String tableName, Quoting quoting) {
        return getReservedIdentifierError("table", tableName, quoting);
    }

    /**
     * Bracket quoting closes with "]" and other styles repeat the opening quote; for example,
     * field order with BRACKET gives [order].
     */
    public static String getReservedIdentifierError(String identifierType, String identifierName, Quoting quoting) {
        return "It looks like the " + identifierType + " \"" + identifierName + "\" includes reserved words or special characters. " +
               "Consider enclosing the " + identifierType + " name in quotes (" + quoting.string + identifierName + (quoting == Quoting.BRACKET ? "]" : quoting.string) + ")";
    }
}
