/*
 * Turns SQL text into a Calcite relational plan in four stages: parse with the framework's parser
 * config, validate against a catalog, convert to RelNode, then flatten and decorrelate the tree.
 * The constructor builds the catalog reader and validator once, and every parseToRelNode call
 * reuses them. Parse and validation failures, and CalciteException, surface as
 * UncheckedSqlParseException.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.drasator.virtual.vega.UncheckedSqlParseException;
import com.google.common.collect.Lists;

import java.util.Properties;

import org.apache.calcite.config.CalciteConnectionConfigImpl;
import org.apache.calcite.config.CalciteConnectionProperty;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelRoot;
import org.apache.calcite.runtime.CalciteException;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.validate.SqlConformanceEnum;
import org.apache.calcite.sql.validate.SqlValidator;
import org.apache.calcite.sql.validate.SqlValidatorImpl;
import org.apache.calcite.sql2rel.RelDecorrelator;
import org.apache.calcite.sql2rel.SqlToRelConverter;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.ValidationException;

public class RelSqlParser {

    private final FrameworkConfig mConfig;

    private final RelOptCluster mCluster;

    private final CalciteCatalogReader catalogReader;

    private SqlValidator validator;

    public RelSqlParser(final FrameworkConfig theConfig, final RelOptCluster theCluster) {
        mConfig = theConfig;
        mCluster = theCluster;

        Properties caseSensitive = new Properties();
        // The catalog reader's name matching follows the parser's case-sensitivity setting, so
        // identifiers are looked up the same way they were parsed.
        caseSensitive.setProperty(CalciteConnectionProperty.CASE_SENSITIVE.camelName(), String.valueOf(theConfig.getParserConfig().caseSensitive()));
        // The catalog is rooted at the parent of the default schema, with the default schema's
        // name as the search path. Unqualified table names therefore resolve inside the default
        // schema.
        catalogReader =
                new CalciteCatalogReader(CalciteSchema.from(mConfig.getDefaultSchema().getParentSchema()),
                        Lists.newArrayList(mConfig.getDefaultSchema().getName()),
                        mCluster.getTypeFactory(),
                        new CalciteConnectionConfigImpl(caseSensitive));
        // LENIENT conformance accepts the widest set of dialect-specific syntax that the validator
        // offers.
        validator =
                new SqlValidatorImpl(mConfig.getOperatorTable(), catalogReader, mCluster.getTypeFactory(), SqlConformanceEnum.LENIENT) {};
    }

    private SqlNode stringToSqlAst(final String sql) throws SqlParseException {
        SqlParser sqlParser = SqlParser.create(sql, mConfig.getParserConfig());
        SqlNode sqlNode = sqlParser.parseStmt();
        return sqlNode;
    }

    private SqlNode sqlAstToValidatedAst(final SqlNode sqlNode) throws ValidationException {
        // With identifier expansion on, the validated tree carries fully qualified identifiers and
        // an expanded star in place of the short forms written in the SQL.
        validator.setIdentifierExpansion(true);
        try {
            return validator.validate(sqlNode);
        } catch (RuntimeException e) {
            // Wrapping runtime validator errors in the checked ValidationException lets
            // parseToRelNode catch them and convert them to UncheckedSqlParseException.
            throw new ValidationException(e);
        }
    }

    private RelNode sqlAstToRelNode(final SqlNode validatedSqlNode) {
        SqlToRelConverter sqlToRelConverter =
                new SqlToRelConverter((rowType, queryString, schemaPath, viewPath) -> {
                    // View expansion is not supported
                    throw new UnsupportedOperationException();
                }, validator, catalogReader, mCluster, mConfig.getConvertletTable(), mConfig.getSqlToRelConverterConfig());

        // Passing true for both flags asks for validation during conversion and treats this as the
        // top-level query.
        RelRoot root = sqlToRelConverter.convertQuery(validatedSqlNode, true, true);

        // Structured and record types are flattened first, so that decorrelation then works on a
        // flat row type.
        root = root.withRel(sqlToRelConverter.flattenTypes(root.rel, true));
        // Correlated subqueries are rewritten into joins where RelDecorrelator can do so.
        root = root.withRel(RelDecorrelator.decorrelateQuery(root.rel));

        // project() adds a projection when the root's requested fields or names differ from those
        // of the converted relation.
        return root.project();
    }

    public RelNode parseToRelNode(String s) {
        try {
            return sqlAstToRelNode(sqlAstToValidatedAst(stringToSqlAst(s)));
        } catch (ValidationException | SqlParseException | CalciteException e) {
            throw new UncheckedSqlParseException(e);
        }
    }
}
