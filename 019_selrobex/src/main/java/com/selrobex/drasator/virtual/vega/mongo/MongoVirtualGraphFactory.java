/*
 * Builds MongoDB virtual graphs from connection properties or from an existing data source. The
 * create path with properties first builds the data source and then goes through the inherited
 * create with "*" as the database. createInternal checks that the driver is present and sets up a
 * MongoDB dialect and a Calcite configuration. It then parses the mappings into namespaces and
 * triples maps, writes the namespaces back into the config, and assembles the metadata, the
 * predicate index and the graph.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.AbstractVirtualGraphFactory;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.dialect.DatabasePlatform;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.google.inject.Inject;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;

import java.util.Properties;
import java.util.Set;

import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.impl.AbstractSchema;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;

public class MongoVirtualGraphFactory extends AbstractVirtualGraphFactory {

  /**
   * Returned as the type name and also stored in each graph's metadata.
   */
  static final String MONGO_DB_VG_TYPE_NAME = "MongoDB";
  private static final String SCHEMA_NAME = "mongodb";

  public static class Vocab {
    public static final String NS = "http://system.drasator.com/registry/mongoDbVirtualGraph/";

    /**
     * The type IRI is built from a registry namespace and a local name; both the factory and
     * MongoVirtualGraph report it.
     */
    public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", "MongoDbVirtualGraph");
  }

  /**
   * The no-argument constructor uses the default data source factory, while the injected
   * constructor lets the container supply one.
   */
  public MongoVirtualGraphFactory() {
    this(new MongoDbDataSource.MongoDbDataSourceFactory());
  }

  @Inject
  public MongoVirtualGraphFactory(MongoDbDataSource.MongoDbDataSourceFactory dataSourceFactory) {
    super(dataSourceFactory);
  }

  @Override
  public String getTypeName() {
    return MONGO_DB_VG_TYPE_NAME;
  }

  @Override
  public boolean canCreate(final Properties config) {
    // Only the key's presence is checked, so a config whose mongodb.uri is blank still counts as
    // creatable.
    return config.containsKey("mongodb.uri");
  }

  @Override
  public boolean canCreate(DataSource dataSource) {
    return dataSource instanceof MongoDbDataSource;
  }

  @Override
  protected Class<? extends DataSource> getDataSourceClass() {
    return MongoDbDataSource.class;
  }

  @Override
  public MongoVirtualGraph create(final String name, final Properties config, final String mappingString) {
    DataSource ds = mDataSourceFactory.create(name, config, false);
    // The data source is created from the config before anything else, and the result is cast to
    // the Mongo graph type.
    return (MongoVirtualGraph) create(name, ds, "*", config, mappingString);
  }

  public static FrameworkConfig newFrameworkConfig() {
    // The root schema gets an empty anonymous sub-schema named "mongodb", which has no tables of
    // its own. Making it the default schema lets unqualified names resolve against it.
    SchemaPlus aRootSchema = Frameworks.createRootSchema(true);
    aRootSchema.add(SCHEMA_NAME, new AbstractSchema() {
    });
    return Calcite.getConfigBuilderWithDefaults()
            .defaultSchema(aRootSchema.getSubSchema(SCHEMA_NAME))
            .build();
  }

  @Override
  public MongoVirtualGraph createInternal(String name, DataSource dataSource, String database, Properties config, String mappings) {
    // Fails fast with a DrasatorException before any mapping parsing if the driver classes cannot
    // be loaded.
    checkDriverPresence();

    MongoDbDataSource mongoDbDataSource = (MongoDbDataSource) dataSource;

    VegaSqlDialect dialect = VegaSqlDialect.getDefault(DatabasePlatform.MONGODB, SqlDialect.EMPTY_CONTEXT);
    // The same framework config goes into both the builder context and the graph, so parsing and
    // later translation share one schema setup.
    FrameworkConfig frameworkConfig = newFrameworkConfig();
    RelBuilderContext relBuilderContext = new RelBuilderContext(frameworkConfig, dialect);

    // Parse mappings
    Pair<Namespaces, Set<TriplesMap>> parseResult = MongoMappingsParser.parseMappings(mongoDbDataSource, relBuilderContext, mappings);
    // This mutates the caller's Properties object before it is stored in the metadata, so the
    // parsed namespaces travel with the config.
    VirtualGraphOptions.setNamespacesOption(config, parseResult.first());
    Set<TriplesMap> triplesMaps = parseResult.second();
    MappedPredicateIndex aMappedPredicateIndex = new MappedPredicateIndex(triplesMaps, true);
    VirtualGraphMetadata metadata = new VirtualGraphMetadata(
      name, database, config, mappings, triplesMaps,
      MONGO_DB_VG_TYPE_NAME, dialect, Integer.MAX_VALUE);

    return new MongoVirtualGraph(metadata, frameworkConfig, aMappedPredicateIndex, mongoDbDataSource);
  }

  static void checkDriverPresence() {
    try {
      // Loading one driver class by name serves only as a presence check for the MongoDB Java
      // driver; the class is not used afterwards.
      Class.forName("com.mongodb.client.MongoDatabase");
    } catch (ClassNotFoundException theE) {
      throw new DrasatorException("MongoDB Java Driver not found. Appropriate jar files should be placed in $DRASATOR_EXT directory before Drasator is started.");
    }
  }

  @Override
  public IRI loadsEntitiesOfType() {
    return Vocab.TYPE;
  }
}
