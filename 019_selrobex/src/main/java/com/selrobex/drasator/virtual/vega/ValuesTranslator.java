package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.virtual.R2RMLUtils;
import com.selrobex.drasator.virtual.vega.calcite.EmptySchema;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import eu.raltefen.api.mapping.TermMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.plan.RelOptAbstractTable;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.openrdf.model.Value;

/**
 * Translates a SPARQL VALUES node into a Calcite RelNode. The dialect decides the form: a Values
 * list, or a UNION ALL of one-row projections.
 */
public class ValuesTranslator {

    /**
     * A TableScan that uses the empty schema
     */
    public static class EmptyTableScan extends TableScan {

        /**
         * Its row type is built with no fields. A projection over this scan can therefore refer
         * only to constants, never to input columns.
         */
        public EmptyTableScan(RelOptCluster cluster) {
            super(cluster,
                    RelTraitSet.createEmpty(),
                      // A placeholder table in the empty schema with no columns.
                    new RelOptAbstractTable(EmptySchema.INSTANCE, "vega_EmptyTableScan", cluster.getTypeFactory().builder().build()) {});
        }
    }

    /**
     * Build a single row SELECT that projects out the specified {@code row} fields, with fields named using
     * the specified {@code fieldNames}.
     * <p>
     * This method is used to translate a VALUES clause which has a specific row. The value is used to project out
     * a single SELECT.
     * </p>
     */
    static RelNode buildLiteralSelect(RelBuilderContext theRelBldCtx, Stream<Value> row, List<String> fieldNames) {
        // Converted in stream order. The project call pairs these with fieldNames by position, so
        // both must follow the same variable order and have equal length.
        List<RexNode> values = row.map(v -> Comparisons.constantToSql(theRelBldCtx, v))
                                  .collect(Collectors.toList());

        // push, project and build leave the builder stack as it was and return only the new
        // projection.
        return theRelBldCtx.mRelBuilder.push(new EmptyTableScan(theRelBldCtx.getCluster()))
                                       .project(values, fieldNames)
                                       .build();
    }

    /**
     * Translate a VALUES clause as a UNION ALL of single row projections out of an empty table scan.
     */
    private static RelQuery translateToUnionOfLiteralSelects(RelBuilderContext theRelBldCtx, ImmutableList<ValuesPlanNode.Bindings> theBindings, List<Integer> theVars) {
        // One set of field names is created up front and shared by every row. This gives all union
        // branches identical column names and positions.
        List<String> fieldNames = new ArrayList<>();
        ImmutableMap.Builder<Variable, TermMap> varBindings = ImmutableMap.builder();
        theVars.stream().forEach(v -> {
            String newFieldName = theRelBldCtx.newFieldName();
            fieldNames.add(newFieldName);
            varBindings.put(Expressions.variable(v), R2RMLUtils.newColumnTermMap(newFieldName));
        });

        // union(true) is UNION ALL, so duplicate VALUES rows are kept. It pops the two pushed
        // inputs and pushes their union.
        BinaryOperator<RelNode> union = (x, y) -> theRelBldCtx.mRelBuilder.push(x)
                                                                          .push(y)
                                                                          .union(true)
                                                                          .build();

        // The left fold nests unions: rows r1, r2, r3 become Union(Union(r1, r2), r3). get()
        // throws on an empty stream, which translate prevents by requiring at least one binding.
        RelNode relNode = theBindings.stream()
                                     .map(bindings -> theVars.stream().map(v -> bindings.get(v))) // e.g. List($X, $Y)
                                     .map(row -> buildLiteralSelect(theRelBldCtx, row, fieldNames)) // e.g. Project(R=$X,S=$Y)
                                     .reduce(union)
                                     .get();

        return new RelQuery(relNode, varBindings.build());
    }

    /**
     * Translate a VALUES clause as a Calcite Values RelNode.
     * <p>
     * The column types are taken from the literals of the first row; every binding row becomes one tuple.
     * </p>
     */
    private static RelQuery translateToValuesList(RelBuilderContext theRelBldCtx, ImmutableList<ValuesPlanNode.Bindings> bindings, List<Integer> vars) {
        // Variable to variable-name+TermMap bindings.
        ImmutableMap.Builder<Variable, TermMap> varMappingsBuilder = ImmutableMap.builder();
        // One fresh field name per variable, in vars order. It is later read back through
        // getColumn to name the column.
        vars.forEach(var -> varMappingsBuilder.put(Expressions.variable(var), R2RMLUtils.newColumnTermMap(theRelBldCtx.newFieldName())));
        ImmutableMap<Variable, TermMap> varMappings = varMappingsBuilder.build();

        // Every value must translate to a RexLiteral, otherwise this cast throws
        // ClassCastException.
        Function<Value, RexLiteral> toLiteral = val -> (RexLiteral) Comparisons.constantToSql(theRelBldCtx, val);
        // Let's get at the first-row. So we can start to infer the shape of the table.
        ValuesPlanNode.Bindings firstBindings = Iterables.getFirst(bindings, null);
        // Column types come only from the first row's literals. firstBindings is non-null because
        // translate rejects an empty VALUES.
        RelDataTypeFactory.FieldInfoBuilder aBuilder = theRelBldCtx.getCluster()
                                                                   .getTypeFactory()
                                                                   .builder();
        // Shape of the table is reflected in the columns headers. Each header's is datatype is
        // is set in the order of that found in the literals of each row in the first row.
        // For each variable in the VALUES clause.
        vars.forEach(var -> {
            // ...and This column's name.
            String fieldName = varMappings.get(Expressions.variable(var)).getColumn();
            // ...and This column's first datatype value.
            RelDataType fieldType = toLiteral.apply(firstBindings.get(var)).getType();
            // ...and add the colum name and datatype to the table.
            aBuilder.add(fieldName, fieldType);
        });

        // Column order equals vars order, which is also the order of every tuple built below.
        RelDataType valuesType = aBuilder.build();

        // Each binding row becomes a tuple of literals.
        Iterable<List<RexLiteral>> tuples = Iterables.transform(
                bindings,
                bindingSet -> vars.stream()
                                  .map(bindingSet::get)
                                  .map(toLiteral)
                                  .collect(Collectors.toList())
            );
        // values pushes the node onto the builder stack, and the following build() pops it.
        theRelBldCtx.mRelBuilder.values(tuples, valuesType);

        return new RelQuery(theRelBldCtx.mRelBuilder.build(), varMappings);
    }

    public static RelQuery translate(RelBuilderContext theRelBldCtx, ValuesPlanNode theNode) {
        // An empty VALUES fails here with IllegalArgumentException, since both strategies need at
        // least one row.
        Preconditions.checkArgument(theNode.getBindings().size() > 0, "VALUES must have at least one binding in virtual graph query");
        // One fixed ordering of the variables is used for both column names and tuple positions.
        List<Integer> vars = Lists.newArrayList(theNode.getVars());
        if (theRelBldCtx.mDialect.supportsValuesList()) {
            return translateToValuesList(theRelBldCtx, theNode.getBindings(), vars);
        }
        return translateToUnionOfLiteralSelects(theRelBldCtx, theNode.getBindings(), vars);
    }

}
