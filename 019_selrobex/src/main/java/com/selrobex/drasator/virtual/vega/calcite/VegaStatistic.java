/*
 * Holds fixed table statistics for Calcite, built from JDBC table metadata by of(). The row count,
 * unique column sets, primary key and foreign keys are stored as given and returned unchanged.
 * Calcite is told of no referential constraints or collations and gets the default distribution,
 * so the primary and foreign keys are reached only through the two extra getters.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.drasator.virtual.vega.ForeignKey;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableMetadata;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelReferentialConstraint;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.util.ImmutableBitSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VegaStatistic implements Statistic {
    private static final Logger LOGGER = LoggerFactory.getLogger(VegaStatistic.class);

    private final Double mFinalRowCount;
    private final List<ImmutableBitSet> mUniqueColBitSets;
    private final ImmutableBitSet mPrimaryKey;
    private final Collection<ForeignKey> mForeignKeys;

    public VegaStatistic(Double finalRowCount, List<ImmutableBitSet> uniqueColBitSets, ImmutableBitSet primaryKey, Collection<ForeignKey> foreignKeys) {
        mFinalRowCount = finalRowCount;
        mUniqueColBitSets = uniqueColBitSets;
        mPrimaryKey = primaryKey;
        mForeignKeys = foreignKeys;
    }

    @Override
    public Double getRowCount() {
        return mFinalRowCount;
    }

    @Override
    public boolean isKey(ImmutableBitSet columns) {
        // A column set counts as a key when it contains every column of at least one unique set.
        // With unique sets [{0}], the set {0,2} is a key while {1,2} is not; an empty list makes
        // nothing a key.
        return mUniqueColBitSets.stream().anyMatch(columns::contains);
    }

    @Override
    public List<ImmutableBitSet> getKeys() {
        return mUniqueColBitSets;
    }

    @Override
    public List<RelReferentialConstraint> getReferentialConstraints() {
        return Collections.emptyList();
    }

    @Override
    public List<RelCollation> getCollations() {
        return Collections.emptyList();
    }

    @Override
    public RelDistribution getDistribution() {
        return RelDistributionTraitDef.INSTANCE.getDefault();
    }

    public ImmutableBitSet getPrimaryKey() {
        return mPrimaryKey;
    }

    public Collection<ForeignKey> getForeignKeys() {
        return mForeignKeys;
    }

    /**
     * Copies the four metadata values without transforming them.
     */
    static VegaStatistic of(JdbcTableMetadata tableMetadata) {
        return new VegaStatistic(tableMetadata.getRowCount(), tableMetadata.getUniqueColBitSets(), tableMetadata.getPrimaryKey(), tableMetadata.getForeignKeys());
    }
}
