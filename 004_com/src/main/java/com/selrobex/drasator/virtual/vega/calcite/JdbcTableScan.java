/*
 * Leaf table scan in the JDBC convention over a VegaJdbcTable, whose SQL form is a FROM clause
 * naming that table. The static factory lets relational builders create scans by unwrapping the
 * table and delegating to its toRel. Copies keep the same table and convention. Deep equality and
 * hashing are based on the node's description, so two scans with equal descriptions count as the
 * same.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.adapter.jdbc.JdbcConvention;
import org.apache.calcite.adapter.jdbc.JdbcImplementor;
import org.apache.calcite.adapter.jdbc.JdbcRel;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.rel2sql.SqlImplementor;

public class JdbcTableScan extends TableScan implements JdbcRel {
    final VegaJdbcTable jdbcTable;

    protected JdbcTableScan(RelOptCluster cluster, RelOptTable table, VegaJdbcTable jdbcTable, JdbcConvention jdbcConvention) {
        // The scan's traits are the cluster's traits plus the given JDBC convention.
        super(cluster, cluster.traitSet().plus(jdbcConvention), table);

        this.jdbcTable = jdbcTable;

        assert jdbcTable != null;

        // The digest is recomputed after jdbcTable is set, so it reflects the fully built scan.
        recomputeDigest();
    }

    @Override
    public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
        // copies stay in this scan's cluster
        return copy(inputs, getCluster());
    }

    public VegaJdbcTable getJdbcTable() {
        return jdbcTable;
    }

    public RelNode copy(List<RelNode> inputs, RelOptCluster cluster) {
        // A scan is a leaf, so it must be given no inputs.
        assert inputs.isEmpty();

        return new JdbcTableScan(cluster, table, this.jdbcTable, (JdbcConvention) getConvention());
    }

    @Override
    public SqlImplementor.Result implement(JdbcImplementor implementor) {
        // Emits only a FROM clause holding the table's name; no alias is passed.
        return implementor.result(jdbcTable.tableName(), ImmutableList.of(SqlImplementor.Clause.FROM), this, null);
    }

    public static RelFactories.TableScanFactory getTableScanFactory() {
        // The table must unwrap to VegaJdbcTable, whose toRel decides which node is built.
        return (toRelContext, table) -> table.unwrap(VegaJdbcTable.class).toRel(toRelContext, table);
    }

    @Override
    public boolean deepEquals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj instanceof JdbcTableScan) {
            JdbcTableScan other = (JdbcTableScan) obj;

            // Scans are equal when their descriptions match, regardless of whether they are the
            // same instance.
            return getDescription().equals(other.getDescription());
        }
        else {
            return false;
        }
    }

    @Override
    public int deepHashCode() {

        // Hashes the description, in line with deepEquals.
        return getDescription().hashCode();
    }
}
