/*
 * Exposes a JDBC database as a virtual graph through a pooled DataSource. The constructor opens
 * one connection to detect the dialect and default schema. It registers that schema, plus any
 * listed in sql.schemas, in a Calcite root schema and builds the framework config with
 * dialect-specific parser settings and optional custom functions. It then imports and validates
 * every R2RML mapping, and any failure closes the pool before propagating. The validated maps feed
 * one MappedPredicateIndex that every translator from getNewTranslator shares, each translator
 * with its own RelBuilderContext. getMatCtx turns a single mapping back into SQL for
 * materialization.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.virtual.AbstractR2RMLVirtualGraph;
import com.selrobex.drasator.virtual.ExtendedVirtualGraph;
import com.selrobex.drasator.virtual.R2RMLUtils;
import com.selrobex.drasator.virtual.VirtualGraphIterator;
import com.selrobex.drasator.virtual.vega.calcite.VegaJdbcSchema;
import com.selrobex.drasator.virtual.vega.calcite.VegaRelToSqlConverter;
import com.selrobex.drasator.virtual.vega.calcite.VegaSqlDialect;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import eu.raltefen.api.mapping.R2RMLMappingManager;
import eu.raltefen.api.mapping.TriplesMap;
import eu.raltefen.api.mapping.impl.InvalidR2RMLMappingException;
import eu.raltefen.api.mapping.impl.sesame.SesameR2RMLMappingManagerFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.config.Lex;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.openrdf.model.Model;

/**
 *         <p>
 *         {@link ExtendedVirtualGraph} implementation.
 *         This class is responsible for mapping validation and provide an {@link Connection} instance.
 *         SPARQL to SQL operations are delegated to the following classes:
 *         <ul>
 *           <li>{@link VegaSqlDialect}</li>
 *           <li>{@link SparqlToSqlTranslator}</li>
 *         </ul>
 *         </p>
 */
public class VegaVirtualGraph extends AbstractR2RMLVirtualGraph implements ExtendedVirtualGraph {
  /**
   * Connection pool data source, factory of connections
   */
  @VisibleForTesting
  final DataSource mDataSource;

  private final VegaSqlDialect mDialect;
  @VisibleForTesting
  final FrameworkConfig mConfig;

  /**
   * A supplier rather than a single instance, so each get builds a new translator with a new
   * RelBuilderContext while reusing the index built once in the constructor.
   */
  private final Supplier<SparqlToSqlTranslator> mTranslator;
  private static final R2RMLMappingManager MANAGER = new SesameR2RMLMappingManagerFactory().getR2RMLMappingManager();

  private final String mBaseUri;
  private final boolean mPercentEncode;

  public VegaVirtualGraph(final String theName, final Properties theOptions, final Model theMappings) {
    super(theName, theOptions, theMappings);

    // Without options, the base is the given default URI and percent encoding is on. Any
    // percent.encode value other than "true" (ignoring case) turns it off.
    mBaseUri = theOptions.getProperty("base", "http://api.drasator.com/");
    mPercentEncode = Boolean.valueOf(theOptions.getProperty("percent.encode", "true"));

    mDataSource = new DataSource();
    mDataSource.setDriverClassName(theOptions.getProperty("jdbc.driver"));
    mDataSource.setUrl(theOptions.getProperty("jdbc.url"));
    mDataSource.setUsername(theOptions.getProperty("jdbc.username"));
    mDataSource.setPassword(theOptions.getProperty("jdbc.password"));
    // The pool opens with one connection, allows at most five in use and keeps between one and
    // four idle.
    mDataSource.setInitialSize(1);
    mDataSource.setMaxActive(5);
    mDataSource.setMinIdle(1);
    mDataSource.setMaxIdle(4);

    try {
      // This connection is used only for metadata and is closed when the block ends. Registered
      // schemas get connectionSupplier and open pooled connections of their own later.
      try (Connection conn = connect()) {
        final DatabaseMetaData aMetaData = conn.getMetaData();
        mDialect = VegaSqlDialect.create(aMetaData);

        final SchemaPlus aRootSchema = Frameworks.createRootSchema(true);

        final String schemaName = mDialect.getSchema(conn);
        final String catalog = conn.getCatalog();

        Supplier<Connection> connectionSupplier = () -> connect();

        // Each schema is added to the root under its own name and points at the JDBC schema of the
        // same name in the connection's catalog.
        Consumer<String> registerSchema = schema -> {
          aRootSchema.add(schema, VegaJdbcSchema.create(aRootSchema, schema, connectionSupplier, catalog, schema, mDialect.getCalciteDialect()));
        };

        registerSchema.accept(schemaName);

        // Extra schemas come from the comma-separated sql.schemas option. Each entry is trimmed and
        // empty entries are skipped.
        Arrays.stream(theOptions.getProperty("sql.schemas", "").split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(registerSchema);

        // The shared default table is replaced only when sql.functions is present. That is the
        // option named in the unknown-function message from VegaTriplesMap.
        VegaSqlOperatorTable table = VegaSqlOperatorTable.INSTANCE;

        if (theOptions.containsKey("sql.functions")) {
          table = new VegaSqlOperatorTable(theOptions.getProperty("sql.functions"));
        }

        // The default schema is the connection's own schema, so unqualified table names in mapping
        // SQL resolve there.
        mConfig = Frameworks
          .newConfigBuilder()
          .parserConfig(
            buildParserConfig(mDialect.getCalciteDialect().getDatabaseProduct(), theOptions.getProperty("parser.sql.quoting"))
          )
          .defaultSchema(aRootSchema.getSubSchema(schemaName))
          .traitDefs(ConventionTraitDef.INSTANCE, RelCollationTraitDef.INSTANCE)
          .context(Contexts.EMPTY_CONTEXT)
          .typeSystem(RelDataTypeSystem.DEFAULT)
          .operatorTable(table)
          .build();

        final Collection<TriplesMap> aTriplesMaps;
        // A null model is rejected, while an empty model gives no triples maps and an index built
        // from an empty list.
        if (theMappings == null) {
          throw new UnsupportedOperationException("Default mappings not supported");
        } else if (theMappings.size() > 0) {
          aTriplesMaps = MANAGER.importMappings(theMappings);
        } else {
          aTriplesMaps = new ArrayList<>();
        }
        // Every mapping is parsed and validated once, here. Its IllegalArgumentException closes the
        // pool below and propagates from the constructor.
        MappedPredicateIndex aMappedPredicateIndex = new MappedPredicateIndex(buildAndValidateTriplesMaps(new RelBuilderContext(mConfig, mDialect), aTriplesMaps));

        mTranslator = () -> new SparqlToSqlTranslator(new RelBuilderContext(mConfig, mDialect), aMappedPredicateIndex);
      }
    } catch (InvalidR2RMLMappingException ex) {
      mDataSource.close();
      throw new DrasatorException("Error while initializing virtual graph: " + ex.getMessage());
    } catch (SQLException ex) {
      mDataSource.close();
      throw new DrasatorException("Error while initializing virtual graph", ex);
    } catch (RuntimeException ex) {
      mDataSource.close();
      throw ex;
    }
  }

  /**
   * All maps are created before any is validated, so a SQL parse failure in create throws at once
   * instead of being collected. Validation errors from all maps are then joined into one
   * exception, one block per invalid map. For example, two bad maps produce two "Invalid mapping"
   * blocks separated by a newline. Each error is tab-indented, and newlines inside it are
   * re-indented one tab deeper.
   */
  private List<VegaTriplesMap> buildAndValidateTriplesMaps(RelBuilderContext theRelBldCtx, Collection<TriplesMap> theRawTriplesMaps) {
    List<VegaTriplesMap> aTriplesMaps = Lists.newArrayList(Iterables.transform(theRawTriplesMaps, triplesMap -> VegaTriplesMap.create(theRelBldCtx.getConfig(), triplesMap)));

    StringBuilder errorMessage = new StringBuilder();

    aTriplesMaps.forEach(tm -> {
			List<String> aErrors = tm.validate(theRelBldCtx);
			if (aErrors.size() > 0) {
				if (errorMessage.length() > 0) {
					errorMessage.append("\n");
				}
				errorMessage
					.append("Invalid mapping for subject=")
					.append(R2RMLUtils.termMapToString(tm.getTriplesMap().getSubjectMap()))
					.append("\n\ttable=")
					.append(R2RMLUtils.logicalTableToString(tm.getTriplesMap().getLogicalTable()))
					.append("\n")
					.append(aErrors.stream().map(s -> "\t" + s.replaceAll("\n", "\n\t")).collect(Collectors.joining("\n")));
			}
		});

    if (errorMessage.length() > 0) {
      throw new IllegalArgumentException(errorMessage.toString());
    }

    return aTriplesMaps;
  }

  private static SqlParser.Config buildParserConfig(SqlDialect.DatabaseProduct dbms, final String parserSqlQuoting) {
    final SqlParser.ConfigBuilder aParserConfig = SqlParser.configBuilder();

    // Hive and PostgreSQL are configured field by field, with back ticks for Hive and double
    // quotes for PostgreSQL, and unquoted names lowered case-insensitively. MySQL and SQL Server
    // use Calcite's matching lexical presets, and any other product gets the Oracle preset.
    switch (dbms) {
      case HIVE:
        aParserConfig.setQuoting(Quoting.BACK_TICK);
        aParserConfig.setUnquotedCasing(Casing.TO_LOWER);
        aParserConfig.setQuotedCasing(Casing.TO_LOWER);
        aParserConfig.setCaseSensitive(false);
        break;
      case MYSQL:
        aParserConfig.setLex(Lex.MYSQL);
        break;
      case POSTGRESQL:
        aParserConfig.setCaseSensitive(false)
                     .setQuoting(Quoting.DOUBLE_QUOTE)
                     .setQuotedCasing(Casing.UNCHANGED)
                     .setUnquotedCasing(Casing.TO_LOWER);
        break;
      case MSSQL:
        aParserConfig.setLex(Lex.SQL_SERVER);
        break;
      default:
        aParserConfig.setLex(Lex.ORACLE);
    }

    // Applied after the switch, so parser.sql.quoting=ANSI switches only the quote character to
    // double quotes and keeps the other settings. With MySQL, for example, double-quoted
    // identifiers replace back ticks.
    if ("ANSI".equals(parserSqlQuoting)) {
      aParserConfig.setQuoting(Quoting.DOUBLE_QUOTE);
    }

    return aParserConfig.build();
  }

  @Override
  public Connection connect() {
    try {
      // SQLException is rethrown unchecked as DrasatorException, which lets connect serve directly
      // as the Supplier used by the registered schemas.
      return RuntimeDriverLoader.executeUnderClassLoader(() -> mDataSource.getConnection());
    } catch (SQLException ex) {
      throw new DrasatorException(ex);
    }
  }

  @Override
  public ServiceQuery createServiceQuery(final PlanNode theBody) {
    return new VegaServiceQuery(this, theBody);
  }

  @Override
  public VirtualGraphIterator.MaterializationContext getMatCtx(final MappingDictionary theDict) {
    // The quote character is the first character of the parser's quoting string, for example a
    // back tick for Hive or a double quote for PostgreSQL.
    return new VirtualGraphIterator.MaterializationContext(mDialect, theDict, mOptions, mConfig.getParserConfig().quoting().string.charAt(0)) {
      @Override
      public String getQueryForMapping(final TriplesMap mapping) {
        VegaRelToSqlConverter aSqlConverter = new VegaRelToSqlConverter(VegaVirtualGraph.this.mDialect);
        // Each call re-parses the mapping through VegaTriplesMap.create instead of reusing the
        // maps validated in the constructor, then renders the plan's SQL in the Calcite dialect.
        SqlNode aSqlNode = aSqlConverter.visitChild(0, VegaTriplesMap.create(VegaVirtualGraph.this.mConfig, mapping).getRelNode()).asStatement();
        return aSqlNode.toSqlString(VegaVirtualGraph.this.mDialect.getCalciteDialect()).getSql();
      }
    };
  }

  @Override
  public void close() throws Exception {
    // The pool is closed before the superclass cleanup runs.
    mDataSource.close();
    super.close();
  }

  public VegaSqlDialect getDialect() {
    return mDialect;
  }

  public SparqlToSqlTranslator getNewTranslator() {
    return mTranslator.get();
  }

  public String getBaseUri() {
    return mBaseUri;
  }

  public boolean isPercentEncode() {
    return mPercentEncode;
  }
}
