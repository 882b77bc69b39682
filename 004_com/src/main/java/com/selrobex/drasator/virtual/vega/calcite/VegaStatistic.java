/*
 * A Calcite Statistic for one table, built from JDBC metadata. The factory method of opens a
 * connection and takes three things from it: the row estimate and unique column sets from the
 * dialect, column ordinals from DatabaseMetaData, and the primary and imported foreign keys. It
 * converts unique sets and the primary key into zero-based bit sets over those ordinals.
 * Collations and referential constraints are reported empty, and distribution is the trait
 * default.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Strings2;
import com.selrobex.drasator.virtual.vega.ForeignKey;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelReferentialConstraint;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.commons.lang.mutable.MutableDouble;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VegaStatistic implements Statistic {
    private static final Logger LOGGER = LoggerFactory.getLogger(VegaStatistic.class);

    /**
     * Null when the dialect supplied no row estimate.
     */
    private final Double mFinalRowCount;

    /**
     * Each entry is one unique index, stored as zero-based column positions.
     */
    private final List<ImmutableBitSet> mUniqueColBitSets;

    private final ImmutableBitSet mPrimaryKey;

    private final Collection<ForeignKey> mForeignKeys;

    public VegaStatistic(final Double theFinalRowCount,
                         final List<ImmutableBitSet> theUniqueColBitSets,
                         final ImmutableBitSet thePrimaryKey,
                         final Collection<ForeignKey> theForeignKeys) {
        mFinalRowCount = theFinalRowCount;
        mUniqueColBitSets = theUniqueColBitSets;
        mPrimaryKey = thePrimaryKey;
        mForeignKeys = theForeignKeys;
    }

    @Override
    public Double getRowCount() {
        return mFinalRowCount;
    }

    @Override
    public boolean isKey(ImmutableBitSet columns) {
        // True when the given columns contain every column of at least one unique set. For
        // example, with the unique set {0}, the columns {0,2} count as a key and {2} do not. With
        // no unique sets the result is always false.
        for (ImmutableBitSet key : mUniqueColBitSets) {
            if (columns.contains(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<RelCollation> getCollations() {
        // TODO: Convert mPrimaryKey into a List<RelCollation>
        return Collections.emptyList();
    }

    @Override
    public RelDistribution getDistribution() {
        // TODO: Consider adding distribution info
        return RelDistributionTraitDef.INSTANCE.getDefault();
    }

    public ImmutableBitSet getPrimaryKey() {
        return mPrimaryKey;
    }

    public Collection<ForeignKey> getForeignKeys() {
        return mForeignKeys;
    }

    @Override
    public List<RelReferentialConstraint> getReferentialConstraints() {
        // TODO: We don't have this information yet; but it can be "materialized" from the
        // foreign key and primary key definitions
        return Collections.emptyList();
    }

    /**
     * The whole result set is read and then closed. A repeated column name keeps the last ordinal
     * read.
     */
    private static Map<String, Integer> getColOrdinals(final ResultSet colInfo) throws SQLException {
        final Map<String, Integer> colOrdinals = new HashMap<>();

        while (colInfo.next()) {
            colOrdinals.put(colInfo.getString("COLUMN_NAME"), colInfo.getInt("ORDINAL_POSITION"));
        }
        colInfo.close();

        return colOrdinals;
    }

    private static List<ImmutableBitSet> getUniqueColBitSets(Map<String, List<String>> indexCols,
                                                             Map<String, Integer> colOrdinals) throws SQLException {
        final List<ImmutableBitSet> uniqueColBitSets = new ArrayList<>();
        for (List<String> uniqueColSet : indexCols.values()) {
            ImmutableBitSet.Builder builder = ImmutableBitSet.builder();
            for (String colInIndex : uniqueColSet) {
                // JDBC ORDINAL_POSITION is one-based, so ordinal 3 becomes bit 2. An index column
                // missing from the ordinal map unboxes null and throws NullPointerException.
                builder.set(colOrdinals.get(colInIndex) - 1);
            }
            uniqueColBitSets.add(builder.build());
        }
        return uniqueColBitSets;
    }

    private static ImmutableBitSet getPrimaryKey(final ResultSet pkRs,
                                                 final Map<String, Integer> colOrdinals) throws SQLException {
        final ImmutableBitSet.Builder pk = ImmutableBitSet.builder();
        while (pkRs.next()) {
            // Uses the same one-based to zero-based shift as the unique sets.
            pk.set(-1 + colOrdinals.get(pkRs.getString("COLUMN_NAME")));
        }
        pkRs.close();
        return pk.build();
    }

    private static Collection<ForeignKey> getForeignKeys(final ResultSet fkRs) throws SQLException {
        final Map<String, ForeignKey> fks = new HashMap<>();

        while (fkRs.next()) {
            String fkName = fkRs.getString("FK_NAME");
            // Every row with no FK_NAME gets its own random key, so the columns of an unnamed
            // multi-column key each become a separate ForeignKey.
            fkName = fkName == null ? Strings2.getRandomString(8) : fkName;
            ForeignKey fk = fks.get(fkName);
            if (fk == null) {
                String schema = fkRs.getString("PKTABLE_SCHEM");
                // The catalog name stands in for the schema when the driver reports no parent
                // schema.
                if (schema == null) {
                    schema = fkRs.getString("PKTABLE_CAT");
                }
                fk = new ForeignKey(Pair.create(schema, fkRs.getString("PKTABLE_NAME")));
                fks.put(fkName, fk);
            }

            // All rows grouped under one key name must point at the same parent table, compared
            // case-insensitively. A mismatch throws IllegalStateException.
            Preconditions.checkState(fk.parentTable.second.equalsIgnoreCase(fkRs.getString("PKTABLE_NAME")));
            fk.addRef(fkRs.getString("FKCOLUMN_NAME"),
                    fkRs.getString("PKCOLUMN_NAME"));
        }

        fkRs.close();

        return fks.values();
    }

    static VegaStatistic of(Supplier<Connection> dataSource,
                            VegaSqlDialect dialect,
                            String catalogName,
                            String schemaName,
                            String tableName) throws SQLException {
        // The connection is closed when this block exits, even if building the statistic throws.
        try (Connection connection = dataSource.get()) {
            final DatabaseMetaData metaData = connection.getMetaData();
            // NaN marks that no estimate has been provided. The dialect writes its estimate into
            // this holder.
            final MutableDouble rowCount = new MutableDouble(Double.NaN);

            final Map<String, List<String>> indexCols =
                    dialect.getUniqueColumnsAndRowCount(connection, catalogName, schemaName, tableName, rowCount);
            LOGGER.debug("Estimated cardinality for {}.{}.{}: {}", catalogName, schemaName, tableName, rowCount.getValue());

            final Map<String, Integer> colOrdinals =
                    getColOrdinals(metaData.getColumns(catalogName, schemaName, tableName, null));
            // A NaN that is still present at this point becomes a null row count.
            Double finalRowCount = rowCount.isNaN() ? null : rowCount.doubleValue();
            // Arguments are evaluated left to right, so the unique sets, the primary key and the
            // foreign keys are read in that order. Each helper closes its own result set only when
            // it finishes without throwing.
            return new VegaStatistic(finalRowCount,
                    getUniqueColBitSets(indexCols, colOrdinals),
                    getPrimaryKey(metaData.getPrimaryKeys(catalogName, schemaName, tableName), colOrdinals),
                    getForeignKeys(metaData.getImportedKeys(catalogName, schemaName, tableName)));
        }
    }

}
