/*
 * Builds virtual graphs over relational databases. createInternal casts its data source to
 * JdbcDataSource and gets a Calcite framework config and root schema from config. It then parses
 * the supplied mappings or generates defaults, and writes the resulting namespaces back into the
 * options. Finally it indexes the triples maps and wraps everything with metadata in an
 * RdbmsVirtualGraph. create first builds a data source from the inherited factory and then
 * delegates to the inherited create.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.AbstractVirtualGraphFactory;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.VegaSqlOperatorTable;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.calcite.FastCastExecutor;
import com.selrobex.drasator.virtual.vega.calcite.VegaJdbcSchema;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.google.inject.Inject;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;

import java.util.Properties;
import java.util.Set;

import org.apache.calcite.config.CalciteConnectionConfigImpl;
import org.apache.calcite.config.CalciteConnectionProperty;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.rel.type.RelDataTypeSystemImpl;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for VirtualGraphs that read data from a relational database.
 */
public class RdbmsVirtualGraphFactory extends AbstractVirtualGraphFactory {

	public static class Vocab {

		/**
		 * Namespace for property IRIs of this graph type; NAME below is built in it, while TYPE
		 * uses the parent registry namespace.
		 */
		public static final String NS = "http://system.vendor.example/registry/rdbmsVirtualGraph/";

		public static final IRI TYPE = Values.iri("http://system.vendor.example/registry/", "RdbmsVirtualGraph");
		public static final IRI NAME = Values.iri(NS, "name");

	}

	/**
	 *  Type name of SQL virtual graphs; it is recorded in the virtual graph metadata.
	 */

	public static final String SQL_VG_TYPE_NAME = "Sql";

	private static final Logger LOGGER = LoggerFactory.getLogger(RdbmsVirtualGraphFactory.class);

	public RdbmsVirtualGraphFactory() {
		this(new JdbcDataSource.JdbcDataSourceFactory());
	}

	@Inject
	public RdbmsVirtualGraphFactory(JdbcDataSource.JdbcDataSourceFactory dataSourceFactory) {
		super(dataSourceFactory);
	}

	@Override
	public String getTypeName() {
		return SQL_VG_TYPE_NAME;
	}

	@Override
	public boolean canCreate(Properties options) {
		// Only the presence of the jdbc.url key is checked, not its value.
		return options.containsKey("jdbc.url");
	}

	@Override
	public boolean canCreate(DataSource dataSource) {
		return dataSource instanceof JdbcDataSource;
	}

	@Override
	protected Class<? extends DataSource> getDataSourceClass() {
		return JdbcDataSource.class;
	}

	@Override
	protected RdbmsVirtualGraph createInternal(String name, DataSource dataSource, String database, Properties options,
	                                           String mappings) {

		// A data source of any other class fails here with ClassCastException.
		final JdbcDataSource jdbcDataSource = (JdbcDataSource) dataSource;
		VegaSqlDialect dialect = jdbcDataSource.getDialect();
		LOGGER.debug("dialect: {}", dialect.getDb());

		// first holds the framework config and second the root schema; both are used for mapping
		// parsing and again for the graph itself.
		Pair<FrameworkConfig, SchemaPlus> calciteConfig = config(jdbcDataSource, options);

		// generate default mappings if no supplied mapping rules.
		Pair<Namespaces, Set<TriplesMap>> parseResult = RdbmsMappings.parseOrGenerateMappings(
				new RelBuilderContext(calciteConfig.first, dialect),
				calciteConfig.second, calciteConfig.second.getSubSchemaNames(), options, mappings);

		// This mutates the caller's Properties, so the options stored in the metadata below
		// already carry the parsed or generated namespaces.
		VirtualGraphOptions.setNamespacesOption(options, parseResult.first());
		final Set<TriplesMap> triplesMaps = parseResult.second();

		MappedPredicateIndex mappedPredicateIndex = new MappedPredicateIndex(triplesMaps, true);

		return new RdbmsVirtualGraph(
				jdbcDataSource,
				calciteConfig.first,
				mappedPredicateIndex,
				new VirtualGraphMetadata(name, database, options, mappings, triplesMaps, SQL_VG_TYPE_NAME, dialect,
						Integer.MAX_VALUE
				)
		);
	}

	@Override
	public RdbmsVirtualGraph create(String name, Properties options, String mappings) {
		// The cast below assumes the inherited create returns an RdbmsVirtualGraph for this
		// factory.
		DataSource ds = mDataSourceFactory.create(name, options, false);
		return (RdbmsVirtualGraph) create(name, ds, options, mappings);
	}

	public Pair<FrameworkConfig, SchemaPlus> config(Properties theOptions) {
		// Builds a throwaway data source under the fixed name "test" only to derive a Calcite
		// config from the options.
		JdbcDataSource dataSource = (JdbcDataSource) mDataSourceFactory.create("test", theOptions, false);
		return config(dataSource, theOptions);
	}

	public Pair<FrameworkConfig, SchemaPlus> config(JdbcDataSource dataSource, Properties options) {

		String defaultSchemaName = dataSource.getDefaultSchema();
		VegaSqlDialect dialect = dataSource.getDialect();

		// The root schema is created without Calcite's metadata schema, so it holds only the
		// schemas added next.
		final SchemaPlus rootSchema = Frameworks.createRootSchema(false);
		// Every schema reported by the data source becomes a sub-schema, and the default schema is
		// looked up among these names below.
		dataSource.getSchemas().forEach(schema -> rootSchema.add(schema,
				VegaJdbcSchema.create(rootSchema, schema, dataSource)));

		VegaSqlOperatorTable table = VegaSqlOperatorTable.INSTANCE;
		// A sql.functions option replaces the shared INSTANCE operator table with one built from
		// that property's value.
		if (options.containsKey("sql.functions")) {
			table = new VegaSqlOperatorTable(options.getProperty("sql.functions"));
		}

		// The type system is named by class here and also passed as an instance below; case
		// sensitivity follows the dialect parser, written as the string "true" or "false".
		CalciteConnectionConfigImpl calciteConnConfig = new CalciteConnectionConfigImpl(new Properties())
				.set(CalciteConnectionProperty.TYPE_SYSTEM,
						ConvertRaggedUnionTypeSystem.class.getName()
				)
				.set(CalciteConnectionProperty.CASE_SENSITIVE, "" + dialect.getParserConfig().build().caseSensitive());

		final FrameworkConfig config = Calcite.getConfigBuilderWithDefaults()
				.context(Contexts.of(new FastCastExecutor(), calciteConnConfig))
				.parserConfig(Calcite.buildParserConfig(dialect.getParserConfig(), options))
				.defaultSchema(rootSchema.getSubSchema(defaultSchemaName)).operatorTable(table)
				.typeSystem(new ConvertRaggedUnionTypeSystem()).build();

		return Pair.create(config, rootSchema);
	}

	@Override
	public IRI loadsEntitiesOfType() {
		return RdbmsVirtualGraphFactory.Vocab.TYPE;
	}

	/**
	 * Returning true tells Calcite to give unions of different-length character types a varying
	 * type rather than a fixed padded one.
	 */
	public static class ConvertRaggedUnionTypeSystem extends RelDataTypeSystemImpl {
		public boolean shouldConvertRaggedUnionTypesToVarying() {
			return true;
		}
	}
}
