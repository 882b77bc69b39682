package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.virtual.vega.ExprToRexNode;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.RelUtil;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.calcite.EmptySchema;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.mapping.VarTypeTermMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Translates a ValuesNode into a VALUES list or one or more literal selects
 */
public class ValuesTranslator {
    private final RelBuilderContext mRelBldCtx;
    private final List<Integer> mVars; //Order of Variables to build our query
    //Metadata about the values, for building sql Type info and NULL values
    private final Map<Integer, RelDataType> mVarSqlTypes = new HashMap<>();
    private final Map<Integer, Datatype> mVarRdfTypes = new HashMap<>();

    private List<List<TranslatedValue>> rexValuesTuples;
    private final MutableBoolean mRequiresCasts = new MutableBoolean(false);

    /**
     * One cell of a row. origType is the cell's own RDF type, kept even when its column has no
     * single type, so the per-row type signifier can still be emitted.
     */
    class TranslatedValue {
        final int var;
        final Datatype origType;
        final RexNode val;

        TranslatedValue(int var, Datatype origType, RexNode val) {
            this.var = var;
            this.origType = origType;
            this.val = val;
        }

        TranslatedValue replaceVal(RexNode newVal) {
            return new TranslatedValue(var, origType, newVal);
        }
    }

    /**
     * theBindings must be non-empty, since row 0 seeds each column's RDF type; the public
     * translate checks this.
     */
    private ValuesTranslator(RelBuilderContext theRelBldCtx, ImmutableList<ValuesPlanNode.Bindings> theBindings, List<Integer> theVars) {
        mRelBldCtx = theRelBldCtx;
        //Generate the list of Terms and Types used in this values list
        mVars = theVars;
        //TODO: check for Nodes and values mixed together; disallow or translate values into Nodes
        //Find the common SqlType and RdfType for each column
        theVars.forEach(v -> mVarRdfTypes.put(v,
                VarTypeTermMap.typeOf(ExprToRexNode.valueType(theBindings.get(0).get(v)))));
        // First pass widens each column's SQL type row by row with findCommonType, so after the
        // pass mVarSqlTypes holds a type that fits every row of that column.
        rexValuesTuples = theBindings.stream()
                .map(bindings -> theVars.stream()
                        .map(v -> {
                            RexNode theVal = RelUtil.valueToRexLiteral(theRelBldCtx, bindings.get(v));
                            RelDataType prevType = mVarSqlTypes.get(v);
                            if (prevType == null) {
                                mVarSqlTypes.put(v, theVal.getType());
                            } else {
                                RelDataType resultType = theRelBldCtx.findCommonType(prevType, theVal.getType());
                                mVarSqlTypes.put(v, resultType);
                            }
                            Datatype theType = VarTypeTermMap.typeOf(ExprToRexNode.valueType(bindings.get(v)));
                            // Datatype is an enum (ordinal() is used below), so != compares
                            // constants. Once a column is removed it stays removed, because
                            // containsKey is false for all later rows.
                            if (mVarRdfTypes.containsKey(v) && theType != mVarRdfTypes.get(v)) {
                                //Types differ between rows, so the column has no single RDF type
                                mVarRdfTypes.remove(v);
                            }
                            return new TranslatedValue(v, theType, theVal);
                        }).collect(Collectors.toList())).collect(Collectors.toList());
        //Replace any VALUES that need casting and keep track if we need it at all
        rexValuesTuples = rexValuesTuples.stream()
                .map(tuple -> tuple.stream()
                        .map(tv -> tv.replaceVal(theRelBldCtx.ensureType(tv.val, mVarSqlTypes.get(tv.var))))
                        .peek(tv -> {
                            // ensureType can return something other than a RexLiteral when a
                            // cell's type differs from the column's common type. One such cell is
                            // enough to rule out a VALUES list.
                            if (!(tv.val instanceof RexLiteral)) {
                                mRequiresCasts.setTrue();
                            }
                        }).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    /**
     * The field order built here must match the cell order of buildRow and the row type in
     * translateToValuesList. For example, with var a homogeneous and var b mixed, the fields are
     * VAL_a=0, VAL_b=1, TYPE_b=2.
     */
    private RelQuery translate(boolean useValuesIfPossible) {
        //Fields for field references and generating relations
        final List<String> fieldNames = new ArrayList<>();
        final ImmutableMap.Builder<Integer, TermMap> varBindings = ImmutableMap.builder();
        mVars.forEach(v -> {
            fieldNames.add("VAL_"+mRelBldCtx.getVarName(v));
            if (mVarRdfTypes.containsKey(v)) {
                //All values of this column have consensus on data type, so we can process directly
                varBindings.put(v, new ColumnTermMap(
                        new FieldRef(0, fieldNames.size()-1, RelUtil.rdfTypeToSqlType(mRelBldCtx, mVarRdfTypes.get(v))),
                        mVarRdfTypes.get(v).iri()));
            } else {
                //Values are heterogeneous, so we need to tease out the type for each row.
                //First we add a field for the value itself
                FieldRef valField = new FieldRef(0, fieldNames.size()-1,
                        mRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.VARCHAR, mRelBldCtx.getDialect().defaultVarCharSize()));
                //Then we need the type signifier
                FieldRef typField = new FieldRef(0, fieldNames.size(),
                        mRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.INTEGER));
                // This is added after typField was created, so the index fieldNames.size() taken
                // above points at this TYPE_ slot.
                fieldNames.add("TYPE_"+mRelBldCtx.getVarName(v));
                varBindings.put(v, new VarTypeTermMap(typField, valField));
            }
        });
        //We either build a VALUES list that corresponds to the above SqlTypes or a UNION of
        //SELECT's on the literal values
        Function<List<TranslatedValue>, List<RexNode>> buildRow = tupleVal ->
                tupleVal.stream().flatMap(v -> {
                    if (mVarRdfTypes.containsKey(v.var)) {
                        return Stream.of(v.val);
                    } else {
                        return Stream.of(v.val,
                                mRelBldCtx.mRelBuilder.literal(v.origType.ordinal()));
                    }
                })
                .collect(Collectors.toList());
        // The stream can be used only once, and exactly one of the two branches below consumes it.
        Stream<List<? extends RexNode>> theVals = rexValuesTuples.stream().map(buildRow);

        RelNode relNode;
        // A VALUES list is used only if the dialect supports it and no cell needed a cast.
        if (useValuesIfPossible && mRequiresCasts.isFalse()) {
            relNode = translateToValuesList(theVals, fieldNames);
        } else {
            relNode  = translateToUnionOfLiteralSelects(theVals, fieldNames);
        }

        return new SimpleRelQuery(mRelBldCtx, relNode, varBindings.build());
    }

    /**
     * Projects the values as literals over a scan with no columns, giving a single-row select with
     * no FROM table. No type widening is applied here.
     */
    static RelNode buildLiteralSelect(RelBuilderContext theRelBldCtx, Stream<Value> row, List<String> fields) {
        List<RexNode> vals = row.map(x -> RelUtil.valueToRexLiteral(theRelBldCtx, x))
                .collect(Collectors.toList());

        return theRelBldCtx.mRelBuilder.push(new EmptyTableScan(theRelBldCtx.getCluster()))
                .project(vals, fields)
                .build();
    }

    /**
     * union(true) is UNION ALL, so duplicate rows survive as they would in VALUES. The result
     * nests left-deep: ((r1 ∪ r2) ∪ r3). get() is safe only because at least one row is
     * guaranteed.
     */
    private RelNode translateToUnionOfLiteralSelects(Stream<List<? extends RexNode>> valsTuple, List<String> fields) {
        return valsTuple.map(vals ->
                mRelBldCtx.mRelBuilder.push(mRelBldCtx.getDialect().buildSingletonRelNode(mRelBldCtx))
                        .project(vals, fields)
                        .build()
        ).reduce((x, y) -> mRelBldCtx.mRelBuilder
                .push(x)
                .push(y)
                .union(true)
                .build()).get();
    }

    /**
     * The row type is declared from mVarSqlTypes rather than taken from each literal, so every row
     * carries the common column types.
     */
    private RelNode translateToValuesList(Stream<List<? extends RexNode>> vals, List<String> fields) {
        //We need ensure that the values list corresponds to the same type used to generate fields
        RelDataTypeFactory.FieldInfoBuilder fb = mRelBldCtx.getCluster().getTypeFactory().builder();
        MutableInt fieldAcc = new MutableInt(0);
        mVars.forEach(v -> {
            fb.add(fields.get(fieldAcc.intValue()), mVarSqlTypes.get(v));
            fieldAcc.increment();
            if (!mVarRdfTypes.containsKey(v)) {
                //Heterogeneous columns carry an extra column for the type signifier
                fb.add(fields.get(fieldAcc.intValue()),
                        mRelBldCtx.mRelBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER));
                fieldAcc.increment();
            }
        });

        //Values list as a lazy Iterable
        return mRelBldCtx.mRelBuilder
                .values(() -> vals.<List<RexLiteral>>map(row -> Lists.transform(row, RexLiteral.class::cast)).iterator(), fb.build())
                .build();
    }

    public static RelQuery translate(RelBuilderContext theRelBldCtx, ValuesPlanNode theNode) {
        // Zero rows are rejected because the constructor reads row 0 and the union reduce needs at
        // least one row.
        Preconditions.checkArgument(theNode.getBindings().size() > 0, "VALUES must have at least one binding in virtual graph query");
        // The order of vars fixes the output column order.
        return new ValuesTranslator(theRelBldCtx, theNode.getBindings(), Lists.newArrayList(theNode.getVars()))
                .translate(theRelBldCtx.getDialect().supportsValuesList());
    }

    /**
     * A scan over a table with zero columns, used as the base for projecting literal rows.
     */
    public static class EmptyTableScan extends TableScan {
        public EmptyTableScan(RelOptCluster cluster) {
            super(cluster, RelTraitSet.createEmpty(),
                    new RelOptAbstractTable(EmptySchema.INSTANCE, "vega_EmptyTableScan",
                            cluster.getTypeFactory().builder().build()) {});
        }
    }
}
