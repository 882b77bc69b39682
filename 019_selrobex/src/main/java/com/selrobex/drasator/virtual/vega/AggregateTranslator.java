/*
 * Rewrites a set of aggregates over a relational query as one Calcite aggregate node, grouped by
 * every column that the group variables' term maps refer to. The constructor works out those key
 * columns and remaps the group variables' bindings onto the key positions of the aggregate's
 * output. translate() pushes the argument's node onto the context's shared RelBuilder, turns each
 * aggregate into an AggCall with a ColumnTermMap for its variable, then builds the aggregate and
 * applies the aggregate-project merge rule. The result pairs that node with the group and
 * aggregate bindings only, so all other variables of the argument are dropped.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;

/**
 * Given a {@link RelQuery} argument and a set of aggregates, rewrite the aggregates as
 * a single, aggregated query and an updated {@link TermMap} for each aggregated variable.
 * 
 * @see SimpleRelQuery
 * @see TermMap
 */
public class AggregateTranslator {

    /**
     * Lookup is by exact name; any aggregate whose name is not a key here makes
     * translateIndividualAggregate throw UnsupportedTranslation.
     */
    private static final ImmutableMap<String, SqlAggFunction> AGG_TO_SQL = ImmutableMap.<String, SqlAggFunction> builder() //
            .put("COUNT", SqlStdOperatorTable.COUNT)
            .put("SUM", SqlStdOperatorTable.SUM)
            .put("MIN", SqlStdOperatorTable.MIN)
            .put("MAX", SqlStdOperatorTable.MAX)
            .put("AVG", SqlStdOperatorTable.AVG)
            .build();

    private final RelBuilderContext mRelBldCtx;
    private final ImmutableSet<Integer> groupVars;
    private final ImmutableMap<Integer, Aggregate> aggregates;
    private final RelQuery arg;
    /**
     * Grouping columns in output order: the field refs of each group variable's term map,
     * concatenated in groupVars iteration order.
     */
    private final ImmutableList<FieldRef> mKeyFields;
    /**
     * Holds the group variables remapped to key positions, plus one entry added for each
     * translated aggregate variable.
     */
    private Map<Integer, TermMap> mNewBindingsMap;
    /**
     * We will gradually add to this list as we iterate through aggregates and construct
     * {@link org.apache.calcite.tools.RelBuilder.AggCall AggregatedCalls}
     */
    private List<RelBuilder.AggCall> aSqlAggregates = new ArrayList<>();

    public AggregateTranslator(final RelBuilderContext theRelBldCtx,
                               final ImmutableSet<Integer> theGroupVars,
                               final ImmutableMap<Integer, Aggregate> theAggregates,
                               final RelQuery theArg) {
        mRelBldCtx = theRelBldCtx;
        groupVars = theGroupVars;
        aggregates = theAggregates;
        arg = theArg;

        // Each group variable needs a binding in the argument, since its term map is dereferenced
        // at once to read its field refs.
        mKeyFields = groupVars.stream() //
                .map(arg.getVarBindings()::get) //
                .flatMap(tm -> tm.getFieldRefs().stream()) //
                .collect(Collectors.collectingAndThen(Collectors.toList(),
                        ImmutableList::copyOf));

        // Maps an argument field index to its position among the key columns; with key fields over
        // argument fields 5 and 2, this gives 5→0 and 2→1. If two key refs share a field,
        // Collectors.toMap throws IllegalStateException.
        Map<Integer, Integer> newFieldPositions = IntStream.range(0, mKeyFields.size()).boxed()
                .collect(Collectors.toMap(Functional.compose(FieldRef::getField, mKeyFields::get),
                        Function.identity()));
        // Maps.transformValues is a lazy view, so only the group variables kept by filterKeys are
        // lifted, and the HashMap copy fixes them.
        Map<Integer, TermMap> allBindings = Maps.transformValues(arg.getVarBindings(),
                TermMap.liftOverFieldRefs(FieldRef.liftOverField(newFieldPositions::get))::apply);
        // mutable copy: bindings of the aggregated variables are added as the aggregates are translated
        mNewBindingsMap = new HashMap<>(Maps.filterKeys(allBindings, groupVars::contains));
    }

    private void translateIndividualAggregate(Integer var, Aggregate agg) {
        SqlAggFunction aggFunction = AGG_TO_SQL.get(agg.getName());
        if (aggFunction == null) {
            throw new UnsupportedTranslation("Cannot translate aggregate: " + agg);
        }
        final List<RexNode> args;
        // COUNT(*) arrives as a single argument whose text is "*"; it becomes an empty operand
        // list.
        if (agg.getArgs().size() == 1 && "*".equals(agg.getArgs().get(0).toString())) {
            args = new ArrayList<>();
        } else {
            args = Lists.transform(agg.getArgs(),
                    expr -> ExprToRexNode.translate(mRelBldCtx, expr, arg.getVarBindings()::get));
        }

        // Return type comes from the operand types; for COUNT(*) the operand list is empty.
        RelDataType returnType = aggFunction.inferReturnType(
                mRelBldCtx.getCluster().getTypeFactory(),
                Lists.transform(args, RexNode::getType));
        // The new column comes after all key columns and all earlier aggregate calls, matching the
        // aggregate's output order: with 2 keys and 1 earlier call it is field 3. This must run
        // before the add below, or the index would be off by one.
        mNewBindingsMap.put(var, new ColumnTermMap(
            new FieldRef(0, mKeyFields.size() + aSqlAggregates.size(), returnType),
            getBindingType(agg, aggFunction, returnType)));

        final String aNewFieldName = mRelBldCtx.normalizeUnquotedFieldName(mRelBldCtx.getVarName(var));
        // Arguments are distinct flag, not approximate, no filter, the column alias and the
        // operands.
        RelBuilder.AggCall aggNode = mRelBldCtx.mRelBuilder.aggregateCall(aggFunction, agg.isDistinct(), false, null, aNewFieldName, args);

        aSqlAggregates.add(aggNode);
    }

    /**
     * COUNT is always integer; a MIN or MAX over a single typed variable keeps that variable's
     * datatype. Otherwise a single typed numeric variable widens: float and double give double,
     * decimal stays decimal, and integral types give decimal for AVG and integer otherwise (so AVG
     * of an xsd:int variable is decimal). Every other case maps the SQL return type to an XSD
     * type.
     */
    private IRI getBindingType(Aggregate agg, SqlAggFunction aggFunction, RelDataType returnType) {
        if (aggFunction.kind == SqlKind.COUNT) {
            return Datatype.INTEGER.iri();
        }

        if (agg.getArgs().size() != 1) {
            return R2RMLUtils.SQL_TO_XSD_TYPES.get(returnType.getSqlTypeName());
        }

        final Expression expression = agg.getArgs().get(0);
        if (!(expression instanceof Variable)) {
            return R2RMLUtils.SQL_TO_XSD_TYPES.get(returnType.getSqlTypeName());
        }

        final TermMap termMap = arg.getVarBindings().get(((Variable) expression).getName());
        if (termMap == null ||
            termMap.getDataType() == null) {
            return R2RMLUtils.SQL_TO_XSD_TYPES.get(returnType.getSqlTypeName());
        }

        if (aggFunction.kind == SqlKind.MAX ||
            aggFunction.kind == SqlKind.MIN) {
            return termMap.getDataType();
        }

        final Datatype inputDataType = Datatype.of(termMap.getDataType());
        switch (inputDataType) {
            case DOUBLE:
            case FLOAT:
                return Datatype.DOUBLE.iri();
            case DECIMAL:
                return Datatype.DECIMAL.iri();
            case INTEGER:
            case LONG:
            case INT:
            case SHORT:
            case BYTE:
                return aggFunction.kind == SqlKind.AVG
                            ? Datatype.DECIMAL.iri()
                            : Datatype.INTEGER.iri();

            default:
                break;
        }

        return R2RMLUtils.SQL_TO_XSD_TYPES.get(returnType.getSqlTypeName());
    }

    /**
     * The argument is pushed first so the aggregate is built on top of it; AGGREGATE_PROJECT_MERGE
     * then folds any projection directly under the aggregate into it.
     */
    public RelQuery translate() {
        mRelBldCtx.mRelBuilder.push(arg.getRelNode());
        aggregates.forEach(this::translateIndividualAggregate);
        mRelBldCtx.mRelBuilder.aggregate(mRelBldCtx.mRelBuilder.groupKey(mKeyFields), aSqlAggregates);
        return new SimpleRelQuery(mRelBldCtx, mRelBldCtx.applyRules(mRelBldCtx.mRelBuilder.build(), CoreRules.AGGREGATE_PROJECT_MERGE), mNewBindingsMap);

    }
}
