/*
 * Static helpers that set up Calcite for the relational layer. They build a cluster with its
 * planner, type factory and metadata chain, a catalog reader over a root schema, a framework
 * config builder with defaults, and a parser config. They also seed Calcite's charset system
 * properties. The methods share no state, but initializeCharset changes JVM-wide system
 * properties.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.drasator.virtual.vega.UniqueKeySelectivity;
import com.selrobex.drasator.virtual.vega.mongo.MongoColumnUniqueness;
import com.selrobex.drasator.virtual.vega.mongo.MongoRowCount;
import com.selrobex.drasator.virtual.vega.mongo.MongoUniqueKeySelectivity;
import com.google.common.collect.Lists;

import java.util.Properties;

import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.config.CalciteConnectionConfigImpl;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.metadata.ChainedRelMetadataProvider;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.validate.SqlConformanceEnum;
import org.apache.calcite.sql2rel.SqlToRelConverter;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.util.ConversionUtil;

public class Calcite {

    /**
     * Create a Cluster for RelNodes
     */
    public static RelOptCluster buildCluster(FrameworkConfig frameworkConfig) {
        // The planner carries an empty HEP program, so creating the cluster applies no rules.
        HepPlanner planner = new HepPlanner(new HepProgramBuilder().build());

        RelOptCluster cluster = RelOptCluster.create(planner,
                new RexBuilder(new SqlTypeFactoryImpl(frameworkConfig.getTypeSystem()) {
                    // Returning true makes a union of fixed-length values of different lengths,
                    // such as CHAR(3) and CHAR(5), get a variable-length type instead of a padded
                    // fixed-length one.
                    @Override
                    protected boolean shouldRaggedFixedLengthValueUnionBeVariable() {
                        return true;
                    }
                })
        );

        // Providers are asked in list order, so the custom uniqueness, row-count and selectivity
        // sources win, and the cluster's original provider is the last fallback.
        cluster.setMetadataProvider(ChainedRelMetadataProvider.of(Lists.newArrayList(
                MongoColumnUniqueness.SOURCE,
                MongoRowCount.SOURCE,
                MongoUniqueKeySelectivity.SOURCE,
                UniqueKeySelectivity.SOURCE,
                cluster.getMetadataProvider()
        )));

        return cluster;
    }

    /**
     * Create a Calcite catalog reader based on a type factory and a Calcite schema
     */
    public static CalciteCatalogReader buildCatalogReader(RelDataTypeFactory typeFactory, SchemaPlus rootSchema, String defaultSchemaName) {
        // The default schema path holds just the given name, and the connection config is built
        // from empty properties, so Calcite's defaults apply.
        return new CalciteCatalogReader(
         CalciteSchema.from(rootSchema),
                Lists.newArrayList(defaultSchemaName),
                typeFactory,
                new CalciteConnectionConfigImpl(new Properties()));
    }

    /**
     * Configure with some defaults.
     */
    public static Frameworks.ConfigBuilder getConfigBuilderWithDefaults() {
        // FastCastExecutor is set both as the executor and in the planner context, so constant
        // reduction uses its integer-cast shortcut.
        return Frameworks.newConfigBuilder()
                .traitDefs(ConventionTraitDef.INSTANCE, RelCollationTraitDef.INSTANCE)
                .executor(new FastCastExecutor())
                .context(Contexts.of(new FastCastExecutor()))
                .typeSystem(RelDataTypeSystem.DEFAULT)
                .sqlToRelConverterConfig(SqlToRelConverter.configBuilder()
                        .withDecorrelationEnabled(true)
                        .withExpand(true)
                        .withConvertTableAccess(true)
                        .build());
    }

    /**
    * Builds the parser config with lenient conformance, quoting with double quotes when ANSI quoting is requested.
    */
    public static SqlParser.Config buildParserConfig(SqlParser.ConfigBuilder config, String parserSqlQuoting) {
       // Only the exact, case-sensitive string "ANSI" switches to double quotes; any other value,
       // including null, keeps the builder's current quoting.
       if ("ANSI".equals(parserSqlQuoting)) {
           config.setQuoting(Quoting.DOUBLE_QUOTE);
       }

       return config.setConformance(SqlConformanceEnum.LENIENT)
                      .build();
   }

    /**
     * Initialize the charset system properties, keeping any values that are already set.
     */
    public static void initializeCharset() {
        String aCharsetName = ConversionUtil.NATIVE_UTF16_CHARSET_NAME;
        setSystemDefault("saffron.default.charset", aCharsetName);
        setSystemDefault("saffron.default.nationalcharset", aCharsetName);
        // The collation name is the charset name followed by "$en_US".
        setSystemDefault("saffron.default.collation.name", aCharsetName + "$en_US");
        setSystemDefault("saffron.default.collation.strength", "");
    }

    private static void setSystemDefault(String theKey, String theValue) {
        // A key that is already present, even with an empty value, is left unchanged, so values
        // set by the user or earlier code win.
        if(!System.getProperties().containsKey(theKey)) {
            System.setProperty(theKey, theValue);
        }
    }
}
