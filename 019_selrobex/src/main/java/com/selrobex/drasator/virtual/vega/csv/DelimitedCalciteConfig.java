/*
 * Builds a Calcite framework configuration for delimited input. Its default schema DELIMITED holds
 * one table with an empty name, whose columns are all nullable VARCHAR in header order and whose
 * statistic carries the primary key as a bit set of column positions. getOrderedColumnNames turns
 * a header name-to-index map into the positional list the constructor expects. newRelBldCtx pairs
 * the configuration with the default dialect for building relational expressions.
 */
package com.selrobex.drasator.virtual.vega.csv;

import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.calcite.VegaStatistic;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.Schema;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.util.ImmutableBitSet;

class DelimitedCalciteConfig {

    /**
     * Built once in the constructor and shared by every context returned from newRelBldCtx.
     */
    private final FrameworkConfig mConfig;

    /**
     * Throws IllegalArgumentException from computePrimaryKey when a primary-key column is not
     * among columnNames.
     */
    DelimitedCalciteConfig(List<String> columnNames, Set<String> primaryKey) {
        SchemaPlus rootSchema = Frameworks.createRootSchema(false);
        Schema schema = newSchema(columnNames, primaryKey);
        rootSchema.add("DELIMITED", schema);
        mConfig = Frameworks.newConfigBuilder().defaultSchema(rootSchema.getSubSchema("DELIMITED")).build();
    }

    /**
     * The key bit set is computed eagerly, so a bad key fails here rather than when the table is
     * first used.
     */
    private static Schema newSchema(List<String> columnNames, Set<String> primaryKey) {
        ImmutableBitSet primaryKeyBitSet = computePrimaryKey(columnNames, primaryKey);

        return new AbstractSchema() {
            @Override
            protected Map<String, Table> getTableMap() {
                return Collections.singletonMap("", new AbstractTable() {
                    @Override
                    public Statistic getStatistic() {
                        // Only the primary-key bit set carries information here; every other
                        // argument is zero or empty.
                        return new VegaStatistic(0.0d,
                                                 Collections.emptyList(),
                                                 primaryKeyBitSet,
                                                 Collections.emptyList());
                    }

                    @Override
                    public RelDataType getRowType(RelDataTypeFactory typeFactory) {
                        RelDataTypeFactory.Builder fieldInfo = typeFactory.builder();

                        for (String columnName : columnNames) {
                            // No type inference is done: every column is VARCHAR and nullable,
                            // whatever the data holds.
                            RelDataType sqlType = typeFactory.createSqlType(SqlTypeName.VARCHAR);

                            fieldInfo.add(columnName, sqlType).nullable(true);
                        }
                        return fieldInfo.build();
                    }
                });
            }
        };
    }

    /**
     * Example: with columns [id, name, age] and key {age, id}, bits 2 and 0 are set. When a name
     * appears twice, indexOf picks its first position.
     */
    private static ImmutableBitSet computePrimaryKey(List<String> columnNames, Set<String> primaryKey) {
        ImmutableBitSet.Builder builder = ImmutableBitSet.builder();
        primaryKey.forEach(column -> {
            int index = columnNames.indexOf(column);
            Preconditions.checkArgument(index != -1, "Primary key column not found in header: " + column + "  Possible values are: " + columnNames);
            builder.set(index);
        });
        return builder.build();
    }

    /**
     * Example: {a=0, c=2} has maximum 2, so the array has length 3 and the result is [a, null, c];
     * a gap stays null. An empty map gives [null], and when two names share an index the one
     * visited later wins.
     */
    static List<String> getOrderedColumnNames(Map<String, Integer> headerMap) {
        Integer maxColumn = headerMap.values().stream().max(Comparator.naturalOrder()).orElse(0);
        String[] columnNames = new String[maxColumn + 1];
        headerMap.forEach((name, index) -> columnNames[index] = name);
        return Arrays.asList(columnNames);
    }

    /**
     * Each call returns a new context, but all of them share the same framework configuration.
     */
    RelBuilderContext newRelBldCtx() {
        return new RelBuilderContext(mConfig, VegaSqlDialect.getDefault());
    }
}
