/*
 * Reads table listings and per-table metadata from a JDBC source, taking a fresh connection from
 * the supplier for each public call and closing it when the call ends. getTableMetadata merges the
 * dialect's unique keys and row-count estimate with caller overrides, then adds columns, primary
 * key and foreign keys from DatabaseMetaData. Columns must be read first, because key conversion
 * looks each key column up by name and turns it into a zero-based bit taken from its ordinal
 * position. The static helpers close the result sets passed to them, even when they return early.
 */
package com.selrobex.drasator.virtual.vega.rdbms.metadata;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Strings2;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.virtual.vega.ForeignKey;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.apache.calcite.schema.Schema;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Util;
import org.apache.commons.lang3.mutable.MutableDouble;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read metadata from live JDBC connection. Static methods are meant to provide
 * stateless utilities to support the JdbcSourceMetadataCache.
 */
public class JdbcConnectionMetadataReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcConnectionMetadataReader.class);

    private final String mDataSourceName;

    /**
     * Invoked once per public method, and the connection it yields is closed by that method's
     * try-with-resources.
     */
    private final Supplier<Connection> mConnectionSource;

    private final VegaSqlDialect mDialect;

    public static JdbcConnectionMetadataReader fromConnection(String name, Supplier<Connection> connectionSource, VegaSqlDialect dialect) {
        return new JdbcConnectionMetadataReader(name, connectionSource, dialect);
    }

    private JdbcConnectionMetadataReader(String dataSourceName, Supplier<Connection> connectionSource, VegaSqlDialect dialect) {
        mDataSourceName = dataSourceName;
        mConnectionSource = connectionSource;
        mDialect = dialect;
    }


    /**
     * A null override adds nothing, and override sets equal to dialect sets collapse in the
     * HashSet. An SQLException anywhere in the block yields empty metadata rather than an
     * exception.
     */
    public JdbcTableMetadata getTableMetadata(QualifiedTableName table, Set<Set<String>> uniqueKeySetsOverride) {

        try (Connection connection = mConnectionSource.get()) {


            DatabaseMetaData metaData = connection.getMetaData();

            MutableDouble rowCount = new MutableDouble(Double.NaN);
            Set<Set<String>> uniqueKeys = Sets.newHashSet(mDialect.getUniqueColumnsAndRowCount(connection,
                    table.getCatalogName(),
                    table.getSchemaName(),
                    table.getTableName(),
                    rowCount));
            if (uniqueKeySetsOverride != null) {
                uniqueKeys.addAll(uniqueKeySetsOverride);
            }
            LOGGER.debug("Estimated cardinality for {}.{}.{}: {}", table.getCatalogName(), table.getSchemaName(), table.getTableName(), rowCount.getValue());
            // nb: if cardinality is not discoverable the rowCount stays NaN. Convert to null.

            LinkedHashMap<String, ColumnMetadata> columns = getColumns(table.getCatalogName(), table.getSchemaName(), table.getTableName(), metaData);

            Double finalRowCount = rowCount.isNaN() ? null : rowCount.doubleValue();

            // uniqueKeys is a HashSet, so the order of these bitsets, and with it the fallback key
            // chosen below, follows its iteration order.
            List<ImmutableBitSet> uniqueColBitSets = getUniqueColBitSets(table.getTableName(), uniqueKeys, columns);

            // Empty when the table has no primary-key rows or when any key column is missing from
            // the column map.
            ImmutableBitSet primaryKey = getPrimaryKey(metaData.getPrimaryKeys(table.getCatalogName(), table.getSchemaName(), table.getTableName()), columns);
            Collection<ForeignKey> foreignKeys = getForeignKeys(metaData.getImportedKeys(table.getCatalogName(), table.getSchemaName(), table.getTableName()));
            // Fallback example: no primary key and unique sets [{1,4}] give primaryKey {1,4}. With
            // neither present, the key stays empty.
            if (primaryKey.isEmpty() && !uniqueColBitSets.isEmpty()) {
                primaryKey = uniqueColBitSets.get(0);
                LOGGER.info("No primary key found for " + table.getTableName() + ". Using (zero-based) unique key set: " + primaryKey);

            }

            return new JdbcTableMetadata(
                    mDataSourceName,
                    table,
                    finalRowCount,
                    columns,
                    uniqueColBitSets,
                    primaryKey,
                    foreignKeys);
        }
        catch (SQLException e) {
            // On SQL failure this returns empty metadata with a null row count rather than
            // throwing. The DrasatorException from getColumns is not an SQLException and is not
            // caught here.
            LOGGER.warn("Unable to retrieve JDBC metadata for table " + table.getTableName(), e);
            return new JdbcTableMetadata(mDataSourceName, table, null, new LinkedHashMap<>(), ImmutableList.of(), ImmutableBitSet.of(), Collections.emptySet());
        }
    }

    /**
     * Columns are keyed by name in driver order, using the JDBC getColumns positions. A repeated
     * name replaces the value but keeps its first position in the LinkedHashMap. getInt returns 0
     * for SQL NULL, so a missing size or digit count is stored as 0.
     */
    private LinkedHashMap<String, ColumnMetadata> getColumns(String catalogName, String schemaName, String tableName, DatabaseMetaData metaData) {
        LinkedHashMap<String, ColumnMetadata> columns = new LinkedHashMap<>();
        try (final ResultSet resultSet = metaData.getColumns(catalogName, schemaName, tableName, null)) {
            while (resultSet.next()) {
                columns.put(
                        resultSet.getString(4),
                        new ColumnMetadata(
                                resultSet.getString(4), // column name
                                resultSet.getInt(5), // SqlType
                                resultSet.getString(6), // type name
                                resultSet.getInt(7), // column size
                                resultSet.getInt(9), // decimal digits
                                resultSet.getInt(11) != 0, // nullable
                                resultSet.getInt(17) // ordinal position
                        )
                );
            }
        }
        catch (SQLException e) {
            // Only the qualified name goes into the message; the SQLException is not attached as a
            // cause.
            throw new DrasatorException("Exception reading column metadata for '" + QualifiedTableName.qualify(catalogName, schemaName, tableName) + "'");
        }
        return columns;
    }

    @Nonnull
    public Set<QualifiedTableName> getTables(String catalog, String schema) {
        try (Connection connection = mConnectionSource.get()) {
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet resultSet = metaData.getTables(catalog, schema, null, null)) {
                ImmutableSet.Builder<QualifiedTableName> builder = ImmutableSet.builder();
                while (resultSet.next()) {
                    // Some drivers report a null catalog or schema, and the requested values stand
                    // in for those.
                    String catalogName = (resultSet.getString(1) == null) ? catalog : resultSet.getString(1);
                    String schemaName = (resultSet.getString(2) == null) ? schema : resultSet.getString(2);
                    String tableName = resultSet.getString(3);

                    String tableTypeName = resultSet.getString(4);
                    // For example, "system table" becomes "SYSTEM_TABLE", which matches
                    // Schema.TableType.SYSTEM_TABLE. A name matching no constant gives OTHER.
                    String normalizedTypeName = (tableTypeName == null) ? null : tableTypeName.toUpperCase().replace(' ', '_');
                    Schema.TableType tableType = Util.enumVal(Schema.TableType.OTHER, normalizedTypeName);
                    if (tableType == Schema.TableType.OTHER && normalizedTypeName != null) {
                        // Tables of unrecognized types are included regardless.
                    }
                    builder.add(new QualifiedTableName(
                            tableType,
                            catalogName,
                            schemaName,
                            tableName));
                }
                return builder.build();
            }
        }
        catch (SQLException e) {
            // Unlike getColumns, this keeps the SQLException as the cause.
            throw new RuntimeException("Exception while reading tables for " + catalog + "." + schema + "': " + e.getMessage(), e);
        }
    }


    // Unique key sets that include a column not found in the table are logged and skipped.
    private static List<ImmutableBitSet> getUniqueColBitSets(String tableName, Collection<? extends Collection<String>> values, Map<String, ColumnMetadata> columns) {
        // Example: a at ordinal 1 and b at ordinal 3 make {a,b} into bits {0,2}. {a,x} is dropped
        // entirely, because the builder is reset before the break and an empty builder is never
        // added.
        List<ImmutableBitSet> uniqueColBitSets = new ArrayList<>();
        for (Collection<String> uniqueColSet : values) {
            ImmutableBitSet.Builder builder = ImmutableBitSet.builder();
            for (String colInIndex : uniqueColSet) {
                ColumnMetadata columnMetadata = columns.get(colInIndex);
                if (columnMetadata == null) {
                    LOGGER.warn("Ignoring index specification which includes (generated?) column not found in the table: "
                                        + tableName + '.' + colInIndex);
                    builder = ImmutableBitSet.builder();
                    break;
                }
                builder.set(columnMetadata.getOrdinalPosition() - 1); // ordinals are 1-based, bitset is 0-based.
            }
            // An empty input set also produces an empty builder, so it is skipped too.
            if (!builder.isEmpty()) { // Add this set if some columns were found
                uniqueColBitSets.add(builder.build());
            }
        }
        return uniqueColBitSets;
    }


    /**
     * Collects the zero-based ordinals of all primary-key columns. KEY_SEQ order does not matter,
     * because a bitset has no order. The finally block closes pkRs on both the normal return and
     * the early return.
     */
    private static ImmutableBitSet getPrimaryKey(ResultSet pkRs, Map<String, ColumnMetadata> columns) throws SQLException {
        try {
            final ImmutableBitSet.Builder pk = ImmutableBitSet.builder();
            while (pkRs.next()) {
                String pkColumnName = pkRs.getString("COLUMN_NAME");
                ColumnMetadata columnMetadata = columns.get(pkColumnName);
                if (columnMetadata == null) {
                    LOGGER.warn("Ignoring primary key which includes (generated?) column not found in the table: " + pkColumnName);
                    // A partial key would claim uniqueness for columns that are not unique on their own.
                    return ImmutableBitSet.of();
                }
                pk.set(-1 + columnMetadata.getOrdinalPosition());
            }
            return pk.build();
        }
        finally {
            pkRs.close();
        }
    }

    /**
     * Groups imported-key rows into ForeignKey objects by FK_NAME. Each row adds one column pair
     * at its KEY_SEQ, so a composite key spans several rows under one name. The finally block
     * closes fkRs.
     */
    private static Collection<ForeignKey> getForeignKeys(ResultSet fkRs) throws SQLException {
        try {
            // keyed by the constraint name
            Map<String, ForeignKey> fks = new HashMap<>();
            while (fkRs.next()) {
                String table = fkRs.getString("FKTABLE_NAME");
                String fkName = fkRs.getString("FK_NAME");
                // Every row without a constraint name gets its own random name, so each such row
                // becomes a separate single-column key.
                fkName = (fkName == null) ? Strings2.getRandomString(8) : fkName;
                ForeignKey fk = fks.get(fkName);
                int keySeq = fkRs.getInt("KEY_SEQ") ;
                if (fk != null) {
                    // Example: two rows named fk1 both with KEY_SEQ 1 means a second constraint
                    // reuses the name. The second row then starts a new key under a random name
                    // instead of extending the first.
                    if (fk.seenIndexes.contains(keySeq)) {
                        fk = null;
                        LOGGER.warn("Inconsistent foreign key description. Cannot add to FK " + fkName + " for seq " + keySeq + " in table " + table +
                                ". Use `drasator-admin virtual source_metadata` to show the foreign keys on this table. Assuming separate foreign keys.");
                        fkName = Strings2.getRandomString(8);
                    }
                }

                String pkTableName = fkRs.getString("PKTABLE_NAME");

                if (fk == null) {
                    // For drivers that report the parent only by catalog, the catalog fills the
                    // schema slot of the parent pair.
                    String schema = fkRs.getString("PKTABLE_SCHEM");
                    if (schema == null) {
                        schema = fkRs.getString("PKTABLE_CAT");
                    }
                    fk = new ForeignKey(Pair.create(schema, pkTableName));
                    fks.put(fkName, fk);
                }
                // The comparison ignores case. A row whose parent table differs from the one first
                // recorded for this name contributes no column pair.
                if (!fk.parentTable.second.equalsIgnoreCase(pkTableName)) {
                    LOGGER.warn("Inconsistent foreign key names. Declared key named " + fkName + "  on table " + table + " refers to " + fk.parentTable.second + " and " + pkTableName + ". Ignoring the latter");
                    continue;
                }

                fk.addRef(fkRs.getString("FKCOLUMN_NAME"),
                        fkRs.getString("PKCOLUMN_NAME"),
                        keySeq);
            }
            // Iteration order of the map, and so of the keys, is unspecified.
            return fks.values();
        }
        finally {
            fkRs.close();
        }
    }

}
