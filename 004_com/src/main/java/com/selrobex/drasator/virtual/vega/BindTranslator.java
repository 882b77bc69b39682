/*
 * Adds SPARQL BIND assignments to a relational query. The constructor pushes the argument's
 * RelNode onto the shared builder and copies its bindings. translate gives each bound variable
 * either a constant term map or a newly appended computed column, then builds the result into a
 * SimpleRelQuery. Since the builder lives in the shared context, the build in translate pops what
 * the constructor pushed, so the two calls pair up on one instance.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.drasator.stark.IRI;
import com.drasator.stark.vocabs.XSD;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.calcite.rex.RexNode;

public class BindTranslator {

    private final RelBuilderContext mRelBldCtx;
    /**
     * Starts as a copy of the argument's bindings; each BIND adds a variable or overwrites an
     * existing one.
     */
    private final Map<Integer, TermMap> mNewBindings;

    public BindTranslator(RelBuilderContext relBldCtx, RelQuery arg) {
        mRelBldCtx = relBldCtx;
        mRelBldCtx.mRelBuilder.push(arg.getRelNode());
        mNewBindings = new HashMap<>(arg.getVarBindings());
    }

    public RelQuery translate(ImmutableMap<Integer, Expression> bindings,
                              Consumer<RexNode> validateExpr) {
        // TODO: Make this immutable at some point. Needed now for incremental builds
        bindings.entrySet().stream()
                .map(Functional.mapEntryBiFunction((var, expr) ->
                {
                    if(expr instanceof Constant){
                        // Constants are bound directly and add no column.
                        return Pair.create(var, new ConstantTermMap(((Constant)expr).getValue().value()));
                    }
                    // The stream handles one entry at a time in the map's iteration order. Looking
                    // up mNewBindings therefore lets an expression use a variable bound by an
                    // earlier entry of the same call.
                    Pair<RexNode, IRI> nodeAndTermType = ExprToRexNode.translateWithTermType(
                            mRelBldCtx,
                            expr,
                            mNewBindings::get);

                    // The callback sees each translated expression before its column is appended
                    // and can reject it by throwing.
                    validateExpr.accept(nodeAndTermType.first);

                    // Specify the field name explicitly instead of letting it be generated
                    String aNewField = mRelBldCtx.normalizeUnquotedFieldName("BIND_" + mRelBldCtx.getVarName(var));
                    // The new column is appended at the end of the current row on top of the
                    // builder.
                    mRelBldCtx.appendField(
                            aNewField,
                            nodeAndTermType.first);
                    // Untyped literals are bound as xsd:string
                    IRI datatype =nodeAndTermType.second.equals(R2RMLUtils.RR.Literal) ? XSD.STRING : nodeAndTermType.second;

                    // The column just appended is the last field of the row type, so the new
                    // binding refers to it.
                    FieldRef fr = FieldRef.of0(
                            Iterables.getLast(mRelBldCtx.mRelBuilder.peek().getRowType().getFieldList()));

                    return Pair.create(var, new ColumnTermMap(
                            fr,
                            datatype));
                }))
                .forEach(Pair.pairBiConsumer(mNewBindings::put));

        // Building pops the node pushed in the constructor, so the result carries every appended
        // column together with the updated bindings.
        return new SimpleRelQuery(mRelBldCtx, mRelBldCtx.mRelBuilder.build(), mNewBindings);
    }
}
