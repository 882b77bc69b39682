/*
 * Translates a SPARQL group-by with aggregates into a Calcite aggregate over the argument's
 * RelNode. The constructor gathers the group key columns from the group variables' term maps and
 * rewrites those bindings to point at their key positions. translate then pushes the argument,
 * turns each aggregate into an AggCall bound to an output column after the keys, and builds the
 * result before merging it with any projection below. translate appends to aSqlAggregates and
 * mNewBindingsMap, so a second call on one instance would add the aggregate calls again.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.calcite.rel.rules.AggregateProjectMergeRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;

public class AggregateTranslator {

    /**
     * Mappings from sparql aggregate names to sql functions
     */
    private final static ImmutableMap<String, SqlAggFunction> AGG_TO_SQL = ImmutableMap.<String, SqlAggFunction>builder()
            .put("COUNT", SqlStdOperatorTable.COUNT)
            .put("SUM", SqlStdOperatorTable.SUM)
            .put("MIN", SqlStdOperatorTable.MIN)
            .put("MAX", SqlStdOperatorTable.MAX)
            .build();

    private final RelBuilderContext mRelBldCtx;
    private final ImmutableSet<Integer> groupVars;
    private final ImmutableMap<Integer, Aggregate> aggregates;
    private final RelQuery arg;
    /**
     * Columns of the group variables in groupVars order; a variable whose term map uses two fields
     * contributes both.
     */
    private final ImmutableList<FieldRef> mKeyFields;
    /**
     * Output bindings: group variables mapped to key positions, plus one column binding per
     * aggregate added during translate.
     */
    private Map<Integer, TermMap> mNewBindingsMap;
    /**
     * The order of this list fixes each aggregate's output column.
     */
    private List<RelBuilder.AggCall> aSqlAggregates = new ArrayList<>();

    public AggregateTranslator(RelBuilderContext theRelBldCtx,
                               ImmutableSet<Integer> theGroupVars,
                               ImmutableMap<Integer, Aggregate> theAggregates,
                               RelQuery theArg) {
        mRelBldCtx = theRelBldCtx;
        groupVars = theGroupVars;
        aggregates = theAggregates;
        arg = theArg;

        // Lets determine the key field refs
        mKeyFields = groupVars.stream()
                .map(arg.getVarBindings()::get)
                .flatMap(tm -> tm.getFieldRefs().stream())
                .collect(Collectors.collectingAndThen(Collectors.toList(),  ImmutableList::copyOf));

        // Renumber the key fields to their position in the group key
        // and keep only the bindings of the group variables.
        Map<Integer, Integer> newFieldPositions = IntStream.range(0, mKeyFields.size()).boxed().collect(
                Collectors.toMap(Functional.compose(FieldRef::getField, mKeyFields::get), Function.identity()));
        // Non-group bindings are rewritten here too, but the filter below drops them.
        Map<Integer, TermMap> map = Maps.transformValues(arg.getVarBindings(),
                TermMap.liftOverFieldRefs(FieldRef.liftOverField(newFieldPositions::get))::apply);
        // Copied into a HashMap because filterKeys returns a read-only view and aggregate bindings
        // are added later.
        mNewBindingsMap = new HashMap<>(Maps.filterKeys(map, groupVars::contains));
    }

    private void translateIndividualAggregate(Integer var, Aggregate agg) {
        // Names missing from AGG_TO_SQL, for example AVG, are rejected with
        // UnsupportedTranslation.
        SqlAggFunction aggFunction = AGG_TO_SQL.get(agg.getName());
        if(aggFunction == null) {
            throw new UnsupportedTranslation("Cannot translate aggregate: " + agg);
        }

        List<RexNode> args;
        // A lone "*" argument, as in COUNT(*), becomes an empty argument list.
        if(agg.getArgs().size() == 1 && "*".equals(agg.getArgs().get(0).toString())) {
            args = new ArrayList<>();
        }
        else {
            args = Lists.transform(agg.getArgs(), expr -> ExprToRexNode.translate(mRelBldCtx, expr, arg.getVarBindings()::get));
        }

        // The inferred SQL type sets both the column type of the new binding and its XSD datatype
        // through the JDBC type mapping.
        RelDataType returnType = aggFunction.inferReturnType(
                mRelBldCtx.getCluster().getTypeFactory(),
                Lists.transform(args, RexNode::getType));

        // Store the aggregate in a new set of var bindings
        // Aggregate results follow the key fields in the output row.
        mNewBindingsMap.put(var, new ColumnTermMap(
                new FieldRef(0, mKeyFields.size() + aSqlAggregates.size(), returnType),
                R2RMLUtils.JDBC_TO_XSD_TYPES.get(returnType.getSqlTypeName().getJdbcOrdinal())));

        // The output column is named after the variable, normalized like an unquoted SQL name.
        String aNewFieldName = mRelBldCtx.normalizeUnquotedFieldName(mRelBldCtx.getVarName(var));
        RelBuilder.AggCall aggNode = mRelBldCtx.mRelBuilder.aggregateCall(
                aggFunction,
                agg.isDistinct(),
                false, // approximate
                null, // filter
                aNewFieldName,
                args);

        // This must come after the binding put above, which used the list size before this add.
        // With two key fields, the first aggregate gets column 2 and the next gets 3.
        aSqlAggregates.add(aggNode);

    }

    public RelQuery translate() {
        // The argument is pushed first so the aggregate arguments and the group key built next
        // refer to its fields.
        mRelBldCtx.mRelBuilder.push(arg.getRelNode());
        aggregates.forEach(this::translateIndividualAggregate);

        mRelBldCtx.mRelBuilder.aggregate(mRelBldCtx.mRelBuilder.groupKey(mKeyFields),
                aSqlAggregates);

        // AggregateProjectMergeRule folds a projection beneath the aggregate into it, leaving the
        // bindings' column positions as computed.
        return new SimpleRelQuery(
                mRelBldCtx,
                mRelBldCtx.applyRules(mRelBldCtx.mRelBuilder.build(), AggregateProjectMergeRule.INSTANCE),
                mNewBindingsMap);
    }
}
