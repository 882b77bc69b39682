/*
 * Builds the Calcite pieces used elsewhere: a planner cluster whose metadata lookups consult the
 * Mongo and unique-key handlers before Calcite's own, a framework config builder with defaults,
 * and a SQL parser config shaped by the virtual graph options. It also sets JVM-wide system
 * properties for character sets and collation. Those properties are global state shared by every
 * caller in the process, and setSystemDefault only fills keys that are absent, so values already
 * present, such as ones given on the command line, take precedence over these defaults.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.UniqueKeySelectivity;
import com.selrobex.drasator.virtual.vega.mongo.MongoColumnUniqueness;
import com.selrobex.drasator.virtual.vega.mongo.MongoRowCount;
import com.selrobex.drasator.virtual.vega.mongo.MongoUniqueKeySelectivity;
import com.google.common.collect.Lists;

import java.util.Properties;

import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitDef;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.rel.metadata.ChainedRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.validate.SqlConformanceEnum;
import org.apache.calcite.sql2rel.SqlToRelConverter;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.util.ConversionUtil;

public class Calcite {
	public static RelOptCluster buildCluster(FrameworkConfig frameworkConfig) {
		// The program is built with no instructions, so this planner applies no rules of its own;
		// it is the planner the cluster is created around.
		final HepPlanner planner = new HepPlanner(new HepProgramBuilder().build());

		// Types made through this RexBuilder follow the type system of the given frameworkConfig,
		// not a fixed default.
		final RelOptCluster cluster = RelOptCluster.create(planner, new RexBuilder(new SqlTypeFactoryImpl(frameworkConfig.getTypeSystem())));

		// Use the same metadata set as used by Calcite, but chain on our metadata handlers at the front
		cluster.setMetadataProvider(ChainedRelMetadataProvider.of(Lists.<RelMetadataProvider>newArrayList(MongoColumnUniqueness.SOURCE,
		                                                                                                   MongoRowCount.SOURCE,
		                                                                                                   MongoUniqueKeySelectivity.SOURCE,
		                                                                                                   UniqueKeySelectivity.SOURCE,
		                                                                                                   cluster.getMetadataProvider())));
		
		// The default provider read from the cluster before replacement stays last in the chain,
		// so metadata requests the custom handlers do not answer still reach Calcite's standard
		// handlers.
		return cluster;
	}

	/**
	 * Returns the builder unbuilt so callers can add or override settings. Only the convention
	 * trait is registered, and separate FastCastExecutor instances serve as executor and as the
	 * context entry.
	 */
	public static Frameworks.ConfigBuilder getConfigBuilderWithDefaults() {
		return Frameworks.newConfigBuilder()
				.traitDefs(new RelTraitDef[]{ConventionTraitDef.INSTANCE})
				.executor(new FastCastExecutor())
				.context(Contexts.of(new FastCastExecutor()))
				.typeSystem(RelDataTypeSystem.DEFAULT)
				.sqlToRelConverterConfig(SqlToRelConverter.configBuilder()
					                         .withDecorrelationEnabled(true)
					                         .withExpand(true)
					                         .build());
	}

	/**
	 * Build a {@link SqlParser.Config} instance with Drasator appropriate defaults
	 * @return The built {@link SqlParser.Config}
	 */
	public static SqlParser.Config buildParserConfig(SqlParser.ConfigBuilder config, Properties options) {
		// Quoting only changes when the ANSI option is set; otherwise whatever quoting the passed
		// builder already holds is kept.
		if (VirtualGraphOptions.isParserQuotingAnsi(options)) {
			config.setQuoting(Quoting.DOUBLE_QUOTE);
		}
		// The passed builder is mutated, so the caller's builder also ends up with MySQL 5
		// conformance and any quoting change.
		return config.setConformance(SqlConformanceEnum.MYSQL_5).build();
	}

	/**
	 * Configure Calcite to use a 2 byte standard character set by default
	 */
	public static void initializeCharset() {
		// The same UTF-16 name feeds the default charset, the national charset and the prefix of
		// the collation name.
		String aCharsetName = ConversionUtil.NATIVE_UTF16_CHARSET_NAME;
		setSystemDefault("saffron.default.charset", aCharsetName);
		setSystemDefault("saffron.default.nationalcharset", aCharsetName);
		setSystemDefault("saffron.default.collation.name", aCharsetName + "$en_US");
		setSystemDefault("saffron.default.collation.strength", "");
	}

	/**
	 * A second call with the same key does nothing, because the first value is already present.
	 */
	private static void setSystemDefault(String theKey, String theValue) {
		if (!System.getProperties().containsKey(theKey)) {
			System.setProperty(theKey, theValue);
		}
	}
}
