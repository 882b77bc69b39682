/*
 * Turns a data source (a SQL query, inline CSV text, named tables or every table of a JDBC source)
 * into a DataModel of types and properties, and turns type matches into RDF alignment statements.
 * While it builds the model it collects candidate keys for each type into a key map supplied by
 * the caller. createAlignments and alignmentsToStatements later read that map and remove each
 * source type's entry as they emit its key-match nodes, so the same map must pass from model
 * building to statement output. The statement-driven createAlignments ties this together: it reads
 * matcher settings from the given statements, resolves the source and builds the source model. It
 * then either matches that model against a supplied target model or derives a one-to-one target
 * model renamed into TARGET_NS.
 */
package com.selrobex.drasator.matcher.utils;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.PercentEncoding;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.matcher.MatcherMetadata;
import com.selrobex.drasator.matcher.MatcherVocabulary;
import com.selrobex.drasator.matcher.PropertyMatch;
import com.selrobex.drasator.matcher.TypeMatch;
import com.selrobex.drasator.matcher.impl.CSVMetadata;
import com.selrobex.drasator.matcher.impl.JDBCResultSetMetadata;
import com.selrobex.drasator.matcher.impl.SimpleStrategy;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.ForeignKey;
import com.selrobex.drasator.virtual.vega.RelUtil;
import com.selrobex.drasator.virtual.vega.SecuredDataSource;
import com.selrobex.drasator.virtual.vega.rdbms.JdbcDataSource;
import com.selrobex.drasator.virtual.vega.rdbms.JdbcQuery;
import com.selrobex.drasator.virtual.vega.rdbms.JdbcQueryResult;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.CatalogSchema;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.ColumnMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.QualifiedTableName;
import com.google.api.client.util.Throwables;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelBuilder;
import com.drasator.model.DataModelBuilderImpl;
import com.drasator.model.DataModelOwlWriter;
import com.drasator.model.Property;
import com.drasator.model.Term;
import com.drasator.model.Type;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.CollectingRDFHandler;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.util.ResourceBuilder;
import com.drasator.stark.vocabs.RDF;

import java.io.StringReader;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.shiro.SecurityUtils;

/**
 * Utility methods for transforming sources and targets into a uniform data model and creating alignments from a matching algorithm
 *
 */
public final class TransformationUtils {

    //Default values for Alignment Options
    public static final Option<Collection<String>> SOURCE_TABLE = Option.create("sourceTable", ImmutableList.<String>of());
    /**
     * When non-empty, this query takes priority over SOURCE_DATA and SOURCE_TABLE in
     * mapJDBCSourceToDataModel, and SOURCE_NAME becomes the name of the single type built from its
     * result.
     */
    public static final Option<String> SOURCE_QUERY = Option.create("sourceQuery", "");
    public static final Option<String> SOURCE_NAME = Option.create("sourceName", "");
    /**
     * Inline CSV text rather than a file path: getCSVMetadata wraps it in a StringReader and reads
     * its first record as the header.
     */
    public static final Option<String> SOURCE_DATA = Option.create("sourceData", "");
    public static final Option<Character> CSV_SEPARATOR = Option.create("csvSeparator", CSVFormat.DEFAULT.getDelimiter());
    public static final Option<Character> CSV_QUOTE = Option.create("csvQuote", CSVFormat.DEFAULT.getQuoteCharacter());
    public static final Option<Character> CSV_ESCAPE = Option.create("csvEscape", CSVFormat.DEFAULT.getEscapeCharacter());
    /**
     * Only the exact, case-sensitive value "ANSI" switches to double-quoted identifiers and
     * Calcite re-rendering; any other value is treated as NATIVE.
     */
    public static final Option<String> SQL_QUOTING = Option.create("sqlQuoting", "NATIVE");
    /**
     * Prefix that createDefaultAlignments puts before the percent-encoded names of source terms
     * that are not already valid IRIs.
     */
    public static final Option<String> TARGET_NS = Option.create("targetNamespace", "http://api.drasator.com/");
    /**
     * This class reads none of the weights below, nor the lexical or type thresholds; they reach
     * matching only through the Options handed to SimpleStrategy in createMatches.
     */
    public static final Option<Double> DATATYPE_SIMILARITY_WEIGHT = Option.create("matcher.datatype.similarity.weight", .4);
    public static final Option<Double> LEXICAL_SIMILARITY_WEIGHT = Option.create("matcher.lexical.similarity.weight", .6);
    public static final Option<Double> WORD_SENSE_SIMILARITY_WEIGHT = Option.create("matcher.wordsense.similarity.weight", 0.0);
    public static final Option<Double> LEXICAL_SIMILARITY_THRESHOLD = Option.create("matcher.lexical.similarity.threshold", .8);
    public static final Option<Double> OVERALL_PROPERTY_SIMILARITY_THRESHOLD = Option.create("matcher.property.similarity.threshold", .5);
    public static final Option<Double> OVERALL_TYPE_SIMILARITY_THRESHOLD = Option.create("matcher.datatype.similarity.threshold", .25);
    /**
     * Caps the rows sampled from a table, query or CSV text for key detection, and is put into the
     * generated LIMIT or TOP clause.
     */
    public static final Option<Integer> TABULAR_ROW_THRESHOLD = Option.create("matcher.tabular.row.threshold", 100);
    public static final Option<Boolean> FIND_PRIMARY_KEYS = Option.create("findPrimaryKeys", true);


    /**
     * Prefixes every type name, property name and key-map key built here, so lookups in the key
     * map must use the same prefix to find an entry.
     */
    private static final String JDBC_DEFAULT_NAMESPACE = "";

    /**
     * @param theDataSource a JDBC data source
     * @param theOptions extra options
     * @return a concept map over the data source
     */
    public static DataModel mapJDBCSourceToDataModel(final JdbcDataSource theDataSource,
                                                     final Options theOptions, final Map<String, Map<Set<String>, Double>> theKeyMap) {
        // Every branch below adds to this single builder, so the returned model holds every type
        // that branch created.
        final DataModelBuilderImpl aDataModelBuilder = new DataModelBuilderImpl();
        final String aSourceQuery = theOptions.get(SOURCE_QUERY);
        final String aSourceName = theOptions.get(SOURCE_NAME);
        final Collection<String> aSourceTables = theOptions.get(SOURCE_TABLE);
        final String aSourceData = theOptions.get(SOURCE_DATA);
        final Double aOverallPropertyThreshold = theOptions.get(OVERALL_PROPERTY_SIMILARITY_THRESHOLD);
        final Boolean findPrimaryKeys = theOptions.get(FIND_PRIMARY_KEYS);
        // Normalises the option so that later checks compare against exactly "ANSI" or "NATIVE".
        final String sqlQuoting = theOptions.get(SQL_QUOTING).equals("ANSI") ? "ANSI": "NATIVE";
        // Source selection works in priority order: a query, then CSV data, then listed tables,
        // and only when all three are empty, every table of every schema.
        if (!aSourceQuery.isEmpty()) {
            mapResultSetToDataModel(aDataModelBuilder, theDataSource, aSourceQuery, aSourceName,
                    theOptions.get(TABULAR_ROW_THRESHOLD), aOverallPropertyThreshold, theKeyMap, true, findPrimaryKeys, sqlQuoting);
            // Stores the query's type name back into the caller's Options as the source table, so
            // later readers of SOURCE_TABLE see the type that was just built.
            theOptions.set(SOURCE_TABLE, ImmutableSet.of(aSourceName));
        } else if (!aSourceData.isEmpty()) {
            // The CSV branch never touches theDataSource, so this is the only branch that can run
            // when the data source is null.
            final CSVMetadata csvMetadata = getCSVMetadata(aSourceData, theOptions, theOptions.get(TABULAR_ROW_THRESHOLD));
            mapColumnNamesToDataModel(aDataModelBuilder, csvMetadata, aSourceName, theKeyMap, aOverallPropertyThreshold, findPrimaryKeys);
        }
        else if(!aSourceTables.isEmpty()) {
                for (String sourceTable: aSourceTables) {
                    // Splits "cat.sch.tbl" into catalog cat, schema sch and table tbl. "sch.tbl"
                    // keeps the source's catalog, and a bare "tbl" takes both the catalog and the
                    // default schema from the data source.
                    List<String> aNames = Splitter.on('.').splitToList(sourceTable);
                    String aCatalog = aNames.size() == 3 ? aNames.get(0) : theDataSource.getCatalog();
                    String aSchema = aNames.size() > 1 ? aNames.get(aNames.size() - 2) : theDataSource.getDefaultSchema();
                    final String aTableName = aNames.get(aNames.size() - 1);
                    // Tables are matched case-insensitively and the first hit wins. A name with no
                    // match fails the whole mapping with a DrasatorException.
                    QualifiedTableName aQualifiedName = theDataSource.getTables(CatalogSchema.parse(theDataSource.getDialect(), aCatalog, aSchema)).stream()
                            .filter(qualifiedName -> qualifiedName.getTableName().equalsIgnoreCase(aTableName))
                            .findFirst().orElseThrow(() -> new DrasatorException("Table " + sourceTable + " not found"));
                    // The name as the user wrote it, possibly qualified, becomes the type name and
                    // key-map key, while the resolved QualifiedTableName is used for metadata and
                    // querying.
                    mapTableToDataModel(aDataModelBuilder, theDataSource, aQualifiedName, sourceTable, theKeyMap, theOptions.get(TABULAR_ROW_THRESHOLD),
                            aOverallPropertyThreshold, findPrimaryKeys, sqlQuoting);
                }
            }
            else {
            // add all tables
            for(final String aSchemaName : theDataSource.getSchemas()) {
                // Unlike the listed-table branch, this always uses the data source's own catalog
                // and the bare table name as the type name.
                final CatalogSchema aSchema = CatalogSchema.parse(theDataSource.getDialect(), theDataSource.getCatalog(), aSchemaName);
                for(final QualifiedTableName aTableName : theDataSource.getTables(aSchema)) {
                    mapTableToDataModel(aDataModelBuilder, theDataSource, aTableName, aTableName.getTableName(),
                            theKeyMap, theOptions.get(TABULAR_ROW_THRESHOLD), aOverallPropertyThreshold, findPrimaryKeys, sqlQuoting);
                }
            }
        }
        // The key map has been filled as a side effect by this point; callers pass it on to
        // alignment generation.
        return aDataModelBuilder.build();
    }

    /**
     * maps a JDBC data source table to a data model type
     * @param theDataModelBuilder, builder for the concept map
     * @param theDataSource the JDBC data source
     * @param theQualifiedTableName, name of the table as a qualified name
     * @param theTableName, name of the table qualified or not
     * @param theKeyMap, map of key candidates
     * @param tabularRowThreshold, number of tuples to sample
     * @param overallPropertyThreshold
     * @param findPrimaryKeys flag to activate primary key search
     * @param sqlQuoting quotation character in SQL
     */
    private static void mapTableToDataModel(final DataModelBuilderImpl theDataModelBuilder,
                                            final JdbcDataSource theDataSource,
                                            final QualifiedTableName theQualifiedTableName, final String theTableName,
                                            final Map<String, Map<Set<String>, Double>> theKeyMap, final int tabularRowThreshold,
                                            final double overallPropertyThreshold,
                                            final boolean findPrimaryKeys, final String sqlQuoting) {
        // The type is created before any keys are looked up, and its properties are added at the
        // end from the column metadata rather than from sampled rows.
        DataModelBuilder.TypeBuilder aTargetTypeBuilder = theDataModelBuilder.newClass(JDBC_DEFAULT_NAMESPACE + theTableName);
        final JdbcTableMetadata theTableMetadata = theDataSource.getTableMetadata(theQualifiedTableName);
        // Declared primary keys and unique constraints are tried first, because they are cheaper
        // than sampling data.
        if(findPrimaryKeys) {
            populateKeySet(theTableMetadata, theTableName, theKeyMap);
        }
        // If we do not have keys, go over the table
        if (!theKeyMap.containsKey(JDBC_DEFAULT_NAMESPACE + theTableName)) {
            // ANSI mode always quotes with a double quote; otherwise the dialect's own identifier
            // quote is used, and an opening "[" is closed with "]".
            String quote = sqlQuoting.equals("ANSI") ? "\"" :
                    theDataSource.getDialect().getDb().mIdentifierQuoteCharacter;
            String closeQuote = quote.equals("[") ? "]" : quote;
            // Quotes each dotted part separately. With "[" the name db.dbo.orders becomes
            // [db].[dbo].[orders]; with a double quote it becomes "db"."dbo"."orders".
            String tableName = quote + theQualifiedTableName.qualify().replace(".", closeQuote + "." + quote) + closeQuote;
            // Bracket-quoting dialects get "select top 100 * from ..." and all others get "select
            // * from ... limit 100" when the threshold is 100. addToBuilder is false below because
            // this method adds the properties itself.
            String aSourceQuery = quote.equals("[") ? "select top " + tabularRowThreshold + " * from " + tableName
                    : "select * from " + tableName + " limit " + tabularRowThreshold;
            mapResultSetToDataModel(theDataModelBuilder, theDataSource, aSourceQuery, theTableName, tabularRowThreshold,
                    overallPropertyThreshold, theKeyMap, false, findPrimaryKeys, sqlQuoting);
        }
        //converting list of ForeignKey objects to map of keys-values pairs
        final HashMap<String, String> fkMap = populateForeignKeyMap(theTableMetadata.getForeignKeys());
        //mapping column names to properties
        theTableMetadata.getColumns().entrySet().forEach(aColumnMetadataEntry -> {
            buildType(fkMap, aColumnMetadataEntry, aTargetTypeBuilder);
        });
    }

    /**
     * runs a query over a JDBC data source and maps the results ta a datamodel
     * @param theDataModelBuilder, builder for the concept map
     * @param theDataSource the JDBC data source
     * @param theSourceQuery the query to run
     * @param theSourceName table name
     * @param tabularRowThreshold, number of rows to sample
     * @param overallPropertyThreshold
     * @param theKeyMap map of primary keys/unique columns
     * @param addToBuilder flat to add to a data model builder instead of creating a new DataModel
     * @param findPrimaryKeys flag to activate primary key search
     * @param sqlQuoting quotation character in SQL
     */
    private static void mapResultSetToDataModel(final DataModelBuilderImpl theDataModelBuilder,
                                                final JdbcDataSource theDataSource,
                                                final String theSourceQuery, final String theSourceName,
                                                final int tabularRowThreshold,
                                                final double overallPropertyThreshold,
                                                final Map<String, Map<Set<String>, Double>> theKeyMap,
                                                final boolean addToBuilder,
                                                final boolean findPrimaryKeys, final String sqlQuoting) {
        // Try-with-resources closes the query result even when mapping fails. A SqlParseException
        // from nativeSql lands in the catch below and is wrapped.
        try (final JdbcQueryResult aResult = new JdbcQuery(theDataSource.getConnection(), nativeSql(theDataSource, theSourceQuery, sqlQuoting)).execute()) {
                // Rows are read first, up to the threshold; the overload then reads column
                // metadata from the same result.
                mapResultSetToDataModel(theDataModelBuilder, aResult, theSourceName,
                        getJDBCResultSetMetadata(aResult, tabularRowThreshold),
                        theKeyMap, overallPropertyThreshold, addToBuilder, findPrimaryKeys);

        } catch (Exception e) {
            // Unchecked exceptions and errors are rethrown unchanged. Checked ones, such as
            // SQLException, are wrapped in a DrasatorException.
            Throwables.propagateIfPossible(e);
            throw new DrasatorException(e);
        }
    }

    /**
     * The query in the database's own SQL: a query written with ANSI quoting (double-quoted identifiers) is parsed
     * so and written in the dialect of the data source; a native one is sent as it is.
     */
    private static String nativeSql(final JdbcDataSource theDataSource, final String theQuery, final String sqlQuoting) throws SqlParseException {
        // Any quoting other than "ANSI" passes the query through unchanged, with no parsing.
        if (!"ANSI".equals(sqlQuoting)) {
            return theQuery;
        }
        // Parsing with DOUBLE_QUOTE treats "x" as an identifier, and rendering with the source's
        // Calcite dialect converts that quoting, and clauses such as LIMIT, into the database's
        // own syntax.
        return SqlParser.create(theQuery, SqlParser.Config.DEFAULT.withQuoting(Quoting.DOUBLE_QUOTE)).parseQuery()
                        .toSqlString(theDataSource.getDialect().getCalciteDialect()).getSql();
    }

    //build type for each column
    private static void buildType(HashMap<String, String> fkMap, Map.Entry<String, ColumnMetadata> aColumnMetadataEntry,
                           DataModelBuilder.TypeBuilder aTargetTypeBuilder) {
        // A foreign-key column becomes a property whose range is the referenced table's name,
        // which links it to the type that table produces when that table is mapped too.
        if (fkMap.containsKey(aColumnMetadataEntry.getKey())) {
            aTargetTypeBuilder.newProperty(JDBC_DEFAULT_NAMESPACE + aColumnMetadataEntry.getKey()).range(JDBC_DEFAULT_NAMESPACE + fkMap.get(aColumnMetadataEntry.getKey()));
        } else {
            // Columns whose SQL type has no XSD counterpart fall back to xsd:string, so every
            // property gets a range.
            IRI aIRI = RelUtil.getXsdTypeOfSqlTypeName(aColumnMetadataEntry.getValue().getDataType());
            if (aIRI == null)
                aIRI = Datatype.STRING.iri();
            aTargetTypeBuilder.newProperty(JDBC_DEFAULT_NAMESPACE + aColumnMetadataEntry.getKey()).range(aIRI.toString());
        }
    }

    /**
     * Identify primary keys and unique columns from relational tables
     * @param theTableMetadata meta-data about the relational table
     * @param theTableName name of table
     * @param theKeyMap store of all primary keys and unique columns
     */
    private static void populateKeySet(JdbcTableMetadata theTableMetadata, String theTableName, Map<String, Map<Set<String>, Double>> theKeyMap) {
        //map of keys (either single keys or composite keys) and their scores
        final Map<Set<String>, Double> keyScoreMap = Maps.newHashMap();
        // A new key set and score map are created on each call, so one table's keys never share
        // objects with another's.
        final Set<String> keySet = Sets.newHashSet();
        // A declared primary key wins outright with score 1.0, and unique constraints are then
        // ignored for this table.
        if (theTableMetadata.getPrimaryKey().cardinality() > 0) {
            // Relies on the column map's iteration order matching the column positions used in the
            // bit set. With columns [id, name, email], primary key bit {0} yields the key set
            // {id}.
            List<String> columnList = theTableMetadata.getColumns().keySet().stream().collect(Collectors.toList());
            theTableMetadata.getPrimaryKey().asList().stream().forEach( pk -> keySet.add(columnList.get(pk)));
            keyScoreMap.put(keySet, 1.0);
            theKeyMap.put(JDBC_DEFAULT_NAMESPACE + theTableName, keyScoreMap);
        }
        else {
            // If we do not have a primary key, look for unique columns
            if (theTableMetadata.getUniqueColBitSets().size() > 0) {
                List<String> columnList = theTableMetadata.getColumns().keySet().stream().collect(Collectors.toList());
                // Each unique constraint becomes its own key candidate scored 0.95. Bits {1,2}
                // over [id, name, email] give {name, email}. With no unique constraints either,
                // theKeyMap is left untouched.
                theTableMetadata.getUniqueColBitSets().stream().forEach( u ->
                        keyScoreMap.put(mapKeySet(u, columnList), 0.95));
                theKeyMap.put(JDBC_DEFAULT_NAMESPACE + theTableName, keyScoreMap);
            }
        }
    }

    /**
     * Map of keys to set of columns for a bitset
     * @param bitSet bitset indicating columns that form keys
     * @param columnList set list of columns
     * @return set of columns for a bitset
     */
    private static Set<String> mapKeySet(ImmutableBitSet bitSet, List<String> columnList) {
        // Turns bit positions into column names by index; a position at or beyond columnList's
        // size throws IndexOutOfBoundsException.
        return bitSet.asList().stream().map( c -> columnList.get(c)).collect(Collectors.toSet());
    }

    /**
     * Generates a map of a list of ForeignKeys where the key is the column name and the value is the
     * table name the column refers to; only single column foreign keys are recorded
     * @param foreignKeys a list of foreign key constraints fetched from the JdbcTableMetadata object
     * @return a map of foreign key constraints
     */
    private static HashMap<String, String> populateForeignKeyMap(Collection<ForeignKey> foreignKeys) {
        final HashMap<String, String> fkMap = Maps.newHashMap();
        for (ForeignKey aForeignKey : foreignKeys) {
            // Composite foreign keys are skipped. When two single-column keys share a child
            // column, the later one overwrites the earlier.
            if(aForeignKey.refs.size() == 1) {
                // Maps the child column name, the first element of the reference pair, to the
                // parent table's name, the second element of the parentTable pair.
                fkMap.put(aForeignKey.refs.get(0).first(), aForeignKey.parentTable.second());
            }
        }
        return fkMap;
    }

    /**
     * Records a concept map as a DataModel from a CSV file
     * @param theDataModelBuilder
     * @param theCSVMetadata
     * @param theTypeName file name
     * @param theKeyMap
     * @param theOverallPropertyThreshold
     */
    private static void mapColumnNamesToDataModel(final DataModelBuilderImpl theDataModelBuilder,
                                                  final CSVMetadata theCSVMetadata, final String theTypeName,
                                                  final Map<String, Map<Set<String>, Double>> theKeyMap,
                                                  final Double theOverallPropertyThreshold, final boolean findPrimaryKeys) {
        // The CSV file becomes one type named after SOURCE_NAME; each header becomes one property.
        DataModelBuilder.TypeBuilder aTargetTypeBuilder = theDataModelBuilder.newClass(JDBC_DEFAULT_NAMESPACE + theTypeName);
        // Populate key map
        theCSVMetadata.getKeyCandidates(theCSVMetadata.getColumns(), theOverallPropertyThreshold);

        for (String column : theCSVMetadata.getHeaders()) {
            // Every header must have an entry in the data type map, otherwise toString on the
            // missing value throws NullPointerException.
            aTargetTypeBuilder.newProperty(JDBC_DEFAULT_NAMESPACE + column).range(theCSVMetadata.getDataTypeMap().get(column).toString());
        }
        // Key candidates are computed even when findPrimaryKeys is false, but they are stored only
        // when it is true and at least one was found.
        if (findPrimaryKeys && !theCSVMetadata.getUniqueColumnKeyMap().isEmpty()) {
                theKeyMap.put(JDBC_DEFAULT_NAMESPACE + theTypeName, theCSVMetadata.getUniqueColumnKeyMap());
        }
    }


    /**
     * Maps a JDBC result set to a DataModel
     * @param theDataModelBuilder, builder for the concept map
     * @param theResult JDBC data source
     * @param theTypeName name for concept map or type
     * @param rowContents, stored rows from the JDBC ResultSet
     * @param theKeyMap map of primary keys/unique columns
     * @param theOverallPropertyThreshold
     * @param addToBuilder flat to add to a data model builder instead of creating a new DataModel
     * @param findPrimaryKeys flag to activate primary key search
     * @throws SQLException, for JDBC issues
     */
    private static void mapResultSetToDataModel(final DataModelBuilderImpl theDataModelBuilder,
                                                final JdbcQueryResult theResult,
                                                final String theTypeName, final List<String[]> rowContents,
                                                final Map<String, Map<Set<String>, Double>> theKeyMap,
                                                final Double theOverallPropertyThreshold, final boolean addToBuilder,
                                                final boolean findPrimaryKeys) throws SQLException {
        // Stays null when addToBuilder is false and is dereferenced only under that same flag.
        DataModelBuilder.TypeBuilder aTargetTypeBuilder = null;
        if(addToBuilder) {
            aTargetTypeBuilder = theDataModelBuilder.newClass(JDBC_DEFAULT_NAMESPACE + theTypeName);
        }
        final ResultSetMetaData aMetaData = theResult.getResultSet().getMetaData();
        final int aColumnCount = aMetaData.getColumnCount();
        final String[] headers = new String[aColumnCount];
        final IRI[] dataTypes = new IRI[aColumnCount];
        // JDBC columns are numbered from 1 and the arrays from 0, hence col-1.
        for(int col = 1; col <= aColumnCount; col++) {
            // getColumnType returns a java.sql.Types code; unknown codes fall back to xsd:string,
            // as in buildType.
            IRI aIRI = RelUtil.getXsdTypeOfSqlTypeName(aMetaData.getColumnType(col));
            if (aIRI == null)
                aIRI = Datatype.STRING.iri();
            // Headers and types are collected only for key detection; without it the arrays stay
            // empty and go unused.
            if(findPrimaryKeys) {
                dataTypes[col-1] = aIRI;
                headers[col-1] = aMetaData.getColumnName(col);
            }
            if(addToBuilder) {
                aTargetTypeBuilder.newProperty(JDBC_DEFAULT_NAMESPACE + aMetaData.getColumnName(col)).range(aIRI.toString());
            }
        }
        if(findPrimaryKeys) {
            // Wraps the rows already sampled by getJDBCResultSetMetadata, so no further database
            // reads happen here.
            JDBCResultSetMetadata aJDBCResultSetMetadata = new JDBCResultSetMetadata(headers, rowContents.iterator(), dataTypes, false);
            // Populate key map
            aJDBCResultSetMetadata.getKeyCandidates(aJDBCResultSetMetadata.getColumns(), theOverallPropertyThreshold);
            // A result with no key candidates leaves any existing entry for this type name as it
            // was.
            if (!aJDBCResultSetMetadata.getUniqueColumnKeyMap().isEmpty()) {
                theKeyMap.put(JDBC_DEFAULT_NAMESPACE + theTypeName, aJDBCResultSetMetadata.getUniqueColumnKeyMap());
            }
        }
    }

    /**
     * Resolves the source types to match. An empty set means every type in the model; otherwise
     * each name must exist, or Preconditions.checkNotNull throws NullPointerException.
     */
    private static Set<Type> getSourceTypes(final DataModel sourceModel, final Set<String> sourceTables) {
        return sourceTables.isEmpty() ? ImmutableSet.copyOf(sourceModel.getTypes()) :
                sourceTables.stream().map(s -> Preconditions.checkNotNull(sourceModel.getType(s))).collect(Collectors.toSet());
    }

    /**
     * Same rule as getSourceTypes for targets: an empty set means all types, and each given IRI is
     * looked up by its string form and must exist.
     */
    private static Set<Type> getTargetTypes(final DataModel targetModel, final Set<IRI> targetTables) {
        return  targetTables.isEmpty() ? ImmutableSet.copyOf(targetModel.getTypes()) :
                targetTables.stream().map(t -> Preconditions.checkNotNull(targetModel.getType(t.toString()))).collect(Collectors.toSet());
    }

    /**
     * Matches the source against the target, then emits key-match nodes for sources found in
     * theKeySet, removing those entries from the map.
     */
    public static Set<Statement> createAlignments(final DataModel sourceModel, final DataModel targetModel,
                                                  final Set<String> sourceTables, final Set<IRI> targetTypeIRIs,
                                                  final Options options, final boolean checkTargetPropertyExistence,
                                                  final Map<String, Map<Set<String>, Double>> theKeySet) {
        return alignmentsToStatements(createMatches(sourceModel, targetModel, sourceTables, targetTypeIRIs,
                options, checkTargetPropertyExistence), theKeySet);
    }

    /**
     * Alignment is delegated to SimpleStrategy, configured entirely by the given options,
     * including the similarity weights and thresholds declared above.
     */
    public static List<TypeMatch> createMatches(final DataModel sourceModel, final DataModel targetModel,
                                                final Set<String> sourceTables, final Set<IRI> targetTypeIRIs,
                                                final Options options, final boolean checkTargetPropertyExistence) {
        SimpleStrategy simpleStrategy = new SimpleStrategy(options);
        return simpleStrategy.alignMappingSuggestions(
                        getSourceTypes(sourceModel, sourceTables),
                        getTargetTypes(targetModel, targetTypeIRIs),checkTargetPropertyExistence);
    }

    /**
     * Uses a fresh empty key map, so no key-match nodes are produced, only type and property
     * alignments.
     */
    public static Set<Statement> alignmentsToStatements(final Iterable<TypeMatch> theTypeMatches) {
        return alignmentsToStatements(theTypeMatches, Maps.newHashMap());
    }

    public static Set<Statement> alignmentsToStatements(final Iterable<TypeMatch> theTypeMatches, final Map<String, Map<Set<String>, Double>> theKeyMap) {
        // A set collects all statements; each match builds its own blank nodes, so matches never
        // share a subject.
        final Set<Statement> aGraph = Sets.newHashSet();
        theTypeMatches.forEach(aTypeMatch -> {
            aGraph.addAll(toStatements(aTypeMatch, theKeyMap));
        });
        return aGraph;
    }

    /**
     * Builds one blank node per key candidate of the source type, one type-alignment node, and one
     * property-alignment node per property match, each linked to the type node by
     * HAS_PROPERTY_ALIGNMENT.
     */
    public static Set<Statement> toStatements(final TypeMatch aTypeMatch, final Map<String, Map<Set<String>, Double>> theKeyMap) {
        final Set<Statement> aGraph = Sets.newHashSet();
        // Key candidates are looked up by the source type's name, which is the same prefixed name
        // used when the key map was filled.
        if(theKeyMap.containsKey(aTypeMatch.getSource().getName())) {
            for(Map.Entry<Set<String>, Double> keyScoreEntry: theKeyMap.get(aTypeMatch.getSource().getName()).entrySet()) {
                ResourceBuilder aKeyMatchBuilder = new ResourceBuilder(Values.bnode());
                aKeyMatchBuilder.addProperty(RDF.TYPE, MatcherVocabulary.KEY_MATCH);
                // A composite key gets one HAS_KEY value per column on the same node; a single key
                // gets one.
                for(String key: keyScoreEntry.getKey()) {
                    aKeyMatchBuilder.addProperty(MatcherVocabulary.HAS_KEY, key);
                }
                aKeyMatchBuilder.addProperty(MatcherVocabulary.KEY_SCORE, keyScoreEntry.getValue());
                aKeyMatchBuilder.addProperty(MatcherVocabulary.KEY_SOURCE, aTypeMatch.getSource().getName());
                aGraph.addAll(aKeyMatchBuilder.graph());
            }
        }
        ResourceBuilder aTypeMatchBuilder = new ResourceBuilder(Values.bnode());
        aTypeMatchBuilder.addProperty(RDF.TYPE, MatcherVocabulary.TYPE_ALIGNMENT);
        // Source names may be plain table or column names, so addProperty emits them as literals
        // unless they parse as IRIs. Target names are always emitted as IRIs.
        addProperty(aTypeMatchBuilder, MatcherVocabulary.SOURCE, aTypeMatch.getSource().getName());
        aTypeMatchBuilder.addProperty(MatcherVocabulary.TARGET, Values.iri(aTypeMatch.getTarget().getName()));
        aTypeMatchBuilder.addProperty(MatcherVocabulary.SIMILARITY,
                Values.<Number> literal(aTypeMatch.getMatchScore()));

        for (final PropertyMatch aPropertyAlignment : aTypeMatch.getPropertyMatches()) {
            final ResourceBuilder aPropertyAlignmentBuilder = new ResourceBuilder(Values.bnode());
            aPropertyAlignmentBuilder.addProperty(RDF.TYPE, MatcherVocabulary.PROPERTY_ALIGNMENT);
            // The link is added to the type node, so the type builder's graph carries the
            // HAS_PROPERTY_ALIGNMENT statements, while the property node's own statements are
            // added separately below.
            aTypeMatchBuilder.addProperty(MatcherVocabulary.HAS_PROPERTY_ALIGNMENT, aPropertyAlignmentBuilder);
            addProperty(aPropertyAlignmentBuilder, MatcherVocabulary.SOURCE, aPropertyAlignment.getSource()
                    .getName());
            // Ranges are optional; no SOURCE_PROPERTY_TYPE or TARGET_PROPERTY_TYPE statement is
            // made when they are absent.
            if (aPropertyAlignment.getSource().getRange().isPresent()) {
                addProperty(aPropertyAlignmentBuilder, MatcherVocabulary.SOURCE_PROPERTY_TYPE, aPropertyAlignment.getSource()
                        .getRange().get().getName());
            }
            aPropertyAlignmentBuilder.addProperty(MatcherVocabulary.TARGET,
                    Values.iri(aPropertyAlignment.getTarget().getName()));
            if (aPropertyAlignment.getTarget().getRange().isPresent()) {
                aPropertyAlignmentBuilder.addProperty(MatcherVocabulary.TARGET_PROPERTY_TYPE,
                        Values.iri(aPropertyAlignment.getTarget().getRange().get().getName()));
            }
            aPropertyAlignmentBuilder.addProperty(MatcherVocabulary.SIMILARITY,
                    Values.<Number> literal(aPropertyAlignment.getMatchScore()));
            aGraph.addAll(aPropertyAlignmentBuilder.graph());
        }
        aGraph.addAll(aTypeMatchBuilder.graph());
        // Removes this source from the caller's map so that, when several matches share a source,
        // only the first emits its key-match nodes.
        theKeyMap.remove(aTypeMatch.getSource().getName());
        return aGraph;
    }

    private static void addProperty(ResourceBuilder theResourceBuilder, IRI theProperty, String theValue) {
        // Chooses an IRI object when the name is a valid IRI and a plain string literal otherwise,
        // so both JDBC names and IRIs can be used as source values.
        if(Type.isValidIRI(theValue))
            theResourceBuilder.addProperty(theProperty, Values.iri(theValue));
        else
            theResourceBuilder.addProperty(theProperty, theValue);
    }

    public static Set<Statement> createAlignments(final Set<Statement> statements, final Kernel kernel,
                                                  final VirtualGraphRegistry registry) {
        // The matcher metadata is built under a copy of the current Shiro subject: closing its
        // target connection logs that subject out, and the registry calls below need the caller.
        final MatcherMetadata mMatcherMetadata = ShiroUtils.executeAs(ShiroUtils.copyOf(SecurityUtils.getSubject(), kernel.getSecurityManager()),
                                                                      () -> new MatcherMetadata(statements, kernel));
        // Stays null when the statements name no source; only the CSV-data branch of
        // mapJDBCSourceToDataModel can then build a model.
        final DataSource aJdbcDataSource;
        if (mMatcherMetadata.mSource != null) {
            // extract the virtual graph metadata
            if (registry.getDataSourceInfo(mMatcherMetadata.mSource) == null) {
                throw new IllegalArgumentException(String.format("Data Source '%s' Not Found!", mMatcherMetadata.mSource));
            }
            // The registry hands back a secured wrapper; its delegate is the underlying source,
            // which must be JDBC to be mapped.
            aJdbcDataSource = ((SecuredDataSource) registry.getDataSource(mMatcherMetadata.mSource)).getDelegate();
            if(!(aJdbcDataSource instanceof JdbcDataSource)) {
                throw new IllegalArgumentException("The data source supplied is not a JDBC data source.");
            }
        }
        else {
            aJdbcDataSource = null;
        }
        final Options aOptions = mMatcherMetadata.matcherOptions;
        // Filled by mapJDBCSourceToDataModel and then consumed by toStatements, which removes each
        // matched source's entry.
        final Map<String, Map<Set<String>, Double>> theKeySet = Maps.newHashMap();
        final DataModel sourceModel = mapJDBCSourceToDataModel((JdbcDataSource) aJdbcDataSource, aOptions, theKeySet);
        final Set<Statement> aResult;
        // Any target other than AUTO_CREATE is matched against the model from MatcherMetadata,
        // with checkTargetPropertyExistence set to true.
        if(!mMatcherMetadata.mTarget.equals(MatcherVocabulary.AUTO_CREATE)) {
            aResult = createAlignments(sourceModel, mMatcherMetadata.mTargetModel,
                    mMatcherMetadata.mSourceTables, mMatcherMetadata.mTargetTypes, aOptions, true, theKeySet);
        }
        else {
            // With AUTO_CREATE the target model is derived from the source itself, and every type
            // and property match scores 1.0.
            final Pair<DataModel, List<TypeMatch>> aDefaultAlignments = createDefaultAlignments(sourceModel, aOptions, mMatcherMetadata.mSourceTables);
            aResult = alignmentsToStatements(aDefaultAlignments.second, theKeySet);
            // The handler adds the OWL statements of the generated model into aResult, so the
            // caller receives the alignments and the new schema in one set.
            final RDFHandler aHandler = new CollectingRDFHandler<>(aResult::add, () -> aResult);
            new DataModelOwlWriter().write(aHandler, aDefaultAlignments.first, mMatcherMetadata.serializationOptions);
        }
        return aResult;
    }

    // Creates a default schema that is generated from the source underlying schema
    // 1-1 equivalence between the schema elements of the default generated and source type is assumed!
    public static Pair<DataModel, List<TypeMatch>> createDefaultAlignments(final DataModel sourceModel,
                                                                           final Options options, final Set<String> sourceTables) {
            // Every renamed name is prefixed with TARGET_NS.
            final String targetNS = options.get(TARGET_NS);
            Function<Term, String> renamer = term -> {
                final String aName = term.getName();
                return Type.isValidIRI(aName) ? aName :
                        targetNS + PercentEncoding.encodeIri(aName);
            };
            // First pass: every selected source type, datatypes included, is rebuilt under its new
            // name before any match is made, so supers and ranges resolve in the new model.
            final DataModelBuilderImpl impl = new DataModelBuilderImpl();
            final Iterable<Type> sourceTypes = getSourceTypes(sourceModel, sourceTables);
            for (Type type : sourceTypes) {
                renameType(type, impl, renamer);
            }

            // Second pass: each renamed type is found in the built model by applying the same
            // renamer again, which is what keeps the lookup consistent with renameType.
            final DataModel newModel = impl.build();
            final List<TypeMatch> alignments = Lists.newArrayList();
            for (Type aType : sourceTypes) {
                // Create Object type matcher
                if(aType.isDatatype()) { continue; }
                // TODO is this a safe assumption that the name must exist?
                final Type aNewType = newModel.getType(renamer.apply(aType));
                // The match is one-to-one by construction, so it scores 1.0 rather than being
                // computed by a similarity measure.
                final TypeMatch aTypeMatch = new TypeMatch(aType, aNewType, 1.0);
                for (Property aProp : aType.getProperties()) {
                    String aNewPropNama = renamer.apply(aProp);
                    // TODO handle filter + .get()
                    Property aNewProp = aNewType.getProperties().stream()
                            .filter(p -> p.getName().equals(aNewPropNama))
                            .findFirst().get();
                    final PropertyMatch propertyAlignment = new PropertyMatch(aProp, aNewProp, 1.0);
                    aTypeMatch.addPropertyMatches(propertyAlignment);
                }
                alignments.add(aTypeMatch);
            }
            return Pair.create(newModel, alignments);
    }

    private static void renameType(final Type type, final DataModelBuilder model,
                                   final Function<Term, String> renamer) {
        // Datatypes carry no properties here; only their renamed name is declared.
        if(type.isDatatype()) {
            model.newDatatype(renamer.apply(type));
            return;
        }
        final DataModelBuilder.TypeBuilder aTypeBuilder = model.newClass(renamer.apply(type));

        // Super names go through the renamer too, matching how those supers are named when they
        // are rebuilt as types in the first pass.
        for (Type aSuper: type.getSupers()) {
            aTypeBuilder.addSuper(renamer.apply(aSuper));
        }

        for (String aLabel : type.getLabels()) {
            aTypeBuilder.addLabel(aLabel);
        }

        type.getDescription().ifPresent(aTypeBuilder::description);

        for (Property aProp : type.getProperties()) {
            final DataModelBuilder.PropertyBuilder aPropBuilder = aTypeBuilder.newProperty(renamer.apply(aProp));
            for (String aLabel : aProp.getLabels()) {
                aPropBuilder.addLabel(aLabel);
            }
            aProp.getDescription().ifPresent(aPropBuilder::description);
            // Cardinalities and description are copied only when present, so absent values stay
            // absent in the new model.
            aProp.getMinCardinality().ifPresent(aPropBuilder::minCardinality);
            aProp.getMaxCardinality().ifPresent(aPropBuilder::maxCardinality);
            // Ranges are renamed the same way, so a range that is a source type points to that
            // type's renamed version.
            aProp.getRange().ifPresent(range -> aPropBuilder.range(renamer.apply(range)));
        }
    }

    private static CSVMetadata getCSVMetadata(final String csvData, final Options options, final int rowThreshold) {
        try {
            final StringReader stringReader = new StringReader(csvData);
            // Separator, quote and escape come from the options. Empty lines are skipped, and
            // withHeader() with no arguments takes the column names from the first record.
            final CSVFormat format = CSVFormat.DEFAULT.
                    withDelimiter(options.get(CSV_SEPARATOR)).
                    withQuote(options.get(CSV_QUOTE)).
                    withEscape(options.get(CSV_ESCAPE)).
                    withIgnoreEmptyLines().
                      withHeader();
            final CSVParser csvParser = new CSVParser(stringReader, format);
            // Iterators.limit reads lazily, so at most rowThreshold records after the header are
            // parsed from the text.
            return new CSVMetadata(csvParser.getHeaderMap().keySet().toArray(new String[0]),
                    Iterators.limit(csvParser.iterator(), rowThreshold),
                    new IRI[0], true);
        } catch (Exception e) {
            // Every failure, including parse errors, becomes a DrasatorException whose message
            // carries the cause's text.
            throw new DrasatorException("Error occurred while reading csv: " + e);
        }
    }

    private static List<String[]> getJDBCResultSetMetadata(final JdbcQueryResult theResult, final int rowThreshold) {
        List<String[]> aResultList = Lists.newArrayList();
        String[] rowContentArr;
        try {
            int counter = 0;
            // The counter is checked before next(), so reading stops after rowThreshold rows
            // without advancing the cursor again. A threshold of 0 reads nothing.
            while(counter < rowThreshold && theResult.next()) {
                final int aColumnCount = theResult.getResultSet().getMetaData().getColumnCount();
                rowContentArr = new String[aColumnCount];
                for(int i = 0; i < aColumnCount; i++) {
                    // Every value is read as a string, whatever its SQL type; getString's column
                    // index is 1-based.
                    rowContentArr[i] = theResult.getString(i+1);
                }
                aResultList.add(rowContentArr);
                counter++;
            }
            return aResultList;
        } catch (Exception e) {
            // Failures become a DrasatorException whose message carries the cause's text.
            throw new DrasatorException("Error occurred while reading JDBCResultSet: " + e);
        }
    }

    /**
     * Treats two scores as equal when they differ by at most 0.1: scoreEquals(0.8, 0.9) is true
     * because the difference is about 0.09999, while scoreEquals(0.5, 0.61) is false.
     */
    public static boolean scoreEquals(double a, double b) {
        // Double.compare also counts NaN against NaN as equal, which the tolerance check would
        // not, because any comparison with NaN is false.
        if(Double.compare(a,b) == 0) {
            return true;
        }
        else if(Math.abs(a - b) <= .1) {
            return true;
        }
        else
            return false;
    }
}
